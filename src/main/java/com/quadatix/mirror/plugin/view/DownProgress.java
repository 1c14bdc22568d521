/*
 * Shows a horizontal progress bar with a percentage label to its right, in one custom ViewGroup.
 * The constructor inflates both children, so child 0 is the ProgressBar and child 1 the TextView,
 * and the other methods reach them by those indexes. onMeasure gives the label a fixed width and
 * the bar the rest, onSizeChanged records the final height, and onLayout uses it to center both
 * children vertically. setProgress updates the bar and the label together and also makes the view
 * visible.
 */
package com.quadatix.mirror.plugin.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import c10.xamerifeerf.std.moc.x560f85.x0.R;

public class DownProgress extends ViewGroup {
	private int viewHeight;// 控件的高度

	private int viewWidth;
	/**
	 * Pixels per dp, read once at construction and used by onMeasure to turn the fixed 26, 52 and
	 * 6 dp sizes into pixels.
	 */
	private float density;

	public DownProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews(context);
	}

	/**
	 * 初始化组件
	 * 
	 * @param context
	 */
	private void setupViews(Context context) {
		density = getContext().getResources().getDisplayMetrics().density;
		LayoutInflater inflater = LayoutInflater.from(context);

		// The bar must be added first and the label second, since every other method looks them up
		// with getChildAt(0) and getChildAt(1).
		ProgressBar progressBar = (ProgressBar) inflater.inflate(R.layout.down_progress_main, null, false);
		this.addView(progressBar);

		TextView text = (TextView) inflater.inflate(R.layout.down_progress_text, null, false);
		text.setTextSize(16);
		this.addView(text);
	}

	/**
	 * 尺寸发生改变
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// 获取尺寸
		viewHeight = getMeasuredHeight();
		// viewHeight is what onLayout centers both children against.
		viewWidth = getMeasuredWidth();
	}

	/**
	 * 测量组件
	 * 
	 * @param widthMeasureSpec
	 * @param heightMeasureSpec
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 获取宽度和高度
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// 取出的组件
		ProgressBar probar = (ProgressBar) this.getChildAt(0);
		TextView text = (TextView) this.getChildAt(1);

		// 设置测量模式
		int wspec = MeasureSpec.makeMeasureSpec((int) (26 * density), MeasureSpec.EXACTLY);
		int hspec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
		
		// With density 2, a visible label is measured at exactly 104 px wide, otherwise at 52 px;
		// its height may be up to the full height this view was given.
		if (text != null && text.getVisibility() == View.VISIBLE) {
			wspec = MeasureSpec.makeMeasureSpec((int) (52 * density), MeasureSpec.EXACTLY);
		}

		text.measure(wspec, hspec);

		// 设置probar测量模式
		hspec = MeasureSpec.makeMeasureSpec((int) (6 * density), MeasureSpec.AT_MOST);
		// The bar gets whatever width the label leaves and at most 6 dp of height: with a width of
		// 500 px, density 2 and a visible label, it is 396 px wide and up to 12 px tall.
		wspec = MeasureSpec.makeMeasureSpec(width - text.getMeasuredWidth(), MeasureSpec.EXACTLY);
		
		probar.measure(wspec, hspec);

		// The default ViewGroup measuring then sets this view's own size from the specs it was
		// given; the children keep the sizes measured above.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * 布局
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// 布局
		ProgressBar probar = (ProgressBar) this.getChildAt(0);
		TextView text = (TextView) this.getChildAt(1);
		// 获取组件宽和高
		int pheight = probar.getMeasuredHeight();
		int pwidth = probar.getMeasuredWidth();
		int theight = text.getMeasuredHeight();
		int twidth = text.getMeasuredWidth();
		// 设置组件的上下左右
		int ptop = (int) ((viewHeight - pheight) / 2F);
		int pbot = ptop + pheight;
		int pleft = 0;
		int pright = pleft + pwidth;
		probar.layout(pleft, ptop, pright, pbot);
		// The label starts 5 px to the right of the bar's right edge and is centered vertically
		// the same way.
		int tleft = pright + 5;
		int ttop = (int) ((viewHeight - theight) / 2F);
		int tbot = ttop + theight;
		int tright = tleft + twidth;
		text.layout(tleft, ttop, tright, tbot);
	}

	/**
	 * 设置进度 ，调整到任意值
	 * 
	 * @param max
	 *            进度条的最大值
	 * @param progress
	 *            设置进度条的位置
	 */
	public void setProgress(int max, int progress) {
		// A progress above max is clamped, so max 200 with progress 250 shows a full bar and
		// "100%"; values below max pass through unchanged.
		if (progress >= max) {
			progress = max;
		}
		// Setting progress also makes the whole view visible, so callers can leave it hidden until
		// the first update.
		this.setVisibility(View.VISIBLE);
		ProgressBar probar = (ProgressBar) this.getChildAt(0);
		probar.setMax(max);
		probar.setProgress(progress);
		TextView text = (TextView) this.getChildAt(1);
		String percent = formatPercent(progress, max);
		text.setText(percent);
		Log.d("DownProgress", "setProgress progress: " + progress);
	}

	/**
	 * 格式化百分比显示形式
	 * 
	 * @param progress
	 *            small number
	 * @param max
	 *            big number
	 */
	private static String formatPercent(long progress, long max) {
		// Multiplying as long keeps progress*100 from overflowing int. The result truncates, so 1
		// of 3 gives "33%". A max of 0 (never set) shows "0%".
		return (max == 0 ? 0 : (int) (progress * 100 / max)) + "%";
	}

	// 返回当前progress
	public int getCurrentProgress() {
		// Reads the value back from the bar, so it reflects any clamping done by setProgress.
		ProgressBar probar = (ProgressBar) this.getChildAt(0);
		return probar.getProgress();
	}

	// 返回MAX
	public int getMaxProgress() {
		ProgressBar probar = (ProgressBar) this.getChildAt(0);
		return probar.getMax();
	}

	// 设置自定义进度条背景
	public void setBgBlueDrawable(Context context) {
		// Replaces the bar's progress drawable with the blue download background resource, loaded
		// through the given context.
		ProgressBar probar = (ProgressBar) this.getChildAt(0);
		Drawable bgBlueDrawable = context.getResources().getDrawable(R.drawable.download_progress_blue_bg);
		probar.setProgressDrawable(bgBlueDrawable);
	}

	public void setProgressBgDrawable(Drawable bgDrawable) {
		ProgressBar probar = (ProgressBar) this.getChildAt(0);
		probar.setProgressDrawable(bgDrawable);
	}
}
