/*
 * Hosts the Unity game and bridges its script calls to the SuperSYSDK account and payment SDK,
 * crash reporting, push tags, device queries and an in-app APK upgrade. Unity calls that need UI
 * post a Message carrying a HashMap to mHandler, whose switch on msg.what shows the matching
 * dialog or starts the download on the main thread. SDK calls are wrapped in runOnUiThread
 * instead. onCreate runs initSDK, and login refuses to proceed until the init listener has set
 * isInit. Results reach Unity through sendCallback, which does nothing until SetPluginObjectName
 * stores a target object. The lifecycle overrides after onCreate forward their events to
 * SuperSYSDK.
 */
package com.sellatro.sysdk;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import com.ssy185.sdk.PayParams;
import com.ssy185.sdk.SuperSYInitListener;
import com.ssy185.sdk.SuperSYSDK;
import com.ssy185.sdk.UserExtraData;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {
	/**
	 * Unity method names that sendCallback invokes on the plugin object: the init one after a
	 * successful init, the login one with the JSON from sendLoginResult, and the logout one from
	 * the SDK logout listener.
	 */
	public static final String CALLBACK_INIT = "SJ_OnInitSuc";
	public static final String CALLBACK_LOGIN = "SJ_OnLoginSuc";
	public static final String CALLBACK_PAY = "SJ_OnPaySuc";
	public static final String CALLBACK_LOGOUT = "SJ_OnLogout";
	
	private static final int GT_HorizontalScreen=0;
	
	/**
	 * Message codes switched on in handleMessage; codes 7 and 8 are used as bare numbers for the
	 * low-space and download-retry dialogs.
	 */
	public static final int HANDLER_MSG_SHOWALERT=0;
	public static final int HANDLER_MSG_UPGRADEAPPLICATION =1;
	public static final int HANDLER_MSG_PLAY_MOVIE=2;
	public static final int HANDLER_MSG_PROGRESSBAR=3;
	public static final int HANDLER_MSG_LOGIN37WAN=4;
	public static final int HANDLER_MSG_LOGIN37WAN_RESPONSE=5;
	public static final int HANDLER_MSG_LOGOUT37WAN=6;

	public static final String SQWAN_APPKEY="YOUR_SQWAN_APPKEY";
	/**
	 * Dialog shown during a download. The progress case in handleMessage updates it only while it
	 * is non-null, and the install runnable resets it to null.
	 */
	public ProgressDialog currentProgressBar=null;
	/**
	 * GameObject name that sendCallback targets; while it is empty, every callback to Unity is
	 * dropped.
	 */
	public String UnityPluginObjectName = "";
	
	String BuglyAppIDForAndroid="YOUR_BUGLY_APP_ID";
	
	/**
	 * User id and token from the latest login success or account switch, returned by GetAccount
	 * and GetToken; logout does not clear them.
	 */
	private String mstrName="";
	private String mstrToken="";
	/**
	 * 0 means logged in and -1 means logged out. The login and switch callbacks set it to 0,
	 * OnLogout sets it to -1, and IsLogin reads it. It is separate from isLogin, which gates
	 * login, logout and Charge.
	 */
	private int LoginState=-1;

	public void LoginInit()
	{
		
	}
	public void LoginOpen()
	{
	}
	
	/**
	 * Bound to the looper of the thread that constructs the activity, which is the main thread, so
	 * every message is handled there; this lets the download thread and Unity calls show dialogs.
	 */
	private Handler mHandler=new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			HashMap<String, ?> obj = (HashMap<String, ?>) msg.obj;
			
			// Every sender puts a HashMap in obj, an empty one for codes that need no data, so a
			// message without one is ignored.
			if (obj == null)
				return;
			
			switch (msg.what) 
			{
			case HANDLER_MSG_SHOWALERT:
				{
					String title= (String) obj.get("title");
					String msgcontext = (String)obj.get("msg");
					String ok = (String)obj.get("ok");
					String cancel = (String)obj.get("cancel");
					String callback = (String)obj.get("callback");
					showAlert_Internal(title,msgcontext,ok,cancel, callback);
				}
				break;
			case HANDLER_MSG_UPGRADEAPPLICATION:
				{
					String url = (String)obj.get("url");
					upgradeApplication_Internal(url);
				}
				break;
			case HANDLER_MSG_PROGRESSBAR:
			{
				int value=(Integer)obj.get("value");
				int divVal=(Integer)obj.get("maxValue");
				if(currentProgressBar!=null)
				{
					// Computes the percentage in double so that it is not truncated to 0 before
					// the multiply; e.g. 512000 of 1024000 gives 0.5*100 = 50. An unknown content
					// length arrives as -1 and switches the bar to indeterminate.
					int newval=(int)((double)value/divVal*100);
					currentProgressBar.setIndeterminate(divVal<0);
					currentProgressBar.setProgress(newval);
				}
			}
				break;
			case HANDLER_MSG_LOGIN37WAN:
			{
				login37WanInternal();
			}
				break;
			case HANDLER_MSG_LOGIN37WAN_RESPONSE:
			{
				String token = (String) obj.get("token");
				login37WanResponse(token);
			}
				break;
				
			// Sent by showStop; the button only clears showStop, so the download loop can raise
			// this dialog again if space runs short once more.
			case 7:
				{
					final AlertDialog.Builder alert=new Builder(MainActivity.this)
					.setTitle("空间不足").setMessage("请清理资源").setCancelable(false);
					alert.setPositiveButton("继续", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showStop=false;
						}
					});
					
					alert.create().show();
				}
				break;
			// Sent by showDownloadRetry after a failed download; the button restarts the whole
			// download of the same url through UpgradeApplication.
			case 8:
				{
					final String url = (String)obj.get("url");
					AlertDialog.Builder alert =new Builder(MainActivity.this)
					.setTitle("提示").setMessage("网络不稳定，请重试").setCancelable(false);
					alert.setPositiveButton("继续", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							UpgradeApplication(url);
						}
					});
					alert.create().show();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Free space on the data partition in MB: available blocks times block size, then divided by
	 * 1024 twice; e.g. 25600 blocks of 4096 bytes give 104857600 bytes, which is 100 MB.
	 */
	public static long getAvailableInternalMemorySize() {  
	    File path = Environment.getDataDirectory();  
	    StatFs stat = new StatFs(path.getPath());  
	    long blockSize = stat.getBlockSize();  
	    long availableBlocks = stat.getAvailableBlocks();  
	    return availableBlocks * blockSize/1024/1024;  
	}  
	
	/**
	 * Total external storage in MB, or -1 when external storage is not mounted.
	 */
	public static long getTotalExternalMemorySize() {  
	    if (isExternalStorageAvailable()) {  
	        File path = Environment.getExternalStorageDirectory();  
	        StatFs stat = new StatFs(path.getPath());  
	        long blockSize = stat.getBlockSize();  
	        long totalBlocks = stat.getBlockCount();  
	        return totalBlocks * blockSize /1024/1024;  
	    } else {  
	        return -1;  
	    }  
	}  
	
	/**
	 * Free external storage in MB, or -1 when it is not mounted; GetFreeSpace returns this value
	 * to Unity.
	 */
	public static long getAvailableExternalMemorySize() 
	{  
	    if (isExternalStorageAvailable()) 
	    {  
	        File path = Environment.getExternalStorageDirectory();  
	        StatFs stat = new StatFs(path.getPath());  
	        long blockSize = stat.getBlockSize();  
	        long availableBlocks = stat.getAvailableBlocks();  
	        return availableBlocks * blockSize/1024/1024;  
	    } 
	    else 
	    {  
	        return -1;  
	    }  
	}  
	
	public static boolean isExternalStorageAvailable()
	{  
	    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);  
	}  
	
    /**
     * Reads only the first line of /proc/meminfo and splits it on whitespace. If a field starts
     * with MemTotal, the second field is converted from kB to MB; e.g. "MemTotal: 2048000 kB"
     * gives 2000. Any failure is logged and 0 is returned.
     */
    public static long getTotalMemory() { 
    	long totalMemory = 0; 
    	try { 
    		FileReader fr = new FileReader("/proc/meminfo"); 
    		BufferedReader br = new BufferedReader(fr, 8192); 
    		String[] fields = br.readLine().split("\\s+"); 
    		for (int i = 0; i < fields.length; i++) { 
    			if (fields[i].startsWith("MemTotal")){ 
    				totalMemory = Integer.parseInt(fields[1]) / 1024; 
    				 break;
    			} 
    		} 
    		br.close();
    	} catch (Exception e) { 
    		Log.w("Get Memory", e.toString()); 
    	} 
    	return totalMemory; 
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Crash reporting and push registration start before initSDK, whose init callback triggers
		// the first automatic login.
		CrashReport.initCrashReport(getApplicationContext(),BuglyAppIDForAndroid, false);
		XGPushManager.registerPush(this.getApplicationContext());
		initSDK();
	}

	/**
	 * Registers one listener for every SDK event, with result codes compared as bare numbers. Code
	 * 1 marks init done, and login code 4 stores the session. Payment results are only logged, so
	 * Unity gets no pay callback.
	 */
	private void initSDK() {
		SuperSYSDK.getInstance().init(this, new SuperSYInitListener() {

			@Override
			public void onInitResult(int resultCode, String msg) {
				Log.d("SuperSYSDK", "init result.code:" + resultCode + ";msg:" + msg);
				switch (resultCode) {
					case 1:
						// isInit must be set before login(), which returns early without it; Unity
						// receives CALLBACK_INIT only after the login request has been issued.
						isInit = true;
						login();
                        sendCallback(CALLBACK_INIT, null);
						break;
					case 2:
						Log.d("SuperSYSDK", "初始化失败");
						break;
					default:
						break;
				}
			}

			@Override
			public void onLoginResult(int resultCode, String userId, String token) {
				switch (resultCode){
					case 4:
						// Sets both login flags and stores the session. Resetting m_bFirstLogin
						// makes the next SdkSubmitExtendData report data type 3. Unity gets JSON
						// with isSwitchAccount false.
						isLogin = true;
						mstrName = userId;
						mstrToken = token;
						LoginState = 0;
						m_bFirstLogin = true;
						sendLoginResult(userId, token, false, true);
						break;
					case 5:
						isLogin = false;
						Log.d("SuperSYSDK", "登录失败");
						break;
					default:
						break;
				}
			}

			@Override
			public void onLogout() {
				// isLogin is cleared before login() is called, otherwise login would return at
				// once. Unity hears of the logout twice: once as CALLBACK_LOGOUT and once as the
				// OnLogout method through OnLogout().
				isLogin = false;
				sendCallback(CALLBACK_LOGOUT, null);
				OnLogout();
				login();
			}

			@Override
			public void onPayResult(int resultCode, String msg) {
				Log.d("SuperSYSDK", "pay result. code:" + resultCode +";msg:" + msg);
				switch (resultCode){
					case 10:
						Log.d("SuperSYSDK", "支付成功");
						break;
					case 11:
						Log.d("SuperSYSDK", "支付失败");
						break;
					case 33:
						Log.d("SuperSYSDK", "支付取消");
						break;
					case 34:
						Log.d("SuperSYSDK", "未知错误");
						break;
					default:
						break;

				}
			}

			@Override
			public void onSwitchAccount(String userId, String token) {
				// Same state update as a login success, but the JSON sent to Unity has
				// isSwitchAccount true.
				isLogin = true;
				mstrName = userId;
				mstrToken = token;
				LoginState = 0;
				m_bFirstLogin = true;
				sendLoginResult(userId, token, true, true);
			}
		});
	}

	//切换账号
	public void LogoutSDK() {
		// logout() acts only while isLogin is true and clears it, which lets the following login()
		// reach the SDK.
		logout();
		//重新登录
		login();
	}

	/**
	 * True until extra data is submitted after a login; it selects data type 3 for the first
	 * submission and 4 for later ones, and both login callbacks set it back to true.
	 */
	private boolean m_bFirstLogin = true;
	/**
	 * Every argument arrives from Unity as a string and is parsed here. A bad create time falls
	 * back to the current time. A non-numeric server id or money value throws inside the try, so
	 * nothing is submitted and m_bFirstLogin stays true.
	 */
	public void SdkSubmitExtendData(final String nLeftMoney,final String strExtra,final String strRoleLV,final String nVIPLevel,
									final String strRoleName,final String strRoleID,final String strServerID,final String strServerName,final String strCreateTime) {
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				final UserExtraData extraData = new UserExtraData();
				try{
					// The level-up time is fixed at the first submission in this activity's life
					// and reused by every later submission.
					if(m_lastLevelUpTime==0){
						m_lastLevelUpTime=System.currentTimeMillis();
					}
			    	long lCreateTime=System.currentTimeMillis();
			    	try {
			    		lCreateTime=Long.parseLong(strCreateTime);
					} catch (Exception e) {
						e.printStackTrace();
					}
			    	
			    	
					extraData.setDataType(m_bFirstLogin?3:4);
					extraData.setRoleID(strRoleID);
					extraData.setRoleName(strRoleName);
					extraData.setRoleLevel(strRoleLV);
					extraData.setServerID(Integer.valueOf(strServerID));
					extraData.setServerName(strServerName);

					//该角色当前游戏币余额
					extraData.setMoneyNum(Integer.valueOf(nLeftMoney));
					extraData.setRoleCreateTime(lCreateTime);
					extraData.setRoleLevelUpTime(m_lastLevelUpTime);

					extraData.setVip(nVIPLevel);

					m_bFirstLogin=false;
					//扩展数据提交
					SuperSYSDK.getInstance().submitExtraData(extraData);
				}catch (Exception e) {
					e.printStackTrace();

					Log.d("SuperSYSDK", "上报数据参数异常");
				}
			}
		});
	}

	public String GetToken() 
	{
		return mstrToken;
	}
	
	public String GetAccount() 
	{
		return mstrName;
	}

	public void SdkQuit() 
	{
	}
	
	/**
	 * Does nothing unless isLogin is true. The cost is divided by 100 with integer division, and
	 * the quotient serves as both price and product id; e.g. "600" gives price 6 and product id
	 * "6", and "650" also gives 6. A non-numeric cost, coin count or role level throws inside the
	 * try, and no payment starts.
	 */
	public void Charge(final String strItemCost,final String strLeftMoney,final String strItemName,final String strItemDesc,final String strCurLeftMoney,final String nPurchaseLevel,final String nRoleLV,final String strVIpLevel,final String strRoleName,final String strRoleID,final String strServerID,final String strServerName,final String strCreateTime,final String strServerParam)
	{
		//调用付费接口

		if(!isLogin){
			Log.d("SuperSYSDK", "尚未登录");
			return;
		}
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				long lCreateTime=System.currentTimeMillis();
				try {
					lCreateTime=Long.parseLong(strCreateTime);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
				try {
					PayParams payParams = new PayParams();

					int itemCost=Integer.parseInt(strItemCost);
					int payAmount = itemCost/100;

					payParams.setBuyNum(1);//购买数量
					payParams.setCoinNum(Integer.valueOf(strCurLeftMoney));
					payParams.setPrice(payAmount);
					payParams.setProductId(String.valueOf(payAmount));
					payParams.setProductName(strItemName);//物品名称
					payParams.setProductDesc(strItemDesc);//物品描述
					payParams.setRoleId(strRoleID);//合作方游戏角色游戏内ID
					payParams.setRoleName(strRoleName);//合作方游戏角色名
					payParams.setRoleLevel(Integer.valueOf(nRoleLV));//合作方游戏角色等级
					payParams.setServerId(strServerID);//合作方游戏用户服务器id
					payParams.setServerName(strServerName);//合作方游戏区名
					payParams.setVip(strVIpLevel);//合作方游戏角色vip等级

					payParams.setExtension(strServerParam);

					SuperSYSDK.getInstance().pay(MainActivity.this, payParams);
				} catch (Exception e) {
					e.printStackTrace();

					Log.d("SuperSYSDK", "支付参数异常");
				}
			}
		});
	}
	
	
	/**
	 * Returns 1 for the first connected Wi-Fi network and 2 for the first connected mobile or MMS
	 * network found in the list. It returns 0 when none is connected or the service or list is
	 * missing. The list order decides the result when both kinds are connected.
	 */
	public int  CheckNetworkStatus()
	{

		ConnectivityManager manager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager!= null)
		{
			NetworkInfo[] ninfo = manager.getAllNetworkInfo();
			if (ninfo != null)
			{
				for (int i = 0; i < ninfo.length; i++)
				{
					if (ninfo[i].isConnected())
					{
						if (ninfo[i].getType() == ConnectivityManager.TYPE_WIFI)
						{
							// 使用Wifi
							return 1;
						}
						else if ((ninfo[i].getType() == ConnectivityManager.TYPE_MOBILE) || 
								(ninfo[i].getType() == ConnectivityManager.TYPE_MOBILE_MMS))
						{
							// 使用移动网络
							return 2;
						}
					}
				}
			}
			else
			{
				return 0;
			}
		}
		else
		{
			return 0;
		}
		return 0;
	}
	
	
	public String GetDeviceModel()
	{
		return android.os.Build.MODEL;
	}
	
	public long GetFreeSpace()
	{
		return getAvailableExternalMemorySize();
	}
	
	/**
	 * keep true adds the push tag for this device; false removes it.
	 */
	public void SetXGTag(String tag,boolean keep)
	{
		if (keep)
			XGPushManager.setTag(this, tag);
		else
			XGPushManager.deleteTag(this, tag);
	}	
	
	/**
	 * Runs on the main thread through mHandler. Each button is added only when its label is
	 * non-empty. Both buttons report to the same Unity method, with "0" for the positive button
	 * and "1" for the negative one, and only when a callback name is given.
	 */
	private void showAlert_Internal(final String title, final String msg, final String ok, final String cancel, final String callback)
	{
		Builder alert = new Builder(this).setTitle(title).setMessage(msg).setCancelable(false);

		if(!"".equals(ok))
		{
			alert.setPositiveButton(ok, new OnClickListener() 
			{	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (!"".equals(callback))
						sendCallback(callback, "0");
				}
			});	
		}
		if(!"".equals(cancel))
		{
			alert.setNegativeButton(cancel, new OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (!"".equals(callback))
						sendCallback(callback, "1");
				}
			});	
		}
					
		alert.create().show();
	}
	
	/**
	 * Callable from any thread; stores the arguments under the keys that handleMessage reads, and
	 * mHandler then builds the dialog on the main thread.
	 */
	public void ShowAlert(String title, String msg, String ok, String cancel, String callback)
	{
		Message handlerMsg = mHandler.obtainMessage(MainActivity.HANDLER_MSG_SHOWALERT);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("title",title);
		map.put("msg",msg);
		map.put("ok", ok);
		map.put("cancel", cancel);
		map.put("callback", callback);
		handlerMsg.obj=map;
		mHandler.sendMessage(handlerMsg);
	}
	
	/**
	 * Called from the download thread, so the retry dialog is built by posting code 8 to mHandler.
	 */
	private void showDownloadRetry(String url)
	{
		Message handlerMsg = mHandler.obtainMessage(8);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("url",url); 
		handlerMsg.obj=map;
		mHandler.sendMessage(handlerMsg);
	}

	/**
	 * Called from the download thread after each chunk; it sends the raw byte counts, and
	 * handleMessage turns them into a percentage.
	 */
	private void showProgressBar(int value,int divval)
	{
		Message handlerMsg = mHandler.obtainMessage(MainActivity.HANDLER_MSG_PROGRESSBAR);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("value",value);
		map.put("maxValue",divval);
		handlerMsg.obj = map;
		mHandler.sendMessage(handlerMsg);
	}
	
	/**
	 * True while the low-space dialog is pending; the download loop sets it, and the dialog's
	 * button clears it, so the loop shows the dialog once per shortage rather than on every spin.
	 */
	public boolean showStop=false;
	private void showStop()
	{
		 Message handlerMsg = mHandler.obtainMessage(7);
		 HashMap<String, Object> map = new HashMap<String, Object>();
		 handlerMsg.obj = map;
		 mHandler.sendMessage(handlerMsg);
	}
	
	/**
	 * Entry point for Unity and for the retry dialog; the download itself starts from
	 * handleMessage on the main thread.
	 */
	public void UpgradeApplication(String url)
	{
		Message handlerMsg = mHandler.obtainMessage(MainActivity.HANDLER_MSG_UPGRADEAPPLICATION);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("url", url);
		handlerMsg.obj=map;
		mHandler.sendMessage(handlerMsg);
	}
	

	/**
	 * 开启升级更新程序
	 */
	private void upgradeApplication_Internal(final String url)
	{
		// The file is saved in the external storage root under the last path segment of the url;
		// e.g. a url ending in /game.apk is saved as game.apk.
		final String fileName = new File(url).getName();
		
		final ProgressDialog pBar = new ProgressDialog(this);	// 进度条，在下载的时候实时更新进度，提高用户友好度		    	

		pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pBar.setTitle("Upgrading...");
		pBar.setMessage("Please Wait...");	
		pBar.setMax(100);
		pBar.setIndeterminate(false);

		pBar.setCancelable(false);//不能按取消按钮
		
		// Stored so the progress case in handleMessage can update it; it is set before the thread
		// starts sending progress.
		currentProgressBar=pBar;
		currentProgressBar.show();
		
		// Network and file I/O run on this background thread; every UI change goes back through
		// mHandler.
		Thread downloadThread = new Thread() 
		{
			@Override
			public void run() 
			{
				HttpClient client = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(url);
				InputStream is = null;
				FileOutputStream fos = null;
				try 
				{
					HttpResponse response = client.execute(httpget);
					HttpEntity entity = response.getEntity();
					is = entity.getContent();
					boolean fexists=false;
					if (is != null)
					{
						File file = new File(Environment.getExternalStorageDirectory(), fileName);
						long flen=entity.getContentLength();
						
						// A file already present with exactly the advertised length counts as
						// complete and is not downloaded again. With an unknown length (-1) this
						// check cannot match.
						if(file!=null&&file.exists()&&file.length()==flen)
							fexists=true;
						
						if(!fexists)
						{
							fos = new FileOutputStream(file);
							
							byte[] buf = new byte[1024*1024];
				            int len = -1;				      
				            long count = 0;	
				            while ((len = is.read(buf)) != -1)
				            {
				            	//等待存储空间足够后再继续写入
				            	while(true){
				            		if(Environment.getExternalStorageDirectory().getFreeSpace()>10*1024*1024){
				            			break;
				            		}
				            		if(!showStop){
				            			showStop();
				            			showStop=true;
				            		}
				            	}
				            	count += len;			            
					            fos.write(buf, 0, len);
					            
					            //设置进度条
					            showProgressBar((int)count, (int)flen);
				            }
						}
					}
					
					if (fos != null)
					{
						fos.flush();
						fos.close();
				    }
					
					// Runs on the main thread after the file is closed: it dismisses the bar,
					// opens the saved file with the package-archive MIME type and finishes this
					// activity. It also runs when the file already existed.
					mHandler.post(new Runnable() 
					{
						@Override
						public void run() 
						{
							pBar.cancel();
							currentProgressBar=null;					
							File file = new File(Environment.getExternalStorageDirectory(), fileName);
							
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
							startActivity(intent);
							MainActivity.this.finish();
						}
					});

				} catch (ClientProtocolException e) 
				{
					// Each failure path cancels the bar and offers a retry with the same url; the
					// next attempt overwrites the file through a new FileOutputStream.
					Log.d("Unity", ">>"+e.toString());
					e.printStackTrace();
					pBar.cancel();
					showDownloadRetry(url);
				} catch (IOException e)
				{
					Log.d("Unity", ">>"+e.toString());
					e.printStackTrace();
					pBar.cancel();
					showDownloadRetry(url);
				}catch (Exception e)
				{
					Log.d("Unity", ">>"+e.toString());
					e.printStackTrace();
					pBar.cancel();
					showDownloadRetry(url);
				}finally
				{
					// Runs on every path; after a successful run the output stream is already
					// closed, and close errors are ignored.
					try { if (fos != null) fos.close(); } catch (IOException e) {}
					try { if (is != null) is.close(); } catch (IOException e) {}
				}
			}
		};

		downloadThread.start();	
	}
	
	void login37WanInternal()
	{
	}
	
	void login37WanResponse(String token)
	{
	}
	
	/**
	 * Reads a string from the application's manifest meta-data. It returns an empty string when
	 * the key is absent, the package is not found, or any other exception occurs, such as having
	 * no meta-data block.
	 */
	public String _GetAppMeta(String metaname)
	{
		String val = "";
		try 
		{
			PackageManager pm = this.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			String msg = appInfo.metaData.getString(metaname);
			if (msg != null)
			{
				val = msg;
			}
			Log.w("meta-"+metaname, "value:"+val);
		} catch (NameNotFoundException e)
		{
			Log.w("meta-"+metaname, "empty");
		}catch (Exception e)
		{
			Log.w("meta-"+metaname, "error:"+e.toString());
		}
		
		return val;
	}
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		SuperSYSDK.getInstance().onNewIntent(intent);
	}

	@Override
	public void onBackPressed()
	{
		// super.onBackPressed is not called, so the back key is handled only by the SDK.
		SuperSYSDK.getInstance().onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		SuperSYSDK.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() 
	{
		// The SDK is notified before super.onStart runs, unlike onStop, where super runs first.
		SuperSYSDK.getInstance().onStart();
		super.onStart();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		SuperSYSDK.getInstance().onStop();
	}
	
	public void InitBaiduSDK(String clientid)
	{
	}
	
	public void SetPluginObjectName(String pluginObjectName)
	{
		UnityPluginObjectName = pluginObjectName;
	}
	
	/**
	 * Sets LoginState to logged out and calls the Unity OnLogout method with an empty message;
	 * isLogin is left to logout() and the SDK listener.
	 */
	public void OnLogout()
	{
		this.LoginState = -1;
		sendCallback("OnLogout", "");
	}
	
	public void SdkSetExtendData(String role, String server) {
		// Only the role is stored; the server argument is not kept.
		this.m_id = role;
	}
	
	/**
	 * Reflects LoginState, not isLogin.
	 */
	public boolean IsLogin() {
		return this.LoginState == 0;
	}
		 
	public void Logout37Wan()
	{
		// Sends an empty map so that the null check in handleMessage lets the message through.
		Message handlerMsg = mHandler.obtainMessage(MainActivity.HANDLER_MSG_LOGOUT37WAN);
		HashMap<String, Object> map = new HashMap<String, Object>();
		handlerMsg.obj = map;
		mHandler.sendMessage(handlerMsg);
	}
	
	public void Login37Wan() 
	{
		// Sends an empty map so that handleMessage reaches the HANDLER_MSG_LOGIN37WAN case.
		Message handlerMsg = mHandler.obtainMessage(MainActivity.HANDLER_MSG_LOGIN37WAN);
		HashMap<String, Object> map = new HashMap<String, Object>();
		handlerMsg.obj = map;
		mHandler.sendMessage(handlerMsg);
	}
	
	private    String m_id="";
	/**
	 * Absolute path of the app-specific external files directory, or an empty string when
	 * getExternalFilesDir returns null.
	 */
	public   String getPersistentPath(){
		File filesDir = getExternalFilesDir("");
		String dirPath = "";
		if(filesDir != null){
			dirPath = filesDir.getAbsolutePath();
		}
		return dirPath;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Logs the push click result returned when the activity is reported as started.
		Log.d("TPush", "onResumeXGPushClickedResult:" + XGPushManager.onActivityStarted(this));

		SuperSYSDK.getInstance().onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		XGPushManager.onActivityStoped(this);	

		SuperSYSDK.getInstance().onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		SuperSYSDK.getInstance().onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		SuperSYSDK.getInstance().onDestroy();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The SDK sees the permission result before super does.
		SuperSYSDK.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * isLogin tracks the SDK session and gates login, logout and Charge; isInit becomes true once
	 * init succeeds and is never reset in this class.
	 */
	private boolean isLogin = false;
	private boolean isInit = false;

	/**
	 * Asks for the single most recent task and compares its top activity's component string with
	 * this activity's. It returns true only when they match; a null task list counts as not on
	 * top.
	 */
	public boolean _IsUnityTop()
    {
        ActivityManager activityManager = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String topActivity = null;
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
        if(runningTaskInfos != null) {
            topActivity = runningTaskInfos.get(0).topActivity.toString();
        }

        if(topActivity == null) {
            return false;
        }
        else{
            return topActivity.equals(this.getComponentName().toString());
        }
    }

    /**
     * Dropped when no plugin object name is set; a null msg is sent as an empty string.
     */
    public void sendCallback(String type, String msg){
		if(!"".equals(UnityPluginObjectName))
			UnityPlayer.UnitySendMessage(UnityPluginObjectName, type, msg == null ? "" : msg);
	}

		/**
		 * Builds JSON such as {"isSuc":true,"isSwitchAccount":false,"userID":"u1","token":"t1"}.
		 * If a put fails, the error is printed and whatever was built is still sent.
		 */
		public void sendLoginResult(String userID, String token, boolean isSwitchAccount, boolean issuc){
		JSONObject obj = new JSONObject();
		try {
			obj.put("isSuc", issuc);
			obj.put("isSwitchAccount", isSwitchAccount);
			obj.put("userID", userID);
			obj.put("token", token);
		}catch (Exception e){
			e.printStackTrace();
		}
		sendCallback(CALLBACK_LOGIN, obj.toString());
	}


	//默认自动登录
	public void login() {
		// Skips when already logged in and refuses before init; otherwise the SDK runs its login,
		// and the result comes back through onLoginResult.
		if(isLogin){
			return;
		}

		if(!isInit){
			Log.d("SuperSYSDK", "未初始化");
			return;
		}

		SuperSYSDK.getInstance().login(this);
	}

	/**
	 * Does nothing when not logged in. It clears isLogin before asking the SDK to log out, then
	 * reports OnLogout to Unity.
	 */
	public void logout(){
		if(!isLogin){
			return;
		}
		isLogin = false;
		SuperSYSDK.getInstance().logout();
		OnLogout();
	}

	/**
	 * Time in ms of the first extra-data submission; 0 means there has been none yet.
	 */
	private long m_lastLevelUpTime = 0;
}
