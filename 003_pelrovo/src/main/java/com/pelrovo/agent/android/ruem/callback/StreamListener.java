package com.pelrovo.agent.android.ruem.callback;

import java.io.InputStream;

/**
 * A listener for consuming streaming responses
 *
 */
interface StreamListener {

	/**
	 * Called when the response is first read
	 */
	void onStreamStarted();

	/**
	 * Called when processing is complete
	 */
	void onStreamClosed(InputStream response);

	/**
	 * Called when an error occurs while processing the response
	 */
	void onStreamError(Exception e, ConnectionSink connectionSink);
}
