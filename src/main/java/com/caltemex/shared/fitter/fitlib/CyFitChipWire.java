/*
 * Models a named wire within a hierarchy, used as a switch endpoint and as a mux input or output.
 * It has no equals override, so two wires with the same name are still distinct objects.
 */
package com.caltemex.shared.fitter.fitlib;

import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CySharedResources;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@CyImmutable
public class CyFitChipWire implements ICyRoutingChipResource {
  private final String mName;
  private final String mHierarchy;

  public CyFitChipWire(@NotNull @Size(min = 1) String name, @NotNull String hierarchy) {
    this.mName = name;
    this.mHierarchy = hierarchy;
  }

  @Override
  public String getName() {
    return this.mName;
  }

  @Override
  public String toString() {
    return String.format(CySharedResources.verbatim("Wire Name:%1$s"), this.mName);
  }

  @Override
  public boolean isPhysicalWireConnector() {
    // Unlike a switch, a wire never reports itself as a physical wire connector.
    return false;
  }

  @Override
  public String getHierarchicalName() {
    return ICyRoutingChipResource.createHierarchicalName(this.mName, this.mHierarchy);
  }
}
