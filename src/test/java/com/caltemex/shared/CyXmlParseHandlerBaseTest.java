/*
 * Checks the shared data-file code end to end. XML parsing picks a schema from the root's
 * xml_version attribute. The schema cache hands back one Schema object per resource. Encoded
 * CyData files decode back to their source bytes, while plain files are refused. CyDataFileCache
 * parses a path once until it is cleared.
 */
package com.caltemex.shared;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltemex.shared.udd_arch.CyHwInterrupts;
import com.caltemex.shared.udd_arch.CyHwMpnCharacterists;
import com.caltemex.shared.utils.CyDataFileUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.validation.Schema;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CyXmlParseHandlerBaseTest
{
    /**
     * Holds one valid Param and the closing root tag, so each test file is an opening Woundings
     * tag followed by this text.
     */
    private static final String PARAMS = "<Param name=\"a\" value=\"1\"/></Woundings>";

    @Test
    void rootVersionChoosesTheSchema(@TempDir Path dir) throws Exception
    {
        final Path plain = Files.writeString(dir.resolve("plain.xml"), "<Woundings>" + PARAMS);
        final Path v1 = Files.writeString(dir.resolve("v1.xml"), "<Woundings xml_version=\"1.3\">" + PARAMS);
        final Path v2 = Files.writeString(dir.resolve("v2.xml"), "<Woundings xml_version=\"2.0\">" + PARAMS);
        // This Param has no value attribute; with validation on, its parse fails with the
        // read-schema error.
        final Path bad = Files.writeString(dir.resolve("bad.xml"), "<Woundings><Param name=\"a\"/></Woundings>");
        try (CySharedState state = CySharedState.create())
        {
            // Files with no xml_version and with 1.3 both validate; the first is read through to
            // the value "1" of parameter "a".
            assertEquals("1", CyHwMpnCharacterists.parse(plain, true).getValue().getWounding().get("a"));
            assertTrue(CyHwMpnCharacterists.parse(v1, true).isOk());
            final CyRsltOrErr<CyHwMpnCharacterists> newer = CyHwMpnCharacterists.parse(v2, true);
            // No schema matches version 2.0, so a validating parse fails; the result's toString
            // serves as the assertion message.
            assertTrue(newer.getError().getMessage().startsWith("Could not locate Schema"), newer.toString());
            // With validation off the schema lookup is skipped and the same 2.0 file parses.
            assertTrue(CyHwMpnCharacterists.parse(v2, false).isOk());
            final CyRsltOrErr<CyHwMpnCharacterists> invalid = CyHwMpnCharacterists.parse(bad, true);
            assertTrue(invalid.getError().getMessage().startsWith("Unable to read schema based xml file: "));
            // A path that does not exist comes back as a not-ok result rather than an exception.
            assertTrue(CyHwMpnCharacterists.parse(dir.resolve("none.xml"), true).isNotOk());
        }
    }

    @Test
    void schemaCacheServesASchemaAgainFromTheSharedState() throws Exception
    {
        try (CySharedState state = CySharedState.create())
        {
            final CySchemaCache cache = CySchemaCache.getInstance();
            assertSame(cache, CySchemaCache.getInstance());
            final Schema first = cache.getFromResource(CyHwInterrupts.class, "resources/cydatainterrupts_v1.xsd");
            // The first load of the XSD is a miss; the second returns the identical Schema and
            // counts as a hit.
            assertFalse(cache.testOnlyWasLastCacheHit());
            assertSame(first, cache.getFromResource(CyHwInterrupts.class, "resources/cydatainterrupts_v1.xsd"));
            assertTrue(cache.testOnlyWasLastCacheHit());
        }
    }

    @Test
    void encodedFilesRoundTripAndPlainFilesAreRefused(@TempDir Path dir) throws Exception
    {
        final String text = "<Interrupts><Interrupt block=\"b\" inst=\"0\" signal=\"s\" wire=\"1\"/></Interrupts>";
        final Path src = Files.writeString(dir.resolve("irq.cydatasrc"), text);
        final Path dst = dir.resolve("out/irq.cydata");
        assertTrue(CyDataFileUtils.encode(src.toString(), dst.toString()).isOk());
        // ISO-8859-1 maps every byte to a char, so the encoded bytes can be searched as text; the
        // element name must not appear in the clear.
        assertFalse(Files.readString(dst, StandardCharsets.ISO_8859_1).contains("Interrupt"));
        try (InputStream in = CyDataFileUtils.readFile(dst).getValue())
        {
            // readFile yields the decoded content, byte for byte the UTF-8 source.
            assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        }
        assertEquals(1, CyHwInterrupts.parse(dst, true).getValue().getInterruptCount());

        final CyRsltOrErr<CyHwInterrupts> plain = CyHwInterrupts.parse(src, true);
        // Parsing the unencoded source fails with the format error, since parse expects the
        // encoded form.
        assertEquals("The file is not in the correct format to be a CyData file.", plain.getError().getMessage());

        // A destination that cannot be written is reported, not passed over.
        assertTrue(CyDataFileUtils.encodeDirectory(dir.toString(), src.toString()).isNotOk());
    }

    @Test
    void dataFileCacheParsesAFileOnceUntilCleared(@TempDir Path dir) throws Exception
    {
        final Path file = Files.writeString(dir.resolve("w.xml"), "<Woundings>" + PARAMS);
        final AtomicInteger parses = new AtomicInteger();
        // Wraps the real parser in a counter to show how often the cache actually parses.
        final CyDataFileCache.ICyFileParser<CyHwMpnCharacterists> parser = (path, validate) -> {
            parses.incrementAndGet();
            return CyHwMpnCharacterists.parse(path, validate);
        };
        final CyDataFileCache cache = new CyDataFileCache();
        final CyRsltOrErr<CyHwMpnCharacterists> first = cache.readFile(file, parser);
        // A second read of the same path returns the very same result object.
        assertSame(first, cache.readFile(file, parser));
        assertEquals(1, parses.get());
        // After clear, the next read parses again, bringing the count to 2.
        cache.clear();
        assertEquals("1", cache.readFile(file, parser).getValue().getWounding().get("a"));
        assertEquals(2, parses.get());
    }
}
