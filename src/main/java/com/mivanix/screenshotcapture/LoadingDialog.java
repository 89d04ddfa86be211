/*
 * Builds one plain Dialog holding a spinner above a white label on a dark grey panel. The label
 * and the dim level are set through chainable calls that each return the same object, ending in
 * show(). isShowing() and dismiss() act on that same dialog, so one instance covers one
 * show-and-dismiss cycle.
 */
package com.mivanix.screenshotcapture;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A dimmed, non-cancelable dialog with a spinner and a label, shown while work runs.
 */
public class LoadingDialog {

    public enum Style {
        SPIN_DETERMINATE
    }

    private final Dialog dialog;
    private final TextView label;

    public LoadingDialog(Context context) {
        dialog = new Dialog(context);
        // Neither the back key nor a touch outside closes it; only dismiss() does.
        dialog.setCancelable(false);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        // Raw pixels, 48 on every side, not density-scaled.
        content.setPadding(48, 48, 48, 48);
        content.setBackgroundColor(Color.DKGRAY);
        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        content.addView(new ProgressBar(context));
        content.addView(label);
        dialog.setContentView(content);
        // A transparent window background leaves only the grey panel visible over the dimmed
        // screen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public static LoadingDialog create(Context context) {
        return new LoadingDialog(context);
    }

    /** The spinner is the only style. */
    public LoadingDialog setStyle(Style style) {
        // The style argument is ignored; returning this keeps the call chainable.
        return this;
    }

    public LoadingDialog setLabel(String text) {
        label.setText(text);
        return this;
    }

    /**
     * The window's dim amount runs from 0, no dimming, to 1, fully dark.
     */
    public LoadingDialog setDimAmount(float amount) {
        dialog.getWindow().setDimAmount(amount);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
