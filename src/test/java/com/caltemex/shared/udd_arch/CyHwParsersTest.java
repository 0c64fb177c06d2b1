/*
 * buildDevice runs once for the class: it writes XML sources into src, a view.xml naming each data
 * file into view, encodes src into view, and parses the view. The per-parser tests share the
 * static sView read-only, each parsing one encoded file and checking values traced from its source
 * XML. The last two tests write their own files elsewhere under the same temp folder, so they do
 * not disturb the built device.
 */
package com.caltemex.shared.udd_arch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltemex.shared.CyPair;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedState;
import com.caltemex.shared.utils.CyDataFileUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Writes a die view and its seven data sources, encodes them as a device build does, and reads
 * each file through the view with schema validation on.
 */
class CyHwParsersTest
{
    /**
     * The four attributes that name a hardware signal, filled in by sig.
     */
    private static final String SIG = "block=\"%s\" inst=\"%d\" signal=\"%s\" wire=\"%d\"";

    /**
     * A static TempDir is created once and shared by the whole class, which lets BeforeAll build
     * the device in it.
     */
    @TempDir
    static Path sDir;
    private static CySharedState sState;
    private static CyHwUddHobtoDieView sView;

    static String sig(String block, int inst, String signal, int wire)
    {
        return String.format(SIG, block, inst, signal, wire);
    }

    static void write(Path dir, String name, String xml) throws Exception
    {
        // Every file gets a UTF-8 XML declaration before its root element.
        Files.writeString(dir.resolve(name), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml);
    }

    @BeforeAll
    static void buildDevice() throws Exception
    {
        sState = CySharedState.create();
        final Path src = Files.createDirectories(sDir.resolve("src"));
        final Path view = Files.createDirectories(sDir.resolve("view"));
        // The view names each data file by a base name only; the pins test shows pins resolves to
        // view/pins.cydata. Cores appear in the order they must be read back.
        write(view, "view.xml", "<View xml_version=\"1.0\"><Clocks file=\"clocks\"/><DSIs file=\"dsis\"/>"
            + "<Interrupts file=\"irq\"/><IPs file=\"ips\"/><Pins file=\"pins\"/><Triggers file=\"trig\"/>"
            + "<AmuxBus file=\"amux\"/><Core type=\"CM4\" count=\"1\"/><Core type=\"CM0P\" count=\"2\"/></View>");
        // One root with two connections, two divider types of 8 and 16 integer bits, and one
        // target carrying connection index 7.
        write(src, "clocks.cydatasrc", "<Clocks><Root><Connection " + sig("srss", 0, "clk_hf", 0) + "/><Connection "
            + sig("srss", 0, "clk_hf", 1) + "/></Root><Type int_size=\"8\" fract_size=\"0\" count=\"4\"/>"
            + "<Type int_size=\"16\" fract_size=\"5\" count=\"2\"/><Connection " + sig("scb", 3, "clock", 0)
            + " connectionIndex=\"7\"/></Clocks>");
        // The first bit is written in hex as 0x10; the DSI test reads it as bit 16.
        write(src, "dsis.cydatasrc", "<DSIs><DSI number=\"0\"><Connection bit=\"0x10\" type=\"IN_P\" "
            + sig("tcpwm", 1, "line", 0) + "/></DSI><DSI number=\"1\"><Connection bit=\"3\" type=\"PORT_OE\" "
            + sig("ioss", 2, "oe", 4) + "/></DSI></DSIs>");
        // Only the first interrupt sets deep_sleep; the second, without it, reads back as false.
        write(src, "irq.cydatasrc", "<Interrupts><Interrupt " + sig("scb", 0, "interrupt", 0)
            + " deep_sleep=\"true\"/><Interrupt " + sig("tcpwm", 0, "interrupt", 2) + "/></Interrupts>");
        // Two IpParameter instances give scb a count of 2, and both report the version 2 from
        // IpBlock.
        write(src, "ips.cydatasrc", "<IPs><IpBlock type=\"scb\" version=\"2\"/><IpParameter inst=\"0\" type=\"scb\">"
            + "<Parameter name=\"FIFO\" value=\"64\"/></IpParameter><IpParameter inst=\"1\" type=\"scb\">"
            + "<Parameter name=\"FIFO\" value=\"128\"/></IpParameter></IPs>");
        // VDD has no port, so the pins test expects NOT_AN_IO for it; QFN pin 2 maps to the VDD
        // pad.
        write(src, "pins.cydatasrc", "<Pins><Pad number=\"0\" name=\"P0_0\" type=\"GPIO\" io_supply=\"VDDD\" port=\"0\" "
            + "port_pin=\"0\"><FixedFunction type=\"HSIOM\" sel=\"8\" define=\"P0_0_SCB\" " + sig("scb", 0, "rx", 0)
            + "/></Pad><Pad number=\"1\" name=\"VDD\" type=\"PWR\" io_supply=\"VDDD\"/>"
            + "<Package name=\"QFN\" layout=\"PERIMETER_4_SIDE_OUTER\" x=\"4\" y=\"4\"><Pin position=\"1\" name=\"A\">"
            + "<Pad name=\"P0_0\"/></Pin><Pin position=\"2\" name=\"B\"><Pad name=\"VDD\"/></Pin></Package></Pins>");
        write(src, "trig.cydatasrc", "<Triggers><TriggerGroup type=\"MUX\" name=\"dma\" number=\"0\"><Input number=\"1\" "
            + sig("tcpwm", 0, "tr_out", 0) + " trigger_on=\"EDGE\" define=\"IN1\"/><Input number=\"2\" "
            + sig("scb", 0, "tr_tx", 0) + " trigger_on=\"LEVEL\" define=\"IN2\"/><Output number=\"0\"><Target "
            + sig("dw", 0, "tr_in", 0) + " trigger_on=\"BOTH\" define=\"OUT0\"/></Output></TriggerGroup></Triggers>");
        // seg1 has no define, which the amux test reads back as null.
        write(src, "amux.cydatasrc", "<AmuxBus><Segment name=\"seg0\" bus=\"A\" define=\"SEG0\"><Pad number=\"2\" "
            + "name=\"P2_0\"/><Connection name=\"ctb\" " + sig("ctb", 0, "amux", 1) + "/></Segment><Segment "
            + "name=\"seg1\" bus=\"B\"><Pad number=\"3\" name=\"P3_0\"/></Segment><Switch number=\"0\" register=\"R0\" "
            + "leftA=\"1\" leftAMask=\"0x1\" leftB=\"2\" leftBMask=\"0x2\" rightA=\"3\" rightAMask=\"0x4\" rightB=\"4\" "
            + "rightBMask=\"0x8\"/></AmuxBus>");
        // Encoding must come before parsing, as the view's data files exist only once this writes
        // them into view.
        assertTrue(CyDataFileUtils.encodeDirectory(src.toString(), view.toString()).isOk());

        final CyRsltOrErr<CyHwUddHobtoDieView> rslt = CyHwUddHobtoDieView.parse(view.resolve("view.xml"), true);
        // The result's text is the failure message, so a parse or schema error shows in the
        // report.
        assertTrue(rslt.isOk(), rslt.toString());
        sView = rslt.getValue();
    }

    @AfterAll
    static void closeState() throws Exception
    {
        sState.close();
    }

    @Test
    void viewNamesTheEncodedDataFilesAndTheCores()
    {
        // The pins file is the view folder plus the base name with the .cydata extension.
        assertEquals(sDir.resolve("view/pins.cydata"), sView.getPinsFile());
        assertTrue(Files.exists(sView.getClocksFile()));
        assertEquals(List.of(new CyPair<>("CM4", 1), new CyPair<>("CM0P", 2)), sView.getCores());
    }

    @Test
    void clocks()
    {
        final CyHwClocks clocks = CyHwClocks.parse(sView.getClocksFile(), true).getValue();
        assertEquals(1, clocks.getRootClocks().size());
        // Both connections under one Root form one group of size 2, printed as
        // block[inst].signal[wire].
        assertEquals("srss[0].clk_hf[0]", clocks.getRootClocks().get(0).iterator().next().toString());
        assertEquals(2, clocks.getRootClocks().get(0).size());
        final List<CyHwClocks.DividerType> dividers = new ArrayList<>();
        clocks.getPeriDividers().forEach(dividers::add);
        // Dividers keep file order, with int_size read as the integer bit count.
        assertEquals(List.of(8, 16), List.of(dividers.get(0).getIntegerBits(), dividers.get(1).getIntegerBits()));
        assertEquals(2, dividers.get(1).getCount());
        // connectionIndex 7 becomes the fifth value of the target's signal.
        assertEquals(List.of(new CyHwSignal("scb", 3, "clock", 0, 7)), clocks.getPeriTargets());
    }

    @Test
    void dsis()
    {
        final CyHwUdbArray udb = CyHwUdbArray.parse(sView.getDsiFile(), true).getValue();
        assertEquals(2, udb.getAllDsi().size());
        assertEquals(new CyHwSignal("tcpwm", 1, "line", 0), udb.getDsi(0).getSignal(CyHwDsi.ConnectionType.IN_P, 16));
        assertEquals(new CyHwSignal("ioss", 2, "oe", 4), udb.getDsi(1).getSignal(CyHwDsi.ConnectionType.PORT_OE, 3));
        // DSI 1 has bit 3 only for PORT_OE, so asking IN_P at bit 3 gives null.
        assertNull(udb.getDsi(1).getSignal(CyHwDsi.ConnectionType.IN_P, 3));
    }

    @Test
    void interrupts()
    {
        final CyHwInterrupts irq = CyHwInterrupts.parse(sView.getInterruptsFile(), true).getValue();
        // Interrupts are numbered in document order and paired with their deep-sleep flag.
        assertEquals(2, irq.getInterruptCount());
        assertEquals(new CyPair<>(new CyHwSignal("scb", 0, "interrupt", 0), true), irq.getInterrupt(0));
        assertEquals(new CyPair<>(new CyHwSignal("tcpwm", 0, "interrupt", 2), false), irq.getInterrupt(1));
    }

    @Test
    void ipBlocks()
    {
        final CyHwIpBlocks ips = CyHwIpBlocks.parse(sView.getIpBlocksFile(), true).getValue();
        assertEquals(2, ips.getBlockCount("scb"));
        assertEquals(2, ips.getBlock("scb", 1).getVersion());
        // Parameter values are read as numbers, one set per instance.
        assertEquals(64, ips.getBlock("scb", 0).getPrameterValue("FIFO"));
        assertEquals(128, ips.getBlock("scb", 1).getPrameterValue("FIFO"));
        // Only instances 0 and 1 exist, so instance 2 gives null.
        assertNull(ips.getBlock("scb", 2));
    }

    @Test
    void pins()
    {
        final CyRsltOrErr<CyHwPins> rslt = CyHwPins.parse(sView.getPinsFile(), true);
        assertTrue(rslt.isOk(), rslt.toString());
        final CyHwPins pins = rslt.getValue();
        final CyHwPad gpio = pins.getPad("P0_0");
        assertEquals(CyHwPad.Type.GPIO, gpio.getType());
        assertEquals(List.of(new CyHwSignal("scb", 0, "rx", 0)), gpio.getSignals());
        assertEquals(CyHwPad.NOT_AN_IO, pins.getPad("VDD").getPort());
        final CyHwPinPackage qfn = pins.getPackages().get("QFN");
        assertEquals(CyHwPinPackage.LayoutType.PERIMETER_4_SIDE_OUTER, qfn.getLayoutType());
        assertEquals(2, qfn.getPins().size());
        // Pin index 1 is position 2, whose pad is the same object getPad returns for VDD.
        assertEquals(List.of(pins.getPad("VDD")), new ArrayList<>(qfn.getPins().get(1).getPads()));
    }

    @Test
    void triggers()
    {
        final CyHwTriggerMuxes muxes = CyHwTriggerMuxes.parse(sView.getTriggersFile(), true).getValue();
        final CyHwTriggerGroup group = muxes.getTriggerGroups().get(0);
        assertEquals(CyHwTriggerGroup.Type.MUX, group.getType());
        assertEquals(2, group.getInputs().size());
        // Input index 1 is the one numbered 2, triggered on LEVEL.
        assertEquals(CyHwTriggerTarget.CyTriggerType.LEVEL, group.getInputs().get(1).getType());
        // Outputs are a list of target lists: output 0's first target.
        final CyHwTriggerTarget target = group.getOutputs().get(0).get(0);
        assertEquals("OUT0", target.getDefine());
        assertEquals(new CyHwSignal("dw", 0, "tr_in", 0), target.getSignal());
    }

    @Test
    void amuxBus()
    {
        final CyHwAmuxBus amux = CyHwAmuxBus.parse(sView.getAmuxFile(), true).getValue();
        assertEquals(2, amux.getSegments().size());
        final CyHwAmuxBus.Segment seg = amux.getSegments().get(0);
        assertEquals('A', seg.getBus());
        // Pads are keyed by their number, here 2.
        assertEquals("P2_0", seg.getPads().get(2));
        assertEquals(new CyHwSignal("ctb", 0, "amux", 1), seg.getConnections().get("ctb"));
        assertNull(amux.getSegments().get(1).getDefine());
        // Switch masks stay as the text written, "0x8".
        assertEquals("0x8", amux.getAmuxTs().get(0).getRightBMask());
    }

    @Test
    void characteristicsArePlainXml() throws Exception
    {
        // Characteristics are read straight from plain XML, with no encoding step.
        write(sDir, "woundings.xml", "<Woundings><Param name=\"flash\" value=\"256\"/><Param name=\"sram\" value=\"64\"/></Woundings>");
        final CyHwMpnCharacterists chars = CyHwMpnCharacterists.parse(sDir.resolve("woundings.xml"), true).getValue();
        assertEquals("256", chars.getWounding().get("flash"));
        assertEquals(2, chars.getWounding().size());
    }

    @Test
    void schemaRefusesADataFileThatBreaksItsRules() throws Exception
    {
        final Path src = Files.createDirectories(sDir.resolve("bad"));
        // LASER is not an allowed pad type, and the DSI file's inst of -1 breaks its rules too.
        write(src, "pins.cydatasrc", "<Pins><Pad number=\"0\" name=\"X\" type=\"LASER\" io_supply=\"V\"/></Pins>");
        write(src, "dsi.cydatasrc", "<DSIs><DSI number=\"0\"><Connection bit=\"1\" type=\"IN_P\" block=\"b\" inst=\"-1\" "
            + "signal=\"s\" wire=\"0\"/></DSI></DSIs>");
        // The encode result is not checked, since the failure is expected when parsing.
        CyDataFileUtils.encodeDirectory(src.toString(), src.toString());
        final CyRsltOrErr<CyHwPins> pins = CyHwPins.parse(src.resolve("pins.cydata"), true);
        assertTrue(pins.isNotOk());
        // The error message names the offending value LASER.
        assertTrue(pins.getError().getMessage().contains("LASER"), pins.getError().getMessage());
        assertFalse(CyHwUdbArray.parse(src.resolve("dsi.cydata"), true).isOk());
    }
}
