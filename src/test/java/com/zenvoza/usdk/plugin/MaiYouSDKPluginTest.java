/*
 * Tests MaiYouSDKPlugin against the MaiYou SDK classes under Robolectric, with a fresh
 * VerifyServer on port 18090 for each test. A listener writes each result into calls as a short
 * string and keeps the logged-in user. Tests drive the SDK's dialogs through ShadowAlertDialog and
 * run the main looper by hand, so their checks follow an idle call. The tests cover login success
 * and failure, the float view, a login before onCreate, the pay outcomes, game-info reporting and
 * exit.
 */
package com.zenvoza.usdk.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.milu.sdk.milusdk.Manager.MaiySDKManager;
import com.sun.net.httpserver.HttpServer;
import com.zenvoza.usdk.api.GameInfo;
import com.zenvoza.usdk.api.IExitGameListener;
import com.zenvoza.usdk.api.ISDKListener;
import com.zenvoza.usdk.api.PayParams;
import com.zenvoza.usdk.api.UserInfo;
import com.zenvoza.usdk.stub.VerifyServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MaiYouSDKPluginTest {
	/**
	 * Thread-safe because callbacks may arrive from a worker thread while the test thread reads
	 * the list. Entries keep the order of the callbacks, which pay tests compare as text, for
	 * example "[payFailed, paySuccess, payCancel]". payFailed records no message.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<String>();
	private volatile UserInfo user;
	private Activity activity;
	private MaiYouSDKPlugin plugin;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		server = VerifyServer.start(18090);
		// paid is static in MaiySDKManager, so it is reset here; otherwise setPaid(true) in one
		// test would carry over into later ones.
		MaiySDKManager.setPaid(false);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		plugin = new MaiYouSDKPlugin(activity);
		plugin.setSDKListener(new ISDKListener() {
			public void onLoginSuccess(UserInfo info) {
				user = info;
				calls.add("loginSuccess");
			}

			public void onLoginFailed(String msg) {
				calls.add("loginFailed " + msg);
			}

			public void onPaySuccess() {
				calls.add("paySuccess");
			}

			public void onPayFailed(String msg) {
				calls.add("payFailed");
			}

			public void onPayCancel() {
				calls.add("payCancel");
			}
		});
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * ShadowAlertDialog.getLatestDialog gives null when no dialog has been shown, which
	 * loginBeforeCreateWaits2000Ms checks.
	 */
	private AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private void click(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Logs in as name through the SDK's dialog, then runs the main looper until the worker thread's
	 * result reaches the listener and, after a success, the float view shows.
	 */
	private String loginAs(String name) throws InterruptedException {
		plugin.login(activity);
		((EditText) dialog().findViewById(android.R.id.edit)).setText(name);
		click(DialogInterface.BUTTON_POSITIVE);
		// Polls while no callback has arrived, or while login succeeded but the float view is
		// still missing, for at most 500 × 10 ms. After a failure user stays null, so the loop
		// stops at the first recorded call.
		for (int i = 0; i < 500 && (calls.isEmpty() || user != null && findFloatView() == null); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Returns the first recorded call, so a test clears calls before it logs in again.
		return calls.isEmpty() ? null : calls.get(0);
	}

	/**
	 * The float view is found as the first TextView among the activity content's children.
	 */
	private TextView findFloatView() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof TextView) {
				return (TextView) content.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Expects the login dialog right away when onCreate came before login.
	 */
	@Test
	public void initOpensLoginAtOnce() {
		plugin.onCreate(activity);
		plugin.login(activity);
		assertNotNull(dialog().findViewById(android.R.id.edit));
	}

	@Test
	public void loginReachesGameAsVerifiedUser() throws Exception {
		plugin.onCreate(activity);
		assertEquals("loginSuccess", loginAs("alice"));
		// Expects the channel id 1001, an underscore and the typed name, as createUSDKUserId
		// builds them.
		assertEquals("1001_alice", user.getUserId());
		assertFalse(user.getToken().isEmpty());
		assertSame(user, plugin.getCurrentUser());
		assertEquals("MaiYou", findFloatView().getText().toString());
	}

	@Test
	public void destroyRemovesFloatView() throws Exception {
		plugin.onCreate(activity);
		loginAs("alice");
		assertNotNull(findFloatView());
		plugin.onDestroy(activity);
		assertNull(findFloatView());
	}

	@Test
	public void loginFailures() throws Exception {
		plugin.onCreate(activity);
		// An empty name makes VerifyServer answer respCode 1 with "username is empty". The test
		// expects that text both in the listener call and in the toast.
		assertEquals("loginFailed username is empty", loginAs(""));
		assertEquals("username is empty", ShadowToast.getTextOfLatestToast());

		calls.clear();
		plugin.login(activity);
		// Cancel in the login dialog is expected to report the fixed cancel message.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("loginFailed 登录失败...", calls.get(0));

		calls.clear();
		// With the server stopped, the verify request cannot connect. The test expects a different
		// failure message and no current user.
		server.stop(0);
		assertEquals("loginFailed 登录失败.", loginAs("alice"));
		assertNull(plugin.getCurrentUser());
	}

	@Test
	public void loginBeforeCreateWaits2000Ms() {
		plugin.login(activity);
		assertNull(ShadowAlertDialog.getLatestDialog());
		// Checks the edge of the 2000 ms delay: no dialog after 1999 ms, and a dialog one
		// millisecond later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
		assertNull(ShadowAlertDialog.getLatestDialog());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertNotNull(dialog().findViewById(android.R.id.edit));
	}

	@Test
	public void payShowsRoleAndServerAndReportsEachAnswer() {
		plugin.onCreate(activity);
		plugin.onSubmitGameInfo(new GameInfo("7", "S7", "r9", "Rn", "5"));
		PayParams params = new PayParams("{\"money\":\"6\",\"productname\":\"gems\"}");
		plugin.pay(activity, params);
		String message = shadowOf(dialog()).getMessage().toString();
		// Expects the pay dialog to show the roleId and serverId from the last submitted GameInfo.
		assertTrue(message, message.contains("role r9") && message.contains("server 7"));
		// The first Pay is answered unpaid and reported as payFailed. After setPaid(true), Pay
		// gives paySuccess, and Close gives payCancel.
		click(DialogInterface.BUTTON_POSITIVE);
		MaiySDKManager.setPaid(true);
		plugin.pay(activity, params);
		click(DialogInterface.BUTTON_POSITIVE);
		plugin.pay(activity, params);
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("[payFailed, paySuccess, payCancel]", calls.toString());
	}

	@Test
	public void payWithoutJsonFailsWithoutSdk() {
		plugin.onCreate(activity);
		plugin.pay(activity, new PayParams(""));
		plugin.pay(activity, new PayParams("not json"));
		// Expects an empty or non-JSON serverPayData to fail without any pay dialog being shown.
		assertNull(ShadowAlertDialog.getLatestDialog());
		assertEquals("[payFailed, payFailed]", calls.toString());
	}

	@Test
	public void gameInfoKeepsValuesAndReportsThem() {
		plugin.onCreate(activity);
		plugin.onSubmitGameInfo(new GameInfo("7", "S7", "r9", "Rn", "5"));
		// After a second GameInfo with empty role fields, the test expects the last line that
		// MaiYou logged to still carry the first GameInfo's values.
		plugin.onSubmitGameInfo(new GameInfo("s1", "", "", "", "x"));
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MaiYou");
		assertEquals("role r9, Rn, level 5, server 7, S7", logs.get(logs.size() - 1).msg);
	}

	@Test
	public void exitConfirmFinishesAndTellsGame() {
		final List<String> exits = new ArrayList<String>();
		IExitGameListener listener = new IExitGameListener() {
			public void onSdkExit() {
				exits.add("exit");
			}
		};
		plugin.onCreate(activity);
		plugin.exit(activity, null, listener);
		// Cancel must leave the activity running and skip onSdkExit. Confirm must finish the
		// activity and call onSdkExit exactly once.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		assertTrue(exits.isEmpty());
		plugin.exit(activity, null, listener);
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertEquals(1, exits.size());
	}
}
