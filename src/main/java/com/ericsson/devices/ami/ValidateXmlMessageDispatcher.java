/*
 * Checks an XML metadata file named in a workflow request against the Ericsson-I01 XSD schema and
 * answers with an acknowledgement message that carries the outcome. generateResponse loads the
 * schema from the classpath, or else from the AMI plugin directory, and attaches it to a
 * namespace-aware DocumentBuilderFactory. It then parses the file's content while
 * SimpleErrorHandler records every warning and error into a list that the method owns. The reply
 * always holds an isValid flag, and it adds an error message and the collected list only when
 * something went wrong.
 */
package com.ericsson.devices.ami;

import com.ericsson.cms.prepack.common.util.RemoteContentNASFileUtil;
import com.tandbergtv.watchpoint.communication.Util;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.io.IOUtils;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This workflow job validate the I01 Xml metadata file.
 */
public class ValidateXmlMessageDispatcher extends BaseA7MessageDispatcher {
    /**
     * Request key whose value is the path of the metadata file to validate; it is also the path
     * passed to RemoteContentNASFileUtil.
     */
    private static String METADATA_XML_FILE = "metadataXmlFile";
    private static String IS_VALID = "isValid";
    private static final String ERROR_MESSAGE = "error-message";
    private static final String ERROR_LIST = "validationErrors";
    /**
     * Base directory used only when the schema is not on the classpath; "schemas/Ericsson-I01.xsd"
     * is appended to it.
     */
    static String AMI_PLUGIN_DIR = "/opt/tandbergtv/cms/workflow/plugins/subsystems/AMI/";

    /**
     * Public constructor
     *
     * @param conf        - workflow job configurations
     * @param destination - message destination
     */
    public ValidateXmlMessageDispatcher(final IDispatcherConfiguration conf,
                                        final IDestination destination) {

        super(conf, destination);
    }

    /*
     * Implementation for generating the ValidateXmlMessageDispatcher response
     */
    @Override
    protected WorkflowMessage generateResponse(final WorkflowMessage request) {
        logger.debug("Calling ValidateXmlMessage : generateResponse");
        final List<String> valErrors = new ArrayList<>();
        Util.validateRequired(request, new String[] { METADATA_XML_FILE });
        final String metadataFilePath =
                Util.getStringValueTrimmed(request, METADATA_XML_FILE);
        // isValid becomes true only if parsing finishes with an empty error list; every other path
        // leaves it false and replaces the default message.
        boolean isValid = false;
        String errorMessage = "Xml doc is valid";
        final DocumentBuilderFactory docBuilderFactory =
                DocumentBuilderFactory.newInstance();
        // This turns off DTD validation only; XSD validation still happens because the schema is
        // set on the factory further down.
        docBuilderFactory.setValidating(false);
        docBuilderFactory.setNamespaceAware(true);
        final SchemaFactory schemaFactory =
                SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        // References from the schema to other schema resources are resolved through
        // ResourceResolver instead of the factory's default lookup.
        schemaFactory.setResourceResolver(new ResourceResolver());
        // Step 1 : read schema from the classpath
        InputStream schemaStream =
                this.getClass().getResourceAsStream("/Ericsson-I01.xsd");
        // Fall back to the AMI plugin directory.
        if (schemaStream == null) {
            logger.info("Failed to read the schema file Ericsson-I01.xsd, and try to load it from the AMI plugin directory.");
            try {
                schemaStream =  new FileInputStream(AMI_PLUGIN_DIR + "schemas/Ericsson-I01.xsd");
            } catch (FileNotFoundException e) {
                logger.error("Ericsson-I01.xsd File not found", e);
            }
        }
        Schema schema = null;
        try {
            // Step 2 : Create new schema
            schema = schemaFactory
                    .newSchema(new Source[] { new StreamSource(schemaStream) });
            logger.debug("Schema validation is complete");
            // Step 3: Set the schema to the parser
            docBuilderFactory.setSchema(schema);
            // Do not resolve external entities in the metadata file
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Step 4: Parse the metadata file
            final DocumentBuilder builder =
                    RemoteContentNASFileUtil.setUpDocumentBuilder(docBuilderFactory, metadataFilePath);
            // The handler shares valErrors with this method, so anything recorded during parsing
            // can be read once parse returns; it has to be installed before parse is called.
            builder.setErrorHandler(new SimpleErrorHandler(valErrors));
            final String metadataContent =
                    RemoteContentNASFileUtil.getFileContent(metadataFilePath);
            // The handler records problems instead of throwing, so the parse can go on past
            // recoverable errors and the verdict comes from the list rather than from an
            // exception.
            builder.parse(new InputSource(new StringReader(metadataContent)));
            // For example, a file with two schema violations leaves two messages in valErrors, so
            // isValid stays false and the message points to the list.
            if( true == valErrors.isEmpty() ) {
                isValid = true;
                logger.debug("Validation complete");
            } else {
                errorMessage = "Validation complete with errors, check error list";
                logger.debug(errorMessage);
            }
        } catch (SAXException | ParserConfigurationException | IOException ex) {
            // On an exception the message names the file path and the cause; valErrors may still
            // hold entries recorded before the failure.
            errorMessage = metadataFilePath + " is not valid because "
                    + ex.getMessage();
            logger.debug("Validation error: " + ex.getMessage());
        } finally {
            // Runs on every path; commons-io closeQuietly ignores a null stream and any close
            // failure.
            IOUtils.closeQuietly(schemaStream);
        }

        final WorkflowMessage responseMessage =
            WorkflowMessageFactory.createAckMessage(request);
        responseMessage.putValue(IS_VALID, isValid);
        // A clean result adds only isValid. For example, an exception with nothing recorded adds
        // isValid=false and the message but no list, because the list is attached only when it is
        // non-empty.
        if( false == isValid  || 0 < valErrors.size()) {
            responseMessage.putValue(ERROR_MESSAGE, errorMessage);
            if( false == valErrors.isEmpty() ) {
                responseMessage.putValue(ERROR_LIST,  valErrors );
            }
        }
        return responseMessage;
    }

    /**
     * Inner class implementing the ErrorHandler
     */
    public class SimpleErrorHandler implements ErrorHandler {
        /**
         * The dispatcher's own list, which is filled in place and never copied.
         */
        private List<String> errorList;

        /**
         * Object constructor
         *
         * @param errorList Schema validation error list
         */
        public SimpleErrorHandler(final List<String> errorList) {
            this.errorList = errorList;
        }

        @Override
        public void error(final SAXParseException e) throws SAXException {
            errorList.add(e.getMessage());
            logger.debug("error:" + e.getMessage());
        }

        @Override
        public void fatalError(final SAXParseException e) throws SAXException {
            errorList.add(e.getMessage());
            logger.debug("Fatal:" + e.getMessage());
        }

        @Override
        public void warning(final SAXParseException e) throws SAXException {
            // Warnings go into the same list as errors, so a document that produces only a warning
            // is still reported as not valid.
            errorList.add(e.getMessage());
            logger.debug("warning:" + e.getMessage());
        }
    }
}
