/*
 * Raw Comparator that casts both arguments to EmailContact and orders them by lower-cased name,
 * e.g. "anna" before "Ben"; any other argument type throws ClassCastException.
 */
package com.torneza.activities;

import com.torneza.model.EmailContact;

import java.util.Comparator;

final class EmailContactComparator implements Comparator {
    private ContactsLoadTask owner;

    EmailContactComparator(ContactsLoadTask owner) {
        this.owner = owner;
    }
    
    public final int compare(Object lhs, Object rhs) {
        EmailContact object1 = (EmailContact)lhs;
        EmailContact object2 = (EmailContact)rhs;
        // Case-insensitive order by name; a contact whose name is null throws here.
        return object1.name.toLowerCase().compareTo(object2.name.toLowerCase());
    }
}
