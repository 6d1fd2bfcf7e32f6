/*
 * Orders NameValuePair objects by name alone, case-sensitively, so values are ignored. Other
 * object types fail the cast.
 */
package com.torneza.utils;

import java.util.Comparator;

import org.apache.http.NameValuePair;

final class NameValuePairComparator implements Comparator {

    @Override
    public final int compare(final Object first, final Object second) {
        String firstName = ((NameValuePair) first).getName();
        String secondName = ((NameValuePair) second).getName();
        return firstName.compareTo(secondName);
    }

}
