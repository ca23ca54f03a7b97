/*
 * Deletes assets on the A7 service with one HTTP DELETE per asset URI, sending the eTag at the
 * same position as an If-Match header when it is non-empty. generateResponse checks and splits
 * both colon-separated parameters and rejects mismatched counts before any request is made.
 * handleDeleteAssets then tries every pair without stopping at failures and throws one
 * RuntimeException listing them all. The base send turns that exception into a NACK; full success
 * gives an ACK with responseCode 200.
 */
package com.ericsson.devices.ami;

import com.tandbergtv.watchpoint.communication.Util;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dispatcher to batch delete assets 
 *
 */
public class BatchDeleteAssetsMessageDispatcher extends BaseA7MessageDispatcher {

	private final static String DELIMITER = ":";
	private static final String ASSET_URIS = "assetUris";
	private static final String ASSET_ETAGS = "assetEtags";

	/**
	 * Output parameter; on success it is always 200, whatever per-asset codes were returned.
	 */
	private static final String RESPONSE_CODE = "responseCode";
	
	/**
	 * @param conf - dispatcher configuration
	 * @param dest - connection details to get to the A7 service endpoint
	 */
	public BatchDeleteAssetsMessageDispatcher(IDispatcherConfiguration conf,
			IDestination dest) {
		super(conf, dest);
	}

	@Override
	protected WorkflowMessage generateResponse (WorkflowMessage request) {
		
		Util.validateRequired(request, new String[] { ASSET_URIS, ASSET_ETAGS });
		String assetUris = Util.getStringValueTrimmed(request, ASSET_URIS);
		// Limit -1 keeps trailing empty entries, so "a:b:" gives three URIs, the last empty, whose
		// request URL is the destination followed by "/".
		List<String> assetUriList = Arrays.asList(assetUris.split(DELIMITER, -1));
		String assetEtags = Util.getStringValueTrimmed(request, ASSET_ETAGS);
		List<String> assetEtagList = Arrays.asList(assetEtags.split(DELIMITER, -1));
		
		logger.debug("assetUriList: " + assetUriList);
		logger.debug("assetEtagList: " + assetEtagList);
		
		if (assetUriList != null && !assetUriList.isEmpty() && assetEtagList != null && !assetEtagList.isEmpty()) {
			// Example: three URIs with two eTags fail here, before any asset is deleted.
			if(assetUriList.size() != assetEtagList.size()) {
				String msg = "assetUriList size: " + assetUriList.size() + " does not Match assetEtagList size: " + assetEtagList.size();
				logger.error(msg);
				throw new RuntimeException(msg);
			}
		} else {
			String msg = "invalid input param(s), please check.";
			logger.error(msg) ;
			throw new RuntimeException(msg);
		}

		try {
			handleDeleteAssets(request, assetUriList, assetEtagList);
		} catch (Exception e) {
			// The message is kept so that the NACK text built by send lists the failed assets.
			throw new RuntimeException(e.getMessage(), e);
		}
		WorkflowMessage response = WorkflowMessageFactory.createAckMessage(request);
		response.putValue(RESPONSE_CODE, HttpURLConnection.HTTP_OK);
		return response;
	}
	
	
	
	/**
	 * Each pair is processed even after a failure, so earlier deletes stay done when a later one
	 * fails. Failed URIs are keyed in a map, so a repeated URI appears once there although
	 * errorMsg keeps every message.
	 */
	protected void handleDeleteAssets(WorkflowMessage request, List<String> assetUriList, List<String> assetEtagList) {
		
		boolean isBatchDeleteFailed = false;
		Map<String, String> failedAssetUriEtagMap = new HashMap<String, String>();
		StringBuilder errorMsg = new StringBuilder(); 
		HttpURLConnection connection = null;
		for (int i=0; i< assetUriList.size() ; i++) {
			String assetUri = assetUriList.get(i);
			String assetEtag = assetEtagList.get(i);
			try {
			
				logger.debug("handleDeleteAssets: assetEtag:  " + assetEtag + " assetUri : " + assetUri);
				
				// The URL is built from the destination's string form plus the raw URI; the
				// encoded form is only logged, never requested.
				String urlString = getConnectionString() + "/" + assetUri;
				logger.debug("handleDeleteAssets:  Get encodedURL:  " + URLEncoder.encode(urlString, UTF_8_ENCODING));
			
				URL url = new URL(urlString);
				
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("DELETE");
				connection.setRequestProperty("Content-Type", "application/xml");
				// An empty eTag sends the DELETE without an If-Match precondition.
				if(assetEtag != null && assetEtag.length() > 0) {
					connection.setRequestProperty("If-Match", assetEtag);
				}
			
				// The body is read before the code is logged; retrieveResponse itself asks for the
				// code, which sends the request.
				String responseMessage = retrieveResponse(connection);

				int responseCode = connection.getResponseCode();
				logger.debug("Response code: " + responseCode);
				logger.debug("Response: " + connection.getResponseMessage());

				// 200, 204 and 404 all count as success, so an asset that is already gone is
				// treated as deleted. Any other code, such as 412 when the If-Match eTag no longer
				// matches, is recorded as a failure with the response body.
				if (responseCode != HttpURLConnection.HTTP_OK 
						&& responseCode != HttpURLConnection.HTTP_NO_CONTENT 
						&& responseCode != HttpURLConnection.HTTP_NOT_FOUND) {
					String msg = "Meet exception during deleting asset with assetUri: " + assetUri + "details: " + responseMessage;
					logger.error(msg);
					errorMsg.append("  ").append(msg);
					failedAssetUriEtagMap.put(assetUri, assetEtag);
					isBatchDeleteFailed = true;
				} else {
					logger.debug("handleDeleteAssets: Delete asset with assetUri: " + assetUri + " assetEtag: " + assetEtag + " successfully");
				}
				
			} catch (Exception e) {
				
				// Covers failures such as connection errors; a null or empty exception message is
				// replaced so the summary still names the asset URI.
				String msg = e.getMessage();
				if(msg == null || msg.isEmpty()){
					msg ="Meet exception during deleting asset with assetUri: " + assetUri;
				}
				logger.error(msg, e);
				
				errorMsg.append("  ").append(msg);
				failedAssetUriEtagMap.put(assetUri, assetEtag);
				isBatchDeleteFailed = true;
			}
		}
		
		if(connection != null) connection.disconnect();
		// Thrown only after the loop, so the summary covers every failed pair in one exception.
		if(isBatchDeleteFailed) {
			throw new RuntimeException("Error during batch deleting  with following asset \n " + failedAssetUriEtagMap + " \n  Error msg detail: " + errorMsg.toString());
		}	
	}
	
	/**
	 * Reads the whole body into one string; lines are joined with no separator.
	 */
	private String retrieveResponse(final HttpURLConnection connection)
			throws IOException {
		// error responses carry their body on the error stream
		InputStream stream = connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST
				? connection.getErrorStream() : connection.getInputStream();
		// The stream can be null when there is no body, in which case the failure details are
		// empty.
		if (stream == null) {
			return "";
		}
		BufferedReader conStreamReader = new BufferedReader(
				new InputStreamReader(stream, UTF_8_ENCODING));
		StringBuilder msg = new StringBuilder();
		String msgString = "";
		try {
			String line;
			while ((line = conStreamReader.readLine()) != null) {
				msg.append(line);
			}
			msgString = msg.toString();
			logger.debug("Response: " + msgString);
		} finally {
			conStreamReader.close();
		}
		return msgString;
	}

}
