package com.caltemex.shared.fitter.fitlib;

import com.caltemex.shared.CyRsltOrErr;

/** Interface for technology mappers that map logical design cells to chip / RTL-compatible design cells */
public interface ICyFitMapper {
    /** Map logical design to Physical design */
    public CyRsltOrErr<CyFitDesign.Physical> map(CyFitDesign.Logical logicalDesign);
    /** Map a logical cell to a design cell compatible with the chip */
    public CyRsltOrErr<CyFitDesignCell> map(CyFitDesignCell logicalCell);
}
