package com.baidu.frontia;

import android.app.Application;

/**
 * Stand-in for the Baidu Frontia SDK's Application base class (the SDK is not served by any
 * registry here). It adds nothing to android.app.Application.
 */
public class FrontiaApplication extends Application {
}
