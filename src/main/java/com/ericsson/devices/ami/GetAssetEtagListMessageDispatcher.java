/*
 * Fetches the ETag header of each asset in a colon-separated list by sending one HEAD request per
 * asset to the configured base URL plus "/" plus the uri. It acks with the eTags joined by colons
 * in input order. A failed request, including a non-200 status, is logged and leaves an empty
 * entry for that asset, so positions still line up with the input uris.
 */
package com.ericsson.devices.ami;

import com.tandbergtv.watchpoint.communication.Util;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GetAssetEtagListMessageDispatcher extends BaseA7MessageDispatcher {
	
	private static final String ASSET_URI_IDS = "assetUriIds";
	private static final String ETAGs = "eTagList";
	private static final String EMPTY = "";
	private static final String COLON = ":";
	
	public GetAssetEtagListMessageDispatcher(IDispatcherConfiguration conf, IDestination destination) {
		super(conf, destination);
	}

	@Override
	protected WorkflowMessage generateResponse(final WorkflowMessage request) {
		Util.validateRequired(request, new String[] {ASSET_URI_IDS});
		final String assetUris = Util.getStringValueTrimmed(request, ASSET_URI_IDS);
		// Whitespace around colons is dropped, so "a : b" gives ["a", "b"]; trailing empty entries
		// are discarded by split.
		final List<String> assetUriList = Arrays.asList(assetUris.split("\\s*" + COLON + "\\s*"));
		
		URL url = null;
		HttpURLConnection connection = null;
		List<String> eTagList = new ArrayList<>();
		for (final String assetUri : assetUriList) {
			try {
				final String urlString = (getConnectionString() + "/" + assetUri);
				url = new URL(urlString);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("HEAD");
		        connection.setRequestProperty("Content-Type", "application/xml");
				
		        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
		        	final String eTag = connection.getHeaderField("ETag");
		        	logger.debug("assetUri/ETag : " + assetUri + "/" + eTag);
		        	// The header may be absent and the value null; StringUtils.join renders a null
		        	// element as an empty segment.
		        	eTagList.add(eTag);
		        } else {
		        	throw new RuntimeException("Error while getting eTag for asset: " + urlString + ". Response code:" 
		        			+ connection.getResponseCode() + ". Error message: " + connection.getResponseMessage());
		        } 
			}catch (Exception e) {
				logger.error(e.getMessage(), e);
				eTagList.add(EMPTY);
			}
		}
		if (connection != null) {
			connection.disconnect();
		}
		final WorkflowMessage response = WorkflowMessageFactory.createAckMessage(request);
		String eTags = StringUtils.join(eTagList, COLON);
		// If every entry is empty the result becomes the empty string instead of bare colons:
		// three failures give "::" before this check and "" after.
		if (eTags.replaceAll(COLON, "").trim().isEmpty()) {
			eTags = EMPTY;
		}
		response.putValue(ETAGs, eTags);
		return response;
	}
	
}
