/*
 * Base class for a channel plug-in. The game sets its ISDKListener, passes each activity to
 * onCreate and onDestroy, and calls the abstract login, pay, game-info and exit methods that a
 * subclass implements. The subclass reports each outcome through the notify methods, which forward
 * it to the listener, so results that arrive before setSDKListener are dropped. tokenVerify posts
 * a login to the server named by the usdk_verify_url meta-data and hands back its parsed answer.
 * The remaining helpers toast, post work to the main thread, finish the registered activities or
 * end the process.
 */
package com.zenvoza.usdk.bridge;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import com.zenvoza.usdk.api.GameInfo;
import com.zenvoza.usdk.api.IExitGameListener;
import com.zenvoza.usdk.api.ISDKListener;
import com.zenvoza.usdk.api.PayParams;
import com.zenvoza.usdk.api.UserInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The game's side of a channel plug-in: the game creates the plug-in, hands in its listener and
 * forwards its lifecycle; the plug-in answers through the notify methods. The settings
 * usdk_verify_url and usdk_channel_id are the app manifest's meta-data.
 */
public abstract class AbsSDKPlugin {
	private static final String TAG = "usdk";
	private final Context context;
	/**
	 * Activities added by onCreate and not yet removed by onDestroy. An activity added twice stays
	 * until it is removed twice, since remove drops only one entry.
	 */
	private final List<Activity> activities = new ArrayList<Activity>();
	/**
	 * Bound to the main looper, so a runnable posted from any thread, such as a worker that runs
	 * tokenVerify, runs on the UI thread.
	 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null until setSDKListener is called; each notify method below does nothing while it is null.
	 */
	private ISDKListener listener;
	private UserInfo currentUser;

	public AbsSDKPlugin(Context context) {
		this.context = context;
	}

	public void setSDKListener(ISDKListener listener) {
		this.listener = listener;
	}

	public void setCurrentUser(UserInfo user) {
		currentUser = user;
	}

	public UserInfo getCurrentUser() {
		return currentUser;
	}

	public void onCreate(Activity activity) {
		activities.add(activity);
	}

	public void onDestroy(Activity activity) {
		activities.remove(activity);
	}

	public abstract void onApplicationCreate(Application application);

	public abstract void login(Activity activity);

	public abstract void pay(Activity activity, PayParams payParams);

	public abstract void onSubmitGameInfo(GameInfo gameInfo);

	public abstract void exit(Activity activity, GameInfo gameInfo, IExitGameListener listener);

	protected void notifyLoginSuccess(UserInfo user) {
		if (listener != null) {
			listener.onLoginSuccess(user);
		}
	}

	protected void notifyLoginFailed(String msg) {
		if (listener != null) {
			listener.onLoginFailed(msg);
		}
	}

	protected void notifyPaySuccess() {
		if (listener != null) {
			listener.onPaySuccess();
		}
	}

	protected void notifyPayFailed(String msg) {
		if (listener != null) {
			listener.onPayFailed(msg);
		}
	}

	protected void notifyPayCancel() {
		if (listener != null) {
			listener.onPayCancel();
		}
	}

	protected void runOnUiThread(Runnable runnable) {
		uiHandler.post(runnable);
	}

	protected void runOnUiThreadDelayed(Runnable runnable, long delayMillis) {
		uiHandler.postDelayed(runnable, delayMillis);
	}

	protected void showMsg(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Finishes each registered activity but leaves the list unchanged; entries leave it only
	 * through onDestroy.
	 */
	protected void finishAllActivitys() {
		for (Activity activity : activities) {
			activity.finish();
		}
	}

	protected void killProcess() {
		Process.killProcess(Process.myPid());
	}

	/**
	 * Joins the usdk_channel_id meta-data and the name with an underscore: channel id 1001 and
	 * "alice" give "1001_alice".
	 */
	protected String createUSDKUserId(String username) {
		return getSetting("usdk_channel_id") + "_" + username;
	}

	/**
	 * POSTs userId and params to usdk_verify_url. Returns null when the server can't be reached
	 * or its answer is not the JSON expected.
	 */
	protected TokenVerifyResponse tokenVerify(Activity activity, String userId, Hashtable<String, String> params) {
		// Any failure is caught below and gives null, whether in encoding, the network or a
		// missing JSON field. On Android, network I/O on the main thread throws
		// NetworkOnMainThreadException, which also ends here, so call this from a worker thread.
		try {
			// The form body holds userId first and then each params entry, with keys and values
			// URL-encoded as UTF-8. For example, userId "a b" with sign=x gives
			// "userId=a+b&sign=x". Hashtable iteration order is not fixed, so the order of the
			// entries may vary.
			StringBuilder body = new StringBuilder("userId=" + URLEncoder.encode(userId, "UTF-8"));
			for (Map.Entry<String, String> param : params.entrySet()) {
				body.append('&').append(URLEncoder.encode(param.getKey(), "UTF-8"))
						.append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(getSetting("usdk_verify_url")).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200 gives null, and the body is not read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder text = new StringBuilder();
			// readLine drops line breaks, so a JSON answer spread over several lines is joined
			// into one, which the parser still accepts.
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				text.append(line);
			}
			in.close();
			JSONObject json = new JSONObject(text.toString());
			TokenVerifyResponse response = new TokenVerifyResponse();
			// getInt throws when respCode is absent or not a number, and that makes the whole call
			// return null. The other three fields use optString and become "" when absent.
			response.respCode = json.getInt("respCode");
			response.respMsg = json.optString("respMsg");
			response.uSdkUniqueKey = json.optString("uSdkUniqueKey");
			response.uSdkToken = json.optString("uSdkToken");
			return response;
		} catch (Exception e) {
			Log.w(TAG, "tokenVerify failed", e);
			return null;
		}
	}

	/**
	 * Reads a manifest meta-data value as text, whatever type the manifest gave it; a missing key
	 * gives the text "null" through String.valueOf. A NameNotFoundException for the app's own
	 * package is rethrown unchecked.
	 */
	private String getSetting(String name) {
		try {
			return String.valueOf(context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.get(name));
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Parsed answer of tokenVerify: respCode and respMsg are reached through methods, and the two
	 * uSdk fields directly.
	 */
	public static class TokenVerifyResponse {
		private int respCode;
		private String respMsg;
		public String uSdkUniqueKey;
		public String uSdkToken;

		/**
		 * Only respCode 0 counts as success; for example, {"respCode":1} gives false.
		 */
		public boolean isSuccess() {
			return respCode == 0;
		}

		public String getRespMsg() {
			return respMsg;
		}
	}
}
