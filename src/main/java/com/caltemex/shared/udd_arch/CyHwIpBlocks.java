/*
 * Parses an IP-block XML file into a read-only map from IP type name to a list of block instances,
 * and answers lookups by type, instance index and parameter name. The static parse method builds
 * an IpXmlHandler, optionally builds a validation schema, and hands both to the handler's
 * base-class parse. During parsing, startElement records block versions, opens a fresh parameter
 * map per instance and fills it, and endElement files the finished instance under its type.
 * getData then wraps the collected map in a CyHwIpBlocks. Lookups return 0, null or
 * CyHwIpBlock.NO_VALUE instead of throwing when a type or instance is missing.
 */
package com.caltemex.shared.udd_arch;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CyVersionedSchema;
import com.caltemex.shared.CyXmlParseHandlerBase;
import com.caltemex.shared.utils.CyStringUtils;

import static com.caltemex.shared.CySharedResources.verbatim;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;
import javax.xml.validation.Schema;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
  ************************************************************************************************
  * Represents the count and version of IP blocks present in a device, and their parameter values.
   ***********************************************************************************************/
@CyImmutable
public final class CyHwIpBlocks
{ 
  /**
   * Keys are IP type names; each list holds that type's instances with the list index equal to the
   * instance number, as filled by endElement.
   */
  private final Map<String, List<CyHwIpBlock>> mIpBlocks;

/***************************************************************************************************
 * IP XML parser
 **************************************************************************************************/  
  private static final class IpXmlHandler extends CyXmlParseHandlerBase.ParseHandler<CyHwIpBlocks>
  { // XML Elements
    @CyConst private static final String ELEM_PARAMETER   = verbatim("Parameter");
    @CyConst private static final String ELEM_IPPARAMETER = verbatim("IpParameter");
    @CyConst private static final String ELEM_IPBLOCK     = verbatim("IpBlock");
    
    // XML Element Attributes
    @CyConst private static final String ATTR_NAME    = verbatim("name");
    @CyConst private static final String ATTR_TYPE    = verbatim("type");
    @CyConst private static final String ATTR_INST    = verbatim("inst");
    @CyConst private static final String ATTR_VALUE   = verbatim("value");
    @CyConst private static final String ATTR_VERSION = verbatim("version");

    // Parser members
    private final Map<String, List<CyHwIpBlock>> mIp = new HashMap<>();
    /**
     * Parameters of the IpParameter element currently open; replaced with a new map at each
     * IpParameter start, so each instance gets its own map.
     */
    private Map<String, Integer> mParameters;
    /**
     * Version per IP type from IpBlock elements; a later IpBlock of the same type overwrites the
     * earlier version.
     */
    private final Map<String, Integer> mVersions = new HashMap<>();
    /**
     * mInst and mType hold the instance number and type of the open IpParameter until its end tag
     * uses them.
     */
    private int mInst;
    private String mType;
    
    public IpXmlHandler()
    { // nothing to do
    } /* constructor */

    @Override
    protected CyHwIpBlocks getData()
    { return new CyHwIpBlocks(mIp);
    } /* getData */

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    throws SAXException
    {
      // parseUnsignedInt failures on any element are rethrown as SAXException, so they travel
      // through the SAX error path rather than escaping as unchecked exceptions.
      try
      { if (ELEM_IPPARAMETER.equals(qName))
        { parseIpParameter(attributes);
        } else if (ELEM_IPBLOCK.equals(qName))
        { parseIpBlock(attributes);
        } else if (ELEM_PARAMETER.equals(qName))
        { parseParameter(attributes);
        }
      } catch (NumberFormatException e)
      { throw new SAXException(e);
      }
    } /* startElement */

    private void parseIpBlock(Attributes attributes)
    throws NumberFormatException
    { final String type = attributes.getValue(ATTR_TYPE);
      // parseUnsignedInt refuses a leading minus, so "-1" fails, while "4294967295" is accepted
      // and stored as the int -1.
      final int version = Integer.parseUnsignedInt(attributes.getValue(ATTR_VERSION));
      mVersions.put(type, version);
    } /* parseIpBlock */

    private void parseIpParameter(Attributes attributes)
    throws NumberFormatException
    { mInst = Integer.parseUnsignedInt(attributes.getValue(ATTR_INST));
      mType = attributes.getValue(ATTR_TYPE);
      // A missing type attribute is filed under CyStringUtils.EMPTY, so all untyped instances
      // share that one key's list.
      if (mType == null)
      { mType = CyStringUtils.EMPTY;
      }
      mParameters = new HashMap<>();
    } /* parseIpParameter */

    private void parseParameter(Attributes attributes)
    throws NumberFormatException
    { final String paramName = attributes.getValue(ATTR_NAME);
      final int    paramValue = Integer.parseUnsignedInt(attributes.getValue(ATTR_VALUE));
      // Parameter elements go into the map opened by the most recent IpParameter; a repeated name
      // keeps the last value.
      mParameters.put(paramName, paramValue);
    } /* parseParameter */

    @Override
    public void endElement(String uri, String localName, String qName) 
    throws SAXException
    { if (ELEM_IPPARAMETER.equals(qName))
      { List<CyHwIpBlock> ip = mIp.getOrDefault(mType, null);
        // The first instance of a type creates its list; later instances of that type go into the
        // same list.
        if (null == ip)
        { ip = new ArrayList<>();
          mIp.put(mType, ip);
        }
        // ArrayList.add(index, ...) needs mInst to be no greater than the current size and shifts
        // any entry at or after that index. Instances given in order 0, 1, 2 land at those
        // indices; inst 2 arriving while the list holds one entry throws
        // IndexOutOfBoundsException. The version is read here, so the type's IpBlock element must
        // come earlier in the file, else 0 is used.
        ip.add(mInst, new CyHwIpBlock(mType, mVersions.getOrDefault(mType, 0), mParameters));
      }
    } /* endElement */
  } /* IpXmlHandler */
  
/***************************************************************************************************
 * Constructors
 **************************************************************************************************/
  public CyHwIpBlocks(@NotNull Map<String, List<CyHwIpBlock>> ipBlocks)
  { mIpBlocks = Collections.unmodifiableMap(ipBlocks);
  } /* constructor */
  
/***************************************************************************************************
 * Accessors
 **************************************************************************************************/
  /*************************************************************************************************
   * Returns a map of all IP blocks. Takes IP name keys to a List of IPs at indices equal
   * to their instance numbers.
   * @return
   ************************************************************************************************/
  public Map<String, List<CyHwIpBlock>> getIp()
  { return mIpBlocks;
  } /* getIp */
  
  /*************************************************************************************************
   * Returns the set of all distinct IP Block names.
   * @return
   ************************************************************************************************/
  public Set<String> getIpBlockTypes()
  { return mIpBlocks.keySet();
  } /* getIpBlockTypes */
  
  /*************************************************************************************************
   * Returns the total number of IP instances for the given IP Block type.
   * @param blockName
   * @return
   ************************************************************************************************/
  public int getBlockCount(@NotNull String blockName)
  { final List<CyHwIpBlock> blocks = mIpBlocks.get(blockName);
    // An unknown type yields 0 rather than throwing.
    return (null == blocks) ? 0 : blocks.size();
  } /* getBlockCount */

  /*************************************************************************************************
   * Returns the IP block instance with the given type and instance ID.
   * @param blockName
   * @param inst
   * @return
   ************************************************************************************************/
  public CyHwIpBlock getBlock(@NotNull String blockName, int inst)
  { final CyHwIpBlock block;
    final List<CyHwIpBlock> blocks = mIpBlocks.get(blockName);
    // A negative inst, or one at or past the list size, is caught and turned into null; e.g. with
    // two instances, inst 2 returns null.
    try
    { block = (null == blocks) ? null : blocks.get(inst);
    } catch (IndexOutOfBoundsException e)
    { return null;
    }
    return block;
  } /* getBlock */
  
  /*************************************************************************************************
   * Fetches a parameter value for some IP Block instance.
   * @param blockName
   * @param inst
   * @param paramName
   * @return
   ************************************************************************************************/
  public int getParameterValue(@NotNull String blockName
                              , int inst
                              , @NotNull String paramName)
  { final CyHwIpBlock block = getBlock(blockName, inst);
    // Both an unknown type and an out-of-range instance return CyHwIpBlock.NO_VALUE; otherwise the
    // block's own lookup decides the result.
    return (null == block) ? CyHwIpBlock.NO_VALUE : block.getPrameterValue(paramName);
  } /* getParameterValue */

/***************************************************************************************************
 * Creation
 **************************************************************************************************/
  /*************************************************************************************************
   * Creates an CyHwIpBlocks object by parsing a cydataipblocks.xml file.
   * @param path
   * @param useSchemaValidation
   * @return
   ************************************************************************************************/
  public static CyRsltOrErr<CyHwIpBlocks> parse(@NotNull Path path, boolean useSchemaValidation)
  { final IpXmlHandler handler = new IpXmlHandler();
    // Passed to both createSchema and parse of the handler base class, which decide how the file
    // is read.
    final boolean isEncodedDataFile = true;
    final CyRsltOrErr<CyHwIpBlocks> res;
    if (useSchemaValidation)
    { final CyRsltOrErr<Schema> schRes = handler.createSchema(isEncodedDataFile, path, 
          new CyVersionedSchema(1, verbatim("resources/cydataipblocks_v1.xsd"), verbatim("xml_version")));
      // If the schema can't be built, its error is returned in a new result and the file is not
      // parsed.
      res = (schRes.isOk()) ? handler.parse(path, isEncodedDataFile, schRes.getValue()) : new CyRsltOrErr<>(schRes.getError());
    } else
    { res = handler.parse(path, isEncodedDataFile, null);
    }
    return res;
  } /* parse */
  
} /* CyHwIpBlocks */
