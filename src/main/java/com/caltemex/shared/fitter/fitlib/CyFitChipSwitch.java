/*
 * Models a named routing switch that joins two wires, wire1 and wire2, inside a given hierarchy.
 * Whether it counts as a physical wire connector is fixed at construction. Its hierarchical name
 * combines the name and the hierarchy through the shared interface helper.
 */
package com.caltemex.shared.fitter.fitlib;

import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CySharedResources;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@CyImmutable
public class CyFitChipSwitch implements ICyRoutingChipResource {
  private final String mName;
  private final String mHierarchy;
  /**
   * Returned by isPhysicalWireConnector; wires and port bits report false instead.
   */
  private final boolean mIsPhysicalResource;
  private final CyFitChipWire mWire1;
  private final CyFitChipWire mWire2;

  public CyFitChipSwitch(@NotNull @Size(min = 1) String name, @NotNull String hierarchy,
                         boolean isPhysicalResource,
                         @NotNull CyFitChipWire wire1, @NotNull CyFitChipWire wire2) {
    this.mName = name;
    this.mHierarchy = hierarchy;

    this.mWire1 = wire1;
    this.mWire2 = wire2;

    this.mIsPhysicalResource = isPhysicalResource;
  }

  @Override
  public String getName() {
    return this.mName;
  }

  public CyFitChipWire getWire1() {
    return this.mWire1;
  }

  public CyFitChipWire getWire2() {
    return this.mWire2;
  }

  @Override
  public boolean isPhysicalWireConnector() {
    return this.mIsPhysicalResource;
  }

  @Override
  public String toString() {
    // Only the name is shown; the wires and the hierarchy are left out.
    return String.format(CySharedResources.verbatim("Switch Name:%1$s"), this.mName);
  }

  @Override
  public String getHierarchicalName() {
    return ICyRoutingChipResource.createHierarchicalName(this.mName, this.mHierarchy);
  }
}
