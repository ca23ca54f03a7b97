/*
 * Reads the metadata XML file named in the request and sets the eTag attribute on each top-level
 * element whose uriId matches an entry of the colon-separated id list. Ids and eTags are paired by
 * position, and the edited document is written back to the same path. The method answers with an
 * ACK carrying success=true, or with a NACK carrying success=false when either list is missing or
 * the two counts differ. Parse, read, transform and write failures are rethrown as
 * RuntimeException, which the base send turns into a NACK carrying the error text.
 */
package com.ericsson.devices.ami;

import com.ericsson.cms.prepack.common.util.RemoteContentNASFileUtil;
import com.tandbergtv.watchpoint.communication.Util;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The dispatcher for setting asset eTags in the metadata file
 *
 */
public class AddAssetEtagDispatcher extends BaseA7MessageDispatcher {

	/**
	 * Required parameter; the same path is used both to read the file and to overwrite it.
	 */
	private static final String METADATA_FILE_PATH = "metadataFilePath";
	
	private static String SUCCESS = "success";
	/**
	 * Optional colon-separated lists; entry j of the ids pairs with entry j of the eTags.
	 */
	private static String ASSET_URI_IDS = "assetUriIds";
	private static String ASSET_ETAGS = "assetEtags";
	
	

	/**
	 * @param conf - dispatcher configuration
	 * @param dest - connection details to get to the A7 service endpoint
	 */
	public AddAssetEtagDispatcher(IDispatcherConfiguration conf,
			IDestination dest) {
		super(conf, dest);
	}

	@Override
	protected WorkflowMessage generateResponse (WorkflowMessage request) {
		
		
		// Validate Required Parameters
		Util.validateRequired(request, new String[] {
				METADATA_FILE_PATH });
		
		//Get metadata file path, uri ids and eTags as input 
		String metadataFilePath = Util.getStringValueTrimmed(request, METADATA_FILE_PATH);
		
		// These two values are not validated as required, so a missing or empty value leaves its
		// list null and leads to the NACK branch.
		String assetUriIds = Util.getStringValueTrimmed(request, ASSET_URI_IDS);
		String assetEtags = Util.getStringValueTrimmed(request, ASSET_ETAGS);
		String[] uriIdList = null;
		String[] etagList = null;
		if(assetUriIds != null && assetUriIds.length() > 0) {
			// Limit -1 keeps trailing empty entries, so "a:b:" yields three ids ("a", "b", "") and
			// is compared by that count.
			uriIdList = assetUriIds.split(":", -1);
		}
		
		if(assetEtags != null && assetEtags.length() > 0) {
			etagList = assetEtags.split(":", -1);
		}
		
		WorkflowMessage response = null;
		
		// Example: ids "u1:u2" with eTags "e1" give counts 2 and 1, so a NACK is returned and the
		// file is never read.
		if(uriIdList != null && etagList != null && uriIdList.length == etagList.length) {
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				dbf.setNamespaceAware(true);
				// keep external entities out of the parsed metadata
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder db = RemoteContentNASFileUtil.setUpDocumentBuilder(dbf, metadataFilePath);

				String metadataContent = RemoteContentNASFileUtil.getFileContent(metadataFilePath);
				Document doc = db.parse(new InputSource(new StringReader(metadataContent)));
				
				// Only direct children of the root element are examined; nested elements are never
				// matched.
				NodeList assetList = doc.getDocumentElement().getChildNodes();
				
				for(int i=0; i< assetList.getLength(); i++) {
					Node subnode = assetList.item(i);
					if (subnode.getNodeType() != Node.ELEMENT_NODE) {
			        	continue;
			       	}
			        Element asset = (Element) subnode;
			        // check if uriId attribute exists
					if (asset.hasAttribute("uriId")) {
						String uri = asset.getAttribute("uriId");
						
			       		// The first equal id wins, so a duplicate id later in the list is never
			       		// applied. Example: uriId "u2" with ids [u1, u2] sets eTag to etagList[1].
			       		// Elements with no matching id keep their current eTag and are only
			       		// logged.
			       		for(int j=0; j< uriIdList.length; j++) {
			        		if(uriIdList[j].equals(uri)) {
			        			//Edit eTag
			        			asset.setAttribute("eTag", etagList[j]);
			        			break;
			        		} else if(j == uriIdList.length - 1) {
			        			logger.debug("URI id " + uri + " Not found in the list; possibly adding new asset");
			        		}
			        	}
			        }
				}
				
				// The whole DOM is serialized with a default transformer, turned into a UTF-8
				// string and written over the original file.
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				DOMSource source = new DOMSource(doc);
			    ByteArrayOutputStream byteRep = new ByteArrayOutputStream();
			    StreamResult result = new StreamResult(byteRep);
			    transformer.transform(source, result);
			    String content = byteRep.toString(UTF_8_ENCODING);
			    RemoteContentNASFileUtil.writeFile(metadataFilePath, content);
				
			} catch (Exception e) {
				// Wrapping keeps the failure a RuntimeException, which
				// BaseA7MessageDispatcher.send catches and turns into a NACK; the file is
				// untouched if the failure comes before writeFile.
				throw new RuntimeException(e);
			}
			
			// Reached only after the file has been rewritten.
			response = WorkflowMessageFactory.createAckMessage(request);
			response.putValue(SUCCESS, true);
			
		} else {
			response = WorkflowMessageFactory.createNackMessage(request);
			response.putValue(SUCCESS, false);
			response.putValue("error-message", "assetUriIds length is not euqal to assetEtags");
		}
		
		return response;
	}
}
