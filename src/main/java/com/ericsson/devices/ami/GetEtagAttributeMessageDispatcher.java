/*
 * Fetches a remote asset's XML over HTTP and reports its eTag attribute back to the workflow.
 * generateResponse sends a GET to the inherited connection string joined with the asset path,
 * reads the whole body, parses it with DOM, and takes the eTag from a single core:Asset element.
 * Success yields an ack with responseCode and assetEtag. Any exception, including HTTP errors and
 * parse failures, becomes a nack that still carries the last known responseCode.
 */
package com.ericsson.devices.ami;

import com.tandbergtv.watchpoint.communication.Util;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetEtagAttributeMessageDispatcher extends BaseA7MessageDispatcher {
    private static String ASSET_URI_ID      = "assetUriId";
	private static String ASSET_ETAG        = "assetEtag";
	private static String RESPONSE_CODE     = "responseCode";

  public GetEtagAttributeMessageDispatcher(IDispatcherConfiguration conf, IDestination destination) {
  	super(conf, destination);
  }
  
  @Override
  protected WorkflowMessage generateResponse(WorkflowMessage request) {
  	//Validate required parameters
  	Util.validateRequired(request, new String[] { ASSET_URI_ID });
  	//Get Parameter values
  	String assetUri = Util.getStringValueTrimmed(request, ASSET_URI_ID);
      	
  	WorkflowMessage response = null;
  	
    HttpURLConnection connection = null;
    // Starts at 200 so that a nack raised before the server answers, for example on a malformed
    // URL, still carries a code.
    int responseCode = HttpURLConnection.HTTP_OK;
    
    try {
      String urlString = getConnectionString() + "/" + assetUri;
      URL url = new URL(urlString);
      connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("GET");  
      connection.setRequestProperty("Content-Type", "application/xml");
      
      responseCode = connection.getResponseCode();
      logger.debug("Response code: " + responseCode);
      logger.debug("Response: " + connection.getResponseMessage());

      // For error statuses HttpURLConnection throws an IOException here instead of returning a
      // stream, so such responses go straight to the catch block.
      BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream(), UTF_8_ENCODING));
      StringBuilder sb = new StringBuilder();
      try {
	      String line;
	      // readLine strips line breaks, so the body is joined into one string before parsing.
	      while ((line = rd.readLine()) != null) {
	         sb.append(line );
	      }
	      logger.debug("Response: " + sb.toString());
      } finally {
    	  rd.close();
      }

      // This check is reached only when a body could be read. It turns a status such as 201 or 202
      // into a failure instead of an ack.
      if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
    	  throw new RuntimeException("Error while getting eTag attribute for asset: " + sb.toString());
      }
      
      String eTag = "";
      InputStream is = IOUtils.toInputStream(sb.toString());
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // the response comes from the remote server; keep external entities out
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      dbf.setExpandEntityReferences(false);
      DocumentBuilder db = dbf.newDocumentBuilder();
      Document doc = db.parse(is);
      
      // Only an exact single match sets the eTag; zero or several matches leave the empty string,
      // and a missing attribute also yields an empty string from getAttribute.
      NodeList assetList = doc.getDocumentElement().getElementsByTagName("core:Asset");
      if(assetList.getLength() == 1) {
        Element asset = (Element) assetList.item(0);
        eTag = asset.getAttribute("eTag");
      }
              
      response = WorkflowMessageFactory.createAckMessage(request);
      response.putValue(RESPONSE_CODE, responseCode);
      response.putValue(ASSET_ETAG, eTag);
	      
    } catch (Exception e) {
    	// The nack pairs the exception text with responseCode, which holds the server status if
    	// one was read and 200 otherwise.
    	String errorMessage = "Failed to perform operation, error: " + e.getMessage();
    	response = generateNackMessage(request, errorMessage);
	    response.putValue(RESPONSE_CODE, responseCode);
	    return response;    	        	
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }

    return response;
  }
}
