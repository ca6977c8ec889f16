/*
 * After each edit, measures the text in GB2312 and trims characters from the end until it fits,
 * then shows a toast with the limit. Only afterTextChanged does any work; the other two callbacks
 * are empty.
 */
package com.ctc.common.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import java.nio.charset.Charset;

/** Keeps the text within maxBytes GB2312 bytes, cutting the end and saying so. */
public class SosContentLengthWatcher implements TextWatcher {
    private static final Charset GB2312 = Charset.forName("GB2312");
    private final int maxBytes;
    private final Context context;

    public SosContentLengthWatcher(int maxBytes, EditText editText, Context context) {
        this.maxBytes = maxBytes;
        this.context = context;
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override public void afterTextChanged(Editable s) {
        int n = s.length();
        // Removes one character at a time from the end and re-encodes each prefix. With maxBytes
        // 10, nine ASCII letters plus one Chinese character take 11 bytes, so the Chinese
        // character is removed.
        while (s.subSequence(0, n).toString().getBytes(GB2312).length > maxBytes) {
            n--;
        }
        if (n < s.length()) {
            s.delete(n, s.length());
            Toast.makeText(context, "最多" + maxBytes + "个字节", Toast.LENGTH_SHORT).show();
        }
    }
}
