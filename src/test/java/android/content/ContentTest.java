/*
 * Checks the binder glue of IAnonymousSyncAdapter: asInterface wraps a binder that offers no local
 * interface in a proxy, and that proxy marshals its one-way calls and replays them on the stub.
 * RemoteSyncAdapter plays such a binder and records each call as a string, so arguments can be
 * checked, nulls included, after they cross the parcel.
 */
package android.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    /** A sync adapter that records its calls and, as a remote binder does, hands out no local interface. */
    @DoNotInstrument
    public static class RemoteSyncAdapter extends IAnonymousSyncAdapter.Stub {
        /**
         * One entry per call that reached the stub, in call order.
         */
        final List<String> calls = new ArrayList<>();

        @Override public void startSync(ISyncContext syncContext, Bundle extras) {
            calls.add("start " + (extras == null ? null : extras.getString("account")));
        }

        @Override public void cancelSync(ISyncContext syncContext) {
            calls.add("cancel " + syncContext);
        }

        /**
         * Returning null here is what makes asInterface build a proxy instead of handing back this
         * object.
         */
        @Override public IInterface queryLocalInterface(String descriptor) {
            return null;
        }
    }

    @Test
    public void aProxyMarshalsOneWayCallsToTheStub() throws Exception {
        RemoteSyncAdapter stub = new RemoteSyncAdapter();
        IAnonymousSyncAdapter proxy = IAnonymousSyncAdapter.Stub.asInterface(stub);
        assertNotSame(stub, proxy);
        assertSame(stub, proxy.asBinder());
        Bundle extras = new Bundle();
        extras.putString("account", "a@b");
        proxy.startSync(null, extras);
        // Null extras must survive marshalling as null and are recorded as "start null"; a null
        // sync context gives "cancel null".
        proxy.startSync(null, null);
        proxy.cancelSync(null);
        assertEquals(List.of("start a@b", "start null", "cancel null"), stub.calls);
    }

    @Test
    public void asInterfaceHandsBackALocalStubItselfAndNullForNull() {
        IAnonymousSyncAdapter.Stub local = new IAnonymousSyncAdapter.Stub() {
            @Override public void startSync(ISyncContext syncContext, Bundle extras) {}
            @Override public void cancelSync(ISyncContext syncContext) {}
        };
        // The anonymous stub keeps the inherited queryLocalInterface, so asInterface returns the
        // stub itself without a proxy.
        assertSame(local, IAnonymousSyncAdapter.Stub.asInterface(local));
        assertNull(IAnonymousSyncAdapter.Stub.asInterface((IBinder) null));
    }
}
