/*
 * Hosts the Unity player as the app's only view and bridges game script to the Android side: Unity
 * calls the public methods by name, and results go back through UnityPlayer.UnitySendMessage to
 * the game object named in callbackGoName. onCreate fixes the order. Manifest meta-data is copied
 * into the static m_appconfig bundle first, because the hot-load flag, the callback object name
 * and every SDK key are read from it. Then the native libraries load, the player is built, device
 * facts are added to the same bundle, and the analytics, ad, help-center and Firebase clients
 * start. Account, payment, push and region work goes to klProxy, whose listeners turn result codes
 * into Unity messages, while lifecycle and input callbacks go to both klProxy and the player.
 */
package com.beldelin.smsy;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;

import center.helps.sdk.android.DialogListener;
import center.helps.sdk.android.HelpsCenter;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.arkgames.modulebase.CommonSdkApi;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.ads.conversiontracking.AdWordsRemarketingReporter;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.beldelin.crash.CrashHandler;
import com.beldelin.help.AssetManagerHelper;
import com.beldelin.help.FileHelp;
import com.beldelin.help.LogHelper;
import com.beldelin.kl.MyKlProxy;
import com.beldelin.mypatch.MypatchHelper;
import com.beldelin.platform.android.questionnair.QuestionnairSdk;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

import dalvik.system.PathClassLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements IUnityPlayerLifecycleEvents so the player can report unload and quit back here.
 * Methods that build dialogs or change the window post that work to the UI thread, through
 * runOnUiThread or hideyBarHandler, before touching views.
 */
public class MainActivity extends Activity implements IUnityPlayerLifecycleEvents
{
	/**
	 * The three battery fields are written only by BatteryReceiver and read only by GetBatterInfo.
	 * Each stays 0 until an ACTION_BATTERY_CHANGED broadcast has been delivered after registration
	 * in onCreate.
	 */
	private int m_battery_vol = 0;
	private int m_battery_tmp = 0;
	private int m_battery_status = 0;
	/**
	 * Holds the resolved Firebase dynamic link, or the launch intent's data once GetDeepLinkUrl
	 * has cached it; null means neither is known yet.
	 */
	public Uri m_deepLink = null;

    /**
     * Logs one line for the billing PURCHASES_UPDATED action and ignores every other action; it
     * keeps no state and passes nothing on.
     */
    public class MainActivityReciver extends BroadcastReceiver
    {

        public MainActivityReciver()
        {
          
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        
            // The constant is compared first, so an intent with a null action just yields false
            // instead of throwing.
            if("com.android.vending.billing.PURCHASES_UPDATED".equals(intent.getAction()))
            {
                Log.i(LogHelper.LogTag, "get code");
            }
        }
    }

    /**
     * A non-static inner receiver, so it can write the battery fields of this activity. It is
     * registered in onCreate and unregistered in onDestroy.
     */
    class BatteryReceiver extends BroadcastReceiver {
        BatteryReceiver() {
        }

        @Override 
        public void onReceive(Context context, Intent intent){
            
            // Each extra falls back to 0 when absent, so a broadcast lacking a field overwrites
            // the stored value with 0 rather than keeping the old one.
            if(Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
            {
                m_battery_status =  intent.getIntExtra(BatteryManager.EXTRA_STATUS,0);
                // EXTRA_VOLTAGE is reported in millivolts, so a value of 4012 means about 4.0 V.
                m_battery_vol =  intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE,0);
                // EXTRA_TEMPERATURE is reported in tenths of a degree Celsius, so 312 stands for
                // 31.2 °C; it is stored unconverted.
                m_battery_tmp =  intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,0);
            }
        }
    }

	public String m_packename;
	/**
	 * Obtained in onCreate and used only by GetMemoryInfo, which would fail on it before onCreate
	 * has run.
	 */
	ActivityManager m_manger;
	BatteryReceiver m_batteryReceiver;
	/**
	 * This is static, so it outlives a recreated activity within the same process. getAppconfig
	 * skips copying meta-data once the bundle holds anything.
	 */
	public static Bundle m_appconfig = new Bundle();
	/**
	 * Set to this in onCreate; dialog runnables, the permission request and the exit callbacks use
	 * it, so it is null before onCreate.
	 */
	Activity m_activity;
	/**
	 * Initialised with the activity in onCreate; getBytes, GetFileOffset and IsAssertExit all
	 * delegate to it.
	 */
	AssetManagerHelper m_helper = new AssetManagerHelper();
	/**
	 * Created only when m_sohotload is "true"; otherwise it stays null for the whole life of the
	 * activity.
	 */
	MypatchHelper m_patch;
	MyKlProxy klProxy = new MyKlProxy();
	admobProxy admob_instance = new admobProxy();
	/**
	 * Becomes true only when klProxy.init reports code 0; initSDk then answers any later call at
	 * once with "0" without calling klProxy again.
	 */
	public  boolean sdkinitFlag=false;
	/**
	 * These strings are filled from m_appconfig by getAppconfig and stay "" when the manifest
	 * lacks the key. An empty AppsFlyer, ads or help-center value makes initApp, AppsflyerInit and
	 * the event methods skip that SDK.
	 */
	String m_AppsFlyer_key = "";
	String m_tdappid = "";
	String m_googleads_appid= "";
	String m_googleads_key ="";
	String m_gameversion = "";
	String m_googleads_value = "";
	String m_helpcenter_id="";
	String m_area_name = "";
	String m_appname = "";
	String m_sohotload = "";
	String m_tdserverurl = "";
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * The default "main" lasts only while the manifest has no meta-data at all; otherwise
	 * getAppconfig replaces it with smsy.maingamename, which becomes "" when that key is missing.
	 */
	public String callbackGoName = "main";
	/**
	 * Both are set in onCreate through String.valueOf, so a missing meta-data key gives the
	 * four-letter text "null", not an empty string.
	 */
	private static String m_beldelin_lyname = "";
	public static String m_app_lyname = "";
	/**
	 * Bundle.getBoolean yields false when the key is missing or holds a non-boolean value, such as
	 * a string.
	 */
	boolean m_unitypermission = false;

	@Override
	public void onUnityPlayerUnloaded() {
		// Moves the whole task to the background instead of finishing, so the activity and process
		// stay alive after the player unloads.
		moveTaskToBack(true);
	}
	@Override
	public void onUnityPlayerQuitted() {
		// Ends the process at once; onDestroy and the klProxy cleanup it calls do not run on this
		// path.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	/**
	 * Created with the no-argument constructor during activity construction, so it is bound to the
	 * main thread's looper. Message 1 therefore runs HideyBar on the UI thread whatever thread
	 * sent it; every other message code is ignored.
	 */
	public Handler hideyBarHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if(msg.what == 1)
            {
                Log.i(LogHelper.LogTag,"handel hide bar");
                HideyBar();
            }
			super.handleMessage(msg);
        }
    };

	//设置一个方法，可以给unity调用
	public void  HideBarCall()
	{
		// Posting message 1 rather than calling HideyBar directly moves the window change onto the
		// handler's UI thread, so game script may call this from its own thread.
		Log.i(LogHelper.LogTag,"HideBarCall");
		Message message = hideyBarHandler.obtainMessage();
		message.what = 1;
		message.sendToTarget();
	}
	public void showDestroyDialog()
	{
		Log.i(LogHelper.LogTag, "showDestroyDialog");
		// Only retcode 0 produces a DelAccountOK message with the returned text; every other code
		// is dropped without telling Unity.
		klProxy.showDestroyDialog(new MyKlProxy.DelAccountListener() {
			@Override
			public void onComplete(int retcode, String msg) {

				if(retcode == 0) // 销毁账号成功
				{
					UnityPlayer.UnitySendMessage(callbackGoName, "DelAccountOK", msg);
				}
			}
		});
	}
	/**
	 * The dialog has no buttons and is not cancelable, so back or an outside touch will not close
	 * it; it stays until the activity's window goes away.
	 */
	public void showAlert(final String mess) {
		m_activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(m_activity)
				.setMessage(mess)
				.setCancelable(false)
				.create().show();
			}
		});
	}


    protected String updateUnityCommandLineArguments(String cmdLine) {
        // Returns the command line unchanged, so the player starts with exactly the arguments it
        // was given.
        return cmdLine;
    }
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		// Window features must be requested before any content view is set, so this stays ahead of
		// setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		m_packename = getPackageName();
		m_manger = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
		m_activity = this;
		// Must run before SaveLog and before the m_sohotload checks, since both read values that
		// only exist once the meta-data has been copied.
		getAppconfig();
		SaveLog();
		// Result codes are mapped as follows: 0 sends LoginSuccess and re-hides the system bars,
		// -101 sends LoginCancel, and any other code sends LoginError as "code|msg". For example,
		// code 5 with message "x" gives "5|x".
		klProxy.loginlistener = new MyKlProxy.LoginListener()
		{
			@Override 
			public void onComplete(int retCode, String retMsg)
			{
				if(retCode==0)
				{
					Log.i(LogHelper.LogTag, String.format("login sucess :%s  ", retMsg));
					UnityPlayer.UnitySendMessage(callbackGoName,"LoginSuccess",retMsg);
					Message message = hideyBarHandler.obtainMessage();
					message.what = 1;
					message.sendToTarget();
				}
				else if(retCode == -101)
				{
					Log.i(LogHelper.LogTag, "login cancel:"+retCode+"retMsg:"+retMsg);
					UnityPlayer.UnitySendMessage(callbackGoName,"LoginCancel",retMsg);
				}
				else
				{
					Log.i(LogHelper.LogTag, "login err:retCode:"+retCode+"retMsg:"+retMsg);
					UnityPlayer.UnitySendMessage(callbackGoName,"LoginError",retCode+"|"+retMsg);
				}
			}
		};
		klProxy.mainActivity = this;
		klProxy.mainContext =this;
		// Cleared on every create; ShowHelpCenter reads role fields from this map.
		klProxy.roleinfo_data = null;
		// MService.callback is a static slot, so each new activity instance replaces the listener,
		// and push text is forwarded as google_pushmsg_recive.
		MService.callback=new MService.PushCallback()
		{
			@Override
			public void onMessageRecived(String pushmsg)
			{
				Log.i(LogHelper.LogTag, "google_pushmsg_recive:"+pushmsg);
				UnityPlayer.UnitySendMessage(callbackGoName,"google_pushmsg_recive",pushmsg);
			}
		};
		klProxy.setLogoutListener(new MyKlProxy.LogoutListener()
		{
			@Override
			public void onLogout(String msg)
			{
				UnityPlayer.UnitySendMessage(callbackGoName,"LoginOut",msg);
			}
		});
		// Successful purchases are routed through paycallback, which unwraps the "data" object
		// before Unity sees it.
		klProxy.setPurchaseSuccessListener(new MyKlProxy.PurchaseListener()
		{
			@Override
			public void onComplete(int retCode,String retMsg)
			{
				paycallback(retCode,retMsg);
			}
		});
		klProxy.pushMsg_addlistener(new MyKlProxy.pushMsg_addlistenerCallback()
		{
			@Override
			public void OnMsg(String pushmsg)
			{
				Log.i(LogHelper.LogTag, "google_pushmsg_recive_kl:"+pushmsg);
				UnityPlayer.UnitySendMessage(callbackGoName,"google_pushmsg_recive_kl",pushmsg);
			}
		});
		// With hot loading on, the il2cpp folder under external files is deleted before the native
		// libraries load, so nothing written there by an earlier run is found by this start.
		if(m_sohotload.equals("true"))
		{
			File path = getExternalFilesDir("");
			File destDir = new File(path.getAbsolutePath(),"il2cpp");
			FileHelp.DelDir(destDir.getAbsolutePath());
		}

		Log.i(LogHelper.LogTag, "load main:");
		// main loads before unity. loadLibrary throws UnsatisfiedLinkError when a library is
		// missing, and nothing here catches it, so onCreate stops at that point.
		System.loadLibrary("main");
		Log.i(LogHelper.LogTag, "load unity:");
		System.loadLibrary("unity");

		if(m_sohotload.equals("true"))
		{
			// The patch version comes from config.txt in the patch folder. A file holding "ver=3"
			// plus a newline yields "3" after the prefix is removed and the text is trimmed, and a
			// missing file yields null, which becomes "".
			String ver = FileHelp.GetStringFromFile(new File(FileHelp.GetPatchPath(this), "config.txt"));
			m_patch = new MypatchHelper();
			m_patch.Init(ver == null ? "" : ver.replace("ver=", "").trim(), this);
		}
		// The player is built only after both libraries are loaded, then set as the whole content
		// view and given focus so key events reach it.
		mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
	Log.i(LogHelper.LogTag, " onCreate");

		
		m_beldelin_lyname =  String.valueOf(m_appconfig.get("Beldelin.channel"));
		m_app_lyname = String.valueOf( m_appconfig.get("smsy.app_lyname"));

		// Device facts are added to m_appconfig here, after the meta-data copy, so same-named
		// manifest keys are overwritten before any SDK or game code reads them.
		getMoblieInfo();
		initApp();
		HideyBar();
		m_helper.init(m_activity);
		admob_instance.mainActivity = this;
		admob_instance.mainContext = this;
		// getConfigValue returns "" when this meta-data key is absent, and that empty id is what
		// admobProxy receives.
		admob_instance.admobappid = getConfigValue("com.google.android.gms.ads.APPLICATION_ID");
		admob_instance.initAdmob(new admobProxy.initCallback()
		{
			@Override
			public void onComplete()
			{
				UnityPlayer.UnitySendMessage(callbackGoName,"AdsCallback","admob_initok|");
			}
		}
		);


        // Registered here and unregistered in onDestroy; the pair must stay matched, because
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        m_batteryReceiver = new BatteryReceiver();
        registerReceiver(m_batteryReceiver,filter);
		// Both calls guard their class lookups and log failures, so builds without the Firebase
		// libraries still finish onCreate with mFirebaseAnalytics left null.
		ResolveDynmicLink();
		initFirebase();
	}

	public void FindSoPath(String SoName) 
	{
		// The cast requires the activity's class loader to be a PathClassLoader. findLibrary
		// returns null for an unknown name, which is logged as "null".
		PathClassLoader classLoader = (PathClassLoader)getClassLoader();
		String libraryPath = classLoader.findLibrary(SoName);
		Log.i(LogHelper.LogTag, SoName + ".so: " + " path:" +libraryPath);
	}
	public String GetBatterInfo()
	{
		JSONObject  jsonObject = new JSONObject();
		String result = "";
		try {

			// Below API 21 the BatteryManager properties do not exist, so an empty string is
			// returned instead of JSON.
			if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.LOLLIPOP){
				return result;
			}
			BatteryManager batteryManager = (BatteryManager)this.getSystemService(Context.BATTERY_SERVICE);
			// CURRENT_NOW is reported in microamperes. The result looks like
			// {"current":-350000,"voltage":4012,"status":2,"temperature":312}, with the last three
			// copied from the receiver fields.
			long current = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
			jsonObject.put("current", current);
			jsonObject.put("voltage", m_battery_vol);
			jsonObject.put("status", m_battery_status);
			jsonObject.put("temperature", m_battery_tmp);

			
			result = jsonObject.toString();
		}
		catch (Exception e)
		{
			Log.i(LogHelper.LogTag, e.toString());
		}
		return result;
	}

	public String GetMemoryInfo()
	{
		String result="";
		JSONObject jsonObject = new JSONObject();
		try
		{
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			m_manger.getMemoryInfo(mi);
			// Byte counts are turned into MiB by two integer divisions, so 3221225472 bytes
			// becomes 3072 and any fraction is dropped.
			jsonObject.put("availMem",mi.availMem/1024/1024);
			jsonObject.put("totalMem",mi.totalMem/1024/1024);
			jsonObject.put("threshold",mi.threshold/1024/1024);
			jsonObject.put("lowMemory",mi.lowMemory);
			result =jsonObject.toString();
			
		}
		catch (Exception e)
		{
			Log.i(LogHelper.LogTag, "GetMemoryInfo error"+e);
		}
		return result;
	}
	
	/**
	 * Dumps every m_appconfig entry as JSON, covering the meta-data plus the device facts added by
	 * getMoblieInfo and GetPropInfo; on failure it returns "".
	 */
	public String GetDevicesInfo()
	{
		JSONObject  jsonObject = new JSONObject();
		String result = "";
		try
		{

			for(String key:m_appconfig.keySet())
			{
				// JSONObject.wrap exists only from API 19, so on older systems no key is added and
				// the result is "{}".
				if( Build.VERSION.SDK_INT >=Build.VERSION_CODES.KITKAT)
				{
					// wrap converts bundle values to JSON types; when it returns null, put removes
					// the key instead of storing a null value.
					jsonObject.put(key,JSONObject.wrap(m_appconfig.get(key)));
				}
			}

			result = jsonObject.toString();
			
		}
		catch (Exception e)
		{
			Log.i(LogHelper.LogTag, "GetMemoryInfo error"+e);
		}
		return result;
	}


	public void SaveLog()
	{
		// String.valueOf makes both a boolean true and the string "true" from the manifest compare
		// equal to "true"; a missing key gives "null", which keeps logging off.
		String test = String.valueOf(m_appconfig.get("Beldelin.debugMode"));
		if("true".equals(test))
		{
			LogHelper.getInstance(this).start();
			Log.i(LogHelper.LogTag, "extpath: "+getExternalFilesDir("").getAbsolutePath());
			Log.i(LogHelper.LogTag, "interpath: "+getFilesDir().getAbsolutePath());
			if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
				Log.i(LogHelper.LogTag, "getDataDir: "+getDataDir().getAbsolutePath());
			Log.i(LogHelper.LogTag, "Environment data: "+Environment.getDataDirectory());
		}
	}
	
    /**
     * Null until onCreate builds it; the lifecycle and input overrides below use it unchecked, so
     * they rely on onCreate having completed.
     */
    protected UnityPlayer mUnityPlayer;
	@Override
	protected void onStop() {
		// klProxy hears about the stop before the framework's own onStop runs.
		klProxy.onStop(this);
		super.onStop();
	}

	@Override
	protected void onResume() {
		Log.i(LogHelper.LogTag, "onResume");
		klProxy.onResume(this);
		super.onResume();
		// The player resumes only after super.onResume. The bar flags are then applied again each
		// time the activity comes back to the front.
		mUnityPlayer.resume();
        HideyBar();
		CommonSdkApi.onActivityResume(this);
	}

	@Override
	protected void onPause() {
		Log.i(LogHelper.LogTag, "onPause");
		klProxy.onPause(this);
        super.onPause();
        // The player is paused after super.onPause, mirroring the resume order.
        mUnityPlayer.pause();
		CommonSdkApi.onActivityPause(this);
	}

	@Override
	protected void onStart() {
		Log.i(LogHelper.LogTag, "onStart");
		klProxy.onStart(this);
		super.onStart();
	}

	@Override
	protected void onRestart() {
		Log.i(LogHelper.LogTag, "onRestart");
		super.onRestart();
		klProxy.onRestart(this);
	}

	@Override
	protected void onDestroy () {
		Log.i(LogHelper.LogTag, "onDestroy begin");
		// klProxy is told first, then the player quits, then the battery receiver is removed
		// before the framework tears the activity down.
		klProxy.onDestroy(this);
		mUnityPlayer.quit();
		unregisterReceiver(m_batteryReceiver);
        super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		Log.i(LogHelper.LogTag, "onLowMemory");
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

	@Override
	public void onTrimMemory (int level) {
		Log.i(LogHelper.LogTag, "onTrimMemory:"+level);
		 super.onTrimMemory(level);
        // Only the RUNNING_CRITICAL level reaches the player; every other trim level is just
        // logged.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            mUnityPlayer.lowMemory();
        }
    }

	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		Log.i(LogHelper.LogTag, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		klProxy.onActivityResult(this, requestCode, resultCode, data);

	}

	@Override
	protected void onNewIntent (Intent intent){
		klProxy.onNewIntent(this, intent);
		super.onNewIntent(intent);
        // setIntent makes later getIntent calls, in GetDeepLinkUrl and google_pushmsg_getnfo, see
        // this new intent instead of the launch one.
        setIntent(intent);

	}

	// Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onTouchEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onGenericMotionEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }
    public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		return mUnityPlayer.injectEvent(event); 
	}
	@Override public boolean dispatchGenericMotionEvent(MotionEvent ev) { return super.dispatchGenericMotionEvent(ev); }
	@Override public boolean dispatchKeyEvent(KeyEvent event) 
	{
		// ACTION_MULTIPLE events, which carry repeated keys or character strings, go straight to
		// the player; all other keys take the normal view dispatch.
		if(event.getAction()==KeyEvent.ACTION_MULTIPLE) 
			return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}
	/**
	 * The target SDK is read only for the log line. The answer depends on the device's API level:
	 * below 23 permissions are granted at install, so true is returned; otherwise the result of
	 * checkSelfPermission is returned.
	 */
	public boolean havePremisionRight(String PermissionCode)
	{
		Context context = getApplicationContext();
		int sdk = Build.VERSION_CODES.M;
		try{
			sdk = context.getPackageManager()
                                 .getPackageInfo(context.getPackageName(), 0)
                                 .applicationInfo.targetSdkVersion ;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			 Log.i(LogHelper.LogTag, "hadVoiceRight error:"+e);

		}
		Log.i(LogHelper.LogTag, "hadVoiceRight:"+sdk + "===" + Build.VERSION.SDK_INT);

		if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.M)
		{
			return true;
		}
		return PackageManager.PERMISSION_GRANTED == context.checkSelfPermission(PermissionCode);
	}
	public void requestRight(String Permissions,int requsetCode)
	{
		Log.i(LogHelper.LogTag, "request right");
		// Several permissions may be passed as one string, so "a|b" becomes two names; the answer
		// arrives later in onRequestPermissionsResult with the same code.
		String[] Permissionlist = Permissions.split("\\|");

	 	ActivityCompat.requestPermissions(m_activity,Permissionlist,requsetCode);

	}

	public void GotoSet() {
	
		Intent localIntent = new Intent();
		localIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		localIntent.setData(Uri.fromParts("package", getPackageName(), null));
		startActivity(localIntent);
	}

	/**
	 * True when the user has denied the permission before without choosing never to be asked
	 * again; false on first request and after a permanent denial.
	 */
	public boolean PermissionNeedRationale(String permission) {
		return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		Log.i(LogHelper.LogTag, "onRequestPermissionsResult:" + requestCode);
		// Sends one message per permission as "code|name|result", where result 0 means granted and
		// -1 denied, for example "10001|android.permission.RECORD_AUDIO|0". When a request is
		// interrupted the arrays may be empty and nothing is sent.
		for(int i=0;i<permissions.length;i++)
		{
			UnityPlayer.UnitySendMessage(callbackGoName, "onRequestPermissionsResult", requestCode +"|" + permissions[i] + "|" + grantResults[i]);
		}
	}
	boolean isSupoortGoogle()
	{
		// Google services count as present only when the manifest carries this meta-data key with
		// a non-empty value; whether the Play app is installed is not checked here.
		if("".equals(getConfigValue("com.google.android.gms.version")))
		{
			Log.i(LogHelper.LogTag, "com.google.android.gms.version not found");

			return false;
		}
		return true;
	}
	boolean isSupoortGooglecode(){
		if("".equals(getConfigValue("com.google.android.gms.version")))
		{
			Log.i(LogHelper.LogTag, "com.google.android.gms.version not found");

			return false;
		}
		return true;
	}
	boolean isSupoortfacebook()
	{
		// The Facebook login path counts as available only when its application id meta-data is
		// present and non-empty.
		if("".equals(getConfigValue("com.facebook.sdk.ApplicationId")))
		{
			Log.i(LogHelper.LogTag, "com.facebook.sdk.ApplicationId not found");

			return false;
		}
		return true;
	}
	public void HideyBar()
    {
		try
		{
			Log.i(LogHelper.LogTag, "begin hide system bar");
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				Log.i(LogHelper.LogTag, "sdk is small can't hide");
				return;
			}
			else
			{
				// The current flags are read first and new ones are ORed in, so flags already set
				// on the decor view are kept.
				int uiOptions = m_activity.getWindow().getDecorView().getSystemUiVisibility();
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					// SYSTEM_UI_FLAG_HIDE_NAVIGATION alone is undone by the first touch; the
					// sticky immersive flag below keeps the bars hidden, letting a swipe show them
					// only briefly.
					uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				}

				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
				{
					uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
				}
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
					uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				}
				m_activity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
			}
		}
		catch(Exception e)
		{
			Log.i(LogHelper.LogTag, "hidebar:"+e);
		}
    }

	/**
	 * Runs once per onCreate. Any exception, including an unknown package name, is logged, and the
	 * fields keep whatever they already held.
	 */
	void getAppconfig() {

		try {

			PackageManager pm = getPackageManager();
			String pkn = getPackageName();
			ApplicationInfo appinfo = pm.getApplicationInfo(pkn, PackageManager.GET_META_DATA);
			// When the manifest has no meta-data, nothing is copied and every field keeps its
			// initializer, so callbackGoName stays "main".
			if (appinfo != null && appinfo.metaData != null && !appinfo.metaData.isEmpty()) {
				// Meta-data is copied only while the static bundle is empty; the fields below are
				// filled for every instance.
				if (m_appconfig.isEmpty()) m_appconfig.putAll(appinfo.metaData);
				m_AppsFlyer_key = getConfigValue("smsy.AppsFlyer_key");
				m_googleads_appid = getConfigValue("smsy.googleads_appid");
				m_googleads_key = getConfigValue("smsy.googleads_key");
				m_googleads_value = getConfigValue("smsy.googleads_value");
				m_helpcenter_id= getConfigValue("smsy.helpcenter_id");
				m_gameversion = getConfigValue("smsy.gameversion");
				m_area_name = getConfigValue("smsy.area_name");
				m_sohotload = getConfigValue("smsy.sohotload");
				m_tdappid = getConfigValue("smsy.tdappid");
				m_tdserverurl = getConfigValue("smsy.tdserverurl");
				// Overwrites the default; with meta-data present but no smsy.maingamename key,
				// every later UnitySendMessage targets an object named "".
				callbackGoName =  getConfigValue("smsy.maingamename");
				m_unitypermission = m_appconfig.getBoolean("unityplayer.SkipPermissionsDialog");

			}
		}
		catch (Exception e) {
			Log.i(LogHelper.LogTag, " getAppconfig error:" + e);
		}
	}
	/**
	 * versionCode is the int field before API 28 and getLongVersionCode from 28 on; the code is
	 * returned as decimal text, so 1234 gives "1234", and any failure leaves "0".
	 */
	public String getVersionCode(PackageInfo pi){

		long code = 0;
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.P){

			try{
				code = pi.versionCode;
			}
			catch(Exception e)
			{
				Log.i(LogHelper.LogTag, e.toString());
			}
		}
		else{

			try{
				code = pi.getLongVersionCode();
			}
			catch(Exception e){

				Log.i(LogHelper.LogTag, e.toString());
			}
		}
			

		return (code+"");
	}

	protected void getMoblieInfo() {
		try{

			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(),0);
			
			m_appname = pi.applicationInfo.loadLabel(getPackageManager()).toString();
			// GetPropInfo runs first so the ro.* keys it stores are present when GetCpuName reads
			// them at the end of this method.
			GetPropInfo();
			// These puts replace any meta-data entries with the same key names, since both live in
			// the one m_appconfig bundle.
			m_appconfig.putString("vername", pi.versionName);
			m_appconfig.putString("vercode", getVersionCode(pi));
			m_appconfig.putString("packagename", pi.packageName);
			m_appconfig.putString("appname", m_appname);
			m_appconfig.putString("country", Locale.getDefault().getCountry());
			m_appconfig.putString("lang_code", Locale.getDefault().getLanguage());
			m_appconfig.putString("brand", android.os.Build.BRAND);// 设备品牌
			m_appconfig.putString("device", android.os.Build.DEVICE);
			m_appconfig.putString("product", android.os.Build.PRODUCT);
			m_appconfig.putString("sdk", Integer.toString(android.os.Build.VERSION.SDK_INT));
			m_appconfig.putString("model", android.os.Build.MODEL);
			// Taken from the Hardware line of /proc/cpuinfo; it is "" when that line is missing.
			m_appconfig.putString("cpu_name",GetCpuinfoName());
			m_appconfig.putString("deviceType", android.os.Build.TYPE);
			m_appconfig.putString("beldelin_area", klProxy.getLocation());	
			m_appconfig.putString("beldelin_systemlocation", klProxy.getSystemLocation());
			Log.i(LogHelper.LogTag, "appconfig:" + m_appconfig.toString());
			Log.i(LogHelper.LogTag, "new_cpuname:" + GetCpuName());
		}
		catch (Exception e)
		{
			Log.i(LogHelper.LogTag, e.toString());
		}
	}


	/**
	 * Returns the first non-empty value in a fixed order: cpu_name, then the three other ro.* keys
	 * stored by GetPropInfo, then the vendor device name. For example, empty cpu_name and display
	 * keys with ro.soc.model "abc1" give "abc1", and no values at all give "".
	 */
	public String GetCpuName()
	{
		String result = "";
		try {
			String ro_cpu = getConfigValue("cpu_name");
			String ro_config_info = getConfigValue("ro.config.cpu_info_display");
			String ro_soc_model = getConfigValue("ro.soc.model");
			String ro_board_platfomr = getConfigValue("ro.board.platform");
			String ro_devname = getConfigValue("ro.product.vendor.device");
			if(!ro_cpu.equals(""))
			{
				return ro_cpu;
			}
			if(!ro_config_info.equals(""))
			{
				return ro_config_info;
			}
			if(!ro_soc_model.equals(""))
			{
				return ro_soc_model;
			}
			if(!ro_board_platfomr.equals(""))
			{
				return ro_board_platfomr;
			}
			if(!ro_devname.equals(""))
			{
				return ro_devname;
			}
		}
		catch(Exception e)
		{
			Log.i(LogHelper.LogTag, "getCpuName err" + e);
		}
		return result;
	}
	/**
	 * Reads /proc/cpuinfo until a Hardware line appears and returns its normalised value. A line
	 * "Hardware : Foo Bar, Inc" becomes "foo-bar-inc", because runs of spaces and commas turn into
	 * one dash and the text is lowercased.
	 */
	public String GetCpuinfoName()
	{
		String result = "";
		try
		{
			FileReader reader = new FileReader("/proc/cpuinfo");
			BufferedReader br = new BufferedReader(reader);
			String line = null;
			while((line = br.readLine())!=null)
			{
				// The separator needs whitespace on both sides of the colon, so "Hardware\t: X"
				// splits but "key: value" does not and is skipped. The limit of 2 keeps any
				// further colons inside the value.
				String[] data = line.split("\\s+:\\s+",2);

				if(data.length<2)
				{
					continue;
				}
				String key = data[0].trim();
				String value = data[1].trim();

				if(key.equals("Hardware"))
				{
					Pattern p = Pattern.compile("[\\s,]+");
					Matcher m = p.matcher(value);
					value = m.replaceAll("-").toLowerCase();
					Log.i(LogHelper.LogTag, key+":"+value);
					br.close();
					return value;
				}
			}
			br.close();

		}
		catch (Exception e)
		{
			Log.i(LogHelper.LogTag, "getCpuName err" + e);
		}
		return result;
	}
	public void GetPropInfo()
	{
		try
		{
			// Runs the getprop shell tool and parses its output lines, each of the form [name]:
			// [value].
			Process p = Runtime.getRuntime().exec("getprop");
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = null;
			while((line=br.readLine())!=null)
			{
				// Splitting on "]: [" with optional spaces leaves "[ro.soc.model" and "AB 12]";
				// the bracket removal below turns these into "ro.soc.model" and "AB 12".
				String[] data = line.split("\\]\\s*:\\s*\\[",2);
				if(data.length<2)
				{
					continue;
				}
				String key = data[0].replaceAll("[\\[\\]]","").trim();
				String value = data[1].replaceAll("[\\[\\]]","").trim();
				
				// Only these four properties are kept, normalised like the cpuinfo value, so "AB
				// 12" is stored as "ab-12".
				if(key.equals("ro.board.platform") || key.equals("ro.soc.model") || key.equals("ro.config.cpu_info_display") || key.equals("ro.product.vendor.device"))
				{
					Pattern pt = Pattern.compile("[\\s,]+");
					Matcher m = pt.matcher(value);
					value = m.replaceAll("-").toLowerCase();
					m_appconfig.putString(key,value);
				}
			}
			br.close();
		}
		catch(Exception e)
		{
			Log.i(LogHelper.LogTag, "GetPropInfo err" + e);
		}
	}
	public void doRestart() {
        int delay = 500;
        Log.i(LogHelper.LogTag, "========restart " + delay);

        // FLAG_IMMUTABLE is required for PendingIntents when targeting API 31 or later; the launch
        // intent re-opens the app's main entry point.
        PendingIntent intent = PendingIntent.getActivity(this, 0,getPackageManager().getLaunchIntentForPackage(getPackageName()),PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The alarm is held by the system, so it still fires 500 ms later after this process has
        // been killed on the next lines, which makes the app start again.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delay, intent);
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
	void googleadsTrace(Map<String, Object> conversionValues)
	{
		if(!m_googleads_appid.equals(""))
		{
			// Remarketing reports are skipped entirely when no ads conversion id is configured.
			AdWordsRemarketingReporter.reportWithConversionId(this,m_googleads_appid,conversionValues);
		}
	}


	public void initApp() {
		Log.i(LogHelper.LogTag, " initApp:"+Build.VERSION.SDK_INT);			
		try {
			//添加AppsFlyer的适配
			AppsflyerInit();
			//初始化google
			if (!m_googleads_appid.equals(""))
			{
				Log.i(LogHelper.LogTag, "google ads init");
				AdWordsConversionReporter.reportWithConversionId(getApplicationContext(),m_googleads_appid, m_googleads_key, m_googleads_value, false);
			}
			//初始化helpcenter
			if(!m_helpcenter_id.equals(""))
			{
				Log.i(LogHelper.LogTag, "helpcenter init");
				HelpsCenter.getInstance().setAppId(m_helpcenter_id);
			}
		}
		catch (Exception e)
		{
			Log.i(LogHelper.LogTag, "initApp sdk:" + e);
		}
	}
	/**
	 * On code 0 the message must be JSON with a "data" object, and only that inner object is
	 * forwarded: {"data":{"order":"a1"}} sends {"order":"a1"}. A parse failure is logged and
	 * nothing is sent. Any other code sends paycallbackFail with the code.
	 */
	public void paycallback(int retcode,String retmsg)
	{	
		if(retcode==0)
		{
			try
			{
				Log.i(LogHelper.LogTag, "paycallback: retcode:" + retcode+" retmsg:"+retmsg);

				JSONObject jsonObject = new JSONObject(new JSONTokener(retmsg));

				JSONObject data = jsonObject.getJSONObject("data");
				UnityPlayer.UnitySendMessage(callbackGoName,"paycallback",data.toString());
			}
			catch (Exception e)
			{
				Log.i(LogHelper.LogTag, "Purchase fail:" + e);
			}
		}
		else 
		{
			UnityPlayer.UnitySendMessage(callbackGoName,"paycallbackFail",String.valueOf(retcode));
		}


	}
	

	public void ShowHelpCenter(){
		if (!m_helpcenter_id.equals(""))
		{
			Log.i(LogHelper.LogTag, "ShowFAQs:");
			try
			{
				Bundle args = new Bundle();
				
				// String.valueOf turns a missing role field into the text "null". Any exception
				// while building the arguments is logged, and the help screen is then not shown.
				String zoneName =String.valueOf( klProxy.roleinfo_data.get("zoneName"));
				String roleLevel = String.valueOf(klProxy.roleinfo_data.get("roleLevel"));
				String vipLevel =  String.valueOf(klProxy.roleinfo_data.get("vipLevel"));
				String roleId =  String.valueOf(klProxy.roleinfo_data.get("roleId"));
				String roleName = String.valueOf(klProxy.roleinfo_data.get("roleName"));

				args.putString("roleId", roleId);
				args.putString("roleName", roleName);
				args.putString("roleLevel", roleLevel);
				args.putString("vipLevel",vipLevel);
				args.putString("zoneName",zoneName);

				HelpsCenter.getInstance().showHelp(this, args, new DialogListener()
				{
					@Override
					public void onComplete(int retcode, String retmsg)
					{
						Log.d(LogHelper.LogTag,"ShowUserCenter retcode="+retcode+",retmsg="+retmsg);

					}
				});
			}
			catch (Exception e)
			{
				Log.i(LogHelper.LogTag, "ShowUserCenter err:" + e);
			}
		}
	}
	public String GetNetType()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null network info means no active connection; Wi-Fi is checked before any mobile
		// subtype.
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if(info == null)
		{
			return "none";
		}
		if(info.getType()==ConnectivityManager.TYPE_WIFI)
		{
			return "wifi";
		}
		else
		{
			// Mobile subtypes are grouped into four labels; subtypes not listed here, such as LTE,
			// fall through and return "none", the same as no connection.
			if(info.getSubtype()==TelephonyManager.NETWORK_TYPE_CDMA)
			{
				return "sTwoG";
			}
			else if(info.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_0 ||
					info.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_A||
					info.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_B)
			{
				return "sThreeG";
			}
			else if(info.getSubtype()==TelephonyManager.NETWORK_TYPE_EDGE ||
			info.getSubtype()==TelephonyManager.NETWORK_TYPE_GPRS)
			{
				return "TwoG";
			}
			else if(info.getSubtype()==TelephonyManager.NETWORK_TYPE_UMTS||
			info.getSubtype()==TelephonyManager.NETWORK_TYPE_HSDPA)
			{
				return "lThreeG";
			}
		}
		return "none";
	}
	public void OpenApkFile(String path)
	{
		Log.i(LogHelper.LogTag, "DownLoadAndInstall:"+path);
		Intent intent = new Intent(Intent.ACTION_VIEW);	
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The authority must match a FileProvider declared for this package, and the file must lie
		// under one of its configured paths, or getUriForFile throws IllegalArgumentException; the
		// read grant lets the installer open the content URI.
		intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(path)), "application/vnd.android.package-archive");

		startActivity(intent);


	}
    
	public void DownLoadApp(String url)
	{
		Log.i(LogHelper.LogTag, "download apk:"+url);
		try
		{
			// The store is tried first; the plain URL opens in a browser only when
			// downloadBymarket returns false or the store activity cannot be started.
			if(!downloadBymarket())
			{
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				startActivity(intent);
			}
		}
		catch (ActivityNotFoundException anf)
		{
 			Log.i(LogHelper.LogTag, "open link in brower");
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
			startActivity(intent);
		}
	}
	public boolean downloadBymarket()
	{
		// Needs both the Google services meta-data and an installed Play Store. The store's URL
		// handler activity is named explicitly so the market link opens inside the store, not in a
		// chooser.
		if(isSupoortGoogle())
		{
			Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.android.vending");
			if(null ==launchIntent)
			{
				Log.i(LogHelper.LogTag, "cant find google play");
				return false;
			}
			launchIntent.setComponent(new ComponentName("com.android.vending",
													"com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
			launchIntent.setData(Uri.parse("market://details?id="+m_packename));
			startActivity(launchIntent);
			return true;
		}
		return false;
	}
	public void ShowDialog(final String  closeflag, final String title,final String desc,final String btn1,final String btn2,final String btn3,final String context)
	{
		Log.i(LogHelper.LogTag, title +"|"+ closeflag + "|" + btn1 + "|" + btn2 + "|" + btn3  + "|" + context);
		m_activity.runOnUiThread(new Runnable(){
			@Override
			public void run()
			{
				
				// closeflag "false" makes the dialog modal, and any other value lets back or an
				// outside touch cancel it; a cancel sends no result to Unity.
				AlertDialog  dlg = new AlertDialog.Builder(m_activity)
				.setTitle(title)
				.setMessage(desc)
				.setPositiveButton(btn1, null)
				.setNeutralButton(btn3, null)
				.setCancelable(!closeflag.equals("false"))
				.setNegativeButton(btn2,null)
				.create();
				dlg.show();

				// Listeners are attached after show because getButton returns null until the
				// dialog has been shown. They replace the default ones, so each button must
				// dismiss the dialog itself after reporting "context|1", "|2" or "|3".
				dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{

								UnityPlayer.UnitySendMessage(callbackGoName, "OnDialogResult", context + "|1");
								dlg.dismiss();
							}
						}
				);//获取确认按钮并添加监听
				dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{

								UnityPlayer.UnitySendMessage(callbackGoName, "OnDialogResult", context + "|2");
								dlg.dismiss();
							}
						}
				);//获取取消按钮并添加监听
				// With no third label the neutral button is hidden, so only results 1 and 2 can
				// occur.
				if(!btn3.equals(""))
				{
					dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							UnityPlayer.UnitySendMessage(callbackGoName, "OnDialogResult", context + "|3");
							dlg.dismiss();
						}
					}
					);
					
				}
				else
				{
					dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
				}
			}
		});
	}
	public void ShowDialog(final String title, final String content, final  String btn1, final String btn2)
	{
		Log.i(LogHelper.LogTag, "ShowDialog");
		final Activity activity = this;
		this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // One listener serves both buttons; the result always goes to the object named
                    // "Main", not to callbackGoName.
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The negative button sends 1; the positive button sends 0.
                            UnityPlayer.UnitySendMessage("Main", "OnDialogResult", (DialogInterface.BUTTON_NEGATIVE == which ? 1 : 0) + "");
                            dialog.dismiss();
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCancelable(false);
                    builder.setMessage(content).setPositiveButton(btn1, listener);
                    if (!title.equals(""))
                    {
                        builder.setTitle(title);
                    }
                    // With an empty second label no negative button is added, so the only possible
                    // result is 0.
                    if (!btn2.equals(""))
                    {
                        builder.setNegativeButton(btn2, listener);
                    }
                    builder.create().show();

                }

            });
	}
	public byte[] getBytes(String path)
	{
		
		Log.i(LogHelper.LogTag,"getBytes:");
		// All asset helpers rely on m_helper having been initialised in onCreate.
		return m_helper.getBytes(path);
	}
	public String GetFileOffset(String path)
	{
		Log.i(LogHelper.LogTag, "getOffset:");
		String result=m_helper.GetFileOffset(path);
		Log.i(LogHelper.LogTag, "getOffset:"+result);
		return  result;
	}
	public boolean IsAssertExit(String path)
	{
		return m_helper.isFileExists(path);
	}

	/**
	 * "all" returns the bundle's own toString text. A missing key gives "", and other values go
	 * through String.valueOf, so integer meta-data 5 becomes "5" and boolean true becomes "true".
	 */
	public String getConfigValue(String key)
	{
		if ("all".equals(key))
		{	
			return m_appconfig.toString();
		}
		if(m_appconfig.get(key)==null)
		{
			return "";
		}
		return  String.valueOf(m_appconfig.get(key));
	}

	public String getnativelocation()
	{
		// Returns the country of the current configuration's locale, for example "US", or "" when
		// the locale has no country.
		Locale loc = getResources().getConfiguration().locale;
		return loc.getCountry();
	}
	public String getnativeSystemLan()
	{
		return getResources().getConfiguration().locale.getLanguage();
	}
	public void StartUrlByActive(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
	}
	public void AppsflyerEvent(String event_name)
	{
		try
		{
			// Events are dropped quietly when no AppsFlyer key is configured.
			if(!(m_AppsFlyer_key.equals("")))
			{
				Log.i(LogHelper.LogTag, "AppsFlyer event:" + event_name);
				AppsFlyerLib.getInstance().logEvent(this,event_name,null);
			}
		}
		catch(Exception e)
		{
			Log.i(LogHelper.LogTag, e.toString());
		}
	}
	public void AppsflyerEventData2(String eventname,String key,String value)
	{
		try
		{
			if(!(m_AppsFlyer_key.equals("")))
			{
				// Sends a single key-value pair as the event payload.
				Log.i(LogHelper.LogTag, "AppsFlyer event:" + eventname+" key:"+eventname+" value:"+value);
				Map<String, Object> eventvalue = new HashMap<String,Object>();
				eventvalue.put(key,value);
				AppsFlyerLib.getInstance().logEvent(this,eventname,eventvalue);
			}
		}
		catch(Exception e)
		{
			Log.i(LogHelper.LogTag, e.toString());
		}
	}

	public void AppsFlyerEventData(String eventname,String _data)
	{
		// Format is "key,value|key,value", so "level,5|coins,100" becomes {level=5, coins=100}.
		// An entry without a comma, as in empty data, is skipped. The -1 limit keeps an empty
		// value after a trailing comma.
		String[]  messages = _data.split("\\|");
		Map<String, Object> eventValue = new HashMap<String,Object>();
		for(String msg:messages){
			String[] event = msg.split("\\,",-1);
			if(event.length<2) continue;
			eventValue.put(event[0],event[1]);
		}
		Log.i(LogHelper.LogTag, "AppsFlyer event:" + eventname+ " data:"+eventValue);
		AppsFlyerLib.getInstance().logEvent(this,eventname,eventValue);
	}
	public void AppsFlyerEventDataJson(String eventname,String eventdata)
	{
		try{
			// Every value goes through getString, so {"lvl":5} is sent as lvl="5" and nested
			// objects arrive as their JSON text. Any parse error drops the event.
			JSONObject jsonObject = new JSONObject(new JSONTokener(eventdata));

			Map<String, Object> eventValue = new HashMap<String,Object>();
			
			Iterator<String> iter = jsonObject.keys();
			while(iter.hasNext())
			{
				String key = iter.next();
				eventValue.put(key,jsonObject.getString(key));
			}
			Log.i(LogHelper.LogTag, "AppsFlyer event:" + eventname+ " data:"+ eventdata);
			AppsFlyerLib.getInstance().logEvent(this,eventname,eventValue);
		}
		catch(Exception e)
		{
			Log.i(LogHelper.LogTag,"AppsFlyerEventDataJson fail:"+e);
		}
		
	}
	

	public void AppsflyerEventSetUserid(String infostr)
	{
		// The customer user id is set only when AppsFlyer is configured.
		if(!m_AppsFlyer_key.equals(""))
		{
			Log.i(LogHelper.LogTag, "AppsFlyer SendUserinfoToAppsflyer:" + infostr);
			AppsFlyerLib.getInstance().setCustomerUserId(infostr);
		}
	}
	public void AppsflyerEventSetCurrencyCode(String code)
	{
		Log.i(LogHelper.LogTag, "AppsFlyer setCurrencyCode:" + code);
		AppsFlyerLib.getInstance().setCurrencyCode(code);
	}

	
	void AppsflyerInit()
	{
		// With no key, nothing is initialised and no appstart event is logged.
		if (m_AppsFlyer_key.equals("")) {
			return;
		}
		AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener()
		{
			@Override
			public void onConversionDataSuccess(Map<String, Object> conversionData)
			{
				JSONObject datajson = new JSONObject();				
				try
				{
					// Conversion data is copied into JSON and sent to OnAFConversionDataSuccess; a
					// null value makes put drop that key.
					for(String key : conversionData.keySet())
					{

						datajson.put(key, conversionData.get(key));

					}
					Log.i(LogHelper.LogTag, "onConversionDataSuccess:"+datajson);
					UnityPlayer.UnitySendMessage(callbackGoName,"OnAFConversionDataSuccess",datajson.toString());
				}
				catch(JSONException e)
				{
					Log.i(LogHelper.LogTag, "AppsFlyerConversionListener json error"+e);
				}
			}
			@Override
			public void onConversionDataFail(String s)
			{

				Log.i(LogHelper.LogTag, "onConversionDataFail，error getting conversion data: " + s ) ;
			}
			@Override
			public void onAppOpenAttribution(Map<String, String> map)
			{
				for (String attrName : map.keySet())
				{
					Log.i(LogHelper.LogTag, "onAppOpenAttribution，attribute: " + attrName + " = " + map.get(attrName));
				}
			}
			@Override
			public void onAttributionFailure(String s)
			{
				Log.i(LogHelper.LogTag, "onAttributionFailure，error onAttributionFailure : " + s);
			}
		};
		Log.i(LogHelper.LogTag, "init appsflyer");
		// init must come before start. Debug logging is switched on between them when
		// Beldelin.debugMode reads "true", and the appstart event is logged only after start.
		AppsFlyerLib.getInstance().init(m_AppsFlyer_key, conversionListener, getApplicationContext());
		if(String.valueOf( m_appconfig.get("Beldelin.debugMode")).equals("true"))
		{
			AppsFlyerLib.getInstance().setDebugLog(true);
		}
		AppsFlyerLib.getInstance().start(getApplication());
		AppsflyerEvent("appstart");
	}
	public void SetConsent()
	{
		Log.i(LogHelper.LogTag, "mFirebaseAnalytics.SetConsent");
		// Grants all four consent types at once. It needs mFirebaseAnalytics, and initSDk calls it
		// only after a successful SDK init.
		Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> data = new EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus>(FirebaseAnalytics.ConsentType.class);
		data.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE,FirebaseAnalytics.ConsentStatus.GRANTED);
		data.put(FirebaseAnalytics.ConsentType.AD_STORAGE,FirebaseAnalytics.ConsentStatus.GRANTED);
		data.put(FirebaseAnalytics.ConsentType.AD_USER_DATA,FirebaseAnalytics.ConsentStatus.GRANTED);
		data.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION,FirebaseAnalytics.ConsentStatus.GRANTED);
		mFirebaseAnalytics.setConsent(data);
	}
	/**
	 * With false, the exception is thrown on the caller's thread; with true, it is thrown on a new
	 * thread named test_java_thread. There it reaches that thread's uncaught-exception handler,
	 * which by default ends the app.
	 */
	public static void TestJavaCrash(boolean inNewThread)
	{
		if (!inNewThread)
		{
			throw new RuntimeException("test java exception");
		}
		else
		{
			Thread th = new Thread() {
				@Override
				public void run() {
					throw new RuntimeException("test java exception");
				}
			};
			th.setName("test_java_thread");
			th.start();
		}
	}
	// 方法暴露给 Unity 调用
	public void TestJavaCrash() {
		Log.i(LogHelper.LogTag, "TestJavaCrash");
		TestJavaCrash(true);
	}
	public void TestNativeCrash() {
		Log.i(LogHelper.LogTag, "TestJavaCrash");
		 // Both native tests call CrashHandler.makeNativeCrash; this one only differs in its log
		 // line.
		 CrashHandler.makeNativeCrash();
	}
	public void KLCrashTestNative()
	{
    /*
     *      次方法暴露给KlSdk调用
     */
    	Log.i(LogHelper.LogTag, "KLCrashestNative:"+CrashHandler.getJniVersion());
    	CrashHandler.makeNativeCrash();
    }
	public String  GetAppSFlyerId()
	{
		// Returns "" when no AppsFlyer key is configured, so callers such as initSDk then pass an
		// empty id to klProxy.
		if(!(m_AppsFlyer_key.equals("")))
		{
			String appsFlyerUID = AppsFlyerLib.getInstance().getAppsFlyerUID(this);
			Log.i(LogHelper.LogTag, "appsFlyerUseridId:" + appsFlyerUID);
			return appsFlyerUID;
		}
		return "";
	}
	void LoadAdmobAds(final String adsid)
	{
		// Results reach Unity as "admob_loadReady|id" on success or "admob_loaderr|id&err" on
		// failure, for example "admob_loaderr|ad1&timeout".
		admob_instance.LoadAdmobAds( adsid, new admobProxy.loadcallback()
		{
			@Override
			public void onComplete(String adsid)
			{
				UnityPlayer.UnitySendMessage(callbackGoName,"AdsCallback","admob_loadReady|"+adsid);
			}
			@Override
			public void onErr(String adsid,String err)
			{
				UnityPlayer.UnitySendMessage(callbackGoName,"AdsCallback","admob_loaderr|"+adsid + "&" + err);
			}
		});

	}
	void showAdmob(final String adsid)
	{
		// The show result text from admobProxy is forwarded to AdsCallback unchanged.
		admob_instance.showAdmob( adsid, new admobProxy.showCallback(){

				@Override
				public void onComplete(String msg)
				{
					UnityPlayer.UnitySendMessage(callbackGoName,"AdsCallback",msg);
				}

			});

	}
	void LauchAdmobTest()
	{
		admob_instance.LauchAdmobTest();
	}
	
	public String GetDeepLinkUrl()
	{
		try{
			// A resolved dynamic link takes precedence. Otherwise the current intent's data is
			// cached on first use and returned on later calls, even after onNewIntent installs a
			// different intent.
			if (m_deepLink == null)
			{
				m_deepLink = getIntent().getData();
			}
			if(m_deepLink==null)
			{
				return "";
			}
			else
			{
				Log.i(LogHelper.LogTag," scheme:"+ m_deepLink.getScheme()+
							 " host:"+m_deepLink.getHost()+
							" path:"+  m_deepLink.getPath() +
							" uridata:"+m_deepLink.toString());
				return m_deepLink.toString();
			}
			
		}
		catch(Exception e)
		{
			Log.i(LogHelper.LogTag, "GetDataFromBrower:" + e);
		}
		return "";
	}
	public void shareMsg(String activityTitle,String msgTitle,String msgText, String imgPath) {
		try
		{
			Log.i(LogHelper.LogTag, "shareMsg:"+"activityTitle "+activityTitle+" msgTitle"+msgTitle+" msgText"+msgText+" imgPath"+imgPath);
			Intent intent=new Intent(Intent.ACTION_SEND);
			// With no image path the share is plain text; an existing file is attached as
			// image/jpg through the same FileProvider authority as OpenApkFile.
			if (imgPath == null || imgPath.equals(""))
			{
				intent.setType("text/plain");
			}
			else
			{
				File f = new File(imgPath);
				if (f != null && f.exists() && f.isFile())
				{
					intent.setType("image/jpg");
					Uri u = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
					intent.putExtra(Intent.EXTRA_STREAM, u);
				}
			}
			intent.putExtra(Intent.EXTRA_SUBJECT,msgTitle);
			intent.putExtra(Intent.EXTRA_TEXT,msgText);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The chooser shows the given title; subject and text extras are sent whether or not
			// an image is attached.
			startActivity(Intent.createChooser(intent, activityTitle));
		}
		catch(Exception e)
		{
			Log.i(LogHelper.LogTag, "shredder:"+e);
		}
	}
	public boolean IsNotificationOpen() 
	{
		try{
			// Returns false both when notifications are blocked and when the check itself throws.
			return NotificationManagerCompat.from(this).areNotificationsEnabled();
		}
		catch(Exception e)
		{
			Log.i(LogHelper.LogTag, "NotificationManagerCompat:"+e);
			
		}
		return false;
	}
	public void goToSetting()
 	{
 		try
 		{
			Intent intent = new Intent();
			//8.0及以上
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
				intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE,getPackageName());
			} //5.0 ~7.x
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// API 21 to 25 use the same action but expect the package and uid in the
				// app_package and app_uid extras.
				intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
				intent.putExtra("app_package",getPackageName());
				intent.putExtra("app_uid",getApplicationInfo().uid);
			} else {
				// Older systems have no notification screen, so the general app details page opens
				// instead.
				intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package", getPackageName(), null));
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		catch(Exception e)
		{
			Log.i(LogHelper.LogTag, "NotificationManagerCompat:"+e);
			
		}
    }
	public String getSystemLocation()
	{
		return klProxy.getSystemLocation();
	}
	public String getSystemLang()
	{
		return klProxy.getSystemLang();
	}
	public void setkunlunLocation(String areacode)
	{
		klProxy.setLocation(areacode);
	}
	public String getkunlunLocation()
	{
		return klProxy.getLocation();
	}
	public void setLang(String lang)
	{
		Log.i(LogHelper.LogTag, "setLang:"+lang);
		klProxy.setLang(lang);
		// The help center gets the language too, but only when it was configured with an id.
		if(!m_helpcenter_id.equals(""))
			HelpsCenter.getInstance().setLang(lang);
	}
	public String getLang()
	{
		return klProxy.getLang();
	}
	
	public void ShowWeburl(String Url)
 	{
		Log.i(LogHelper.LogTag, "ShowWeburl:" + Url);
		klProxy.ShowWeb(Url);
    }
	public void GetIpInfo()
	{
		klProxy.GetIpInfo(new MyKlProxy.GetIpInfoListener()
		{
			@Override
			public void onComplete(int retCode, String msg)
			{
				// Code 0 sends getIpInfoOk with the message; any other code sends getIpInfoErr as
				// "code|msg".
				if (0 == retCode)
				{
					Log.i(LogHelper.LogTag, "get ipinfo ok:msg:"+msg);
					UnityPlayer.UnitySendMessage(callbackGoName, "getIpInfoOk", msg); 
				}
				else 
				{ 
					Log.i(LogHelper.LogTag, "getCountyInfoByIP err:"+retCode+" msg:" + msg);
					UnityPlayer.UnitySendMessage(callbackGoName, "getIpInfoErr", retCode+"|"+ msg);
				}
			}
			
		});
	}
	public void SetLoginType(String types)
	{
		klProxy.SetLoginType(types);
	}
	public void GetServerList()
	{
		klProxy.GetServerList(new MyKlProxy.GetServerListListener(){
				@Override
				public void onComplete(int retCode, String retMsg)
				{
					// Success sends the raw list text; failure sends "code|msg" to
					// GetServerListErr.
					if (0 == retCode)
					{
						Log.i(LogHelper.LogTag, "GetServerList:"+retMsg);
						UnityPlayer.UnitySendMessage(callbackGoName, "GetServerListOk", retMsg); 
					}
					else 
					{ 
						Log.i(LogHelper.LogTag, "GetServerListerr:"+retCode+"|"+ retMsg);
						UnityPlayer.UnitySendMessage(callbackGoName, "GetServerListErr", retCode+"|"+ retMsg);
					}
				}

			});
	}
	public void ShowUserCenter()
	{
		Log.i(LogHelper.LogTag, "show usercenter");
		klProxy.ShowUserCenter();
	}
	public void Login()
	{
		Log.i(LogHelper.LogTag, "klLogin");
        klProxy.doLogin();
	}
	public void Relogin()
	{
		Log.i(LogHelper.LogTag, "Relogin:");
		klProxy.reLogin();
	}
	public void SetBeldelinServerId(String serverid)
	{
		Log.i(LogHelper.LogTag, "SetBeldelinServerId:"+serverid);
		klProxy.setBeldelinServerId(serverid);		
	}
	public void doPay(String goodsid,int amount,String cporderid,int area)
	{
		Log.i(LogHelper.LogTag, "dopaykl:" +  goodsid + "price:" + amount + "mark:" + cporderid+ "ratio:"+area);
		// This overload passes empty goods name and type, and its completion is only logged;
		// nothing is sent to Unity from this listener.
		klProxy.purchase(this,goodsid,"","",amount,area,cporderid,new MyKlProxy.PurchaseDialogListener()
		{
			@Override
			public void onComplete(int retcode, String msg)
			{
				Log.i(LogHelper.LogTag, "dopaykl onComplete retcode:"+retcode+"msg:"+msg);
			}
			
		});
	}
public void doPay(final String  goodsid, final String goodsname, String goodstype, int amount, final String cporder, int area)
	{
		Log.i(LogHelper.LogTag, "dopay:" + goodsid + " %price:" + amount + " %godsid:" + goodsname + " %mark:" + cporder + " %ratio:"+area + " %good_type:" + goodstype);
		klProxy.purchase(this,goodsid,goodsname,goodstype,amount,area,cporder,new MyKlProxy.PurchaseDialogListener()
		{
			@Override
			public void onComplete(int retcode, String msg)
			{
				Log.i(LogHelper.LogTag, "dopaykl onComplete: "+retcode + "arg1:"+ msg); 
				// Unlike the shorter overload, the outcome goes to Unity as DoPayComplete
				// "code|msg".
				UnityPlayer.UnitySendMessage(callbackGoName, "DoPayComplete", retcode+"|"+msg);
			}
			
		});
	}

public void dopayother3(int price,String mark)
	{
		Log.i(LogHelper.LogTag, "doPayByExtent:" + "price:" + price + "mark:" + mark);
		klProxy.dopayother3(price,mark,new MyKlProxy.PurchaseListener()
			{
				@Override
				public void onComplete(int retcode, String msg)
				{
					Log.i(LogHelper.LogTag, "dopayother3:" + "retcode:" + retcode + "msg:" + msg)	;
				}
			});
	}
	public void GetGoogleProductInfo(String productlistinfo)
	{
		Log.i(LogHelper.LogTag, "GetProductInfo:" + productlistinfo);
        // Product ids arrive as one string, so "a|b|c" becomes a list of three ids.
        String[] allproductid = productlistinfo.split("\\|");
        ArrayList<String> arraylistproductid = new ArrayList<String>();
        Collections.addAll(arraylistproductid,allproductid);
        klProxy.GetProductInfo(arraylistproductid,new MyKlProxy.GetProductInfoCallback()
			{
				@Override
				public void onComplete(int retcode, String sendstr)
				{
					
					// Success needs code 0 and a non-empty result; code 0 with an empty string is
					// still reported as GoolgeProductFail "0".
					if (0 == retcode && sendstr != null && !sendstr.isEmpty())
					{
						UnityPlayer.UnitySendMessage(callbackGoName, "GoolgeProductCallback", sendstr);
					}
					else
					{
						
						UnityPlayer.UnitySendMessage(callbackGoName, "GoolgeProductFail", retcode +"");
					}
			
				}
			});
	}
	void  bindEmailCode(String email,String code)
	{
		klProxy.bindEmailCode(email, code, new MyKlProxy.bindEmailCodeback(){
				@Override
				public void onComplete(int retcode, String retmsg)
				{
					// The email, phone and code callbacks separate code and text with '#' rather
					// than '|', for example "0#ok".
					UnityPlayer.UnitySendMessage(callbackGoName, "BindEmailOk", retcode+"#"+retmsg);

				}
			});
		
	}
	boolean isBindEmailForGame()
	{
		return klProxy.isBindEmailForGame();
	}

	public void  Quit(final String message, final String cancel, final String ok)
    {
		Log.i(LogHelper.LogTag, "Quit:");
		// Confirming finishes the activity. Cancelling re-hides the system bars through the
		// handler, since the exit dialog can leave them shown.
		klProxy.exit(message, cancel, ok, new MyKlProxy.ExitCallback() {

				@Override
				public void onComplete()
				{
					m_activity.finish();
				}
				@Override
				public void onCancel()
				{
					Message message = hideyBarHandler.obtainMessage();
					message.what = 1;
					message.sendToTarget();
				}

			});
    }

	public void  eventData(String eventType,String datastring)
	{
		klProxy.BIEventData(eventType,datastring);
	}
	public void SubmitData(String roleinfo)
	{
		klProxy.SubmitData(roleinfo,m_appname);
	}
   public int GetindugleTime()
   {
		return klProxy.getIndulgeTime();
   }
	public void initSDk()
	{
		// Once init has succeeded, repeat calls answer "0" at once and do not call klProxy again.
		if(sdkinitFlag)
		{
			Log.i(LogHelper.LogTag, "has init");
			UnityPlayer.UnitySendMessage(callbackGoName, "initSdkCallback", "0");
			return;
		}
		Log.i(LogHelper.LogTag, "begin init sdk:callbackname:"+callbackGoName);
		klProxy.init(GetAppSFlyerId(),new MyKlProxy.initCallback(){

				@Override
				public void onComplete(int retcode,Object data)
				{

					Log.i(LogHelper.LogTag, "init sdk ok:"+retcode);
					// On success the flag is set, consent is granted, and Google sign-in is
					// connected when the Google services meta-data is present; the connect result
					// is only logged.
					if(0==retcode)
					{
						sdkinitFlag=true;
						SetConsent();
						if(isSupoortGoogle())
						{
							Log.i(LogHelper.LogTag, "connectGoogle");
							klProxy.connectGoogle(true, new MyKlProxy.GoogleSdkCallback(){
									@Override
									public void onComplete(int retCode,String retMsg)
									{
										if(retCode==0)
											Log.i(LogHelper.LogTag, "connect google ok");
										else
											Log.i(LogHelper.LogTag, "connect google error:"+retMsg);
									}
								});
						}
					}
					// The log id is set and initSdkCallback sent for every result code, so Unity
					// receives the failure code too.
					klProxy.setLogId(GetAppSFlyerId());
					UnityPlayer.UnitySendMessage(callbackGoName, "initSdkCallback",String.valueOf(retcode));
				}
			});
		// Assigned after init is called, so init itself and any callback it runs synchronously see
		// the earlier channel value.
		klProxy.beldelin_channel = getConfigValue("Beldelin.channel");
	}
	public void SetProductArea(String areaname)
	{
		Log.i(LogHelper.LogTag, "SetProductArea:" + areaname);
		klProxy.SetProductArea(areaname);
	}
	public String GetProductArea()
	{
		String msg = klProxy.GetProductArea();
		Log.i(LogHelper.LogTag, "GetProductArea:" + msg);
		return msg;
	}
	public void ShowEuPrivacy(final String  title,final String  show_content,final String btn_accept,final String btn_detail,final String detail_url)
	{
		Log.i(LogHelper.LogTag, "ShowEuPrivacy:" + title + "|" + show_content + "|" + btn_accept + "|" + btn_detail + "|" + detail_url + "|");
		klProxy.ShowEuPrivacy(title,show_content,btn_accept,btn_detail,detail_url,new MyKlProxy.ShowEuPrivacyback()
			{
				@Override
				public void onComplete(int retcode)
				{
					
					// Acceptance (code 0) sends GetPrivacyAcceptOK; any other code closes the
					// activity.
					if(retcode==0)UnityPlayer.UnitySendMessage(callbackGoName, "GetPrivacyAcceptOK", "true");
					else
					{
						m_activity.finish();
					}

				}
			});
	}
	void getMobileCode(String mobile)
	{
		Log.i(LogHelper.LogTag, "getMobileCode : " + mobile + ",");
		klProxy.getBindMobileCode(mobile, new MyKlProxy.getBindMobileCodeback(){
				@Override
				public void onComplete(int retcode, String retmsg)
				{
					UnityPlayer.UnitySendMessage(callbackGoName, "GetMobileCodeOk", retcode+"#"+retmsg);
				}
			});
	}
	boolean isBindForGame()
	{
		boolean isBind = klProxy.isBindingPhoneForGame();
		Log.i(LogHelper.LogTag, "isBindForGame : " + isBind);
		return isBind;
	}
	void bindMobilephone(String account,String code)
	{
		Log.i(LogHelper.LogTag, "bindMobilephone : " + account);
		klProxy.bindMobilephone(account, code, new MyKlProxy.bindMobilephoneBack(){
				@Override
				public void onComplete(int retcode, String msg)
				{
					UnityPlayer.UnitySendMessage(callbackGoName, "BindMobileOk", retcode +"#"+ msg);
				}
			});
	}

	void getEmailCode(String email)
	{
		Log.i(LogHelper.LogTag, "getEmailCode : " + email + ",");
		klProxy.getEmailCode(email, new MyKlProxy.getEmailCodeBack(){
				@Override
				public void onComplete(int retcode, String retmsg)
				{
					UnityPlayer.UnitySendMessage(callbackGoName, "GetEmailInfoOk", retcode+"#"+retmsg);
				}
			});
	}
	public void ResolveDynmicLink()
	{
		try
		{
			// Class.forName throws ClassNotFoundException when the dynamic-links library is
			// absent; the catch lets startup continue.
			Class.forName("com.google.firebase.dynamiclinks.FirebaseDynamicLinks");
			Log.i(LogHelper.LogTag, "GetDynmicLink:");
			FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
			.addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
					@Override
					public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData)
					{
						// The stored link is cleared first, so a result without a link also
						// discards any intent data cached before.
						m_deepLink = null;
						if (pendingDynamicLinkData != null)
						{
							m_deepLink = pendingDynamicLinkData.getLink();

							Log.i(LogHelper.LogTag, "GetDynmicLink:" + m_deepLink.toString());
							
						}
					}
				})
			.addOnFailureListener(this, new OnFailureListener() {
					@Override
					public void onFailure(Exception e)
					{
						Log.i(LogHelper.LogTag, "GetDynmicLink:onFailure:" + e);
					}
				});
		}
		catch(Exception e)
		{
			Log.i(LogHelper.LogTag, "GetDynmicLink not find："+e);
		}
	}
	void initFirebase()
	{
		// Starts from null, so a missing analytics class leaves it null; FirebaseSetUserid and
		// FirebaseEvent then skip their work.
		mFirebaseAnalytics = null;
		try
		{
			Class.forName("com.google.firebase.analytics.FirebaseAnalytics");
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		}
		catch(Exception e)
		{
			Log.i(LogHelper.LogTag, "initFirebase err："+e);
		}
	}
	public void FirebaseSetUserid(String infostr)
	{
		if(mFirebaseAnalytics!=null) 
		{
			Log.i(LogHelper.LogTag, "Firebase SetUserId:" + infostr);
			mFirebaseAnalytics.setUserId(infostr);
		}
	}
	
	
	void FirebaseEvent(String eventname,String eventdata)
	{
		if(mFirebaseAnalytics!=null)
		{
			try{
				Bundle data = new Bundle();
				// Null or empty data logs the event with an empty bundle. Other data must be a
				// JSON object whose values are stored as strings, so {"lvl":5} gives lvl="5".
				if(eventdata!=null && !"".equals(eventdata))
				{
					JSONObject jsonObject = new JSONObject(new JSONTokener(eventdata));
					Iterator<String> iter = jsonObject.keys();
					while(iter.hasNext())
					{
						String key = iter.next();
						data.putString(key,jsonObject.getString(key));
					}
				}
				Log.i(LogHelper.LogTag, "FirebaseEvent:" + eventname+ " data:"+ eventdata);

				mFirebaseAnalytics.logEvent(eventname, data);
				
			}
			catch(Exception e)
			{
				Log.i(LogHelper.LogTag,"FirebaseEvent fail:"+e);
			}

		}
		
	}
	public String GetProductAreaInfo(){
		String info = klProxy.GetProductAreaInfo();
		Log.i(LogHelper.LogTag, "arealist:\n" + info);
		return info;
	}
	public boolean CheckUid(String uid)
	{
		return klProxy.CheckUid(uid);
	}
	public void bindAccount()
	{
		klProxy.showBind(new MyKlProxy.showBindCallback(){
			@Override
			public void OnComplete(int retCode, String retmsg)
			{
				Log.i(LogHelper.LogTag, "bindcallback:"+ retCode+" msg:"+retmsg);
				// Code 0 re-hides the bars and sends bindAccounOK "0"; code 2 sends NeedRestart
				// with the message; other codes are only logged.
				if(retCode == 0)
				{
					Message message = hideyBarHandler.obtainMessage();
					message.what = 1;
					message.sendToTarget();
					UnityPlayer.UnitySendMessage(callbackGoName,"bindAccounOK",String.valueOf(retCode));
				}
				else if (retCode == 2)// need restart
				{
					Log.i(LogHelper.LogTag, "bind need restart:"+retCode+"retMsg:"+retmsg);
					UnityPlayer.UnitySendMessage(callbackGoName,"NeedRestart",retmsg);	
				}
			}
		});
	}
	public void ShowReLogin()
	{
		klProxy.showReLogin();
	}
	public void facebookLogout()
	{
		if(!isSupoortfacebook())
		{
			Log.i(LogHelper.LogTag, "not support facebook");
			return;
		}
			
		Log.i(LogHelper.LogTag, "facebookLogout");
		klProxy.facebookLogout();
	}
	public void unlockAchievements(String Achievementid)
	{
		if(isSupoortGoogle())
		{
			Log.i(LogHelper.LogTag, "unlockAchievements:" + Achievementid);
			klProxy.unlockAchievements(Achievementid, new MyKlProxy.GoogleSdkCallback(){

				@Override
				public void onComplete(int retCode,String retMsg)
				{
					// Only a successful unlock is reported to Unity; failures are only logged.
					if(retCode == 0)
					{
						UnityPlayer.UnitySendMessage(callbackGoName,"UnlockAchievementsOK",retMsg);
						Log.i(LogHelper.LogTag, "unlockAchievements okretCode:"+retCode+"|retMsg:"+retMsg);
					}
					else
					{
						Log.i(LogHelper.LogTag, "unlockAchievements fail:retCode:"+retCode+"|retMsg:"+retMsg);
					}
				}
			});
		}
	}
	public void incrementAchievements(String Achievementid,int count)
	{
		if(isSupoortGoogle())
		{
			Log.i(LogHelper.LogTag, "incrementAchievements:" + Achievementid);
			try
			{
				klProxy.incrementAchievements(Achievementid,count, new MyKlProxy.GoogleSdkCallback(){
						@Override
						public void onComplete(int retCode,String retMsg)
						{
							Log.i(LogHelper.LogTag, "incrementAchievements:retCode:"+retCode+"|retMsg:"+retMsg);
						}
					});
			}
			catch(Exception e)
			{
				Log.i(LogHelper.LogTag, e.toString());
				
			}
		}
	
	}
	public void showAchievements()
	{
		if(isSupoortGoogle())
		{
			Log.i(LogHelper.LogTag, "showAchievements:");
			klProxy.showAchievements();
		}
	}
	public void submitScore(String rankboradid,int score,final String reqid)
	{
		if(isSupoortGoogle())
		{
			Log.i(LogHelper.LogTag, "rankboradid:" + rankboradid + " score:" + score+"name:"+reqid);
			// The request id is echoed to getsubmitGoogleCallback whatever retCode is, so Unity
			// learns of completion but not of success.
			klProxy.submitScore(rankboradid,score,reqid, new MyKlProxy.GoogleSdkCallback(){
					@Override
					public void onComplete(int retCode,String retMsg)
					{
						UnityPlayer.UnitySendMessage(callbackGoName,"getsubmitGoogleCallback",reqid);	
					}
				});
		}
		
		
	}
	public void showLeaderboards(String rankboradid)
	{
		if (isSupoortGoogle())
		{
			Log.i(LogHelper.LogTag, "showLeaderboards:" + rankboradid);
			klProxy.showLeaderboards(rankboradid);
		}
	}

	public String getFbUserName()
	{
		return klProxy.getFbUserName();
	}
	public String getOfficialName()
	{
		return klProxy.getOfficialName();
	}
	public String getGgUserName()
	{
		return klProxy.getGgUserName();
	}

	public String google_pushmsg_token()
	{
		String pushToken = klProxy.GetGooglePushToken();
		Log.i(LogHelper.LogTag,"google_pushmsg_open:"+ pushToken);
		return pushToken; 
	}
	public void google_pushmsg_open(String batchid)
	{
		Log.i(LogHelper.LogTag,"google_pushmsg_open:"+ batchid);
		klProxy.pushMsg_open(batchid);
	}
	public void google_pushmsg_close(String batchid)
	{
		Log.i(LogHelper.LogTag,"google_pushmsg_close:"+ batchid);
		klProxy.pushMsg_close(batchid);
	}
	public String google_pushmsg_getnfo()
	{

		Log.i(LogHelper.LogTag, "google_pushmsg_getnfo:");
		try
		{
			// Reads batchId, appEvent and ext from the current intent's extras; absent keys stay
			// "". Extras holding only batchId 7 give a JSON object like
			// {"batchid":"7","ext":"","appEvent":""}. An intent without extras returns "".
			if(getIntent().getExtras() !=null)
			{

				String batchId = "";
				String appEvent = "";
				String extendedParamerter = "";
				
                if (getIntent().getExtras().containsKey("batchId"))
				{
                    batchId = String.valueOf(getIntent().getExtras().get("batchId"));
                }
                if (getIntent().getExtras().containsKey("appEvent"))
				{
                    appEvent = String.valueOf(getIntent().getExtras().get("appEvent"));
                }
                if (getIntent().getExtras().containsKey("ext"))
				{
                    extendedParamerter = getIntent().getExtras().get("ext").toString();
                }
				JSONObject jsonobj = new JSONObject();
				try {
					jsonobj.put("batchid", batchId);
					jsonobj.put("ext", extendedParamerter);
					jsonobj.put("appEvent", appEvent);
				}
				catch (JSONException e) {
					Log.i("dev json error", e.toString());
				}
				String retstr = jsonobj.toString();
				Log.i(LogHelper.LogTag, "google_pushmsg_getnfo ok:"+retstr);
				return retstr;
			}
		}
		catch (Exception e)
		{

			Log.i(LogHelper.LogTag, e.toString());
		}
		return "";
	}
	

public String savePic(String savepicname, Bitmap bmp)
	{
		// The image goes into the app's internal files folder, and a file of the same name is
		// replaced.
		String path = getFilesDir().getAbsolutePath();
		path = path+"/"+savepicname;
		Log.i(LogHelper.LogTag, "save pic path:"+path);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
		} catch (FileNotFoundException e) {
			Log.i(LogHelper.LogTag, "get pic path error:"+e);
		}
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		try {
			fos.flush();
		} catch (IOException e) {
			Log.i(LogHelper.LogTag, "save pic error:"+e);
		}
		try {
			fos.close();
		} catch (IOException e) {
			Log.i(LogHelper.LogTag, "save pic finish error:"+e);
		}
		return path;
	}


	public void autologin()
	{
		Log.i(LogHelper.LogTag, "autoPlay:");
		klProxy.autologin(getConfigValue("Beldelin.productId"));
	}

	public void getInheritPwd(String userCode)
	{
		klProxy.getInheritPwd(userCode,new MyKlProxy.getInheritPwdCallback(){
				@Override
				public void onComplete(String pwd)
				{
					UnityPlayer.UnitySendMessage(callbackGoName,"GetInheritPwdOK",pwd);	
				}
			});
	}
	public void setInheritByPwd(String userCode,String pwd)
	{
		klProxy.setInheritByPwd(userCode,pwd);
	}
	public void getUserCode()
	{
		klProxy.getUserCode(new MyKlProxy.getUserCodeCallback(){
				@Override
				public void onComplete(Bitmap bmp)
				{
					// The bitmap is saved as jp_usercode.png, and the full path, not the image, is
					// what Unity receives.
					String path = savePic("jp_usercode.png",bmp);
					UnityPlayer.UnitySendMessage(callbackGoName,"GetUsercodeOK",path);	
				}
			});
	}
	public boolean hadVoiceRight()
	{
		Context context = getApplicationContext();
		boolean hadRight = false;
		int sdk = Build.VERSION_CODES.M;
		try{
			 sdk = context.getPackageManager()
                                 .getPackageInfo(context.getPackageName(), 0)
                                 .applicationInfo.targetSdkVersion ;
			 
		}
		catch(PackageManager.NameNotFoundException e)
		{
			 e.printStackTrace();
			 Log.i(LogHelper.LogTag, "hadVoiceRight error:"+e);

		}
		Log.i(LogHelper.LogTag, "hadVoiceRight:"+sdk + "===" + Build.VERSION.SDK_INT);

		// Below API 23 the microphone is granted at install, so true is returned without checking.
		if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.M){

			return true;
		}

		// Apps targeting below API 23 go through PermissionChecker, which also respects app-op
		// restrictions; newer targets use a plain checkSelfPermission.
		if(sdk<android.os.Build.VERSION_CODES.M)
		{
			hadRight =  PermissionChecker.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO)
               == PackageManager.PERMISSION_GRANTED;
		}
		else
		{
			 hadRight =  PackageManager.PERMISSION_GRANTED == context.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
		}
		return hadRight;
	}
	public void requestVoiceRight2(String msgNeeded, String msgDenied, String msgDeniedDenyAgain, String buttonNeedA, String buttonNeedB, String buttonBack)
	{
		// Returns without asking when the microphone is already granted; otherwise the answer
		// arrives through onRequestPermissionsResult with request code 10001.
		if(hadVoiceRight())
		{
			return;
		}
		// Only the microphone is asked for; the texts are not permission names.
		ActivityCompat.requestPermissions(m_activity,new String[]{Manifest.permission.RECORD_AUDIO},10001);
	}
	public String  GetDnsIp(String dns)
	{
		String ip = klProxy.GetDnsip(dns);
		Log.i(LogHelper.LogTag, "GetDnsIp:"+dns + " ip:"+ip);
		return ip;
	}
	public boolean isBindAccount()
	{
		return klProxy.isBindAccount();
	}
	public void ShowQuestiongAire(int number,String userid)
	{
		QuestionnairSdk.getInstance(m_activity).showQuestionnaire(m_activity,number,userid, new QuestionnairSdk.QuestionnairListioner(){

				@Override
				public void onComplete(int retcode, String msg)
				{
					Log.i(LogHelper.LogTag, "retcode:"+retcode+" retmsg:"+msg);
					UnityPlayer.UnitySendMessage(callbackGoName,"QuestionCallback",""+retcode);
				}
			});
	}
	public String GetOpenUDID()
	{
		return klProxy.GetOpenUDID();
	}
	public long GetFreeDiskSpace()
	{
		Log.i(LogHelper.LogTag, "GetFreeDiskSpace");
		// Stays -1 below API 18 or when StatFs fails; otherwise it is the number of bytes free to
		// this app on the data partition.
		long freeBytes = -1;
		try
		{
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				freeBytes = stat.getAvailableBytes();
			}
		}
		catch(Exception e)
		{
					Log.i(LogHelper.LogTag, "GetFreeDiskSpace err "+e);
		}
		return freeBytes;
	}
	public void reportMonitorNet(String region_id,long role_id,int server_id,String ping_net_list,String ping_cdn_list)
	{
		Log.i(LogHelper.LogTag, "reportMonitorNet");
		// The monitor report methods only log and pass their arguments to klProxy unchanged, in
		// the same order.
		klProxy.reportMonitorNet(region_id,role_id,server_id,ping_net_list,ping_cdn_list);
	}
	public void reportMonitorLeaveScene(long role_id,int level,String role_name,String main_scene_id,String scene_id,int last_fps_gear,String next_scene_id,String main_task_id,int game_use_time_s,
										int total_avg_fps ,
										int total_low_fps_ratio_200 ,
										int total_avg_mem ,
										int total_high_mem_ratio_500 ,
										int total_avg_net_delay_ms ,
										int total_high_net_delay_ratio_500 ,
										int cur_avg_fps  ,
										int cur_low_fps_ratio_200 ,
										int cur_avg_mem ,
										int cur_high_mem_ratio_500  ,
										int cur_avg_net_delay_ms  ,
										int cur_high_net_delay_ratio_500  )
	{
		Log.i(LogHelper.LogTag, "reportMonitorLeaveScene");
		klProxy.reportMonitorLeaveScene(role_id,level,role_name,main_scene_id,scene_id,last_fps_gear,next_scene_id,main_task_id,
		game_use_time_s,total_avg_fps,total_low_fps_ratio_200,total_avg_mem,total_high_mem_ratio_500,total_avg_net_delay_ms,
		total_high_net_delay_ratio_500,cur_avg_fps,cur_low_fps_ratio_200,cur_avg_mem,cur_high_mem_ratio_500,cur_avg_net_delay_ms,
		cur_high_net_delay_ratio_500);

	}
	public void reportMonitorDownload(long role_id,int level,String uuid,String main_scene_id,int scene_num,long scene_size,String scene_id,int index,long size,long spend_s,long use_time_s,int finish,int type,int retcode,String debug_info)
	{
		Log.i(LogHelper.LogTag, "reportMonitorDownload");
		klProxy.reportMonitorDownload(role_id,level,uuid,main_scene_id,scene_num,scene_size,scene_id,index,size,spend_s,use_time_s,finish,type,retcode,debug_info);

	}
	public void reportMonitorReconnect(long role_id,int level,String main_scene_id,long game_use_time_s,String main_task_id,long reconn_focus_sec,long rerconn_online_sec,int rerconn_num,int reconn_result)
	{
		Log.i(LogHelper.LogTag, "reportMonitorReconnect");
		klProxy.reportMonitorReconnect(role_id,level,main_scene_id,game_use_time_s,main_task_id,reconn_focus_sec,rerconn_online_sec,rerconn_num,reconn_result);
	}

}
