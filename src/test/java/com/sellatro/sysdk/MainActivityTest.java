/*
 * Runs MainActivity under Robolectric and checks what reaches the Unity game, the push client and
 * the channel SDK by reading the stubs' log lines back from ShadowLog. Each test first calls
 * start, which launches the activity through the manifest's launcher entry; the SDK's own screens
 * are then played by calling the listener that the SuperSYSDK stub kept from init. Log lines pile
 * up within a test, so an index such as sent().get(1) counts from the init message that startup
 * sends. Downloads run against a local HTTP server or a closed port, and the test idles the main
 * looper until their dialogs or finish appear.
 */
package com.sellatro.sysdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.ssy185.sdk.SuperSYInitListener;
import com.ssy185.sdk.SuperSYSDK;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Every expected Unity line begins with this name, because it is the object name handed to
	 * SetPluginObjectName.
	 */
	private static final String PLUGIN = "SDKPlugin";

	/**
	 * Set by start; every test calls start before it touches the activity.
	 */
	private MainActivity activity;

	/** Launches MainActivity as Android does, from the manifest's launcher entry; the game names its object first. */
	private void start(String pluginObjectName) throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Class.forName on the launcher component tests whichever activity the manifest declares,
		// and asSubclass throws ClassCastException if that class is not a MainActivity.
		ActivityController<? extends MainActivity> controller = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(MainActivity.class), launcher);
		activity = controller.get();
		// A null name skips naming, so messagesGoToTheNamedPluginObject can check that nothing is
		// sent before a name exists.
		if (pluginObjectName != null)
			activity.SetPluginObjectName(pluginObjectName);
		// The name is set before setup because the first Unity line, SJ_OnInitSuc, is expected
		// during startup.
		controller.setup();
	}

	/**
	 * The SuperSYSDK stub stores the listener only in init, so this returns null until start has
	 * run.
	 */
	private static SuperSYInitListener sdk()
	{
		return SuperSYSDK.getInstance().getListener();
	}

	private static List<String> logs(String tag)
	{
		// Keeps only the message text of each item logged under the tag, in logging order.
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	/** What the Unity game received. */
	private static List<String> sent()
	{
		// The UnityPlayer stub logs each message as object.method(message) under this tag.
		return logs("Unity");
	}

	private static void idle()
	{
		// Runs the tasks queued on the main looper, so UI work such as showing a dialog or
		// handling a click has happened before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleUntil(BooleanSupplier done) throws InterruptedException
	{
		// Polls every 20 ms for up to 20 seconds, idling the looper each round so UI-thread steps
		// of a download can run; past the deadline it fails with "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}

	private static JSONObject loginMessage(String line) throws Exception
	{
		// For a line "SDKPlugin.<CALLBACK_LOGIN>({...})", the substring drops the prefix and the
		// final ")", leaving the JSON object.
		String prefix = PLUGIN + "." + MainActivity.CALLBACK_LOGIN + "(";
		assertTrue(line, line.startsWith(prefix));
		return new JSONObject(line.substring(prefix.length(), line.length() - 1));
	}

	@Test
	public void startInitsBuglyPushAndSdkThenTellsTheGame() throws Exception
	{
		start(PLUGIN);

		assertEquals(activity.BuglyAppIDForAndroid, CrashReport.getAppID());
		// singletonList also proves registerPush ran exactly once during startup.
		assertEquals(Collections.singletonList("registerPush com.sellatro.cc"), logs("XGPush"));
		assertEquals(Collections.singletonList(PLUGIN + ".SJ_OnInitSuc()"), sent());
		// The SDK's not-initialised line must not appear once startup has called init.
		assertFalse(logs("SuperSYSDK").contains("未初始化"));
		// The XGPushManager stub's onActivityStarted returns null, so the logged click result
		// reads null.
		assertEquals(Collections.singletonList("onResumeXGPushClickedResult:null"), logs("TPush"));
		assertFalse(activity.IsLogin());
	}

	@Test
	public void signInAnswersForThePlayerAndFailureLeavesThemOut() throws Exception
	{
		start(PLUGIN);

		// Result code 5 must leave the player signed out and send nothing, so the init message
		// stays the only Unity line.
		sdk().onLoginResult(5, null, null);
		assertFalse(activity.IsLogin());
		assertEquals(1, sent().size());

		sdk().onLoginResult(4, "u-42", "tok-42");
		assertTrue(activity.IsLogin());
		assertEquals("u-42", activity.GetAccount());
		assertEquals("tok-42", activity.GetToken());
		// Index 1 because index 0 is the init message.
		JSONObject login = loginMessage(sent().get(1));
		assertTrue(login.getBoolean("isSuc"));
		assertFalse(login.getBoolean("isSwitchAccount"));
		assertEquals("u-42", login.getString("userID"));
		assertEquals("tok-42", login.getString("token"));
	}

	@Test
	public void switchAccountLogsOutThenSendsTheNewAccount() throws Exception
	{
		start(PLUGIN);
		sdk().onLoginResult(4, "u-1", "t-1");

		activity.LogoutSDK();
		assertFalse(activity.IsLogin());
		// Lines so far: 0 init, 1 login, 2 this logout message.
		assertEquals(PLUGIN + ".OnLogout()", sent().get(2));

		sdk().onSwitchAccount("u-2", "t-2");
		// The switched account arrives as a login message with isSwitchAccount true, and it also
		// replaces the stored account and token.
		JSONObject login = loginMessage(sent().get(3));
		assertTrue(login.getBoolean("isSwitchAccount"));
		assertEquals("u-2", login.getString("userID"));
		assertTrue(activity.IsLogin());
		assertEquals("u-2", activity.GetAccount());
		assertEquals("t-2", activity.GetToken());
	}

	@Test
	public void sdkLogoutTellsTheGameTwice() throws Exception
	{
		start(PLUGIN);
		sdk().onLoginResult(4, "u-1", "t-1");

		sdk().onLogout();
		assertFalse(activity.IsLogin());
		// An SDK-side logout is expected to send two messages, SJ_OnLogout and then OnLogout.
		assertEquals(PLUGIN + ".SJ_OnLogout()", sent().get(2));
		assertEquals(PLUGIN + ".OnLogout()", sent().get(3));
	}

	@Test
	public void chargeReachesTheSdkOnlyLoggedInAndWithNumbers() throws Exception
	{
		start(PLUGIN);
		activity.Charge("600", "50", "Gems", "60 gems", "70", "1", "12", "3", "Hero", "r-9", "s-2", "Server 2", "1700000000", "ext=1");
		// Before sign-in, Charge is expected to log the not-signed-in line instead of paying.
		assertTrue(logs("SuperSYSDK").toString(), logs("SuperSYSDK").contains("尚未登录"));

		sdk().onLoginResult(4, "u-1", "t-1");
		// "twelve" is the role level; a value that is not a number must log the parameter error,
		// and no "pay " line may follow.
		activity.Charge("600", "50", "Gems", "60 gems", "70", "1", "twelve", "3", "Hero", "r-9", "s-2", "Server 2", "1700000000", "ext=1");
		assertTrue(logs("SuperSYSDK").contains("支付参数异常"));
		for (String line : logs("SuperSYSDK"))
			assertFalse(line, line.startsWith("pay "));

		activity.Charge("600", "50", "Gems", "60 gems", "70", "1", "12", "3", "Hero", "r-9", "s-2", "Server 2", "1700000000", "ext=1");
		// In the expected line "600" arrives as price=6 and productId=6, "70" as coinNum, "12" as
		// roleLevel and "3" as vip, while "50" appears in no field.
		assertTrue(logs("SuperSYSDK").toString(), logs("SuperSYSDK").contains("pay PayParams{buyNum=1, coinNum=70, price=6, "
				+ "productId=6, productName=Gems, productDesc=60 gems, roleId=r-9, roleName=Hero, roleLevel=12, "
				+ "serverId=s-2, serverName=Server 2, vip=3, extension=ext=1}"));
		// The SuperSYSDK stub answers every pay with code 11 and "unpaid", and MainActivity is
		// expected to log that result.
		assertTrue(logs("SuperSYSDK").contains("pay result. code:11;msg:unpaid"));
	}

	private List<String> submitted()
	{
		// Keeps only the lines that the SuperSYSDK stub logs for each submitExtraData call.
		List<String> lines = new ArrayList<>();
		for (String line : logs("SuperSYSDK"))
			if (line.startsWith("submitExtraData "))
				lines.add(line);
		return lines;
	}

	@Test
	public void roleDataIsType3FirstAfterLoginThen4() throws Exception
	{
		start(PLUGIN);
		sdk().onLoginResult(4, "u-1", "t-1");

		// The seventh argument becomes serverID (as "2" does below), so "not a number" must log
		// the error and submit nothing.
		activity.SdkSubmitExtendData("100", "", "12", "3", "Hero", "r-9", "not a number", "Server 2", "1700000000");
		assertTrue(logs("SuperSYSDK").contains("上报数据参数异常"));
		assertTrue(submitted().isEmpty());

		activity.SdkSubmitExtendData("100", "", "12", "3", "Hero", "r-9", "2", "Server 2", "1700000000");
		activity.SdkSubmitExtendData("90", "", "13", "3", "Hero", "r-9", "2", "Server 2", "1700000000");
		sdk().onLoginResult(4, "u-1", "t-1");
		activity.SdkSubmitExtendData("90", "", "13", "3", "Hero", "r-9", "2", "Server 2", "1700000000");

		// Expected: the first submission after a sign-in has dataType 3, the next has 4, and a
		// fresh onLoginResult makes the following one 3 again.
		List<String> lines = submitted();
		assertEquals(3, lines.size());
		assertTrue(lines.get(0), lines.get(0).startsWith("submitExtraData UserExtraData{dataType=3, roleID=r-9, "
				+ "roleName=Hero, roleLevel=12, serverID=2, serverName=Server 2, moneyNum=100, roleCreateTime=1700000000, "));
		assertTrue(lines.get(1), lines.get(1).startsWith("submitExtraData UserExtraData{dataType=4, "));
		assertTrue(lines.get(2), lines.get(2).startsWith("submitExtraData UserExtraData{dataType=3, "));
	}

	private AlertDialog alert(String ok, String cancel)
	{
		// "OnAlert" is the callback that receives the index of the clicked button.
		activity.ShowAlert("Title", "Message", ok, cancel, "OnAlert");
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void alertButtonsSendTheirAnswerAndEmptyTextMeansNoButton() throws Exception
	{
		start(PLUGIN);

		AlertDialog dialog = alert("OK", "Cancel");
		assertEquals("Title", shadowOf(dialog).getTitle().toString());
		assertEquals("Message", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button answers 0; the negative one, below, answers 1.
		assertEquals(PLUGIN + ".OnAlert(0)", sent().get(1));

		dialog = alert("", "Cancel");
		// Empty button text must leave that button hidden (GONE).
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(PLUGIN + ".OnAlert(1)", sent().get(2));

		dialog = alert("OK", "");
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
	}

	@Test
	public void upgradeDownloadsToExternalStorageAndOpensTheInstaller() throws Exception
	{
		byte[] apk = "not really an apk, but its bytes".getBytes("UTF-8");
		// Port 0 lets the system pick any free port; the URL below reads it back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/sysdk-2.apk", exchange -> {
			exchange.sendResponseHeaders(200, apk.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(apk);
			}
		});
		server.start();
		try {
			start(PLUGIN);
			activity.UpgradeApplication("http://127.0.0.1:" + server.getAddress().getPort() + "/sysdk-2.apk");
			idle();
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			assertTrue(ShadowDialog.getLatestDialog().isShowing());

			// The activity finishing is the sign that the download is done and the installer has
			// been opened.
			idleUntil(() -> activity.isFinishing());
			// The saved file is named after the last segment of the URL and sits in external
			// storage.
			File file = new File(Environment.getExternalStorageDirectory(), "sysdk-2.apk");
			assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
			Intent install = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals(file.getAbsolutePath(), install.getData().getPath());
		} finally {
			// The server is stopped in finally so that a failed assertion still closes it.
			server.stop(0);
		}
	}

	private static Dialog retryDialogAfter(Dialog previous) throws InterruptedException
	{
		// ProgressDialog is itself an AlertDialog, so it is excluded; previous is null at first,
		// and later the old retry dialog, so only a new retry dialog ends the wait.
		idleUntil(() -> ShadowDialog.getLatestDialog() != previous
				&& ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void failedUpgradeOffersARetryThatStartsAgain() throws Exception
	{
		int closedPort;
		// The socket is closed again at once, leaving a port with nothing listening, so the
		// download's connection fails.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}
		start(PLUGIN);
		activity.UpgradeApplication("http://127.0.0.1:" + closedPort + "/sysdk-2.apk");

		AlertDialog retry = (AlertDialog) retryDialogAfter(null);
		assertEquals("网络不稳定，请重试", shadowOf(retry).getMessage().toString());
		clickContinue(retry);

		AlertDialog again = (AlertDialog) retryDialogAfter(retry);
		assertEquals("网络不稳定，请重试", shadowOf(again).getMessage().toString());
		int progressDialogs = 0;
		for (Dialog shown : ShadowDialog.getShownDialogs())
			if (shown instanceof ProgressDialog)
				progressDialogs++;
		// Two progress dialogs prove that "继续" started the download again, and a failed download
		// must not finish the activity.
		assertEquals(2, progressDialogs);
		assertFalse(activity.isFinishing());
	}

	private static void clickContinue(AlertDialog dialog)
	{
		assertEquals("继续", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void networkStatusIsWifiMobileOrNone() throws Exception
	{
		start(PLUGIN);
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);

		// Expected codes: no active default network or both networks down gives 0, mobile
		// connected gives 2, wifi connected gives 1.
		shadowOf(manager).setDefaultNetworkActive(false);
		assertEquals(0, activity.CheckNetworkStatus());
		shadowOf(manager).setDefaultNetworkActive(true);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, down);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, down);
		assertEquals(0, activity.CheckNetworkStatus());
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		assertEquals(2, activity.CheckNetworkStatus());
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, down);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		assertEquals(1, activity.CheckNetworkStatus());
	}

	@Test
	public void deviceAndAppFactsComeFromTheHost() throws Exception
	{
		start(PLUGIN);
		ShadowBuild.setModel("Test Phone");
		assertEquals("Test Phone", activity.GetDeviceModel());

		File external = Environment.getExternalStorageDirectory();
		// At the shadow's 4096-byte block size, 512 available external blocks are 2 MiB, 2048
		// total blocks are 8 MiB, and 768 internal blocks are 3 MiB, matching the values below.
		ShadowStatFs.registerStats(external, 2048, 1024, 512);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 4096, 1024, 768);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(2, activity.GetFreeSpace());
		assertEquals(8, MainActivity.getTotalExternalMemorySize());
		assertEquals(3, MainActivity.getAvailableInternalMemorySize());
		// With external storage removed, both external sizes are expected as -1.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(-1, activity.GetFreeSpace());
		assertEquals(-1, MainActivity.getTotalExternalMemorySize());

		try (BufferedReader meminfo = new BufferedReader(new FileReader("/proc/meminfo"))) {
			// Reads the host's /proc/meminfo, whose first line gives total memory in kB; keeping
			// only the digits, kB / 1024 is the expected MB.
			long kb = Long.parseLong(meminfo.readLine().replaceAll("\\D", ""));
			assertEquals(kb / 1024, MainActivity.getTotalMemory());
		}
		assertEquals(activity.getExternalFilesDir("").getAbsolutePath(), activity.getPersistentPath());

		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = activity.getComponentName();
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		// The same task object is changed in place below, and the answer is expected to follow
		// whether its top activity is this activity.
		shadowOf(am).setTasks(Collections.singletonList(task));
		assertTrue(activity._IsUnityTop());
		task.topActivity = new ComponentName("com.other", "com.other.Activity");
		assertFalse(activity._IsUnityTop());

		// Both a missing metadata bundle and a missing key are expected to give "", not null.
		assertEquals("", activity._GetAppMeta("CHANNEL"));
		Bundle meta = new Bundle();
		meta.putString("CHANNEL", "ssy185");
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.metaData = meta;
		assertEquals("ssy185", activity._GetAppMeta("CHANNEL"));
		assertEquals("", activity._GetAppMeta("MISSING"));
	}

	@Test
	public void pushTagsAreSetAndDeleted() throws Exception
	{
		start(PLUGIN);
		activity.SetXGTag("vip", true);
		activity.SetXGTag("vip", false);
		// Index 0 is the registerPush line from start.
		assertEquals("setTag vip", logs("XGPush").get(1));
		assertEquals("deleteTag vip", logs("XGPush").get(2));
	}

	@Test
	public void messagesGoToTheNamedPluginObject() throws Exception
	{
		start(null);
		// Without a plugin name even the init message is withheld.
		assertTrue(sent().isEmpty());

		activity.SetPluginObjectName("GameRoot");
		sdk().onLoginResult(4, "u-1", "t-1");
		assertEquals(1, sent().size());
		assertTrue(sent().get(0), sent().get(0).startsWith("GameRoot." + MainActivity.CALLBACK_LOGIN + "({"));
	}
}
