package com.ralletix.qikuwatch.widget.swipemenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * One button of a swipe menu: width in pixels, background, optional icon above an optional title
 * (size in sp).
 */
public class SwipeMenuItem {

	private String mTitle;
	private Drawable mIcon;
	private Drawable mBackground;
	private int mTitleColor = Color.WHITE;
	private int mTitleSize = 16;
	private int mWidth;

	// The context is not needed: the list builds the item views with its own.
	public SwipeMenuItem(Context context) {
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	String getTitle() {
		return mTitle;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	Drawable getIcon() {
		return mIcon;
	}

	public void setBackground(Drawable background) {
		mBackground = background;
	}

	Drawable getBackground() {
		return mBackground;
	}

	public void setTitleColor(int titleColor) {
		mTitleColor = titleColor;
	}

	int getTitleColor() {
		return mTitleColor;
	}

	public void setTitleSize(int titleSize) {
		mTitleSize = titleSize;
	}

	int getTitleSize() {
		return mTitleSize;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	int getWidth() {
		return mWidth;
	}
}
