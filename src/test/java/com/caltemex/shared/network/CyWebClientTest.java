/*
 * Starts a loopback HTTP server that answers any path under /files/ with "content of " plus that
 * path, or 404 for names beginning with "missing". A CyWebClient then fetches five sources: two
 * HTTP files with the same name in different folders, an existing local file, a missing HTTP file
 * and a missing local file. The test checks each result by source URI, then that closing the
 * client deletes its download folder but leaves the local file.
 */
package com.caltemex.shared.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltemex.shared.CySharedState;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CyWebClientTest
{
    @Test
    void downloadsFromHttpAndFileAddressesAndReportsMissingFiles(@TempDir Path dir) throws Exception
    {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/files/", exchange -> {
            final String name = exchange.getRequestURI().getPath().substring("/files/".length());
            final byte[] body = ("content of " + name).getBytes(StandardCharsets.UTF_8);
            final boolean found = !name.startsWith("missing");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            // Closing the body stream ends the exchange even when nothing was written.
            try (OutputStream out = exchange.getResponseBody())
            {
                if (found)
                {
                    out.write(body);
                }
            }
        });
        server.start();
        // The base URI uses the port actually bound, read back from the server.
        final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
        final Path local = Files.writeString(dir.resolve("local.txt"), "local");
        try (CySharedState state = CySharedState.create())
        {
            final URI missingFile = dir.resolve("gone.txt").toUri();
            final CyWebClient client = new CyWebClient("download", List.of(new URI(base + "x/same.txt"),
                new URI(base + "y/same.txt"), local.toUri(), new URI(base + "missing.txt"), missingFile), false);
            final Path downloadDir = client.getDownloadDir();
            // Results are read straight after, so the test relies on the downloads being finished
            // when startTask returns.
            client.startTask();

            final Map<URI, CyWebResult> results = new HashMap<>();
            // Results are keyed by source URI, so each of the five sources must yield its own
            // result for the size to be 5.
            client.getResults().forEach(r -> results.put(r.Source, r));
            assertEquals(5, results.size());
            // Two files of the same name from different folders each keep their own content.
            for (String name : new String[] { "x/same.txt", "y/same.txt" })
            {
                final CyWebResult result = results.get(new URI(base + name));
                assertTrue(result.Status.isOk());
                assertFalse(result.WasLocal);
                assertTrue(result.Target.startsWith(downloadDir));
                assertEquals("same.txt", result.Target.getFileName().toString());
                assertEquals("content of " + name, Files.readString(result.Target));
            }
            final CyWebResult localResult = results.get(local.toUri());
            assertTrue(localResult.WasLocal);
            // A local file is not copied; its result points at the file itself.
            assertEquals(local, localResult.Target);

            final CyWebResult notFound = results.get(new URI(base + "missing.txt"));
            assertTrue(notFound.Status.isNotOk());
            // A failed download leaves no target path.
            assertNull(notFound.Target);
            assertTrue(results.get(missingFile).Status.getMessage().contains("does not exist"));

            client.close();
            // Closing the client deletes the download folder and everything fetched into it.
            assertFalse(Files.exists(downloadDir));
            assertTrue(Files.exists(local));
        }
        finally
        {
            // In finally, so the server stops with no delay even when an assertion fails.
            server.stop(0);
        }
    }
}
