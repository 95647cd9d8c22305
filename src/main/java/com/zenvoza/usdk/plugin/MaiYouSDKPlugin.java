/*
 * Connects the plugin's generic calls to MaiySDKManager: it initializes the manager, shows its
 * login screen, verifies the returned login on a background thread and reports results through the
 * inherited notify methods. The isInited flag and the sdkmanager field are set by onCreate or
 * doSDKInit, and login, pay, onSubmitGameInfo and onDestroy use the manager afterwards. The role
 * and server values start at defaults until onSubmitGameInfo replaces them; pay and the role
 * report then reuse them. exit asks for confirmation, then releases the manager, finishes
 * activities, notifies the listener and kills the process.
 */
package com.zenvoza.usdk.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

import com.zenvoza.usdk.api.GameInfo;
import com.zenvoza.usdk.api.IExitGameListener;
import com.zenvoza.usdk.api.PayParams;
import com.zenvoza.usdk.api.UserInfo;
import com.zenvoza.usdk.bridge.AbsSDKPlugin;
import com.milu.sdk.milusdk.Manager.MaiySDKManager;
import com.milu.sdk.milusdk.interfaces.LoginErrorMsg;
import com.milu.sdk.milusdk.interfaces.LogincallBack;
import com.milu.sdk.milusdk.interfaces.OnLoginListener;
import com.milu.sdk.milusdk.interfaces.OnPaymentListener;
import com.milu.sdk.milusdk.interfaces.OnReportedDataListener;
import com.milu.sdk.milusdk.interfaces.PaymentCallbackInfo;
import com.milu.sdk.milusdk.interfaces.PaymentErrorMsg;
import com.milu.sdk.milusdk.interfaces.ReporteErrorMsg;
import com.milu.sdk.milusdk.interfaces.ReportedDataCallback;

import java.util.Hashtable;

import org.json.JSONObject;

public class MaiYouSDKPlugin extends AbsSDKPlugin {
	/**
	 * Set true once MaiySDKManager.init has run, in onCreate or lazily in doSDKInit; it decides
	 * whether login must initialize first and whether recycle is called.
	 */
	private boolean isInited;
	public MaiySDKManager sdkmanager;
	/**
	 * Defaults used until onSubmitGameInfo supplies real values; pay sends serverId as text and
	 * roleId as the paying role.
	 */
	private int serverId = 1;
	private int roleLevel = 1;
	private String roleName = "1";
	private String roleId = "1";
	private String serverName = "1";
	
	public MaiYouSDKPlugin(Context context) {
		super(context);
	}
	
	@Override
	public void onCreate(Activity activity) {
		super.onCreate(activity);
		MaiySDKManager.init(activity);
		sdkmanager = MaiySDKManager.getInstance(activity);
		isInited = true;
		Log.i("cgxsdk", "isInited = " + isInited);
	}
	
	@Override
	public void login(final Activity activity) {
		// If onCreate has not initialized the manager, initialization happens here and the login
		// follows after a delay.
		if (isInited) {
			doSDKLogin(activity);
		} else {
			doSDKInit(activity);
		}
	}

	@Override
	public void onApplicationCreate(Application application) {
	}

	@Override
	public void pay(Activity activity, PayParams payParams) {
		//Json{ money, productname, productdesc, attach }
		String serverPayData = payParams.getServerPayData();
		// The server pay data must be a JSON object; missing keys become empty strings instead of
		// failing, so {"money":"6"} leaves productname, productdesc and attach empty.
		if (!TextUtils.isEmpty(serverPayData)) {
			try {
				JSONObject json = new JSONObject(serverPayData);
				final String money = json.optString("money", "");
				final String productname = json.optString("productname", "");
				String productdesc = json.optString("productdesc", "");
				String attach = json.optString("attach", "");
				// Closing the pay screen is reported as a cancel, not as a failure.
				sdkmanager.showPay(activity, roleId, money, serverId + "", productname, productdesc, attach, new OnPaymentListener() {
					@Override
					public void paymentSuccess(PaymentCallbackInfo paymentCallbackInfo) {
						// 支付成功回调
						notifyPaySuccess();
					}
					@Override
					public void paymentError(PaymentErrorMsg paymentErrorMsg) {
						// 支付失败回调
						notifyPayFailed("支付失败.");
					}
					@Override
					public void paymentClose() {
						// 支付界面关闭的回调
						notifyPayCancel();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				// A JSON parse error or an exception from showPay is reported as a failure; the
				// number of trailing dots tells the three failure paths apart.
				notifyPayFailed("支付失败..");
			}
		} else {
			notifyPayFailed("支付失败...");
		}
	}

	@Override
	public void onSubmitGameInfo(GameInfo gameInfo) {
		try {
			// A non-numeric or null server id keeps the previous serverId instead of aborting the
			// submission; the role level below is handled the same way.
			serverId = Integer.valueOf(gameInfo.getServerId());
		} catch (Exception e) {
		}
		try {
			roleLevel = Integer.valueOf(gameInfo.getRoleLevel());
		} catch (Exception e) {
		}
		roleId = TextUtils.isEmpty(gameInfo.getRoleId()) ? roleId : gameInfo.getRoleId();
		// An empty new name keeps the old one, and if that is empty too the role id stands in: no
		// new name, old name "" and roleId "42" give "42". The server name falls back the same way
		// to serverId as text.
		roleName = TextUtils.isEmpty(gameInfo.getRoldName()) ? 
				(TextUtils.isEmpty(roleName) ? roleId : roleName) : gameInfo.getRoldName();
		serverName = TextUtils.isEmpty(gameInfo.getServerName()) ? 
				(TextUtils.isEmpty(serverName) ? (serverId + "") : serverName) : gameInfo.getServerName();
		
		Log.i("cgxsdk", 
				"roleid=" + roleId + ",serverid=" + serverId + 
				",rolename=" + roleName + 
				",servername=" + serverName);
		
		// Both report callbacks are empty, so a failed report changes no login or payment state.
		sdkmanager.setRoleDates(roleId, roleName, roleLevel + "",
                serverId + "", serverName, new OnReportedDataListener() {

                    @Override
                    public void reporteSuccess(ReportedDataCallback reportedDataCallback) {
                        // 上报数据成功回调
                    }

                    @Override
                    public void reporteError(ReporteErrorMsg reporteErrorMsg) {
                        // 上报数据失败回调
                    }
                });
	}

	@Override
	public void onDestroy(Activity activity) {
		super.onDestroy(activity);
		// recycle runs only when the manager was created; the exit confirm button checks the same
		// flag.
		if (isInited) {
			sdkmanager.recycle();
		}
	}

	@Override
	public void exit(final Activity activity, GameInfo gameInfo, final IExitGameListener listener) {
		AlertDialog dlg = new AlertDialog.Builder(activity).create();
		dlg.setTitle("是否确定退出游戏？");
		// The manager is recycled and the activities are finished before the listener is told, and
		// killProcess comes last.
		dlg.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (isInited) {
					sdkmanager.recycle();
				}
				finishAllActivitys();
				if (listener != null) {
					listener.onSdkExit();
				}
				killProcess();
			}
		});
		dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dlg.show();
	}
	
	
	
	private void doSDKInit(final Activity activity) {
		MaiySDKManager.init(activity);
		sdkmanager = MaiySDKManager.getInstance(activity);
		isInited = true;
		// Login is posted to the UI thread 2000 ms after initialization instead of being called
		// straight away.
		runOnUiThreadDelayed(new Runnable() {
			@Override
			public void run() {
				doSDKLogin(activity);
			}
		}, 2000);
	}
	
	private void doSDKLogin(final Activity activity) {
		sdkmanager.showLogin(activity, new OnLoginListener() {
			@Override
			public void loginSuccess(LogincallBack logincallback) {
				// 登录成功回调
				Log.i("cgxsdk", "username = " + logincallback.altUsername + 
						", logintime = " + logincallback.logintime);
				try {
					// If starting the check throws, it is reported as a login failure.
					tokenCheck(activity, logincallback.altUsername, logincallback.logintime, logincallback.sign);
				} catch (Exception e) {
					e.printStackTrace();
					notifyLoginFailed("登录失败：服务器异常...");
				}
			}

			@Override
			public void loginError(LoginErrorMsg loginerrormsg) {
				// 登录失败回调
				notifyLoginFailed("登录失败...");
			}
		});
	}
	
	/**
	 * Verifies the login on a background thread and reports the result.
	 */
	private void tokenCheck(final Activity activity, final String username, final long logintime, final String sign) {
		// Verification runs off the UI thread. The float view and the failure message are posted
		// back with runOnUiThread, while success and the null-response failure are notified from
		// this worker thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String userId = createUSDKUserId(username);
					// For the username "user0001" the user id is replaced by a fixed literal
					// prefix joined to the name with an underscore.
					if ("user0001".equals(username)) {
						userId = "100000011873" + "_" + username;
					}
					Hashtable<String, String> param = new Hashtable<String, String>();
					param.put("username", username);
					param.put("logintime", logintime + "");
					// The sign is left out of the request when the callback supplied none.
					if (sign != null) {
						param.put("sign", sign);
					}
					TokenVerifyResponse response = tokenVerify(activity, userId, param);
					if (response != null) {
						if (response.isSuccess()) {
							UserInfo user;
							// The server's unique key, when present, takes precedence over the
							// locally built user id; the token comes from the response either way.
							if (TextUtils.isEmpty(response.uSdkUniqueKey)) {
								user = new UserInfo(userId, response.uSdkToken);
							} else {
								user = new UserInfo(response.uSdkUniqueKey, response.uSdkToken);
							}
							// The current user is stored before success is notified, so code
							// reacting to notifyLoginSuccess can read it.
							setCurrentUser(user);
							notifyLoginSuccess(user);
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// 悬浮窗
									sdkmanager.showFloatView(activity);
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									showMsg(response.getRespMsg());
									notifyLoginFailed(response.getRespMsg());
								}
							});
						}
					} else {
						notifyLoginFailed("登录失败.");
					}
				} catch (Exception e) {
					e.printStackTrace();
					notifyLoginFailed("登录失败.");
				}
			}
		}).start();
	}
}
