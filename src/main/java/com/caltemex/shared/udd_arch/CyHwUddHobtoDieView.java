package com.caltemex.shared.udd_arch;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyFileExt;
import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CyPair;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.CyVersionedSchema;
import com.caltemex.shared.CyXmlParseHandlerBase;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.xml.validation.Schema;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The list of HOB file names in the die level of the view.xml file.
 */
@CyImmutable
public final class CyHwUddHobtoDieView
{
    private final Path mClocksFile;

    private final Path mDsiFile;

    private final Path mInterruptsFile;

    private final Path mIpBlocksFile;

    private final Path mPinsFile;

    private final Path mTriggersFile;

    private final Path mAmuxFile;

    /**
     * Core type names with their counts, in document order; a type listed twice gives two entries.
     */
    private final List<CyPair<String, Integer>> mCores;

    /**
     * Package-private; the paths arrive already resolved against the directory of view.xml.
     */
    CyHwUddHobtoDieView(
            @NotNull final Path clocks,
            @NotNull final Path dsi, 
            @NotNull final Path interrupts,
            @NotNull final Path ipBlocks,
            @NotNull final Path pins, 
            @NotNull final Path triggers,
            @NotNull final Path analog,
            @NotNull final List<CyPair<String, Integer>> cores)
    {
        mClocksFile = clocks;
        mDsiFile = dsi;
        mInterruptsFile = interrupts;
        mIpBlocksFile = ipBlocks;
        mPinsFile = pins;
        mTriggersFile = triggers;
        mAmuxFile = analog;
        mCores = Collections.unmodifiableList(cores);
    }

    /**
     * Parses the specified die level view.xml file.
     *
     * @param viewXmlFile The view.xml file to parse
     * @param useSchemaValidation True to validate the data against the .xsd, false otherwise.
     * @return A new {@link CyHwUddHobtoDieView} instance on success or an error on failure.
     */
    public static CyRsltOrErr<CyHwUddHobtoDieView> parse(final Path viewXmlFile, final boolean useSchemaValidation)
    {
        // HOB file names in view.xml are relative to its directory. The absolute path gives a bare
        // file name the current directory as its parent.
        final CyHwDieViewXmlHandler handler = new CyHwDieViewXmlHandler(viewXmlFile.toAbsolutePath().getParent());
        final CyRsltOrErr<CyHwUddHobtoDieView> res;
        // Passed false here, unlike the trigger and DSI parsers, which pass true for their data
        // files.
        final boolean isEncodedDataFile = false;

        if (useSchemaValidation)
        {
            final CyRsltOrErr<Schema> schRes = handler.createSchema(isEncodedDataFile, viewXmlFile, new CyVersionedSchema(1,
                    CySharedResources.verbatim("resources/cyhobtoviewdie_v1.xsd"),
                    CySharedResources.verbatim("xml_version")));
            res = schRes.isOk() ? handler.parse(viewXmlFile, isEncodedDataFile, schRes.getValue())
                    : new CyRsltOrErr<>(schRes.getError());
        }
        else
        {
            res = handler.parse(viewXmlFile, isEncodedDataFile, null);
        }
        
        return res;
    }

    /**
     * @return The file path of the clocks HOB.
     */
    public Path getClocksFile()
    {
        return mClocksFile;
    }

    /**
     * @return The file path of the DSI HOB.
     */
    public Path getDsiFile()
    {
        return mDsiFile;
    }

    /**
     * @return The file path of the interrupts HOB.
     */
    public Path getInterruptsFile()
    {
        return mInterruptsFile;
    }

    /**
     * @return The file path of the IP block HOB.
     */
    public Path getIpBlocksFile()
    {
        return mIpBlocksFile;
    }

    /**
     * @return The file path of the pins HOB.
     */
    public Path getPinsFile()
    {
        return mPinsFile;
    }

    /**
     * @return The file path of the triggers HOB.
     */
    public Path getTriggersFile()
    {
        return mTriggersFile;
    }

    /**
     * @return The file path of the AMUX bus HOB.
     */
    public Path getAmuxFile()
    {
        return mAmuxFile;
    }

    /**
     * @return List of available core types with their counts
     */
    public List<CyPair<String, Integer>> getCores()
    {
        return mCores;
    }
    
    private static final class CyHwDieViewXmlHandler extends CyXmlParseHandlerBase.ParseHandler<CyHwUddHobtoDieView>
    {
        /**
         * The name of clocks HOB element.
         */
        @CyConst
        private static final String ELEM_CLOCKS = CySharedResources.verbatim("Clocks");

        /**
         * The name of DSI HOB element.
         */
        @CyConst
        private static final String ELEM_DSI = CySharedResources.verbatim("DSIs");

        /**
         * The name of interrupts HOB element.
         */
        @CyConst
        private static final String ELEM_INTERRUPTS = CySharedResources.verbatim("Interrupts");
        
        /**
         * The name of IP blocks HOB element.
         */
        @CyConst
        private static final String ELEM_IP_BLOCKS = CySharedResources.verbatim("IPs");
        
        /**
         * The name of pins HOB element.
         */
        @CyConst
        private static final String ELEM_PINS = CySharedResources.verbatim("Pins");
        
        /**
         * The name of triggers HOB element.
         */
        @CyConst
        private static final String ELEM_TRIGGERS = CySharedResources.verbatim("Triggers");
        
        
        /**
         * The name of AMUX buses HOB element.
         */
        @CyConst
        private static final String ELEM_AMUX_BUS = CySharedResources.verbatim("AmuxBus");

        
        /**
         * The name of CPU core availability information element.
         */
        @CyConst
        private static final String ELEM_CORE = CySharedResources.verbatim("Core");

        
        /**
         * The name of file attribute of HOB elements.
         */
        @CyConst
        private static final String ATTR_FILE = CySharedResources.verbatim("file");

        /**
         * The name of the core type attribute.
         */
        @CyConst
        private static final String ATTR_TYPE = CySharedResources.verbatim("type");

        /**
         * The name of the number of cores attribute.
         */
        @CyConst
        private static final String ATTR_COUNT = CySharedResources.verbatim("count");

        
        /**
         * Directory containing view.xml; every HOB name is resolved against it.
         */
        private final Path mViewPath;
        /**
         * File names with the data extension appended. Each stays null until its element is read,
         * and a repeated element overwrites the earlier name.
         */
        private String mClockFile;
        private String mDsiFile;
        private String mInterruptFile;
        private String mIpBlockFile;
        private String mPinFile;
        private String mTriggerFile;
        private String mAmuxFile;
        private final List<CyPair<String, Integer>> mCores;

        public CyHwDieViewXmlHandler(final Path path)
        {
            mViewPath = path;
            mCores = new LinkedList<>();
        }

        @Override
        protected CyHwUddHobtoDieView getData()
        {
            // All seven HOB elements must be present, because Path.resolve throws
            // NullPointerException for a name that was never set.
            return new CyHwUddHobtoDieView(mViewPath.resolve(mClockFile), mViewPath.resolve(mDsiFile), mViewPath.resolve(
                    mInterruptFile), mViewPath.resolve(mIpBlockFile), mViewPath.resolve(mPinFile), mViewPath.resolve(
                            mTriggerFile), mViewPath.resolve(mAmuxFile), mCores);
        }

        @Override
        public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
                throws SAXException
        {
            if (ELEM_CLOCKS.equals(qName))
            {
                // The file attribute holds the name without extension, and the extension is added
                // here. A missing attribute gives the text "null" plus the extension, not an
                // error.
                mClockFile = attributes.getValue(ATTR_FILE) + CyFileExt.CYDATA;
            }
            else if (ELEM_DSI.equals(qName))
            {
                mDsiFile = attributes.getValue(ATTR_FILE) + CyFileExt.CYDATA;
            }
            else if (ELEM_INTERRUPTS.equals(qName))
            {
                mInterruptFile = attributes.getValue(ATTR_FILE) + CyFileExt.CYDATA;
            }
            else if (ELEM_IP_BLOCKS.equals(qName))
            {
                mIpBlockFile = attributes.getValue(ATTR_FILE) + CyFileExt.CYDATA;
            }
            else if (ELEM_PINS.equals(qName))
            {
                mPinFile = attributes.getValue(ATTR_FILE) + CyFileExt.CYDATA;
            }
            else if (ELEM_TRIGGERS.equals(qName))
            {
                mTriggerFile = attributes.getValue(ATTR_FILE) + CyFileExt.CYDATA;
            }
            else if (ELEM_AMUX_BUS.equals(qName))
            {
                mAmuxFile = attributes.getValue(ATTR_FILE) + CyFileExt.CYDATA;
            }
            else if (ELEM_CORE.equals(qName))
            {
                final String type = attributes.getValue(ATTR_TYPE);
                // This handler has no NumberFormatException wrapping, so a non-numeric or missing
                // count escapes as NumberFormatException rather than SAXException.
                final Integer count = Integer.parseInt(attributes.getValue(ATTR_COUNT));

                // The LinkedList keeps cores in the order their elements appear.
                mCores.add(new CyPair<>(type, count));
            }
        }
    }
}
