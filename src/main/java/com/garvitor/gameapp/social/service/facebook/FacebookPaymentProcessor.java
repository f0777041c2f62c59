/*
 * Receives payment outcomes from the realtime-updates handler, keyed by request id.
 */
package com.garvitor.gameapp.social.service.facebook;

public interface FacebookPaymentProcessor {
	
	void fulfillPayment(int requestId, long orderId, boolean test);
    void chargeback(int requestId);

}
