/*
 * Reads a flat XML file of Param elements into a read-only map of name to value strings. parse
 * creates a WoundingXmlHandler, optionally builds a version 1 schema check, and hands both to the
 * handler base class. Each Param start tag adds one entry to the handler's map, and getData wraps
 * that map in a CyHwMpnCharacterists at the end. Values stay as strings, with no number parsing.
 */
package com.caltemex.shared.udd_arch;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CyVersionedSchema;
import com.caltemex.shared.CyXmlParseHandlerBase;

import static com.caltemex.shared.CySharedResources.verbatim;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.validation.constraints.NotNull;
import javax.xml.validation.Schema;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
  ************************************************************************************************
  * Contains MPN-specific characteristics, stored as name/value pairs.
   ***********************************************************************************************/
@CyImmutable
public final class CyHwMpnCharacterists
{
  /**
   * Read-only view over the handler's map; a name with no Param stays absent, so get returns null
   * for it.
   */
  private final Map<String, String> mWounded;
  
/***************************************************************************************************
 * Woundings XML parser
 **************************************************************************************************/ 
  private static final class WoundingXmlHandler extends CyXmlParseHandlerBase.ParseHandler<CyHwMpnCharacterists>
  { // XML elements
    @CyConst private static final String ELEM_PARAM = verbatim("Param");
    
    // XML Element Attributes
    @CyConst private static final String ATTR_NAME  = verbatim("name");
    @CyConst private static final String ATTR_VALUE = verbatim("value");
    
    // Parser members
    private final Map<String, String> mWoundings = new HashMap<>();
    
    public WoundingXmlHandler()
    { // nothing to do
    }

    /**
     * Called by the base class after parsing; wraps the collected map through
     * Collections.unmodifiableMap, which is a view and not a copy.
     */
    @Override
    protected CyHwMpnCharacterists getData()
    { return new CyHwMpnCharacterists(mWoundings);
    }

    /**
     * startElement acts only on Param elements and ignores every other element, including the
     * root, whatever its nesting depth.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    throws SAXException
    { if (ELEM_PARAM.equals(qName))
      { final String key = attributes.getValue(ATTR_NAME);
        final String val = attributes.getValue(ATTR_VALUE);
        // A repeated name keeps the last value; a missing name or value attribute comes back from
        // getValue as null, and HashMap stores it as such.
        mWoundings.put(key, val);
      }
    }
  } /* WoundingXmlHandler */

/***************************************************************************************************
 * Constructor
 **************************************************************************************************/
  CyHwMpnCharacterists(@NotNull Map<String, String> wounded)
  { mWounded = Collections.unmodifiableMap(wounded);
  }

/***************************************************************************************************
 * Accessors
 **************************************************************************************************/
  /*************************************************************************************************
   *  Returns the woundings map which stores the parameter values as key-value pairs.
   * @return
   ************************************************************************************************/
  public Map<String, String> getWounding()
  { return mWounded;
  }

/***************************************************************************************************
 * Creation
 **************************************************************************************************/
  /*************************************************************************************************
   * Creates an CyHwMpnCharacterists object by parsing a woundings XML file.
   * @param path
   * @param useSchemaValidation
   * @return
   ************************************************************************************************/
  public static CyRsltOrErr<CyHwMpnCharacterists> parse(@NotNull Path path, boolean useSchemaValidation)
  { final WoundingXmlHandler handler = new WoundingXmlHandler();
    final boolean isEncodedDataFile = false; // Woundings is NOT an encoded data file!
    final CyRsltOrErr<CyHwMpnCharacterists> res;
    // Without validation the file is parsed with a null schema; with it, a schema failure returns
    // that error and skips parsing.
    if (useSchemaValidation)
    { final CyRsltOrErr<Schema> schRes = handler.createSchema(isEncodedDataFile, path,
          new CyVersionedSchema(1, verbatim("resources/cydatawoundings_v1.xsd"), verbatim("xml_version")));
      res = (schRes.isOk()) ? handler.parse(path, isEncodedDataFile, schRes.getValue()) : new CyRsltOrErr<>(schRes.getError());
    } else
    { res = handler.parse(path, isEncodedDataFile, null);
    }
    // Either way the caller gets a CyRsltOrErr holding the parsed object or the error.
    return res;
  } /* parse */
  
} /* CyHwMpnCharacterists */
