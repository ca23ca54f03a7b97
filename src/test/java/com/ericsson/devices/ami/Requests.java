package com.ericsson.devices.ami;

import com.tandbergtv.workflow.adaptor.dispatcher.AbstractDispatcher;
import com.tandbergtv.workflow.adaptor.util.XMLDocumentUtility;
import com.tandbergtv.workflow.message.HTTPMessage;
import com.tandbergtv.workflow.message.HTTPPayload;
import com.tandbergtv.workflow.message.IMessage;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.util.Marshaller;
import com.tandbergtv.workflow.message.util.Unmarshaller;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Sends a request to a dispatcher as the engine does, as XML in an HTTP message, and reads the
 * answer back.
 */
final class Requests {

	static final String METADATA = "<Assets><Title uriId=\"provider.com/Title/T1\"/>"
			+ "<Movie uriId=\"provider.com/Movie/M1\" eTag=\"old\"/></Assets>";

	/** Writes a metadata file into the folder and gives its path. */
	static String file(Path folder, String content) throws Exception {
		return Files.write(folder.resolve("metadata.xml"), content.getBytes(StandardCharsets.UTF_8)).toString();
	}

	static WorkflowMessage send(AbstractDispatcher dispatcher, Object... namesAndValues) throws Exception {
		WorkflowMessage request = new WorkflowMessage("REQUEST");
		for (int i = 0; i < namesAndValues.length; i += 2) {
			request.putValue((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		String xml = XMLDocumentUtility.convertToString(Marshaller.newMarshaller().marshal(request));
		IMessage answer = dispatcher.send(new HTTPMessage(new HTTPPayload(xml)));
		return Unmarshaller.unmarshal(XMLDocumentUtility.loadXml(answer.getPayload().getContent()));
	}
}
