/*
 * Holds a static number check: null, an empty string or an all-zero string such as "000" counts as
 * invalid.
 */
package com.ctc.csmsv2bluetooth;

import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

public class SendMsgActivity extends AppCompatActivity {
    /** 空号码或全为 0 的号码无效 */
    public static boolean isInvalidNumber(String number) {
        return TextUtils.isEmpty(number) || number.matches("0+");
    }
}
