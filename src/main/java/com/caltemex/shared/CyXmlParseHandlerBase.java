package com.caltemex.shared;

import com.caltemex.shared.utils.CyDataFileUtils;
import com.caltemex.shared.utils.CyStreamUtils;
import com.caltemex.shared.utils.CyStringUtils;
import com.caltemex.shared.utils.CyXmlUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.validation.Schema;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

/// <summary>
/// Reusable base class for XML parsing
/// </summary>
/// <typeparam name="T">data type to return after parsing</typeparam>
public abstract class CyXmlParseHandlerBase<T>
    extends DefaultHandler2
{
    /// <summary>
    /// XML parse handler that reads the XML version information.
    /// </summary>
    private final static class CyXmlVersionParser
        extends CyXmlParseHandlerBase<String>
    {
        /**
         * Attribute name used when the caller passes a null or empty version attribute name.
         */
        @CyConst
        private static final String ATTR_VER = CySharedResources.verbatim("version");

        /**
         * Stays null when the root element has no version attribute; getExpectedSchemaVersion
         * treats null as version 1.0.
         */
        private String mVersion;
        private final String mVersionAttr;
        /**
         * True until the first startElement call, so only the root element's attributes are read.
         */
        private boolean mFirstElement;

        /// <summary>
        /// Constructor
        /// </summary>
        /// <param name="versionAttr">name of the version attribute</param>
        protected CyXmlVersionParser(String versionAttr)
        {
            mVersion = null;
            mFirstElement = true;
            // override the version attribute name if it is specified
            mVersionAttr = CyStringUtils.isNullOrEmpty(versionAttr) ? ATTR_VER : versionAttr;
        }

        /// <summary>
        /// Get the parsed data from this object.  This should only be called after the parse has been completed.
        /// </summary>
        /// <returns>parsed data</returns>
        public String getData()
        {
            return mVersion;
        }

        /// <summary>
        /// On element start, look for the version attribute
        /// </summary>
        /// <param name="uri">namespace URI or zero-length string if namespace processing is not being performed</param>
        /// <param name="localName">local name (without prefix) or the empty string if namespace processing is not being performed</param>
        /// <param name="qName">qualified name (with prefix) or the empty string if qualified names are not available</param>
        /// <param name="attrs">attributes on the element</param>
        /// <exception cref="SAXException">any SAX exceptions, possibly wrapping another exception</exception>
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attrs)
            throws SAXException
        {
            // call the base class first
            super.startElement(uri, localName, qName, attrs);

            // only check the first element's attribute
            if (mFirstElement)
            {
                // Attributes.getValue returns null when the attribute is absent. An attribute that
                // is present but empty gives "", not null, so it is passed to CyVersion.create
                // instead of defaulting to 1.0.
                mVersion = attrs.getValue(mVersionAttr);
                // Cleared after the root so that a nested element with an attribute of the same
                // name cannot overwrite the root's value.
                mFirstElement = false;
            }
        }
    }

    /**
     * Standard SAX property for registering a LexicalHandler. DefaultHandler2 implements
     * LexicalHandler, so handler instances are passed as the property value.
     */
    @CyConst
    public static final String PROPERTY_LEXICAL_PARSE =
        CySharedResources.verbatim("http://xml.org/sax/properties/lexical-handler");

    @CyConst
    private static final String SCHEMA_ERR =
        CySharedResources.translate("Unable to read schema based xml file: ");

    /**
     * Qualified name of the most recently started element. It is set to null by every end tag, so
     * text after a nested element closes sees null rather than the enclosing element's name.
     */
    private String mCurrentElement;

    /// <summary>
    /// Returns the parsed data from this object. This should only be called after the parse has been completed.
    /// </summary>
    /// <returns>parsed data</returns>
    protected abstract T getData();

    /// <summary>
    /// Gets the current XML element being parsed
    /// </summary>
    /// <returns>current XML element being parsed</returns>
    protected String getCurrentElement()
    {
        // This is the qName, which can be empty when qualified names are not available.
        return mCurrentElement;
    }

    /// <summary>
    /// Keeps track of the current XML element being parsed.
    /// </summary>
    /// <param name="uri">namespace URI or zero-length string if namespace processing is not being performed</param>
    /// <param name="localName">local name (without prefix) or the empty string if namespace processing is not being performed</param>
    /// <param name="qName">qualified name (with prefix) or the empty string if qualified names are not available</param>
    /// <param name="attributes">attributes on the element</param>
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException
    {
        // keep track of the current element
        mCurrentElement = qName;
    }

    /// <summary>
    /// Clears the current element when an element ends.
    /// </summary>
    /// <param name="uri">namespace URI or zero-length string if namespace processing is not being performed</param>
    /// <param name="localName">local name (without prefix) or the empty string if namespace processing is not being performed</param>
    /// <param name="qName">qualified name (with prefix) or the empty string if qualified names are not available</param>
    /// <exception cref="SAXException">any SAX exceptions, possibly wrapping another exception</exception>
    @Override
    public void endElement(String uri, String localName, String qName)
        throws SAXException
    {
        // The enclosing element's name is not restored here; it stays null until the next start
        // tag.
        mCurrentElement = null;
    }

    /**
     * Recoverable errors are rethrown, so any schema validation error ends the parse. parse() then
     * reports it as a CyErr prefixed with SCHEMA_ERR.
     */
    @Override
    public void error(SAXParseException e)
        throws SAXException
    {
        throw e;
    }

    /**
     * Warnings are rethrown too, so a warning fails the parse just like an error.
     */
    @Override
    public void warning(SAXParseException e)
        throws SAXException
    {
        throw e;
    }

    @Override
    public void fatalError(SAXParseException e)
        throws SAXException
    {
        throw e;
    }

    /// <summary>
    /// This determines the expected schema using the extension or version attribute.
    /// </summary>
    /// <param name="fileStream">XML file to parse</param>
    /// <param name="versionAttr">Optional version attribute name (defaults to "version" if not specified)</param>
    /// <returns>expected schema version or CyErr on an error</returns>
    /// <exception cref="SAXParseException">parse exceptions</exception>
    /// <exception cref="SAXException">any SAX exceptions, possibly wrapping another exception</exception>
    /// <exception cref="IOException">I/O exceptions</exception>
    /// <exception cref="ParserConfigurationException">parser exceptions</exception>
    private static CyRsltOrErr<CyVersion> getExpectedSchemaVersion(
        @NotNull InputStream fileStream, String versionAttr)
        throws SAXParseException, SAXException, IOException, ParserConfigurationException
    {
        // get a SAX Parser without any schema
        final SAXParser parser = CyXmlUtils.createSAXParser(null, true);
        // use the version parser without schema validation
        final CyXmlVersionParser handler = new CyXmlVersionParser(versionAttr);
        // convert the file to a stream reader
        final InputSource inputXml = CyStreamUtils.createInputSource(fileStream, StandardCharsets.UTF_8);
        // parse the file
        parser.setProperty(PROPERTY_LEXICAL_PARSE, handler);
        // Parses with no schema and a separate handler, so this instance's parse state is
        // untouched. The handler does not stop after the root, so the whole stream is consumed.
        // The path-based callers therefore open the file again for the real parse.
        parser.parse(inputXml, handler);
        // get the parsed version number
        final String parsedVersionStr = handler.getData();

        // if there is a version in file, parse it.  Otherwise, default to version 1.0
        final CyRsltOrErr<CyVersion> rslt;
        // A missing version attribute defaults to 1.0, so files written before the attribute
        // existed still select the version 1 schemas.
        if (parsedVersionStr == null)
        {
            rslt = new CyRsltOrErr<>(new CyVersion(1, 0));
        }
        else // parse the version string
        {
            rslt = CyVersion.create(parsedVersionStr);
        }

        return rslt;
    }

    /// <summary>
    /// Attempt to read the XML file header and get the schema version.
    /// </summary>
    /// <param name="path">XML file to read</param>
    /// <param name="isEncodedDataFile">true if the input data file is encoded and needs decoding</param>
    /// <param name="versionAttr">Optional version attribute name (defaults to "version" if not specified)</param>
    /// <returns>the xml file schema version or CyErr on an error</returns>
    public CyRsltOrErr<CyVersion> parseXmlVersion(
        @NotNull Path path, boolean isEncodedDataFile, String versionAttr)
    {
        CyRsltOrErr<CyVersion> rslt;
        try
        {
            // Encoded data files are decoded by CyDataFileUtils.readFile, which reports failure
            // through its result. Plain files are opened directly, and a missing file arrives as
            // FileNotFoundException.
            final CyRsltOrErr<InputStream> inStream = isEncodedDataFile ?
                CyDataFileUtils.readFile( path) :
                new CyRsltOrErr<>(CyStreamUtils.createByteStream(path));
            if (inStream.isOk())
            {
                rslt = parseXmlVersion(inStream.getValue(), path, versionAttr);
            }
            else
            {
                rslt = new CyRsltOrErr<>(inStream.getError());
            }
        }
        catch (FileNotFoundException e)
        {
            rslt = new CyRsltOrErr<>(new CyErr(e.getLocalizedMessage()));
        }
        return rslt;
    }

    /// <summary>
    /// Attempt to read the XML file header and get the schema version.
    /// </summary>
    /// <param name="inStream">XML stream to read</param>
    /// <param name="path">xml stream tag</param>
    /// <param name="versionAttr">Optional version attribute name (defaults to "version" if not specified)</param>
    /// <returns>the xml file schema version or CyErr on an error</returns>
    public CyRsltOrErr<CyVersion> parseXmlVersion(
        @NotNull InputStream inStream, @NotNull Path path, String versionAttr)
    {
        CyRsltOrErr<CyVersion> rslt;
        try
        {
            rslt = getExpectedSchemaVersion(inStream, versionAttr);
        }
        catch (IOException e)
        {
            rslt = new CyRsltOrErr<>(new CyErr(e.getLocalizedMessage()));
        }
        catch (SAXException | ParserConfigurationException se)
        {
            // SAX and parser-configuration failures carry SCHEMA_ERR, the path, then the parser
            // message on a new line. IOException keeps only its own message.
            final String msg = SCHEMA_ERR + path.toString() +
                System.lineSeparator() + se.getLocalizedMessage();
            rslt = new CyRsltOrErr<>(new CyErr(msg));
        }
        return rslt;
    }

    /// <summary>
    /// Select the schemas for a given maximum schema version.  Only the major element of the
    /// maximum version is evaluated; every schema whose version is equal to or greater than it is used.
    /// </summary>
    /// <param name="path">path being parsed (used for reporting only)</param>
    /// <param name="maximumVersion">maximum schema version (from XML file)</param>
    /// <param name="versionedSchemas">array of versioned schema</param>
    /// <returns>schema built from the selected schema files or CyErr on an error</returns>
    @SuppressWarnings("boxing")
    public CyRsltOrErr<Schema> selectSchema(
        @NotNull Path path, @NotNull CyVersion maximumVersion, CyVersionedSchema... versionedSchemas)
    {
        CyErr err = CyErr.OK;

        final List<String> schemaRscs = new ArrayList<>();
        // Only the major part of maximumVersion is compared against each schema's whole-number
        // Version. Example: file version 2.3 with schemas at 1, 2 and 3 selects 2 and 3, in array
        // order.
        for(CyVersionedSchema verSchema : versionedSchemas)
        {
            // compare the maximum major version with the resource version. if the
            // resource is equal to or newer than the max version, then add to the list
            // to process. otherwise, skip to the next version resource
            if (maximumVersion.getMajor() <= verSchema.Version)
            {
                schemaRscs.add(verSchema.SchemaFile);
            }
        }

        CyRsltOrErr<Schema> rslt;
        // Reached both when no schema is new enough and when the array is empty. The message shows
        // the absolute path and the version.
        if (schemaRscs.isEmpty())
        {
            final String msg = CySharedResources.translate(
                "Could not locate Schema with matching version for file %1$s, schema version=%2$s" );
            err = new CyErr(
                String.format(msg, path.toAbsolutePath().toString(), maximumVersion));

            rslt = new CyRsltOrErr<>(err);
        }
        else
        {
            // All selected files are combined into one Schema. getClass() is the concrete
            // subclass, so resource names resolve against that class.
            try
            {
                // create the schema instance
                Schema schema = CySchemaCache.getInstance().getFromResource(
                    getClass(), schemaRscs.toArray(new String[schemaRscs.size()]));

                rslt = new CyRsltOrErr<>(schema);
            }
            catch (URISyntaxException | FileNotFoundException | SAXException  e)
            {
                String msg = CySharedResources.translate(
                        "Could not create Schema for file %1$s, schema version=%2$s");

                err = new CyErr(
                    String.format(msg, path.toAbsolutePath().toString(), maximumVersion));

                rslt = new CyRsltOrErr<>(err);
            }
        }

        return rslt;
    }

    /// <summary>
    /// This creates a schema instance from the XML file.  The XML version
    /// is used to determine the proper schema to use.
    /// </summary>
    /// <param name="isEncodedDataFile">true if the input data file is encoded and needs decoding</param>
    /// <param name="xmlFile">XML file to get schema from</param>
    /// <param name="versionedSchema">array of versioned schema</param>
    /// <returns>True, Schema in CyResult value. False, CyErr in CyResult error</returns>
    public CyRsltOrErr<Schema> createSchema(
        boolean isEncodedDataFile, Path xmlFile, CyVersionedSchema... versionedSchema)
    {
        // This initial value is always replaced by one of the branches below.
        CyRsltOrErr<Schema> schemaRes = new CyRsltOrErr<Schema>(CyErr.OK);

        // Only a null array is rejected here. An empty array continues and fails later in
        // selectSchema with the "no matching version" error.
        if (versionedSchema == null)
        {
            schemaRes = new CyRsltOrErr<>(new CyErr(
                CySharedResources.translate("createSchema() called with no input schemas" )));
        }
        else
        {
            try
            {
                final CyRsltOrErr<InputStream> inStream = isEncodedDataFile ?
                    CyDataFileUtils.readFile( xmlFile) :
                    new CyRsltOrErr<>(CyStreamUtils.createByteStream(xmlFile));
                if (inStream.isOk())
                {
                    schemaRes = createSchema(xmlFile, inStream.getValue(), versionedSchema);
                }
                else
                {
                    schemaRes = new CyRsltOrErr<>(inStream.getError());
                }
            }
            catch (FileNotFoundException e)
            {
                schemaRes = new CyRsltOrErr<>(new CyErr(e.getLocalizedMessage()));
            }
        }

        return schemaRes;
    }

    /// <summary>
    /// This creates a schema instance from the XML file.  The XML version
    /// is used to determine the proper schema to use.
    /// </summary>
    /// <param name="xmlFile">XML file to get schema from (used for reporting)</param>
    /// <param name="inputStream">XML data stream</param>
    /// <param name="versionedSchema">array of versioned schema</param>
    /// <returns>True, Schema in CyResult value. False, CyErr in CyResult error</returns>
    public CyRsltOrErr<Schema> createSchema(
        Path xmlFile, InputStream inputStream, CyVersionedSchema... versionedSchema)
    {
        CyRsltOrErr<Schema> schemaRes = new CyRsltOrErr<Schema>(CyErr.OK);

        // The attribute name is resolved first, so conflicting names fail before any XML is read.
        final CyRsltOrErr<String> attrNameRes = getVersionAttribute(versionedSchema);
        if(attrNameRes.isOk())
        {
            // read the version from the XML data and select the matching schemas
            final CyRsltOrErr<CyVersion> verRslt = parseXmlVersion(
                inputStream, xmlFile, attrNameRes.getValue());
            if(verRslt.isOk())
            {
                final CyRsltOrErr<Schema> selRes = selectSchema(xmlFile, verRslt.getValue(), versionedSchema);
                if (selRes.isOk())
                {
                    schemaRes = new CyRsltOrErr<Schema>(selRes.getValue());
                }
                else
                {
                    schemaRes = new CyRsltOrErr<Schema>(selRes.getError());
                }
            }
            else
            {
                schemaRes = new CyRsltOrErr<Schema>(verRslt.getError());
            }
        }
        else
        {
            schemaRes = new CyRsltOrErr<Schema>(attrNameRes.getError());
        }

        return schemaRes;
    }

    /// <summary>
    /// Gets the schema version attribute name from the versioned schema array.
    /// </summary>
    /// <param name="versionedSchema">array of versioned schema</param>
    /// <returns>
    ///  String value of the version attribute name if versionSchema and/or the AttributeName value
    ///  is null or empty, it will use the default. CyErr on an error
    /// </returns>
    private CyRsltOrErr<String> getVersionAttribute(CyVersionedSchema... versionedSchema)
    {
        final CyRsltOrErr<String> result;

        if (versionedSchema != null)
        {
            List<CyVersionedSchema> schemaList = new ArrayList<>();
            for (CyVersionedSchema schema : versionedSchema)
            {
                schemaList.add(schema);
            }

            // Null and empty names are dropped and duplicates collapse. Several schemas naming the
            // same attribute are accepted; two different names are an error.
            List<String> attrs = schemaList.stream()
                .map(m -> m.AttributeName)
                .filter(m -> !CyStringUtils.isNullOrEmpty(m))
                .distinct()
                .collect(Collectors.toList());

            // An empty string makes CyXmlVersionParser fall back to "version".
            if (attrs.isEmpty())
            {
                // if no specific version attribute name specified, use the default
                result = new CyRsltOrErr<String>(CyStringUtils.EMPTY);
            }
            else if (attrs.size() == 1)
            {
                result = new CyRsltOrErr<String>(attrs.get(0));
            }
            else
            {
                final String msg = CySharedResources.translate(
                    "Multiple version attribute names specified for XML schemas");
                result = new CyRsltOrErr<String>(new CyErr(msg));
            }
        }
        else
        {
            // A null array gives a result built from CyErr.OK with no attribute name. Only the
            // stream overload of createSchema can reach this, because the path overload rejects
            // null first.
            result = new CyRsltOrErr<String>(CyErr.OK);
        }

        return result;
    }

    /// <summary>
    /// Parse the given XML data stream
    /// </summary>
    /// <param name="fileStream">XML data to parse</param>
    /// <param name="path">xml stream tag</param>
    /// <param name="schema">schema for validation</param>
    /// <returns>parsed contents of the given XML file or CyErr on an error</returns>
    public CyRsltOrErr<T> parse(
        @NotNull  InputStream fileStream, @NotNull Path path, Schema schema)
    {
        CyRsltOrErr<T> rslt;
        // A null schema, as used by getExpectedSchemaVersion, parses without validation.
        try
        {
            // get the SAX parser for the given schema, use namespaces
            final SAXParser parser = CyXmlUtils.createSAXParser(schema, true);
            // convert the file to a stream reader
            final InputSource inputXml = CyStreamUtils.createInputSource(fileStream, StandardCharsets.UTF_8);
            // parse the file
            parser.setProperty(PROPERTY_LEXICAL_PARSE, this);
            // This instance is both the content handler and the lexical handler, so
            // DefaultHandler2 lexical callbacks such as comments and CDATA reach subclasses. State
            // lives in the instance's fields, so one instance must not run two parses at once.
            parser.parse(inputXml, this);
            // get the parsed file contents
            rslt = new CyRsltOrErr<T>(getData());
        }
        catch (IOException e)
        {
            rslt = new CyRsltOrErr<>(new CyErr(e.getLocalizedMessage()));
        }
        catch (SAXException | ParserConfigurationException se)
        {
            final String msg = SCHEMA_ERR + path.toString() +
                System.lineSeparator() + se.getLocalizedMessage();
            rslt = new CyRsltOrErr<>(new CyErr(msg));
        }
        finally
        {
            try
            {
                // The stream is closed here on success and on failure alike, so callers must not
                // reuse it. A failed close is only logged at DEBUG and does not change the
                // returned result.
                fileStream.close();
            }
            catch (IOException e)
            {
                ICyLogger.getDefaultInstance().log(
                    ICyLogger.Level.DEBUG, e.getLocalizedMessage());
            }
        }

        // return the result (actual data or error)
        return rslt;
    }

    /// <summary>
    /// Parse the given XML file
    /// </summary>
    /// <param name="path">XML file to parse</param>
    /// <param name="isEncodedDataFile">true if the input data file is encoded and needs decoding</param>
    /// <param name="schema">schema for validation</param>
    /// <returns>parsed contents of the given XML file or CyErr on an error</returns>
    public CyRsltOrErr<T> parse(
        @NotNull Path path, boolean isEncodedDataFile, Schema schema)
    {
        CyRsltOrErr<T> rsltStream;
        try
        {
            final CyRsltOrErr<InputStream> fileStream = isEncodedDataFile ?
                CyDataFileUtils.readFile( path) :
                new CyRsltOrErr<>(CyStreamUtils.createByteStream(path));
            if (fileStream.isOk())
            {
                rsltStream = parse(fileStream.getValue(), path, schema);
            }
            else
            {
                rsltStream = new CyRsltOrErr<>(fileStream.getError());
            }
        }
        catch (IOException e)
        {
            // Covers FileNotFoundException from opening a plain file. Only opening failures reach
            // this catch, because parse() converts its own I/O errors into results.
            final String msg = SCHEMA_ERR + path.toString() +
                System.lineSeparator() + e.getLocalizedMessage();
            rsltStream = new CyRsltOrErr<>(new CyErr(msg));
        }
        return rsltStream;
    }

    /***************************************************************************************************
    * Nested Types
    ***************************************************************************************************/

    /// <summary>
    /// This class provides a basic parsing framework with no default overrides.
    /// </summary>
    /// <typeparam name="T">data type to return after parsing</typeparam>
    /// <threadsafety instance="false" static="false"/>
    public abstract static class ParseHandler<T>
        extends CyXmlParseHandlerBase<T>
    {
        /// <summary>
        /// Returns the parsed data from this object. This should only be called after the parse has been completed.
        /// </summary>
        /// <returns>parsed data</returns>
        @Override
        abstract protected T getData();
    }
}
