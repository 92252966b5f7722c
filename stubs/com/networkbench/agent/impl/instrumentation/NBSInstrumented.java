// Stand-in for the APM agent's marker on classes that its build step instruments; no registry
// serves the agent.
package com.networkbench.agent.impl.instrumentation;

public @interface NBSInstrumented {
}
