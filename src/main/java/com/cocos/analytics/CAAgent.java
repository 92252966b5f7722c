package com.cocos.analytics;

import android.content.Context;

/**
 * The analytics SDK's entry point. One shared instance holds the app's Context, which the SDK's
 * classes (the event store among them) need before they can work.
 */
public final class CAAgent {
    private static final CAAgent instance = new CAAgent();
    private Context context = null;

    public static CAAgent sharedInstance() {
        return instance;
    }

    /**
     * Keeps whatever Context it is given, null included; a later call replaces the earlier one.
     */
    public void init(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
