package com.ericsson.devices.ami;

import com.tandbergtv.watchpoint.communication.Util;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.adaptor.dispatcher.DispatcherException;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Sorts asset uri ids so they can be deleted in the correct order
 * 
 */
public class SortAssetUriIdsDispatcher extends BaseA7MessageDispatcher {

	/**
	 * The file is looked up on the classpath and read from disk; its PurgeOrder entry lists asset
	 * types, comma separated, in the order they must be deleted.
	 */
	private static String PROPERTIES_FILE = "/properties/ami.properties";
	private static String PURGE_ORDER_PROPERTY = "PurgeOrder";
	private static Properties AMIproperties = null;	
	private static long lastModified = 0;
		
	private static String ASSET_URI_IDS = "assetUriIds";	
	private static String SORTED_URI_ID_List = "sortedAssetUriIdList";
	private static String SORTED_ASSET_TYPE_List = "sortedAssetTypeList";
	private static final String REGEX = ",";
	
	public SortAssetUriIdsDispatcher(IDispatcherConfiguration conf,
			IDestination destination) {
		super(conf, destination);
	}

	@Override
	protected WorkflowMessage generateResponse(WorkflowMessage request) {
		String assetUriIds = Util.getStringValueTrimmed(request, ASSET_URI_IDS);
		
		// store the sorted ids in the order restricted by the purge order property
		List<String> sortedAssetUriIdList = new ArrayList<String>();
		List<String> sortedAssetTypeList = new ArrayList<String>();
		WorkflowMessage response = null;
		// Keyed by asset type as returned by getAssetType; each list keeps the ids in the order they
		// arrived.
		Map<String, List<String>> assetTypeUriIdsMap = new HashMap<String, List<String>>();
		try {
			// Comma separated and trimmed, e.g. "/A/1, /B/2" gives ["/A/1", "/B/2"].
			List<String> assetUriIdsToSort = stringAsList(assetUriIds);
			
			//Place each assetUriId into its category based upon the asset type
			for (String assetUri : assetUriIdsToSort) {
				String assetType = getAssetType(assetUri);
				List<String> uriIdList = assetTypeUriIdsMap.get(assetType);
				if(null == uriIdList){
					uriIdList = new ArrayList<String>();
				}
				uriIdList.add(assetUri);
				assetTypeUriIdsMap.put(assetType, uriIdList);
			}
			
			// Get the list of the asset types in the order they must be deleted in
			String amiAssetsPurgeOrder = getProperty(PURGE_ORDER_PROPERTY);
			// Types not named in PurgeOrder are left out of both sorted lists; a missing property
			// gives an empty order and so empty lists.
			List<String> amiAssetPurgeOrderList = stringAsList(amiAssetsPurgeOrder);
			//Form the sorted list of asset types and URIids
			
			for (String assetType : amiAssetPurgeOrderList) {
				//The list of asset uriIds of a particular asset type
				List<String> uriIdList = assetTypeUriIdsMap.get(assetType);
				if(null != uriIdList){
					//Store each assetUri with the corresponding type
					for (String assetUri : uriIdList) {
						// The two lists stay parallel: entry i of the type list is the type of
						// entry i of the id list. For PurgeOrder "B,A" and ids "/A/1,/B/2,/A/3"
						// the result is [/B/2, /A/1, /A/3] with [B, A, A].
						sortedAssetUriIdList.add(assetUri);
						sortedAssetTypeList.add(assetType);
					}
				}
			}
			
			response = WorkflowMessageFactory.createAckMessage(request);
			response.putValue(SORTED_URI_ID_List, sortedAssetUriIdList);
			response.putValue(SORTED_ASSET_TYPE_List,sortedAssetTypeList);
		} catch (Exception e) {
			String errorMessage = "Failed to perform operation, error: " + e.getMessage();
			response = generateNackMessage(request, errorMessage);
			// A NACK still carries whatever was sorted before the failure, so both keys are always
			// present.
			response.putValue(SORTED_URI_ID_List, sortedAssetUriIdList);
			response.putValue(SORTED_ASSET_TYPE_List, sortedAssetTypeList);
		}
		return response;
	}
	
	/**
	 * Get the asset type from the input string like "/MA_1lZBalN3oC6u1w8rIoTVHJ/Act2"
	 * @param assetUri
	 * @return
	 */
	private String getAssetType(String assetUri) throws Exception {
		// The type is the text between the first and second slash: "/A/1" splits to ["", "A",
		// "1"], giving "A". A uri with no slash gives an empty type.
		String assetType = "";
		String[] array = assetUri.split("/");
		if(array.length > 1){
			assetType = array[1];
		}
		return assetType;
	}

	private List<String> stringAsList(String uriIds) throws DispatcherException {
		// Null or blank input gives an empty list. Trailing empty elements are dropped by split,
		// but inner ones such as "a,,b" stay as "". The returned list is fixed size.
		if(uriIds == null || uriIds.trim().isEmpty()) return new ArrayList<String>();
		
		String[] array = uriIds.split(REGEX);
		if(array == null || array.length == 0){
			return new ArrayList<String>();
		}
		for (int i = 0; i < array.length; i++) {
			array[i] = array[i].trim();
		}		
		return Arrays.asList(array);
	}
	
	
	/**
	 * Synchronized on the class because the cached Properties and timestamp are shared by all
	 * instances. The file is reloaded whenever its modification time is newer than the last load.
	 */
	private static synchronized String getProperty(String key){
		try {
			File propertiesFile = getPropertiesFile();
			
			if (AMIproperties == null || propertiesFile.lastModified() > lastModified) {
				loadProperties(propertiesFile);
				lastModified = propertiesFile.lastModified();
			}
		} catch (IOException e) {
			throw new RuntimeException("Error Loading Properties with Key: "+key+" from " + PROPERTIES_FILE);
		}
		return (String) AMIproperties.get(key);
	}
	
	/**
	 * Get the plug-in properties file 
	 * @return
	 * @throws IOException
	 */
	private static File getPropertiesFile() throws IOException {
		URL resource = SortAssetUriIdsDispatcher.class.getResource(PROPERTIES_FILE);
		// getFile returns the URL-encoded path; only %20 is turned back into a space.
		return new File(resource.getFile().replace("%20", " "));
	}
	
	/**
	 * Read the properties file
	 * @param propertiesFile
	 * @throws IOException
	 */
	private static void loadProperties(File propertiesFile) throws IOException {
		// A new Properties object replaces the old one, so keys removed from the file disappear on
		// reload.
		AMIproperties = new Properties();
		try (FileReader reader = new FileReader(propertiesFile)) {
			AMIproperties.load(reader);
		}
	}

	
	
}
