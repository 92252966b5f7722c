// Stand-in for the APM agent's JSONArray wrapper: it writes the array it is handed, without timing it.
package com.networkbench.agent.impl.instrumentation;

import org.json.JSONArray;

public class NBSJSONArrayInstrumentation {
    public static String toString(JSONArray array) {
        return array.toString();
    }
}
