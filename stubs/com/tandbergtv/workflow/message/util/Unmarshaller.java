// Stand-in for the workflow engine's unmarshaller: reads the XML form that Marshaller writes. A
// parameter with items gives an ArrayList<String>, any other its text.
package com.tandbergtv.workflow.message.util;

import com.tandbergtv.workflow.message.WorkflowMessage;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Unmarshaller {

	public static WorkflowMessage unmarshal(Document document) {
		Element root = document.getDocumentElement();
		if (!"workflowMessage".equals(root.getTagName())) {
			throw new IllegalArgumentException("Not a workflow message: " + root.getTagName());
		}
		WorkflowMessage message = new WorkflowMessage(root.getAttribute("type"));
		NodeList parameters = root.getElementsByTagName("parameter");
		for (int i = 0; i < parameters.getLength(); i++) {
			Element parameter = (Element) parameters.item(i);
			NodeList items = parameter.getElementsByTagName("item");
			if (items.getLength() == 0) {
				message.putValue(parameter.getAttribute("name"), parameter.getTextContent());
				continue;
			}
			ArrayList<String> list = new ArrayList<String>();
			for (int j = 0; j < items.getLength(); j++) {
				list.add(items.item(j).getTextContent());
			}
			message.putValue(parameter.getAttribute("name"), list);
		}
		return message;
	}
}
