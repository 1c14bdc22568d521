/*
 * Wraps an Android Dialog that shows a download progress bar with a title and a hint. A caller
 * fills a DownloadDialogBuilder and calls build, which creates the Dialog and looks up its views
 * right away. The builder is kept, and show copies its title, hint, max, progress and cancel flags
 * onto the dialog each time it is shown. setProgress then updates the bar against the builder's
 * max. Once dismiss has closed a showing dialog, the reference is cleared, so later show and
 * dismiss calls on that instance do nothing.
 */
package com.quadatix.mirror.plugin.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import c10.xamerifeerf.std.moc.x560f85.x0.R;

public class DownloadDialog {

    /**
     * Set only by createDialog and cleared by dismiss; show and dismiss check it for null.
     */
    private Dialog dialog = null;
    private DownloadDialogBuilder builder;
    private DownProgress progressView;
    private TextView downText;
    private TextView titleView;
    private TextView hintView;

    /**
     * Private so that an instance only comes from DownloadDialogBuilder.build, which runs
     * createDialog to fill in the views before show or setProgress can be called.
     */
    private DownloadDialog() {

    }

    /**
     * show dialog
     */
    public void show() {
        try {
            if (dialog != null && !dialog.isShowing()) {
                if (builder != null) {
                    // An empty or null title or hint is skipped, leaving the text from the layout
                    // in place.
                    if (!TextUtils.isEmpty(builder.getTitle())) {
                        titleView.setText(builder.getTitle());
                    }
                    if (!TextUtils.isEmpty(builder.getHint())) {
                        hintView.setText(builder.getHint());
                    }
                    // The bar is reset to the builder's max and progress on every show, so a value
                    // passed to setProgress before showing is replaced.
                    progressView.setProgress(builder.max, builder.progress);

                    dialog.setCanceledOnTouchOutside(builder.isCanceledOnTouchOutside());
                    dialog.setCancelable(builder.isCancelable());
                }
                dialog.show();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * dismiss dialog
     */
    public void dismiss() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * set current progress
     * @param progress this is the download progress, should less then max.
     */
    public void setProgress(int progress) {
        if (progressView != null) {
            // Uses the builder's max, so setProgress(50) with a max of 200 shows "25%"; progress
            // above max is clamped to max by DownProgress.
            progressView.setProgress(builder.getMax(), progress);
        }
    }


    private Dialog createDialog(Context context, DownloadDialogBuilder builder) {
        // 采用自定义dialog
        Dialog dialog = new Dialog(context, R.style.pop_custom_dialog_theme);

        View dialogView = LayoutInflater.from(context).inflate(
                R.layout.download_dialog_for_arm, null);
        dialog.setContentView(dialogView);

        progressView = dialogView.findViewById(R.id.downPrg);
        progressView.setBgBlueDrawable(context);
        downText = dialogView.findViewById(R.id.down_text);
        titleView = dialogView.findViewById(R.id.tv_title);
        hintView = dialogView.findViewById(R.id.bottom_hint);
        Window window = dialog.getWindow();
        // A transparent window background leaves only the inflated layout visible; the window
        // spans the full width, wraps its content in height and sits centered.
        window.setBackgroundDrawableResource(R.color.transparent);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);

        // Storing the dialog and builder on this instance is how the object returned by build gets
        // them.
        this.dialog = dialog;
        this.builder = builder;
        return dialog;
    }

    /**
     * download dialog builder
     */
    public static class DownloadDialogBuilder {
        /**
         * All fields keep Java defaults until set: null strings, false flags and 0 for max and
         * progress, which the progress view shows as "0%".
         */
        private String title;
        private String hint;
        private boolean canceledOnTouchOutside;
        private boolean cancelable;
        private int max;
        private int progress;

        public String getTitle() {
            return title;
        }

        public String getHint() {
            return hint;
        }

        public boolean isCanceledOnTouchOutside() {
            return canceledOnTouchOutside;
        }

        public boolean isCancelable() {
            return cancelable;
        }

        public int getMax() {
            return max;
        }

        public DownloadDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public DownloadDialogBuilder setHint(String hint) {
            this.hint = hint;
            return this;
        }

        public DownloadDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public DownloadDialogBuilder setMax(int max) {
            this.max = max;
            return this;
        }

        public DownloadDialogBuilder setProgress(int progress) {
            this.progress = progress;
            return this;
        }

        /**
         * Each call makes a new DownloadDialog with its own Dialog but sharing this builder, so
         * later setter calls change what that dialog's show applies.
         */
        public DownloadDialog build(Context context) {
            DownloadDialog dialog = new DownloadDialog();
            dialog.createDialog(context, this);
            return dialog;
        }
    }

}
