package com.caltemex.shared.udd;

import com.caltemex.shared.CySchemaCache;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.CyXmlParseHandlerBase;
import com.caltemex.shared.utils.CyStreamUtils;
import com.caltemex.shared.utils.CyUtilityCtorException;
import com.caltemex.shared.utils.CyXmlUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.validation.Schema;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collection of utility routines used solely when processing a UDD database.
 *
 */
final class CyUddXmlUtils
{
    /**
     * Used to store properties in UDD files.
     */
    public static class CyUddXmlPropSetHandler extends CyXmlParseHandlerBase<Object>
    {
        private final CyUddPropertySet mPropSet;
        /** The text of the current element read so far. */
        private final StringBuilder mText = new StringBuilder ();

        /**
         * @param tgt   The property set to which the property will be added.
         */
        public CyUddXmlPropSetHandler (final CyUddPropertySet tgt)
        {
            this.mPropSet = tgt;
        }

        @Override
        protected Object getData ()
        {
            // The handler produces no result of its own; its output is what it adds to mPropSet.
            return (null);
        }

        /**
         * Parses the contents of an XML fragment of the form <name>value</name>.
         * Uses the current element name and the characters server to create a
         * property.
         * @param ch                The XML characters.
         * @param start             The start of the XML text in the passed array.
         * @param length            The length of the text.
         * @throws SAXException     If an error occurs.
         */
        @Override
        public void characters ( final char[] ch, final int start, final int length )
                    throws SAXException
        {
            // A SAX parser may report one element's text in several calls (at each entity, at
            // buffer edges), so the pieces are gathered and the whole text so far is stored under
            // the current element's name.
            this.mText.append (ch, start, length);
            final String currentElement = this.getCurrentElement ();
            this.mPropSet.addProperty (currentElement, this.mText.toString ());
        }

        @Override
        public void startElement ( final String uri, final String localName, final String qName
                                 , final Attributes attributes ) throws SAXException
        {
            super.startElement (uri, localName, qName, attributes);
            this.mText.setLength (0);
        }

        @Override
        public void endElement ( final String uri, final String localName, final String qName )
                    throws SAXException
        {
            super.endElement (uri, localName, qName);
            this.mText.setLength (0);
        }
    }

    private CyUddXmlUtils ()
    {
        // Throwing here stops instances being created even by reflection.
        throw (new CyUtilityCtorException ());
    }

    /**
     * Obtains a schema for a schema file from the schema cache.
     * @param schemaFile        The schema file to load.
     * @return                  The built instance of schema.
     * @throws CyUddException   Unable to create the schema.
     */
    public static Schema createSchema (final Path schemaFile) throws CyUddException
    {
        try
        {
            // Schemas come from the shared cache, so repeat loads of the same path reuse the built
            // schema.
            return (CySchemaCache.getInstance().getFromPath (schemaFile));
        }
        catch (SAXException e)
        {
            final String msg = String.format
                ( CySharedResources.translate ("Unable to load schema file '%1$s' : %2$s")
                , schemaFile.toString (), e.getLocalizedMessage ());
            throw new CyUddException (msg, e);
        }
        catch (FileNotFoundException e)
        {
            final String msg = String.format
                ( CySharedResources.translate ("Unable to find schema file '%1$s' : %2$s")
                , schemaFile.toString (), e.getLocalizedMessage ());
            throw new CyUddException (msg, e);
        }
    }

    /**
     * Instantiates a schema from a schema input stream with the XML Schema
     * specified namespace.
     * @param src               The source containing the schema.
     * @return                  The built instance of schema. It is recommended
     *                              to maintain a copy of it as it is the instantiation
     *                              that is slow.
     * @throws CyUddException   Unable to create the schema.
     */
    public static Schema createSchema (final InputStream src) throws CyUddException
    {
        try
        {
            return (CyXmlUtils.createSchema (src));
        }
        catch (SAXException e)
        {
            throw new CyUddException
                ( String.format
                  ( CySharedResources.translate ("Unable to load schema : %1$s")
                  , e.getLocalizedMessage ())
                , e);
        }
        catch (FileNotFoundException e)
        {
            throw new CyUddException
                ( String.format
                  ( CySharedResources.translate ("Unable to find schema : %1$s")
                  , e.getLocalizedMessage ())
                , e);
        }
    }

    /**
     * Allocates a new SAX parser matching the passed in Schema, and optionally
     * namespace settings.
     * @param schema                The schema to use.
     * @param namespaceAware        True if parser is to open in namespace aware mode.
     * @return                      The opened parser.
     * @throws CyUddException       Unable to build the parser.
     */
    public static SAXParser createSAXParser ( final Schema schema, final boolean namespaceAware )
                            throws CyUddException
    {
        try
        {
            return (CyXmlUtils.createSAXParser (schema, namespaceAware));
        }
        catch (SAXException e)
        {
            final String msg = CySharedResources.translate ("Unable to create XML parser. SAX error.");
            throw new CyUddException (msg, e);
        }
        catch (ParserConfigurationException e)
        {
            final String msg = CySharedResources.translate ("Unable to create XML parser. Incorrect configuration.");
            throw new CyUddException (msg, e);
        }
    }
    
    /**
     * Allocates a new DOM document builder matching the passed in Schema.
     * @param schema                The schema to use.
     * @return                      The appropriate DOM builder.
     */
    public static DocumentBuilder createDOMBuilder (final Schema schema)
    {
        return (CyXmlUtils.createDOMBuilder (schema));
    }

    /**
     * Loads the specified XML file and processes it using the passed in
     * SAX parser. It is the responsibility of the caller that the parser
     * instance be set up correctly up front.
     * @param parser                The XML parser to use.
     * @param xmlFile               The file to read and process.
     * @param handler               The handler to use. This handler will
     *                                  get the parsed events.
     * @throws CyUddException       Unable to parse the file.
     * @throws IOException          Unable to read the file.
     */
    public static void parseXml ( final SAXParser parser, final Path xmlFile
                                , final DefaultHandler handler )
                     throws CyUddException, IOException
    {
        try
        {
            // Only a file-not-found error is turned into a CyUddException here; other IOExceptions
            // pass through unchanged.
            parseXml (parser, CyStreamUtils.createInputSource (xmlFile), xmlFile, handler);
        }
        catch (FileNotFoundException e)
        {
            throw new CyUddException
                ( String.format
                  ( CySharedResources.translate ("Unable to find file '%1$s' : %2$s")
                  , xmlFile.toString (), e.getLocalizedMessage ())
                , e);
        }
    }

    /**
     * Loads the specified XML input source and processes it using the passed in
     * SAX parser. It is the responsibility of the caller that the parser
     * instance be set up correctly up front.
     * @param parser                The XML parser to use.
     * @param xml                   The xml source to read and process.
     * @param xmlFile               The file that is being parsed, useful for
     *                                  getting a reasonable message.
     * @param handler               The handler to use. This handler will
     *                                  get the parsed events.
     * @throws CyUddException       Unable to parse the file.
     * @throws IOException          Unable to read the file.
     */
    public static void parseXml ( final SAXParser parser, final InputSource xml,
                                  final Path xmlFile, final DefaultHandler handler )
                     throws CyUddException, IOException
    {
        try
        {
            parser.parse (xml, handler);
        }
        catch (SAXException e)
        {
            /** Quick check to see if this is a UDD Error */
            final Exception inner = e.getException ();
            // A handler can report a CyUddException wrapped in a SAXException. Rethrowing the
            // inner exception keeps its own error code and message instead of wrapping it again.
            if (inner instanceof CyUddException)
            {
                throw (CyUddException) inner;
            }
            
            final String msg;
            // xmlFile may be null when the source did not come from a file, so the message leaves
            // out the name.
            if (xmlFile == null)
            {
                msg = String.format
                    ( CySharedResources.translate ("Error parsing XML : %1$s")
                    , e.getLocalizedMessage ());
            }
            else
            {
                msg = String.format
                    ( CySharedResources.translate ("Error parsing XML file '%1$s' : %2$s")
                    , xmlFile.toString (), e.getLocalizedMessage ());
            }

            throw new CyUddException (msg, e);
        }
    }
}
