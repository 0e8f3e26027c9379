/*
 * Null-safe equality: two nulls are equal, otherwise a.equals(b) decides.
 */
package com.dallarix.dangdutpantura;

final class ObjectUtils
{
    static boolean equal(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
