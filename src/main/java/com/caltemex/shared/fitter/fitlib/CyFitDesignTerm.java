/*
 * Represents a terminal of a design cell. It always passes a null display name, so its display
 * name is its name, and it adds nothing else to the base class.
 */
package com.caltemex.shared.fitter.fitlib;

import com.caltemex.shared.CyDirection;
import com.caltemex.shared.CyImmutable;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@CyImmutable
public class CyFitDesignTerm extends CyFitConnectionPoint {
  public CyFitDesignTerm(@NotNull @Size(min = 1) String name, @Min(1) int width,
                         CyFitSignalType type, CyDirection direction) {
    super(name, null, width, type, direction);
  }
}
