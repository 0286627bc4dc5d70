/*
 * Checks three camera2 helpers: a BinderHolder survives a parcel round trip through its creator
 * closure, a decorator closure carries its data, and UncheckedThrow lets a checked exception leave
 * a method that declares none.
 */
package android.hardware.camera2.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.os.Binder;
import android.os.Parcel;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class Camera2UtilsTest {
    @Test
    public void binderHolderIsReadBackFromAParcel() {
        Binder binder = new Binder();
        Parcel parcel = Parcel.obtain();
        new BinderHolder(binder).writeToParcel(parcel, 0);
        // Rewinds the parcel so the creator reads from where writing began.
        parcel.setDataPosition(0);
        BinderHolderClosure creator = new BinderHolderClosure();
        assertSame(binder, creator.createFromParcel(parcel).getBinder());
        // newArray only sizes an empty array, here to 3.
        assertEquals(3, creator.newArray(3).length);
        parcel.recycle();
    }

    @Test
    public void decoratorClosureHoldsItsInstanceData() {
        assertNotNull(new CameraBinderDecoratorClosure().$$robo$getData());
    }

    @Test
    public void uncheckedThrowRethrowsACheckedExceptionUndeclared() {
        IOException checked = new IOException("no camera");
        try {
            // fail() is reached only if nothing is thrown; the catch must receive the same
            // IOException instance, not a wrapper.
            UncheckedThrow.throwAnyException(checked);
            fail();
        } catch (Exception e) {
            assertSame(checked, e);
        }
    }
}
