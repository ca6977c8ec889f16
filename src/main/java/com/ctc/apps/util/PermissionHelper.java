/*
 * Requests runtime permissions for a fragment and turns the result into granted or denied
 * callbacks. requestPermissions asks only for the permissions not yet held, and queues the request
 * through the hosting BaseActivity. The fragment must implement OnPermissionResultListener, and it
 * must pass its results to onRequestPermissionsResult.
 */
package com.ctc.apps.util;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.ctc.csmsv2bluetooth.BaseActivity;

import java.util.ArrayList;

public class PermissionHelper {
    public interface OnPermissionResultListener {
        void onPermissionGranted(int code);

        void onPermissionDenied(int code);
    }

    /** 已全部授权时立即回调 fragment 的 onPermissionGranted，否则在页面的其他申请之后申请缺少的权限 */
    public static void requestPermissions(Fragment f, int code, String[] perms) {
        ArrayList<String> missing = new ArrayList<>();
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(f.getContext(), p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        // When nothing is missing, no system dialog appears and the callback runs at once.
        if (missing.isEmpty()) {
            ((OnPermissionResultListener) f).onPermissionGranted(code);
        } else {
            ((BaseActivity) f.getActivity()).requestPermissionsInTurn(
                    () -> f.requestPermissions(missing.toArray(new String[0]), code));
        }
    }

    public static void onRequestPermissionsResult(int code, String[] perms, int[] results,
            OnPermissionResultListener l) {
        // 申请被打断时 results 为空，按拒绝处理
        boolean granted = results.length > 0;
        for (int r : results) {
            // A single denied entry makes the whole request count as denied, for example results
            // {granted, denied}.
            granted &= r == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            l.onPermissionGranted(code);
        } else {
            l.onPermissionDenied(code);
        }
    }
}
