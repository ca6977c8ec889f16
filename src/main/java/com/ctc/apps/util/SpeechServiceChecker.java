/*
 * Probes the package manager for the speech package; a missing package raises
 * NameNotFoundException, which becomes false.
 */
package com.ctc.apps.util;

import android.content.pm.PackageManager;

import com.ctc.csmsv2bluetooth.MyApplication;

/** Whether the speech service package com.iflytek.speechcloud is installed. */
public class SpeechServiceChecker {
    public static final String PACKAGE = "com.iflytek.speechcloud";

    public static boolean isInstalled() {
        try {
            // Flags 0: only whether the lookup succeeds matters.
            MyApplication.instance.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
