package com.ralletix.qikuwatch.widget.dialog;

/**
 * Called after an AnimationDialog button has closed the dialog; the argument is the dialog.
 */
public interface AnimationDialogClickListener {
	public void onAnimationDialogClick(Object obj);
}
