/* Stand-in of the host platform: a workflow's execution as a workflow plug-in sees it. */
package kd.bos.workflow.api;

import java.util.HashMap;
import java.util.Map;

public class AgentExecution {
    private final String businessKey;
    private final Map<String, Object> variables = new HashMap<>();

    /** The execution of the bill with that id, with the process variables given. */
    public AgentExecution(String businessKey, Map<String, Object> variables) {
        this.businessKey = businessKey;
        this.variables.putAll(variables);
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public Object getVariable(String name) {
        return variables.get(name);
    }
}
