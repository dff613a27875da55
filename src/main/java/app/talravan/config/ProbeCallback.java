/*
 * Callback receiving a probe request's outcome: its response, or the exception.
 */
package app.talravan.config;

import app.net.queue.NetResponse;
import app.net.queue.ProbeRequest;

public interface ProbeCallback {

	void onSuccess(ProbeRequest request, NetResponse response);

	void onFailure(ProbeRequest request, Exception e);
}
