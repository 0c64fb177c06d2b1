/*
 * Holds one fixed function of a pad: its function type, select index, define name and signal, set
 * once by the constructor as public final fields with no accessors. CyHwPins creates these from
 * FixedFunction elements, and CyHwPad reads the Signal field.
 */
package com.caltemex.shared.udd_arch;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyImmutable;

import javax.validation.constraints.NotNull;

/**
  ************************************************************************************************
  * States a signal and select connected to a pad                         
  ***********************************************************************************************/
@CyImmutable
public class CyHwPadFunction
{
  public static enum FunctionType
  { DSI, ANALOG, AUX, HV, SMARTIO, HSIOM }
  
  @CyConst public final FunctionType Type;
  /**
   * Comes from the sel attribute parsed with Integer.parseInt, so it may be negative.
   */
  @CyConst public final int SelectIndex;
  @CyConst public final String DefineName;
  @CyConst public final CyHwSignal Signal;
  
  public CyHwPadFunction( @NotNull FunctionType type
                        , @NotNull int selectIndex
                        , @NotNull String defineName
                        , @NotNull CyHwSignal signal
                        )
  { Type = type;
    SelectIndex = selectIndex;
    DefineName = defineName;
    Signal = signal;
  }
  
} /* class CyHwPadFunction */
