package com.ericsson.devices.ami;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Hands the schema factory the files that the I01 schema refers to, looked up by their system id
 * where the schema itself is looked up: first at the classpath root, then in the AMI plugin
 * directory.
 */
public class ResourceResolver implements LSResourceResolver {

	@Override
	public LSInput resolveResource(String type, String namespaceURI, String publicId,
			String systemId, String baseURI) {
		InputStream stream = getClass().getResourceAsStream("/" + systemId);
		if (stream == null) {
			try {
				stream = new FileInputStream(ValidateXmlMessageDispatcher.AMI_PLUGIN_DIR + "schemas/" + systemId);
			} catch (FileNotFoundException e) {
				// Without an input the schema factory reports the missing file itself.
				return null;
			}
		}
		try {
			LSInput input = ((DOMImplementationLS) DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().getDOMImplementation()).createLSInput();
			input.setByteStream(stream);
			input.setPublicId(publicId);
			input.setSystemId(systemId);
			return input;
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
	}
}
