/*
 * Application subclass holding process-wide state for the watch companion app: the logged-in user,
 * session tokens, cached weather per city, location and background flags. onCreate prepares the
 * database, image loader and crash handler, then restores any saved login into UserSession before
 * registering a receiver that marks the app as backgrounded when the home key is pressed. Login
 * data is kept as Base64 text of a Java-serialized UserInfo, written by setLoginInfo and read back
 * lazily by getLoginInfo. vibrator pairs a short vibration with a screen wake lock that a delayed
 * task releases three seconds later.
 */
package com.ralletix.qikuwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;

import com.baidu.frontia.FrontiaApplication;
import com.ralletix.qikuwatch.bluetooth.Util;
import com.ralletix.qikuwatch.debug.CrashHandler;
import com.ralletix.qikuwatch.debug.CrashListener;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.model.Localtion;
import com.ralletix.qikuwatch.model.UserInfo;
import com.ralletix.qikuwatch.model.Weather;
import com.ralletix.qikuwatch.provider.DBManager;
import com.ralletix.qikuwatch.pub.Preferences;
import com.ralletix.qikuwatch.push.BaiduPushService;
import com.ralletix.qikuwatch.push.Utils;
import com.ralletix.qikuwatch.toolbox.JsonUtil;
import com.ralletix.qikuwatch.toolbox.TimeTool;
import com.ralletix.qikuwatch.toolbox.UniversalImageLoadTool;
import com.ralletix.qikuwatch.ui.LetterChatActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartWatchApplication extends FrontiaApplication implements CrashListener{
    /**
     * Null until onCreate runs; the static helpers isFirstUseApp, setLoginInfo and getLoginInfo
     * dereference it, so they must not be called earlier.
     */
    private static SmartWatchApplication mAppContext;
    private Vibrator mVibrator;
    /**
     * In-memory copy of the login; null means getLoginInfo will try to load it from preferences.
     */
    private static UserInfo mLoginUserInfo = null;// 用户登录的信息
    private static Localtion.LocationEntry mLocationEntry = null;// 定位的信息
    /**
     * Keyed by city name, created in onCreate and guarded by synchronizing on the map itself.
     */
    private static Map<String, Weather> cityWeathers;
    private static boolean hasBindPushService;

    /**
     * Set true by the home-key receiver; isRunBackground combines it with the activity-stack
     * check.
     */
    public static boolean mRunBackgroundWithHome = false;
    /**
     * Debounce flag: while true, further vibrator calls are ignored until the delayed runnable
     * clears it.
     */
    private boolean isVibratoring = false;
    private PowerManager.WakeLock wl;
    /**
     * Number of acquisitions since the last release; the release branch resets it to 0.
     */
    private int acquireCount = 0;
    
    private boolean isDownloading;
    @Override
    public void onCreate() {
        super.onCreate();
        DBManager.CreateDatabase(this);
        mAppContext = this;
        UniversalImageLoadTool.config(mAppContext);
        // Must exist before addCityWeather or getCityWeather run, since synchronizing on a null
        // map throws.
        cityWeathers = new HashMap<String, Weather>();
        initCrashHandler();
        
        // Needs mAppContext set above, because getLoginInfo reads preferences through it.
        UserInfo userInfo = SmartWatchApplication.getLoginInfo();
        
        // Only uid and token are restored here; Expiration and WatchId stay null until
        // parseSession fills them.
        if(userInfo!=null){
        	UserSession.Uid = userInfo.getUid();
        	UserSession.User_Token = userInfo.getToken();
        }
        
        registerHomeKeyReceiver();
        
    }


    @Override
	public void onTerminate() {
		super.onTerminate();
		unregisterHomekeyReceiver();
	}

	private void initCrashHandler(){
        // The handler is initialised first, then given this application as its crash listener, so
        // onCrashReceiver is the callback.
        CrashHandler catchHandler = CrashHandler.getInstance();  
        catchHandler.init(getApplicationContext());  
        catchHandler.setCrashListener(this);
    }
    /**是否在后台运行*/
    public static boolean isRunBackground(){
        int stackSize = AppManager.getAppManager().getCurrentStackSize();
        // Non-short-circuit OR on two booleans: true when no activities are tracked or the home
        // key was pressed.
        return (stackSize<=0)|mRunBackgroundWithHome;
    }
    
    public static boolean isRunBackgroundWithHome(){
    	return mRunBackgroundWithHome;
    }
    
    /**是否在聊天*/
    public static boolean isChating(){
    	return AppManager.getAppManager().isExists(LetterChatActivity.class);
    }

    public static SmartWatchApplication getAppContext(){
        return mAppContext;
    }

    /**  App 是否首次使用  */
    public static boolean isFirstUseApp() {
        SharedPreferences share = mAppContext.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
        String isUse = share.getString("guide_key", "false");
        // Case-insensitive check; a missing key defaults to "false" and so returns true.
        return isUse.equalsIgnoreCase("false");
    }
    
    public static void setBindPushService(boolean b) {
    	hasBindPushService = b;
	}
    
    public static boolean isBindPushService() {
    	return hasBindPushService;
    }
    
    /**  添加城市天气  */
    public static void addCityWeather(Weather weather){
    	// Putting a weather for an existing city replaces the older entry.
    	synchronized(cityWeathers){
    		cityWeathers.put(weather.getCity(), weather);
    	}
    }

    /**  获取城市天气  */
    public static Weather getCityWeather(String cityName){
    	synchronized(cityWeathers){
    		Weather item = cityWeathers.get(cityName);
        	if(item!=null){
        		// Entries are valid only on the day they were published; one published yesterday
        		// is removed and null returned, so the caller must fetch again.
        		String startDate = TimeTool.getYearMonthDay(item.getPubtime());
        		String endDate = TimeTool.getYearMonthDay();
        		if(endDate.equals(startDate)){
        			return item;
        		}else{
        			cityWeathers.remove(cityName);
        			return null;
        		}
        	}
    	}
    	return null;
    }
    
    /**  获取定位信息  */
    public static Localtion.LocationEntry getLocationEntry(){
    	return mLocationEntry;
    }

    /**  设置用户定位信息  
    *@param locationEntry
    * */
    public static void setLocationEntry(Localtion.LocationEntry locationEntry) {
       mLocationEntry = locationEntry;
    }
   

    public void setDownloadingNewVersion(boolean b){
    	isDownloading = b;
    }
    
    public boolean getDownloadingNewVersion(){
    	return isDownloading;
    }
    public static void setLoginInfo(UserInfo userInfo) {
    	// The cache is updated before persisting, so it changes even if serialization below fails.
    	mLoginUserInfo = userInfo;
    	
        ObjectOutputStream output = null;
        ByteArrayOutputStream bao = null;
        try {
            bao = new ByteArrayOutputStream();
            output = new ObjectOutputStream(bao);
            // writeObject accepts null, so loginOut stores a serialized null that getLoginInfo
            // later reads back as null.
            output.writeObject(userInfo);
            byte[] buf = bao.toByteArray();
            // Base64 turns the binary serialized bytes into text that can be stored as a string
            // preference.
            String personBase64 = new String(Base64.encodeBase64(buf));
            output.close();
            Preferences pref = new Preferences(mAppContext, "user_pref");
            pref.setLoginUserInfo(personBase64);
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            if(bao!=null){
                try {
                    bao.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
	}


    public static void parseSession(JSONObject jsonObject) {
        try {
            // Expects data.uid, data.watchId and data.global_sesison.token/expiration, with the
            // key spelled as read here; a missing key throws JSONException, and session fields
            // already assigned keep their new values.
            JsonUtil global_sesison = new JsonUtil(jsonObject.getJSONObject("data").getJSONObject("global_sesison"));
            UserSession.Uid = jsonObject.getJSONObject("data").getInt("uid") + "";
            UserSession.User_Token = global_sesison.getString("token");
            UserSession.Expiration = global_sesison.getString("expiration");
            String watchId = jsonObject.getJSONObject("data").getString("watchId");
            // The text "null" is treated as no bound watch, so WatchId and the stored binding get
            // a real null.
            if("null".equals(watchId)){
            	watchId = null;
            }
            UserSession.WatchId = watchId;
            Util.setBindBLeMac(mAppContext,UserSession.WatchId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void loginOut() {
        // The session is cleared, the saved login is overwritten with null, then push is stopped
        // and its bind flag cleared.
        UserSession.clearSession();
        SmartWatchApplication.setLoginInfo(null);
        
        BaiduPushService.stopPush();
        Utils.setBind(SmartWatchApplication.getAppContext(), false);
    }
	public static UserInfo getLoginInfo() {
		// Preferences are read only when the cache is empty; after logout the stored null keeps
		// the cache empty, so each call deserializes again.
		if (mLoginUserInfo == null) {
            ObjectInputStream ois  = null;
            ByteArrayInputStream bis = null;
			try {
                Preferences pref = new Preferences(mAppContext, "user_pref");
				String personBase64 = pref.getLoginUserInfo();
				byte[] base64Bytes = Base64.decodeBase64(personBase64.getBytes());
				bis = new ByteArrayInputStream(base64Bytes);
				ois = new ObjectInputStream(bis);
				mLoginUserInfo = (UserInfo) ois.readObject();
                ois.close();
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
                if(bis!=null){
                    try {
                        bis.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
		}
		return mLoginUserInfo;
	}

    /**
     * Process-wide session values, filled by onCreate and parseSession and reset together by
     * clearSession.
     */
    public static final class UserSession{
        public static String User_Token = null;
        public static String Expiration = null;
        public static String Uid = null;
        public static String WatchId = null;

        public static void clearSession(){
            User_Token = null;
            Expiration = null;
            Uid = null;
            WatchId = null;
        }
    }

    public static final class Version{
        public static String Hardware_Ble_Version = "V1.0";
        public static String Hardware_Watch_Version = "";
        public static String App_Version = "V1.0";
    }
	

    /*点亮屏幕
     * */
	Handler handler = new Handler();
	/**
	 * Runs 200 ms after a vibration to end the debounce window.
	 */
	Runnable runnable = new Runnable(){
		 @Override  
		 public void run() {  
			 isVibratoring = false;
		 } 
	};
	/**
	 * Calls acquireWakeLock with false, which takes the release branch.
	 */
	Runnable acquireRunnable = new Runnable(){
		 @Override  
		 public void run() {  
			 acquireWakeLock(SmartWatchApplication.getAppContext(), false);
		 } 
	};
	 
	/**
	 * The Vibrator is fetched lazily; calls made during the 200 ms window do nothing, so three
	 * calls within 100 ms give one vibration.
	 */
	public void vibrator(){
		if(mVibrator==null){
    		this.mVibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);  
    	}
		if(!isVibratoring){
			isVibratoring = true;
			mVibrator.vibrate(100);
			acquireWakeLock(SmartWatchApplication.getAppContext(), true);
			handler.postDelayed(runnable, 200);
			
			// Removing before reposting means only one release is pending, 3000 ms after the
			// latest accepted vibration.
			handler.removeCallbacks(acquireRunnable);
			handler.postDelayed(acquireRunnable, 3000);
		}
	}
	
	public void acquireWakeLock(Context mContext,boolean acquire) {
		PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
		
		// With acquire true but the screen already on, the else branch runs and releases any lock
		// still held.
		if (acquire&&!pm.isScreenOn()) {
			wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP,"bright");					
			acquireCount++;
			wl.acquire();
			Debugger.d("screen","open acquireCount:"+acquireCount);
		}else{
			Debugger.d("screen","close acquireCount:"+acquireCount);
			if(wl!=null&&wl.isHeld()&&acquireCount>0){
				// Turning off reference counting lets one release drop the lock however many times
				// it was acquired.
				wl.setReferenceCounted(false);
				wl.release();
				acquireCount = 0;
				wl = null;
			}
		}
	}

	/**
	 * Called through the listener registered in initCrashHandler; it takes no action.
	 */
	@Override
	public void onCrashReceiver() {
		//崩溃后操作
		
	}
	

	 /**
	  * Home presses arrive as ACTION_CLOSE_SYSTEM_DIALOGS with a "reason" extra; "homekey" and
	  * "recentapps" tell a press from a long press.
	  */
	 private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
		    String SYSTEM_REASON = "reason";
		    String SYSTEM_HOME_KEY = "homekey";
		    String SYSTEM_HOME_KEY_LONG = "recentapps";
		    @Override
		    public void onReceive(Context context, Intent intent) {
		        String action = intent.getAction();
		        if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
		            String reason = intent.getStringExtra(SYSTEM_REASON);

		            if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
		                //表示按了home键,程序到了后台
		            	mRunBackgroundWithHome = true;
		            } else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
		                //表示长按home键
		            }
		        }
		    }
		};

		/**
		 * 注册home监听
		 */
		private void registerHomeKeyReceiver() {
		    final IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		    // Registered in onCreate and unregistered in onTerminate, so the receiver lives as
		    // long as the application.
		    registerReceiver(mHomeKeyEventReceiver, homeFilter);
		}
		
		
		/**
		 * 注销home监听
		 */
		private void unregisterHomekeyReceiver() {
		    unregisterReceiver(mHomeKeyEventReceiver);
		}
		
}
