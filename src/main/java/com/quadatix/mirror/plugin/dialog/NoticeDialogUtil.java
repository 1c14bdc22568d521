/*
 * Builds a custom notice dialog from options collected in a fluent builder. createDialog inflates
 * a fixed layout and applies the title, content (text or a supplied view), an optional checkbox
 * row and two buttons. It routes click, check and cancel events through small dispatch methods to
 * the listener interfaces held by the builder. It returns null rather than a dialog when the
 * context is null or not an Activity, when there is neither text nor a custom view, or when the
 * Activity is finishing. The dialog is only created, never shown here.
 */
package com.quadatix.mirror.plugin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import c10.xamerifeerf.std.moc.x560f85.x0.R;

/**
 * Describe : 自定义通用提示对话框工具类
 */
public class NoticeDialogUtil {

    /**
     * Each setter returns this for chaining. Fields without setters are package-private, so they
     * can be assigned directly only within this package. Defaults act as "unset": empty strings
     * keep layout text, -1 keeps layout button styling, and 0 keeps content size and colour.
     */
    public static class NoticeDialogBuilder {
        CharSequence title = "";
        /**
         * createDialog overwrites this with true, so the value set here never changes the result.
         */
        boolean centerTitle = true;
        boolean alignLeft = false;
        CharSequence content = "";
        float contentTextSize = 0;
        int contentTextColor = 0;

        boolean hideLeftButton = false;
        boolean hideRightButton = false;
        String leftButtonText = "";  //取消文案
        /**
         * When not -1, used as a drawable resource id for setBackgroundResource.
         */
        int leftButtonBackground = -1;
        /**
         * When not -1, treated as a colour resource id and resolved through
         * getResources().getColor, not used as a raw colour.
         */
        int leftButtonTextColor = -1;
        String rightButtonText = "";    //确定文案
        int rightButtonBackground = -1;
        int rightButtonTextColor = -1;

        ButtonListener buttonListener = null; // 按钮点击事件

        boolean showCheckBox = false;   //   是否显示下次不再提醒，默认不显示
        CheckedChangeListener checkedListener = null;
        CancelListener cancelListener = null;
        String checkBoxText = "";

        /**
         * Used only when content is empty; text content takes precedence.
         */
        View customView;
        /**
         * May return null, in which case a default TextView is created.
         */
        ContentViewProvider contentViewProvider;

        public NoticeDialogBuilder setCheckBoxText(String checkBoxText) {
            this.checkBoxText = checkBoxText;
            return this;
        }

        public NoticeDialogBuilder setAlignLeft(boolean alignLeft) {
            this.alignLeft = alignLeft;
            return this;
        }

        public NoticeDialogBuilder setContent(CharSequence content) {
            this.content = content;
            return this;
        }

        public NoticeDialogBuilder setHideLeftButton(boolean hideLeftButton) {
            this.hideLeftButton = hideLeftButton;
            return this;
        }

        public NoticeDialogBuilder setLeftButtonText(String leftButtonText) {
            this.leftButtonText = leftButtonText;
            return this;
        }

        public NoticeDialogBuilder setRightButtonText(String rightButtonText) {
            this.rightButtonText = rightButtonText;
            return this;
        }

        public NoticeDialogBuilder setButtonListener(ButtonListener buttonListener) {
            this.buttonListener = buttonListener;
            return this;
        }

        public NoticeDialogBuilder setShowCheckBox(boolean showCheckBox) {
            this.showCheckBox = showCheckBox;
            return this;
        }

        public NoticeDialogBuilder setCheckedListener(CheckedChangeListener checkedListener) {
            this.checkedListener = checkedListener;
            return this;
        }

        /**
         * Can return null, so callers must check before calling show().
         */
        public Dialog build(Context context) {
            return NoticeDialogUtil.createDialog(context, this);
        }

    }


    /**
     * 生成带有确定取消按钮的dialog
     *
     * @param ctx context
     * @return Dialog
     */
    public static Dialog createDialog(final Context ctx, final NoticeDialogBuilder builder) {

        // Guards run in order and each one returns null with a log line instead of throwing.
        if (ctx == null) {
            Log.d("CustomNoticeDialogUtil", "getNoticeDialog context is null");
            return null;
        }

        // Later code casts ctx to Activity, so any other Context is rejected here.
        if (!(ctx instanceof Activity)) {
            Log.e("CustomNoticeDialogUtil", "getNoticeDialog: context not instanceof Activity = " + ctx);
            return null;
        }

        // At least one of text or custom view is required; empty text with a custom view passes.
        if (TextUtils.isEmpty(builder.content) && builder.customView == null) {
            Log.d("CustomNoticeDialogUtil", "content is empty");
            return null;
        }

        View dialogView = LayoutInflater.from(ctx).inflate(R.layout.dialog_custom_ly, null);
        if (dialogView == null) {
            return null;
        }

        //dialog 主题设置
        final Dialog customDialog = new Dialog(ctx, R.style.pop_custom_dialog_theme);
        // Checked after the Dialog is constructed; in that case the new Dialog is dropped unshown.
        if (((Activity) ctx).isFinishing()) {
            Log.d("CustomNoticeDialogUtil", "activity is finish");
            return null;
        }
        customDialog.setContentView(dialogView);
        ViewGroup ll = dialogView.findViewById(R.id.ll_dialog);
        // setClipToOutline exists only from API 21, so older devices skip the clipping.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ll.setClipToOutline(true);
        }

        //检测框是否显示
        LinearLayout ckbLayout = dialogView.findViewById(R.id.ll_checkbox);
        // When hidden, no checkbox listener is attached, so checkedListener is never called.
        if (builder.showCheckBox) {
            if (null != ckbLayout) {
                ckbLayout.setVisibility(View.VISIBLE);
                CheckBox cb = dialogView.findViewById(R.id.cb_noToast);
                if (!TextUtils.isEmpty(builder.checkBoxText)) {
                    cb.setText(builder.checkBoxText);
                }
                cb.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    dispatchCheckedChanged(builder, compoundButton, isChecked);
                });
            }
        } else {
            if (null != ckbLayout) {
                ckbLayout.setVisibility(View.GONE);
            }
        }

        // Cancelable and touch-outside are set only with a cancelListener; without one the Dialog
        // keeps its default cancel behaviour and no callback runs.
        if (builder.cancelListener != null) {
            customDialog.setCancelable(true);
            customDialog.setCanceledOnTouchOutside(true);
            customDialog.setOnCancelListener( dialogInterface -> {
                dispatchCancel(builder, dialogInterface);
            });
        }

        //dialog 窗口设置
        Window customDialogWindow = customDialog.getWindow();
        // Width is set before applyWindowParams, but height and gravity are assigned after it, so
        // anything that hook sets for those two is overwritten.
        if (null != customDialogWindow) {
            customDialogWindow.setBackgroundDrawableResource(R.color.dialog_bg_color);
            WindowManager.LayoutParams lp = customDialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            applyWindowParams(ctx, lp);
            // 默认的窗口高度
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;    //居中
            customDialogWindow.setAttributes(lp);
        }

        //设置title
        TextView tvTitle = dialogView.findViewById(R.id.tv_title);
        // Without a title, visibility is left as the layout defines it.
        if (!TextUtils.isEmpty(builder.title)) {
            tvTitle.setText(builder.title);
            tvTitle.setVisibility(View.VISIBLE);
        }
        // the title is always centered
        builder.centerTitle = true;
        // ajust gravity
        if (builder.centerTitle) {
            // The cast requires tv_title to sit directly in a RelativeLayout; any other parent
            // throws ClassCastException.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvTitle.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            tvTitle.setLayoutParams(layoutParams);
        }

        //设置内容
        // ensure we are not adding multiple views by mistake
        FrameLayout contentFrame = dialogView.findViewById(R.id.fl_content);
        if (contentFrame != null) {
            //是否自定义内容
            if (!TextUtils.isEmpty(builder.content)) {
                TextView contentView = null;
                if (builder.contentViewProvider != null) {
                    contentView = builder.contentViewProvider.getContentView();
                }
                if (contentView == null) {
                    // Default style of 16sp text with 15px extra line spacing; setTextSize(float)
                    // uses sp units.
                    contentView = new TextView(ctx);
                    contentView.setTextColor(ctx.getResources().getColor(R.color.dialog_content_color));
                    contentView.setTextSize(16);
                    contentView.setLineSpacing(15, 1.0f);
                }

                // A size of 0 or below keeps whatever the provider's or default view already has.
                if (builder.contentTextSize > 0) {
                    contentView.setTextSize(builder.contentTextSize);
                }

                // Any colour other than 0 (the unset default) is applied, opaque ones included;
                // 0 keeps the existing text colour.
                if (builder.contentTextColor != 0) {
                    contentView.setTextColor(builder.contentTextColor);
                }

                contentView.setText(builder.content);

                // set alignment of content
                if (builder.alignLeft) {
                    // START follows layout direction, so it is right-aligned in RTL locales.
                    contentView.setGravity(Gravity.START);
                } else {
                    contentView.setGravity(Gravity.CENTER);
                }

                LinearLayout.LayoutParams contentViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                contentView.setLayoutParams(contentViewLayoutParams);

                RelativeLayout.LayoutParams llWrapLyParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                llWrapLyParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                RelativeLayout llWrapLy = new RelativeLayout(ctx);
                llWrapLy.setLayoutParams(llWrapLyParams);

                llWrapLy.addView(contentView);

                // Clears any children from the layout so only this wrapper remains in the frame.
                if (contentFrame.getChildCount() > 0) {
                    contentFrame.removeAllViews();
                }
                contentFrame.addView(llWrapLy);
            } else {
                if (builder.customView != null) {
                    // Added without clearing the frame; a customView that already has a parent
                    // makes addView throw IllegalStateException.
                    contentFrame.addView(builder.customView);
                }
            }
        }

        //设置左右按钮
        final TextView tvLeft = dialogView.findViewById(R.id.tv_left);
        if (builder.leftButtonBackground != -1) {
            //自定义背景
            tvLeft.setBackgroundResource(builder.leftButtonBackground);
        }
        if (builder.leftButtonTextColor != -1) {
            //自定义左按钮文字颜色
            tvLeft.setTextColor(ctx.getResources().getColor(builder.leftButtonTextColor));
        }
        // Hidden with GONE, so the remaining button can take the freed space, depending on the
        // layout.
        tvLeft.setVisibility(builder.hideLeftButton ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(builder.leftButtonText)) {
            //自定义左按钮文案
            tvLeft.setText(builder.leftButtonText);
        }
        //自定义左按钮点击事件
        tvLeft.setOnClickListener(view -> {
            dispatchLeftClick(builder, customDialog, view);
        });

        final TextView tvRight = dialogView.findViewById(R.id.tv_right);
        tvRight.setVisibility(builder.hideRightButton ? View.GONE : View.VISIBLE);
        if (builder.rightButtonBackground != -1) {
            //自定义背景
            tvRight.setBackgroundResource(builder.rightButtonBackground);
        }
        if (builder.rightButtonTextColor != -1) {
            //自定义右按钮文字颜色
            tvRight.setTextColor(ctx.getResources().getColor(builder.rightButtonTextColor));
        }
        if (!TextUtils.isEmpty(builder.rightButtonText)) {
            //自定义右按钮文案
            tvRight.setText(builder.rightButtonText);
        }
        //自定义右按钮点击事件
        if (tvRight != null) {
            // Same as the left button: the dialog stays open unless the listener dismisses it.
            tvRight.setOnClickListener(view -> {
                dispatchRightClick(builder, customDialog, view);
            });
        }

        return customDialog;
    }

    /**
     * Forwards only the new checked state and does nothing when no listener is set.
     */
    private static void dispatchCheckedChanged(NoticeDialogBuilder builder, CompoundButton compoundButton, boolean isChecked) {
        if (builder.checkedListener != null) {
            builder.checkedListener.onCheckedChanged(isChecked);
        }
    }

    /**
     * No null check is needed because this is registered only when cancelListener is non-null.
     */
    private static  void dispatchCancel(NoticeDialogBuilder builder, DialogInterface dialogInterface) {
        builder.cancelListener.onCancel();
    }

    /**
     * Passes the dialog rather than the clicked view, so the listener can dismiss it.
     */
    private static void dispatchLeftClick(NoticeDialogBuilder builder, Dialog customDialog, View view) {
        if (builder.buttonListener != null) {
            builder.buttonListener.onLeftClick(customDialog);
        }
    }

    private static void dispatchRightClick(NoticeDialogBuilder builder, Dialog customDialog, View view) {
        if (builder.buttonListener != null) {
            builder.buttonListener.onRightClick(customDialog);
        }
    }


    /**
     * 窗口参数扩展点，目前不做任何处理
     */
    public static void applyWindowParams(Context ctx, WindowManager.LayoutParams lp) {
    }

    // ----------------------------- 内部类 -----------------------------------
    public interface ButtonListener {
        /**
         * 取消按钮点击响应方法
         */
        void onLeftClick(final Dialog dialog);

        /**
         * 确定按钮点击响应方法
         */
        void onRightClick(final Dialog dialog);
    }

    /**
     * Called on every toggle of the checkbox with its new state, only when setShowCheckBox(true)
     * was used.
     */
    public interface CheckedChangeListener {
        /**
         * 下次不再提醒选框回调
         */
        void onCheckedChanged(boolean isChecked);
    }

    /**
     * createDialog overwrites the returned view's text, gravity and layout params, sets size or
     * colour when the builder has them, and wraps it in a RelativeLayout. Returning null falls
     * back to the default TextView.
     */
    public interface ContentViewProvider {
        /**
         * 返回自定义的内容布局
         *
         * @return TextView
         */
        public TextView getContentView();
    }

    /**
     * Registered only when set on the builder; called when the dialog is cancelled, which is then
     * also allowed by touching outside.
     */
    public interface CancelListener {
        public void onCancel( );
    }

}
