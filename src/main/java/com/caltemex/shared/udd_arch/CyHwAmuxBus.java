/*
 * Reads an amux bus description from an XML file and holds it as an immutable list of segments and
 * a list of switches. `parse` optionally builds a version 1 schema, then runs a SAX handler over
 * the file. As elements arrive, each `Segment` element opens a segment, and the `Pad` and
 * `Connection` elements after it fill that segment's maps. `Switch` elements each become one
 * `AmuxT`. The handler's lists are wrapped in unmodifiable views to form the result, so nothing is
 * copied.
 */
package com.caltemex.shared.udd_arch;

import com.caltemex.shared.CyAssert;
import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.CyVersionedSchema;
import com.caltemex.shared.CyXmlParseHandlerBase;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.constraints.NotNull;
import javax.xml.validation.Schema;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Configuration of the hardware amux bus. Contains segments who are connected by switches.
 * 
 */
@CyImmutable
public final class CyHwAmuxBus
{
    /**
     * Segments in the order their `Segment` elements appear in the file.
     */
    private final List<Segment> mSegments;

    /**
     * Switches in the order their `Switch` elements appear in the file.
     */
    private final List<AmuxT> mAmuxTs;

    /**
     * SAX handler that gathers segments and switches element by element; only start tags are
     * handled, so the structure is inferred from element order alone.
     */
    private final static class AnalogXmlHandler extends CyXmlParseHandlerBase.ParseHandler<CyHwAmuxBus>
    {
        @CyConst
        private static final String ELEM_SEGMENT = CySharedResources.verbatim("Segment");

        @CyConst
        private static final String ELEM_PAD = CySharedResources.verbatim("Pad");

        @CyConst
        private static final String ELEM_CONNECTION = CySharedResources.verbatim("Connection");

        @CyConst
        private static final String ELEM_SWITCH = CySharedResources.verbatim("Switch");

        @CyConst
        private static final String ATTR_NUMBER = CySharedResources.verbatim("number");

        @CyConst
        private static final String ATTR_REGISTER = CySharedResources.verbatim("register");

        @CyConst
        private static final String ATTR_NAME = CySharedResources.verbatim("name");

        @CyConst
        private static final String ATTR_BUS = CySharedResources.verbatim("bus");

        @CyConst
        private static final String ATTR_DEFINE = CySharedResources.verbatim("define");

        @CyConst
        private static final String ATTR_LEFT_A = CySharedResources.verbatim("leftA");

        @CyConst
        private static final String ATTR_LEFT_A_MASK = CySharedResources.verbatim("leftAMask");

        @CyConst
        private static final String ATTR_RIGHT_A = CySharedResources.verbatim("rightA");

        @CyConst
        private static final String ATTR_RIGHT_A_MASK = CySharedResources.verbatim("rightAMask");

        @CyConst
        private static final String ATTR_LEFT_B = CySharedResources.verbatim("leftB");

        @CyConst
        private static final String ATTR_LEFT_B_MASK = CySharedResources.verbatim("leftBMask");

        @CyConst
        private static final String ATTR_RIGHT_B = CySharedResources.verbatim("rightB");

        @CyConst
        private static final String ATTR_RIGHT_B_MASK = CySharedResources.verbatim("rightBMask");

        /**
         * Grows by one entry per `Segment` element and ends up backing the result's segment list.
         */
        private final List<Segment> mParsedSegments = new ArrayList<>();

        /**
         * Grows by one entry per `Switch` element and ends up backing the result's switch list.
         */
        private final List<AmuxT> mParsedAmuxTs = new ArrayList<>();

        /**
         * Pad map of the most recently started segment; it is null until the first `Segment`
         * element, so a `Pad` before any segment fails on `put`.
         */
        private Map<Integer, String> mParsedPads;

        /**
         * Connection map of the most recently started segment; like the pad map, it is replaced at
         * each `Segment` element.
         */
        private Map<String, CyHwSignal> mParsedConnections;


        public AnalogXmlHandler()
        {
        }


        @Override
        protected CyHwAmuxBus getData()
        {
            // Wraps the handler's own lists, so the result reflects whatever has been collected up
            // to this call.
            return new CyHwAmuxBus(mParsedSegments, mParsedAmuxTs);
        }


        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException
        {
            if (ELEM_SEGMENT.equals(qName))
            {
                // A fresh pair of maps is made for each segment, so pads and connections that
                // follow are attributed only to this segment.
                mParsedPads = new ConcurrentHashMap<>();
                mParsedConnections = new ConcurrentHashMap<>();
                final String parsedSegmentName = attributes.getValue(ATTR_NAME);
                // The `bus` attribute must be exactly one character; for example "A" yields bus
                // 'A', while "AB" fails the check.
                CyAssert.check(attributes.getValue(ATTR_BUS).length() == 1, CySharedResources
                        .verbatim("Expected amuxbus indentify to have length 1."));
                final char parsedBusName = attributes.getValue(ATTR_BUS).charAt(0);
                final String define = attributes.getValue(ATTR_DEFINE);
                // The segment is added before its pads and connections are read; this works
                // because `Segment` keeps views of these maps, and later puts show through them.
                mParsedSegments.add(new Segment(parsedSegmentName, parsedBusName, define,
                        mParsedPads, mParsedConnections));
            }
            else if (ELEM_PAD.equals(qName))
            {
                // A pad number that is not a decimal integer throws `NumberFormatException`
                // straight out of `startElement`, since this handler does not catch it.
                final Integer number = Integer.valueOf(attributes.getValue(ATTR_NUMBER));
                final String name = attributes.getValue(ATTR_NAME);
                // A repeated pad number within one segment replaces the earlier name.
                mParsedPads.put(number, name);
            }
            else if (ELEM_CONNECTION.equals(qName))
            {
                final String name = attributes.getValue(ATTR_NAME);
                // The signal is built from the same attribute set that supplied the connection's
                // name.
                final CyHwSignal connection = CyHwSignal.parse(attributes);
                // A repeated connection name within one segment keeps only the last signal.
                mParsedConnections.put(name, connection);
            }
            else if (ELEM_SWITCH.equals(qName))
            {
                // The switch number is parsed as a decimal integer; the register and mask values
                // are kept as raw strings.
                final Integer number = Integer.valueOf(attributes.getValue(ATTR_NUMBER));
                final String register = attributes.getValue(ATTR_REGISTER);
                final String leftA = attributes.getValue(ATTR_LEFT_A);
                final String leftAMask = attributes.getValue(ATTR_LEFT_A_MASK);
                final String leftB = attributes.getValue(ATTR_LEFT_B);
                final String leftBMask = attributes.getValue(ATTR_LEFT_B_MASK);
                final String rightA = attributes.getValue(ATTR_RIGHT_A);
                final String rightAMask = attributes.getValue(ATTR_RIGHT_A_MASK);
                final String rightB = attributes.getValue(ATTR_RIGHT_B);
                final String rightBMask = attributes.getValue(ATTR_RIGHT_B_MASK);
                // Each switch becomes one `AmuxT`, independent of which segment was last opened.
                mParsedAmuxTs.add(new AmuxT(number.intValue(), register, leftA, leftAMask, leftB,
                        leftBMask, rightA, rightAMask, rightB, rightBMask));
            }
        }
    }


    /**
     * Constructs new instance with supplied values.
     * 
     * @param segments list of all segments connected by this amux.
     * @param amuxTs list of all switches.
     */
    public CyHwAmuxBus(@NotNull List<Segment> segments, @NotNull List<AmuxT> amuxTs)
    {
        // Unmodifiable views, not copies: callers cannot change the lists through this object, but
        // the lists passed in still back it.
        mSegments = Collections.unmodifiableList(segments);
        mAmuxTs = Collections.unmodifiableList(amuxTs);
    }


    /**
     * Parses analog bus data from the provided file.
     * 
     * @param path path to xml file.
     * @param useSchemaValidation when set, the xml file is validated against a schema.
     * @return result with the parsed amux bus data, or with details of an error encountered.
     */
    public static CyRsltOrErr<CyHwAmuxBus> parse(@NotNull Path path,
            boolean useSchemaValidation)
    {
        AnalogXmlHandler handler = new AnalogXmlHandler();
        // Passed unchanged to both schema creation and parsing.
        final boolean isEncodedDataFile = true;
        CyRsltOrErr<CyHwAmuxBus> res;
        if (useSchemaValidation)
        {
            // The schema is created from the file path and a version 1 schema resource; this must
            // succeed before any parsing happens.
            CyRsltOrErr<Schema> schRes = handler.createSchema(
                    isEncodedDataFile,
                    path,
                    new CyVersionedSchema(1, CySharedResources
                            .verbatim("resources/cydataamuxbus_v1.xsd"),
                            CySharedResources.verbatim("xml_version")));
            if (schRes.isOk())
            {
                res = handler.parse(path, isEncodedDataFile, schRes.getValue());
            }
            else
            {
                // When schema creation fails, its error becomes the result and the file is not
                // parsed.
                res = new CyRsltOrErr<>(schRes.getError());
            }
        }
        else
        {
            // A null schema makes the parse run without validation.
            res = handler.parse(path, isEncodedDataFile, null);
        }
        return res;
    }


    /**
     * Retrieves state.
     * 
     * @return segments connected by this amux.
     */
    public List<Segment> getSegments()
    {
        // Returned as an unmodifiable view; an attempt to modify it throws
        // `UnsupportedOperationException`.
        return mSegments;
    }


    /**
     * Retrieves state.
     * 
     * @return switches of this amux bus.
     */
    public List<AmuxT> getAmuxTs()
    {
        return mAmuxTs;
    }

    /**
     * An analog route element for analog muxbus.
     * 
     */
    @CyImmutable
    public static class Segment
    {
        private final String mName;

        private final char mBus;

        private final String mDefine;

        private final Map<Integer, String> mPads;

        private final Map<String, CyHwSignal> mConnections;


        public Segment(@NotNull String name, char bus, @NotNull String define,
                @NotNull Map<Integer, String> pads, @NotNull Map<String, CyHwSignal> connections)
        {
            mName = name;
            mBus = bus;
            mDefine = define;
            // Views over the maps given, so entries the handler adds after construction appear
            // here too.
            mPads = Collections.unmodifiableMap(pads);
            mConnections = Collections.unmodifiableMap(connections);
        }


        public String getName()
        {
            return mName;
        }


        public char getBus()
        {
            return mBus;
        }


        public String getDefine()
        {
            return mDefine;
        }


        public Map<Integer, String> getPads()
        {
            return mPads;
        }


        public Map<String, CyHwSignal> getConnections()
        {
            return mConnections;
        }
    }

    /**
     * A switch connecting amux bus segments.
     * 
     */
    public static class AmuxT
    {
        private final int mNumber;

        private final String mRegister;

        private final String mLeftA;

        private final String mLeftAMask;

        private final String mLeftB;

        private final String mLeftBMask;

        private final String mRightA;

        private final String mRightAMask;

        private final String mRightB;

        private final String mRightBMask;


        /**
         * Stores each value exactly as given; no parsing or range check is applied to the register
         * or mask strings.
         */
        public AmuxT(int number, @NotNull String register, @NotNull String leftA,
                @NotNull String leftAMask, @NotNull String leftB, @NotNull String leftBMask,
                @NotNull String rightA, @NotNull String rightAMask, @NotNull String rightB,
                @NotNull String rightBMask)
        {
            mNumber = number;
            mRegister = register;
            mLeftA = leftA;
            mLeftAMask = leftAMask;
            mLeftB = leftB;
            mLeftBMask = leftBMask;
            mRightA = rightA;
            mRightAMask = rightAMask;
            mRightB = rightB;
            mRightBMask = rightBMask;
        }


        public int getNumber()
        {
            return mNumber;
        }


        public String getRegister()
        {
            return mRegister;
        }


        public String getLeftA()
        {
            return mLeftA;
        }


        public String getLeftAMask()
        {
            return mLeftAMask;
        }


        public String getLeftB()
        {
            return mLeftB;
        }


        public String getLeftBMask()
        {
            return mLeftBMask;
        }


        public String getRightA()
        {
            return mRightA;
        }


        public String getRightAMask()
        {
            return mRightAMask;
        }


        public String getRightB()
        {
            return mRightB;
        }


        public String getRightBMask()
        {
            return mRightBMask;
        }
    }
}
