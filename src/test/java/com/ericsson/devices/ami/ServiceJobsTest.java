/*
 * Tests the jobs that call the asset metadata service. The service runs in memory from
 * AssetMetadataService on a port the system picks, and is started before each test and stopped
 * after it. A new handler holds each server's eTags, so every test begins with an empty store.
 * Each dispatcher gets a null configuration and an HTTPDevice holding the server's URL. Tests that
 * need stored assets submit the sample file first. The service makes random eTags, so the tests
 * read them back instead of writing them out.
 */
package com.ericsson.devices.ami;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tandbergtv.workflow.comm.HTTPDevice;
import com.tandbergtv.workflow.message.WorkflowMessage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.AssetMetadataService;

/**
 * The jobs that call the asset metadata service, against its stand-in on a free port.
 */
class ServiceJobsTest {

	/**
	 * The two uriIds of Requests.METADATA, in file order.
	 */
	private static final String TITLE = "provider.com/Title/T1";
	private static final String MOVIE = "provider.com/Movie/M1";

	@TempDir
	Path folder;

	private HttpServer server;
	private HTTPDevice service;

	@BeforeEach
	void startService() throws Exception {
		// Port 0 lets the system choose a free port. The line below reads the chosen port back.
		server = AssetMetadataService.start(0);
		service = new HTTPDevice("http://127.0.0.1:" + server.getAddress().getPort());
	}

	@AfterEach
	void stopService() {
		server.stop(0);
	}

	/**
	 * Optional arguments: the first is sent as assetUriIdsToUpdate and the second as
	 * assetEtagsToUpdate. Any further ones are ignored.
	 */
	private WorkflowMessage submit(String content, String... eTagsToUpdate) throws Exception {
		String path = Requests.file(folder, content);
		if (eTagsToUpdate.length == 0) {
			return Requests.send(new BulkSubmitMessageDispatcher(null, service), "metadataFilePath", path);
		}
		return Requests.send(new BulkSubmitMessageDispatcher(null, service), "metadataFilePath", path,
				"assetUriIdsToUpdate", eTagsToUpdate[0], "assetEtagsToUpdate", eTagsToUpdate[1]);
	}

	/** Submits the two assets of the sample file and gives their eTags, title first. */
	private String[] stored() throws Exception {
		// The answer joins the eTags with colons, in submit order, so index 0 is the Title and
		// index 1 is the Movie.
		return ((String) submit(Requests.METADATA).getParameterValue("assetEtags")).split(":");
	}

	@Test
	void bulkSubmitStoresTheAssetsAndAcksAnETagMismatchAsUnsuccessful() throws Exception {
		// Title is given t1 in the file, while Movie keeps "old". Neither asset is stored yet, so
		// the service accepts both.
		WorkflowMessage ack = submit(Requests.METADATA, TITLE, "t1");
		assertTrue(new String(Files.readAllBytes(folder.resolve("metadata.xml")), StandardCharsets.UTF_8)
				.contains("<Title eTag=\"t1\" uriId=\"" + TITLE + "\"/><Movie eTag=\"old\""));
		assertEquals("ACK", ack.getType());
		assertEquals("true", ack.getParameterValue("success"));
		assertEquals("200", ack.getParameterValue("responseCode"));
		assertEquals(TITLE + ":" + MOVIE, ack.getParameterValue("assetUriIds"));
		assertEquals(2, ((String) ack.getParameterValue("assetEtags")).split(":").length);

		// Movie is now stored, and "wrong" differs from its stored eTag, so the service answers
		// 412. The job still answers ACK, marked unsuccessful with that code.
		WorkflowMessage mismatch = submit(Requests.METADATA, MOVIE, "wrong");
		assertEquals("ACK", mismatch.getType());
		assertEquals("false", mismatch.getParameterValue("success"));
		assertEquals("412", mismatch.getParameterValue("responseCode"));

		// The service answers 400 to a body it cannot parse, and the job passes that code on in a
		// NACK.
		WorkflowMessage refused = submit("not a metadata file");
		assertEquals("NACK", refused.getType());
		assertEquals("400", refused.getParameterValue("responseCode"));
	}

	@Test
	void deleteAssetNacksAWrongETagAndCountsAnAbsentAssetAsDeleted() throws Exception {
		String movieETag = stored()[1];
		DeleteAssetMessageDispatcher dispatcher = new DeleteAssetMessageDispatcher(null, service);
		// An If-Match that differs gives 412, which this job answers with a NACK.
		assertEquals("NACK", Requests.send(dispatcher, "assetUri", MOVIE, "assetEtag", "wrong").getType());

		WorkflowMessage deleted = Requests.send(dispatcher, "assetUri", MOVIE, "assetEtag", movieETag);
		assertEquals("true", deleted.getParameterValue("deleted"));
		assertEquals("204", deleted.getParameterValue("responseCode"));

		// No eTag is sent, and the asset was just removed. The service answers 404, which still
		// counts as deleted.
		WorkflowMessage absent = Requests.send(dispatcher, "assetUri", MOVIE);
		assertEquals("true", absent.getParameterValue("deleted"));
		assertEquals("404", absent.getParameterValue("responseCode"));
	}

	@Test
	void batchDeleteAssetsDeletesNothingWhenTheCountsDiffer() throws Exception {
		String[] eTags = stored();
		BatchDeleteAssetsMessageDispatcher dispatcher = new BatchDeleteAssetsMessageDispatcher(null, service);
		// Two uris but one eTag. The eTag lookup right after shows that the title is still stored.
		WorkflowMessage nack = Requests.send(dispatcher, "assetUris", TITLE + ":" + MOVIE, "assetEtags", eTags[0]);
		assertEquals("NACK", nack.getType());
		assertEquals(eTags[0], Requests.send(new GetAssetEtagMessageDispatcher(null, service), "assetUri", TITLE).getParameterValue("eTag"));

		WorkflowMessage ack = Requests.send(dispatcher, "assetUris", TITLE + ":" + MOVIE, "assetEtags", eTags[0] + ":" + eTags[1]);
		assertEquals("ACK", ack.getType());
		assertEquals("200", ack.getParameterValue("responseCode"));
		// After the deletion, asking for both assets' eTags gives an empty string.
		assertEquals("", Requests.send(new GetAssetEtagListMessageDispatcher(null, service),
				"assetUriIds", TITLE + ":" + MOVIE).getParameterValue("eTagList"));
	}

	@Test
	void getAssetEtagReadsTheETagOfAnAsset() throws Exception {
		String movieETag = stored()[1];
		WorkflowMessage ack = Requests.send(new GetAssetEtagMessageDispatcher(null, service), "assetUri", MOVIE);
		assertEquals("ACK", ack.getType());
		assertEquals(movieETag, ack.getParameterValue("eTag"));
	}

	@Test
	void getAssetEtagListKeepsAnEmptySlotForAnAbsentAsset() throws Exception {
		String[] eTags = stored();
		// M9 was never stored. Its slot stays empty between the others, giving "t::m".
		WorkflowMessage ack = Requests.send(new GetAssetEtagListMessageDispatcher(null, service),
				"assetUriIds", TITLE + ":provider.com/Movie/M9:" + MOVIE);
		assertEquals(eTags[0] + "::" + eTags[1], ack.getParameterValue("eTagList"));
	}

	@Test
	void getEtagAttributeReadsTheAssetAndNacksAnAbsentOneWithItsCode() throws Exception {
		String movieETag = stored()[1];
		GetEtagAttributeMessageDispatcher dispatcher = new GetEtagAttributeMessageDispatcher(null, service);
		WorkflowMessage ack = Requests.send(dispatcher, "assetUriId", MOVIE);
		assertEquals("ACK", ack.getType());
		assertEquals(movieETag, ack.getParameterValue("assetEtag"));
		assertEquals("200", ack.getParameterValue("responseCode"));

		// An absent asset makes this job answer NACK with 404, unlike the delete job, which counts
		// it as success.
		WorkflowMessage nack = Requests.send(dispatcher, "assetUriId", "provider.com/Movie/M9");
		assertEquals("NACK", nack.getType());
		assertEquals("404", nack.getParameterValue("responseCode"));
	}
}
