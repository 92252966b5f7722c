// Stand-in for the APM agent's activity trace engine: it records each event with the name it is
// given through android.util.Log, and sends nothing to a server.
package com.networkbench.agent.impl.instrumentation;

import android.util.Log;

public class NBSEventTraceEngine {
    public static final String TAG = "NBSAgent";

    public static void onPostCreateEvent(String name) {
        Log.i(TAG, "onPostCreate " + name);
    }

    public static void onPostResumeEvent(String name) {
        Log.i(TAG, "onPostResume " + name);
    }
}
