package com.ralletix.qikuwatch;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
