/*
 * Drives a CameraDevice through its callback object and the closures it posts. The tests check
 * that capture events reach the listener given with the request, and that state and error events
 * reach the device listener only while the device is open. setUp connects the device to a dynamic
 * proxy as its remote end, so every int-returning remote call answers REQUEST_ID, and then submits
 * one capture; the tests report events under that id. Reports are posted to the main-looper
 * handler, so a test must idle the looper before it reads the recorders, and a test that closes
 * the device first sees what a closed device drops.
 */
package android.hardware.camera2.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CameraDevice.CaptureListener;
import android.hardware.camera2.CameraDevice.StateListener;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.ICameraDeviceUser;
import android.os.Handler;
import android.os.Looper;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowLooper;
import sun.misc.Unsafe;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class Camera2ImplTest {
    /**
     * The request id the remote proxy hands back for the capture, and the id the tests report
     * events under.
     */
    private static final int REQUEST_ID = 7;

    static class States extends StateListener {
        final List<String> calls = new ArrayList<>();
        @Override public void onOpened(android.hardware.camera2.CameraDevice d) { calls.add("opened"); }
        @Override public void onUnconfigured(android.hardware.camera2.CameraDevice d) { calls.add("unconfigured"); }
        @Override public void onActive(android.hardware.camera2.CameraDevice d) { calls.add("active"); }
        @Override public void onBusy(android.hardware.camera2.CameraDevice d) { calls.add("busy"); }
        @Override public void onClosed(android.hardware.camera2.CameraDevice d) { calls.add("closed"); }
        @Override public void onIdle(android.hardware.camera2.CameraDevice d) { calls.add("idle"); }
        @Override public void onDisconnected(android.hardware.camera2.CameraDevice d) { calls.add("disconnected"); }
        @Override public void onError(android.hardware.camera2.CameraDevice d, int error) { calls.add("error " + error); }
    }

    static class Captures extends CaptureListener {
        /**
         * A flat record: a start adds three entries (text, device, request) and a completion adds
         * four (text, device, request, result).
         */
        final List<Object> calls = new ArrayList<>();
        @Override public void onCaptureStarted(android.hardware.camera2.CameraDevice d, CaptureRequest r, long timestamp) {
            calls.addAll(Arrays.asList("started " + timestamp, d, r));
        }
        @Override public void onCaptureCompleted(android.hardware.camera2.CameraDevice d, CaptureRequest r, CaptureResult result) {
            calls.addAll(Arrays.asList("completed", d, r, result));
        }
    }

    private final States states = new States();
    private final Captures captures = new Captures();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraDevice device;
    private CaptureRequest request;

    // Requests and metadata hold native memory the sandbox can't give, so the test uses bare instances.
    private static <T> T allocate(Class<T> type) throws Exception {
        // allocateInstance creates the object without running any constructor, so all its fields
        // keep default values.
        Field field = Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        return type.cast(((Unsafe) field.get(null)).allocateInstance(type));
    }

    @Before
    public void setUp() throws Exception {
        // Callbacks for both the device listener and the capture listener are posted to this
        // main-looper handler.
        device = new CameraDevice("0", states, handler);
        // Methods that return int get REQUEST_ID and every other call gets null, which also covers
        // void calls.
        device.setRemoteDevice((ICameraDeviceUser) Proxy.newProxyInstance(ICameraDeviceUser.class.getClassLoader(),
            new Class<?>[] {ICameraDeviceUser.class}, (proxy, method, args) -> method.getReturnType() == int.class ? REQUEST_ID : null));
        // Runs what the device posted while it was being connected, then clears the record so each
        // test sees only its own state calls.
        ShadowLooper.idleMainLooper();
        states.calls.clear();
        request = allocate(CaptureRequest.class);
        // Submitting the capture ties REQUEST_ID to this request and its listener, which is how
        // the later callbacks find them.
        device.capture(request, captures, handler);
    }

    @Test
    public void captureStartAndCompletionReachTheRequestsListener() throws Exception {
        device.getCallbacks().onCaptureStarted(REQUEST_ID, 42L);
        device.getCallbacks().onResultReceived(REQUEST_ID, allocate(CameraMetadataNative.class));
        // Both reports wait in the queue until the looper runs; 3 entries from the start plus 4
        // from the completion make 7.
        ShadowLooper.idleMainLooper();
        assertEquals(7, captures.calls.size());
        assertEquals("started 42", captures.calls.get(0));
        assertSame(device, captures.calls.get(1));
        assertSame(request, captures.calls.get(2));
        assertEquals("completed", captures.calls.get(3));
        assertSame(device, captures.calls.get(4));
        assertSame(request, captures.calls.get(5));
        assertTrue(captures.calls.get(6) instanceof CaptureResult);
    }

    @Test
    public void captureReportsQueuedBeforeCloseAreDropped() throws Exception {
        device.getCallbacks().onCaptureStarted(REQUEST_ID, 42L);
        device.getCallbacks().onResultReceived(REQUEST_ID, allocate(CameraMetadataNative.class));
        // Closing before the looper runs must turn the reports that are already posted into
        // no-ops.
        device.close();
        ShadowLooper.idleMainLooper();
        assertEquals(0, captures.calls.size());
    }

    @Test
    public void anErrorCodeReachesTheDeviceListener() {
        // The closure carries the error code 3 straight to onError, recorded as "error 3".
        new CameraDeviceCameraDeviceCallbacksClosure(device.getCallbacks(), 3).run();
        assertEquals(Arrays.asList("error 3"), states.calls);
    }

    @Test
    public void eachStateClosureCallsItsListenerMethod() {
        // The closures, in the order stateClosures lists them, map in turn to opened through
        // disconnected.
        for (Runnable r : stateClosures()) r.run();
        assertEquals(Arrays.asList("opened", "unconfigured", "active", "busy", "closed", "idle", "disconnected"), states.calls);
    }

    @Test
    public void aClosedDeviceGetsNoStateOrErrorReport() {
        // With the device closed, none of the seven state closures and not the error closure
        // report anything.
        device.close();
        for (Runnable r : stateClosures()) r.run();
        new CameraDeviceCameraDeviceCallbacksClosure(device.getCallbacks(), 3).run();
        assertEquals(Arrays.asList(), states.calls);
    }

    /**
     * One of each state closure over the current device, in the order the state test's expected
     * list names them.
     */
    private List<Runnable> stateClosures() {
        return Arrays.asList(new CameraDeviceClosure(device), new CameraDeviceClosure2(device), new CameraDeviceClosure3(device),
            new CameraDeviceClosure4(device), new CameraDeviceClosure5(device), new CameraDeviceClosure6(device), new CameraDeviceClosure7(device));
    }
}
