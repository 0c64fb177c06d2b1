package com.caltemex.shared.fitter.fitlib;

/**
 * Signifies the approachability of a given resource.  See the enum values for a description of how each value is used.
 * */
public enum CyFitAvailabilty {
	/** The resource is preferred and strongly recommended by design constraints.  Ex. mapping a pin to a user pin. */
	PREFERRED,
	
	/** Assignable, but not desired. Ex. mapping a pin to debug pins when not debugging. */
	AVAILABLE,
	
	/** Cannot be used due to design constraints. Ex. mapping during jtag mapping when the pin is to a debug jtag pin. */
	DESIGN_CONSTRAINED,
	
	/** Cannot be used due to Silicon constraints.  Ex. the pin is reserved by the design. */ 
	SILICON_CONSTRAINED;
}
