/* Part of the MaiYou SDK stand-in (stubs/maiyou): not the real SDK. */
package com.milu.sdk.milusdk.interfaces;

public interface OnLoginListener {
	void loginSuccess(LogincallBack logincallback);

	void loginError(LoginErrorMsg loginerrormsg);
}
