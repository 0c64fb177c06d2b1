package com.caltemex.shared.udd_arch;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyImmutable;

import static com.caltemex.shared.CySharedResources.verbatim;

import java.util.Collection;
import java.util.Collections;

import javax.validation.constraints.NotNull;

/**
  ************************************************************************************************
  * Represents the name and position of a physical pin on a package layout.
 ***********************************************************************************************/
@CyImmutable
public class CyHwPin
{
  @CyConst  public static final String NO_CONNECT_NAME = verbatim("n/c");
  
  private final String mPosition;
  private final String mName;
  private final String mId;
  // note: position and id carry the same value; mostly it is where the pad should be in a layout.
  private final Collection<CyHwPad> mPads;
  
  /**
   * Keeps a read-only view of pads, not a copy. The pins parser fills that collection when the Pin
   * element ends, after this pin is built.
   */
  public CyHwPin( @NotNull String position
                , @NotNull String id
                , @NotNull String name
                , @NotNull Collection<CyHwPad> pads
                )
  { mPosition = position;
    mId = id;
    mName = name;
    mPads = Collections.unmodifiableCollection(pads);
  }
  
  public String getId()
  { return mId; 
  }
  
  public String getPosition()
  { return mPosition;
  }
  
  public String getName()
  { return mName;
  }
  
  public Collection<CyHwPad> getPads()
  { return mPads;
  }
  
  @Override
  public String toString()
  { return mName;
  } /* toString */
} /* class CyHwPin */
