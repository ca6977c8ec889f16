/*
 * Asks the terminal for a Beidou fix through the running service. It then broadcasts a countdown
 * once a second on the main thread, starting from the card's minimum report frequency.
 */
package com.ctc.apps.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * 北斗定位：请求终端定位，然后按卡的最小频度每秒广播一次剩余秒数，直到 0
 */
public class BeidouLocator {
    public static final String ACTION_COUNT_DOWN = "com.ctc.csmsv2bluetooth.intent.action.COUNT_DOWN";
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int time;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The broadcast is sent before the decrement. A start of 3 sends 3, 2, 1, 0 and stops;
            // a start of 0 sends 0 once.
            context.sendBroadcast(new Intent(ACTION_COUNT_DOWN).putExtra("time", time));
            if (time-- > 0) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public BeidouLocator(Context context) {
        this.context = context;
    }

    public void requestLocation() {
        CtcService.instance.protocol.requestPosition(CtcService.POSITION_BEIDOU);
        time = CtcService.config.minReportFrequency;
        // Dropping a pending tick restarts the countdown instead of running two countdowns at
        // once.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }
}
