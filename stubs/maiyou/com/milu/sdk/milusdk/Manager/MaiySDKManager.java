/*
 * Stand-in for the MaiYou SDK (a sign-in and billing service that no registry serves), so that
 * the plug-in builds and runs: login is a dialog that asks for an account name and signs it, pay
 * is a dialog that answers unpaid unless a test calls setPaid(true), and the float view is a label.
 */
package com.milu.sdk.milusdk.Manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.milu.sdk.milusdk.interfaces.LoginErrorMsg;
import com.milu.sdk.milusdk.interfaces.LogincallBack;
import com.milu.sdk.milusdk.interfaces.OnLoginListener;
import com.milu.sdk.milusdk.interfaces.OnPaymentListener;
import com.milu.sdk.milusdk.interfaces.OnReportedDataListener;
import com.milu.sdk.milusdk.interfaces.PaymentCallbackInfo;
import com.milu.sdk.milusdk.interfaces.PaymentErrorMsg;
import com.milu.sdk.milusdk.interfaces.ReportedDataCallback;

import java.math.BigInteger;
import java.security.MessageDigest;

public class MaiySDKManager {
	private static MaiySDKManager instance;
	private static boolean paid;
	private TextView floatView;

	public static void init(Context context) {
		if (instance == null) {
			instance = new MaiySDKManager();
		}
	}

	public static MaiySDKManager getInstance(Context context) {
		return instance;
	}

	/** Only a test calls this: the stand-in's billing answers unpaid otherwise. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	public void showLogin(Activity activity, final OnLoginListener listener) {
		final EditText account = new EditText(activity);
		account.setId(android.R.id.edit);
		new AlertDialog.Builder(activity).setTitle("MaiYou login").setView(account)
				.setPositiveButton("Login", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LogincallBack callback = new LogincallBack();
						callback.altUsername = account.getText().toString();
						callback.logintime = System.currentTimeMillis() / 1000;
						callback.sign = md5(callback.altUsername + callback.logintime);
						listener.loginSuccess(callback);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.loginError(new LoginErrorMsg());
					}
				}).show();
	}

	public void showPay(Activity activity, String roleId, String money, String serverId, String productname,
			String productdesc, String attach, final OnPaymentListener listener) {
		new AlertDialog.Builder(activity).setTitle("MaiYou pay")
				.setMessage(productname + ", " + money + ", role " + roleId + ", server " + serverId)
				.setPositiveButton("Pay", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (paid) {
							listener.paymentSuccess(new PaymentCallbackInfo());
						} else {
							listener.paymentError(new PaymentErrorMsg());
						}
					}
				})
				.setNegativeButton("Close", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.paymentClose();
					}
				}).show();
	}

	public void setRoleDates(String roleId, String roleName, String roleLevel, String serverId, String serverName,
			OnReportedDataListener listener) {
		Log.i("MaiYou", "role " + roleId + ", " + roleName + ", level " + roleLevel
				+ ", server " + serverId + ", " + serverName);
		listener.reporteSuccess(new ReportedDataCallback());
	}

	public void showFloatView(Activity activity) {
		floatView = new TextView(activity);
		floatView.setText("MaiYou");
		activity.addContentView(floatView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void recycle() {
		if (floatView != null && floatView.getParent() != null) {
			((ViewGroup) floatView.getParent()).removeView(floatView);
		}
		instance = null;
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
