// Stand-in for the Android support library's ArraySet: a plain Set.
package android.support.v4.util;

import java.util.HashSet;

/**
 * Hash-backed, unlike the library's array-backed set.
 */
public class ArraySet<E> extends HashSet<E>
{
}
