/*
 * An enum with one constant, STREAM, and no other members.
 */
package com.dallarix.dangdutpantura;

enum StreamType
{
    STREAM
}
