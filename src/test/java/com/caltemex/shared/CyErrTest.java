/*
 * Checks the error and result types: a result holds either a value or an error and transforms only
 * values, an error collector merges failures into one titled message, and notices compare by path,
 * severity, message and fix-it descriptions.
 */
package com.caltemex.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CyErrTest
{
    @Test
    void resultsCarryAValueOrAnErrorAndTransformOnlyOnSuccess()
    {
        final CyRsltOrErr<Integer> ok = new CyRsltOrErr<>(4);
        assertTrue(ok.isOk());
        assertEquals("4!", ok.transform(v -> v + "!").getValue());

        final CyErr err = new CyErr("bad %s at %d", "value", 3);
        assertTrue(err.isNotOk());
        assertEquals("bad value at 3", err.getMessage());
        // The lambda throws, so passing means transform skipped it and carried the same error
        // object over to the new result type.
        final CyRsltOrErr<String> failed = new CyRsltOrErr<Integer>(err).transform(v -> {
            throw new AssertionError("transformed an error");
        });
        assertTrue(failed.isNotOk());
        assertSame(err, failed.getError());
        assertTrue(CyErr.OK.isOk());
    }

    @Test
    void collectorMergesFailuresUnderOneTitle()
    {
        final CyErrCollector empty = new CyErrCollector("none");
        // An OK error is ignored, so a collector given only OK yields an OK result.
        empty.addError(CyErr.OK);
        assertTrue(empty.getCollectedErr().isOk());

        final CyErrCollector collector = new CyErrCollector("Load failed");
        // No format arguments are given, so the percent sign is kept as written.
        collector.addError(new CyErr("first 100%"));
        collector.addError(CyErr.OK);
        // An error with a cause is listed as its text followed by the exception's class and
        // message in parentheses.
        collector.addError(new CyErr(new IOException("disk"), "second"));
        final String nl = CyEnvironment.NEW_LINE;
        assertEquals("Load failed" + nl + "\t- first 100%" + nl
            + "\t- second (java.io.IOException: disk)" + nl, collector.getCollectedErr().getMessage());
    }

    @Test
    void noticesWithFixItsCompareByPathSeverityMessageAndFixDescriptions()
    {
        final Map<CyFixIt.Data, String> params = new EnumMap<>(CyFixIt.Data.class);
        params.put(CyFixIt.Data.PARAM_ID, "clock");
        final CyFixIt enable = new CyFixIt(CyFixIt.Operation.ENABLE, params, "Enable the clock");
        final CyNotice notice = new CyNotice(List.of("design", "clk"), CyNotice.Severity.ERROR,
            "Clock off", List.of(enable));
        assertEquals("clock", notice.getFixIts().get(0).Parameters.get(CyFixIt.Data.PARAM_ID));

        // This notice differs only in the fix-it's operation and parameters, yet it equals the
        // first notice and has the same hash, since only the fix-it description is compared.
        final CyNotice same = new CyNotice(List.of("design", "clk"), CyNotice.Severity.ERROR, "Clock off",
            List.of(new CyFixIt(CyFixIt.Operation.SET_VALUE, Map.of(), "Enable the clock")));
        assertEquals(notice, same);
        assertEquals(notice.hashCode(), same.hashCode());
        // Dropping the fix-its or changing the path breaks equality.
        assertNotEquals(notice, new CyNotice(List.of("design", "clk"), CyNotice.Severity.ERROR, "Clock off"));
        assertNotEquals(notice, new CyNotice(List.of("design", "pin"), CyNotice.Severity.ERROR, "Clock off",
            List.of(enable)));
    }
}
