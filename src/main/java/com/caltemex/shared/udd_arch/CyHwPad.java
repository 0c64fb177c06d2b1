package com.caltemex.shared.udd_arch;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyImmutable;

import static com.caltemex.shared.CySharedResources.verbatim;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

/**
  ************************************************************************************************
  * Represents the physical properties and names of a physical pad on a package layout.
 ***********************************************************************************************/
@CyImmutable
public class CyHwPad
{ /*************************************************************************************************
   * Power-related and special pads often lack HSIOM connectivity, and have no PSoC-compatible
   * name.  We identify these pads with this value to provide a uniform interface with the
   * other types of pads, and not have random positive integers mixed in with PSoC routable IO 
   * pads. Thus any non-PSoC pad type has a port and port pin value of NOT_AN_IO
   ************************************************************************************************/
  @CyConst public static final int NOT_AN_IO = -1;
  @CyConst public static final int HSIOM_CONNECTIONS = 32;
  @CyConst public static final int PADS_PER_PORT = 8;        
  ///////////////////////////
  // Instance Data
  ///////////////////////////
  private final String mName;
  private final int mNumber;
  /**
   * Port and port pin are NOT_AN_IO (-1) when the pad's XML lacks the port or port_pin attribute;
   * otherwise they are parsed unsigned.
   */
  private final int mPort;
  private final int mPortPin;
  private final Type mType;
  private final String mIoSupply;
  /**
   * Read-only view of the caller's collection, not a copy. The pins parser adds fixed functions to
   * it after this pad is built, and they show here.
   */
  private final Collection<CyHwPadFunction> mFixedFunctions;
    
  /**
   * Constant names must match the XML type attribute exactly, because the pins parser uses
   * Type.valueOf. Renaming one makes files that use it throw on load.
   */
  public static enum Type
  { PWR
  , GND
  , DEDICATED
  , UNKNOWN
  , SENSEIO
  , GPIO
  , GPIO_HV
  , HSIO
  , OVTIO
  , SIO
  , AUX
  , GPIO_5V
  , GPIO_5V_SMC
  }
  
  ///////////////////////////
  // Constructors
  ///////////////////////////
  public CyHwPad( int number
                , int port
                , int portPin
                , @NotNull String name
                , Type type
                , @NotNull String ioSupply
                , @NotNull Collection<CyHwPadFunction> fixedFunctions
                )
  { mNumber = number;
    mPort = port;
    mPortPin = portPin;
    mName = name;
    mType = type;
    mIoSupply = ioSupply;
    mFixedFunctions = Collections.unmodifiableCollection(fixedFunctions);
  } /* constructor */
  
  ///////////////////////////
  // Accessor Methods
  ///////////////////////////
  public int getNumber() 
  { return mNumber;
  } /* getNumber */
  
  public int getPort()
  { return mPort;
  } /* getPort */
  
  public int getPortPin()
  { return mPortPin;
  } /* getPortPin */
    
  public String getName()
  { return mName;
  } /* getName */
  
  public Type getType()
  { return mType;
  } /* getType */
  
  public String getIoSupply()
  { return mIoSupply;
  } /* getIoSupply */

  /**  
    * @return A collection of the signals mapped directly to this pad, not any relocatable ones.
    */
  public Collection<CyHwSignal> getSignals()
  { return mFixedFunctions.stream()
                          .map(func -> func.Signal)
                          .collect(Collectors.toList());
  } /* getSignals */ 
  
  public Collection<CyHwPadFunction> getFixedFunctions()
  { return mFixedFunctions;
  } /* getFixedFunctions */
  
  ///////////////////////////
  // Related Methods
  ///////////////////////////
  @Override
  public String toString()
  { return mName;
  }
  
  /**
   * Builds the IO name from port and pin, e.g. makeIoName(2, 5) gives "P2[5]". There is no check
   * for NOT_AN_IO, so (-1, -1) gives "P-1[-1]".
   */
  public static String makeIoName(int portNum, int pinNum)
  { return String.format(verbatim("P%1$d[%2$d]"), portNum, pinNum);
  }
  
} /* class CyHwPad */
