package com.ralletix.qikuwatch.widget.swipemenu;

/**
 * Fills the swipe menu of one list row; called once for every row view created.
 */
public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
