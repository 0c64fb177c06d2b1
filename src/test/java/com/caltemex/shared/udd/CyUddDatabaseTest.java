/*
 * Before each test a small device database is written into a fresh temp folder: XML schemas for
 * info files and base views, a family holding a kit with a studio view and presentation file, a
 * plain part with no studio view, a sub-family holding a chip with a studio view, and a
 * devices/noinfo/ghost/base folder with no info file. The tests load it through CyUddDatabase with
 * and without a views filter and check lookups by name, view and packed id, part properties,
 * presentation trees and error codes. Shared state is created before each test and closed after
 * it.
 */
package com.caltemex.shared.udd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltemex.shared.CySharedState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CyUddDatabaseTest
{
    /**
     * An info file must hold a name and a description; part is an optional boolean.
     */
    private static final String INFO_XSD = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
        + "<xs:element name=\"info\"><xs:complexType><xs:sequence>"
        + "<xs:element name=\"name\" type=\"xs:string\"/><xs:element name=\"description\" type=\"xs:string\"/>"
        + "<xs:element name=\"part\" type=\"xs:boolean\" minOccurs=\"0\"/>"
        + "</xs:sequence></xs:complexType></xs:element></xs:schema>";
    /**
     * A base view needs family, short silicon, major and minor ids in that order, with flash
     * optional and last.
     */
    private static final String BASEVIEW_XSD = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
        + "<xs:element name=\"view\"><xs:complexType><xs:sequence>"
        + "<xs:element name=\"familyid\" type=\"xs:string\"/><xs:element name=\"shortsiliconid\" type=\"xs:string\"/>"
        + "<xs:element name=\"major\" type=\"xs:string\"/><xs:element name=\"minor\" type=\"xs:string\"/>"
        + "<xs:element name=\"flash\" type=\"xs:string\" minOccurs=\"0\"/>"
        + "</xs:sequence></xs:complexType></xs:element></xs:schema>";

    /**
     * JUnit injects a new folder for each test, so a test that adds files cannot affect another.
     */
    @TempDir
    Path mBase;
    private CySharedState mState;

    @BeforeEach
    void writeDatabase() throws Exception
    {
        mState = CySharedState.create();
        write("schemas/info.xsd", INFO_XSD);
        write("schemas/baseview.xsd", BASEVIEW_XSD);
        info("devices/family", "Family One", "All parts", null);
        // The ampersand is escaped in the XML, and the loaded part's name reads "R&D Kit".
        part("devices/family/kit", "R&amp;D Kit", "A kit", "0x2", "<flash>256</flash>");
        write("devices/family/kit/studio/view.xml", "<view/>");
        // The presentation hierarchy read back later is Kits then Eval, so reading stops at the
        // blank line and "Ignored" is left out.
        write("devices/family/kit/studio/presentation", "Kits\nEval\n\nIgnored\n");
        part("devices/family/plain", "Plain", "No studio view", "0x2", "");
        info("devices/family/sub", "Sub", "Sub family", null);
        part("devices/family/sub/chip", "Chip", "A chip", "0x3", "");
        write("devices/family/sub/chip/studio/view.xml", "<view/>");
        // A folder with a base view folder but no info file; it never appears among the loaded
        // parts, and loading still succeeds.
        Files.createDirectories(mBase.resolve("devices/noinfo/ghost/base"));
    }

    @AfterEach
    void closeState() throws Exception
    {
        mState.close();
    }

    private void write(String path, String text) throws Exception
    {
        final Path file = mBase.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /**
     * The part element is written only when part is not null, so families get info files without
     * it.
     */
    private void info(String dir, String name, String description, String part) throws Exception
    {
        write(dir + "/info.xml", "<info>\n  <name>" + name + "</name>\n  <description>" + description + "</description>\n"
            + (part == null ? "" : "  <part>" + part + "</part>\n") + "</info>\n");
    }

    /**
     * Every part shares family 0x100, silicon 0x2345 and major 0x1; only minor and the extra text
     * differ, and extra follows minor to match the schema's element order.
     */
    private void part(String dir, String name, String description, String minor, String extra) throws Exception
    {
        info(dir, name, description, "true");
        write(dir + "/base/view.xml", "<view><familyid>0x100</familyid><shortsiliconid>0x2345</shortsiliconid>"
            + "<major>0x1</major><minor>" + minor + "</minor>" + extra + "</view>");
    }

    /**
     * Names are sorted so the database's traversal order does not affect the comparisons.
     */
    private static List<String> names(List<CyUddMarketing> parts)
    {
        return parts.stream().map(CyUddElement::getName).sorted().collect(Collectors.toList());
    }

    @Test
    void loadingWithAViewsFilterLeavesOutPartsWithoutTheView() throws Exception
    {
        // An empty views list applies no filter, so all three parts load.
        final CyUddDatabase all = new CyUddDatabase(mBase, List.of());
        assertEquals(List.of("Chip", "Plain", "R&D Kit"), names(all.getAllMarketingParts()));

        final CyUddDatabase studio = new CyUddDatabase(mBase, List.of("studio"));
        // The loaded views are the requested studio followed by base.
        assertEquals(List.of("studio", "base"), studio.getViews());
        // Plain has no studio view, so the filter drops it.
        assertEquals(List.of("Chip", "R&D Kit"), names(studio.getAllMarketingParts()));
        final List<CyUddPhysical> dirs = new ArrayList<>();
        studio.getRoot().getPhysicalDirs(dirs);
        // The root yields a single physical directory, Family One; noinfo, with no info file, is
        // not among them.
        assertEquals(1, dirs.size());
        final CyUddPhysical family = dirs.get(0);
        assertEquals("Family One", family.getName());
        final List<CyUddMarketing> direct = new ArrayList<>();
        family.getMarketingParts(direct);
        // Only the kit is returned for the family; Chip sits under Sub and Plain was filtered out.
        assertEquals(List.of("R&D Kit"), names(direct));
    }

    @Test
    void partsAreFoundByViewNameAndId() throws Exception
    {
        final CyUddDatabase db = new CyUddDatabase(mBase, List.of());
        // An unfiltered database still finds exactly the parts with a studio view.
        assertEquals(List.of("Chip", "R&D Kit"), names(db.findMarketingPartsWithView("studio")));
        assertEquals("Chip", db.findMarketingPartByName("Chip").getName());
        assertNull(db.findMarketingPartByName("Missing"));

        // The kit's id packs family 0x100, silicon 0x2345, major 1 and minor 2.
        final long kitId = CyUddMarketing.createCypressId((short) 0x100, (short) 0x2345, (byte) 1, (byte) 2);
        final List<CyUddMarketing> exact = new ArrayList<>();
        // Comparing major and minor matches Plain and the kit (minor 2) but not Chip (minor 3);
        // ignoring minor matches all three.
        db.findMarketingPartByCypressId(kitId, true, true, exact);
        assertEquals(List.of("Plain", "R&D Kit"), names(exact));
        final List<CyUddMarketing> anyMinor = new ArrayList<>();
        db.findMarketingPartByCypressId(kitId, true, false, anyMinor);
        assertEquals(List.of("Chip", "Plain", "R&D Kit"), names(anyMinor));
        final List<CyUddMarketing> otherMajor = new ArrayList<>();
        // Adding 0x100 raises the major byte from 1 to 2, so nothing matches while major is
        // compared; with both ignored all three match, filling the still-empty list.
        db.findMarketingPartByCypressId(kitId + 0x100, true, false, otherMajor);
        assertTrue(otherMajor.isEmpty());
        db.findMarketingPartByCypressId(kitId + 0x100, false, false, otherMajor);
        assertEquals(3, otherMajor.size());
    }

    @Test
    void aPartCarriesItsIdsBaseViewAndInfoProperties() throws Exception
    {
        final CyUddDatabase db = new CyUddDatabase(mBase, List.of("studio"));
        final CyUddMarketing kit = db.findMarketingPartByName("R&D Kit");
        // 0x0000_0100_2345_0102: family, silicon, major and minor from the kit's base view.
        assertEquals(0x0000_0100_2345_0102L, kit.getCypressId());
        assertEquals((short) 0x2345, kit.getShortSiliconId());
        // Flash comes from the base view's properties, not from the info file.
        assertEquals("256", kit.getBaseView().getProps().getValue(CyUddBaseView.FLASH_NAME));
        assertEquals("R&D Kit", kit.getProps().getValue(CyUddConstants.NAME_PROPERTY));
        assertEquals("A kit", kit.getProps().getValue(CyUddConstants.DESCRIPTION_PROPERTY));
        // Info elements become string properties, so the boolean part reads back as "true".
        assertEquals("true", kit.getProps().getValue("part"));
        final CyUddMarketing chip = db.findMarketingPartByName("Chip");
        assertFalse(chip.getProps().hasProperty("flash"));
        final List<CyUddPhysical> dirs = new ArrayList<>();
        db.getRoot().getPhysicalDirs(dirs);
        assertEquals("All parts", dirs.get(0).getProps().getValue(CyUddConstants.DESCRIPTION_PROPERTY));
        // The root has no info file, so it carries no name property.
        assertFalse(db.getRoot().getProps().hasProperty(CyUddConstants.NAME_PROPERTY));
    }

    @Test
    void partIdsPackUnpackAndCompare()
    {
        // The layout is family in bits 32 to 47, silicon in 16 to 31, major in 8 to 15 and minor
        // in 0 to 7, with the top 16 bits zero.
        final long id = CyUddMarketing.createCypressId((short) 0x8001, (short) 0x2345, (byte) 0xFF, (byte) 0x02);
        assertEquals(0x0000_8001_2345_FF02L, id);
        assertEquals((short) 0x8001, CyUddMarketing.getFamilyId(id));
        assertEquals((short) 0x2345, CyUddMarketing.getSiliconId(id));
        // Major byte 0xFF reads back as 255, not -1.
        assertEquals(255, CyUddMarketing.getMajorId(id));
        assertEquals(2, CyUddMarketing.getMinorId(id));
        // XOR with 0xFFFF flips both major and minor, ignored when both flags are false; 0xFF
        // flips minor only, so it fails only when minor is compared; 0x1_0000 flips a silicon bit,
        // which is always compared.
        assertTrue(CyUddMarketing.compareCypressIds(id, id ^ 0xFFFF, false, false));
        assertFalse(CyUddMarketing.compareCypressIds(id, id ^ 0xFF, true, true));
        assertTrue(CyUddMarketing.compareCypressIds(id, id ^ 0xFF, true, false));
        assertFalse(CyUddMarketing.compareCypressIds(id, id ^ 0x1_0000, false, false));
    }

    @Test
    void presentationHierarchyAndPresenterTree() throws Exception
    {
        final CyUddDatabase db = new CyUddDatabase(mBase, List.of("studio"));
        final CyUddMarketing kit = db.findMarketingPartByName("R&D Kit");
        final CyUddMarketing chip = db.findMarketingPartByName("Chip");
        assertEquals(List.of("Kits", "Eval"), kit.getPresentationHierarchy("studio"));
        // Chip has no presentation file, so its hierarchy is the names of its family folders,
        // Family One then Sub.
        assertEquals(List.of("Family One", "Sub"), chip.getPresentationHierarchy("studio"));

        // The presenter nests parts by their hierarchies: Kits then Eval holds the kit, Family One
        // then Sub holds the chip, and the top node holds no parts.
        final CyUddPresenter presenter = new CyUddPresenter("studio", db.findMarketingPartsWithView("studio"));
        final CyUddPresNode top = presenter.getTop();
        assertEquals(List.of("Family One", "Kits"),
            top.getChildNodes().stream().map(CyUddPresNode::getName).sorted().collect(Collectors.toList()));
        final CyUddPresNode kits = top.getChildNodes().stream().filter(n -> n.getName().equals("Kits")).findFirst().get();
        assertEquals(List.of(kit), kits.getChildNodes().get(0).getParts());
        final CyUddPresNode family = top.getChildNodes().stream().filter(n -> n.getName().equals("Family One")).findFirst().get();
        assertEquals(List.of(chip), family.getChildNodes().get(0).getParts());
        assertTrue(top.getParts().isEmpty());
    }

    @Test
    void errorsCarryTheirOwnCodes() throws Exception
    {
        // The broken info file lacks the required description, so schema validation fails the
        // whole load, and the message names the broken folder.
        write("devices/family/broken/info.xml", "<info><name>Broken</name></info>");
        final CyUddException invalid = assertThrows(CyUddException.class, () -> new CyUddDatabase(mBase, List.of()));
        assertEquals(CyUddException.ErrorCode.XML_PARSING_ERROR, invalid.getErrorCode());
        assertTrue(invalid.getMessage().contains("broken"), invalid.getMessage());

        final Path noDevices = mBase.resolve("empty");
        write("empty/schemas/info.xsd", INFO_XSD);
        write("empty/schemas/baseview.xsd", BASEVIEW_XSD);
        // A base folder with schemas but no devices folder gives a missing-directory code.
        final CyUddException missing = assertThrows(CyUddException.class, () -> new CyUddDatabase(noDevices, List.of()));
        assertEquals(CyUddException.ErrorCode.DEVICE_DIRECTORY_NOT_FOUND, missing.getErrorCode());

        // Once devices exists as a plain file, the code changes to not-a-directory.
        write("empty/devices", "not a folder");
        final CyUddException file = assertThrows(CyUddException.class, () -> new CyUddDatabase(noDevices, List.of()));
        assertEquals(CyUddException.ErrorCode.DEVICE_PATH_NOT_DIRECTORY, file.getErrorCode());
    }
}
