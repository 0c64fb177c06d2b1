/*
 * Base for named terminals with a bit width, signal type and direction, plus helpers that format
 * the names of single bits and bit ranges. The instance segment-name methods check the bit against
 * the width before delegating to the static formatters, which apply no width check.
 * CyFitDesignTerm is one subclass.
 */
package com.caltemex.shared.fitter.fitlib;

import com.caltemex.shared.CyAssert;
import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyDirection;
import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.utils.CyStringUtils;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@CyImmutable
public class CyFitConnectionPoint {
  @CyConst
  private static final String SEGMENT_NAME_SINGLE = CySharedResources.verbatim("%1$s[%2$d]");

  @CyConst
  private static final String SEGMENT_NAME_MULTI = CySharedResources.verbatim("%1$s[%2$d:%3$d]");

  @CyConst
  private static final String ERR_INVALID_BIT = CySharedResources.translate("Bit '%1$d' is not valid for signal '%2$s' with a width of '%3$d'.");

  private final String mName;
  private final String mDisplayName;

  private final int mWidth;
  private final CyFitSignalType mType;

  private final CyDirection mDirection;

  protected CyFitConnectionPoint(@NotNull @Size(min = 1) String name, String displayName,
                                 @Min(1) int width,
                                 CyFitSignalType type, CyDirection direction) {
    this.mName = name;
    // A null or empty display name falls back to the terminal name, so getDisplayName returns the
    // name when none was given.
    this.mDisplayName = CyStringUtils.isNullOrEmpty(displayName) ? name : displayName;

    this.mWidth = width;
    this.mType = type;
    this.mDirection = direction;
  }

  public String getName() {
    return this.mName;
  }

  public String getDisplayName() {
    return this.mDisplayName;
  }

  public int getWidth() {
    return this.mWidth;
  }

  public CyFitSignalType getType() {
    return this.mType;
  }

  public CyDirection getDirection() {
    return this.mDirection;
  }

  public String getSegmentName(@Min(0) int bit) {
    // Only bits below the width pass; for width 8, bit 7 gives name[7] and bit 8 fails the check.
    CyAssert.check(bit < this.mWidth, ERR_INVALID_BIT, bit, this.mName, this.mWidth);
    return getSegmentName(this.mName, bit);
  }

  public String getSegmentName(@Min(0) int start, @Min(0) int end) {
    // Start and end may come in either order; the width check applies to the larger one.
    final int min = Math.min(start, end);
    int max = Math.max(start, end);

    CyAssert.check(max < this.mWidth, ERR_INVALID_BIT, max, this.mName, this.mWidth);
    return min == max ? getSegmentName(this.mName, min) : getSegmentName(this.mName, max, min);
  }

  public static String getSegmentName(@NotNull String name, @Min(0) int bit) {
    return String.format(SEGMENT_NAME_SINGLE, name, bit);
  }

  public static String getSegmentName(@NotNull String name, @Min(0) int start, @Min(0) int end) {
    final int min = Math.min(start, end);
    int max = Math.max(start, end);

    // Range names put the higher bit first, so (name, 0, 7) and (name, 7, 0) both give name[7:0].
    // Equal bounds such as (name, 3, 3) collapse to name[3].
    return min == max ? getSegmentName(name, min) : String.format(SEGMENT_NAME_MULTI, name, max, min);
  }

  @Override
  public String toString() {
    return String.format(CySharedResources.verbatim("Term Name:%1$s Width:%2$s Type:%3$s Direction:%4$s"),
      this.mName, this.mWidth, this.mType, this.mDirection);
  }
}
