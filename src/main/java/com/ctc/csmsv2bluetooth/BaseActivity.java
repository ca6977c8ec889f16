package com.ctc.csmsv2bluetooth;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * 页面基类：子类通过getLayoutId给出内容视图
 */
public abstract class BaseActivity extends AppCompatActivity {

    public abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
    }
}
