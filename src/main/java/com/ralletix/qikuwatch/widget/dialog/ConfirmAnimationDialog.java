package com.ralletix.qikuwatch.widget.dialog;

import android.content.Context;

/**
 * Two-button dialog: left 取消, middle 确定 unless the caller sets other texts.
 */
public class ConfirmAnimationDialog extends AnimationDialog {

	public ConfirmAnimationDialog(Context context) {
		super(context, 2);
	}
}
