/*
 * Exercises the fitter's chip model: finding blocks by location path, dependency links in both
 * directions, parsing port bits and locations, printing the block tree, and validating a logical
 * design. The nestedChip fixture has blocks src[0] and dst[0], a switch sw1 joining wires wsrc0
 * and wdst0, and a group grp[0] holding cell[0], with grp[0] depending on src[0]. Every test
 * builds its own chip or design, so the tests share no state.
 */
package com.caltemex.shared.fitter.fitlib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltemex.shared.CyDirection;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.fitter.CyTestChip;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class CyFitChipTest
{
    /**
     * The inner block needs two location levels, so its location is parsed; the group's single
     * level is built directly. The group's list holding inner is the only place inner is given, so
     * lookups below grp[0] reach cell[0] through it.
     */
    private static CyFitChip nestedChip()
    {
        final CyFitChipBlock inner = new CyFitChipBlock(CyFitChipLocation.parse("grp[0].cell[0]").getValue(), "Inner",
            "Group/Inner", Map.of(), List.of(), List.of(), List.of(), List.of(), Map.of());
        final CyFitChipBlock group = new CyFitChipBlock(new CyFitChipLocation("grp", 0), "Group", "Group",
            Map.of(), List.of(inner), List.of(), List.of(), List.of(), Map.of());
        return new CyTestChip().block("src", 0).block("dst", 0).sw("sw1", "wsrc0", "wdst0").add(group)
            .depends("grp[0]", "src[0]").build();
    }

    /**
     * Unwraps the parse result without checking it, so it is only fit for text that is known to
     * parse.
     */
    private static CyFitChipLocation loc(String text)
    {
        return CyFitChipLocation.parse(text).getValue();
    }

    @Test
    void blocksPortsAndDependenciesAreFoundByLocationText()
    {
        final CyFitChip chip = nestedChip();
        final CyFitChipBlock group = chip.getBlock(loc("grp[0]"));
        assertEquals("Inner", chip.getBlock(loc("grp[0].cell[0]")).getName());
        // A lookup yields null when any level of the path fails: an unknown first level, an
        // unknown middle level, or an instance index with no block.
        assertNull(chip.getBlock(loc("zz[9].grp[0]")));
        assertNull(chip.getBlock(loc("grp[0].zz[9].cell[0]")));
        assertNull(chip.getBlock(loc("grp[0].cell[1]")));
        // The display name is the block's name when the location resolves; otherwise the text
        // comes back unchanged.
        assertEquals("Inner", chip.getLocationDisplayName("grp[0].cell[0]"));
        assertEquals("zz[1]", chip.getLocationDisplayName("zz[1]"));

        final CyFitChipBlock src = chip.getBlock(loc("src[0]"));
        // The link is kept both ways: group lists src as a dependency, src lists group as a
        // reverse dependency, and src has none of its own.
        assertEquals(List.of(src), chip.getDependencies(group));
        assertEquals(List.of(group), chip.getRevDependencies(src));
        assertTrue(chip.getDependencies(src).isEmpty());

        final CyRsltOrErr<CyFitChipPortBit> bit = CyFitChipPortBit.parse(chip, "src[0].o[0]");
        assertSame(src.getPort("o"), bit.getValue().Port);
        assertEquals("src[0].o[0]", bit.getValue().getName());
        // A bit built from location, port and index equals the parsed one, so equality goes by
        // these values.
        assertEquals(bit.getValue(), new CyFitChipPortBit(src.getLocation(), src.getPort("o"), 0));
        // A missing block and a missing port give different messages; with an unknown leading
        // level the whole path zz[9].src[0] is reported as the block, so the port part is split
        // off the end.
        assertEquals("Unable to find block: zz[1]", CyFitChipPortBit.parse(chip, "zz[1].o[0]").getError().getMessage());
        assertEquals("src[0] does not have port x", CyFitChipPortBit.parse(chip, "src[0].x[0]").getError().getMessage());
        assertEquals("Unable to find block: zz[9].src[0]",
            CyFitChipPortBit.parse(chip, "zz[9].src[0].o[0]").getError().getMessage());
    }

    @Test
    void locationsParseAndPrint()
    {
        // Surrounding spaces are trimmed, the raw type joins the level types with dots and no
        // indices, and the leaf name is the last level with its index.
        final CyFitChipLocation location = loc(" a[1].b_2[30] ");
        assertEquals(2, location.getLevels());
        assertEquals("a.b_2", location.getRawResourceType());
        assertEquals("b_2[30]", location.getLeafLocationName());
        assertEquals("a[1]", location.pop().toString());
        // This pop starts again from two levels, so the pop above left location unchanged and
        // returned a new one.
        assertEquals("a[1].b_2[30].c[0]", location.pop().append("b_2", 30).append("c", 0).toString());
        assertEquals(new CyFitChipLocation("a", 1), loc("a[1]"));
        // Text with no brackets and a non-numeric index both come back as error results instead of
        // throwing.
        assertTrue(CyFitChipLocation.parse("no location").isNotOk());
        assertTrue(CyFitChipLocation.parse("a[x]").isNotOk());
    }

    @Test
    void printerWritesTheBlockTree()
    {
        // Autoflush on and UTF-8 on both sides, so the captured bytes decode back to the printed
        // text.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CyFitChipPrinter.printChip(new PrintStream(bytes, true, StandardCharsets.UTF_8), nestedChip());
        final String text = bytes.toString(StandardCharsets.UTF_8);
        // Lines end in the platform separator, so the expected text is built with it.
        final String nl = System.lineSeparator();
        assertTrue(text.startsWith("chip[0]" + nl + "{" + nl + "    Wires" + nl + "    {" + nl + "        wdst0" + nl), text);
        assertTrue(text.contains("        sw1 wsrc0<->wdst0" + nl), text);
        assertTrue(text.contains("        wsrc0 connects to: src[0].o[0]" + nl), text);
        // Inside the nested grp[0] section the dependency is printed as the block name src0, not
        // as the location src[0].
        assertTrue(text.contains("        grp[0]" + nl + "        {" + nl + "            Dependency: src0" + nl), text);
        // Ports are shown as name[high:low] with signal type and direction, four indent levels
        // deep, inside the cell section.
        assertTrue(text.contains("                o[0:0] DIGITAL OUTPUT" + nl), text);
        assertTrue(text.endsWith("    }" + nl + "}" + nl), text);
    }

    @Test
    void validateCollectsEveryRuleViolation()
    {
        // A one-to-one map src0 to dst0 gives a design with no violations, the baseline before the
        // bad signal is added.
        final CyFitDesign.Logical design = CyTestChip.design(Map.of("src0", "dst0"));
        assertTrue(design.validate().isEmpty());

        // Source bit 3 of the one-bit input i, an analog target and an in-out target each break a
        // separate rule, so the signal yields four violations.
        final CyFitDesignTerm in = new CyFitDesignTerm("i", 1, CyFitSignalType.DIGITAL, CyDirection.INPUT);
        final CyFitDesignTerm analog = new CyFitDesignTerm("a", 2, CyFitSignalType.ANALOG, CyDirection.INPUT);
        final CyFitDesignTerm bidi = new CyFitDesignTerm("b", 1, CyFitSignalType.DIGITAL, CyDirection.IN_OUT);
        final CyFitDesignSignal wrong = new CyFitDesignSignal("wrong", in, 3, analog, 0);
        wrong.addTarget(bidi, 0);
        design.addSignal(wrong);
        // validate gathers every violation instead of stopping at the first; the messages are
        // compared as a set because their order is not checked.
        final List<String> errors = design.validate().stream().map(CyErr::getMessage).collect(Collectors.toList());
        assertEquals(4, errors.size());
        assertEquals(Set.of("Signal 'wrong' has an output for its source 'i'",
            "Signal 'wrong' source 'i[3]' is greater than the source width '1'",
            "Signal 'wrong' is type 'DIGITAL', but target is 'ANALOG'",
            "Terminal 'i' cannot connect to 'b'"), Set.copyOf(errors));
    }
}
