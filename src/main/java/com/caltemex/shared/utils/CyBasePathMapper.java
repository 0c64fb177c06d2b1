package com.caltemex.shared.utils;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.CySystemInfo;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;

/**
 * Base class for a Path Mapper using a textual substitution pattern.
 */
public class CyBasePathMapper implements ICyPathMapper {

    /**
     * Substitution and macro maps, ordered by descending key length so that longer keys
     * are applied before shorter ones.
     */
    private final Map<String,String> mSubstitutions;
    /**
     * These use the same length-descending comparator as mSubstitutions, so a longer macro marker
     * is replaced before any shorter marker it contains.
     */
    private final Map<String,String> mFileMacros;
    private final Map<String,String> mLinkMacros;

    /**
     * Custom String comparator that will be used for sorting the substitution keys. The keys are compared
     * in descending order of length (longest to shortest length). When two different keys are of the same
     * length, -1 is used as the return value; only equal keys compare as 0. This ensures when using the
     * TreeMap to sort the keys, no key is excluded because of custom sorting logic.
     */
    static class CyStringKeyComparator implements Comparator<String>, Serializable {

        @CyConst
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(String first, String second) {
            // Null keys sort after every non-null key.
            int ret = 0;
            if ((first == null) && (second == null)) {
                ret = 0;
            } else if (first == null) {
                ret = 1;
            } else if (second == null) {
                ret = -1;
            } else {
                // The result is positive when second is longer, so longer keys sort first. For
                // example, "abcd" vs "ab" gives 2 - 4 = -2, which puts "abcd" ahead.
                ret = second.length() - first.length();
                if ((ret == 0) && (!first.equals(second))) {
                    ret = -1;
                }
            }
            return ret;
        }
    }

    /**
     * Constructor to initialize the instance.
     * @param substitutions The substitution map to apply for path strings.
     * @param fileMacros The macro key-value pairs for each file in the link.
     * @param linkMacros The mapping for the link macros to the environmental variable values.
     */
    public CyBasePathMapper(Map<String,String> substitutions, Map<String,String> fileMacros,
            Map<String,String> linkMacros) {
        // The comparator holds no state, so one instance serves all three maps.
        CyStringKeyComparator comparer = new CyStringKeyComparator();
        mSubstitutions = new TreeMap<>(comparer);
        mFileMacros = new TreeMap<>(comparer);
        mLinkMacros = new TreeMap<>(comparer);

        // Copy all the values from the input maps into the maps for this class.
        mSubstitutions.putAll(substitutions);
        // Entries are copied, so later changes to the caller's maps do not affect this mapper. A
        // null map throws here.
        mFileMacros.putAll(fileMacros);
        mLinkMacros.putAll(linkMacros);
    }

    /**
     * Applies the list of registered path substitutions (mappings of source path segment
     * to destination path segment) to the source path. If a path substitution is in
     * effect and a full or relative match is found, the matching portion of the
     * source path is replaced with the destination portion.
     * @param path The path to operate on.
     * @returns The modified input path, with substitutions applied (if any were registered
     *                  and matching parts of the path were found).
     */
    @Override
    public String applyPathSubstitutions(@NotNull String path) {
        // Only the input is standardized, so "c:\dir\a" becomes "C:/dir/a" before matching. Keys
        // are matched exactly as stored, so they need forward slashes and an upper-case drive
        // letter to match on Windows.
        String ret = standardizePath(path);
        // Each substitution runs on the output of the previous one, longest key first. Text
        // inserted by a longer key can therefore be rewritten again by a shorter key later in this
        // loop.
        for (Map.Entry<String,String> subst : mSubstitutions.entrySet()) {
            ret = substitute(ret, subst.getKey(), subst.getValue());
        }
        return ret;
    }

    /**
     * Performs a replacement operation on input using the key to search for and
     * replace occurrences with the value. Input, key and value must not be null.
     * @param input The string on which to perform the substitution operation.
     * @param substKey The key to search for in the input.
     * @param substValue The value to use for replacement, in place of the key.
     * @return The modified input string or the same input string if no change occurred.
     */
    private String substitute(@NotNull String input, @NotNull String substKey, @NotNull String substValue) {
        String ret;
        if (CySystemInfo.getInstance().isCaseSensitiveOs()) {
            ret = input.replace(substKey, substValue);
        } else {
            ret = caseInsensitiveReplace(input, substKey, substValue);
        }

        return ret;
    }

    /**
     * Standardizes a path by converting all supported operating systems to use forward slash(es).
     * For windows operating systems, the drive letter is standardized as upper-case.
     * @param value The value to standardize. Must not be null.
     * @return The standardized path.
     */
    public static String standardizePath(String value) {
        String ret;
        if (CySystemInfo.getInstance().isWindows()) {
            // Every backslash becomes a forward slash, not only the ones used as separators.
            StringBuilder sb = new StringBuilder(value.replace(CySharedResources.verbatim("\\"),
                    CySharedResources.verbatim("/")));
            // \b requires that no word character comes right before the drive letter, so "xc:/" is
            // left alone. Only lower-case letters are matched, since upper-case ones need no
            // change.
            Pattern p = Pattern.compile(CySharedResources.verbatim("\\b[a-z]:/"));
            Matcher matcher = p.matcher(sb);
            while (matcher.find()) {
                // Upper-casing keeps the length unchanged, so the matcher's positions in sb stay
                // valid after each in-place replace.
                String buf = sb.substring(matcher.start(), matcher.end()).toUpperCase();
                sb.replace(matcher.start(), matcher.end(), buf);
            }
            ret = sb.toString();
        } else {
            ret = value;
        }
        return ret;
    }

    // Replaces all occurrences of the key in the input with the value, ignoring case.
    String caseInsensitiveReplace(@NotNull String input, @NotNull String substKey, @NotNull String substValue) {
        // Quoting makes regex characters that are common in paths, such as ".", "$" and "\", match
        // literally.
        String quotedKey = Pattern.quote(substKey);
        String format = String.format(CySharedResources.verbatim(".*%1$s.*"), quotedKey);
        Pattern p = Pattern.compile(format, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(input);
        String ret;
        if (m.matches()) {
            Pattern p2 = Pattern.compile(quotedKey, Pattern.CASE_INSENSITIVE);
            Matcher m2 = p2.matcher(input);
            // quoteReplacement keeps "$" and "\" in the value literal. Without it, a value like
            // "C:\dir" would be read as containing an escape.
            String quotedValue = Matcher.quoteReplacement(substValue);
            ret = m2.replaceAll(quotedValue);
        } else {
            ret = input;
        }

        return ret;
    }

    /**
     * Applies the list of registered file macro substitutions (mappings of macro marker
     * to actual macro path) to the source path. If a file macro substitution is in
     * effect and a full or relative match is found, the matching portion of the
     * source path is replaced with the destination portion.
     * @param input The input path to substitute macros in, if any.
     * @return The substituted path.
     */
    @Override
    public String applyFileMacroSubstitutions(String input) {
        return applyMacroSubstitutions(mFileMacros, input);
    }

    /**
     * Applies the list of registered link macro substitutions (mappings of macro marker
     * to actual macro path) to the source path. If a link macro substitution is in
     * effect and a full or relative match is found, the matching portion of the
     * source path is replaced with the destination portion.
     * @param input The input path to substitute macros in, if any.
     * @return The substituted path.
     */
    @Override
    public String applyLinkMacroSubstitutions(String input) {
        return applyMacroSubstitutions(mLinkMacros, input);
    }

    /**
     * Applies the given macro substitutions (mappings of macro marker to actual macro path)
     * to the input. Every occurrence of a macro marker is replaced with its value.
     * @param macros The macro substitutions to apply.
     * @param input The input path to substitute macros in, if any.
     * @return The substituted path.
     */
    private static String applyMacroSubstitutions(Map<String,String> macros, String input) {
        // Each macro is applied to the result of the earlier ones, in descending marker length.
        String ret = input;

        // Search for and replace all the macros.
        for (Map.Entry<String,String> entry : macros.entrySet()) {
            String patternToReplace = entry.getKey();

            // If the pattern to replace is found, replace all occurrences in the string.
            if (ret.contains(patternToReplace)) {
                ret = ret.replace(patternToReplace, entry.getValue());
            }
        }

        return ret;
    }

    /**
     * Surrounds the input value with double quotes if it is not already surrounded by double quotes.
     * @param value The value to check.
     * @return An empty string if the value is null or empty, the input value as-is if it began and
     *           ended with a double quote, or a new string which has the same value as the input
     *           string but begins and ends with a double quote.
     */
    @Override
    public String addSurroundingQuotes(@NotNull String value) {
        String ret;
        // Null or empty input gives "", not a pair of quotes.
        if (CyStringUtils.isNullOrEmpty(value)) {
            ret = CyStringUtils.EMPTY;
        } else if (!value.startsWith(CyStringUtils.DBL_QUOTE)
                   || !value.endsWith(CyStringUtils.DBL_QUOTE)) {
            // Only add quotes around the path if it doesn't already have quotes.
            ret = String.format(CySharedResources.verbatim("\"%1$s\""), value);
        } else {
            ret = value;
        }
        return ret;
    }

    /**
     * Retrieves the original set of keys used for substitutions in this mapper.
     * @return The set of substituion keys. The returned value must never be null.
     */
    protected Set<String> getSubstKeySet() {
        // This is the live key view, in descending length order. Removing through it removes
        // substitutions from this mapper.
        return mSubstitutions.keySet();
    }

}
