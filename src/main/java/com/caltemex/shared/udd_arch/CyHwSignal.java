package com.caltemex.shared.udd_arch;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.utils.CyObjectUtils;
import com.caltemex.shared.utils.CyStringUtils;

import javax.validation.constraints.NotNull;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class represents a connection to a signal which is not an interrupt.
 */
@CyImmutable
public class CyHwSignal
{
    /**
     * A connection index which is used when a connecting object is not tied to a specific index of the signal.
     */
    @CyConst
    public static final int NO_CONNECTION_INDEX = -1;

    /**
     * The name of element attribute which specifies the block name.
     */
    @CyConst
    private static final String ATTR_BLOCK = CySharedResources.verbatim("block");

    /**
     * The name of element attribute which stores the instance number.
     */
    @CyConst
    private static final String ATTR_INST = CySharedResources.verbatim("inst");

    /**
     * The name of element attribute which stores the signal name.
     */
    @CyConst
    private static final String ATTR_SIGNAL = CySharedResources.verbatim("signal");

    /**
     * The name of element attribute which stores the wire name.
     */
    @CyConst
    private static final String ATTR_WIRE = CySharedResources.verbatim("wire");

    /**
     * The name of element attribute which stores the connection index.
     */
    @CyConst
    private static final String ATTR_CONNECTION_INDEX = CySharedResources.verbatim("connectionIndex");

    /**
     * The block name
     */
    private final String mBlock;

    /**
     * The instance number.
     */
    private final int mInstance;

    /**
     * The internal signal name.
     */
    private final String mSignal;

    /**
     * The wire number.
     */
    private final int mWire;

    /**
     * The connecting object connection index or {@link #NO_CONNECTION_INDEX} if no index applies to this signal.
     */
    private final int mConnectionIndex;

    /**
     * Creates connection object with no index.
     *
     * @param block The connection block name.
     * @param instance The instance number.
     * @param internalSignalName The internal signal name.
     * @param wire The wire number name.
     */
    public CyHwSignal(
            @NotNull final String block,
            final int instance,
            @NotNull final String internalSignalName,
            final int wire)
    {
        // Signals built this way have no index, so toString prints only the connection name.
        this(block, instance, internalSignalName, wire, NO_CONNECTION_INDEX);
    }

    /**
     * Creates connection object.
     *
     * @param block The connection block name.
     * @param instance The instance number.
     * @param internalSignalName The internal signal name.
     * @param wire The wire number name.
     * @param connectionIndex the connecting object connection index or {@link #NO_CONNECTION_INDEX} if no index applies to this signal
     */
    public CyHwSignal(
            @NotNull final String block,
            final int instance,
            @NotNull final String internalSignalName,
            final int wire,
            final int connectionIndex)
    {
        mBlock = block;
        mInstance = instance;
        mSignal = internalSignalName;
        mWire = wire;
        mConnectionIndex = connectionIndex;
    }

    public String getBlock()
    {
        return mBlock;
    }

    public int getInstance()
    {
        return mInstance;
    }

    public String getSignal()
    {
        return mSignal;
    }

    public int getWire()
    {
        return mWire;
    }

    public int getConnectionIndex()
    {
        return mConnectionIndex;
    }

    /**
     * Builds "block[instance].signal[wire]" without the connection index; e.g. block "B", instance
     * 2, signal "S", wire 3 gives "B[2].S[3]".
     */
    public String getConnectionName()
    {
        return String.format(CySharedResources.verbatim("%1$s[%2$d].%3$s[%4$d]"), mBlock, mInstance, mSignal, mWire);
    }

    @Override
    public String toString()
    {
        // The ":index" suffix appears only when an index is set; the same signal with index 5
        // prints "B[2].S[3]:5".
        final String indexName = mConnectionIndex == NO_CONNECTION_INDEX ? CyStringUtils.EMPTY 
                : String.format(CySharedResources.verbatim(":%1$d"), mConnectionIndex);
        return getConnectionName() + indexName;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same five fields that equals compares, so equal signals hash alike; block and
        // signal must be non-null here.
        return CyObjectUtils.generateHashCode(mBlock.hashCode(), Integer.hashCode(mInstance), mSignal.hashCode(),
                Integer.hashCode(mWire), Integer.hashCode(mConnectionIndex));
    }

    @Override
    public boolean equals(final Object other)
    {
        final boolean equals;

        // The instanceof test also makes a null argument unequal.
        if (other instanceof CyHwSignal)
        {
            final CyHwSignal otherSignal = (CyHwSignal) other;
            equals = mBlock.equals(otherSignal.mBlock)
                    && mInstance == otherSignal.mInstance
                    && mSignal.equals(otherSignal.mSignal)
                    && mWire == otherSignal.mWire
                    && mConnectionIndex == otherSignal.mConnectionIndex;
        }
        else
        {
            equals = false;
        }

        return equals;
    }

    /**
     * Reads one signal from the attributes of the current element. The inst and wire attributes
     * are required. All three numbers are parsed as unsigned, so a leading minus sign is rejected,
     * and values above 2147483647 up to 4294967295 are stored as negative ints.
     */
    public static CyHwSignal parse(@NotNull final Attributes attributes) throws SAXException
    {
        try
        {
            final String block = attributes.getValue(ATTR_BLOCK);
            final int inst = Integer.parseUnsignedInt(attributes.getValue(ATTR_INST));
            final String signal = attributes.getValue(ATTR_SIGNAL);
            final int wire = Integer.parseUnsignedInt(attributes.getValue(ATTR_WIRE));
            final String connectionIndexString = attributes.getValue(ATTR_CONNECTION_INDEX);
            final int connectionIndex;
            
            // A missing or empty connectionIndex attribute means the signal has no index.
            if (CyStringUtils.isNullOrEmpty(connectionIndexString))
            {
                connectionIndex = NO_CONNECTION_INDEX;
            }
            else
            {
                connectionIndex = Integer.parseUnsignedInt(connectionIndexString);
            }

            return new CyHwSignal(block, inst, signal, wire, connectionIndex);
        }
        catch (final NumberFormatException e)
        {
            // A missing or malformed number surfaces as a SAXException, the checked exception SAX
            // parsing callers expect.
            throw new SAXException(e);
        }
    }
}
