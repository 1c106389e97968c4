package com.ralletix.qikuwatch.widget.swipemenu;

/**
 * Listener types of the swipe menus of XSwipeMenuListView.
 */
public final class SwipeMenuListView {

	private SwipeMenuListView() {
	}

	/**
	 * position is the adapter index of the row (no header offset), index the menu item's index.
	 * Returning false closes the menu.
	 */
	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	/**
	 * Swipe start and end of the row at the given adapter index.
	 */
	public interface OnSwipeListener {
		void onSwipeStart(int position);

		void onSwipeEnd(int position);
	}
}
