/*
 * Keeps one app-wide loading dialog with a spinning image and an optional message. getInstance
 * returns the shared instance. setContext stores the host Activity weakly and must be called
 * before any show method, since showProgressDialogWithBackground reads that reference without a
 * null check. Each show dismisses the current dialog and builds a new one on the current context,
 * so only one dialog exists at a time. dismissProgressDialog cancels it and clears the field.
 */
package com.quadatix.mirror.plugin.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import c10.xamerifeerf.std.moc.x560f85.x0.R;

import java.lang.ref.WeakReference;

public class ProgressDialogUtil {

    private Dialog dialog = null;
    /**
     * Created lazily by getInstance; the synchronized block with a second null check is meant to
     * keep two threads from both creating one on first use.
     */
    private static ProgressDialogUtil instance;
    /**
     * Held weakly so the singleton does not keep an Activity alive; once it is collected, show
     * calls do nothing.
     */
    private WeakReference<Context> contextRef;


    private ProgressDialogUtil() {
        super();
    }

    public static ProgressDialogUtil getInstance() {
        if (instance == null) {
            synchronized (ProgressDialogUtil.class) {
                if (instance == null) {
                    instance = new ProgressDialogUtil();
                }
            }
        }
        return instance;
    }

    public void setContext(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    public void showProgressDialog(int resourceId) {
        showProgressDialogWithBackground(resourceId, true, null);
    }

    /**
     * 设置显示背景透明的ProgressDialog
     */
    public void showProgressDialogWithBackground(int resourceId, boolean hasBackground, final CancelListener listener) {
        // The context is cast to Activity below to check isFinishing, so it must be an Activity.
        final Context context = contextRef.get();
        if (context != null) {
            Log.d("ProgressDialogUtil", "showProgressDialogWithBackGround: mProgressDialog = " + dialog);
            // Dismissing first means a new dialog is built on each call, with the current context
            // and message, instead of reusing one tied to an older Activity.
            dismissProgressDialog();
            if (dialog == null && !((Activity) context).isFinishing()) {
                View root = LayoutInflater.from(context).inflate(R.layout.custom_progress_dialog,
                        null, false);

                ImageView imageView = root.findViewById(R.id.custom_progress_dialog_img);
                Drawable spinner = context.getResources()
                        .getDrawable(R.drawable.spinner);
                imageView.setImageDrawable(spinner);
                // 加载动画
                Animation animation = AnimationUtils.loadAnimation(context,
                        R.anim.progress_animator);
                imageView.startAnimation(animation);

                TextView message = root.findViewById(R.id.progress_note);
                // A resource id of 0 or less leaves the message text from the layout unchanged.
                if (resourceId > 0)
                    message.setText(resourceId);

                // 采用自定义dialog
                dialog = new Dialog(context, R.style.custom_dialog_theme);


                // When hasBackground is true the translucent background drawable is applied; when
                // false the window keeps what the dialog theme gives.
                if (hasBackground) {
                    dialog.getWindow().setBackgroundDrawable(
                            context.getResources().getDrawable(
                                    R.drawable.dialog_transparent_bg));
                }
                dialog.setContentView(root);
                dialog.setCanceledOnTouchOutside(false);
                // The back key is always consumed, so the dialog never closes on back by itself.
                // The listener is only notified, once for each press, when the key is released.
                dialog.setOnKeyListener((dialog, keyCode, event) -> onDialogKey(listener, dialog, keyCode, event));

            }
            try {
                // Showing is skipped if the Activity began finishing after the dialog was built;
                // any failure from show is logged and swallowed.
                if (dialog != null && !dialog.isShowing()) {
                    if(!((Activity) context).isFinishing()){
                        dialog.show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("ProgressDialogUtil", "showProgressDialogWithBackGround: has exception = " + e.getMessage());
            }
        }
    }

    private static boolean onDialogKey(CancelListener listener, DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (listener != null && event.getAction() == KeyEvent.ACTION_UP) {
                listener.onCancel();
            }
            return true;
        }
        // Other keys return false so the dialog handles them as usual.
        return false;
    }

    /**
     * 关闭ProgressDialog
     */
    public void dismissProgressDialog() {
        try {
            if (dialog != null) {
                // The field is cleared after cancelling so the next show builds a fresh dialog.
                dialog.cancel();
                dialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface CancelListener {

        void onCancel();
    }

    public boolean isProgressDialogShowing() {
        // Returns false when no dialog has been built or after it was dismissed.
        return dialog != null ? dialog.isShowing() : false;
    }
}
