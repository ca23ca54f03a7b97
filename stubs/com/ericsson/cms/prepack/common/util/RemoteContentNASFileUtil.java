// Stand-in for the engine's file helper for metadata files on shared storage: local files, UTF-8.
package com.ericsson.cms.prepack.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class RemoteContentNASFileUtil {

	public static String getFileContent(String path) {
		try {
			return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void writeFile(String path, String content) throws IOException {
		Files.write(Paths.get(path), content.getBytes(StandardCharsets.UTF_8));
	}

	public static DocumentBuilder setUpDocumentBuilder(DocumentBuilderFactory factory, String path)
			throws ParserConfigurationException {
		return factory.newDocumentBuilder();
	}
}
