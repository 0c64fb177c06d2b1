package com.caltemex.shared.utils;

import com.caltemex.shared.CyAssert;
import com.caltemex.shared.CyConst;
import com.caltemex.shared.CySharedResources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.validation.constraints.NotNull;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * XML utility methods for schemas, parsers and formatting.
 */
public final class CyXmlUtils {
	@CyConst
	public static final String NAMESPACE_BASE = CySharedResources.verbatim("http://vendor.example/xsd/");

	/**
	 * Private constructor for no object instantiation.
	 *
	 * @throws CyUtilityCtorException
	 *             when the constructor is called, which will happen at runtime.
	 */
	private CyXmlUtils() {
		// Throwing here also stops creating an instance through reflection.
		throw new CyUtilityCtorException();
	}

    /**
     * creates an XML schema from the given schema files.
     *
     * @param schemaFiles the schema files to create a Schema object from
     * @return the XML Schema that was created
     * @throws SAXException indicates that is could not be created
     * @throws FileNotFoundException thrown if the file is not found.
     */
    public static Schema createSchema(final Path ...schemaFiles) throws SAXException, FileNotFoundException {
    	final SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    	final SAXSource[] sources = new SAXSource[schemaFiles.length];
    	// The sources stay in argument order and are combined into one Schema by newSchema.
    	for (int i = 0; i < schemaFiles.length; i++) {
			final InputSource inpSrc = CyStreamUtils.createInputSource(schemaFiles[i]);
			sources[i] = new SAXSource(inpSrc);
    	}
		return schemaFactory.newSchema(sources);
    }

    /**
     * merges the given schema streams into a schema.
     *
     * @param schemaFiles streams containing schemas to merge
     * @return a merged schema
     * @throws SAXException if the schemas could not be merged
     * @throws FileNotFoundException thrown if the file is not found.
     */
    public static Schema createSchema(final InputStream ...schemaFiles) throws SAXException, FileNotFoundException {
    	final SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    	final SAXSource[] sources = new SAXSource[schemaFiles.length];
    	for (int i = 0; i < schemaFiles.length; i++) {
			// Each stream is handed over with UTF-8 as the charset.
			final InputSource inpSrc = CyStreamUtils.createInputSource(schemaFiles[i], StandardCharsets.UTF_8);
			sources[i] = new SAXSource(inpSrc);
    	}
		return schemaFactory.newSchema(sources);
    }

    /**
     * factory method to create a SAXParser from the given optional schema.
     *
     * @param schema the schema to use for validation. Null may be given for no schema.
     * @param namespaceAware true if the parser should recognize namespaces, false otherwise.
     * @return a parser to use for XML parsing.
     * @throws SAXException when a SAX error has occurred
     * @throws ParserConfigurationException when the parser configuration cannot be created.
     */
	public static SAXParser createSAXParser(final Schema schema, final boolean namespaceAware)
			throws SAXException, ParserConfigurationException {
    	final SAXParserFactory factory = SAXParserFactory.newInstance();
    	factory.setNamespaceAware(namespaceAware);
    	// do not resolve external entities
    	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	// A factory that does not recognise a feature throws SAXNotRecognizedException, which
    	// reaches the caller as a SAXException.
    	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	if (schema != null) {
    		factory.setSchema(schema);
		}
		return factory.newSAXParser();
    }

    /**
     *  Create DOM document builder from provided schema (can be null).
     *
     *  namespaces are NOT recognized
     *  Schema, if provided is used
     *  fatal errors cause an exception
     *
     * @param schema A possibly null schema
     * @return a new DOM builder that implements the options set here
     */
    public static DocumentBuilder createDOMBuilder(final Schema schema) {
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// With namespaces off, node names keep their prefixes as written and getLocalName returns
		// null.
		dbf.setNamespaceAware(false);
		if (schema != null) {
			dbf.setSchema(schema);
		}
		dbf.setIgnoringElementContentWhitespace(true);
		DocumentBuilder db = null;
		try {
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// A factory that rejects either feature throws ParserConfigurationException, which
			// ends in the assertion below.
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			db = dbf.newDocumentBuilder();
			// DefaultHandler2 silently ignores warnings and recoverable errors
			db.setErrorHandler(new DefaultHandler2());
		} catch (final ParserConfigurationException e) {
			CyAssert.fail(CySharedResources.verbatim("Should not be possible."));
		}
		return db;
	}

	/**
 	* Returns indented contents of a XML document.
 	* @param xml XML document to format.
 	* @return formatted XML document.
 	* @throws TransformerException if the document could not be transformed.
 	* @throws IOException if the writer could not be closed.
  	*/
	public static String addWhitespace(@NotNull final String xml) throws TransformerException, IOException {
	    final String yes = CySharedResources.verbatim("yes");
	    final String two = CySharedResources.verbatim("2");
	    final Transformer t = TransformerFactory.newInstance().newTransformer();
	    t.setOutputProperty(OutputKeys.INDENT, yes);
	    t.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, yes);
	    // Both keys are set because different TransformerFactory implementations read the indent
	    // amount from different namespaces.
	    t.setOutputProperty(CySharedResources.verbatim("{http://xml.apache.org/xslt}indent-amount"), two);
	    t.setOutputProperty(CySharedResources.verbatim("{http://xml.apache.org/xalan}indent-amount"), two);
	    // The text is taken before the writer closes. Closing a StringWriter has no effect, but it
	    // is declared to throw IOException.
	    try (Writer out = new StringWriter()) {
	        t.transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
	        return out.toString();
	    }
	}

	/**
	 * creates the XML schema streams required to parse the XML files.
	 * @param cls a class.
	 * @param schemaRscs schemas to use for parsing the XML files.
	 * @return array of schema input streams; an entry is null if its resource was not found.
	 * @throws URISyntaxException not thrown by this implementation.
	 */
	public static InputStream[] createSchemaStreams(
			@NotNull final Class<?> cls, @NotNull final String ...schemaRscs) throws URISyntaxException {
		// An entry stays null when its resource is missing. The caller owns the returned streams
		// and must close them.
		final InputStream[] streams = new InputStream[schemaRscs.length];
		for (int i = 0; i < schemaRscs.length; i++) {
			// Names follow Class.getResourceAsStream: they are relative to the package of cls
			// unless they start with "/".
			streams[i] = cls.getResourceAsStream(schemaRscs[i]);
		}
		return streams;
	}
}
