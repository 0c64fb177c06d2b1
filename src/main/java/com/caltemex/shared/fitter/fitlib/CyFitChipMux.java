package com.caltemex.shared.fitter.fitlib;

import com.caltemex.shared.CyAssert;
import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CySharedResources;

import java.util.Collections;
import java.util.List;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Immutable description of a multiplexor in the chip design.
 * */
@CyImmutable
public class CyFitChipMux implements ICyRoutingChipResource {
	
	private final String mName;
	private final String mHierarchy;
	private final int mCapacity;
	private final boolean mIsDirected;
	private final List<CyFitChipWire> mInputs;
	private final List<CyFitChipWire> mOutputs;
	private final boolean mIsPhysicalResource;
	
	/**
	 * Constructs a mux object, which is used in hardware to enable remapping.
	 * @param name The user-specified name for the mux.
	 * @param hierarchy Name of the containing blocks.
	 * @param capacity The maximum number of resources this mux can remap at any given time.
	 * @param isDirected True if resources at the inputs cannot pair with resources at the outputs.
	 * @param isPhysicalResource True if this object represents an actual resource in the silicon.
	 * @param inputs Collection of resources on the left side of the mux.
	 * @param outputs Collection of resources on the right side of the mux.
	 * */
	public CyFitChipMux(
			@NotNull @Size(min=1) String name,
			@NotNull String hierarchy,
			@Min(1) int capacity, 
			boolean isDirected, 
			boolean isPhysicalResource, 
			@NotNull @Size(min=1) List<CyFitChipWire> inputs, 
			@NotNull @Size(min=1) List<CyFitChipWire> outputs) {
		// Each side must have at least as many wires as the capacity. For example, capacity 2
		// needs 2 or more inputs and 2 or more outputs.
		CyAssert.check(
				inputs.size() >= capacity && outputs.size() >= capacity, 
				CySharedResources.translate("Mux '%1$s' must have at least as many inputs/outputs as its capacity '%2$d'"), 
				name, capacity);
		mName = name;
		mHierarchy = hierarchy;
		mCapacity = capacity;
		mIsDirected = isDirected;
		mIsPhysicalResource = isPhysicalResource;
		// These are read-only views that keep the caller's order. Index positions in the input and
		// output lists stay as given.
		mInputs = Collections.unmodifiableList(inputs);
		mOutputs = Collections.unmodifiableList(outputs);
	}
	
	/** @see com.caltemex.shared.fitter.fitlib.ICyRoutingChipResource#getName() */
	@Override
	public String getName() {
		return mName;
	}
	
	/** @return Returns the maximum number of resources this mux can remap at any given time. */
	public int getCapacity() {
		return mCapacity;
	}
	
	/** @return Returns true if resources at the inputs cannot pair with resources at the outputs. */
	public boolean isDirected() {
		return mIsDirected;
	}
	
	/** @see com.caltemex.shared.fitter.fitlib.ICyRoutingChipResource#isPhysicalWireConnector() */
	@Override
	public boolean isPhysicalWireConnector() {
		return mIsPhysicalResource;
	}
	
	/** @return Returns the resources on the left side of the mux. */
	public List<CyFitChipWire> getInputs() {
		return mInputs;
	}
	
	/** @return Returns the resources on the right side of the mux. */
	public List<CyFitChipWire> getOutputs() {
		return mOutputs;
	}
	
	/** @see java.lang.Object#toString() */
	@Override
	public String toString() {
		return String.format(
				CySharedResources.verbatim("Mux Name:%1$s Capacity:%2$d Directed:%3$s NumInputs:%4$s NumOutputs:%5$s"), 
				mName, mCapacity, Boolean.toString(mIsDirected), mInputs.size(), mOutputs.size());
	}
	
	/** @see com.caltemex.shared.fitter.fitlib.ICyRoutingChipResource#getHierarchicalName() */
	@Override
	public String getHierarchicalName() {
		// The name is combined with the containing blocks' names by the shared interface helper,
		// so muxes and other routing resources are named the same way.
		return ICyRoutingChipResource.createHierarchicalName(mName, mHierarchy);
	}
}
