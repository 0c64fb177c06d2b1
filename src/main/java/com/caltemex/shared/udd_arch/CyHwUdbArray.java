/*
 * Reads a DSI XML file into an ordered list of DSIs, each built with a map from connection type
 * and bit to a signal. parse can first build a version 1 schema and then streams the file through
 * a SAX handler. Each DSI element opens a new connection map, and the Connection elements after it
 * fill that map until the next DSI starts.
 */
package com.caltemex.shared.udd_arch;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CyPair;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.CyVersionedSchema;
import com.caltemex.shared.CyXmlParseHandlerBase;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;
import javax.xml.validation.Schema;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A UDB array.
 */
@CyImmutable
public class CyHwUdbArray
{
    /**
     * List of DSIs in the array.
     */
    private final List<CyHwDsi> mDsi;

    /**
     * Creates a UDB array.
     */
    public CyHwUdbArray(@NotNull final List<CyHwDsi> dsi)
    {
        mDsi = Collections.unmodifiableList(dsi);
    }

    /**
     * @return All DSIs of this array.
     */
    public List<CyHwDsi> getAllDsi()
    {
        return mDsi;
    }

    /**
     * idx is the DSI's position in the list. The parser makes this equal to the DSI's number when
     * DSIs arrive numbered 0, 1, 2 in order; an index outside the list throws
     * IndexOutOfBoundsException.
     */
    public CyHwDsi getDsi(int idx)
    {
        return mDsi.get(idx);
    }

    /**
     * Same flow as the trigger parser: a schema error is returned as is, and otherwise the
     * handler's result is returned.
     */
    public static CyRsltOrErr<CyHwUdbArray> parse(@NotNull final Path path, final boolean useSchemaValidation)
    {
        final UdbArrayXmlHandler handler = new UdbArrayXmlHandler();

        final CyRsltOrErr<CyHwUdbArray> res;
        final boolean isEncodedDataFile = true;

        if (useSchemaValidation)
        {
            final CyRsltOrErr<Schema> schRes = handler.createSchema(isEncodedDataFile, path, new CyVersionedSchema(1,
                    CySharedResources.verbatim("resources/cydatadsis_v1.xsd"),
                    CySharedResources.verbatim("xml_version")));
            res = schRes.isOk() ? handler.parse(path, isEncodedDataFile, schRes.getValue())
                    : new CyRsltOrErr<>(schRes.getError());
        }
        else
        {
            res = handler.parse(path, isEncodedDataFile, null);
        }

        return res;
    }


    private static final class UdbArrayXmlHandler extends CyXmlParseHandlerBase.ParseHandler<CyHwUdbArray>
    {
        /**
         * The element name of a connection in the signal view.
         */
        @CyConst
        private static final String ELEM_CONNECTION = CySharedResources.verbatim("Connection");

        /**
         * The name of a DSI element.
         */
        @CyConst
        private static final String ELEM_DSI = CySharedResources.verbatim("DSI");
        
        
        /**
         * The connection type attribute name.
         */
        @CyConst
        private static final String ATTR_TYPE = CySharedResources.verbatim("type");

        
        /**
         * The bit attribute name.
         */
        @CyConst
        private static final String ATTR_BIT = CySharedResources.verbatim("bit");

        
        private final List<CyHwDsi> mDsi = new ArrayList<>();
        
        /**
         * Connection map handed to the DSI most recently started; each DSI element replaces it.
         */
        private Map<CyPair<CyHwDsi.ConnectionType, Integer>, CyHwSignal> mConnections;

        public UdbArrayXmlHandler()
        {
        }
        

        @Override
        protected CyHwUdbArray getData()
        {
            return new CyHwUdbArray(mDsi);
        }

        @Override
        public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
                throws SAXException
        {
            try
            {
                if (ELEM_CONNECTION.equals(qName))
                {
                    parseConnection(attributes);
                }
                else if (ELEM_DSI.equals(qName))
                {
                    parseDsi(attributes);
                }
            }
            catch (final NumberFormatException e)
            {
                throw new SAXException(e);
            }
        }

        private void parseConnection(final Attributes attributes) throws SAXException
        {
            // decode accepts decimal, 0x or # hex, and leading-zero octal, so "0x10" and "16" give
            // the same key bit 16, while "010" gives 8.
            final Integer bit = Integer.decode(attributes.getValue(ATTR_BIT));
            final CyHwDsi.ConnectionType type = CyHwDsi.ConnectionType.valueOf(attributes.getValue(ATTR_TYPE));
            final CyHwSignal signal = CyHwSignal.parse(attributes);

            // A second Connection with the same type and bit in one DSI replaces the earlier
            // signal. A DSI element must come first, because mConnections is null until one is
            // read.
            mConnections.put(new CyPair<>(type, bit), signal);
        }

        private void parseDsi(final Attributes attributes)
        {
            // Reads the attribute at index 0 of the SAX attribute list rather than looking one up
            // by name.
            final int number = Integer.parseInt(attributes.getValue(0));
            mConnections = new HashMap<>();
            // List.add at an index inserts there and shifts later entries, and it throws
            // IndexOutOfBoundsException when the number exceeds the count read so far; for
            // example, numbers 0 then 1 give a two-entry list in that order, while a first DSI
            // numbered 1 fails.
            mDsi.add(number, new CyHwDsi(number, mConnections));
        }
    }
}
