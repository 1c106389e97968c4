package com.ralletix.qikuwatch.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear icon on the right, shown while it has focus and text; tapping the icon
 * empties the text. Every text change reports the new length to the OnTextLenChangedListener.
 */
public class ClearEditText extends EditText {

	private Drawable mClearIcon;
	private boolean mIconEnabled = true;
	private OnTextLenChangedListener mTextLenChangedListener;

	public interface OnTextLenChangedListener {
		public void onTextLenChanged(int len);
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mClearIcon = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		int size = (int) (getTextSize() * 1.2f);
		mClearIcon.setBounds(0, 0, size, size);
		updateClearIcon();
	}

	public void setTextLenChangedListener(OnTextLenChangedListener listener) {
		mTextLenChangedListener = listener;
	}

	/**
	 * false removes the clear icon for good (fields with their own icons); true allows it again.
	 */
	public void setClearIconVisibled(boolean visible) {
		mIconEnabled = visible;
		updateClearIcon();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		updateClearIcon();
		if (mTextLenChangedListener != null) {
			mTextLenChangedListener.onTextLenChanged(text.length());
		}
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		updateClearIcon();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getTotalPaddingRight()) {
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}

	// Called from the super constructor too, before the icon exists.
	private void updateClearIcon() {
		if (mClearIcon == null) {
			return;
		}
		boolean show = mIconEnabled && isFocused() && length() > 0;
		Drawable[] drawables = getCompoundDrawables();
		if ((drawables[2] != null) != show) {
			setCompoundDrawables(drawables[0], drawables[1], show ? mClearIcon : null, drawables[3]);
		}
	}
}
