/*
 * Implements a cancellation listener that cancels an AsyncTask, with its constructor body and
 * onCancel body kept in private methods that are reached through call sites linked at runtime by
 * Robolectric's InvokeDynamicSupport bootstrap methods. Each public entry point calls a static
 * site method that links its call site once, caches it in a slot of the nested Linkage$ table and
 * invokes its target with invokeExact. The bootstrap handles and private-method handles are linked
 * lazily into their own slots in the same way. A linking failure is cached too, so later calls
 * rethrow the same error instead of retrying.
 */
package android.print;

import android.os.AsyncTask;
import android.os.CancellationSignal;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PrintFileDocumentAdapterWriteFileAsyncTaskClosure implements CancellationSignal.OnCancelListener,
        ShadowedObject {
    /**
     * Filled with whatever the init call site returns; $$robo$init sets it only while it is still
     * null.
     */
    public Object __robo_data__;
    /**
     * Stored by the constructor body; no shown method reads it.
     */
    PrintFileDocumentAdapter adapter;
    /**
     * Stored by the constructor body and cancelled by the onCancel body.
     */
    AsyncTask task;

    private void $$robo$$android_print_PrintFileDocumentAdapter_WriteFileAsyncTask_1$__constructor__(AsyncTask task,
            PrintFileDocumentAdapter adapter) {
        this.task = task;
        this.adapter = adapter;
    }

    private final void $$robo$$android_print_PrintFileDocumentAdapter_WriteFileAsyncTask_1$onCancel() {
        // Passing true lets the task's running thread be interrupted, not just marked cancelled.
        task.cancel(true);
    }

    /**
     * Calls the constructor body directly, skipping the call site.
     */
    private void __constructor__(AsyncTask task, PrintFileDocumentAdapter adapter) {
        $$robo$$android_print_PrintFileDocumentAdapter_WriteFileAsyncTask_1$__constructor__(task, adapter);
    }

    /**
     * $$robo$init runs before siteConstructor, so __robo_data__ is set before the dispatched
     * constructor body stores task and adapter.
     */
    public PrintFileDocumentAdapterWriteFileAsyncTaskClosure(AsyncTask task,
            PrintFileDocumentAdapter adapter) {
        $$robo$init();
        siteConstructor(this, task, adapter);
    }

    @Override
    public void onCancel() {
        siteOnCancel(this);
    }

    public PrintFileDocumentAdapterWriteFileAsyncTaskClosure() {
        // Only the robo data is initialised here, and task and adapter keep their default values.
        $$robo$init();
    }

    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = siteInit(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links slot 0 on first use and then reuses it. A LinkageError thrown while fetching the
     * bootstrap or target handle is caught here and cached in slot 0 as well.
     */
    private static void siteConstructor(PrintFileDocumentAdapterWriteFileAsyncTaskClosure self,
            AsyncTask task, PrintFileDocumentAdapter adapter) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
                                constructorHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, task, adapter);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the handle to InvokeDynamicSupport.bootstrap, which both siteConstructor and
     * siteOnCancel share.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // The reflective exception is turned into the matching LinkageError, so
                // Linkage$.get can throw it unchecked.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The leading Lookup, String and MethodType match the lookup, name and type passed to
        // Linkage$.site, and the trailing MethodHandle is the private-method target.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {PrintFileDocumentAdapterWriteFileAsyncTaskClosure.class,
                AsyncTask.class, PrintFileDocumentAdapter.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as the special caller gives a non-virtual handle to the private
     * method and adds the receiver as a first parameter. For example, (AsyncTask,
     * PrintFileDocumentAdapter)void becomes (Closure, AsyncTask, PrintFileDocumentAdapter)void,
     * the same as constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(PrintFileDocumentAdapterWriteFileAsyncTaskClosure.class,
                        "$$robo$$android_print_PrintFileDocumentAdapter_WriteFileAsyncTask_1$__constructor__",
                        constructorTargetType(), PrintFileDocumentAdapterWriteFileAsyncTaskClosure.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorTargetType() {
        Class<?>[] parameters = {AsyncTask.class, PrintFileDocumentAdapter.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Works like siteConstructor, but for slots 3 and 4 and the receiver-only onCancel type.
     */
    private static void siteOnCancel(PrintFileDocumentAdapterWriteFileAsyncTaskClosure self) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "onCancel", onCancelType(),
                                onCancelHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType onCancelType() {
        Class<?>[] parameters = {PrintFileDocumentAdapterWriteFileAsyncTaskClosure.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle onCancelHandle() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(PrintFileDocumentAdapterWriteFileAsyncTaskClosure.class,
                        "$$robo$$android_print_PrintFileDocumentAdapter_WriteFileAsyncTask_1$onCancel",
                        noArgVoidType(), PrintFileDocumentAdapterWriteFileAsyncTaskClosure.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgVoidType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Unlike the other sites, this one uses bootstrapInit and passes no target handle, only the
     * lookup, name and type.
     */
    private static Object siteInit(PrintFileDocumentAdapterWriteFileAsyncTaskClosure self) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            // The (Object) cast makes the call's return type match initType's Object return type,
            // which invokeExact requires.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                initBootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class<?>[] parameters = {PrintFileDocumentAdapterWriteFileAsyncTaskClosure.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /** Per-slot cache of a linked call site or method handle, or of the error raised while linking it. */
    private static final class Linkage$ {
        /**
         * Slots: 0 is the constructor site, 1 the bootstrap handle, 2 the constructor handle, 3
         * the onCancel site, 4 the onCancel handle, 5 the init site and 6 the init bootstrap
         * handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // Only the first writer's entry is kept. Threads racing to link the same slot all get
            // back that stored entry, even if they built their own.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on every call, so a slot that failed once stays failed.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the expected MethodType. A returned call site whose target has a
         * different type is rejected, and any non-Error throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least a Lookup as its first parameter and one more
                // argument. Its result is then passed through an identity handle typed by
                // arguments[2], which converts it to that class.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is. Otherwise, for example, a
            // NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
            // message and with the exception itself as its cause.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /** Rethrows any throwable unchecked. */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
