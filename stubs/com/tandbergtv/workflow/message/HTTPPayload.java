// Stand-in for the workflow engine's HTTP payload: the text that a message carries.
package com.tandbergtv.workflow.message;

public class HTTPPayload {

	private final String content;

	public HTTPPayload(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
