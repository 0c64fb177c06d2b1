/*
 * Reads a trigger XML file into a list of trigger groups. parse can first build a version 1
 * schema, then hands the file to a SAX handler whose startElement and endElement callbacks fill
 * the groups as elements stream past. The handler keeps the open group's input list, output list
 * and current target list in fields, so elements must nest as TriggerGroup, then Input or Output,
 * then Target. getData wraps the collected groups once parsing ends.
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
import java.util.Collections;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.xml.validation.Schema;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

@CyImmutable
public final class CyHwTriggerMuxes
{
    private final List<CyHwTriggerGroup> mTriggerGroups;

    CyHwTriggerMuxes(@NotNull final List<CyHwTriggerGroup> groups)
    {
        mTriggerGroups = Collections.unmodifiableList(groups);
    }

    public List<CyHwTriggerGroup> getTriggerGroups()
    {
        return mTriggerGroups;
    }


    /**
     * Returns the parsed groups, or the schema error when useSchemaValidation is true and the
     * schema can't be built; with false, the handler parses against a null schema.
     */
    public static CyRsltOrErr<CyHwTriggerMuxes> parse(@NotNull final Path path, final boolean useSchemaValidation)
    {
        final TriggerXmlHandler handler = new TriggerXmlHandler();
        final CyRsltOrErr<CyHwTriggerMuxes> res;
        final boolean isEncodedDataFile = true;

        if (useSchemaValidation)
        {
            final CyRsltOrErr<Schema> schRes = handler.createSchema(isEncodedDataFile, path, new CyVersionedSchema(1,
                    CySharedResources.verbatim("resources/cydatatriggers_v1.xsd"),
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

    /**
     * Its fields hold state across callbacks, which is why parse creates a new handler for each
     * call.
     */
    private static final class TriggerXmlHandler extends CyXmlParseHandlerBase.ParseHandler<CyHwTriggerMuxes>
    {
        /**
         * Name of trigger group element.
         */
        @CyConst
        private static final String ELEM_TRIGGER_GROUP = CySharedResources.verbatim("TriggerGroup");

        /**
         * Name of trigger group input element.
         */
        @CyConst
        private static final String ELEM_INPUT = CySharedResources.verbatim("Input");

        /**
         * Name of trigger group output element.
         */
        @CyConst
        private static final String ELEM_OUTPUT = CySharedResources.verbatim("Output");

        /**
         * Name of trigger group output target element.
         */
        @CyConst
        private static final String ELEM_TARGET = CySharedResources.verbatim("Target");


        /**
         * Name of input trigger_on attribute.
         */
        @CyConst
        private static final String ATTR_TRIGGER_ON = CySharedResources.verbatim("trigger_on");

        /**
         * Name of define attribute.
         */
        @CyConst
        private static final String ATTR_DEFINE = CySharedResources.verbatim("define");

        /**
         * Name of type attribute.
         */
        @CyConst
        private static final String ATTR_TYPE = CySharedResources.verbatim("type");
        
        /**
         * Name of name attribute.
         */
        @CyConst
        private static final String ATTR_NAME = CySharedResources.verbatim("name");
        
        /**
         * Name of number attribute.
         */
        @CyConst
        private static final String ATTR_NUMBER = CySharedResources.verbatim("number");

        /**
         * List of collected trigger groups.
         */
        private final List<CyHwTriggerGroup> mTriggerGroups = new ArrayList<>();
        
        /**
         * Inputs of a trigger group currently being parsed.
         */
        private List<CyHwTriggerTarget> mInputs;
        
        /**
         * Outputs of a trigger group currently being parsed.
         */
        private List<List<CyHwTriggerTarget>> mOutputs = null;

        /**
         * The current mux output target list being parsed.
         */
        private List<CyHwTriggerTarget> mTargets;

        /**
         * Number attribute of the Output element currently open; every Target inside it is stamped
         * with this number.
         */
        private int mOutputNumber;
        
        
        public TriggerXmlHandler()
        {
        }
        
      
        
        @Override
        protected CyHwTriggerMuxes getData()
        {
            // Wraps the groups collected so far, in document order.
            return new CyHwTriggerMuxes(mTriggerGroups);
        }



        /**
         * Integer.parseInt throws NumberFormatException for a missing attribute as well as for bad
         * text, so both reach the caller as SAXException through the catch below.
         */
        @Override
        public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
                throws SAXException
        {
            try
            {
                if (ELEM_OUTPUT.equals(qName))
                {
                    mOutputNumber = Integer.parseInt(attributes.getValue(ATTR_NUMBER));
                    // Starts an empty target list so this Output's Targets never mix with those of
                    // an earlier one.
                    mTargets = new ArrayList<>();
                }
                else if (ELEM_INPUT.equals(qName))
                {
                    final int number = Integer.parseInt(attributes.getValue(ATTR_NUMBER));
                    final CyHwTriggerTarget conn = parseConnection(attributes, number);
                    // Needs an enclosing TriggerGroup, because mInputs is only created when one
                    // starts.
                    mInputs.add(conn);
                }
                else if (ELEM_TARGET.equals(qName))
                {
                    // A Target takes the enclosing Output's number rather than one of its own; for
                    // example, two Targets inside Output number 3 both get number 3.
                    final CyHwTriggerTarget conn = parseConnection(attributes, mOutputNumber);
                    mTargets.add(conn);
                }
                else if (ELEM_TRIGGER_GROUP.equals(qName))
                {
                    final CyHwTriggerGroup.Type type = CyHwTriggerGroup.Type.valueOf(attributes.getValue(ATTR_TYPE));
                    final String name = attributes.getValue(ATTR_NAME);
                    final int number = Integer.parseInt(attributes.getValue(ATTR_NUMBER));
                    // Each group gets new lists. The group is created at once around them and
                    // holds read-only views, so it sees every Input and Output added until the
                    // next TriggerGroup replaces these fields.
                    mInputs = new ArrayList<>();
                    mOutputs = new ArrayList<>();
                    mTriggerGroups.add(new CyHwTriggerGroup(type, name, number, mInputs, mOutputs));
                }
            }
            catch (final NumberFormatException e)
            {
                throw new SAXException(e);
            }
        }

        /**
         * Parses a connector object from input or output.
         *
         * @param attributes Element attributes.
         * @param number the number of target or input
         * @return Parsed object.
         * @throws SAXException Parsing error
         */
        private CyHwTriggerTarget parseConnection(@NotNull final Attributes attributes, int number) throws SAXException
        {
            // The same element carries the signal attributes (block, inst, signal, wire and an
            // optional connectionIndex), which CyHwSignal.parse reads; it raises its own
            // SAXException on bad numbers.
            final CyHwSignal signal = CyHwSignal.parse(attributes);
            // trigger_on must name EDGE, LEVEL or BOTH exactly.
            final CyHwTriggerTarget.CyTriggerType triggerType = CyHwTriggerTarget.CyTriggerType
                    .valueOf(attributes.getValue(ATTR_TRIGGER_ON));
            final String define = attributes.getValue(ATTR_DEFINE);

            return new CyHwTriggerTarget(number, signal, triggerType, define);
        }

        @Override
        public void endElement(final String uri, final String localName, final String qName) throws SAXException
        {
            if (ELEM_OUTPUT.equals(qName))
            {
                // On closing an Output, its targets become one read-only entry in the group's
                // outputs, in document order. A new list is then started so that later Targets
                // can't change the stored one.
                mOutputs.add(Collections.unmodifiableList(mTargets));
                mTargets = new ArrayList<>();
            }
        }
    }
}
