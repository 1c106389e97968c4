package com.ralletix.qikuwatch.widget.dialog;

import android.content.Context;

/**
 * Creates the app's dialogs.
 */
public class DialogFactory {

	public static ConfirmAnimationDialog createConfirmDialog(Context context) {
		return new ConfirmAnimationDialog(context);
	}

	/** One button, 确定 by default. */
	public static AnimationDialog createSimpleConfirmDialog(Context context) {
		return new AnimationDialog(context, 1);
	}

	/** A short message without buttons; a tap anywhere closes it. */
	public static AnimationDialog createPromptMaskDialog(Context context) {
		return new AnimationDialog(context, 0);
	}

	public static ContextMenuAnimationDialog createContextMenuDialog(Context context) {
		return new ContextMenuAnimationDialog(context);
	}

	public static LoadingAnimationDialog createLoadingDialog(Context context) {
		return new LoadingAnimationDialog(context);
	}
}
