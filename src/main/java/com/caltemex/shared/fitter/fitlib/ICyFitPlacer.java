package com.caltemex.shared.fitter.fitlib;

import com.caltemex.shared.CyPair;
import com.caltemex.shared.CyRsltOrErr;

import java.util.Collection;
import java.util.Map;

import javax.validation.constraints.NotNull;

/** Interface for component placers - algorithmic cores that place design cells on a chip */
public interface ICyFitPlacer {
    /** Run a full (first pass) placement run of the design on the chip */
    CyRsltOrErr<Map<CyFitDesignCell, CyFitChipBlock>> place(@NotNull CyFitDesign.Physical design,
                                                            @NotNull Map<String, CyFitChipLocation> locMap);

    /**
     * Get the list of placement locations effective for cell preplacement.
     * The list is ordered by availability / preference
     */
    Collection<CyPair<CyFitChipLocation, CyFitAvailabilty>> getPlacementLocations(@NotNull CyFitDesignCell cell);

    /** Get placement quality of the given cell at that location */
    CyFitAvailabilty getPlacementQuality(@NotNull CyFitDesignCell cell, CyFitChipLocation location);

}
