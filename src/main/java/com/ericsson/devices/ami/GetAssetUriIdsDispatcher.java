/*
 * Reads a metadata XML file and acks with the uriId attributes of the root's direct element
 * children, joined by colons in document order, with success set to true. Children without a uriId
 * are skipped, and nested elements are not inspected.
 */
package com.ericsson.devices.ami;

import com.ericsson.cms.prepack.common.util.RemoteContentNASFileUtil;
import com.tandbergtv.watchpoint.communication.Util;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class GetAssetUriIdsDispatcher extends BaseA7MessageDispatcher {
	
	private static String METADATA_FILE_PATH = "metadataFilePath";
	private static String SUCCESS = "success";
	private static String ASSET_URI_IDS = "assetUriIds";
	
	public GetAssetUriIdsDispatcher(IDispatcherConfiguration conf, IDestination destination) {
		super(conf, destination);
	}

	@Override
	protected WorkflowMessage generateResponse(final WorkflowMessage request) {
		Util.validateRequired(request, new String[] {METADATA_FILE_PATH});
		final String metadataFilePath = Util.getStringValueTrimmed(request, METADATA_FILE_PATH);
		String uriIds = "";
		// Parse and read errors happen before any id is collected. They are thrown on, so send()
		// logs them and the caller gets a NACK, not an ack with an empty id list.
		try {
			 final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		     // The builder is prepared by the file utility for this path before the file content
		     // is read and parsed.
		     final DocumentBuilder db = RemoteContentNASFileUtil.setUpDocumentBuilder(dbf, metadataFilePath);
		     String metadataContent = RemoteContentNASFileUtil.getFileContent(metadataFilePath);
		     final Document doc = db.parse(new InputSource(new StringReader(metadataContent)));
		     final NodeList assetList = doc.getDocumentElement().getChildNodes();
		     for(int i=0; i< assetList.getLength(); i++){
		    	 final Node subnode = assetList.item(i);
		    	 if(subnode.getNodeType() == Node.ELEMENT_NODE){
		    		 final Element asset = (Element) subnode;
		    		 if (asset.hasAttribute("uriId")) {
		    			 String assetUri = asset.getAttribute("uriId");
		    			 // An empty uriId still passes hasAttribute. As the first id it leaves the
		    			 // string empty, so the next id gets no leading colon; later on it adds an
		    			 // empty segment. Example: ids "a", "", "b" give "a::b", while "", "a"
		    			 // give "a".
		    			 if(uriIds.length() == 0) {
		    				 uriIds = assetUri;
		    			 } else {
		    				 uriIds += ":" + assetUri;
		    			 }
		    			 
		    		 }
		    	 }
		     }
		     if(uriIds.length() > 0) {
		    	 logger.info("==" + uriIds);
		     }
		} catch(ParserConfigurationException | SAXException | IOException e){
			throw new RuntimeException(e);
		}
		
		// When no ids are found, the ack still reports success true with an empty list.
		final WorkflowMessage response = WorkflowMessageFactory.createAckMessage(request);
		response.putValue(SUCCESS, "true");
		response.putValue(ASSET_URI_IDS, uriIds);
		return response;
	}
	
}
