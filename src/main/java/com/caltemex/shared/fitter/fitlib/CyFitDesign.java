/*
 * Holds a named design as sets of cells and signals. It comes in two kinds: Logical, which can
 * check its signals for terminal direction, type and bit-range errors, and Physical, which adds
 * nothing beyond the name. Callers change the design through add and remove, while the getters
 * hand out read-only views of the same sets, so those views show later changes. Neither cells nor
 * signals override equals, so the sets hold distinct instances and adding the same one twice keeps
 * a single entry.
 */
package com.caltemex.shared.fitter.fitlib;

import com.caltemex.shared.CyDirection;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CyPair;
import com.caltemex.shared.CySharedResources;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

public class CyFitDesign {
  private final String mName;
  private final Collection<CyFitDesignCell> mCells;
  /**
   * Created once over mCells; it reflects every later add and remove but rejects changes made
   * through itself.
   */
  private final Collection<CyFitDesignCell> mCellsReadOnly;

  private final Collection<CyFitDesignSignal> mSignals;
  private final Collection<CyFitDesignSignal> mSignalsReadOnly;

  protected CyFitDesign(@NotNull @Size(min = 1) String name) {
    this.mName = name;

    this.mCells = new HashSet<>();
    this.mCellsReadOnly = Collections.unmodifiableCollection(this.mCells);

    this.mSignals = new HashSet<>();
    this.mSignalsReadOnly = Collections.unmodifiableCollection(this.mSignals);
  }

  public String getName() {
    return this.mName;
  }

  public void addCell(@NotNull CyFitDesignCell cell) {
    this.mCells.add(cell);
  }

  public void removeCell(@NotNull CyFitDesignCell cell) {
    // Removing a cell leaves untouched any signals that refer to its terminals.
    this.mCells.remove(cell);
  }

  public Collection<CyFitDesignCell> getCells() {
    return this.mCellsReadOnly;
  }

  public void addSignal(@NotNull CyFitDesignSignal signal) {
    this.mSignals.add(signal);
  }

  public void removeSignal(@NotNull CyFitDesignSignal signal) {
    this.mSignals.remove(signal);
  }

  public Collection<CyFitDesignSignal> getSignals() {
    return this.mSignalsReadOnly;
  }

  public static class Logical extends CyFitDesign {
    public Logical() {
      super(CySharedResources.translate("Logical Design"));
    }

    /**
     * Checks every signal and each of its targets, gathering all problems instead of stopping at
     * the first. It returns an empty list when nothing is wrong or when the design has no signals.
     * Each signal's source is checked for direction and bit range, and each target goes through
     * validateTarget.
     */
    public List<CyErr> validate() {
      List<CyErr> errors = new LinkedList<>();
      CyFitDesignTerm sourceTerm;
      CyFitDesignTerm targetTerm;
      CyPair<CyFitDesignTerm, Integer> source;
      int sourceBit;
      int targetBit;

      for (CyFitDesignSignal signal : this.getSignals()) {
        source = signal.getSource();
        sourceTerm = source.getItem1();
        sourceBit = source.getItem2();

        // A source terminal must be an output terminal (driver).
        if (CyDirection.INPUT == sourceTerm.getDirection()) {
          errors.add(new CyErr(String.format(CySharedResources.translate("Signal '%1$s' has an output for its source '%2$s'"),
            signal.getName(), sourceTerm.getName())));
        }
        // Make sure the bit number is a valid one for source.
        if (sourceBit < 0 || sourceBit >= sourceTerm.getWidth()) {
          errors.add(new CyErr(String.format(CySharedResources.translate("Signal '%1$s' source '%2$s[%3$d]' is greater than the source width '%4$d'"),
            signal.getName(), sourceTerm.getName(), sourceBit, sourceTerm.getWidth())));
        }

        // Digital signal, if source is inout, then it must only have one sink.
        if (source.getItem1().getType() == CyFitSignalType.DIGITAL &&
          CyDirection.IN_OUT == sourceTerm.getDirection() && signal.getTargets().size() > 1) {
          errors.add(new CyErr(String.format(CySharedResources.translate("Signal '%1$s' must have exactly one target."),
            signal.getName())));
        }

        for (CyPair<CyFitDesignTerm, Integer> target : signal.getTargets()) {
          targetTerm = target.getItem1();
          targetBit = target.getItem2();

          this.validateTarget(errors, signal, sourceTerm, targetTerm, targetBit);
        }
      }

      return errors;
    }

    private void validateTarget(Collection<CyErr> errors, CyFitDesignSignal signal,
                                CyFitDesignTerm sourceTerm, CyFitDesignTerm targetTerm, int targetBit) {
      // Source and sink must be compatible.
      if (targetTerm.getType() != sourceTerm.getType()) {
        errors.add(new CyErr(String.format(CySharedResources.translate("Signal '%1$s' is type '%2$s', but target is '%3$s'"),
          signal.getName(), sourceTerm.getType().toString(), targetTerm.getType().toString())));
      } else if (sourceTerm.getDirection() != targetTerm.getDirection() && (CyDirection.IN_OUT == sourceTerm
        .getDirection() || CyDirection.IN_OUT == targetTerm.getDirection())) {
        errors.add(new CyErr(String.format(CySharedResources.translate("Terminal '%1$s' cannot connect to '%2$s'"),
          sourceTerm.getName(), targetTerm.getName())));
      }

      // A sink terminal must be an input terminal (load).
      if (CyDirection.OUTPUT == targetTerm.getDirection()) {
        errors.add(new CyErr(String.format(CySharedResources.translate("Signal '%1$s' has an input for its target '%2$s'"),
          signal.getName(), targetTerm.getName())));
      }

      // Make sure the bit number is a valid one for sink.
      if (targetBit < 0 || targetBit >= targetTerm.getWidth()) {
        errors.add(new CyErr(String.format(CySharedResources.translate("Signal '%1$s' target '%2$s[%3$d]' is greater than the target width '%4$d'"),
          signal.getName(), targetTerm.getName(), targetBit, targetTerm.getWidth())));
      }
    }
  }

  /**
   * Carries only the name and adds no validation.
   */
  public static class Physical extends CyFitDesign {
    public Physical() {
      super(CySharedResources.translate("Physical Design"));
    }
  }
}
