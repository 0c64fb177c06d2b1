package com.caltemex.shared.fitter;

import com.caltemex.shared.CyErr;
import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CyPair;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.fitter.fitlib.CyFitAvailabilty;
import com.caltemex.shared.fitter.fitlib.CyFitChip;
import com.caltemex.shared.fitter.fitlib.CyFitChipBlock;
import com.caltemex.shared.fitter.fitlib.CyFitChipLocation;
import com.caltemex.shared.fitter.fitlib.CyFitDesign;
import com.caltemex.shared.fitter.fitlib.CyFitDesignCell;
import com.caltemex.shared.fitter.fitlib.ICyFitPlacer;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.constraints.NotNull;

/**
 * Basic CyFitter Placer.
 */
@CyImmutable
public class CyFitBasicPlacer
    implements ICyFitPlacer
{
    /** The chip to place the design on */
    private final CyFitChip mChip;

    /**
     * Creates an instance of CyFitBasicPlacer
     *
     * @param chip The target chip
     */
    public CyFitBasicPlacer(@NotNull final CyFitChip chip)
    {
        mChip = chip;
    }

    /**
     * Places cells in the design to the user assigned locations on the chip.
     *
     * @param design The design to place
     * @param userAssignedLocations Map of user assigned locations
     *
     * @return Mapping from the design cell to the chip block mapped to or Err
     *      if the placement is not possible
     */
    @Override
    public CyRsltOrErr<Map<CyFitDesignCell, CyFitChipBlock>>
        place(@NotNull final CyFitDesign.Physical design,
              @NotNull final Map<String, CyFitChipLocation> userAssignedLocations)
    {
        // Placement stops at the first cell that fails. Placements made before it are discarded
        // and only that one error is returned.
        CyErr err = CyErr.OK;
        final Map<CyFitDesignCell, CyFitChipBlock> placements =
            new ConcurrentHashMap<>();

        for (final CyFitDesignCell cell : design.getCells())
        {
            // Locations are looked up by cell name, so every cell needs an entry; entries that
            // match no cell are ignored.
            final CyFitChipLocation location = userAssignedLocations.get(cell.getName());
            if (location == null)
            {
                err = new CyErr(String.format(CySharedResources.translate("No location set for '%1$s'"),
                                              cell.getName()));
                break;
            }

            final CyFitChipBlock block = mChip.getBlock(location);
            if (block == null)
            {
                err = new CyErr(String.format(CySharedResources.translate("No block for '%1$s'"),
                                              location.toString()));
                break;
            }

            // Cell type and block type must be equal by equals; no other compatibility is
            // accepted.
            if (!block.getType().equals(cell.getType()))
            {
                err = new CyErr(String.format(CySharedResources.translate("Cell '%1$s' is of type '%2$s' while the block at location '%3$s' is '%4$s'"),
                                              cell.getName(), cell.getType(), location.toString(), block.getType()));
                break;
            }

            placements.put(cell, block);
        }

        // A design with no cells yields an empty map and success.
        return err.isNotOk() ?
            new CyRsltOrErr<Map<CyFitDesignCell, CyFitChipBlock>>(err) :
            new CyRsltOrErr<>(placements);
    }

    /**
     * Returns the locations where the given cell can be placed; this placer offers none.
     *
     * @return Pairs of locations and qualities for each location
     */
    @Override
    public Collection<CyPair<CyFitChipLocation, CyFitAvailabilty>>
        getPlacementLocations(@NotNull final CyFitDesignCell cell)
    {
        // The returned empty set cannot be modified.
        return Collections.emptySet();
    }

    /**
     * Calculates the quality of placing given cell in the given location.
     *
     * @param cell The cell to place
     * @param location The location
     *
     * @return Availability
     */
    @Override
    public CyFitAvailabilty getPlacementQuality(@NotNull final CyFitDesignCell cell,
                                                @NotNull final CyFitChipLocation location)
    {
        // Returns AVAILABLE for every cell and location. Only place() checks types.
        return CyFitAvailabilty.AVAILABLE;
    }
}
