// Stand-in for the workflow engine's message factory: the answers to a request.
package com.tandbergtv.workflow.message;

public class WorkflowMessageFactory {

	public static WorkflowMessage createAckMessage(WorkflowMessage request) {
		return new WorkflowMessage("ACK");
	}

	public static WorkflowMessage createNackMessage(WorkflowMessage request) {
		return new WorkflowMessage("NACK");
	}
}
