package com.pelrovo.agent.android.ruem.callback;

import java.io.InputStream;

/**
 * A listener for consuming streaming responses
 *
 */
interface StreamListener {

	/**
	 * Called with received data
	 */
	void onData(InputStream response);

	/**
	 * Called when processing is complete
	 */
	void onComplete();

	/**
	 * Called when an error occurs while processing the response
	 */
	void onError(Exception e, ConnectionSink connectionSink);
}
