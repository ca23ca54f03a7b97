/*
 * Splits a colon-separated list of asset uris and its parallel eTag list into assets to delete and
 * assets to keep. A uri is marked for deletion when it contains one of the requested asset types
 * as a path segment and its eTag is non-empty. The response carries both pairs of lists,
 * colon-joined, with an empty string in place of a list of bare colons.
 */
package com.ericsson.devices.ami;

import com.tandbergtv.watchpoint.communication.Util;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SortAssetByAssetTypeDispatcher extends BaseA7MessageDispatcher {
	private static final String DELIMITER = ":";
	private static final String EMPTY = "";
	
	private static String ASSET_TYPES_TO_DELETE = "assetTypesToDelete";
	private static String ASSET_URIS = "assetUris";
	private static String ASSET_ETAGS = "assetEtags";
	private static String ASSET_URIS_TO_DELETE = "assetUristoDelete";
	private static String ASSET_ETAGS_TO_DELETE = "assetEtagstoDelete";
	private static String ASSET_URIS_TO_RESERVE = "assetUristoReserve";
	private static String ASSET_ETAGS_TO_RESERVE = "assetEtagstoReserve";
	
	public SortAssetByAssetTypeDispatcher(IDispatcherConfiguration conf, IDestination destination) {
		super(conf, destination);
	}

	@Override
	protected WorkflowMessage generateResponse(final WorkflowMessage request) {
		Util.validateRequired(request, new String[] {ASSET_URIS, ASSET_ETAGS});
		final String assetUris = Util.getStringValueTrimmed(request, ASSET_URIS);
		final String assetEtags = Util.getStringValueTrimmed(request, ASSET_ETAGS);
		// The -1 limit keeps empty entries so positions stay paired, because each eTag is looked
		// up by its uri's index.
		List<String> assetUriList = Arrays.asList(assetUris.split(DELIMITER, -1));
		List<String> assetEtagList = Arrays.asList(assetEtags.split(DELIMITER, -1));

		// assetTypesToDelete is optional; when it is absent nothing is marked and every asset is
		// kept.
		final List<String> assetTypeList = request.getParameterValue(ASSET_TYPES_TO_DELETE) == null ? new ArrayList<>(): (ArrayList<String>) request.getParameterValue(ASSET_TYPES_TO_DELETE);
		
		logger.debug("assetUriList: " + assetUris);
		logger.debug("assetEtagList: " + assetEtags);
		logger.debug("assetTypesList: " + assetTypeList);

		List<String> assetUristoDeleteList = new ArrayList<>();
		List<String> assetEtagstoDeleteList = new ArrayList<>();
		String eTag = EMPTY;
		// Assets of a type to delete are only taken when they carry an eTag
		for (final String assetType : assetTypeList) {
			for (final String assetUri : assetUriList) {
				// The type must be a whole path segment: "movie" matches ".../movie/1" but not
				// ".../movies/1".
				// A uri that holds two of the types is taken once.
				if (assetUri.contains("/"+ assetType + "/") && !assetUristoDeleteList.contains(assetUri)) {
					// indexOf finds the first occurrence, so a uri listed twice uses the eTag at
					// its first position.
					eTag = assetEtagList.get(assetUriList.indexOf(assetUri));
					if (StringUtils.isEmpty(eTag)) {
						continue;
					}
					assetUristoDeleteList.add(assetUri);
					assetEtagstoDeleteList.add(eTag);
				}
			}
		}
		
		// Lists from Arrays.asList are fixed-size, so they are copied before removing. Each eTag is
		// removed at the position of its uri, not by value, so a kept asset keeps an equal eTag.
		if (assetUristoDeleteList.size() > 0) {
			assetUriList = new ArrayList<String>(assetUriList);
			List<String> assetEtagListTemp = new ArrayList<String>(assetEtagList);
			// Walking from the end keeps the indices of unvisited entries valid as items are
			// removed; each occurrence of a deleted uri is removed, although the delete list holds
			// it only once.
			for (int i = assetUriList.size() - 1; i >= 0; i--) {
				if (assetUristoDeleteList.contains(assetUriList.get(i))) {
					assetUriList.remove(i);
					assetEtagListTemp.remove(i);
				}
			}
			assetEtagList = assetEtagListTemp;
		}

		final WorkflowMessage response = WorkflowMessageFactory.createAckMessage(request);
		response.putValue(ASSET_URIS_TO_DELETE, convertListToString(assetUristoDeleteList));
		response.putValue(ASSET_ETAGS_TO_DELETE, convertListToString(assetEtagstoDeleteList));
		response.putValue(ASSET_URIS_TO_RESERVE, convertListToString(assetUriList));
		response.putValue(ASSET_ETAGS_TO_RESERVE, convertListToString(assetEtagList));
		
		return response;
	}

	/**
	 * Example: ["", ""] joins to ":", which becomes ""; ["a", ""] joins to "a:" and stays "a:".
	 */
	private static String convertListToString(final List<String> values) {
		String valuesStr = StringUtils.join(values, DELIMITER);
		if(valuesStr.replaceAll(DELIMITER, "").trim().isEmpty()){
			valuesStr = EMPTY;
		}
		return valuesStr;
	}
	
}
