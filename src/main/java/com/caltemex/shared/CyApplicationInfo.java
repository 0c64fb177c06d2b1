package com.caltemex.shared;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.constraints.NotNull;

/**
 * API to access shared information about the application itself.
 * It also has the ability to store the information within {@link CySharedState}.
 */
public final class CyApplicationInfo {

    /**
     * No leading slash, so Class.getResourceAsStream resolves this path relative to the package of
     * the class used as the loader.
     */
    private final static @CyConst String RESOURCE_FILE         = CySharedResources.verbatim("resources/version.txt");
    private final static @CyConst String SHARED_STATE_KEY      = CySharedResources.verbatim("ModusToolbox application info");
    private final static @CyConst String CONTENT_KEY_VERSION   = CySharedResources.verbatim("Version");
    private final static @CyConst String PRODUCT_NAME          = CySharedResources.verbatim("ModusToolbox");
    private final static @CyConst String APPLICATION_NAME      = PRODUCT_NAME + CySharedResources.verbatim(" IDE");
    
    private final static @CyConst int COPYRIGHT_YEAR_START = 2017;
    private final static @CyConst int COPYRIGHT_YEAR_END   = 2018;

    private final CyVersion             mVersion;
    private final Map<String, String>   mEntries;

    /**
     * Creates a new instance of a CyApplicationInfo from an input stream containing information
     * about the application.  Each line of the stream holds one <i>Key = Value</i> entry.
     * If no valid version entry is found, the version defaults to 0.0 and an error is logged.
     * 
     * @param is    The data to parse.
     */
    public CyApplicationInfo(final @NotNull InputStream is) {
        CyVersion version = null;
        // On a read failure readAll returns an empty map, so the version lookup below gets no
        // entry.
        final Map<String, String> entries = readAll(is);
        
        final CyRsltOrErr<CyVersion> rslt = CyVersion.create(entries.get(CONTENT_KEY_VERSION));
        if (rslt.isOk()) {
            version = rslt.getValue();
        } else {
            // mVersion is never null: a missing or unparsable version becomes 0.0.
            version = new CyVersion(0, 0);
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR,
                    String.format(CySharedResources.verbatim("Unable to create application info version: %1$s"),
                            rslt.getError().getMessage()));
        }
        
        mEntries = entries;
        mVersion = version;
    }

    /**
     * Loads the application info from the supplied resource file.  Asserts that no application
     * info has been registered in the {@link CySharedState} yet.
     * 
     * @param file The resource file to load
     */
    public static CyApplicationInfo createForTest(final @NotNull String file) {
        final CySharedState sharedState = CySharedState.getInstance();
        // With assertions disabled a failed check only logs, and get then returns the instance
        // already registered.
        CyAssert.check(sharedState.get(SHARED_STATE_KEY) == null,
                CySharedResources.verbatim("A shared app info is already registered!"));
        
        return get(file);
    }
    
    /**
     * Gathers information about the application from a resource loader and streams the information
     * into an instance of CyApplicationInfo. The resource loader will access the "version.txt" resource
     * from its local resources/ folder.
     * 
     * @param resourceLoader    The class used to load the resource
     * @return an instance of {@link CyApplicationInfo}
     */
    public static CyApplicationInfo register(final @NotNull Class<?> resourceLoader) {
        final CySharedState sharedState = CySharedState.getInstance();
        // Only the first registration builds the instance; later calls return it whatever
        // resourceLoader they pass.
        return sharedState.getOrCreate(SHARED_STATE_KEY, () -> get(RESOURCE_FILE, resourceLoader));
    }

    public static CyApplicationInfo get(final @NotNull String file) {
        return CyApplicationInfo.get(file, CyApplicationInfo.class);
    }

    /**
     * Gets the application info from {@link CySharedState} and creates and caches it if it needs
     * to be created.
     * 
     * @param file              The resource file to load
     * @param resourceLoader    The resource loader to use
     * @return The shared application info
     */
    private static CyApplicationInfo get(final @NotNull String file, final @NotNull Class<?> resourceLoader) {
        final CySharedState sharedState = CySharedState.getInstance();
        // Once an instance is cached, file and resourceLoader are ignored.
        CyApplicationInfo inst = (CyApplicationInfo) sharedState.get(SHARED_STATE_KEY);
        if (inst == null) {
            // The stream is closed when this block exits, so the instance must be fully built
            // inside it.
            try (final InputStream is = resourceLoader.getResourceAsStream(file)) {
                // A missing resource returns null and caches nothing, so a later call tries again.
                if (is != null) {
                    inst = sharedState.getOrCreate(SHARED_STATE_KEY, () -> new CyApplicationInfo(is));
                }
            } catch (final IOException err) {
                // Do nothing
            }
        }
        
        return inst;
    }
    
    public static String getProductName()     { return PRODUCT_NAME; }
    public static String getApplicationName() { return APPLICATION_NAME; }
    /**
     * Loads through CyApplicationInfo.class unless an instance is already registered.
     */
    public static CyVersion getVersion() {
        // Without the resource there is no instance, and the version is the 0.0 default.
        final CyApplicationInfo inst = get(RESOURCE_FILE);
        return inst != null ? inst.mVersion : new CyVersion(0, 0);
    }
    public static int getCopyrightYearStart() { return COPYRIGHT_YEAR_START; }
    /**
     * Returns the fixed end year, not a date taken from the clock.
     */
    public static int getCopyrightYearCurrent() { return COPYRIGHT_YEAR_END; }
    
    public static String getValue(final @NotNull String key) {
        final CyApplicationInfo inst = get(RESOURCE_FILE);
        return inst != null ? inst.mEntries.get(key) : null;
    }

    /**
     * Parses an input stream looking for entries.  The format of each line in the input stream
     * consists of a line: <i>Key = Value</i>
     * <p>
     * Whitespace will be stripped from the key and the value.
     * 
     * @param is    The input stream to read.  Lines without a non-empty key are skipped.
     * @return A map of all the parsed entries
     */
    static Map<String, String> readAll(final @NotNull InputStream is) {
        // Duplicate keys keep the last value read.
        final Map<String, String> map = new ConcurrentHashMap<>();
        final StringBuilder sb = new StringBuilder();
        
        try {
            for (   int chInt = 0; 
                    -1 != (chInt = is.read()); 
                  ) { 
                // Each byte becomes one char, so only single-byte characters come through
                // unchanged.
                sb.append((char) chInt);
            }
        } catch (final IOException err) {
            // Partial text is discarded on a read error, giving an empty map.
            sb.delete(0, sb.length());
        }
        
        // Splits on '\n' only; a trailing '\r' from CRLF input is removed by trim below.
        for (final String line : sb.toString().split(CySharedResources.verbatim("\\n"))) {
            final int idx = line.indexOf('=');
            // Lines with no '=' or starting with '=' are skipped. Splits at the first '=': "a =
            // b=c" gives key "a" and value "b=c".
            if (idx > 0) {
                final String key = line.substring(0, idx).trim();
                final String val = line.substring(idx + 1).trim();
                map.put(key, val);
            }
        }
        
        return map;
    }
}
