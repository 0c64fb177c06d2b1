/*
 * Models a net with one source terminal bit and a set of target terminal bits, each held as a
 * terminal and bit pair. The constructor takes the first target, and addTarget and removeTarget
 * adjust the set afterwards. getTargets exposes a read-only view of that set.
 */
package com.caltemex.shared.fitter.fitlib;

import com.caltemex.shared.CyPair;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

public class CyFitDesignSignal {
  private final String mName;
  private final CyPair<CyFitDesignTerm, Integer> mSource;

  /**
   * A set, so a repeated target is stored once when CyPair compares its items. removeTarget relies
   * on the same comparison because it builds a new pair.
   */
  private final Set<CyPair<CyFitDesignTerm, Integer>> mTargets;
  private final Collection<CyPair<CyFitDesignTerm, Integer>> mTargetsReadOnly;

  public CyFitDesignSignal(@NotNull @Size(min = 1) String name,
                           @NotNull CyFitDesignTerm source, @Min(0) int sourceBit,
                           @NotNull CyFitDesignTerm target, @Min(0) int targetBit) {
    this.mName = name;
    this.mSource = new CyPair<>(source, sourceBit);

    this.mTargets = new HashSet<>();
    this.mTargetsReadOnly = Collections.unmodifiableCollection(this.mTargets);
    this.mTargets.add(new CyPair<>(target, targetBit));
  }

  public String getName() {
    return this.mName;
  }

  /**
   * The signal's type is its source terminal's type.
   */
  public CyFitSignalType getType() {
    return this.mSource.getItem1().getType();
  }

  public CyPair<CyFitDesignTerm, Integer> getSource() {
    return this.mSource;
  }

  public Collection<CyPair<CyFitDesignTerm, Integer>> getTargets() {
    return this.mTargetsReadOnly;
  }

  public void addTarget(@NotNull CyFitDesignTerm target, @Min(0) int bit) {
    this.mTargets.add(new CyPair<>(target, bit));
  }

  /**
   * Removing every target is allowed and leaves a signal with no targets, which Logical.validate
   * passes without reporting.
   */
  public void removeTarget(@NotNull CyFitDesignTerm target, @Min(0) int bit) {
    this.mTargets.remove(new CyPair<>(target, bit));
  }
}
