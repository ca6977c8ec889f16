package com.ctc.apps.util;

import android.support.v7.app.AlertDialog;
import android.view.WindowManager;

public class DialogHelper {
    /** Lets the dialog's fields take typing: the soft keyboard shows with it. */
    public static void configure(AlertDialog dialog) {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
}
