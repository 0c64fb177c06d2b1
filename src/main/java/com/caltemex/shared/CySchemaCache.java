/*
 * Caches compiled XML Schema objects so that each set of schema files or class-path resources is
 * compiled once per cache. Keys are built from the inputs' string forms after sorting, so the same
 * set given in any order finds the same entry. File-path entries and resource entries live in
 * separate maps. getInstance() returns the one cache stored in the shared state when a shared
 * state exists, and otherwise a fresh, unshared cache on each call.
 */
package com.caltemex.shared;

import com.caltemex.shared.utils.CyXmlUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.constraints.NotNull;
import javax.xml.validation.Schema;

import org.xml.sax.SAXException;

public final class CySchemaCache
{
    @CyConst private static final String ID = CySharedResources.verbatim("SCHEMA_CACHE");

    private final Map<String, Schema> mSchemaByPath = new ConcurrentHashMap<>();
    private final Map<String, Schema> mSchemaByResource = new ConcurrentHashMap<>();

    private boolean mTestOnlyWasLastCacheHit;

    private CySchemaCache() {}

    public static CySchemaCache getInstance()
    {
        CySharedState sharedState = CySharedState.getInstance();
        CySchemaCache result;
        if (sharedState == null)
        {
            result = new CySchemaCache();
        }
        else
        {
            result = sharedState.getOrCreate(ID, CySchemaCache::new);
        }
        return result;
    }

    public Schema getFromPath(@NotNull Path ... schemaFiles) throws SAXException, FileNotFoundException
    {
        String key = makeKey(schemaFiles);
        Schema result = mSchemaByPath.get(key);
        // Records only whether this lookup hit, for tests to read, and every call to either getter
        // overwrites it.
        mTestOnlyWasLastCacheHit = result != null;
        // The lookup and the put are separate steps, so concurrent misses on one key may each
        // compile the schema, and the last put is the one kept.
        if (result == null)
        {
            result = CyXmlUtils.createSchema(schemaFiles);
            mSchemaByPath.put(key, result);
        }
        return result;
    }

    public Schema getFromResource(@NotNull Class<?> cls, @NotNull String ... schemaRsc)
        throws SAXException, FileNotFoundException, URISyntaxException
    {
        String key = makeKey(schemaRsc);
        Schema result = mSchemaByResource.get(key);
        mTestOnlyWasLastCacheHit = result != null;
        if (result == null)
        {
            InputStream[] schemaStreams = CyXmlUtils.createSchemaStreams(cls, schemaRsc);
            // The streams are closed in finally whether compiling succeeds or throws. A failed
            // compile stores nothing, so the next call tries again.
            try
            {
                result = CyXmlUtils.createSchema(schemaStreams);
                mSchemaByResource.put(key, result);
            }
            finally
            {
                for (InputStream stream : schemaStreams)
                {
                    try
                    {
                        stream.close();
                    }
                    catch (IOException unused) {}
                }
            }
        }
        return result;
    }

    private <T> String makeKey(T[] items)
    {
        List<String> strings = new ArrayList<>();
        for (T item : items) { strings.add(item.toString()); }
        // Example: inputs "b.xsd" and "a.xsd" give the key "a.xsd:b.xsd", the same key as the
        // reverse order.
        strings.sort(Comparator.naturalOrder());
        return String.join(CySharedResources.verbatim(":"), strings);
    }

    //<editor-fold desc="~~~ Test Only ~~~">
    boolean testOnlyWasLastCacheHit() { return mTestOnlyWasLastCacheHit; }
    //</editor-fold>
}
