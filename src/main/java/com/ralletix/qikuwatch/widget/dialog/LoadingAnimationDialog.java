/*
 * Builds a row of a platform spinner and a white label on a translucent dark rounded panel inside
 * a transparent theme dialog. setTitle is redirected to that label because the window has no title
 * bar.
 */
package com.ralletix.qikuwatch.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Modal spinner with a text; setTitle sets the text. Can be hidden and shown again.
 */
public class LoadingAnimationDialog extends Dialog {

	private TextView mTextView;

	public LoadingAnimationDialog(Context context) {
		super(context, android.R.style.Theme_Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Pixels are truncated rather than rounded here: 16 dp is exactly 24 at density 1.5 but 21
		// at 1.33.
		float density = context.getResources().getDisplayMetrics().density;
		int pad = (int) (16 * density);
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(pad, pad, pad, pad);
		// Alpha 0xCC is about 80 % opaque black, so the white text stays readable over any screen.
		layout.setBackgroundDrawable(AnimationDialog.roundRect(0xCC000000, 8 * density));
		layout.addView(new ProgressBar(context));
		mTextView = new TextView(context);
		mTextView.setTextColor(Color.WHITE);
		mTextView.setPadding(pad, 0, 0, 0);
		layout.addView(mTextView);
		setContentView(layout);
		// Outside taps do not close it; the owner ends it with dismiss or hide when the work is
		// done.
		setCanceledOnTouchOutside(false);
	}

	@Override
	public void setTitle(CharSequence title) {
		mTextView.setText(title);
	}
}
