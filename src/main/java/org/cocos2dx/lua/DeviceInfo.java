/*
 * Exposes device state and platform services as static methods for the game engine, all working
 * through one stored Activity. The constructor stores that activity and starts the battery
 * receiver, a once-per-second Wi-Fi timer, a cellular signal listener and the dialog handler. Each
 * of these writes a static level that getters read later, and GetSignalLevel picks the Wi-Fi or
 * cellular level by the current connection. Dialog calls store texts in static fields and post a
 * message; the handler builds the AlertDialog and, on a button press, calls and releases Lua
 * function handles on the GL thread. An instance must be constructed before any static method that
 * uses the activity, handler or manager fields.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.adxcorp.library.R;
import com.velbedor.IPUtil;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class DeviceInfo {
	
    /**
     * Per-instance flag, so each DeviceInfo starts at most one GC thread.
     */
    private boolean bStartAutoGc = false;
	private static DeviceInfo sInstance = null;
	/**
	 * volatile so that other threads, such as the GL thread calling the static methods, see the
	 * activity stored by the constructor.
	 */
	private static volatile Activity mActivity = null;
    private static BroadcastReceiver m_batteryLevelRcvr = null;

	private static TelephonyManager m_tm;
	private static WifiManager wifiManager;
	private static int sBuildVersion;
	private static int s_batteryLevel;
	/**
	 * Cellular bar level from 1 (weakest) to 3, written by the signal listener; it stays 1 until
	 * the first update.
	 */
	private static int s_signalLevel = 1;



    /**
     * Texts for the next dialog, written by showDialog1/showDialog2 and read when the handler
     * builds the dialog.
     */
    public static String mTitle;
    public static String mContent;
    public static String mBtn1Str;
    public static String mBtn2Str;
    /**
     * Last Lua function handles passed in; the handler uses the copies carried in each message
     * instead.
     */
    public static int mBtn1Callback = 0;
    public static int mBtn2Callback = 0;

	public static Handler handler; //全局变量

	
	public DeviceInfo(Activity activity){
		// sInstance must be set before registerBatteryReceiver, which reaches the activity through
		// it.
		sInstance = this;
		mActivity = activity;
		m_tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		registerBatteryReceiver();
		registerSignalWifi();
		registerSignalStrength();
		// The Handler is bound to the constructing thread's Looper, so the constructor has to run
		// on a thread that has one, such as the UI thread.
		registerDialogHandler();
		IPUtil.init();
	}

    public void startAutoGC(){
        if (!bStartAutoGc){

            new Thread() {
                boolean running = true;
                public void run() {
                    while (running == true) {
                        try {
                            // Sleeps 200 seconds (1000 × 200 ms) between collections; an interrupt
                            // ends the loop, and nothing else stops it.
                            Thread.sleep(1000 * 200);
                            System.gc();
                            System.out.println("App using GC--");
                        } catch (InterruptedException e) {
                            running = false;
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
            bStartAutoGc = true;
        }
    }

	public static boolean isDebug(){
		return false;
	}
	
	public DeviceInfo getInstance(){
		return sInstance;
	}
	
	
	public static void registerBatteryReceiver(){
        m_batteryLevelRcvr = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                	// The level extra defaults to 0 when the broadcast lacks it, and it is stored
                	// as received, unscaled.
                	SetBatteryLevel(intent.getIntExtra("level", 0));
                	Log.v("111111", "+++ register BATTERY " + GetBatteryLevel());
                }
            }
        };
        IntentFilter battFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current level right away.
        sInstance.mActivity.registerReceiver(m_batteryLevelRcvr, battFilter);
	}
	
	public static void unregisterBatteryReceiver(){
		// Must follow registerBatteryReceiver, since it removes the receiver stored there.
		sInstance.mActivity.unregisterReceiver(m_batteryLevelRcvr);
	}
	
	
	public static void SetBatteryLevel(int level){
		s_batteryLevel = level;
	}
	public static int GetBatteryLevel(){
		return s_batteryLevel;
	}
	

	/**
	 * Wi-Fi bar level, 1 to 3, refreshed by the timer in registerSignalWifi.
	 */
	private static int s_wifiSignalLevel = 1;
//========================SignalStrength-Begin============================================================== 


	private static void  registerSignalStrength(){
		PhoneStateListener mylistener=new PhoneStateListener(){
		    @Override 
		    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		                super.onSignalStrengthsChanged(signalStrength);
		                // The LTE value is the RSRP of the LTE signal strength, or UNAVAILABLE when
		                // the update holds none.
		                List<CellSignalStrengthLte> lte = signalStrength.getCellSignalStrengths(CellSignalStrengthLte.class);
		                // An update with no LTE entries yields UNAVAILABLE, which is
		                // Integer.MAX_VALUE and so passes the first LTE test below as level 3.
		                int rssi = lte.isEmpty() ? CellInfo.UNAVAILABLE : lte.get(0).getRsrp();  //获取信号强度
		                int asu = signalStrength.getGsmSignalStrength();  //获取信号强度
		                // Maps GSM ASU to dBm: ASU 12 gives -113 + 24 = -89 dBm, and ASU 15 gives
		                // -83.
		                int dbm = -113 + 2 * asu;//转换为DBM 
		                int result = 1;
		                // LTE thresholds on RSRP: above -90 is 3, above -95 is 2, else 1; for
		                // example -92 gives 2.
		                if ((m_tm.getNetworkType()) == (TelephonyManager.NETWORK_TYPE_LTE)){  //LTE 网络使用解析出的信号强度
			                if (rssi > -90){
			                	result = 3;
		                	}else if(rssi > -95){
		                		result = 2;
		                	}
		                } else if ((m_tm.getNetworkType()) == (TelephonyManager.NETWORK_TYPE_HSDPA) 
		                		|| (m_tm.getNetworkType()) == (TelephonyManager.NETWORK_TYPE_HSPA) 
						                || (m_tm.getNetworkType()) == (TelephonyManager.NETWORK_TYPE_HSUPA)
		                		|| (m_tm.getNetworkType()) == (TelephonyManager.NETWORK_TYPE_UMTS)
						        ){
		                	// HSPA and UMTS use the derived dBm: above -85 is 3 and above -95 is
		                	// 2, so ASU 12 (-89) gives 2 and ASU 15 (-83) gives 3.
		                	if (dbm > -85){
			                	result = 3;
		                	}else if(dbm > -95){
		                		result = 2;
		                	}
						}else{
		                	// Other networks grade ASU directly. 99 means unknown and, like
		                	// negative values, leaves level 1, while 8 or more gives 3 and 4 to 7
		                	// gives 2.
		                	if (asu >= 0 && asu < 99){
								if (asu >= 16){
									result = 3;
								}else if(asu >= 8){
				                		result = 3;
				                }else if(asu >= 4){
				                		result = 2;
				                }
							}
						}
		                super.onSignalStrengthsChanged(signalStrength);
		                SetSignalLevel(result);
		            }
		        };
		        // Only strength changes are requested; the network type is read from m_tm on each
		        // update.
		        m_tm.listen(mylistener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	private static void registerSignalWifi(){
		//使用WifiManager获取WIFI信息 
		wifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		//使用定时器,每一秒执行一次 
		Timer timer = new Timer();
		// First run after 100 ms, then every 1000 ms on the Timer's own thread, so the Wi-Fi level
		// is written off the UI thread.
		timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
            	WifiInfo info = wifiManager.getConnectionInfo();
            	int result = 1;
            	int ssi = info.getRssi();
            	// An RSSI of 0 to -70 dBm is 3 and -71 to -80 is 2; anything lower, or above 0, is
            	// 1. For example, -75 gives 2.
            	if ((ssi <= 0 && ssi >= -50) 
            			|| (ssi < -50 && ssi >= -70)){
                	result = 3;
            	}else if(ssi < -70 && ssi >= -80){
            		result = 2;
            	}
            	SetWifiSignalLevel(result);
            }
		}, 100, 1000);
	}
	public static void SetWifiSignalLevel(int level){
		s_wifiSignalLevel = level;
	}
	
	public static void SetSignalLevel(int level){
		s_signalLevel = level;
	}
	public static int GetSignalLevel(){
		// Uses AppActivity.context rather than mActivity. It reports the Wi-Fi level whenever
		// Wi-Fi is connected or connecting, even if cellular is also up.
		ConnectivityManager connectivityManager = (ConnectivityManager) AppActivity.context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiInfo.isConnectedOrConnecting()) {
			return s_wifiSignalLevel;
		}else{
			return s_signalLevel;
		}
		
	}
//========================SignalStrength-End============================================================== 

	
	public static String getMachineCode(){
		// A new DeviceUuidFactory is built on each call, and its UUID is returned as a string.
		DeviceUuidFactory uuid = new DeviceUuidFactory(mActivity);
		String id = uuid.getDeviceUuid().toString();
		Log.e("UDID", "udid: " + id);
		return id;
	}
	
	/**
	 * Returns 0 when there is no manager, no network list or no active network, or when the active
	 * one is unavailable. Returns 1 when any network is CONNECTED, and 2 when that holds and Wi-Fi
	 * is also connected or connecting.
	 */
	public static int IsNetworkAvailable ( ) {//0:断网，1:有网络，2:wifi
		ConnectivityManager connectivityManager = (ConnectivityManager) mActivity.getApplicationContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);  
		if (connectivityManager == null){  
			Log.d("111" ,"无网络状态0！！！");
			return 0; 
		}  
		else{
			NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
			
			if ( networkInfo == null ){
				Log.d("111" ,"无网络状态1！！！");
				return 0; 
			}
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();  
			if (activeNetworkInfo == null){
				Log.d("111" ,"无网络状态2！！！");
				return 0; 
			}
			if (!activeNetworkInfo.isAvailable()){
				Log.d("111" ,"无网络状态3！！！");
				return 0; 
			}
			// tag stays 0 if the active network is available but none reports CONNECTED, so the
			// result is then 0.
			int tag = 0; 
			for(int i = 0; i < networkInfo.length ; i++ ){
				if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED){
					Log.d("111" ,"有网络状态1！！！");
					tag = 1;
				}
			}
			if ((tag == 1) && (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting())){  
				Log.d("111" ,"有网络状态2！！！");
				return 2;  
			}
			
			return tag;
		}  
	}
	
	public static String getPhoneName(){
		// Product and model joined by a comma.
		return android.os.Build.PRODUCT + "," + android.os.Build.MODEL;
	}
	public static String getSkPath(){
			// Builds the app's folder path under external storage from the engine's package name;
			// the folder is not created here.
			return Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/" + Cocos2dxHelper.getCocos2dxPackageName();
	}
	public static void ExitGame(){ 
		// Kills the current process outright, so no activity lifecycle callbacks run.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	/**
	 * Instance method writing the static field that getBuildVersion reads; the field is 0 until
	 * this is called.
	 */
	public void setBuildVersion(int version){
		sBuildVersion = version;
	}
	public static int getBuildVersion(){
		return sBuildVersion;
	}
	public static int getChannelId(){
		// Requires the stored activity to be an AppActivity; any other class throws
		// ClassCastException.
		return ((AppActivity)mActivity).channelId.getId(); 
	}
	public static String getChannelStr(){
		return ((AppActivity)mActivity).channelId.toString(); 
	}
	
	public static String getAppName(){
		return mActivity.getString(R.string.app_name);
	}
		
	public static void downloadNewVersion(String url){
		   Uri uri = Uri.parse(url);
		   Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		   mActivity.startActivity(intent);
	}

    public static String getCurrentLanguage(){
	    String lang = Locale.getDefault().toString();
        // Matches Locale.toString forms: zh_TW, zh_HK_#Hant and zh_TW_#Hant give tw, and
        // zh_CN_#Hans gives zh. Everything else gives the bare language code, so en_US gives en
        // and a plain zh_HK also gives zh.
        if (lang.equals("zh_TW") || lang.equals("zh_HK_#Hant") || lang.equals("zh_TW_#Hant")){
            return "tw";
        }else if(lang.equals("zh_CN_#Hans")){
            return "zh";
        }else{
            return Locale.getDefault().getLanguage();
        }
    }
    public static String getLocaleStr(){
        return mActivity.getString(com.goboogie.princess.R.string.country_name);
    }

    public static String getIpStr(String pIp){
        // Stays empty when IPUtil.getCountry throws, so callers get an empty string rather than an
        // error.
        String result = "";
        try {
            result = IPUtil.getCountry(pIp);
            Log.d("yyp--1----- " ,result);

        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The texts are kept in static fields and read on the handler's thread, so a second call
     * before the first message is handled overwrites them; the callbacks travel in the message.
     */
    public static void showDialog1(String pTitle, String pContent, String pBtn1Str,int pCallBack1){
        mTitle = pTitle;
        mContent = pContent;
        mBtn1Str = pBtn1Str;
        mBtn1Callback = pCallBack1;
        Message message = new Message();
        message.what = 1; //区分message
        message.arg1 = pCallBack1;
        // Message what 1 selects the one-button dialog in the handler, and arg1 carries its Lua
        // handle.
        handler.sendMessage(message);
    }

    public static void showDialog2(String pTitle, String pContent, String pBtn1Str,String pBtn2Str,int pCallBack1, int pCallBack2){
            mTitle = pTitle;
            mContent = pContent;
            mBtn1Str = pBtn1Str;
            mBtn2Str = pBtn2Str;
            mBtn1Callback = pCallBack1;
            mBtn2Callback = pCallBack2;
            Message message = new Message();
            // what 2 selects the two-button dialog; both handles ride in arg1 and arg2.
            message.what = 2; //区分message
            message.arg1 = pCallBack1;
            message.arg2 = pCallBack2;
            handler.sendMessage(message);
    }

    private static void registerDialogHandler(){
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Each dialog keeps the handles it was shown with, whatever a later dialog sets.
                final int btn1Callback = msg.arg1;
                final int btn2Callback = msg.arg2;
                switch (msg.what) {
                    case 1: //处理第一个alertdialog
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder.setTitle(mTitle);
                            builder.setMessage(mContent);
                            // Not cancelable, so only the button closes it, and the button is what
                            // runs and releases the Lua handle.
                            builder.setCancelable(false);
                            builder.setPositiveButton(mBtn1Str, new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Lua functions are called on the GL thread. The handle is
                                    // released after its single call, so it cannot be used again.
                                    Cocos2dxHelper.runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(btn1Callback,"");
                                            Cocos2dxLuaJavaBridge.releaseLuaFunction(btn1Callback);
                                        }
                                    });
                                }
                            });
                            builder.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2://处理第二个alertdialog
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder.setTitle(mTitle);
                            builder.setMessage(mContent);
                            builder.setCancelable(false);
                            builder.setPositiveButton(mBtn1Str, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Cocos2dxHelper.runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(btn1Callback,"");
                                            Cocos2dxLuaJavaBridge.releaseLuaFunction(btn1Callback);
                                            // Either button releases both handles, since after one
                                            // is pressed the other can no longer be reached.
                                            Cocos2dxLuaJavaBridge.releaseLuaFunction(btn2Callback);
                                        }
                                    });
                                }
                            });
                            builder.setNeutralButton(mBtn2Str, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Cocos2dxHelper.runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(btn2Callback,"");
                                            Cocos2dxLuaJavaBridge.releaseLuaFunction(btn1Callback);
                                            Cocos2dxLuaJavaBridge.releaseLuaFunction(btn2Callback);
                                        }
                                    });
                                }
                            });
                            builder.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        // Any other message code only shows a long toast with fixed text.
                        Toast.makeText(mActivity, "cc", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
    }


    public static void Vibrate(){
        Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 200 ms.
        vibrator.vibrate(200);
    }

    public static int copyString(final String str) {
        // The clipboard is set later on the UI thread; 1 is returned right away, before the copy
        // has happened.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Devices before Honeycomb only have the text ClipboardManager; later ones take a
                // plain-text ClipData labelled Copied Text.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(str);

                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("Copied Text", str);
                    clipboard.setPrimaryClip(clipData);
                }
            }
        });
        return 1;
    }
}
