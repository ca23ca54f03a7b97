package com.ericsson.devices.ami;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.adaptor.dispatcher.AbstractDispatcher;
import com.tandbergtv.workflow.adaptor.dispatcher.DispatcherException;
import com.tandbergtv.workflow.adaptor.util.XMLDocumentUtility;
import com.tandbergtv.workflow.comm.HTTPDevice;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.HTTPMessage;
import com.tandbergtv.workflow.message.HTTPPayload;
import com.tandbergtv.workflow.message.IMessage;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;
import com.tandbergtv.workflow.message.util.Marshaller;
import com.tandbergtv.workflow.message.util.Unmarshaller;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Base A7 message dispatcher
 *
 */
public abstract class BaseA7MessageDispatcher extends AbstractDispatcher {

	/**
	 * Shared by all subclasses, which log through this instance.
	 */
	protected static final Logger logger = new TitleWoContextLogger(
			Logger.getLogger(BaseA7MessageDispatcher.class));

	protected IDestination destination;
	/**
	 * Charset name that subclasses use for metadata bytes and URL encoding.
	 */
	protected static String UTF_8_ENCODING = "UTF-8";
	
	/**
	 * @param conf
	 *            - dispatcher configuration
	 * @param connDetails
	 *            - connection details to get to the A7 service endpoint
	 */
	public BaseA7MessageDispatcher(IDispatcherConfiguration conf,
			IDestination connDetails) {
		super(conf, connDetails);
		this.destination = connDetails;
	}

	/**
	 * Parses the request, lets the subclass generate the response and
	 * serializes it into an HTTP message
	 */
	public IMessage send(IMessage msg) throws DispatcherException {

		WorkflowMessage message = null;
		WorkflowMessage response = null;
		try {
			// A payload that cannot be parsed fails the whole send with a DispatcherException,
			// because there is no request to build a NACK from.
			message = getWorkflowMessage(msg);
		} catch (Exception e) {
			String errMsg = "Failed to parse the workflow message, error: "
					+ e.getMessage();
			throw new DispatcherException(errMsg, e);
		}
		try {
			// Only RuntimeExceptions are converted into a NACK with the error text, so subclasses
			// report failures by throwing unchecked exceptions. The caller still receives a normal
			// HTTP message.
			response = generateResponse(message);
		} catch (RuntimeException e) {
			String errorMessage = "Failed to perform operation, error: "
					+ e.getMessage();
			response = generateNackMessage(message, errorMessage);
			logger.error(errorMessage, e);
		}
		// Serialize the workflow message
		try {
			// Both ACK and NACK responses pass through this serialization. A failure here is the
			// only other path that ends in a DispatcherException.
			Document responseDocument = Marshaller.newMarshaller().marshal(
					response);
			String responseValue = XMLDocumentUtility
					.convertToString(responseDocument);
			HTTPPayload httpPayload = new HTTPPayload(responseValue);
			HTTPMessage responseMsg = new HTTPMessage(httpPayload);
			logger.debug("Generated message: " + responseMsg);
			return responseMsg;
		} catch (Exception e) {
			String errMsg = "Could not serialize the workflow message response to XML, error: "
					+ e.getMessage();
			throw new DispatcherException(errMsg, e);
		}
	}

	/**
	 * To implement by children
	 * 
	 * @return the response
	 */
	protected abstract WorkflowMessage generateResponse(WorkflowMessage request);

	/**
	 * Parses the request message into a workflow message
	 * 
	 */
	private WorkflowMessage getWorkflowMessage(IMessage message)
			throws Exception {

		Document doc = XMLDocumentUtility.loadXml(message.getPayload()
				.getContent());
		return Unmarshaller.unmarshal(doc);
	}

	/**
	 * Returns a workflow message NACK based on the original request message
	 * 
	 * @param request
	 *            - the original workflow message request
	 * @param errorMessage
	 *            - the error message
	 * @return the workflow message representing a failed communication
	 * 
	 */
	protected WorkflowMessage generateNackMessage(WorkflowMessage request,
			String errorMessage) {
		WorkflowMessage response = WorkflowMessageFactory
				.createNackMessage(request);
		response.putValue("error-message", errorMessage);
		return response;
	}

	/**
	 * get Connection url from Httpdevice
	 * 
	 * @throws RuntimeException if the url is malformed
	 */
	protected URL getConnectionUrl() {
		try {
			// Only an HTTPDevice destination supplies a URL; any other destination leaves this
			// string empty.
			String connectionUrl = "";
			if (destination instanceof HTTPDevice)
				connectionUrl = ((HTTPDevice) getDestination()).getUrl();
			return new URL(connectionUrl);
		} catch (MalformedURLException e) {
			String message = "Error while getting preparing url from connections string: ";
			throw new RuntimeException(message, e);
		}
	}

	/**
	 * get list from workflow message
	 * 
	 * @param workflowMessage - the message holding the parameter
	 * @param name - the parameter name
	 * @return the parameter value as a list
	 */
	protected List<?> getListValues(WorkflowMessage workflowMessage, String name) {
		Object value = workflowMessage.getParameterValue(name);
		// An absent parameter fails the instanceof test as well, so both cases throw and reach the
		// caller as a NACK.
		if (value instanceof List<?>) {
			return (List<?>) value;
		} else {
			String msg = "Error, input param: " + name
					+ " type is not list , please check.";
			logger.error(msg);
			throw new RuntimeException(msg);
		}
	}

	/**
	 * get A7 connection string
	 * @return the destination as a string
	 */
	protected String getConnectionString() {
		// Callers build request URLs by appending "/" and an asset URI to this value.
		return destination.toString();
	}
}
