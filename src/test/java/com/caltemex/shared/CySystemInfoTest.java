/*
 * Checks the environment and system info helpers: line-break normalizing, the text summary,
 * property-over-environment lookup, and platform detection both for the running machine and from a
 * given root folder.
 */
package com.caltemex.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CySystemInfoTest
{
    @Test
    void standardizeNewLinesUsesThePlatformSeparator()
    {
        final String nl = CyEnvironment.NEW_LINE;
        // Both CRLF and LF become NEW_LINE, while a lone trailing CR stays as it is.
        assertEquals("a" + nl + "b" + nl + "c\r", CyEnvironment.standardizeNewLines("a\r\nb\nc\r"));
    }

    @Test
    void toStringShowsEachValueAfterItsName()
    {
        final String text = new CySystemInfo().toString();
        assertTrue(text.contains("OS Name: " + System.getProperty("os.name") + System.lineSeparator()));
        assertTrue(text.contains("Java Version: " + System.getProperty("java.version")));
        // The summary has thirteen lines.
        assertEquals(13, text.split(System.lineSeparator()).length);
    }

    @Test
    void systemPropertyOverridesTheEnvironment()
    {
        assertEquals(System.getenv("PATH"), CySystemInfo.getVariableValue("PATH"));
        // A system property with the same name wins over the environment variable; the finally
        // block clears it again.
        System.setProperty("PATH", "overridden");
        try
        {
            assertEquals("overridden", CySystemInfo.getVariableValue("PATH"));
        }
        finally
        {
            System.clearProperty("PATH");
        }
    }

    @Test
    void platformInfoOfThisMachineAndAnUbuntuRelease(@TempDir Path root) throws Exception
    {
        try (CySharedState state = CySharedState.create())
        {
            final CyPlatformInfo info = CyPlatformInfo.getPlatformInfo();
            // These asserts hold only on a Linux x86_64 machine.
            assertEquals(CyPlatformInfo.CyOS.LINUX, info.OS);
            assertEquals(CyPlatformInfo.CyArch.X86_64, info.Arch);
            assertEquals(info, CyPlatformInfo.getPlatformInfo());
        }

        Files.createDirectories(root.resolve("etc"));
        Files.writeString(root.resolve("etc/os-release"), "NAME=x\nPRETTY_NAME=\"Ubuntu 22.04 LTS\"\n");
        // Reads etc/os-release under the given root: the quoted PRETTY_NAME yields UBUNTU with its
        // remainder, 22.04 LTS, as the version, and armv7l maps to ARM.
        final CyPlatformInfo ubuntu = CyPlatformInfo.readSystemInfo("Linux", "6.1", "armv7l", root);
        assertEquals(CyPlatformInfo.CyLinuxDist.UBUNTU, ubuntu.LinuxDist);
        assertEquals("22.04 LTS", ubuntu.OSVersion);
        assertEquals(CyPlatformInfo.CyArch.ARM, ubuntu.Arch);
        // A Windows name gives its trailing number, 10 here, as the version.
        assertEquals("10", CyPlatformInfo.readSystemInfo("Windows 10", "x", "x86", root).OSVersion);
    }
}
