package com.caltemex.shared.fitter.fitlib;

import com.caltemex.shared.CyAssert;
import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CyPair;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.utils.CyCollectionUtils;
import com.caltemex.shared.utils.CyStringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Represents the logical description of the ASIC targeted by the design. 
 * Contains a list of all blocks available on the silicon and the initial state of the switching.
 * */
@CyImmutable
public final class CyFitChip extends CyFitChipBlock {
	
	/** Mapping of blocks to their dependency blocks. */
	private final Map<CyFitChipBlock, Collection<CyFitChipBlock>> mDependencies;
	
	/** Mapping of dependency blocks to the blocks that list them. */
	private final Map<CyFitChipBlock, Collection<CyFitChipBlock>> mRevDependencies;
	
	/**
	 * Constructor.
	 * @param name Name of the chip.
	 * @param blocks The top-level blocks available on the chip; may be hierarchical.
	 * @param muxes The top-level muxes available on the chip; may be hierarchical.
	 * @param switches The top-level switches available on the chip; may be hierarchical.
	 * @param wires The top-level wires available on the chip; may be hierarchical.
	 * @param dependencies Mapping of blocks to their dependent blocks.
	 * @param childConnections Map of wires to the port bits on their hierarchical connections.
	 * */
	public CyFitChip(
			@NotNull @Size(min=1) String name, 
			@NotNull @Size(min=1) Collection<CyFitChipBlock> blocks, 
			@NotNull Collection<CyFitChipMux> muxes, 
			@NotNull Collection<CyFitChipSwitch> switches, 
			@NotNull Collection<CyFitChipWire> wires, 
			@NotNull Map<CyFitChipWire, Collection<CyFitChipPortBit>> childConnections,
			@NotNull Map<CyFitChipBlock, Collection<CyFitChipBlock>> dependencies) {
		// The chip is its own root block: a one-level location named after the chip with instance
		// 0, an empty display name and path, and no ports. Its id is therefore "<name>[0]".
		super(
				new CyFitChipLocation(name, 0), CyStringUtils.EMPTY, CyStringUtils.EMPTY, 
				Collections.<String, CyFitChipPort>emptyMap(), blocks, muxes, 
				switches, wires, childConnections);
		// The dependency map is kept as passed, without a copy or a read-only wrapper.
		// getDependencies hands out its value collections directly.
		mDependencies = dependencies;
		mRevDependencies = new ConcurrentHashMap<>();
		for(Map.Entry<CyFitChipBlock, Collection<CyFitChipBlock>> entry : mDependencies.entrySet()) {
			// Builds the reverse index, so each dependency maps to every block that lists it. For
			// example, A->{B,C} and D->{B} give B->{A,D} and C->{A}. A block that appears only as
			// a key gets no entry.
			entry.getValue().forEach(dep -> CyCollectionUtils.addOrAppend(mRevDependencies, dep, entry.getKey()));
		}
	}
	
	/**
	 * Static factory method for creating empty chips.
	 * @return Returns a new, empty chip.
	 * */
	public static CyFitChip createEmpty() {
		return new CyFitChip(
				CySharedResources.translate("empty"), 
				Collections.<CyFitChipBlock>emptySet(), 
				Collections.<CyFitChipMux>emptySet(), 
				Collections.<CyFitChipSwitch>emptySet(), 
				Collections.<CyFitChipWire>emptySet(), 
				Collections.<CyFitChipWire, Collection<CyFitChipPortBit>>emptyMap(),
				Collections.<CyFitChipBlock, Collection<CyFitChipBlock>>emptyMap());
	}
	
	/**
	 * Walks the given location level by level and retrieves a block if it exists.
	 * @param location Very specific description, unique to this chip design.
	 * @return Returns the block if found; null otherwise.
	 * */
	public CyFitChipBlock getBlock(@NotNull CyFitChipLocation location) {
		CyFitChipBlock endBlock = null;
		Collection<CyFitChipBlock> blocks = this.getBlocks();
		// Level 0 is matched against the chip's top-level blocks, not against the chip itself. A
		// location for this lookup therefore starts below the chip's own "<name>[0]" level.
		for(int i = 0; i < location.getLevels(); i++) {
			// Cleared for each level, so a level with no matching block leaves null rather than
			// the previous level's block. The blocks are cleared too, so every deeper level then
			// finds nothing and the result stays null.
			endBlock = null;
			if(blocks != null) {
				CyPair<String, Integer> levelLoc = location.getLevelLocation(i);
				Collection<CyFitChipBlock> levelBlocks = blocks;
				blocks = null;
				for(CyFitChipBlock block : levelBlocks) {
					// The type must match exactly. getItem2 is an Integer that is unboxed here, so
					// the instances are compared by value.
					if(block.getType().equals(levelLoc.getItem1()) && block.getInstance() == levelLoc.getItem2()) {
						endBlock = block;
						blocks = block.getBlocks();
						break;
					}
				}
			}
		}
		return endBlock;
	}
	
	/**
	 * Retrieves the blocks mapped as dependencies of the given block.
	 * @param block The block whose dependencies are requested.
	 * @return Returns collection of dependency blocks; empty if none.
	 * */
	public Collection<CyFitChipBlock> getDependencies(CyFitChipBlock block) {
		// A block with no entry gets the shared immutable empty list, never null.
		return mDependencies.getOrDefault(block, Collections.<CyFitChipBlock>emptyList());
	}
	
	/**
	 * Retrieves the blocks that list the given block as a dependency.
	 * @param block The block on which other blocks depend on.
	 * @return Returns collection of dependent blocks; empty if none.
	 * */	 
	public Collection<CyFitChipBlock> getRevDependencies(CyFitChipBlock block) {
		// Blocks that no other block depends on get the shared immutable empty list, never null.
		return mRevDependencies.getOrDefault(block, Collections.<CyFitChipBlock>emptyList());
	}
	
	/**
	 * Resolves a location id to the display name of the block at that location.
	 * @param locationId Location in string format.
	 * @return Returns the block's display name, or the location id itself if no block is found.
	 * @see CyFitChipBlock#getName()
	 * */
	public String getLocationDisplayName(String locationId) {
		String locationName = locationId;
		CyRsltOrErr<CyFitChipLocation> loc = CyFitChipLocation.parse(locationId);
		if(loc.isOk()) {
			// If the location parses but names no block, the location id is returned unchanged.
			CyFitChipBlock block = getBlock(loc.getValue());
			if(block != null) {
				locationName = block.getName();
			}
		}
		else {
			CyAssert.fail(CySharedResources.verbatim("Invalid location id ") + locationId);
		}
		return locationName;
	}
}
