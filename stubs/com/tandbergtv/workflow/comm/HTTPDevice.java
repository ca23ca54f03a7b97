// Stand-in for the workflow engine's HTTP destination: the URL of the asset metadata service.
package com.tandbergtv.workflow.comm;

public class HTTPDevice implements IDestination {

	private final String url;

	public HTTPDevice(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String toString() {
		return url;
	}
}
