/*
 * Parses a pins XML file into two read-only maps: pad definitions by name and package layouts by
 * name. The handler relies on element order: Pad elements before the first Package define pads,
 * each followed by its FixedFunction children, while Pad elements after that are name references
 * inside Pin elements. Pad, pin and package objects are built as soon as their start tag is seen,
 * around mutable collections the handler keeps filling, so children parsed later show through the
 * objects' read-only views. At each Pin end tag the collected pad names are resolved against the
 * pads defined earlier.
 */
package com.caltemex.shared.udd_arch;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CyVersionedSchema;
import com.caltemex.shared.CyXmlParseHandlerBase;

import static com.caltemex.shared.CySharedResources.verbatim;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;
import javax.xml.validation.Schema;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
  ************************************************************************************************
  * Represents the pads of a device and the pin layouts of its packages.
 ***********************************************************************************************/
@CyImmutable
public final class CyHwPins
{
  /**
   * Pad name to pad, covering every Pad element seen before the first Package.
   */
  private final Map<String, CyHwPad> mPads;
  /**
   * Package name to package; a repeated name replaces the earlier package.
   */
  private final Map<String, CyHwPinPackage> mPackages;
 
/***************************************************************************************************
 * Pins XML parser
 **************************************************************************************************/
  private static final class PinsXmlHandler extends CyXmlParseHandlerBase.ParseHandler<CyHwPins>
  {
    // XML elements
    @CyConst private static final String ELEM_FIXED_FUNCTION = verbatim("FixedFunction");
    @CyConst private static final String ELEM_PACKAGE        = verbatim("Package");
    @CyConst private static final String ELEM_PAD            = verbatim("Pad");
    @CyConst private static final String ELEM_PIN            = verbatim("Pin");
    
    // XML Element Attributes
    @CyConst private static final String ATTR_NAME        = verbatim("name");
    @CyConst private static final String ATTR_LAYOUT      = verbatim("layout");
    @CyConst private static final String ATTR_X           = verbatim("x");
    @CyConst private static final String ATTR_Y           = verbatim("y");
    @CyConst private static final String ATTR_POSITION    = verbatim("position");
    @CyConst private static final String ATTR_NUMBER      = verbatim("number");
    @CyConst private static final String ATTR_TYPE        = verbatim("type");
    @CyConst private static final String ATTR_SEL         = verbatim("sel");
    @CyConst private static final String ATTR_DEFINE      = verbatim("define");
    @CyConst private static final String ATTR_IOSUPPLY    = verbatim("io_supply");
    @CyConst private static final String ATTR_PORT        = verbatim("port");
    @CyConst private static final String ATTR_PORTPIN     = verbatim("port_pin");

    // Parser members
    private final Map<String, CyHwPad> mPads = new HashMap<>();
    private final Map<String, CyHwPinPackage> mPackages = new HashMap<>();
    /**
     * Pad names listed under the currently open Pin, resolved at its end tag.
     */
    private Collection<String> mPinPadNames;
    /**
     * Same collection the open CyHwPin wraps, so adding to it fills that pin's pads.
     */
    private Collection<CyHwPad> mPinPads;
    /**
     * Pin list of the most recent Package, shared with that CyHwPinPackage.
     */
    private List<CyHwPin> mPins;
    /**
     * Function list of the most recently defined pad, shared with that CyHwPad.
     */
    private Collection<CyHwPadFunction> mFunctions;
    /**
     * Set at the first Package and never cleared, so all later Pad elements are read as
     * references.
     */
    private boolean mSeenPackage;

/* Constructor
 *************************************************************************************************/
    public PinsXmlHandler()
    { // nothing to do
    } /* constructor */
    
    
    @Override
    protected CyHwPins getData()
    { return new CyHwPins(mPads, mPackages);
    } /* getData */

/******************************************************************************
 * << Parse Step Methods >>
 *****************************************************************************/
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    throws SAXException
    { if (ELEM_FIXED_FUNCTION.equals(qName))
      { parseFixedFunction(attributes);
      } else if (ELEM_PAD.equals(qName))
      { parsePad(attributes);
      } else if (ELEM_PIN.equals(qName))
      { parsePin(attributes);
      } else if (ELEM_PACKAGE.equals(qName))
      { parsePackage(attributes);
      }
    } /* startElement */

/******************************************************************************
 * << Parse Child Element Methods >>
 *****************************************************************************/
    private void parsePackage(Attributes attrs)
    { mSeenPackage = true;
      final String packageName  = attrs.getValue(ATTR_NAME);
      // valueOf needs the layout text to match an enum constant name exactly, else it throws
      // IllegalArgumentException.
      final CyHwPinPackage.LayoutType layout = CyHwPinPackage.LayoutType.valueOf(attrs.getValue(ATTR_LAYOUT));
      final int x = Integer.parseUnsignedInt(attrs.getValue(ATTR_X));
      final int y = Integer.parseUnsignedInt(attrs.getValue(ATTR_Y));
      // The package is stored now with this empty list; parsePin appends to it as Pin elements
      // follow.
      mPins = new ArrayList<>();
      final CyHwPinPackage pkg = new CyHwPinPackage(packageName, layout, x, y, mPins);
      mPackages.put(packageName, pkg);
    } /* parsePackage */
    
    private void parsePin(Attributes attributes)
    { final String position = attributes.getValue(ATTR_POSITION);
      final String pinName = attributes.getValue(ATTR_NAME);
      // Fresh collections per pin; pad references inside it go to mPinPadNames, not directly to
      // mPinPads.
      mPinPadNames = new LinkedList<>();
      mPinPads = new ArrayList<>();
      final CyHwPin pin = new CyHwPin(position, position, pinName, mPinPads);
      // Pins keep file order within their package.
      mPins.add(pin);
    } /* parsePin */

    /**
     * The same element name has two roles, chosen by mSeenPackage: a full definition before any
     * Package, a bare name reference after.
     */
    private void parsePad(Attributes attributes)
    { if (mSeenPackage)
      { mPinPadNames.add(attributes.getValue(ATTR_NAME));
      } else
      { final int number = Integer.parseUnsignedInt(attributes.getValue(ATTR_NUMBER));
        final String padName = attributes.getValue(ATTR_NAME);
        final CyHwPad.Type type = CyHwPad.Type.valueOf(attributes.getValue(ATTR_TYPE));
        final String ioSupply = attributes.getValue(ATTR_IOSUPPLY);
        final String portStr = attributes.getValue(ATTR_PORT);
        // A missing port or port_pin attribute gives CyHwPad.NOT_AN_IO, e.g. a power pad with no
        // port gets port -1 and port pin -1.
        final int port = (portStr == null) ? CyHwPad.NOT_AN_IO : Integer.parseUnsignedInt(portStr);
        final String pinStr = attributes.getValue(ATTR_PORTPIN);
        final int portPin = (pinStr == null) ? CyHwPad.NOT_AN_IO : Integer.parseUnsignedInt(pinStr);
        // New function list per pad; FixedFunction elements that follow add to it until the next
        // Pad definition.
        mFunctions = new LinkedList<>();
        mPads.put(padName, new CyHwPad(number, port, portPin, padName, type, ioSupply, mFunctions));
      }
    } /* parsePad */
  
    private void parseFixedFunction(Attributes attributes)
    throws SAXException
    { final CyHwPadFunction.FunctionType functionType = CyHwPadFunction.FunctionType.valueOf(attributes.getValue(ATTR_TYPE));
      final String define = attributes.getValue(ATTR_DEFINE);
      // Unlike the other numeric attributes, sel is parsed as a signed int.
      final int sel = Integer.parseInt(attributes.getValue(ATTR_SEL));
      // The signal is read from the same attributes by CyHwSignal.parse.
      final CyHwSignal signal = CyHwSignal.parse(attributes);
      // Goes to the last defined pad, so a FixedFunction must follow its Pad definition.
      mFunctions.add(new CyHwPadFunction(functionType, sel, define, signal));
    } /* parseFixedFunction */
  
    @Override
    public void endElement(String uri, String localName, String qName)
    throws SAXException
    { if (ELEM_PIN.equals(qName))
      { // resolve the pad names collected for this pin to the pads defined earlier
        // Each name is looked up when the Pin closes, so it must match a pad defined before the
        // first Package; HashMap.get returns null for any other name, and that value is what gets
        // added.
        for (String name : mPinPadNames)
        { mPinPads.add(mPads.get(name));
        }
      }
    } /* endElement */
  } /* PinsXmlHandler */

/***************************************************************************************************
 * Constructor
 **************************************************************************************************/
  CyHwPins( @NotNull Map<String, CyHwPad> pads
          , @NotNull Map<String, CyHwPinPackage> packages
          )
  { mPads = Collections.unmodifiableMap(pads);
    // Both maps are wrapped as read-only views without copying.
    mPackages = Collections.unmodifiableMap(packages);
  }
  
/***************************************************************************************************
 * Accessors
 **************************************************************************************************/
  /*************************************************************************************************
   * Returns a collection of packages, which specify how pads are arranged on a given silicon.
   * @return
   ************************************************************************************************/
  public Map<String, CyHwPinPackage> getPackages()
  { return mPackages;
  }
  
  /*************************************************************************************************
   * Returns a collection of pads, which represent chip resources, and their IO locations.
   * @return
   ************************************************************************************************/
  public Collection<CyHwPad> getAllPads()
  { return mPads.values();
  }
  
  /*************************************************************************************************
   * Returns the pad with the given name.
   * @param name
   * @return
   ************************************************************************************************/
  public CyHwPad getPad(String name)
  { return mPads.get(name);
  }
  
/***************************************************************************************************
 * Creation
 **************************************************************************************************/
  /*************************************************************************************************
   * Creates an CyHwPins object by parsing a cydatapins.xml file.
   * @param path
   * @param useSchemaValidation
   * @return
   ************************************************************************************************/
  public static CyRsltOrErr<CyHwPins> parse(@NotNull Path path, boolean useSchemaValidation)
  { final PinsXmlHandler handler = new PinsXmlHandler();
    // Same encoded-data flag as the IP block file, passed to both schema creation and parsing.
    final boolean isEncodedDataFile = true;
    final CyRsltOrErr<CyHwPins> res;
    if (useSchemaValidation)
    { final CyRsltOrErr<Schema> schRes = handler.createSchema(isEncodedDataFile, path, 
            new CyVersionedSchema(1, verbatim("resources/cydatapins_v1.xsd"), verbatim("xml_version")));
      // A schema that fails to build is returned as the error and the file is not parsed.
      res = (schRes.isOk()) ? handler.parse(path, isEncodedDataFile, schRes.getValue()) : new CyRsltOrErr<>(schRes.getError());
    } else
    { res = handler.parse(path, isEncodedDataFile, null);
    }
    return res;
  } /* parse */

} /* CyHwPins */
