/*
 * Covers three parts of the print framework: a PrintJobId parcel round trip, the cancel listener
 * that ties a CancellationSignal to an AsyncTask, and PrintManager's handler delivering job state
 * changes to listeners. The last test fakes IPrintManager with a dynamic proxy that records the
 * object the manager registers for its listener. It then feeds that object back in handler
 * messages to see whether a removed listener still receives events.
 */
package android.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.Parcel;
import com.android.internal.os.SomeArgs;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class PrintTest {

    @Test
    public void aPrintJobIdComesBackFromTheParcelItWrote() {
        PrintJobId id = new PrintJobId();
        Parcel parcel = Parcel.obtain();
        id.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Only equality has to survive: the fresh id must equal the copy read back.
        assertEquals(id, new PrintJobIdClosure().createFromParcel(parcel));
    }

    @Test
    public void cancellingTheSignalCancelsTheWriteTask() {
        // This task is never executed, so only its cancelled flag matters.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override protected Void doInBackground(Void... params) { return null; }
        };
        CancellationSignal signal = new CancellationSignal();
        // The listener is set before cancel, so cancel runs it at once and the assert can follow
        // directly.
        signal.setOnCancelListener(new PrintFileDocumentAdapterWriteFileAsyncTaskClosure(task, null));
        signal.cancel();
        assertTrue(task.isCancelled());
    }

    @Test
    public void aStateChangeReachesTheListenerUntilItIsRemoved() {
        List<Object> wrappers = new ArrayList<>();
        // Every proxied call returns null. Only addPrintJobStateChangeListener is recorded,
        // keeping its first argument, the object the manager registers for the listener.
        IPrintManager service = (IPrintManager) Proxy.newProxyInstance(IPrintManager.class.getClassLoader(), new Class<?>[] {IPrintManager.class}, (proxy, method, args) -> {
            if (method.getName().equals("addPrintJobStateChangeListener")) wrappers.add(args[0]);
            return null;
        });
        Context context = RuntimeEnvironment.getApplication();
        // The proxy serves as the service, so registration lands in the recording handler above.
        PrintManager manager = new PrintManager(context, service, 0, 0);
        List<PrintJobId> seen = new ArrayList<>();
        PrintManager.PrintJobStateChangeListener listener = seen::add;
        manager.addPrintJobStateChangeListener(listener);
        // A handler on the main looper, whose messages are handled directly here instead of being
        // posted.
        PrintManagerClosure handler = new PrintManagerClosure(manager, Looper.getMainLooper(), null, false);
        PrintJobId first = new PrintJobId();
        // Message 1 carries the registered object as arg1 and the job id as arg2; the listener is
        // expected to receive that id.
        handler.handleMessage(handler.obtainMessage(1, args(wrappers.get(0), first)));
        assertEquals(List.of(first), seen);
        manager.removePrintJobStateChangeListener(listener);
        // After removal, the same registered object is sent a new id, and the seen list must still
        // hold only the first id.
        handler.handleMessage(handler.obtainMessage(1, args(wrappers.get(0), new PrintJobId())));
        assertEquals(List.of(first), seen);
    }

    /**
     * Packs the registered object and the id into pooled SomeArgs as arg1 and arg2, the slots the
     * handler message carries.
     */
    private static SomeArgs args(Object wrapper, PrintJobId id) {
        SomeArgs args = SomeArgs.obtain();
        args.arg1 = wrapper;
        args.arg2 = id;
        return args;
    }
}
