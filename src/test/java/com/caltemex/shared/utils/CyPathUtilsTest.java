/*
 * Exercises the shared path, stream, URI and path-mapping helpers against temporary folders and
 * in-memory data. Each test builds its inputs, calls the helpers and checks exact results.
 * Together they cover extension handling, relative paths, folder deletion across a symbolic link,
 * cancellable copying, UTF-8 reading, URI resolution and longest-key-first substitution.
 */
package com.caltemex.shared.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltemex.shared.CySharedResources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

class CyPathUtilsTest
{
    @Test
    void extensionsResourcesRelativePathsAndFolderDeletion(@TempDir Path dir) throws Exception
    {
        // Extension matching ignores case, so an upper-case name matches a lower-case suffix.
        assertTrue(CyPathUtils.hasFileExtension("A.CYDATASRC", ".cydatasrc"));
        assertFalse(CyPathUtils.hasFileExtension("x", ".cydata"));
        // Only the final extension changes, and the dot in the folder name dir.v1 is left alone.
        assertEquals("dir.v1/pins.cydata", CyPathUtils.replaceFileExtension("dir.v1/pins.cydatasrc", ".cydata"));
        assertEquals(".txt", CyPathUtils.getFileExtension(Paths.get("a/b.txt")));
        // A dot in a parent folder does not count, so a name with no dot of its own yields null
        // rather than an empty string.
        assertNull(CyPathUtils.getFileExtension(Paths.get("dir.v1/readme")));
        assertEquals("b", CyPathUtils.getDirectoryName(Paths.get("/a/b/c.txt")));

        final Path version = CyPathUtils.getResourceFile(CySharedResources.class, "resources/version.txt");
        assertTrue(Files.isRegularFile(version));

        // The target is normalised first, so x/.. drops out and c/d.txt is what lies below /a/b.
        assertEquals(Paths.get("c/d.txt"), CyPathUtils.getRelativePortion(Paths.get("/a/b"), Paths.get("/a/b/x/../c/d.txt")));
        // A target outside the base comes back whole and absolute instead of as a ../ path.
        assertEquals(Paths.get("/z/d.txt"), CyPathUtils.getRelativePortion(Paths.get("/a/b"), Paths.get("/z/d.txt")));

        final Path tree = dir.resolve("tree");
        Files.createDirectories(tree.resolve("sub/deeper"));
        Files.writeString(tree.resolve("sub/deeper/f.txt"), "x");
        Files.writeString(tree.resolve("top.txt"), "y");
        // Only the two files are counted, not the sub and deeper folders.
        assertEquals(2, CyPathUtils.getFiles(tree, true).size());
        assertFalse(CyPathUtils.isDirectoryEmpty(tree));
        // A link to a folder outside the tree goes with the tree; that folder and its file stay.
        final Path outside = Files.createDirectory(dir.resolve("outside"));
        Files.writeString(outside.resolve("keep.txt"), "z");
        Files.createSymbolicLink(tree.resolve("link"), outside);
        assertTrue(CyPathUtils.deleteFolder(tree.toFile()));
        assertFalse(Files.exists(tree));
        assertTrue(Files.exists(outside.resolve("keep.txt")));
        assertTrue(CyPathUtils.deleteFolder(outside.toFile()));
        // Once both folders are deleted the temporary root holds nothing at all.
        assertTrue(CyPathUtils.isDirectoryEmpty(dir));
    }

    @Test
    void streamsCopyWithCancelAndReadUtf8(@TempDir Path dir) throws Exception
    {
        // Each index is cast to a byte, so the values wrap every 256 and the copy is checked
        // against varied content.
        final byte[] data = new byte[300_000];
        for (int i = 0; i < data.length; i++)
        {
            data[i] = (byte) i;
        }
        final ByteArrayOutputStream copy = new ByteArrayOutputStream();
        CyStreamUtils.copyStream(new ByteArrayInputStream(data), copy, () -> false);
        assertArrayEquals(data, copy.toByteArray());

        final AtomicInteger chunks = new AtomicInteger();
        final ByteArrayOutputStream cancelled = new ByteArrayOutputStream();
        // The check is polled during the copy, and answering true on its second call stops the
        // copy with InterruptedException after only part of the bytes were written.
        assertThrows(InterruptedException.class, () -> CyStreamUtils.copyStream(
            new ByteArrayInputStream(data), cancelled, () -> chunks.incrementAndGet() == 2));
        assertTrue(cancelled.size() > 0 && cancelled.size() < data.length);

        // The text holds multi-byte UTF-8 characters, so the checks below show that both readAll
        // and the input source decode it as UTF-8.
        final Path file = Files.writeString(dir.resolve("u.txt"), "grüß €", StandardCharsets.UTF_8);
        assertEquals("grüß €", CyStreamUtils.readAll(file));
        final InputSource source = CyStreamUtils.createInputSource(file);
        assertEquals("UTF-8", source.getEncoding());
        try (InputStream in = source.getByteStream())
        {
            assertEquals("grüß €", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("ü", CyStreamUtils.readAll(CyStreamUtils.createMemoryReader("ü")));
    }

    @Test
    void fileUrisAppendAndResolveManifestFragments() throws Exception
    {
        assertEquals(new URI("file:/base/dir/sub/c.txt"),
            CyUriUtils.appendToUriPath(new URI("file:/base/dir"), "x/../sub/c.txt"));
        assertEquals("file:/base/dir/sub/x.json", CyUriUtils.manifestStringToUrl("sub/x.json", "file:/base/dir"));
        // An absolute URL is returned unchanged and the base is ignored.
        assertEquals("http://host/a.json", CyUriUtils.manifestStringToUrl("http://host/a.json", "file:/base"));
        // The scheme comes back in lower case even when the base spells it in capitals.
        assertEquals("https://host/dir/sub/x.json", CyUriUtils.manifestStringToUrl("sub/x.json", "HTTPS://host/dir"));
        assertEquals("", CyUriUtils.manifestStringToUrl("", "file:/base"));
        // In Java source this is C:\\dir\x, and both the doubled and the single backslash become
        // one forward slash.
        assertEquals(new URI("C:/dir/x"), CyUriUtils.stringToUri("C:\\\\dir\\x"));
    }

    @Test
    void pathMapperSubstitutesLongestKeysAndMacrosAndQuotes()
    {
        // The two substitution keys share a prefix, and so do the two file macros, so each
        // substitution must try the longer key first.
        final CyBasePathMapper mapper = new CyBasePathMapper(
            Map.of("/home/user", "~", "/home/user/work", "$WORK"),
            Map.of("$(DIR)", "/opt/tools", "$(DIR)/bin", "/usr/bin"),
            Map.of("${LIB}", "/lib"));
        // /home/user/work wins over /home/user, giving $WORK rather than ~/work.
        assertEquals("$WORK/a.c", mapper.applyPathSubstitutions("/home/user/work/a.c"));
        assertEquals("~/b.c", mapper.applyPathSubstitutions("/home/user/b.c"));
        // $(DIR)/bin is replaced before $(DIR), so the first path becomes /usr/bin/cc while the
        // second still gets /opt/tools.
        assertEquals("/usr/bin/cc and /opt/tools/x", mapper.applyFileMacroSubstitutions("$(DIR)/bin/cc and $(DIR)/x"));
        assertEquals("/lib/a.so", mapper.applyLinkMacroSubstitutions("${LIB}/a.so"));
        assertEquals("\"a b\"", mapper.addSurroundingQuotes("a b"));
        // Text already wrapped in quotes is not quoted again, but a lone leading quote counts as
        // content and gets wrapped.
        assertEquals("\"a b\"", mapper.addSurroundingQuotes("\"a b\""));
        assertEquals("\"\"a\"", mapper.addSurroundingQuotes("\"a"));
        assertEquals("", mapper.addSurroundingQuotes(""));
        // The key set iterates longest key first.
        assertEquals(List.of("/home/user/work", "/home/user"), List.copyOf(mapper.getSubstKeySet()));
    }
}
