/*
 * Builds and places the badge in its constructor; after that the class only toggles visibility.
 */
package com.ctc.apps.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** A small red count badge, put right after the target view in the target's parent. */
public class CountBadgeView extends TextView {
    public CountBadgeView(Context context, View target) {
        super(context);
        setBackgroundColor(Color.rgb(0xCD, 0, 0));
        setTextColor(Color.WHITE);
        setTextSize(12);
        setPadding(8, 0, 8, 0);
        // The target must already sit in a ViewGroup parent, otherwise the cast or the addView
        // call fails.
        ViewGroup parent = (ViewGroup) target.getParent();
        parent.addView(this, parent.indexOfChild(target) + 1,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // GONE, not INVISIBLE, so the hidden badge takes no space next to the target.
        hide();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
