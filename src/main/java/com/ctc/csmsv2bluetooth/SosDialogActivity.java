/*
 * start passes the title and the type to the screen, and onCreate shows that title with the preset
 * SOS content from preferences, or nothing when none is set. Confirm sends the type to the
 * terminal and plays the SOS ringtone only while a terminal is connected; otherwise the screen
 * stays open. Cancel always closes it.
 */
package com.ctc.csmsv2bluetooth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ctc.apps.service.CtcService;
import com.ctc.apps.util.NotificationSoundHelper;
import com.ctc.common.util.AppPreferences;
import com.ctc.csmsv2bluetooth.enterprise.R;

/** Dialog screen for the SOS alarm (type 1) or the safe report (type 0), showing the preset SOS content. */
public class SosDialogActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Type 1 is the alarm and 0 the safe report; other values go unchanged to sendSos.
     */
    public static void start(Activity activity, String title, int type) {
        activity.startActivity(new Intent(activity, SosDialogActivity.class)
                .putExtra("title", title).putExtra("type", type));
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_sos_dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.sos_title)).setText(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.sos_content)).setText(AppPreferences.getInstance(this)
                .getString(getString(R.string.key_sosContent), ""));
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_confirm) {
            // With no terminal connected checkConnection tells so and the screen stays open.
            if (!CtcService.checkConnection(true)) {
                return;
            }
            // A missing extra sends type 0; type 1 goes out as a CMD_SOS packet with data byte 1.
            CtcService.instance.commandSender.sendSos(getIntent().getIntExtra("type", 0));
            NotificationSoundHelper.playNotificationSound(this, R.string.key_sos_ringtone);
        }
        // Reached by cancel and after a successful send.
        finish();
    }
}
