// Stand-in for the workflow engine's message interface: only what the plug-in calls.
package com.tandbergtv.workflow.message;

public interface IMessage {

	HTTPPayload getPayload();
}
