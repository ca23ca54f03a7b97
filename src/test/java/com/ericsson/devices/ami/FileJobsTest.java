/*
 * Tests the jobs that work only on a metadata file or on separated lists of ids and eTags. Each
 * dispatcher gets a null configuration and a null destination, and each request goes through
 * Requests.send, which builds the XML HTTP message the dispatcher parses. Files go into a per-test
 * temporary folder. Requests.file always writes to metadata.xml, so a second file in one test
 * replaces the first.
 */
package com.ericsson.devices.ami;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tandbergtv.workflow.adaptor.dispatcher.DispatcherException;
import com.tandbergtv.workflow.adaptor.util.XMLDocumentUtility;
import com.tandbergtv.workflow.message.HTTPMessage;
import com.tandbergtv.workflow.message.HTTPPayload;
import com.tandbergtv.workflow.message.WorkflowMessage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The jobs that read or write metadata files and need no asset service.
 */
class FileJobsTest {

	/**
	 * JUnit sets this field to a new temporary directory for each test and deletes it afterwards.
	 */
	@TempDir
	Path folder;

	/**
	 * Reads the file as UTF-8, the same charset Requests.file writes with, so the checks do not
	 * depend on the platform charset.
	 */
	private static String written(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}

	@Test
	void addAssetEtagWritesTheETagsAndRefusesCountsThatDiffer() throws Exception {
		String path = Requests.file(folder, Requests.METADATA);
		AddAssetEtagDispatcher dispatcher = new AddAssetEtagDispatcher(null, null);

		// Two uriIds but one eTag. The job must refuse the request, and the check below requires
		// the file to be left byte for byte unchanged.
		WorkflowMessage nack = Requests.send(dispatcher, "metadataFilePath", path,
				"assetUriIds", "provider.com/Title/T1:provider.com/Movie/M1", "assetEtags", "e1");
		assertEquals("NACK", nack.getType());
		assertEquals("false", nack.getParameterValue("success"));
		assertEquals(Requests.METADATA, written(path));

		// The eTags are matched to the ids by position. Title gets e1, and Movie gets e2 in place
		// of "old". getFirstChild and getLastChild reach those elements only because METADATA has
		// no whitespace between them.
		WorkflowMessage ack = Requests.send(dispatcher, "metadataFilePath", path,
				"assetUriIds", "provider.com/Title/T1:provider.com/Movie/M1", "assetEtags", "e1:e2");
		assertEquals("ACK", ack.getType());
		assertEquals("true", ack.getParameterValue("success"));
		Element assets = XMLDocumentUtility.loadXml(written(path)).getDocumentElement();
		assertEquals("e1", ((Element) assets.getFirstChild()).getAttribute("eTag"));
		assertEquals("e2", ((Element) assets.getLastChild()).getAttribute("eTag"));

		// non-ASCII text, with ISO-8859-1 as the tests' platform charset
		String accented = Requests.file(folder, "<Assets><Title uriId=\"provider.com/Title/Café\"/></Assets>");
		assertEquals("ACK", Requests.send(dispatcher, "metadataFilePath", accented,
				"assetUriIds", "provider.com/Title/Café", "assetEtags", "e3").getType());
		// The expected text puts eTag before uriId and closes the element itself, so the written
		// form is checked as well as the value.
		assertTrue(written(accented).contains("<Title eTag=\"e3\" uriId=\"provider.com/Title/Café\"/>"));
	}

	@Test
	void getAssetUriIdsListsTheIdsOfTheFile() throws Exception {
		WorkflowMessage ack = Requests.send(new GetAssetUriIdsDispatcher(null, null),
				"metadataFilePath", Requests.file(folder, Requests.METADATA));
		assertEquals("ACK", ack.getType());
		// The ids come back joined by colons, in the order they appear in the file.
		assertEquals("provider.com/Title/T1:provider.com/Movie/M1", ack.getParameterValue("assetUriIds"));
	}

	@Test
	void sortAssetByAssetTypeMatchesWholeSegmentsAndKeepsAssetsWithoutETagAndEachKeptETag() throws Exception {
		// There are four uris and four eTag slots, and the last slot is empty. assetTypesToDelete
		// is a List, so it travels as item elements.
		WorkflowMessage ack = Requests.send(new SortAssetByAssetTypeDispatcher(null, null),
				"assetUris", "p/Movie/M1:p/Movies/M2:p/Poster/P1:p/Movie/M3",
				"assetEtags", "e1:e2:e1:",
				"assetTypesToDelete", Arrays.asList("Movie"));
		// Only M1 is deleted. "Movies" is not the whole segment "Movie", and M3 is kept because it
		// has no eTag.
		assertEquals("p/Movie/M1", ack.getParameterValue("assetUristoDelete"));
		assertEquals("e1", ack.getParameterValue("assetEtagstoDelete"));
		assertEquals("p/Movies/M2:p/Poster/P1:p/Movie/M3", ack.getParameterValue("assetUristoReserve"));
		// e1 appears in both answers: once for the deleted M1, once for the kept P1. This shows
		// the split goes by position, not by value. The trailing colon keeps M3's empty slot.
		assertEquals("e2:e1:", ack.getParameterValue("assetEtagstoReserve"));
	}

	@Test
	void sendRefusesAPayloadThatIsNotXmlAndNacksAMissingParameter() throws Exception {
		GetAssetUriIdsDispatcher dispatcher = new GetAssetUriIdsDispatcher(null, null);
		// A payload that is not XML makes send throw, rather than answer with a NACK.
		assertThrows(DispatcherException.class, () -> dispatcher.send(new HTTPMessage(new HTTPPayload("not xml"))));

		// A value of a single space counts as missing. The error message must name the parameter.
		WorkflowMessage nack = Requests.send(dispatcher, "metadataFilePath", " ");
		assertEquals("NACK", nack.getType());
		assertTrue(((String) nack.getParameterValue("error-message")).contains("metadataFilePath"));
	}

	@Test
	void validateXmlAcceptsAValidFileAndListsTheErrorsOfAnInvalidOne() throws Exception {
		ValidateXmlMessageDispatcher dispatcher = new ValidateXmlMessageDispatcher(null, null);
		WorkflowMessage valid = Requests.send(dispatcher, "metadataXmlFile", Requests.file(folder, Requests.METADATA));
		assertEquals("true", valid.getParameterValue("isValid"));

		WorkflowMessage invalid = Requests.send(dispatcher, "metadataXmlFile",
				Requests.file(folder, "<Assets><Movie eTag=\"e1\"/><Trailer uriId=\"p/Trailer/X1\"/></Assets>"));
		assertEquals("false", invalid.getParameterValue("isValid"));
		List<?> errors = (List<?>) invalid.getParameterValue("validationErrors");
		// Exactly two errors are expected, in document order. Each is matched only by a word in
		// its text.
		assertEquals(2, errors.size());
		assertTrue(errors.get(0).toString().contains("uriId"));
		assertTrue(errors.get(1).toString().contains("Trailer"));
	}

	@Test
	void sortAssetUriIdsOrdersTheIdsByPurgeOrderAndLeavesOutOtherTypes() throws Exception {
		SortAssetUriIdsDispatcher dispatcher = new SortAssetUriIdsDispatcher(null, null);
		// This list is separated by a comma and a space, unlike the colon lists of the other jobs.
		WorkflowMessage ack = Requests.send(dispatcher, "assetUriIds",
				"provider.com/Title/T1, provider.com/Movie/M1, provider.com/Trailer/X1, provider.com/Poster/P1, provider.com/Movie/M2");
		// The expected order is Poster, then Movie, then Title. The two Movies keep their input
		// order, and Trailer is dropped.
		assertEquals(Arrays.asList("provider.com/Poster/P1", "provider.com/Movie/M1", "provider.com/Movie/M2", "provider.com/Title/T1"),
				ack.getParameterValue("sortedAssetUriIdList"));
		assertEquals(Arrays.asList("Poster", "Movie", "Movie", "Title"), ack.getParameterValue("sortedAssetTypeList"));

		// A second request on the same dispatcher returns only its own id, so nothing carries over
		// between sends. A single id must still come back as a list.
		WorkflowMessage next = Requests.send(dispatcher, "assetUriIds", "provider.com/Movie/M3");
		assertEquals(Arrays.asList("provider.com/Movie/M3"), next.getParameterValue("sortedAssetUriIdList"));
	}
}
