/*
 * Wraps the one Universal Image Loader instance in static helpers so any screen can show network
 * or local images. config must run before any display or load call, because they all use the
 * shared loader; checkImageLoader reports whether it has run. Every displayImage overload ends in
 * the five-argument one, which builds options around a single placeholder resource and turns bare
 * paths into file URIs through getUrl. The other methods pass straight through to the loader for
 * raw loads, cache clearing, and pause, resume, stop and destroy.
 */
package com.ralletix.qikuwatch.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.utils.StorageUtils;

public class UniversalImageLoadTool {
	
	/**
	 * Passed to LimitedAgeDiscCache in config as the maximum file age; cached files older than
	 * this are deleted and fetched again.
	 */
	private static final long discCacheLimitTime = 1296000L; 

	/**
	 * The library's process-wide singleton; every method here uses this one object, so the init in
	 * config applies to all callers.
	 */
	private static ImageLoader imageLoader = ImageLoader.getInstance();
	
	public static ImageLoader getImageLoader() {
		return imageLoader;
	}
	/**
	 * 配置ImageLoder
	 */
	
	public static void config(Context context) {
		// Skips setup when the loader is already initialised, so calling config from several
		// screens keeps the first configuration.
		if (!checkImageLoader()) {
			// One worker thread with LIFO order loads one image at a time, newest request first,
			// so rows just scrolled into view load before older ones. Disc files are named by the
			// MD5 of the URI and kept in the app cache directory, and only one size per URI is
			// kept in memory.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					context)
					.threadPriority(Thread.NORM_PRIORITY)
					.threadPoolSize(1)
					.denyCacheImageMultipleSizesInMemory()
					.discCacheFileNameGenerator(new Md5FileNameGenerator())
					.discCache(new LimitedAgeDiscCache(StorageUtils.getCacheDirectory(context), new Md5FileNameGenerator(),discCacheLimitTime))
					.tasksProcessingOrder(QueueProcessingType.LIFO).build();
			
			imageLoader.init(config);
		}
		
	}
	/**
	 * 检测imageloader 是否配置成
	 */
	
	public static boolean checkImageLoader() {
		return imageLoader.isInited();
	}
	/**
	 * 显示图片到ImageView上
	 * @param imageView 接收图片的ImageView
	 */
	public static void displayImage(String uri,ImageView imageView) {
		 // Passes 0 as the placeholder resource for loading, failure and empty URI.
		 displayImage(uri, imageView, 0);
	}
	public static void displayImage(String uri,ImageView imageView,int defalut_pic, ImageLoadingListener listener) {
	
		displayImage(uri, new ImageViewAware(imageView), defalut_pic, listener, null);
	}
	
	public static void displayImage(String uri,ImageView imageView,int default_pic) {
		displayImage(uri, new ImageViewAware(imageView), default_pic, null);
	}
	public static void displayImage(String uri, ImageAware imageAware,int default_pic) {
		displayImage(uri,imageAware,default_pic,null);
	}
	public static void displayImage(String uri,ImageAware imageAware,int default_pic,ImageLoadingProgressListener progressListener) {
		
		displayImage(uri, imageAware, default_pic, null, progressListener);
		
	}
	public static void displayImage(String uri,ImageAware imageAware,int default_pic, ImageLoadingListener imageLoadingListener ,ImageLoadingProgressListener progressListener) {
		// Options are built again on each call. The same default_pic covers the loading, failed
		// and empty-URI cases, and RGB_565 uses two bytes per pixel instead of four.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(default_pic) // 设置图片在下载期间显示的图片
		.showImageOnFail(default_pic) // 设置图片加载/解码过程中错误时候显示的图片
		.showImageForEmptyUri(default_pic) // 设置图片Uri为空时候显示的图片
		.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
		.cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
		.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
		.displayer(new SimpleBitmapDisplayer()) // 直接显示图片
		.build(); // 创建配置过得DisplayImageOption对象
		// Only display calls normalise the URI; the loadImage methods hand theirs to the loader
		// unchanged.
		uri = getUrl(uri);
		
		
		imageLoader.displayImage(uri, imageAware, defaultOptions, imageLoadingListener, progressListener);
		Log.d("dd", "imagelaoder :"+imageLoader.toString());
	}
	public static void loadImage(String uri, ImageLoadingListener listener) {
		imageLoader.loadImage(uri,listener);
	}
	public static void loadImage(String uri, ImageSize targetImageSize, ImageLoadingListener listener) {
		imageLoader.loadImage(uri, targetImageSize, listener);
	}
	public static void loadImage(String uri, ImageSize targetImageSize, DisplayImageOptions options, ImageLoadingListener listener) {
		imageLoader.loadImage(uri, targetImageSize, options, listener);
	}
	
	public static void clear() {
		imageLoader.clearMemoryCache();
		// Clears both caches, so each image is downloaded and decoded again the next time it is
		// shown.
		imageLoader.clearDiscCache();
	}
	
	public static void resume() {
		imageLoader.resume();
	}
	public static void pause() {
		imageLoader.pause();
	}
	
	public static void stop() {
		imageLoader.stop();
	}
	
	public static void destroy() {
		imageLoader.destroy();
	}
	
	public static String getUrl(String url) {
		if (url == null) {
			return null;
		}
		Scheme scheme = Scheme.ofUri(url);
		if (scheme == Scheme.UNKNOWN) {
			return Scheme.FILE.wrap(url);
		} else {
			return url;
		}
	}
	
	
}
