/*
 * Gives an XSwipeMenuListView a menu creator that adds one red item per row, 80 dp wide, with the
 * localservice_wclock_delete string as its title in white 18 sp text and no icon. It also passes
 * the caller's click listener on to the list.
 */
package com.ralletix.qikuwatch.widget.swipemenu;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.ralletix.qikuwatch.R;

/**
 * Installs the standard single red "delete" swipe menu on a list.
 */
public class SwipeMenuUtils {

	public static void initSwipeMenuListView(final Activity activity, XSwipeMenuListView listView,
			SwipeMenuListView.OnMenuItemClickListener listener) {
		listView.setMenuCreator(new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// The creator runs for each row view created, so every row gets its own item; the
				// captured activity supplies resources.
				SwipeMenuItem deleteItem = new SwipeMenuItem(activity);
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
				// dp is rounded to whole pixels here: 80 dp at density 2 gives 160.5, truncated to
				// 160 px.
				deleteItem.setWidth((int) (80 * activity.getResources().getDisplayMetrics().density + 0.5f));
				deleteItem.setTitleSize(18);
				deleteItem.setTitle(activity.getString(R.string.localservice_wclock_delete));
				deleteItem.setTitleColor(Color.WHITE);
				deleteItem.setIcon(null);
				menu.addMenuItem(deleteItem);
			}
		});
		listView.setOnMenuItemClickListener(listener);
	}
}
