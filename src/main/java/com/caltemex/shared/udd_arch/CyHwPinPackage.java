/*
 * Holds a package's name, layout kind, two pin counts and ordered pin list as an immutable value.
 * CyHwPins builds one per Package element and keeps adding pins to the same list afterwards, which
 * shows through the read-only view.
 */
package com.caltemex.shared.udd_arch;

import com.caltemex.shared.CyImmutable;

import java.util.Collections;
import java.util.List;

import javax.validation.constraints.NotNull;

/**
  ************************************************************************************************
  * Represents the static physical position and name of all the pins in a physical package.
 ***********************************************************************************************/
@CyImmutable
public class CyHwPinPackage
{
  public static enum LayoutType { PERIMETER_4_SIDE_OUTER, PERIMETER_4_SIDE_INNER, PERIMETER_2_SIDE_OUTER, PERIMETER_2_SIDE_INNER, GRID, SPECIAL_CASE };
  
  private final String mName;
  private final LayoutType mPackageType;
  /**
   * Taken from the x and y attributes of the Package element, parsed as unsigned ints.
   */
  private final int mXpins;
  private final int mYpins;
  private final List<CyHwPin> mPins;
  
  public CyHwPinPackage(@NotNull String name, LayoutType packageType, int xpins, int ypins, @NotNull List<CyHwPin> pins)
  { mName = name;
    mPackageType = packageType;
    mXpins = xpins;
    mYpins = ypins;
    // unmodifiableList is a view, not a copy, so pins the parser appends to the passed list after
    // construction still appear in getPins.
    mPins = Collections.unmodifiableList(pins);
  }
  
  public String getName()
  { return mName;
  }
  
  public LayoutType getLayoutType()
  { return mPackageType;
  }
  
  public int getXpins()
  { return mXpins;
  }
  
  public int getYpins()
  { return mYpins;
  }
  
  public List<CyHwPin> getPins()
  { return mPins;
  }
} /* class CyHwPinPackage */
