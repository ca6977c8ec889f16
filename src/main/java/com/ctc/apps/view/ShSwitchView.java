/*
 * Draws a rounded track, green when on and grey when off, with a white knob at the matching end. A
 * click flips the state and then notifies the listener.
 */
package com.ctc.apps.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** On/off switch: a track with a knob. The listener hears only the user's clicks. */
public class ShSwitchView extends View {
    public interface OnSwitchStateChangeListener {
        void onSwitchStateChange(boolean isOn);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean on;
    private OnSwitchStateChangeListener listener;

    public ShSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            setOn(!on);
            if (listener != null) {
                listener.onSwitchStateChange(on);
            }
        });
    }

    public void setOn(boolean on) {
        setOn(on, false);
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on, boolean animated) {
        this.on = on;
        // invalidate schedules onDraw, so the knob moves to the new end.
        invalidate();
    }

    public void setOnSwitchStateChangeListener(OnSwitchStateChangeListener listener) {
        this.listener = listener;
    }

    @Override protected void onDraw(Canvas canvas) {
        // r is half the height, so the ends of the track are semicircles. A 100 by 40 view puts
        // the knob's centre at x 80 when on and x 20 when off, with radius 18.
        float w = getWidth(), r = getHeight() / 2f;
        paint.setColor(on ? 0xFF4CAF50 : 0xFFBDBDBD);
        canvas.drawRoundRect(new RectF(0, 0, w, 2 * r), r, r, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(on ? w - r : r, r, r - 2, paint);
    }
}
