/*
 * Checks small camera2 pieces: two listener closures that report a camera id as available or
 * unavailable, a manager closure's data, and Size's accessors, text form, equality and hash.
 * Availability records each callback as a string, so both closures are checked in one ordered
 * list.
 */
package android.hardware.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class Camera2Test {
    static class Availability extends CameraManager.AvailabilityListener {
        final List<String> calls = new ArrayList<>();
        @Override public void onCameraAvailable(String cameraId) { calls.add("available " + cameraId); }
        @Override public void onCameraUnavailable(String cameraId) { calls.add("unavailable " + cameraId); }
    }

    @Test
    public void serviceListenerClosuresTellTheListenerWhichCameraCameOrWent() {
        Availability listener = new Availability();
        // The first closure reports its id as available and the second reports its id as
        // unavailable.
        new CameraManagerCameraServiceListenerClosure(new Object(), listener, "1").run();
        new CameraManagerCameraServiceListenerClosure2(new Object(), listener, "2").run();
        assertEquals(Arrays.asList("available 1", "unavailable 2"), listener.calls);
    }

    @Test
    public void managerClosureHoldsItsInstanceData() {
        assertNotNull(new CameraManagerClosure().$$robo$getData());
    }

    @Test
    public void sizeIsWidthByHeight() {
        Size size = new Size(1920, 1080);
        assertEquals(1920, size.getWidth());
        assertEquals(1080, size.getHeight());
        assertEquals("1920x1080", size.toString());
    }

    @Test
    public void sizesAreEqualByValueAndHashBothDimensions() {
        Size size = new Size(1920, 1080);
        assertTrue(size.equals(new Size(1920, 1080)));
        // Swapped dimensions are unequal, so width is compared with width and height with height.
        assertFalse(size.equals(new Size(1080, 1920)));
        assertFalse(size.equals(new Size(1920, 1081)));
        assertFalse(size.equals(null));
        // A string with the same text form is still unequal, so only another Size can match.
        assertFalse(size.equals("1920x1080"));
        assertEquals(new Size(1920, 1080).hashCode(), size.hashCode());
        // The hash is width XOR height: 1920 ^ 1080 = 952, so Size(1080, 1920) hashes the same and
        // only equals tells them apart; for (1, -1) it is 1 ^ -1 = -2.
        assertEquals(1920 ^ 1080, size.hashCode());
        // The height's sign bits must not spill over the width.
        assertEquals(1 ^ -1, new Size(1, -1).hashCode());
    }
}
