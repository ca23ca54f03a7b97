// Stand-in for the workflow engine's marshaller. A message as XML:
// <workflowMessage type="ACK"><parameter name="eTag">abc</parameter>
// <parameter name="types"><item>Movie</item><item>Poster</item></parameter></workflowMessage>
package com.tandbergtv.workflow.message.util;

import com.tandbergtv.workflow.message.WorkflowMessage;

import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Marshaller {

	public static Marshaller newMarshaller() {
		return new Marshaller();
	}

	public Document marshal(WorkflowMessage message) throws ParserConfigurationException {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = document.createElement("workflowMessage");
		root.setAttribute("type", message.getType());
		document.appendChild(root);
		for (Map.Entry<String, Object> value : message.getValues().entrySet()) {
			Element parameter = document.createElement("parameter");
			parameter.setAttribute("name", value.getKey());
			if (value.getValue() instanceof List) {
				for (Object item : (List<?>) value.getValue()) {
					parameter.appendChild(document.createElement("item")).setTextContent(String.valueOf(item));
				}
			} else {
				parameter.setTextContent(String.valueOf(value.getValue()));
			}
			root.appendChild(parameter);
		}
		return document;
	}
}
