/*
 * Checks unsigned reading, division, comparison and limits for each integer width, plus the
 * generic tree and disjoint-set helpers.
 */
package com.caltemex.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CyUnsignedTest
{
    @Test
    void unsignedReadingsComparisonDivisionAndLimits()
    {
        assertEquals(255, CyUnsignedByte.toUnsignedInt((byte) 0xFF));
        // 0xFF reads as 255, so dividing by 2 gives 127 rather than the signed -1/2=0; likewise
        // 0x80 (128) ranks above 0x7F (127).
        assertEquals(127, CyUnsignedByte.divideUnsigned((byte) 0xFF, (byte) 2));
        assertTrue(CyUnsignedByte.compare((byte) 0x80, (byte) 0x7F) > 0);
        assertEquals(255L, CyUnsignedByte.MAX_VALUE_L);

        assertEquals(65535, CyUnsignedShort.toUnsignedInt((short) -1));
        assertEquals(32767, CyUnsignedShort.divideUnsigned((short) -1, (short) 2));
        // 0xFFFE (65534) is below 0xFFFF (65535), so the remainder is the dividend itself.
        assertEquals(0xFFFE, CyUnsignedShort.remainderUnsigned((short) 0xFFFE, (short) 0xFFFF));
        assertEquals(65535L, CyUnsignedShort.MAX_VALUE_L);

        assertEquals(4294967295L, CyUnsignedInteger.toUnsignedLong(-1));
        assertEquals(4294967295L, CyUnsignedInteger.MAX_VALUE_L);
        assertEquals(CyUnsignedInteger.MAX_VALUE_L, CyUnsignedInteger.toUnsignedLong(CyUnsignedInteger.MAX_VALUE));
        // 4294967295/2=2147483647, which is 0x7FFFFFFF.
        assertEquals(0x7FFFFFFF, CyUnsignedInteger.divideUnsigned(-1, 2));
        assertTrue(CyUnsignedInteger.compare(-1, 1) > 0);
        assertEquals("4294967295", CyUnsignedInteger.valueOf(-1).toString());

        assertEquals("18446744073709551615", CyUnsignedLong.valueOf(-1L).toString());
        assertEquals(Long.MAX_VALUE, CyUnsignedLong.divideUnsigned(-1L, 2));
        assertTrue(CyUnsignedLong.compare(-1L, 1L) > 0);
        // 2^64-1 is not exact as a double and rounds to 2^64.
        assertEquals(18446744073709551615.0, CyUnsignedLong.toDouble(-1L));
        // The double is 2^64-2048, and cast to 64 unsigned bits its pattern reads as -2048 when
        // taken as signed.
        assertEquals(-2048L, CyUnsignedLong.castUnsigned(18446744073709549568.0));
    }

    @Test
    void treeWalksDepthAndBreadthFirstAndFreezesACopy()
    {
        final CyTree<String> root = new CyTree<>("root");
        final CyTree<String> a = root.addChild("a");
        a.addChild("a1");
        root.addChild("b").addChild("b1");
        assertEquals(root, a.getParent());
        // Size counts every node, root included: root, a, a1, b and b1.
        assertEquals(5, root.calculateSize());
        assertEquals("[root,[a,[a1]],[b,[b1]]]", root.toString());

        final StringBuilder depth = new StringBuilder();
        root.forEach(node -> depth.append(node.getData()).append(' '));
        assertEquals("root a a1 b b1 ", depth.toString());
        final StringBuilder breadth = new StringBuilder();
        // Depth first visits each subtree fully before the next sibling, while breadth first goes
        // level by level.
        root.getBreadthFirstIterator().forEachRemaining(node -> breadth.append(node.getData()).append(' '));
        assertEquals("root a b a1 b1 ", breadth.toString());

        final CyTree<String> frozen = root.createImmutableCopy();
        assertEquals(root.toString(), frozen.toString());
        // Children of the copy refuse new children.
        assertThrows(UnsupportedOperationException.class,
            () -> frozen.getChildren().get(0).addChild("c"));
        root.addChild("c");
        // The copy is detached: adding c to the original leaves the copy at five nodes, and the
        // copy's children point back to the copy, not to the original.
        assertEquals(5, frozen.calculateSize());
        assertSame(frozen, frozen.getChildren().get(0).getParent());
    }

    @Test
    void disjointSetUnitesAndFinds()
    {
        final CyDisjointSet<Integer> set = new CyDisjointSet<>(List.of(1, 2, 3, 4, 5));
        set.union(1, 2);
        set.union(3, 4);
        // Joining 2 and 4 merges {1,2} and {3,4} into one set, while 5 stays alone and is its own
        // representative.
        set.union(2, 4);
        assertEquals(set.find(1), set.find(3));
        assertEquals(5, set.find(5));
        assertEquals(Set.of(Set.of(1, 2, 3, 4), Set.of(5)),
            new HashSet<>(set.gatherSets()));
    }
}
