package com.caltemex.shared;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.constraints.NotNull;

/**
 * Used to cache the parsed content of data files.  Results are kept until {@link #clear()} is
 * called.
 */
public class CyDataFileCache {
    @FunctionalInterface
    public interface ICyFileParser<T> {
        /**
         * Parses the contents of a file specified by the supplied file path.  If the file is not 
         * parsable, a descriptive error message should be provided.
         * 
         * @param path      The absolute path to the file to use.  
         * @param option    An additional parse option; the cache always passes false.
         * @return A token with either the parsed T object or a descriptive error message.
         */
        CyRsltOrErr<T> parse(final @NotNull Path path, final boolean option);
    }

    /**
     * The parser is part of the key, so two parsers on one path keep separate results.
     */
    private final Map<CyPair<Path, ICyFileParser<?>>, CyRsltOrErr<?>> mMap;

    public CyDataFileCache() {
        mMap = new ConcurrentHashMap<>();
    }

    /**
     * Reads the data from the file specified by the specified file path.  The type and parsing
     * operation used to read the file is determined by the parser. The path and parser are 
     * used as the key value for read operations.
     * <p>
     * The result is cached, whether it succeeded or failed, so the parser will not be called
     * again for the same file path and parser.
     *
     * @param path      The absolute path to the file to use.  
     * @param parser    The parser required to process the file as it parses the file.
     * @returns The result of the parsing operation. If the operation was successful, it will
     *          return the parsed data.  If it fails, it will return an error message.
     */
    public <T> CyRsltOrErr<T> readFile(final @NotNull Path path, final @NotNull ICyFileParser<T> parser) {
        final CyPair<Path, ICyFileParser<?>> key = new CyPair<>(path, parser);
        final CyRsltOrErr<?> value = mMap.get(key);
        
        CyRsltOrErr<T> rslt;
        // Get and put are separate steps: concurrent first reads of one key may each call the
        // parser, and the later put replaces the earlier result.
        if (null == value) {
            // The cache always passes false as the parse option.
            rslt = parser.parse(path, false);
            mMap.put(key, rslt);
        } else {
            // Unchecked cast; it holds as long as the parser for a key always produces T.
            rslt = (CyRsltOrErr<T>)value;
        }
        return rslt;
    }

    /**
     * Clears the contents of the cache.
     */
    public void clear() {
        // After clearing, the next read of every file parses again.
        mMap.clear();
    }
}
