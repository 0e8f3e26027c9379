/*
 * Hands out unique, increasing request codes across the process: the first call returns 1001 and
 * the next returns 1002.
 */
package com.dallarix.dangdutpantura;

import java.util.concurrent.atomic.AtomicInteger;

final class RequestCodeGenerator
{
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    static int next()
    {
        return lastCode.incrementAndGet();
    }
}
