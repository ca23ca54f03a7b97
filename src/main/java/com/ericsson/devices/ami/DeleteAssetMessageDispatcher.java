/*
 * Deletes a remote asset over HTTP for a workflow request and answers with an ack.
 * generateResponse reads the asset path and optional eTag from the request, sends a DELETE to the
 * inherited connection string joined with that path, and maps the HTTP status to an outcome. Codes
 * 200, 204 and 404 yield an ack with deleted and responseCode set; any other status raises a
 * RuntimeException carrying the server's error body. The connection is disconnected on every path.
 */
package com.ericsson.devices.ami;

import com.tandbergtv.watchpoint.communication.Util;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class DeleteAssetMessageDispatcher extends BaseA7MessageDispatcher {
    /**
     * Required request key; its trimmed value is appended after a slash to the connection string,
     * so a base B and value X give the URL "B/X".
     */
    private static String ASSET_URI         = "assetUri";
    /**
     * Optional request key; only a non-empty value is sent, as an If-Match header.
     */
    private static String ASSET_ETAG        = "assetEtag";
	private static String DELETED           = "deleted";
	private static String RESPONSE_CODE     = "responseCode";

  public DeleteAssetMessageDispatcher(IDispatcherConfiguration conf, IDestination destination) {
  	super(conf, destination);
  }
  
  @Override
  protected WorkflowMessage generateResponse(WorkflowMessage request) {
  	//Validate required parameters
  	Util.validateRequired(request, new String[] { ASSET_URI });
  	//Get Parameter values
  	String assetUri = Util.getStringValueTrimmed(request, ASSET_URI);
  	String assetEtag = Util.getStringValueTrimmed(request, ASSET_ETAG);
  	
    HttpURLConnection connection = null;
    
    try {
      String urlString = getConnectionString() + "/" + assetUri;
      URL url = new URL(urlString);
      connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("DELETE");  
      connection.setRequestProperty("Content-Type", "application/xml");
      // If-Match makes the delete conditional on the server's current eTag, so a mismatch comes
      // back as a non-success status and lands in the error branch.
      if(assetEtag != null && assetEtag.length() > 0) {
          connection.setRequestProperty("If-Match", assetEtag);
      }     	
      
      logger.debug("Response code: " + connection.getResponseCode());
      logger.debug("Response: " + connection.getResponseMessage());
      
      int responseCode = connection.getResponseCode();
      // 404 also counts as deleted, so repeating the delete for an asset that is already gone
      // still acks, e.g. with deleted=true and responseCode=404.
      if(responseCode == HttpURLConnection.HTTP_OK ||
    	 responseCode == HttpURLConnection.HTTP_NO_CONTENT ||
    	 responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
    	  
	      WorkflowMessage response = WorkflowMessageFactory.createAckMessage(request);
	      response.putValue(DELETED, "true");
	      response.putValue(RESPONSE_CODE, responseCode);
	      return response;	    	  
      } else {
    	  // the body of a failed request is only available on the error stream
    	  BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
    	  try {
              StringBuilder sb = new StringBuilder();
              String line;
              while ((line = rd.readLine()) != null) {
                 sb.append(line );
              }
    		  throw new RuntimeException("Error while deleting asset: " + sb.toString());
    	  } finally {
    		  rd.close();    		  
    	  }
      }
      
    } catch (Exception e) {
      // Every failure, including the RuntimeException built above, is rethrown wrapped, so this
      // dispatcher never returns a nack.
      throw new RuntimeException(e);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
