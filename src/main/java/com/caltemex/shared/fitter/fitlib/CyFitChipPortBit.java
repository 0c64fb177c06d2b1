/*
 * Identifies one bit of a port on a chip block and serves as a routing resource. The constructor
 * folds the block location, port name and bit into one combined location. Equality, hashing, the
 * name and the string form all come from that location alone. parse goes the other way: it turns a
 * location string into a bit by looking up the block and the port on a given chip.
 */
package com.caltemex.shared.fitter.fitlib;

import com.caltemex.shared.CyAssert;
import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CyPair;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.utils.CyObjectUtils;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

@CyImmutable
public class CyFitChipPortBit implements ICyRoutingChipResource {
  @CyConst
  public final CyFitChipLocation BlockLocation;

  @CyConst
  public final CyFitChipPort Port;

  @CyConst
  public final int Bit;

  /**
   * The block location extended by the port name and bit. It is computed once so that every
   * comparison and name reuses it.
   */
  @CyConst
  private final CyFitChipLocation mAsLocation;

  public CyFitChipPortBit(@NotNull CyFitChipLocation blockLocation,
                          @NotNull CyFitChipPort port, @Min(0) int bit) {
    this.BlockLocation = blockLocation;
    this.Port = port;
    this.Bit = bit;

    this.mAsLocation = blockLocation.append(port.getName(), bit);

    // Accepts bits from 0 to width minus one; for a port of width 4, bits 0 through 3 pass and bit
    // 4 fails.
    CyAssert.check(bit >= 0 && bit < port.getWidth(),
      CySharedResources.verbatim("Bit '%1$d' is illegal for port '%2$s' with a width of '%3$d'"),
      bit, port.getName(), port.getWidth());
  }

  @Override
  public boolean equals(Object other) {
    boolean equals;

    if (this == other) {
      equals = true;
    } else if (other instanceof CyFitChipPortBit) {
      CyFitChipPortBit otherBit = (CyFitChipPortBit) other;
      // Two bits are equal when their combined locations match, so separately built instances for
      // the same block, port and bit compare equal.
      equals = CyObjectUtils.areEqual(this.mAsLocation, otherBit.mAsLocation);
    } else {
      equals = false;
    }

    return equals;
  }

  @Override
  public int hashCode() {
    // Hashes the combined location that equals compares, so equal bits hash alike.
    return this.mAsLocation.hashCode();
  }

  @Override
  public String toString() {
    return this.mAsLocation.toString();
  }

  /**
   * Parses a location string whose last level names the port and bit and whose earlier levels name
   * the block. A parse failure, an unknown block and a port missing from that block each come back
   * as an error result rather than a value.
   */
  public static CyRsltOrErr<CyFitChipPortBit> parse(@NotNull CyFitChip chip, @NotNull String portStr) {
    CyRsltOrErr<CyFitChipPortBit> rslt;
    CyRsltOrErr<CyFitChipLocation> locRslt = CyFitChipLocation.parse(portStr);

    if (locRslt.isOk()) {
      CyFitChipLocation fullLoc = locRslt.getValue();
      CyFitChipLocation loc = fullLoc.pop();
      // The block is looked up at the popped location, while the final level's name and index give
      // the port name and the bit.
      CyPair<String, Integer> sig = fullLoc.getLevelLocation(fullLoc.getLevels() - 1);
      String sigName = sig.getItem1();

      CyFitChipBlock block = chip.getBlock(loc);
      if (block == null) {
        rslt = new CyRsltOrErr<>(new CyErr(CySharedResources.translate("Unable to find block: %1$s"),
          loc.toString()));
      } else {
        CyFitChipPort realPort = block.getPort(sigName);
        if (realPort == null) {
          rslt = new CyRsltOrErr<>(new CyErr(CySharedResources.translate("%2$s does not have port %1$s"),
            sigName, loc.toString()));
        } else {
          // The bit index is not checked against the port here; the constructor's width check
          // applies to it.
          rslt = new CyRsltOrErr<>(new CyFitChipPortBit(loc, realPort, sig.getItem2()));
        }
      }
    } else {
      rslt = new CyRsltOrErr<>(locRslt.getError());
    }

    return rslt;
  }

  @Override
  public String getName() {
    // getName, getHierarchicalName and toString all return the same combined location string.
    return this.mAsLocation.toString();
  }

  @Override
  public boolean isPhysicalWireConnector() {
    return false;
  }

  @Override
  public String getHierarchicalName() {
    return this.mAsLocation.toString();
  }

  public CyFitChipLocation getAsLocation() {
    return this.mAsLocation;
  }
}
