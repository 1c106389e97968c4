package com.ralletix.qikuwatch;

import com.ralletix.qikuwatch.stubs.server.AppServer;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the Robolectric tests: one app server replacement per sandbox, started before any app
 * class reads CommonURL.BASE_URL.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final AppServer server = startServer();

	private static AppServer startServer() {
		try {
			AppServer s = new AppServer(0);
			s.start();
			System.setProperty("qikuwatch.server", s.getBaseUrl());
			return s;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
