/*
 * Plays one scripted session against MaiYouSDKPlugin, with Robolectric as the host and a
 * VerifyServer on port 18090. It reports game info, logs in as player1, pays and exits, and prints
 * each result the listener gets instead of asserting anything. Each dialog is driven by clicking a
 * button on the latest dialog and then running the main looper's queued tasks.
 */
package com.zenvoza.usdk.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.zenvoza.usdk.api.GameInfo;
import com.zenvoza.usdk.api.IExitGameListener;
import com.zenvoza.usdk.api.ISDKListener;
import com.zenvoza.usdk.api.PayParams;
import com.zenvoza.usdk.api.UserInfo;
import com.zenvoza.usdk.stub.VerifyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays the game's part, with Robolectric as the Android host: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	/**
	 * Volatile because a listener call may come from another thread while the test thread polls
	 * it. Both login callbacks set it, so the wait ends on failure as well as on success.
	 */
	private volatile boolean loggedIn;

	/**
	 * The idle call runs the tasks queued on the main looper, such as those the click posted,
	 * before the test goes on.
	 */
	private static void click(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void play() throws Exception {
		HttpServer server = VerifyServer.start(18090);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MaiYouSDKPlugin plugin = new MaiYouSDKPlugin(activity);
		plugin.setSDKListener(new ISDKListener() {
			public void onLoginSuccess(UserInfo user) {
				System.out.println("onLoginSuccess userId=" + user.getUserId() + " token=" + user.getToken());
				loggedIn = true;
			}

			public void onLoginFailed(String msg) {
				System.out.println("onLoginFailed " + msg);
				loggedIn = true;
			}

			public void onPaySuccess() {
				System.out.println("onPaySuccess");
			}

			public void onPayFailed(String msg) {
				System.out.println("onPayFailed " + msg);
			}

			public void onPayCancel() {
				System.out.println("onPayCancel");
			}
		});
		plugin.onCreate(activity);
		plugin.onSubmitGameInfo(new GameInfo("3", "Server 3", "role42", "Hero", "10"));

		plugin.login(activity);
		((EditText) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.edit)).setText("player1");
		click(DialogInterface.BUTTON_POSITIVE);
		// Waits up to 500 × 10 ms, about 5 s, for either login callback.
		for (int i = 0; i < 500 && !loggedIn; i++) {
			Thread.sleep(10);
		}
		// Runs the main-thread work queued after the login result so that it completes before pay
		// starts.
		shadowOf(Looper.getMainLooper()).idle();

		plugin.pay(activity, new PayParams("{\"money\":\"6\",\"productname\":\"60 gems\",\"productdesc\":\"gems\",\"attach\":\"order-1\"}"));
		click(DialogInterface.BUTTON_POSITIVE);

		plugin.exit(activity, null, new IExitGameListener() {
			public void onSdkExit() {
				System.out.println("onSdkExit");
			}
		});
		click(DialogInterface.BUTTON_POSITIVE);
		plugin.onDestroy(activity);
		// stop(0) closes at once, which frees port 18090 for the next server.
		server.stop(0);
	}
}
