package com.gitonway.lee.niftynotification.lib;

/**
 * Stand-in for the notification library's settings (not served by any registry here).
 */
public class Configuration {
	long animDuration;
	long displayDuration;
	String backgroundColor;
	String textColor;
	String iconBackgroundColor;
	int textPadding;
	int viewHeight;
	int textLines;
	int textGravity;

	public static class Builder {
		private final Configuration cfg = new Configuration();

		public Builder setAnimDuration(long duration) {
			cfg.animDuration = duration;
			return this;
		}

		public Builder setDispalyDuration(long duration) {
			cfg.displayDuration = duration;
			return this;
		}

		public Builder setBackgroundColor(String color) {
			cfg.backgroundColor = color;
			return this;
		}

		public Builder setTextColor(String color) {
			cfg.textColor = color;
			return this;
		}

		public Builder setIconBackgroundColor(String color) {
			cfg.iconBackgroundColor = color;
			return this;
		}

		public Builder setTextPadding(int padding) {
			cfg.textPadding = padding;
			return this;
		}

		public Builder setViewHeight(int height) {
			cfg.viewHeight = height;
			return this;
		}

		public Builder setTextLines(int lines) {
			cfg.textLines = lines;
			return this;
		}

		public Builder setTextGravity(int gravity) {
			cfg.textGravity = gravity;
			return this;
		}

		public Configuration build() {
			return cfg;
		}
	}
}
