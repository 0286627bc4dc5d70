/*
 * Routes the public constructor and the static signalBlockedThreads method through dynamic call
 * sites built by Robolectric's InvokeDynamicSupport bootstrap methods, rather than running their
 * empty private bodies directly. Each entry point first resolves a bootstrap handle and a target
 * handle, passes them to Linkage.site to obtain a CallSite, then calls the site's target with
 * invokeExact. Resolved handles, call sites and any linkage errors are cached in the shared
 * Linkage.cells array, one slot per item, so lookup happens once per slot. Construction runs
 * $$robo$init before the constructor call site, so __robo_data__ is already filled when that site
 * runs.
 */
package libcore.io;

import com.google.errorprone.annotations.DoNotMock;

import java.io.FileDescriptor;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements ShadowedObject, exposing per-instance data through $$robo$getData; the annotation
 * tells Error Prone users not to mock this type.
 */
@DoNotMock(
    "This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow"
        + " for it.")
public class AsynchronousCloseMonitor implements ShadowedObject {
    /**
     * Holds the object returned by the init call site; stays null until $$robo$init runs and is
     * then set at most once per instance.
     */
    public Object __robo_data__;
    /**
     * Forwards to the prefixed empty body, which is the method the constructor handle in slot 2
     * points at.
     */
    private void __constructor__() {
        this.$$robo$$libcore_io_AsynchronousCloseMonitor$__constructor__();
    }

    private void $$robo$$libcore_io_AsynchronousCloseMonitor$__constructor__() {
    }

    /**
     * Order matters here: init fills __robo_data__ first, then the constructor call site runs with
     * the now-initialized instance.
     */
    public AsynchronousCloseMonitor() {
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * The empty private body below is reached only through the call site in slot 3, whose target
     * is resolved from the handle in slot 5.
     */
    public static void signalBlockedThreads(FileDescriptor fd) {
        invokeSignalBlockedThreads(fd);
    }

    private static final void $$robo$$libcore_io_AsynchronousCloseMonitor$signalBlockedThreads(
            FileDescriptor fd) {}
    /**
     * The null check makes repeated calls harmless: a second call keeps the first value instead of
     * asking the init call site again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Holds either a resolved value or the LinkageError raised while resolving it, so a failed
     * lookup is remembered and rethrown instead of retried.
     */
    private static final class Linkage {
        /**
         * Slot use in this class: 0 constructor site, 1 bootstrap, 2 constructor body, 3 signal
         * site, 4 bootstrapStatic, 5 signal body, 6 init site, 7 bootstrapInit.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * When two threads race to fill a slot, compareAndSet lets only the first Linkage land;
         * both then read back and return that same stored entry.
         */
        static Linkage keep(int wsi, Object value, LinkageError error) {
            cells.compareAndSet(wsi, null, new Linkage(value, error));
            return cells.get(wsi);
        }

        /**
         * Throws the cached error on every call once a slot holds a failure, so callers see the
         * same LinkageError each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        // The expected MethodType of the call site is passed at position 2.
        static Object site(final MethodHandle parent, Object... info) {
            // Calls the bootstrap with info, which holds the lookup, the name, the expected
            // MethodType and any extra handle, in that order.
            try {
                final Object r = parent.invokeWithArguments(info);
                if (!(r instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Checking the target type against info[2] guarantees the later invokeExact call
                // matches exactly; a mismatch becomes WrongMethodTypeException, then
                // BootstrapMethodError.
                if (!((CallSite) r).getTarget().type().equals(info[2])) {
                    throw new WrongMethodTypeException();
                }
                return r;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap taking a Lookup first and at least two parameters, then passes its
         * result through an identity handle for the class at info[2], which casts it to that type.
         */
        static Object constant(final MethodHandle parent, Object... info) {
            try {
                if (parent.type().parameterCount() < 2 || parent.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) info[2]).invoke(parent.invokeWithArguments(info));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError; for example
         * NoSuchMethodException becomes NoSuchMethodError with the same message.
         */
        static LinkageError failure(final ReflectiveOperationException cause) {
            // If the reflective exception already wraps a LinkageError, that inner error is
            // returned unchanged and no new error is made.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            // IncompatibleClassChangeError is the fallback for any ReflectiveOperationException
            // not matched by the three checks below.
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // Keeps the deepest useful cause: the wrapped cause when present, otherwise the
            // reflective exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Because T is erased, the cast does nothing at run time, so any Throwable, checked ones
         * included, is rethrown unwrapped; the RuntimeException return type only lets callers
         * write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap, the four-argument bootstrap used for the
     * constructor call site, and caches it in slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        // A slot that is already filled skips lookup completely, whether it holds a handle or an
        // error.
        Linkage cs = Linkage.cells.get(1);
        if (cs == null) {
            try {
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                cs = Linkage.keep(
                                1,
                                lookup.findStatic(
                                        InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                                null);
            } catch (final ReflectiveOperationException e) {
                cs = Linkage.keep(1, null, Linkage.failure(e));
            } catch (final LinkageError e) {
                cs = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) cs.get();
    }

    /**
     * Bootstrap signature: Lookup, name, expected MethodType and target MethodHandle, returning a
     * CallSite.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(
                CallSite.class,
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                MethodHandle.class);
    }

    /* Constructor bootstrapping */

    private static MethodType constructorType() {
        // Instance-style type that takes the receiver as its one argument; Linkage.site compares
        // the constructor site's target against this.
        return MethodType.methodType(void.class, AsynchronousCloseMonitor.class);
    }

    /**
     * Matches the no-argument, void private body; findSpecial then adds the receiver as the
     * leading parameter.
     */
    private static MethodType constructorBodyType() {
        return MethodType.methodType(void.class);
    }

    /**
     * findSpecial with this class as special caller binds exactly the private body, without
     * virtual dispatch, and caches it in slot 2.
     */
    private static MethodHandle constructorHandle() {
        Linkage cs = Linkage.cells.get(2);
        if (cs == null) {
            try {
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                cs = Linkage.keep(
                                2,
                                lookup.findSpecial(
                                        AsynchronousCloseMonitor.class,
                                        "$$robo$$libcore_io_AsynchronousCloseMonitor$__constructor__",
                                        constructorBodyType(),
                                        AsynchronousCloseMonitor.class),
                                null);
            } catch (final ReflectiveOperationException e) {
                cs = Linkage.keep(2, null, Linkage.failure(e));
            } catch (final LinkageError e) {
                cs = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) cs.get();
    }

    /**
     * Links slot 0 on first use; a LinkageError from bootstrapping is stored too, so later
     * constructions fail the same way.
     */
    private static void invokeConstructor(AsynchronousCloseMonitor instance) {
        Linkage cs = Linkage.cells.get(0);
        if (cs == null) {
            try {
                cs = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (final LinkageError e) {
                cs = Linkage.keep(0, null, e);
            }
        }
        // invokeExact is safe from type mismatch because site already checked the target type is
        // (AsynchronousCloseMonitor)void.
        try {
            ((CallSite) cs.get()).getTarget().invokeExact(instance);
        } catch (final Throwable t) {
            // Linkage.pass rethrows whatever the target throws without wrapping it.
            throw Linkage.pass(t);
        }
    }

    /**
     * Same pattern as bootstrapHandle, but resolves bootstrapStatic for static methods and uses
     * slot 4.
     */
    private static MethodHandle bootstrapStaticHandle() {
        Linkage cs = Linkage.cells.get(4);
        if (cs == null) {
            try {
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                cs = Linkage.keep(
                                4,
                                lookup.findStatic(
                                        InvokeDynamicSupport.class, "bootstrapStatic", bootstrapType()),
                                null);
            } catch (final ReflectiveOperationException e) {
                cs = Linkage.keep(4, null, Linkage.failure(e));
            } catch (final LinkageError e) {
                cs = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) cs.get();
    }

    /**
     * Shared by the static target lookup and the call site's expected type: FileDescriptor in,
     * void out.
     */
    private static MethodType fileDescriptorVoidType() {
        return MethodType.methodType(void.class, FileDescriptor.class);
    }

    /**
     * Caches in slot 5 a handle to the empty private static body, which is the target passed to
     * bootstrapStatic.
     */
    private static MethodHandle signalBlockedThreadsHandle() {
        Linkage cs = Linkage.cells.get(5);
        if (cs == null) {
            try {
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                cs = Linkage.keep(
                                5,
                                lookup.findStatic(
                                        AsynchronousCloseMonitor.class,
                                        "$$robo$$libcore_io_AsynchronousCloseMonitor$signalBlockedThreads",
                                        fileDescriptorVoidType()),
                                null);
            } catch (final ReflectiveOperationException e) {
                cs = Linkage.keep(5, null, Linkage.failure(e));
            } catch (final LinkageError e) {
                cs = Linkage.keep(5, null, e);
            }
        }
        return (MethodHandle) cs.get();
    }

    /**
     * Builds and caches the slot 3 call site on first use, then calls its target with fd.
     */
    private static void invokeSignalBlockedThreads(FileDescriptor fd) {
        Linkage cs = Linkage.cells.get(3);
        if (cs == null) {
            try {
                cs = Linkage.keep(3, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "signalBlockedThreads", fileDescriptorVoidType(), signalBlockedThreadsHandle()), null);
            } catch (final LinkageError e) {
                cs = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) cs.get()).getTarget().invokeExact(fd);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * bootstrapInit takes three arguments, with no target handle, and is cached in slot 7.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage cs = Linkage.cells.get(7);
        if (cs == null) {
            try {
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                cs = Linkage.keep(
                                7,
                                lookup.findStatic(
                                        InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
                                null);
            } catch (final ReflectiveOperationException e) {
                cs = Linkage.keep(7, null, Linkage.failure(e));
            } catch (final LinkageError e) {
                cs = Linkage.keep(7, null, e);
            }
        }
        return (MethodHandle) cs.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(
                CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /* Initialization */

    private static MethodType initType() {
        // Init site type: takes the instance and returns the object stored in __robo_data__.
        return MethodType.methodType(Object.class, AsynchronousCloseMonitor.class);
    }

    /**
     * Fills slot 6 lazily; the call site's target result becomes the instance's __robo_data__.
     */
    private static Object invokeInit(AsynchronousCloseMonitor instance) {
        Linkage cs = Linkage.cells.get(6);
        if (cs == null) {
            try {
                cs = Linkage.keep(6, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (final LinkageError e) {
                cs = Linkage.keep(6, null, e);
            }
        }
        try {
            return (Object) ((CallSite) cs.get()).getTarget().invokeExact(instance);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }
}
