/*
 * Checks that running the delegate's third closure hides the scrim view that a
 * KeyguardServiceDelegate builds from a Robolectric application context.
 */
package com.android.internal.policy.impl.keyguard;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import com.android.internal.widget.LockPatternUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class KeyguardTest {
    @Test
    public void hidesTheScrim() {
        Context context = RuntimeEnvironment.application;
        KeyguardServiceDelegate delegate = new KeyguardServiceDelegate(context, new LockPatternUtils(context));
        // The scrim is read from the private mScrim field by reflection, so renaming that field
        // breaks this test only when it runs, not when it compiles.
        View scrim = ReflectionHelpers.getField(delegate, "mScrim");
        // Setting the scrim to VISIBLE first makes the later GONE check prove that the closure
        // changed it.
        scrim.setVisibility(View.VISIBLE);
        new KeyguardServiceDelegateClosure3(delegate).run();
        assertEquals(View.GONE, scrim.getVisibility());
    }
}
