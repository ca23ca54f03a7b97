// Stand-in for the workflow engine's HTTP message: a message that holds one HTTP payload.
package com.tandbergtv.workflow.message;

public class HTTPMessage implements IMessage {

	private final HTTPPayload payload;

	public HTTPMessage(HTTPPayload payload) {
		this.payload = payload;
	}

	@Override
	public HTTPPayload getPayload() {
		return payload;
	}
}
