/*
 * Reads clock topology from an XML file into root clock groups, divider types and divider outputs.
 * `parse` optionally builds a version 1 schema and runs a SAX handler. While the handler is inside
 * a `Root` element, each `Connection` joins that root's group; outside one, each `Connection`
 * becomes an output. `Type` elements add divider types. The three collections are wrapped in
 * unmodifiable views in the constructor.
 */
package com.caltemex.shared.udd_arch;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.CyVersionedSchema;
import com.caltemex.shared.CyXmlParseHandlerBase;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.xml.validation.Schema;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A collection of data for clocks.
 * 
 */
@CyImmutable
public final class CyHwClocks
{
    /**
     * One inner collection per `Root` element, each holding that root's connections in document
     * order.
     */
    private final List<Collection<CyHwSignal>> mRoots;

    private final Collection<DividerType> mDividers;

    private final List<CyHwSignal> mOutputs;

    private static final class ClockXmlHandler extends CyXmlParseHandlerBase.ParseHandler<CyHwClocks>
    {
        @CyConst
        private static final String ELEM_ROOT = CySharedResources.verbatim("Root");

        @CyConst
        private static final String ELEM_TYPE = CySharedResources.verbatim("Type");

        @CyConst
        private static final String ELEM_CONNECTION = CySharedResources.verbatim("Connection");

        @CyConst
        private static final String ATTR_INTSIZE = CySharedResources.verbatim("int_size");

        @CyConst
        private static final String ATTR_FRACTSIZE = CySharedResources.verbatim("fract_size");

        @CyConst
        private static final String ATTR_COUNT = CySharedResources.verbatim("count");

        /**
         * Handler-side accumulators that later back the result directly through unmodifiable
         * views.
         */
        private final List<Collection<CyHwSignal>> mRoots = new ArrayList<>();

        private final Collection<DividerType> mDividers = new LinkedList<>();

        private final List<CyHwSignal> mOutputs = new ArrayList<>();

        /**
         * True between a `Root` start tag and its end tag; it decides where each `Connection`
         * goes.
         */
        private boolean mInRoot;


        public ClockXmlHandler()
        {
        }


        @Override
        protected CyHwClocks getData()
        {
            return new CyHwClocks(mRoots, mDividers, mOutputs);
        }


        @Override
        public void startElement(String uri, String lName, String qName, Attributes attrs)
                throws SAXException
        {
            // Any `NumberFormatException` raised here, including from signal parsing, is turned
            // into a `SAXException` so the SAX error path reports it.
            try
            {
                if (ELEM_ROOT.equals(qName))
                {
                    mInRoot = true;
                    // The new group is appended last, so connections in this root always reach it
                    // through the last index.
                    mRoots.add(new LinkedList<>());
                }
                else if (ELEM_TYPE.equals(qName))
                {
                    parseDividerType(attrs);
                }
                else if (ELEM_CONNECTION.equals(qName))
                {
                    final CyHwSignal signal = CyHwSignal.parse(attrs);
                    if (mInRoot)
                    {
                        // Example: Root{A,B}, C, Root{D} yields roots [[A,B],[D]] and outputs [C].
                        mRoots.get(mRoots.size() - 1).add(signal);
                    }
                    else
                    {
                        mOutputs.add(signal);
                    }
                }
            }
            catch (final NumberFormatException e)
            {
                // The original exception is kept as the cause of the `SAXException`.
                throw new SAXException(e);
            }
        }


        private void parseDividerType(@NotNull Attributes attributes)
                throws NumberFormatException
        {
            // Unsigned parsing accepts values up to 4294967295; values above `Integer.MAX_VALUE`
            // wrap, so "4294967295" is stored as -1. A missing attribute or a minus sign throws
            // `NumberFormatException`.
            final int intSize = Integer.parseUnsignedInt(attributes.getValue(ATTR_INTSIZE));
            final int fractSize = Integer.parseUnsignedInt(attributes.getValue(ATTR_FRACTSIZE));
            final int count = Integer.parseUnsignedInt(attributes.getValue(ATTR_COUNT));
            mDividers.add(new DividerType(intSize, fractSize, count));
        }


        @Override
        public void endElement(String uri, String lName, String qName) throws SAXException
        {
            // Clearing the flag sends later connections to the outputs list until the next `Root`
            // starts.
            if (ELEM_ROOT.equals(qName))
            {
                mInRoot = false;
            }
        }
    }


    /**
     * Constructs new instance with supplied values.
     * 
     * @param roots one or more root clock sources.
     * @param dividers number of and structure of integer dividers in PERI.
     * @param outputs identifies peri division output connections.
     */
    CyHwClocks(@NotNull List<Collection<CyHwSignal>> roots,
            @NotNull Collection<DividerType> dividers, @NotNull List<CyHwSignal> outputs)
    {
        // Views, not copies, of the collections passed in.
        mRoots = Collections.unmodifiableList(roots);
        mDividers = Collections.unmodifiableCollection(dividers);
        mOutputs = Collections.unmodifiableList(outputs);
    }


    /**
     * Retrieves possible root clocks.
     * 
     * @return place holders for dynamic values that control root clock selection.
     */
    public List<Collection<CyHwSignal>> getRootClocks()
    {
        return mRoots;
    }


    /**
     * Retrieves device's clock dividers.
     * 
     * @return place holders for dynamic values that control PERI divider.
     */
    public Iterable<DividerType> getPeriDividers()
    {
        // Exposed only as `Iterable`, which yields dividers in file order because they are held in
        // a `LinkedList`.
        return mDividers;
    }


    /**
     * Retrieves clocks after peri divider(s).
     * 
     * @return list of clocks after peri divider(s).
     */
    public List<CyHwSignal> getPeriTargets()
    {
        return mOutputs;
    }


    /**
     * Parses clock data from the provided file.
     * 
     * @param path path to xml file.
     * @param useSchemaValidation when set, the xml file is validated against a schema.
     * @return result with the parsed clock data, or with details of an error encountered.
     */
    public static CyRsltOrErr<CyHwClocks> parse(@NotNull Path path, boolean useSchemaValidation)
    {
        final ClockXmlHandler handler = new ClockXmlHandler();
        final boolean isEncodedDataFile = true;
        CyRsltOrErr<CyHwClocks> res;
        if (useSchemaValidation)
        {
            CyRsltOrErr<Schema> schRes = handler.createSchema(
                    isEncodedDataFile,
                    path,
                    new CyVersionedSchema(1, CySharedResources
                            .verbatim("resources/cydataclocks_v1.xsd"),
                            CySharedResources.verbatim("xml_version")));
            // Parsing runs only when the schema was created; otherwise the schema error is
            // returned as the result.
            res = schRes.isOk() ? handler.parse(path, isEncodedDataFile, schRes.getValue())
                    : new CyRsltOrErr<CyHwClocks>(schRes.getError());
        }
        else
        {
            res = handler.parse(path, isEncodedDataFile, null);
        }
        return res;
    }

    /**
     * Integer divider.
     * 
     */
    @CyImmutable
    public final static class DividerType
    {
        private final int mIntegerSize;

        private final int mFractionalSize;

        private final int mCount;


        public DividerType(int intSize, int fractSize, int count)
        {
            mIntegerSize = intSize;
            mFractionalSize = fractSize;
            mCount = count;
        }


        public int getIntegerBits()
        {
            return mIntegerSize;
        }


        public int getFractionalBits()
        {
            return mFractionalSize;
        }


        public int getCount()
        {
            return mCount;
        }
    }
}
