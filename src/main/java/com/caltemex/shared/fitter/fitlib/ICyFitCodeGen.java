package com.caltemex.shared.fitter.fitlib;

import com.caltemex.shared.CyErr;
import com.caltemex.shared.CyNotice;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CyTree;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

import javax.validation.constraints.NotNull;

/**
 * Interface for Code Generators.
 * Code generator generates code / configuration for the chip, based on the netlist, placement and routing results
 */
public interface ICyFitCodeGen {
    /**
     * Generate the code for chip given placement and routing results
     * @param placements placement results
     * @param routes routing results
     * @param notices container for messages that should be passed back to caller
     * @return the list of the paths to generated artifacts in case of success, error object otherwise
     */
    public CyRsltOrErr<Collection<Path>> generate(
        @NotNull
        Map<CyFitDesignCell, CyFitChipBlock> placements,
        @NotNull
        Map<CyFitChipNet, CyTree<ICyRoutingChipResource>> routes,
        @NotNull
        Collection<CyNotice> notices
    );

    /** Cleanup all generated code - reverts to pre-generated state */
    public CyErr clean();
}
