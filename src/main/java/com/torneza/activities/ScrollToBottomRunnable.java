package com.torneza.activities;

final class ScrollToBottomRunnable implements Runnable {

    private AddReplyTask fragment;

    ScrollToBottomRunnable(AddReplyTask fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.activity.getListView().setSelection(fragment.activity.getListView().getCount() - 1);
    }
}
