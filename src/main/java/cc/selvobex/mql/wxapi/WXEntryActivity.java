/*
 * Forwards the WeChat SDK callback flow to the Umeng callback activity, adding NetworkBench
 * tracing around it. Each lifecycle hook reports the activity's class name to the agent before the
 * superclass runs its own handling.
 */
package cc.selvobex.mql.wxapi;

import android.os.Bundle;

import com.networkbench.agent.impl.api.v2.TraceFieldInterface;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.umeng.weixin.callback.WXCallbackActivity;

@NBSInstrumented
public class WXEntryActivity extends WXCallbackActivity implements TraceFieldInterface {

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        NBSEventTraceEngine.onPostCreateEvent(this.getClass().getName());
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onPostResume() {
        NBSEventTraceEngine.onPostResumeEvent(this.getClass().getName());
        super.onPostResume();
    }

    /**
     * Start and stop go to the application state monitor, so the agent can track when the app
     * moves between foreground and background.
     */
    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
