package com.gitonway.lee.niftynotification.lib;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import android.widget.TextView;

/**
 * Stand-in for the notification library's view (not served by any registry here): show() puts a
 * bar with the icon and the text at the top of the given view group and takes it away after the
 * animation and display durations.
 */
public class NiftyNotificationView {
	private final Activity activity;
	private final String text;
	private final int viewGroupResId;
	private final Configuration cfg;
	private int icon;

	private NiftyNotificationView(Activity activity, String text, int viewGroupResId, Configuration cfg) {
		this.activity = activity;
		this.text = text;
		this.viewGroupResId = viewGroupResId;
		this.cfg = cfg;
	}

	public static NiftyNotificationView build(Activity activity, String text, Effects effect,
			int viewGroupResId, Configuration cfg) {
		return new NiftyNotificationView(activity, text, viewGroupResId, cfg);
	}

	public NiftyNotificationView setIcon(int iconRes) {
		icon = iconRes;
		return this;
	}

	public void show() {
		final ViewGroup group = (ViewGroup) activity.findViewById(viewGroupResId);
		if (group == null) {
			return;
		}
		final LinearLayout bar = new LinearLayout(activity);
		bar.setBackgroundColor(Color.parseColor(cfg.backgroundColor));
		if (icon > 0) {
			ImageView iv = new ImageView(activity);
			iv.setBackgroundColor(Color.parseColor(cfg.iconBackgroundColor));
			iv.setImageResource(icon);
			bar.addView(iv, new LinearLayout.LayoutParams(cfg.viewHeight, cfg.viewHeight));
		}
		TextView tv = new TextView(activity);
		tv.setText(text);
		tv.setTextColor(Color.parseColor(cfg.textColor));
		tv.setPadding(cfg.textPadding, cfg.textPadding, cfg.textPadding, cfg.textPadding);
		tv.setMaxLines(cfg.textLines);
		tv.setGravity(cfg.textGravity);
		bar.addView(tv, new LinearLayout.LayoutParams(0, cfg.viewHeight, 1));
		group.addView(bar, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cfg.viewHeight));
		bar.postDelayed(new Runnable() {
			@Override
			public void run() {
				group.removeView(bar);
			}
		}, cfg.animDuration * 2 + cfg.displayDuration);
	}
}
