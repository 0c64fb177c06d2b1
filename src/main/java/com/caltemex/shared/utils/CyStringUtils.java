package com.caltemex.shared.utils;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyEnvironment;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.ICyLogger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;

/**
 * General String utility methods.
 */
public final class CyStringUtils {

	/**
	 * Empty string constant.
	 */
	@CyConst
	public static final String EMPTY = CySharedResources.verbatim("");

	/**
	 * Space string constant.
	 */
	@CyConst
	public static final String SPACE = CySharedResources.verbatim(" ");

	/**
	 * Double quote string constant.
	 */
	@CyConst
	public static final String DBL_QUOTE = CySharedResources.verbatim("\"");

	/**
	 * Underscore string constant.
	 */
	@CyConst
	public static final String UNDERSCORE = CySharedResources.verbatim("_");

	/**
	 * Dot string constant.
	 */
	@CyConst
	public static final String DOT = CySharedResources.verbatim(".");

	/**
	 * comma string constant
	 */
	@CyConst
	public static final String COMMA = CySharedResources.verbatim(",");

	/**
	 * Private constructor for no object instantiation.
	 *
	 * @throws CyUtilityCtorException
	 *             when the constructor is called, which will happen at runtime.
	 */
	private CyStringUtils() throws CyUtilityCtorException {
		// Throwing here, and not only being private, also stops creating an instance through
		// reflection.
		throw new CyUtilityCtorException();
	}

	/**
	 * Indicates whether a string is null or is empty.
	 *
	 * @param str
	 *            the string to check.
	 * @return true if the string is null or empty
	 */
	public static boolean isNullOrEmpty(final String str) {
		// Only a zero-length string counts as empty; a string of spaces does not. isBlank covers
		// that case.
		return ((str == null) || (str.isEmpty()));
	}

	/**
	 * Joins a series of string-able objects together using a newline.
	 * Objects are output using their toString.
	 * @param strs Objects to join.
	 * @return String with newline between the objects.
	 */
	public static String joinWithNewLine(@NotNull final Object ... strs) {
		return join(CyEnvironment.NEW_LINE, strs);
	}

	/**
	 * Joins a series of string-able objects together using a specific string.
	 * Objects are output using their toString.
	 * @param separator String to separate a series of string-able objects.
	 * @param strs Objects to join.
	 * @return String with the separator between the objects.
	 */
	public static String join(@NotNull final String separator, @NotNull final Object ... strs) {
		// The separator goes only between items: ("a", "b", "c") with "," gives "a,b,c". No items
		// gives "", and a null item appends as "null".
		final StringBuilder sb = new StringBuilder();
		if (strs.length > 0) {
			sb.append(strs[0]);
		}
		for (int i = 1; i < strs.length; i++) {
			sb.append(separator);
			sb.append(strs[i]);
		}
		return sb.toString();
	}

	/**
	 * Joins a series of string-able objects together using a specific string.
	 * Objects are output using their toString.
	 * @param separator String to separate a series of string-able objects.
	 * @param strs Objects to join.
	 * @return String with the separator between the objects.
	 */
	public static String join(@NotNull final String separator, @NotNull final Collection<?> strs) {
		// Comparing the counter with size() - 1 keeps the separator off the last item. An empty
		// collection gives "".
		final StringBuilder sb = new StringBuilder();
		final int last = strs.size() - 1;
		int cur = 0;
		for (final Object str : strs) {
			sb.append(str);
			if (cur < last) {
				sb.append(separator);
			}
			cur ++;
		}
		return sb.toString();
	}

	/**
	 * Counts the number of times a substring occurs in a given string.
	 *
	 * @param full
	 *            the string to search
	 * @param sub
	 *            the substring to search for (i.e. count occurrences of)
	 * @return the number of occurrences of sub in full
	 */
	public static int countOccurrences(@NotNull final String full, @NotNull final String sub) {
		// Overlapping matches are counted, so "aaa" contains "aa" twice. An empty sub always gives
		// 0.
		int count = 0;
		for (int i = 0; i < full.length(); i++) {
			if (sub.length() > 0) {
				if (full.charAt(i) == sub.charAt(0)) {
					// This skips start positions too close to the end for sub to fit, which keeps
					// charAt(i + j) in range.
					if (full.length() >= sub.length() + i) {
						boolean match = true;
						for (int j = 0; match && (j < sub.length()); j++) {
							match &= (sub.charAt(j) == (full.charAt(i + j)));
						}
						if (match) {
							count++;
						}
					}
				}
			}
		}
		return count;
	}

	/**
	 * Indicates whether a string starts with a certain string, ignoring case.
	 *
	 * @param given the string to check.
	 * @param check string to look for.
	 * @return true if the check string is found at the beginning of the given string, else return false.
	 */
	public static boolean startsWithIgnoreCase(@NotNull final String given, @NotNull final String check) {
		// An empty check always matches. A given string shorter than check never does.
		boolean ret = true;
		final int len = Math.min(given.length(), check.length());
		if (len < check.length()) {
			ret = false;
		}
		if (ret) {
			for (int cur = 0; ret && (cur < len); cur++) {
				// Case is folded one char at a time with Character.toLowerCase, not by locale
				// rules.
				final char givenC = Character.toLowerCase(given.charAt(cur));
				final char checkC = Character.toLowerCase(check.charAt(cur));
				if (givenC != checkC) {
					ret = false;
				}
			}
		}
		return ret;
	}

	/**
	 * Determines if a character sequence is only whitespace or has no length.
	 *
	 * @param cs
	 *            The character sequence.
	 * @return true if this sequence is only whitespace or is empty, false otherwise.
	 */
	public static boolean isBlank(final CharSequence cs) {
		int strLen = 0;
		boolean ret = true;
		// Null and empty both count as blank. For null, strLen stays 0, so the loop below never
		// touches cs.
		if ((cs == null) || ((strLen = cs.length()) == 0)) {
			ret = true;
		}
		// Whitespace here means Character.isWhitespace, so tabs and newlines count as well as
		// spaces.
		for (int i = 0; i < strLen; i++) {
			if (!Character.isWhitespace(cs.charAt(i))) {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Gets the index of the first character in a String that is not a space. A
	 * zero-length string has no non-space so -1 is the result.
	 *
	 * @param str
	 *            the String to check.
	 * @return the first non-space character index, or -1 if the string is of zero
	 *         length or all spaces.
	 */
	public static int getFirstNonSpaceChar(@NotNull final String str) {
		return getFirstNonSpaceChar(str, 0);
	}

	/**
	 * Gets the index of the first character in a String that is not a space,
	 * starting at the given index. A zero-length string has no non-space so -1 is
	 * the result.
	 *
	 * @param str
	 *            the String to check.
	 * @param start
	 *            the index in which to start.
	 * @return the first non-space character index, or -1 if the string is of zero
	 *         length or all spaces after start.
	 */
	public static int getFirstNonSpaceChar(@NotNull final String str, final int start) {
		// A null string or a negative start gives -1 instead of throwing. A start at or past the
		// end also gives -1.
		int ret = -1;
		if ((str == null) || (start < 0)) {
			return ret;
		}
		final int strLen = str.length();
		for (int i = start; i < strLen; i++) {
			// Any Character.isWhitespace char is skipped, not only the space char.
			if (!Character.isWhitespace(str.charAt(i))) {
				ret = i;
				break;
			}
		}
		return ret;
	}

	/**
	 * converts a String object containing a name of a file, macro name, enum
	 * value, etc., to a valid identifier that can be used in C source code.
	 * Each run of invalid characters followed by a valid character is replaced
	 * by a single underscore; trailing invalid characters are dropped.
	 * Valid characters:
	 *    a-z
	 *    A-Z
	 *    0-9
	 *
	 * The string will be prepended with an underscore if the string starts with
	 * a digit.
	 *
	 * @param rawName the String object to covert into a C identifier.
	 *
	 * @return a {@link String} value formatted as a C identifier.
	 */
	public static String convertToCIdentifier(@NotNull final String rawName) {
		boolean appendUnderscore = false;
		final StringBuilder sb = new StringBuilder();
		// This flag also adds an underscore before the first valid char when the leading chars are
		// dropped. "3abc" becomes "_3abc" and "-a" becomes "_a". Empty input stays "".
		if (rawName.isEmpty() || Character.isDigit(rawName.charAt(0))) {
			appendUnderscore = true;
		}
		for (int i = 0; i < rawName.length(); i++) {
			final char c = rawName.charAt(i);
			// Only ASCII letters and digits pass, so accented letters count as invalid. "a.b-c"
			// becomes "a_b_c" and "ab--" becomes "ab".
			if (('a' <= c) && (c <= 'z') || ('A' <= c) && (c <= 'Z') || ('0' <= c) && (c <= '9')) {
				if (appendUnderscore) {
					sb.append('_');
					appendUnderscore = false;
				}
				sb.append(c);
			} else {
				appendUnderscore = true;
			}

		}
		return sb.toString();
	}

	/**
	 * character by character this method steps through all the strings to determine
	 * the longest common prefix they all share, i.e., how much do the strings have in common.
	 *
	 * @param strings an array of String objects to determine a common prefix.
	 *
	 * @return the longest common prefix formed by all the strings provided.
	 * If no common prefix is found a zero length string is returned.
	 */
	public static String longestCommonPrefix(@NotNull final String[] strings) {
		String result = EMPTY;
		if(strings.length > 0) {
			int prefixLen;
			boolean found = false;
// The columns of strings[0] are scanned in order. The first column where another string is too
// short or holds a different char ends the prefix, so {"abc", "abd"} gives "ab".
outer:			for(prefixLen = 0; prefixLen < strings[0].length(); prefixLen++) {
				final char c = strings[0].charAt(prefixLen);
				for (int i = 1; i < strings.length; i++) {
					if(prefixLen >= strings[i].length() || strings[i].charAt(prefixLen) != c) {
						// The first prefixLen chars of strings[i] equal those of strings[0], so
						// taking them from either string gives the same result.
						result = strings[i].substring(0, prefixLen);
						found = true;
						break outer;
					}
				}
			}
			if(!found) {
				// With no mismatch, strings[0] is a prefix of every other string. This includes
				// the one-element array.
				result = strings[0];
			}
		}
		return result;
	}

	/**
	 * Utility method to compare String objects provided
	 * treats NULL objects as less than non-NULL objects.
	 *
	 * @param str1 String object for comparison.
	 * @param str2 String object for comparison.
	 *
	 * @return a negative integer if the first string is
	 * alphabetically less than the second string.
	 * zero if the strings are equal.
	 * a positive integer if the first string is
	 * alphabetically greater than the second string.
	 * treats NULL objects as less than non-NULL objects.
	 */
	public static int compareTo(final String str1, final String str2) {
		return compareTo(str1, str2, -1);
	}

	/**
	 * Utility method to compare String objects provided
	 * treats NULL objects as less than non-NULL objects.
	 *
	 * @param str1 String object for comparison.
	 * @param str2 String object for comparison.
	 * @param nullToNotNullResult convert one null string into this value for
	 *  comparison when only the 'other' is not null
	 *
	 * @return 			a negative integer if the first string is alphabetically
	 *  		 							less than the second string.
	 *       	zero if the strings are equal.
	 *       	a positive integer if the first string is alphabetically
	 *       			 					greater than the second string.
	 *
	 *       	all null strings will be treated as being equal
	 *
	 */
	public static int compareTo(final String str1, final String str2, final int nullToNotNullResult) {
		int result;
		if(str1 == null) {
			// nullToNotNullResult is the result for (null, non-null), and its negation is the
			// result for (non-null, null). With the default -1, compareTo(null, "a") is -1 and
			// compareTo("a", null) is 1. Two nulls give 0.
			result = (str2 == null)?0:nullToNotNullResult;
		} else if(str2 == null) {
			result = nullToNotNullResult * -1;
		} else {
			result = str1.compareTo(str2);
		}
		return result;
	}

	/**
	 * Utility method to compare String objects provided
	 * treats NULL objects as less than non-NULL objects.
	 *
	 * Runs of digits within a string will become
	 * an integer in the step-by-step analyzing of the given strings.
	 *
	 * This is the compare function utilize when ordering string in GUIs so pin_10 will be greater than pin_9
	 *
	 * @param str1 String object for comparison.
	 * @param str2 String object for comparison.
	 *
	 * @return 			a negative integer if the first string is alphabetically
	 *  				less than the second string.
	 *       			zero if the strings are equal.
	 *       			a positive integer if the first string is alphabetically
	 *       			greater than the second string.
	 *
	 *       	all null strings will be treated as being equal
	 *
	 */
	public static int alphaNumericCompare(final String str1, final String str2) {
		return alphaNumericCompare(str1, str2, -1);
	}

	/**
	 * Utility method to compare String objects provided
	 * treats NULL objects as less than non-NULL objects.
	 *
	 * Runs of digits within a string will become
	 * an integer in the step-by-step analyzing of the given strings.
	 *
	 * This is the compare function utilize when ordering string in GUIs so pin_10 will be greater than pin_9
	 *
	 * @param str1 String object for comparison.
	 * @param str2 String object for comparison.
	 * @param nullToNotNullResult convert one null string into this value for
	 *  comparison when only the 'other' is not null
	 *
	 * @return 			a negative integer if the first string is alphabetically
	 *  		 							less than the second string.
	 *       	zero if the strings are equal.
	 *       	a positive integer if the first string is alphabetically
	 *       			 					greater than the second string.
	 *
	 *       	all null strings will be treated as being equal
	 *
	 */
	public static int alphaNumericCompare(final String str1, final String str2, final int nullToNotNullResult) {
		int result;
		if(str1 == null) {
			// Nulls are handled exactly as in compareTo.
			result = (str2 == null)?0:nullToNotNullResult;
		} else if(str2 == null) {
			result = nullToNotNullResult * -1;
		} else {
			result = nonNullAlphaNumericCompare(str1, str2);
		}
		return result;
	}

	/**
	 * Digit runs that start at the same point compare by value; all other chars compare by char
	 * code. "pin_9" sorts before "pin_10", and "a01" equals "a1" because leading zeros do not
	 * change the value.
	 */
	private static int nonNullAlphaNumericCompare(@NotNull final String s0, @NotNull final String s1) {
		final int base = 10;
		int result = 0;
		int s0Index = 0;
		int s1Index = 0;
		while ((result == 0) && (s0Index < s0.length()) && (s1Index < s1.length())) {
			// Step down both strings step-by-step from left to right.
			if (Character.isDigit(s0.charAt(s0Index)) && Character.isDigit(s1.charAt(s1Index))) {
				int s0IntValue = 0;
				int s1IntValue = 0;
				while ((s0Index < s0.length()) && Character.isDigit(s0.charAt(s0Index))) {
					// The value is kept in an int, so a digit run above Integer.MAX_VALUE wraps
					// around and no longer compares by size.
					s0IntValue *= base;
					s0IntValue += s0.charAt(s0Index) - '0';
					s0Index ++;
				}
				while ((s1Index < s1.length()) && Character.isDigit(s1.charAt(s1Index))) {
					s1IntValue *= base;
					s1IntValue += s1.charAt(s1Index) - '0';
					s1Index ++;
				}
				result = Integer.compare(s0IntValue, s1IntValue);
			} else {
				// When only one side is at a digit, char codes decide, so "a1" against "ab"
				// compares '1' with 'b'.
				result = Character.compare(s0.charAt(s0Index), s1.charAt(s1Index));
				s0Index ++;
				s1Index ++;
			}
		}
		if (result == 0) {
			// the string with characters left over sorts last
			if (s0Index < s0.length()) {
				result = 1;
			} else if (s1Index < s1.length()) {
				result = -1;
			}
		}
		return result;
	}

	/**
	 * quotes a string by appending a double quote to the start and the end.
	 * If the double quote does not already exist.
	 *
	 * @param arg the string to put quotes around.
	 *
	 * @return the quoted string
	 */
	public static String surroundPathWithQuotes(@NotNull final String arg) {
		// A quote at either end leaves the string unchanged, so "\"abc" stays as it is. Otherwise
		// "abc" becomes "\"abc\"".
		return (arg.startsWith(DBL_QUOTE) || arg.endsWith(DBL_QUOTE))?arg:
			String.format(CySharedResources.verbatim("%2$s%1$s%2$s"), arg , DBL_QUOTE);
	}

	/**
	 * Searches the original string looking for the search string ignoring the case.
	 *
	 * @param orig the original string to search for the contents of string s.
	 * @param s the string to search for ignoring the case.
	 *
	 * @return true if the original string contains the search string ignoring case.
	 */
	public static boolean containsIgnoreCase(final String orig, final String s) {
		// Pattern.quote makes s match literally, (?iu) makes the match case-insensitive under
		// Unicode rules, and (?s) lets the dots match line breaks in orig.
		final String regex = String.format(CySharedResources.verbatim("(?ius).*%1$s.*"), Pattern.quote(s));
		return orig.matches(regex);
	}


	/**
	 * Method examines the file specified and identifies the line endings.
	 *
	 * @param filename path to the file for which the line ending needs to be determined.
	 * @return identified line ending
	 */
	public static String getLineEnding(final Path filename) {
		// A file that cannot be opened gives "", unlike the "\n" default of the reader overload.
		String ending = EMPTY;
		try (InputStreamReader fileReader =
				new InputStreamReader(new FileInputStream(filename.toFile()), StandardCharsets.UTF_8)) {
			ending = getLineEnding(fileReader);
		}
		catch (final IOException e) {
			ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR,
					CySharedResources.verbatim("Unable to open file ") + filename + e.getLocalizedMessage());
		}
		return ending;
	}

	/**
	 * Method examines the stream specified and identifies the line endings.
	 *
	 * @param inputStream stream from which the line ending is to be determined.
	 * @return identified line ending
	 */
	public static String getLineEnding(final InputStreamReader inputStream) {
		final String strLF = CySharedResources.verbatim("\n");
		final String strCR = CySharedResources.verbatim("\r");
		final String strCRLF = strCR + strLF;
		// A stream with no line ending at all yields "\n".
		String ending = strLF;
		// Closing the BufferedReader also closes the reader passed in, so the caller cannot read
		// from it afterwards.
		try (BufferedReader in = new BufferedReader(inputStream)) {

			final int asciiCR = 13;
			final int asciiLF = 10;
			boolean done = false;
			while (!done) {
				// Reading stops at the first CR or LF, so only the first line ending decides the
				// result.
				final int ch = in.read();
				if (ch < 0) {
					// end of stream without any line ending
					done = true;
				}
				if (ch == asciiLF) {
					ending = strLF;
					done = true;
				}
				if (ch == asciiCR) {
					ending = strCR;
					// One more char is read after a CR to tell "\r\n" from a lone "\r". At end of
					// stream the lone "\r" stands.
					final int nextch = in.read();
					if (nextch == asciiLF) {
						ending = strCRLF;
					}
					done = true;
				}
			}
		} catch (final IOException e) {
			ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR, CySharedResources.verbatim("Error reading input stream ") + e.getLocalizedMessage());
		}
		return ending;
	}
}
