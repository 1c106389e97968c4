package com.ralletix.qikuwatch.widget.dialog;

/**
 * Row click of a ContextMenuAnimationDialog, with the row index.
 */
public interface OnDialogListItemClickListener {
	public void onItemClick(int position);
}
