/*
 * Checks two parts of the application context. The first is a set of service fetchers, each of
 * which builds its manager type for the sandbox's base ContextImpl. The second is a Presentation
 * whose context answers window requests with its own window manager and whose display listener
 * reacts only to its own display. RecordingPresentation turns display callbacks into strings, so
 * the listener's filtering can be read from a list, and presentation() supplies one on the default
 * display of a set-up activity.
 */
package android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.hardware.ConsumerIrManager;
import android.hardware.ICameraService;
import android.hardware.camera2.CameraManager;
import android.hardware.display.DisplayManager;
import android.os.UserManager;
import android.print.PrintManager;
import android.view.Display;
import android.view.WindowManagerImpl;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void eachFetcherBuildsItsManagerForTheContext() {
        // The fetchers take the concrete ContextImpl, so the application's base context is cast
        // and passed instead of the application itself.
        ContextImpl impl = (ContextImpl) RuntimeEnvironment.getApplication().getBaseContext();
        // The sandbox has no camera service: register one whose calls answer zero or null.
        ReflectionHelpers.callStaticMethod(ShadowServiceManager.class, "addBinderService",
                ClassParameter.from(String.class, "media.camera"), ClassParameter.from(Class.class, ICameraService.class));
        // Each fetcher is checked only for the type it returns; the camera fetcher depends on the
        // service registered just above.
        assertTrue(new ContextImplClosure().createService(impl) instanceof WallpaperManager);
        assertTrue(new ContextImplClosure10().createService(impl) instanceof ClipboardManager);
        assertTrue(new ContextImplClosure40().createService(impl) instanceof UserManager);
        assertTrue(new ContextImplClosure41().createService(impl) instanceof AppOpsManager);
        assertTrue(new ContextImplClosure42().createService(impl) instanceof CameraManager);
        assertTrue(new ContextImplClosure43().createService(impl) instanceof PrintManager);
        assertTrue(new ContextImplClosure44().createService(impl) instanceof ConsumerIrManager);
        assertTrue(new ContextImplClosure5().createService(impl) instanceof ActivityManager);
    }

    /** Records the display callbacks that the presentation's display listener drives. */
    @DoNotInstrument
    public static class RecordingPresentation extends Presentation {
        /**
         * Display callbacks in arrival order, read by the listener test.
         */
        final List<String> calls = new ArrayList<>();

        public RecordingPresentation(Context outerContext, Display display) {
            super(outerContext, display);
        }

        @Override public void onDisplayRemoved() { calls.add("removed"); }
        @Override public void onDisplayChanged() { calls.add("changed"); }
    }

    /**
     * Builds a fully set-up activity so that it has a window manager and a default display for the
     * presentation.
     */
    private RecordingPresentation presentation() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new RecordingPresentation(activity, activity.getWindowManager().getDefaultDisplay());
    }

    @Test
    public void aPresentationContextAnswersWindowServiceWithItsOwnWindowManager() {
        Context context = presentation().getContext();
        Object windowManager = context.getSystemService(Context.WINDOW_SERVICE);
        assertTrue(windowManager instanceof WindowManagerImpl);
        // The window service answer must be the very instance stored in the context's
        // displayWindowManager field.
        assertSame(ReflectionHelpers.getField(context, "displayWindowManager"), windowManager);
        assertNotNull(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    @Test
    public void theDisplayListenerFollowsOnlyThePresentationsDisplay() {
        RecordingPresentation presentation = presentation();
        // The listener is private, so it is read by reflection and driven directly instead of
        // through DisplayManager.
        DisplayManager.DisplayListener listener = ReflectionHelpers.getField(presentation, "mDisplayListener");
        int id = presentation.getDisplay().getDisplayId();
        // An add event, even for the presentation's own display, and any change or removal on
        // another display id must all be ignored.
        listener.onDisplayAdded(id);
        listener.onDisplayChanged(id + 1);
        listener.onDisplayRemoved(id + 1);
        assertTrue(presentation.calls.isEmpty());
        // Only events for the presentation's own id reach the overrides, in the order they were
        // sent.
        listener.onDisplayChanged(id);
        listener.onDisplayRemoved(id);
        assertEquals(List.of("changed", "removed"), presentation.calls);
    }
}
