/* Stand-in of the host platform: a workflow plug-in, notified as the process moves on. */
package kd.bos.workflow.engine.extitf;

import kd.bos.workflow.api.AgentExecution;

public interface IWorkflowPlugin {
    default void notify(AgentExecution execution) {
    }
}
