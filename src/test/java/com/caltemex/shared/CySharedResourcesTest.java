/*
 * Checks that text lookup returns the given text when no translation applies, and that application
 * info is read from the version file shipped with the build while a shared state is open.
 */
package com.caltemex.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class CySharedResourcesTest
{
    @Test
    void translateFallsBackToTheTextThroughTheBundle()
    {
        assertEquals("Unknown", CySharedResources.translate("Unknown"));
        assertEquals("as is", CySharedResources.verbatim("as is"));
    }

    @Test
    void applicationInfoIsReadFromTheShippedVersionFile() throws Exception
    {
        try (CySharedState state = CySharedState.create())
        {
            assertEquals(new CyVersion(1, 0, 0), CyApplicationInfo.getVersion());
            assertEquals("1.0.0", CyApplicationInfo.getValue("Version"));
            // A key absent from the file gives null.
            assertNull(CyApplicationInfo.getValue("Build"));
        }
    }
}
