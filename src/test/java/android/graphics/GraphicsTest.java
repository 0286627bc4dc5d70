/*
 * Checks that finalizing a DashPathEffect passes its native instance to PathEffect's native
 * destructor, which the shadow named in @Config replaces with a recorder.
 */
package android.graphics;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GraphicsTest.ShadowReleasedPathEffect.class)
public class GraphicsTest {
    /** Records each native instance that PathEffect hands to its destructor. */
    @Implements(PathEffect.class)
    public static class ShadowReleasedPathEffect {
        /**
         * The list is static, so it collects across every finalize in the run; the test therefore
         * checks only that it contains the value.
         */
        static final List<Integer> released = new ArrayList<>();

        @Implementation
        protected static void nativeDestructor(int nativeInstance) {
            released.add(nativeInstance);
        }
    }

    @Test
    public void finalizingADashPathEffectReleasesItsNativeInstance() throws Throwable {
        DashPathEffect effect = new DashPathEffect(new float[] {10f, 5f}, 0f);
        // A known handle replaces whatever the constructor stored, so the recorded value can be
        // matched.
        effect.native_instance = 42;
        effect.finalize();
        assertTrue(ShadowReleasedPathEffect.released.contains(42));
    }
}
