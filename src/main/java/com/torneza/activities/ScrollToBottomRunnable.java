/*
 * Selects the last row of the list in AddReplyTask's activity, reading the list and its count only
 * when the runnable runs.
 */
package com.torneza.activities;

final class ScrollToBottomRunnable implements Runnable {

    private AddReplyTask task;

    ScrollToBottomRunnable(AddReplyTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.activity.getListView().setSelection(task.activity.getListView().getCount() - 1);
    }
}
