package com.caltemex.shared.fitter.fitlib;

import com.caltemex.shared.CyDirection;
import com.caltemex.shared.CyImmutable;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Wire in the chip design that defines the I/O for the design.
 * */
@CyImmutable
public class CyFitChipPort extends CyFitConnectionPoint {
	
	/** Indicates whether this port is able to be connected to other resources via wires. */
	private final boolean mIsRoutable;
	
	/**
	 * Constructor.
	 * @param name Name of the port.
	 * @param displayName User-set name for port.
	 * @param width Number of bits wide.
	 * @param type Signal type transmitted through the port.
	 * @param direction Direction of port; input,output,inout.
	 * @param routable Indicates whether the port is routable or not.
	 * */
	public CyFitChipPort(
			@NotNull @Size(min=1) String name,
			String displayName,
			@Min(1) int width,
			CyFitSignalType type,
			CyDirection direction,
			boolean routable) {
		// Only the routable flag is stored here. The name, display name, width, type and direction
		// go to CyFitConnectionPoint.
		super(name, displayName, width, type, direction);
		mIsRoutable = routable;
	}
	
	/** @return Returns true if this port is able to be routed to other resources via wires; false otherwise. */
	public boolean isRoutable() {
		// A port that is not routable can still be a net's source or target. Only routing through
		// wires is ruled out.
		return mIsRoutable;
	}
}
