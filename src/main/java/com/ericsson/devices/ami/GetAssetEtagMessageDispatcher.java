/*
 * Fetches the ETag header of one asset with a HEAD request to the configured base URL plus "/"
 * plus the asset uri, and acks with it under eTag. A non-200 status or a connection failure
 * becomes a RuntimeException, and the connection is disconnected in every case.
 */
package com.ericsson.devices.ami;

import com.tandbergtv.watchpoint.communication.Util;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;

import java.net.HttpURLConnection;
import java.net.URL;

public class GetAssetEtagMessageDispatcher extends BaseA7MessageDispatcher {
	
	private static String ASSET_URI = "assetUri";
	private static String ETAG = "eTag";
	
	public GetAssetEtagMessageDispatcher(IDispatcherConfiguration conf, IDestination destination) {
		super(conf, destination);
	}

	@Override
	protected WorkflowMessage generateResponse(final WorkflowMessage request) {
		Util.validateRequired(request, new String[] {ASSET_URI});
		final String assetUri = Util.getStringValueTrimmed(request, ASSET_URI);
		HttpURLConnection connection = null;
		try {
			final String urlString = (getConnectionString() + "/" + assetUri);
			final URL url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("HEAD");
	        connection.setRequestProperty("Content-Type", "application/xml");
			// Reading a header sends the request, so the eTag is read before the status is
			// checked; it is null when the server sends no ETag header.
			final String eTag =  connection.getHeaderField("ETag");
	        logger.debug("ETag : " + eTag);
	        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
	        	final String errorMessage = "Error while getting eTag for asset: " + urlString + " ."
					+ "Response code: " + connection.getResponseCode() + ", Error message: " + connection.getResponseMessage();
	        	throw new RuntimeException(errorMessage);
	        }
	    final WorkflowMessage response = WorkflowMessageFactory.createAckMessage(request);
	    logger.debug(assetUri + " : " + eTag);
			response.putValue(ETAG, eTag);
			return response;
		} catch(Exception e) {
			// The RuntimeException from the status check is wrapped again here, so callers find it
			// as the cause.
			throw new RuntimeException(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
}
