/*
 * Checks the string, collection and object helpers with small literal inputs, one test per group.
 * Exact expected values pin down natural ordering, joining and searching, and line-ending
 * detection from a file's first terminator. They also cover multimap and nested-map building,
 * order-aware and count-aware equality, merging, and null-safe hashing.
 */
package com.caltemex.shared.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CyStringUtilsTest
{
    @Test
    void naturalCompareOrdersDigitRunsByValue()
    {
        // Digit runs compare by value, so pin_9 sorts before pin_10, and the bare prefix pin sorts
        // before any longer pin_ name.
        final List<String> pins = new ArrayList<>(List.of("pin_10", "pin_9", "pin_1", "a01b", "pin"));
        pins.sort(CyStringUtils::alphaNumericCompare);
        assertEquals(List.of("a01b", "pin", "pin_1", "pin_9", "pin_10"), pins);
        // Leading zeros do not matter, so 01 and 1 compare equal.
        assertEquals(0, CyStringUtils.alphaNumericCompare("a01", "a1"));
        // null sorts before any string, whichever side it is on.
        assertTrue(CyStringUtils.alphaNumericCompare(null, "a") < 0);
        assertTrue(CyStringUtils.alphaNumericCompare("a", null) > 0);
    }

    @Test
    void joinCountFindAndConvert()
    {
        assertEquals("a,b,c", CyStringUtils.join(",", "a", "b", "c"));
        assertEquals("1-2", CyStringUtils.join("-", List.of(1, 2)));
        assertEquals("", CyStringUtils.join("-", List.of()));
        // Matches may overlap: aa occurs at index 0 and at index 1 of aaa, giving 2.
        assertEquals(2, CyStringUtils.countOccurrences("aaa", "aa"));
        // An empty needle counts as zero matches rather than one per position.
        assertEquals(0, CyStringUtils.countOccurrences("abc", ""));
        assertTrue(CyStringUtils.containsIgnoreCase("Port.Pin[3]", "pin[3"));
        // The search is not tied to a line, so a match on a later line still counts.
        assertTrue(CyStringUtils.containsIgnoreCase("first line\nPort.Pin[3]", "pin[3"));
        assertTrue(CyStringUtils.startsWithIgnoreCase("Hello", "hE"));
        // The tab counts as space, so the first other character is at index 2.
        assertEquals(2, CyStringUtils.getFirstNonSpaceChar(" \tx"));
        // A leading digit gets an underscore prefix and the dot and dash become underscores,
        // turning 3a.b-c into _3a_b_c.
        assertEquals("_3a_b_c", CyStringUtils.convertToCIdentifier("3a.b-c"));
        assertEquals("ab", CyStringUtils.longestCommonPrefix(new String[] { "abc", "abd" }));
        assertEquals("\"x y\"", CyStringUtils.surroundPathWithQuotes("x y"));
    }

    @Test
    void lineEndingOfAFileIsItsFirstOne(@TempDir Path dir) throws Exception
    {
        final Path crlf = Files.writeString(dir.resolve("crlf.txt"), "a\r\nb\n");
        final Path cr = Files.writeString(dir.resolve("cr.txt"), "a\rb\r\n");
        final Path none = Files.writeString(dir.resolve("none.txt"), "a");
        assertEquals("\r\n", CyStringUtils.getLineEnding(crlf));
        // Only the first terminator counts, and here a lone CR comes before the CRLF.
        assertEquals("\r", CyStringUtils.getLineEnding(cr));
        // A file with no terminator defaults to LF, while a missing file gives an empty string.
        assertEquals("\n", CyStringUtils.getLineEnding(none));
        assertEquals("", CyStringUtils.getLineEnding(dir.resolve("missing.txt")));
    }

    @Test
    void multimapsNestedMapsEqualityAndMerging()
    {
        final Map<String, Collection<Integer>> multi = new HashMap<>();
        CyCollectionUtils.addOrAppend(multi, "a", 1);
        // Duplicates are kept, so key a ends as the two-element list [1, 1].
        CyCollectionUtils.addOrAppend(multi, "a", 1);
        CyCollectionUtils.addOrAppend(multi, "b", 2);
        assertEquals(List.of(1, 1), multi.get("a"));

        final Map<String, Map<String, Integer>> nested = new HashMap<>();
        CyCollectionUtils.addOrPut(nested, "x", "y", 1);
        CyCollectionUtils.addOrPut(nested, "x", "z", 2);
        // The inner map is created on first use and later puts overwrite, so y ends as 3.
        CyCollectionUtils.addOrPut(nested, "x", "y", 3);
        assertEquals(Map.of("y", 3, "z", 2), nested.get("x"));

        assertTrue(CyCollectionUtils.areEqual(List.of(1, 2), Arrays.asList(1, 2)));
        // areEqual is order-sensitive but ignores the list implementation.
        assertFalse(CyCollectionUtils.areEqual(List.of(1, 2), List.of(2, 1)));
        // haveSameItems ignores order but counts repeats, and for maps differing keys make the
        // result false.
        assertTrue(CyCollectionUtils.haveSameItems(List.of("a", "a", "b"), List.of("b", "a", "a")));
        assertFalse(CyCollectionUtils.haveSameItems(List.of("a", "a", "b"), List.of("a", "b", "b")));
        assertFalse(CyCollectionUtils.haveSameItems(Map.of("k", 1), Map.of("j", 1)));
        // Searching for null finds the first null, at index 1.
        assertEquals(1, CyCollectionUtils.indexOf(new String[] { "a", null, null }, null));
        assertEquals("b", CyCollectionUtils.firstOrDefault(List.of("a", "b"), s -> s.equals("b"), "none"));

        final Map<String, TreeSet<Integer>> dest = new HashMap<>(Map.of("a", new TreeSet<>(List.of(5))));
        // Shared keys get the union of both sets, and a key new to dest gets a fresh set from the
        // supplied factory, so a holds 1 and 5.
        CyCollectionUtils.merge(Map.of("a", new TreeSet<>(List.of(1)), "b", new TreeSet<>(List.of(2))), dest,
            TreeSet::new);
        assertEquals(Map.of("a", new TreeSet<>(List.of(1, 5)), "b", new TreeSet<>(List.of(2))), dest);
        final Map<String, Integer> kept = new HashMap<>(Map.of("a", 1));
        // With false, existing entries keep their values and only absent keys are added.
        CyCollectionUtils.addOrReplace(Map.of("a", 9, "b", 2), kept, false);
        assertEquals(Map.of("a", 1, "b", 2), kept);
    }

    @Test
    void nullSafeEqualityAndHashCodes()
    {
        assertTrue(CyObjectUtils.areEqual(null, null));
        assertFalse(CyObjectUtils.areEqual(null, "a"));
        assertFalse(CyObjectUtils.areEqual("a", null));
        // The casts select the Object and the Collection overloads, and each must give 0 for null.
        assertEquals(0, CyObjectUtils.getHashCode((Object) null));
        assertEquals(0, CyObjectUtils.getHashCode((Collection<String>) null));
        // An empty list hashes to 1, as List.hashCode does, and the next check shows the two agree
        // for a non-empty list too.
        assertEquals(1, CyObjectUtils.getHashCode(List.of()));
        assertEquals(List.of("a", "b").hashCode(), CyObjectUtils.getHashCode(List.of("a", "b")));
        assertEquals(1026, CyObjectUtils.generateHashCode(2, 3));
    }
}
