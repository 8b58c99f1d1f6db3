/*
 * Runnable that posts one crash as JSON to the configured crash host. Only on an HTTP 200 reply
 * does it delete the crash from the reporter's store and clear the trace machine's activity
 * history. Any other outcome leaves the crash stored.
 */
package com.blueware.agent.android.crashes;

import com.blueware.agent.android.PerformanceConfiguration;
import com.blueware.agent.android.harvest.Crash;
import com.blueware.agent.android.tracing.TraceMachine;
import com.pelrovo.agent.android.core.sender.http.HttpClient;
import com.pelrovo.agent.android.core.sender.http.HttpResponse;

import java.net.HttpURLConnection;

class CrashUploader implements Runnable {
    final CrashReporter reporter;
    private final Crash crash;

    CrashUploader(CrashReporter self, Crash crash) {
        reporter = self;
        this.crash = crash;
    }

    @Override
    public void run() {
        // A null crash sends nothing and touches neither the store nor the trace history.
        if (crash == null)
            return;
        PerformanceConfiguration perfConf = PerformanceConfiguration.getInstance();
        // The URL is the scheme chosen by the SSL setting, then the configured crash host, then
        // the fixed path /mobile/android_crash.
        String crashUrl = perfConf.getUseSSL() ? "https://" : "http://";
        crashUrl = crashUrl + perfConf.getCrashHost() + "/mobile/android_crash";
        HttpResponse response = HttpClient.send(crashUrl, crash.toJsonString(), false);

        // Only status 200 counts as success; any other code, including other 2xx codes, takes the
        // error branch.
        if (response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
            CrashReporter.getLog(reporter).info("Crash " + crash.getUuid().toString() + " successfully submitted .");
            CrashReporter.getCrashStore(reporter).delete(crash);
            TraceMachine.clearActivityHistory();

        } else {
            // A null response logs nothing at all, and in both failure cases the crash stays in
            // the store.
            if (response != null)
                CrashReporter.getLog(reporter).error("Something went wrong while submitting a crash (will try again later) " +
                        "- Response code " + response.getResponseCode() + " url:" + crashUrl);
        }
    }
}
