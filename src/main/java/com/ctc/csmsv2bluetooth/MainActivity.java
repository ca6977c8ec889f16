/*
 * Main screen that starts the terminal service and holds the location and SMS pages in one
 * container, switching by showing one and hiding the other. Fragments are first looked up by tag,
 * so instances restored after recreation are reused rather than added again. Settings opens from a
 * button, and key presses go first to the location page while it is visible. The phone's GPS
 * client is started again after the location permission request returns.
 */
package com.ctc.csmsv2bluetooth;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import com.ctc.apps.fragment.LocationFragment;
import com.ctc.apps.fragment.SmsFragment;
import com.ctc.apps.service.CtcService;
import com.ctc.csmsv2bluetooth.enterprise.R;

/**
 * 启动页：连接终端的服务随之启动，位置与短信两个页面可切换，设置页从这里打开
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private LocationFragment locationFragment;
    private SmsFragment smsFragment;

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calling startService on every onCreate is harmless when the service already runs;
        // Android then only delivers the new intent to it.
        startService(new Intent(this, CtcService.class));
        locationFragment = (LocationFragment) getSupportFragmentManager().findFragmentByTag("location");
        smsFragment = (SmsFragment) getSupportFragmentManager().findFragmentByTag("sms");
        // Both pages are added in the same transaction below, so checking the location page alone
        // tells whether this is a fresh start.
        if (locationFragment == null) {
            locationFragment = LocationFragment.newInstance(null);
            smsFragment = new SmsFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, locationFragment, "location")
                    .add(R.id.container, smsFragment, "sms")
                    .hide(smsFragment)
                    .commit();
        }
        findViewById(R.id.tab_location).setOnClickListener(this);
        findViewById(R.id.tab_sms).setOnClickListener(this);
        findViewById(R.id.btn_settings).setOnClickListener(this);
        // 手机自身的GPS定位需要位置权限，授权后再启动
        requestPermissionsInTurn(() -> ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Called whatever the grant result; start() checks the permission itself and does nothing
        // if it is still missing or updates already run.
        MyApplication.instance.locationClient.start();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return;
        }
        // Any click other than settings and the SMS tab selects the location page, and the other
        // page is the one hidden.
        Fragment shown = v.getId() == R.id.tab_sms ? smsFragment : locationFragment;
        Fragment hidden = shown == smsFragment ? locationFragment : smsFragment;
        getSupportFragmentManager().beginTransaction().show(shown).hide(hidden).commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // isVisible is false while the page is hidden, so keys reach it only on the location tab;
        // unhandled keys fall through to the default handling.
        if (locationFragment.isVisible() && locationFragment.handleKeyEvent(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
