package com.torneza.utils;

import java.util.Comparator;

import org.apache.http.NameValuePair;

/**
 * Orders pairs by name only, case-sensitive, and ignores values.
 */
final class NameValuePairComparator implements Comparator {

    @Override
    public final int compare(final Object o, final Object p) {
        String k = ((NameValuePair) o).getName();
        String l = ((NameValuePair) p).getName();
        return k.compareTo(l);
    }

}
