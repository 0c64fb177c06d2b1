package com.caltemex.shared.fitter.fitlib;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyImmutable;

import java.util.Collection;
import java.util.Collections;

import javax.validation.constraints.NotNull;

/**
 * Metadata describing how a group of nets and their locked resources are related.
 * */
@CyImmutable
public class CyFitChipNetGroup {
	
	/** Collection of nets that must be routed together. */
	@CyConst
	public final Collection<CyFitChipNet> Nets;
	
	/**
	 * Wrapper constructor.  @see CyFitChipNetGroup(Collection<CyFitChipNet>)
	 * @param net The sole net in the group.
	 * */	
	public CyFitChipNetGroup(@NotNull CyFitChipNet net) {
		// A single net becomes a one-element read-only group.
		this(Collections.<CyFitChipNet>singleton(net));
	}
	
	/**
	 * Constructor.
	 * @param nets The collection of nets that must be routed together.
	 * */
	public CyFitChipNetGroup(@NotNull Collection<CyFitChipNet> nets) {
		// This is a read-only view of the caller's collection, not a copy.
		Nets = Collections.unmodifiableCollection(nets);
	}
}
