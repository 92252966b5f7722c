// Stand-in for the APM agent's shared application state monitor: it records each activity that
// starts or stops through android.util.Log, and sends nothing to a server.
package com.networkbench.agent.impl.background;

import android.util.Log;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class NBSApplicationStateMonitor {
    private static final NBSApplicationStateMonitor instance = new NBSApplicationStateMonitor();

    public static NBSApplicationStateMonitor getInstance() {
        return instance;
    }

    public void activityStarted(String name) {
        Log.i(NBSEventTraceEngine.TAG, "onStart " + name);
    }

    public void activityStopped(String name) {
        Log.i(NBSEventTraceEngine.TAG, "onStop " + name);
    }
}
