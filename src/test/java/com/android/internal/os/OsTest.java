/*
 * Tests several helpers that the os package hands to other code. AndroidPrintStream turns printed
 * text into log entries. ProcessCpuTrackerClosure orders CPU stats. RuntimeInitClosure reports the
 * timezone property. SamplingProfilerIntegrationClosure names its threads, and
 * SamplingProfilerIntegrationClosure2 clears the static pending flag when run.
 */
package com.android.internal.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.pm.PackageInfo;
import android.os.SystemProperties;
import android.util.Log;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class OsTest {

    @Test
    public void androidPrintStreamLogsEachLineWithItsPriorityAndTag() {
        AndroidPrintStream out = new AndroidPrintStream(Log.WARN, "out");
        out.println("one");
        // One print with an embedded newline yields two entries. The text after the last newline
        // is logged only once flush is called.
        out.print("two\nthree");
        out.flush();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("out");
        // The three entries come from println, from the "two" part of the split print, and from
        // "three" released by flush. Each carries the priority and tag given to the constructor.
        assertEquals(3, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals("one", logs.get(0).msg);
        assertEquals("two", logs.get(1).msg);
        assertEquals("three", logs.get(2).msg);
    }

    @Test
    public void processCpuTrackerOrdersTheBusiestFirst() {
        ProcessCpuTracker.Stats idle = new ProcessCpuTracker.Stats(1, 0, false);
        ProcessCpuTracker.Stats busy = new ProcessCpuTracker.Stats(2, 0, false);
        // The totals work out as busy 20 + 10 = 30 against idle 25 + 0 = 25. busy sorts first even
        // though its user time is lower, so the order follows the sum, not user time alone.
        busy.rel_utime = 20;
        busy.rel_stime = 10;
        idle.rel_utime = 25;
        ProcessCpuTrackerClosure order = new ProcessCpuTrackerClosure();
        assertEquals(-1, order.compare(busy, idle));
        assertEquals(1, order.compare(idle, busy));
        // With stime 5, idle's total rises to 30 and ties with busy. The flags then decide the
        // order: an added idle sorts ahead of busy, and a removed busy sorts ahead of idle. With
        // neither flag set, compare returns 0.
        idle.rel_stime = 5;
        idle.added = true;
        assertEquals(-1, order.compare(idle, busy));
        idle.added = false;
        busy.removed = true;
        assertEquals(1, order.compare(idle, busy));
        busy.removed = false;
        assertEquals(0, order.compare(idle, busy));
    }

    @Test
    public void runtimeInitTimezoneIsTheSystemProperty() {
        // getId reports the value stored under persist.sys.timezone.
        SystemProperties.set("persist.sys.timezone", "Europe/Paris");
        assertEquals("Europe/Paris", new RuntimeInitClosure().getId());
    }

    @Test
    public void samplingProfilerThreadsAreNamed() {
        Runnable r = () -> {};
        Thread thread = new SamplingProfilerIntegrationClosure().newThread(r);
        assertEquals("SamplingProfilerIntegration", thread.getName());
    }

    @Test
    public void samplingProfilerSnapshotClearsPending() {
        // pending is a static AtomicBoolean shared across the class. It is set first, so the test
        // can see run clear it.
        AtomicBoolean pending = ReflectionHelpers.getStaticField(SamplingProfilerIntegration.class, "pending");
        pending.set(true);
        // A blank PackageInfo is enough for the snapshot runnable to finish and reset pending.
        new SamplingProfilerIntegrationClosure2("proc", new PackageInfo()).run();
        assertFalse(pending.get());
    }
}
