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
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.xml.validation.Schema;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A collection of data for hardware interrupt assignment.
 * 
 */
@CyImmutable
public final class CyHwInterrupts
{
    /**
     * The list position is the interrupt number. The Boolean is the deep_sleep flag.
     */
    private final List<CyPair<CyHwSignal, Boolean>> mInterrupts;

    /**
     * Each Interrupt element appends one entry, so interrupt numbers follow document order.
     */
    private final static class InterruptXmlHandler extends CyXmlParseHandlerBase.ParseHandler<CyHwInterrupts>
    {

        @CyConst
        private static final String ELEM_INTERRUPT = CySharedResources
                .verbatim("Interrupt");

        @CyConst
        private static final String ATTR_DEEP_SLEEP = CySharedResources
                .verbatim("deep_sleep");

        private final List<CyPair<CyHwSignal, Boolean>> mParsedSignals;


        public InterruptXmlHandler()
        {
            mParsedSignals = new ArrayList<>();
        }


        @Override
        protected CyHwInterrupts getData()
        {
            return new CyHwInterrupts(mParsedSignals);
        }


        @Override
        public void startElement(String uri, String lName, String qName, Attributes attrs)
                throws SAXException
        {
            if (ELEM_INTERRUPT.equals(qName))
            {
                final CyHwSignal signal = CyHwSignal.parse(attrs);
                // Boolean.valueOf is true only for "true" in any case. A missing attribute or any
                // other text gives false, not an error.
                final Boolean deepSleep = Boolean.valueOf(attrs.getValue(ATTR_DEEP_SLEEP));
                mParsedSignals.add(new CyPair<>(signal, deepSleep));
            }
        }
    }


    /**
     * Constructs new instance with supplied values.
     * 
     * @param interrupts list interrupts.
     */
    CyHwInterrupts(@NotNull List<CyPair<CyHwSignal, Boolean>> interrupts)
    {
        // Read-only view over the given list, not a copy.
        mInterrupts = Collections.unmodifiableList(interrupts);
    }


    /**
     * Retrieves number of defined interrupts.
     * 
     * @return interrupt count.
     */
    public int getInterruptCount()
    {
        return mInterrupts.size();
    }


    /**
     * Retrieves signal configuration for numbered interrupt.
     * 
     * @param index interrupt number.
     * @return signal and power state configuration for the interrupt.
     */
    public CyPair<CyHwSignal, Boolean> getInterrupt(int index)
    {
        // An index outside 0 to getInterruptCount()-1 throws IndexOutOfBoundsException.
        return mInterrupts.get(index);
    }


    /**
     * Retrieves iterator over all defined interrupts.
     * 
     * @return connection signal and power state for all defined interrupts.
     */
    public Iterable<CyPair<CyHwSignal, Boolean>> getInterrupts()
    {
        return mInterrupts;
    }


    /**
     * Parses interrupts data from the provided file.
     * 
     * @param path path to xml file.
     * @param useSchemaValidation when set, the xml file is validated against a schema.
     * @return result with the parsed interrupt data, or with details of an error encountered.
     */
    public static CyRsltOrErr<CyHwInterrupts> parse(@NotNull Path path,
            boolean useSchemaValidation)
    {
        final InterruptXmlHandler handler = new InterruptXmlHandler();
        final boolean isEncodedDataFile = true;
        CyRsltOrErr<CyHwInterrupts> res;
        if (useSchemaValidation)
        {
            CyRsltOrErr<Schema> schRes = handler.createSchema(
                    isEncodedDataFile,
                    path,
                    new CyVersionedSchema(1, CySharedResources
                            .verbatim("resources/cydatainterrupts_v1.xsd"),
                            CySharedResources.verbatim("xml_version")));
            // A schema error is returned without parsing the file.
            res = schRes.isOk() ? handler.parse(path, isEncodedDataFile, schRes.getValue())
                    : new CyRsltOrErr<CyHwInterrupts>(schRes.getError());
        }
        else
        {
            res = handler.parse(path, isEncodedDataFile, null);
        }
        return res;
    }
}
