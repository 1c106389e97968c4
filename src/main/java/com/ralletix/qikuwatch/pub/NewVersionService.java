/*
 * Downloads an update package from the URL in the start intent, shows its progress in a custom
 * notification, and opens the system installer when the download ends and the archive passes
 * isPackageOfThisApp. onStartCommand builds the notification and a handler on the calling thread's
 * looper, then downFile streams the response to a cache file on a worker thread. The worker never
 * touches the notification itself: it posts UPDATE_PROGRESSBAR, DOWNLOAD_COMPLETE or
 * DOWNLOAD_ERROR messages, and MyHandler updates or cancels the notification and clears the
 * application's downloading flag. download_precent is written by the worker and read by the
 * handler.
 */
package com.ralletix.qikuwatch.pub;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.ui.ForDownloadActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * New version download service
 */
public class NewVersionService extends Service {
	
	/**
	 * App context
	 */
	private SmartWatchApplication mApp = SmartWatchApplication.getAppContext();
	private NotificationManager nm;  
    private Notification notification;  
	//拖动条容器 
    private RemoteViews views; 
	/**
	 * Bound to the looper of the thread running onStartCommand, which for a service is the main
	 * thread, so every notification change made by MyHandler runs there.
	 */
	private MyHandler myHandler;
	/**
	 * Set by the worker thread before it writes; the same File is the payload of the
	 * DOWNLOAD_COMPLETE message.
	 */
	private File tempFile = null;
	private boolean cancelUpdate = false;	//Is the download task canceled
	/**
	 * Last whole percent reported, from 0 to 100; the handler reads this field rather than the
	 * message payload, so a progress message shows whatever value is current when it is handled.
	 */
	private int download_precent = 0;	//downloading progress
	/**
	 * Fixed id, so each notify call replaces the same notification and cancel removes it.
	 */
	private int notificationId = 1024;
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Started-only service; binding is not supported.
		return null;
	}
	
	@Override  
    public int onStartCommand(Intent intent, int flags, int startId) {  
	     nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);  
	     notification = new Notification(android.R.drawable.stat_sys_download, getString(R.string.app_name)+getString(R.string.common_update_text), System.currentTimeMillis());  
	     //将下载任务添加到notification中  
	     notification.defaults = Notification.DEFAULT_LIGHTS;
	     views = new RemoteViews(getPackageName(), R.layout.layout_newversion);  
	     notification.contentView = views; 
	     // Tapping the notification opens ForDownloadActivity.
	     PendingIntent pd = PendingIntent.getActivity(this, 0, new Intent(this,ForDownloadActivity.class), 0);  
	     notification.setLatestEventInfo(this, "", "", pd);  
	     //使用notification对象来初始化一个通知,并通告这个系统状态条  
	     nm.notify(notificationId, notification);  
	     
	     myHandler = new MyHandler(Looper.myLooper(), this);
	     // The handler exists before downFile starts the worker that posts to it; this first 0%
	     // message draws the empty bar.
	     Message msg = myHandler.obtainMessage(UPDATE_PROGRESSBAR, 0);
		 myHandler.sendMessage(msg);
		 
		 String url = intent.getStringExtra("url");
		 downFile(url);
		 
		 // restarted after a kill with this same intent (and url), never with a null one
		 return START_REDELIVER_INTENT;
	}
	
	/*****************************下载APK文件的方法*******************************/
	private void downFile(final String url){
		// Set before the worker starts; only MyHandler clears it, on completion or error.
		mApp.setDownloadingNewVersion(true);
		new Thread(){
			public void run(){
				HttpResponse response;
				try {
					HttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(url);
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					// Content length in bytes, used only as the divisor for the percentage.
					long length = entity.getContentLength();
					InputStream is = entity.getContent();
					FileOutputStream fos = null;
					BufferedOutputStream bos = null;
					BufferedInputStream bis = null;
					if(is != null){
						// mkdirs also creates QikuWatch when it does not exist yet.
						File rootFile = new File(Environment.getExternalStorageDirectory(),"/QikuWatch/VersionCache");
						if(!rootFile.exists() && !rootFile.isDirectory()){
							rootFile.mkdirs();
						}
						// The file name is the URL text after its last slash, so
						// .../files/app-2.apk gives app-2.apk; an older file with that name is
						// deleted first so writing starts from an empty file.
						tempFile = new File(Environment.getExternalStorageDirectory(),"/QikuWatch/VersionCache/"+url.substring(url.lastIndexOf("/")+1));
						if(tempFile.exists()){
							tempFile.delete();
						}
						tempFile.createNewFile();
						bis = new BufferedInputStream(is);
						fos = new FileOutputStream(tempFile);
						bos = new BufferedOutputStream(fos);
						//download the file to the specified directory
						byte[] buffer = new byte[1024];
						int len;
						long total = 0;
						// Reads up to 1024 bytes at a time until end of stream, or stops early
						// once cancelUpdate is set.
						while((len = bis.read(buffer)) !=-1){
							if(cancelUpdate){
								break;
							}
							bos.write(buffer, 0, len);
							total += len;
							//update progressbar 1% update one time
							int number=(int)((double)total / length * 100);
							if(number - download_precent >= 1){
								download_precent = number;
							    Message msg = myHandler.obtainMessage(UPDATE_PROGRESSBAR, download_precent);
							    myHandler.sendMessage(msg);
							}
						}
						// Streams are flushed and closed before the archive is parsed, so the
						// package check reads the whole file.
						bos.flush();
						bos.close();
						fos.flush();
						fos.close();
						is.close();
						bis.close();
					}
					// Only a finished download that passes isPackageOfThisApp goes to the
					// installer; a failed check deletes the file and reports an error, and a
					// cancel deletes the file without a message.
					if(!cancelUpdate){
						if(tempFile != null && isPackageOfThisApp(tempFile)){
							Message msg = myHandler.obtainMessage(DOWNLOAD_COMPLETE, tempFile);
							myHandler.sendMessage(msg);
						}else {
							if(tempFile != null){
								tempFile.delete();
							}
							Message msg = myHandler.obtainMessage(DOWNLOAD_ERROR, getString(R.string.common_update_failuer));
							myHandler.sendMessage(msg);
						}
					}else {
						tempFile.delete();
					}
				} catch (ClientProtocolException e) {
					// Network errors, file errors and any other exception all end in the same
					// DOWNLOAD_ERROR message.
					Message msg = myHandler.obtainMessage(DOWNLOAD_ERROR, getString(R.string.common_update_failuer));
					myHandler.sendMessage(msg);
				} catch (IOException e) {
					Message msg = myHandler.obtainMessage(DOWNLOAD_ERROR, getString(R.string.common_update_failuer));
					myHandler.sendMessage(msg);
				} catch (Exception e) {
					Message msg = myHandler.obtainMessage(DOWNLOAD_ERROR, getString(R.string.common_update_failuer));
					myHandler.sendMessage(msg);
				}
			}
		}.start();
	}
	/**
	 * Whether the archive is this app's package, signed with the same certificates as the installed app
	 */
	private boolean isPackageOfThisApp(File file){
		// Reads the archive's package name and signing certificates without installing it; an
		// archive that cannot be parsed, or that names another package, gives false.
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if(archive == null || !getPackageName().equals(archive.packageName)){
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] archiveSigs = archive.signatures;
			Signature[] installedSigs = installed.signatures;
			// Arrays.equals needs the same certificates in the same order. An archive with no
			// signatures never matches, and if this app's own package info cannot be found the
			// check fails.
			return archiveSigs != null && archiveSigs.length > 0 && installedSigs != null
					&& Arrays.equals(archiveSigs, installedSigs);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	/**
	 * Values of Message.what for MyHandler; progress is taken from download_precent, and the File
	 * rides in obj for DOWNLOAD_COMPLETE.
	 */
	private static final int UPDATE_PROGRESSBAR = 3;
	private static final int DOWNLOAD_COMPLETE = 2;
	private static final int DOWNLOAD_ERROR = 4;
	
	
	/**
	 * Handles messages on the looper given at construction; context is the service, used to start
	 * the installer.
	 */
	class MyHandler extends Handler{
		private Context context;
		public MyHandler(Looper looper,Context c){
			super(looper);
			context = c;
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg!=null){
				switch(msg.what){
				case UPDATE_PROGRESSBAR:
					views.setTextViewText(R.id.update_tvProcess,getString(R.string.common_update_progress)+download_precent+"%");
					views.setProgressBar(R.id.update_pbDownload, 100, download_precent, false);  
		            notification.contentView = views;  
		            nm.notify(notificationId, notification); 
		            break;
				case DOWNLOAD_COMPLETE:
					// Resets progress, removes the notification, opens the installer, clears the
					// flag and then stops the service.
					download_precent = 0;
					nm.cancel(notificationId);
					Instanll((File)msg.obj,context);
					mApp.setDownloadingNewVersion(false);
					stopSelf();
					break;
				case DOWNLOAD_ERROR:
					// Clears the downloading flag and removes the notification.
					mApp.setDownloadingNewVersion(false);
					nm.cancel(notificationId);
					break;
				}
			}
		}
			
	}
	
	/**
	 * Install the new version
	 * @param file
	 * @param context
	 */
	private void Instanll(File file, Context context){
        Intent i = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because the installer is started from a service context, not from an
        // activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction(Intent.ACTION_VIEW);
        // Passes a file URI with the package-archive MIME type so the system installer handles it.
        i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        context.startActivity(i);

    }
}
