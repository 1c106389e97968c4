package com.gitonway.lee.niftynotification.lib;

/**
 * Stand-in for the notification library's effect names (not served by any registry here); the
 * stand-in view shows every effect as a plain appearance.
 */
public enum Effects {
	standard
}
