package com.ralletix.qikuwatch;

import android.content.res.Resources;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * AppCompat 23's TintResources is built with the Resources constructor that takes the JVM's
 * system class loader, where drawables named by class (the SDK 35 spinner of every ProgressBar)
 * resolve outside the sandbox and fail to inflate. Each inflater loads them from the sandbox.
 */
@Implements(value = DrawableInflater.class, isInAndroidSdk = false)
public class ShadowDrawableInflater {
	@RealObject
	private DrawableInflater realInflater;

	@Implementation
	protected void __constructor__(Resources res, ClassLoader classLoader) {
		Shadow.invokeConstructor(DrawableInflater.class, realInflater, ClassParameter.from(Resources.class, res),
				ClassParameter.from(ClassLoader.class, Resources.class.getClassLoader()));
	}
}
