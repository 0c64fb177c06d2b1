package com.caltemex.shared.fitter.fitlib;

import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CyPair;
import com.caltemex.shared.CySharedResources;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.validation.constraints.NotNull;

/**
 * Represents a chip resource, which is made up of other chip resources.
 * */
@CyImmutable
public class CyFitChipBlock {
	
	private final String mId;
	private final String mType;
	private final int mInstance;
	private final CyFitChipLocation mLocation;
	private final String mDisplayName;
	private final String mDisplayPath;
	
	private final Map<String, CyFitChipPort> mPorts;
	private final Collection<CyFitChipBlock> mBlocks;
	private final Collection<CyFitChipMux> mMuxes;
	private final Collection<CyFitChipSwitch> mSwitches;
	private final Collection<CyFitChipWire> mWires;
	
	private final Map<CyFitChipWire, Collection<CyFitChipPortBit>> mInternalConnections;
	
	/**
	 * Constructor.
	 * @param loc Coordinates for this block.
	 * @param displayName Display name for this block.
	 * @param displayPath Path to this block, including the block itself.
	 * @param ports This block's ports.
	 * @param blocks List of blocks present within this block.
	 * @param muxes List of muxes present within this block.
	 * @param switches List of switches present within this block.
	 * @param wires List of wires present within this block.
	 * @param internalConnections Mapping of wires to their connected port bits, that live within this block.
	 * */
	public CyFitChipBlock(
			@NotNull CyFitChipLocation loc,
			@NotNull String displayName,
			@NotNull String displayPath,
			@NotNull Map<String, CyFitChipPort> ports,
			@NotNull Collection<CyFitChipBlock> blocks,
			@NotNull Collection<CyFitChipMux> muxes,
			@NotNull Collection<CyFitChipSwitch> switches,
			@NotNull Collection<CyFitChipWire> wires,
			@NotNull Map<CyFitChipWire, Collection<CyFitChipPortBit>> internalConnections) {
		mLocation = loc;
		// The type and instance come from the leaf, which is the last level. A location with no
		// levels makes this index -1 and throws. For example, "top[0].mux[2]" gives type "mux" and
		// instance 2.
		CyPair<String, Integer> id = loc.getLevelLocation(loc.getLevels() - 1);
		mType = id.getItem1();
		mInstance = id.getItem2();
		// This uses the same format as CyFitChipLocation.LEVEL_FORMAT, so the id equals
		// getLocation().getLeafLocationName(), for example "mux[2]".
		mId = String.format(CySharedResources.verbatim("%1$s[%2$d]"), mType, mInstance);
		mDisplayName = displayName;
		mDisplayPath = displayPath;
		// These are read-only views, not copies. Changes the caller later makes to the passed
		// collections show through these getters.
		mPorts = Collections.unmodifiableMap(ports);
		mBlocks = Collections.unmodifiableCollection(blocks);
		mMuxes = Collections.unmodifiableCollection(muxes);
		mSwitches = Collections.unmodifiableCollection(switches);
		mWires = Collections.unmodifiableCollection(wires);
		mInternalConnections = Collections.unmodifiableMap(internalConnections);
	}
	
	/** @return Returns the unique ID for this block within its parent. Ex. mux[0] */
	public String getId() { 
		return mId;
	}
	
	/** @return Returns the type of this block. Ex. mux */
	public String getType() {
		return mType;
	}
	
	/** @return Return the instance of this block within its parent's context. Ex. 0 */
	public int getInstance() {
		return mInstance;
	}
	
	/** @return Returns the user-defined name for the block. */
	public String getName() {
		return mDisplayName;
	}
	
	/** @return Returns the user-defined path for this block. */
	public String getPath() {
		return mDisplayPath;
	}
	
	/** @return Retrieves the description for where this block lives in the overall chip design. */
	public CyFitChipLocation getLocation() {
		return mLocation;
	}
	
	/** @return Retrieves the list of ports owned by this block. */
	public Collection<CyFitChipPort> getPorts() {
		// The order of the ports follows the map that was passed in. Lookup by name goes through
		// getPort.
		return mPorts.values();
	}
	
	/** @return Returns the list of blocks contained within this block. */
	public Collection<CyFitChipBlock> getBlocks() {
		return mBlocks;
	}
	
	/** @return Returns the list of muxes contained within this block. */
	public Collection<CyFitChipMux> getMuxes() {
		return mMuxes;
	}
	
	/** @return Returns the list of switches contained within this block. */
	public Collection<CyFitChipSwitch> getSwitches() {
		return mSwitches;
	}
	
	/** @return Returns the list of wires contained within this block. */
	public Collection<CyFitChipWire> getWires() {
		return mWires;
	}
	
	/**
	 * Retrieves the port with the given name.
	 * @param portName Name of the port being searched.
	 * @return Returns the requested port. Null if it does not exist.
	 * */
	public CyFitChipPort getPort(@NotNull String portName) {
		// Ports are keyed by name, so this returns null for any name not supplied at construction.
		return mPorts.get(portName);
	}
	
	/**
	 * Retrieves the connections between children and shared resources held by this block.
	 * @return Mapping of shared routing resources to the child ports connected via those resources.
	 * */
	public Map<CyFitChipWire, Collection<CyFitChipPortBit>> getChildConnections() {
		// This returns the map passed to the constructor as internalConnections, wrapped
		// read-only.
		return mInternalConnections;
	}
	
	/** @see java.lang.Object#toString() */
	@Override
	public String toString() {
		return String.format(
				CySharedResources.verbatim("Id:%1$s Type:%2$s Instance:%3$d Location:%4$s Name:%5$s"),
				mId, mType, mInstance, mLocation, mDisplayName);
	}
}
