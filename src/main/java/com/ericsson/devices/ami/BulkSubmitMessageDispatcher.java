/*
 * Pushes a metadata XML file to the configured server by HTTP POST and reports the outcome as a
 * workflow message. generateResponse first stamps eTags from the request's paired colon-separated
 * uri id and eTag lists onto the file's top-level elements and writes the result back to the file.
 * It then posts that XML and reads the status and body. A 200 status yields an ack with success
 * true and the colon-joined uriId and eTag attributes of each core:Asset in the reply, a non-200
 * body mentioning an eTag mismatch yields an ack with success false, and any other status yields a
 * NACK.
 */
package com.ericsson.devices.ami;

import com.ericsson.cms.prepack.common.util.RemoteContentNASFileUtil;
import com.tandbergtv.watchpoint.communication.Util;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BulkSubmitMessageDispatcher extends BaseA7MessageDispatcher{
	
	private static final String METADATA_FILE_PATH = "metadataFilePath";
	private static final String SUCCESS = "success";
	private static final String RESPONSE_CODE = "responseCode";
	private static final String ASSET_URI_IDS = "assetUriIds";
	private static final String ASSET_ETAGS = "assetEtags";
	/**
	 * Optional request keys holding colon-separated lists paired by position; when the eTag list
	 * is absent or blank the file is posted exactly as stored.
	 */
	private static final String ASSET_URI_IDS_TO_UPDATE = "assetUriIdsToUpdate";
	private static final String ASSET_ETAGS_TO_UPDATE = "assetEtagsToUpdate";
	private static final String METADATA_ATTR_NAME_URI_ID = "uriId";
	private static final String METADATA_ATTR_NAME_E_TAG = "eTag";
	
	public BulkSubmitMessageDispatcher(IDispatcherConfiguration conf, IDestination destination) {
		super(conf, destination);
	}

	@Override
	protected WorkflowMessage generateResponse(final WorkflowMessage request) {
		Util.validateRequired(request, new String[] {METADATA_FILE_PATH});
		final String metadataFilePath = Util.getStringValueTrimmed(request, METADATA_FILE_PATH);
		final String assetUriIdsToModify = Util.getStringValueTrimmed(request, ASSET_URI_IDS_TO_UPDATE);
		final String assetEtagsToModify = Util.getStringValueTrimmed(request, ASSET_ETAGS_TO_UPDATE);
		
		// The file is rewritten before the POST, so the stamped eTags stay in the file even when
		// the POST later fails.
		final String metadataContent = modifyAndSaveMetadataContent(assetUriIdsToModify, assetEtagsToModify, metadataFilePath);
		try {
			final Map.Entry<Integer, String> mdmsResponse = sendMetadataToMDMSServer(metadataContent); 
			int responseCode = mdmsResponse.getKey();
			String responseContent = mdmsResponse.getValue();
			WorkflowMessage response;
			if (responseCode != HttpURLConnection.HTTP_OK) {
				// Only the first 1600 characters of the body go into the message: a 40-character
				// body is kept whole, and a 5000-character one is cut to 1600.
				final int errLen = ((responseContent.length() > 1600) ? 1600 : responseContent.length());
				final String errorMessage = "AMI Post failed, error: " + responseContent.substring(0, errLen);
				// The match ignores case, so "ETag Mismatch" also counts; this case is reported as
				// an ack with success false and the status code rather than as a NACK.
				if (responseContent.toLowerCase().contains("etag mismatch")) {
					response = WorkflowMessageFactory.createAckMessage(request);
					response.putValue(SUCCESS, "false");
					response.putValue(RESPONSE_CODE, responseCode);
					logger.info("Etag mismatch, the error response is: " + errorMessage);
				} else {
					response = generateNackMessage(request, errorMessage);
					response.putValue(RESPONSE_CODE, responseCode);
				}
			} else {
				response = WorkflowMessageFactory.createAckMessage(request);
				response.putValue(SUCCESS, "true");
				response.putValue(RESPONSE_CODE, responseCode);
				// The reply body is parsed as XML only on a 200 status; error bodies are never
				// parsed.
				final Map<String, String> urisAndETags = getUrisAndETagsFromResponseContent(responseContent);
				logger.debug("URI List = " + urisAndETags.get(ASSET_URI_IDS));
				logger.debug("Etag List = " + urisAndETags.get(ASSET_ETAGS));
				response.putValue(ASSET_URI_IDS, urisAndETags.get(ASSET_URI_IDS));
				response.putValue(ASSET_ETAGS, urisAndETags.get(ASSET_ETAGS));
			} 
			return response; 
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The builder is not namespace-aware, so "core:Asset" is matched by its literal qualified name
	 * at any depth below the root. An asset with an empty or missing uriId is skipped together
	 * with its eTag so both lists stay aligned, while an asset with a uriId but no eTag adds an
	 * empty entry. Example: assets (a,e1) and (b,e2) give "a:b" and "e1:e2"; no assets give two
	 * empty strings.
	 */
	private Map<String, String> getUrisAndETagsFromResponseContent(final String responseContent) throws Exception {
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// The response comes from a remote server, so external entities are not resolved
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		final DocumentBuilder db = dbf.newDocumentBuilder();
		final Document doc = db.parse(new InputSource(new StringReader(responseContent)));
		final NodeList assetList = doc.getDocumentElement().getElementsByTagName("core:Asset");
		Map<String, String> result = new HashMap<>();
		List<String> uriIdList = new ArrayList<>();
		List<String> etagList = new ArrayList<>();
		for(int i=0; i< assetList.getLength(); i++) {
			final Element asset = (Element) assetList.item(i);
			final String uri = asset.getAttribute(METADATA_ATTR_NAME_URI_ID);
			final String etag = asset.getAttribute(METADATA_ATTR_NAME_E_TAG);
			if (uri != null && !uri.isEmpty()) {
				uriIdList.add(uri);
				etagList.add(etag);
			}
			
		}
		
		result.put(ASSET_URI_IDS, uriIdList.stream().collect(Collectors.joining(":")));
		result.put(ASSET_ETAGS, etagList.stream().collect(Collectors.joining(":")));
		
		return result;
	}
	
	/**
	 * Returns the status code and the body. For non-200 statuses the body is read from the error
	 * stream, and is empty when there is none, as for a redirect.
	 */
	private Map.Entry<Integer, String> sendMetadataToMDMSServer(final String metadataContent) throws Exception {
		final URL url = getConnectionUrl();
		HttpURLConnection connection = null;
		// Line endings of the outgoing XML are normalised to the platform separator before
		// sending.
		String xmlText = transEncodingAndLineSep(metadataContent);
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
	        connection.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
	        connection.setDoOutput(true);
	        // Redirects are not followed, so a 3xx status is returned as the result and
	        // generateResponse treats it as a failure.
	        connection.setInstanceFollowRedirects(false);
	        logger.debug("XML Text read in: " + xmlText);
	        try (OutputStream os = connection.getOutputStream()) {
	            // The body is encoded as UTF-8 to match the charset declared in the Content-Type
	            // header.
	            os.write(xmlText.getBytes(UTF_8_ENCODING));
	            os.flush();
	        }
	        logger.debug("Response code: " + connection.getResponseCode());
	        logger.debug("Response: " + connection.getResponseMessage());
			// readLine drops line breaks, so the returned body is all lines joined with no
			// separator.
			try (BufferedReader rd = new BufferedReader(new InputStreamReader(getInputStreamFromResponse(connection), UTF_8_ENCODING))) {
	  			final StringBuilder sb = new StringBuilder();
	  			String line;
	  			while ((line = rd.readLine()) != null) {
	  				sb.append(line);
	  			}
	  			logger.debug("Create/update Response : " + sb.toString());
	  		    return new AbstractMap.SimpleEntry<Integer, String>(connection.getResponseCode(), sb.toString());
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	// Rewrites the content line by line using the platform line separator
	private String transEncodingAndLineSep(final String originalContent) {
		StringBuilder replacedContent = new StringBuilder();
		String lineSeparator = System.getProperty("line.separator");
		// Scanner recognises any line ending, so CRLF input comes out with the platform separator.
		// Every line, the last one included, gets a trailing separator, and an empty input returns
		// an empty string.
		try (final Scanner scanner = new Scanner(IOUtils.toInputStream(originalContent, UTF_8_ENCODING), UTF_8_ENCODING);) {
			while (scanner.hasNextLine()) {
				replacedContent.append(scanner.nextLine() + lineSeparator);
			}
		}
		return replacedContent.toString();
	}
	
	/**
	 * For error statuses getInputStream throws, which is why non-200 bodies are taken from the
	 * error stream instead.
	 */
	private InputStream getInputStreamFromResponse(final HttpURLConnection connection) throws IOException {
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			final InputStream errorStream = connection.getErrorStream();
			return errorStream != null ? errorStream : IOUtils.toInputStream("", UTF_8_ENCODING);
		} else {
			return connection.getInputStream();
		}
	}
	
	/**
	 * Stamps each top-level child that has a uriId with its paired eTag, saves the file and
	 * returns the new XML. A top-level child whose uriId is not in the list keeps its eTag. A blank
	 * or absent eTag list returns the file content unchanged and writes nothing.
	 */
	private String modifyAndSaveMetadataContent(final String assetUriIds, final String assetEtags, final String metadataFilePath ) {
		final String metadataContent = RemoteContentNASFileUtil.getFileContent(metadataFilePath);
		logger.debug("metadata before adding etags: " + metadataContent);
		if (StringUtils.isBlank(assetEtags)) {
			return metadataContent;
		}
		final String separator = ":";
		// Uri ids are split without a limit, so trailing empty ids are dropped, while eTags keep
		// trailing empties through the -1 limit. Example: ids "a:b" with eTags "e1:" give two and
		// two entries, but ids "a:" with eTags "e1:" give one and two and throw below. Null ids
		// with a non-blank eTag list also throw.
		final List<String> uriIdList = assetUriIds == null ? Collections.emptyList(): Arrays.asList(assetUriIds.split(separator));
		final List<String> eTagList = Arrays.asList(assetEtags.split(separator, -1));
		if (uriIdList.size()!= eTagList.size()) {
			throw new IllegalArgumentException("uriIdList length is not equal to eTagList");	
		}
		try {
			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace-aware parsing keeps prefixed names and namespace declarations intact when
			// the document is written back to text.
			dbf.setNamespaceAware(true);
			final DocumentBuilder db = RemoteContentNASFileUtil.setUpDocumentBuilder(dbf, metadataFilePath);
			final Document doc = db.parse(new InputSource(new StringReader(metadataContent)));
			// Only direct children of the root are visited; nested elements keep their eTags.
			final NodeList assetList = doc.getDocumentElement().getChildNodes();
			// A uri id listed twice makes Collectors.toMap throw IllegalStateException, which the
			// catch below wraps.
			final Map<String, String> uriETagsMap = change2ListToMap(uriIdList, eTagList);
			for(int i=0; i < assetList.getLength(); i++) {
				final Node subNode = assetList.item(i);
				if(subNode.getNodeType() == Node.ELEMENT_NODE){
					final Element asset = (Element) subNode;
					if (asset.hasAttribute(METADATA_ATTR_NAME_URI_ID)) {
						String uri = asset.getAttribute(METADATA_ATTR_NAME_URI_ID);
						if (!uriETagsMap.containsKey(uri)) {
							logger.debug("URI id " + uri + " Not found in the list; possibly adding new asset");
						} else {
							asset.setAttribute(METADATA_ATTR_NAME_E_TAG, uriETagsMap.get(uri));
						}
					}
				}
			}
			
			// A default Transformer copies the whole DOM to the output unchanged apart from the
			// edited eTag attributes.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			DOMSource source = new DOMSource(doc);
			ByteArrayOutputStream byteRep = new ByteArrayOutputStream();
			StreamResult result = new StreamResult(byteRep);
			transformer.transform(source, result); 
			final String newContent = byteRep.toString(UTF_8_ENCODING);
			// The file is saved before returning, and the caller posts exactly this returned
			// string.
			RemoteContentNASFileUtil.writeFile(metadataFilePath, newContent);
			return newContent;
		} catch(Exception e) {
			throw new RuntimeException(e);
		} 
		
	}
	
	/**
	 * Pairs keys[i] with values[i]; the lists must be the same length, which the caller checks.
	 * Duplicate keys throw IllegalStateException.
	 */
	private Map<String, String> change2ListToMap(final List<String> keys, final List<String> values) {
		return IntStream.range(0, keys.size()).boxed()
			    .collect(Collectors.toMap(keys::get, values::get));
	}
	
}
