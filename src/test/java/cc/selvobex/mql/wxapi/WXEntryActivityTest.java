/*
 * Checks that the app's manifest resolves an explicit intent to an exported WXEntryActivity in the
 * app's package. It then runs that activity through setup, pause and stop, and compares the
 * lifecycle lines it logs under the NBSAgent tag, in order.
 */
package cc.selvobex.mql.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private static final String NAME = "cc.selvobex.mql.wxapi.WXEntryActivity";

    @Test
    public void startsFromManifestAndReportsLifecycle() {
        Intent intent = new Intent().setClassName("cc.selvobex.mql", NAME)
                .putExtra("_wxapi_command_type", 2)
                .putExtra("_wxapi_baseresp_errcode", 0);
        // If the manifest lacks the activity, the result is null and the next line fails with a
        // NullPointerException rather than an assertion.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals("cc.selvobex.mql", info.activityInfo.packageName);
        assertEquals(NAME, info.activityInfo.name);
        assertTrue(info.activityInfo.exported);

        // Clearing the log first keeps only the lines from this run.
        ShadowLog.clear();
        Robolectric.buildActivity(WXEntryActivity.class, intent).setup().pause().stop();

        List<String> reports = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NBSAgent")) {
            reports.add(item.msg);
        }
        // Pausing adds no report, and the four reports must come in exactly this order.
        assertEquals(List.of("onStart " + NAME, "onPostCreate " + NAME, "onPostResume " + NAME, "onStop " + NAME),
                reports);
    }
}
