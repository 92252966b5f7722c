// Stand-in for the APM agent's interface of traced activities: the bare type that the code names.
package com.networkbench.agent.impl.api.v2;

public interface TraceFieldInterface {
}
