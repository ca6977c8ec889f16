/*
 * Extends the AppCompat dialog builder with resource-id setters that return this type. Both button
 * setters are overridden to record their listeners, which show needs when keepOpen is set so it
 * can rebind the created dialog's buttons.
 */
package com.ctc.apps.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

/**
 * keepOpen 为 true 时，点击按钮不会自动关闭对话框，由按钮的监听器在成功后自行 dismiss。
 */
public class AlertDialogBuilder extends AlertDialog.Builder {
    private final boolean keepOpen;
    /**
     * These hold the last listeners passed to setPositiveButton and setNegativeButton, including
     * calls made through the Res variants. Each is null when its button was never set.
     */
    private DialogInterface.OnClickListener positive, negative;

    public AlertDialogBuilder(Context context, boolean keepOpen) {
        super(context);
        this.keepOpen = keepOpen;
    }

    public AlertDialogBuilder setTitleRes(int titleId) {
        setTitle(titleId);
        return this;
    }

    public AlertDialogBuilder setMessageRes(int messageId) {
        setMessage(messageId);
        return this;
    }

    public AlertDialogBuilder setViewWithPadding(View view, int left, int top, int right, int bottom) {
        view.setPadding(left, top, right, bottom);
        setView(view);
        return this;
    }

    public AlertDialogBuilder setPositiveButtonRes(int textId, DialogInterface.OnClickListener listener) {
        // Goes through the overridden setPositiveButton so that the listener is recorded.
        setPositiveButton(getContext().getString(textId), listener);
        return this;
    }

    public AlertDialogBuilder setNegativeButtonRes(int textId, DialogInterface.OnClickListener listener) {
        setNegativeButton(getContext().getString(textId), listener);
        return this;
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        positive = listener;
        return super.setPositiveButton(text, listener);
    }

    @Override
    public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        negative = listener;
        return super.setNegativeButton(text, listener);
    }

    @Override
    public AlertDialog show() {
        AlertDialog dialog = create();
        // The buttons exist only after the dialog is shown, so keep must run after show; before
        // that, getButton returns null.
        dialog.show();
        if (keepOpen) {
            // 换掉按钮自带的点击处理（它会在回调后关闭对话框）
            keep(dialog, DialogInterface.BUTTON_POSITIVE, positive);
            keep(dialog, DialogInterface.BUTTON_NEGATIVE, negative);
        }
        return dialog;
    }

    private static void keep(final AlertDialog dialog, final int which, final DialogInterface.OnClickListener l) {
        // A button without a recorded listener keeps its default handler and closes the dialog.
        if (l != null) {
            dialog.getButton(which).setOnClickListener(v -> l.onClick(dialog, which));
        }
    }
}
