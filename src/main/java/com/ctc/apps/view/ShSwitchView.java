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
    public interface a_2 {
        void a(boolean isOn);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean on;
    private a_2 listener;

    public ShSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            setOn(!on);
            if (listener != null) {
                listener.a(on);
            }
        });
    }

    public void setOn(boolean on) {
        a(on, false);
    }

    public boolean a() {
        return on;
    }

    public void a(boolean on, boolean animated) {
        this.on = on;
        invalidate();
    }

    public void setOnSwitchStateChangeListener(a_2 listener) {
        this.listener = listener;
    }

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth(), r = getHeight() / 2f;
        paint.setColor(on ? 0xFF4CAF50 : 0xFFBDBDBD);
        canvas.drawRoundRect(new RectF(0, 0, w, 2 * r), r, r, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(on ? w - r : r, r, r - 2, paint);
    }
}
