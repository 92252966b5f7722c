// Stand-in for the share and sign-in SDK's WeChat callback activity, which is not rebuilt here:
// a plain Activity that lets the app's WXEntryActivity run.
package com.umeng.weixin.callback;

import android.app.Activity;

public class WXCallbackActivity extends Activity {
}
