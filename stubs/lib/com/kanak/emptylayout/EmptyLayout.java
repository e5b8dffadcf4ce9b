/*
 * Stand-in for the EmptyLayout library: one centered TextView, built in code, placed next to
 * a ListView in the list's parent and set as the list's empty view. The list shows it while
 * it has no adapter or no rows and hides it by itself once rows arrive. It reads "Loading...",
 * the empty message (default "No items yet.") or "Unable to load data".
 */
package com.kanak.emptylayout;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

public class EmptyLayout {
    private static final String LOADING_MESSAGE = "Loading...";
    private static final String ERROR_MESSAGE = "Unable to load data";

    private final ListView mListView;
    private final TextView mMessageView;
    private String mEmptyMessage = "No items yet.";
    private boolean mAttached = false;

    /**
     * The container is not used: the message goes into the list's own parent. When the list
     * has no parent yet, it is placed on the first show call that finds one.
     */
    public EmptyLayout(Context context, ListView listView, ViewGroup container) {
        mListView = listView;
        mMessageView = new TextView(context);
        mMessageView.setGravity(Gravity.CENTER);
        mMessageView.setTextColor(0xFF333333);
        mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        mMessageView.setPadding(padding, padding, padding, padding);
        attach();
    }

    public void showLoading() {
        show(LOADING_MESSAGE);
    }

    public void showEmpty() {
        show(mEmptyMessage);
    }

    public void showError() {
        show(ERROR_MESSAGE);
    }

    /**
     * Used by the next showEmpty; a null message is ignored.
     */
    public void setEmptyMessage(String message) {
        if (message != null) {
            mEmptyMessage = message;
        }
    }

    private void show(String message) {
        mMessageView.setText(message);
        attach();
    }

    private void attach() {
        if (mAttached || mListView == null || !(mListView.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) mListView.getParent();
        parent.addView(mMessageView, parent.indexOfChild(mListView) + 1,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        mListView.setEmptyView(mMessageView);
        mAttached = true;
    }
}
