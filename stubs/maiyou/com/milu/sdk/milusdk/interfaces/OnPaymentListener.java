/* Part of the MaiYou SDK stand-in (stubs/maiyou): not the real SDK. */
package com.milu.sdk.milusdk.interfaces;

public interface OnPaymentListener {
	void paymentSuccess(PaymentCallbackInfo paymentCallbackInfo);

	void paymentError(PaymentErrorMsg paymentErrorMsg);

	void paymentClose();
}
