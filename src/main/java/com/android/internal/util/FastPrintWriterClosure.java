/*
 * Acts as a java.io.Writer whose close, flush and three-argument write each run through a call
 * site linked on first use by Robolectric's InvokeDynamicSupport.bootstrap. Each site gets a
 * direct handle to the matching private $$robo$$ body as its extra argument. Those bodies write
 * nothing: close throws UnsupportedOperationException, and flush and write call the public close,
 * so they re-enter the close call site. Construction fills __robo_data__ through an init site
 * before the constructor site runs. Linked sites, handles and link failures share one static
 * Linkage.cells array of eleven slots, each filled at most once.
 */
package com.android.internal.util;

import com.google.errorprone.annotations.DoNotMock;

import java.io.IOException;
import java.io.Writer;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class FastPrintWriterClosure extends Writer implements ShadowedObject {
    /**
     * Holds what the init call site returned; filled once while null by $$robo$init and returned
     * by $$robo$getData.
     */
    public Object __robo_data__;

    private void $$robo$$com_android_internal_util_FastPrintWriter_1$__constructor__() {
    }

    /**
     * The flush and write bodies both call close, so when all three sites lead to these bodies,
     * any use of the writer ends in this exception.
     */
    private final void $$robo$$com_android_internal_util_FastPrintWriter_1$close() throws IOException {
        throw new UnsupportedOperationException("Shouldn't be here");
    }

    private final void $$robo$$com_android_internal_util_FastPrintWriter_1$flush() throws IOException {
        // Calls the public close, not the private body, so control passes through the close call
        // site in cell 3 again.
        close();
    }

    private final void $$robo$$com_android_internal_util_FastPrintWriter_1$write(char[] buf, int offset, int count)
            throws IOException {
        // Ignores buf, offset and count and, like flush, hands off to the public close.
        close();
    }

    private void __constructor__() {
        $$robo$$com_android_internal_util_FastPrintWriter_1$__constructor__();
    }

    /**
     * The init site must fill __robo_data__ before the constructor site's target runs.
     */
    public FastPrintWriterClosure() {
        $$robo$init();
        invokeConstructor(this);
    }

    @Override
    public void close() throws IOException {
        invokeClose(this);
    }

    @Override
    public void flush() throws IOException {
        invokeFlush(this);
    }

    @Override
    public void write(char[] buf, int offset, int count) throws IOException {
        // java.io.Writer's other write and append methods funnel into this three-argument form, so
        // they all reach the write call site in cell 7.
        invokeWrite(this, buf, offset, count);
    }

    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links cell 0 from bootstrapHandle and constructorHandle on first use. A LinkageError from
     * either, including one kept in their own cells, is stored in cell 0 too, so the failure
     * repeats on every later construction.
     */
    private static void invokeConstructor(FastPrintWriterClosure receiver) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", receiverType(),
                        constructorHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the call type (FastPrintWriterClosure)void, which Linkage.site has
        // already matched against receiverType.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into cell 1; the constructor, close, flush and
     * write sites all share it.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * One type serves the constructor, close and flush sites, because findSpecial prepends the
     * receiver to noArgumentsType and yields exactly (FastPrintWriterClosure)void.
     */
    private static MethodType receiverType() {
        Class<?>[] parameters = {FastPrintWriterClosure.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as special caller gives a direct, non-virtual handle to the
     * private body; it is kept in cell 2, and a failed lookup is kept there as a LinkageError.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(FastPrintWriterClosure.class,
                        "$$robo$$com_android_internal_util_FastPrintWriter_1$__constructor__", noArgumentsType(),
                        FastPrintWriterClosure.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgumentsType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Links cell 3 from bootstrapHandle and closeHandle (cell 4). The flush and write bodies also
     * land here through the public close.
     */
    private static void invokeClose(FastPrintWriterClosure receiver) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "close", receiverType(),
                        closeHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle closeHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(FastPrintWriterClosure.class,
                        "$$robo$$com_android_internal_util_FastPrintWriter_1$close", noArgumentsType(),
                        FastPrintWriterClosure.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Links cell 5 from bootstrapHandle and flushHandle (cell 6), with the same receiver-only
     * shape as invokeClose.
     */
    private static void invokeFlush(FastPrintWriterClosure receiver) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "flush", receiverType(),
                        flushHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle flushHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(FastPrintWriterClosure.class,
                        "$$robo$$com_android_internal_util_FastPrintWriter_1$flush", noArgumentsType(),
                        FastPrintWriterClosure.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Links cell 7 from writeHandle (cell 8). invokeExact forwards receiver, buf, offset and count
     * unchanged, so their static types must be exactly those in writeSiteType.
     */
    private static void invokeWrite(FastPrintWriterClosure receiver, char[] buf, int offset, int count) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "write", writeSiteType(),
                        writeHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, buf, offset, count);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * writeType with the receiver prepended, which is the form findSpecial gives the write handle,
     * so the exact type check in Linkage.site passes.
     */
    private static MethodType writeSiteType() {
        Class<?>[] parameters = {FastPrintWriterClosure.class, char[].class, int.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle writeHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup()
                        .findSpecial(FastPrintWriterClosure.class,
                        "$$robo$$com_android_internal_util_FastPrintWriter_1$write", writeType(),
                        FastPrintWriterClosure.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType writeType() {
        Class<?>[] parameters = {char[].class, int.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Links cell 9 from bootstrapInit (cell 10), passing only a lookup, the name and initType; the
     * (Object) cast below keeps the invokeExact call type at (FastPrintWriterClosure)Object.
     */
    private static Object invokeInit(FastPrintWriterClosure receiver) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(10, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Unlike bootstrapType, it has no trailing MethodHandle, since the init bootstrap gets no
     * direct handle.
     */
    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class<?>[] parameters = {FastPrintWriterClosure.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /** Lazily linked call sites and handles, one cell each; a failed link is kept and rethrown. */
    private static final class Linkage {
        /**
         * Eleven cells: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 close site, 4
         * close handle, 5 flush site, 6 flush handle, 7 write site, 8 write handle, 9 init site,
         * 10 bootstrapInit.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first store into a cell sticks; a thread that loses the race reads back and
         * returns the winner, so concurrent first calls agree on one site or one error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A kept error is thrown again on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * In the calls shown, argument 2 is always the expected MethodType, and the target must
         * match it exactly for the invokeExact calls to work. Errors propagate unchanged; other
         * throwables, including the ClassCastException and WrongMethodTypeException thrown here,
         * are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... bootstrapArguments) {
            try {
                Object value = bootstrap.invokeWithArguments(bootstrapArguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(bootstrapArguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a Lookup as the bootstrap's first parameter and at least two parameters, then
         * feeds its result through an identity handle of the class in argument 2, which converts
         * or rejects it.
         */
        static Object constant(MethodHandle bootstrap, Object... bootstrapArguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) bootstrapArguments[2])
                        .invoke(bootstrap.invokeWithArguments(bootstrapArguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective lookup failure into the LinkageError of the same kind. For example, a
         * NoSuchMethodException without a cause becomes a NoSuchMethodError with the same message
         * and that exception as its cause; a LinkageError cause is returned directly.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError rethrow = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                rethrow = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                rethrow = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                rethrow = new NoSuchFieldError(e.getMessage());
            }
            rethrow.initCause(e.getCause() == null ? e : e.getCause());
            return rethrow;
        }

        /** Rethrows any throwable without declaring it. */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Erasure makes the cast a no-op, so t is thrown unchanged, and with T inferred as
            // RuntimeException the callers need no throws clause.
            throw (T) t;
        }
    }
}
