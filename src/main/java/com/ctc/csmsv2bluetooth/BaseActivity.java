/*
 * Base for screens: onCreate sets the layout from getLayoutId, and runtime permission requests are
 * run one at a time. Requests join a queue; the first runs at once, and each permission result
 * removes the head and runs the next request.
 */
package com.ctc.csmsv2bluetooth;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayDeque;

/**
 * 页面基类：子类通过getLayoutId给出内容视图
 */
public abstract class BaseActivity extends AppCompatActivity {

    /** 待发的权限申请，队首的正在等结果 */
    private final ArrayDeque<Runnable> permissionRequests = new ArrayDeque<>();

    public abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
    }

    /** Android 一次只处理一个权限申请：前一个有了结果再发下一个 */
    public void requestPermissionsInTurn(Runnable request) {
        permissionRequests.add(request);
        // A size of 1 means no other request is waiting for a result, so this one runs now;
        // otherwise it waits its turn.
        if (permissionRequests.size() == 1) {
            request.run();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionRequests.poll();
        if (!permissionRequests.isEmpty()) {
            permissionRequests.peek().run();
        }
    }
}
