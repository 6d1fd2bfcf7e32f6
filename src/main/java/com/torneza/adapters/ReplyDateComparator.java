/*
 * Orders Comment objects by the ascending natural order of their created values; both arguments
 * must be Comments, or the casts throw ClassCastException.
 */
package com.torneza.adapters;

import com.torneza.model.Comment;

import java.util.Comparator;

public final class ReplyDateComparator implements Comparator {
    private ReplyListAdapter owner;

    public ReplyDateComparator(ReplyListAdapter owner) {
        this.owner = owner;
    }

    public final int compare(Object first, Object second) {
        Comment firstComment = (Comment) first;
        Comment secondComment = (Comment) second;
        return firstComment.created.compareTo(secondComment.created);
    }
}
