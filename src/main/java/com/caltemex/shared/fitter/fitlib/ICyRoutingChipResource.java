package com.caltemex.shared.fitter.fitlib;

import com.caltemex.shared.utils.CyStringUtils;

/** Any chip resource that can be used by the router: ports or more direct nets (e.g. wires) of their connectors */
public interface ICyRoutingChipResource {
    /** @return the non-hierarchical name of the resource. NOTE: This is not unique! */
    public String getName();

    /**
     * @return the hierarchical name of the resource, which is unique within a hierarchical design.
     * Use createHierarchicalName to produce such a name
     */
    public String getHierarchicalName();

    /** @return true iff this resource is a direct physical wire connector between two resources */
    public boolean isPhysicalWireConnector();

    /** Create unique hierarchical name from non-unique local names */
    public static String createHierarchicalName(String name, String hierarchy) {
        // A dot joins the two parts only when hierarchy is non-empty, e.g. ("clk", "top.u1") gives
        // "top.u1.clk"; a null or empty hierarchy gives just "clk".
        boolean isNullOrEmpty = CyStringUtils.isNullOrEmpty(hierarchy);
        String separator = isNullOrEmpty ? CyStringUtils.EMPTY : Character.toString('.');
        // Null maps to an empty prefix so the text "null" never appears.
        String prefix = hierarchy == null ? CyStringUtils.EMPTY : hierarchy;
        return prefix + separator + name;
    }
}
