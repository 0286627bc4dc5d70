/*
 * Frame callback that, on each frame, marks its view root's whole surface dirty, schedules a
 * traversal and, while render profiling is on, posts the root's render profiler for the next
 * frame. The constructor body and doFrame do not run directly: each entry point calls a static
 * dispatcher that links an invokedynamic call site once through a bootstrap method from
 * InvokeDynamicSupport and then invokes the site's target with the instance. Every object first
 * gets its instance data from a separate init site. The nested Linkage class caches each linked
 * site, handle or linkage error in a fixed cell, so a failed link rethrows the same error on every
 * later call.
 */
package android.view;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ViewRootImplClosure3 implements Choreographer.FrameCallback, ShadowedObject {

    /**
     * Instance data from initSite, null until $$robo$init runs and read back through
     * $$robo$getData.
     */
    public java.lang.Object __robo_data__;
    /**
     * Assigned only by the dispatched constructor body, so it stays null for objects built with
     * the no-arg constructor.
     */
    ViewRootImpl rootImpl;

    public ViewRootImplClosure3(ViewRootImpl impl) {
        // Instance data must exist before the constructor body is dispatched, so init runs first.
        $$robo$init();
        constructorSite(this, impl);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
	// The frame goes through the doFrame call site, whose target is whatever handle the bootstrap
	// returned for the private body below.
	doFrameSite(this, frameTimeNanos);
    }

    private void $$robo$$android_view_ViewRootImpl_3$__constructor__(ViewRootImpl impl) {
        rootImpl = impl;
    }

    private final void $$robo$$android_view_ViewRootImpl_3$doFrame(long frameTimeNanos) {
        // Covers the full root size, e.g. a 1080 by 1920 root gets the rect (0, 0, 1080, 1920), so
        // the next traversal redraws everything.
        rootImpl.mDirty.set(0, 0, rootImpl.mWidth, rootImpl.mHeight);
        rootImpl.scheduleTraversals();
        // Both fields are read by name through ReflectionHelpers; while the flag is true the
        // profiler is re-posted each frame, keeping profiling going frame after frame.
        if ((boolean) org.robolectric.util.ReflectionHelpers.getField(rootImpl, "mRenderProfilingEnabled")) {
            rootImpl.mChoreographer.postFrameCallback((Choreographer.FrameCallback) org.robolectric.util.ReflectionHelpers.getField(rootImpl, "mRenderProfiler"));
        }
    }

    private void __constructor__(ViewRootImpl impl) {
        $$robo$$android_view_ViewRootImpl_3$__constructor__(impl);
    }

    public ViewRootImplClosure3() {
        $$robo$init();
    }

    /**
     * The null check makes init idempotent: a second call keeps the existing data and does not
     * reach the init site again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Dispatches the constructor body through an invokedynamic call site.
    private static void constructorSite(ViewRootImplClosure3 $robo$self, ViewRootImpl impl) {
        // Cell 0 holds the linked constructor site. Racing threads may each run the bootstrap, but
        // keep stores only the first result, so every caller ends up with the same site.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The arguments match bootstrapType's four parameters; args[2], the constructor
                // type, is what site checks the returned target against.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError $robo$error) {
                // A failed link is cached as an error, so later constructions rethrow it instead
                // of relinking.
                linked = Linkage.keep(0, null, $robo$error);
            }
        }
        // invokeExact needs the static argument types (ViewRootImplClosure3, ViewRootImpl)
        // returning void to equal the target type, which site already verified.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact($robo$self, impl);
        } catch (Throwable $robo$throwable) {
            // Whatever the target throws, checked or not, propagates unchanged.
            throw Linkage.pass($robo$throwable);
        }
    }

    /**
     * Cell 1 caches the handle to InvokeDynamicSupport.bootstrap, shared by the constructor and
     * doFrame sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException $robo$reflectiveException) {
                // failure turns the reflective exception into a LinkageError, e.g.
                // NoSuchMethodException becomes NoSuchMethodError.
                linked = Linkage.keep(1, null, Linkage.failure($robo$reflectiveException));
            } catch (LinkageError $robo$error) {
                linked = Linkage.keep(1, null, $robo$error);
            }
        }
        // get rethrows the cached error when the lookup failed.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class);
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, ViewRootImplClosure3.class, ViewRootImpl.class);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as caller binds straight to the private body and
                // prepends the receiver, giving (ViewRootImplClosure3, ViewRootImpl) returning
                // void.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ViewRootImplClosure3.class, "$$robo$$android_view_ViewRootImpl_3$__constructor__", constructorTargetType(), ViewRootImplClosure3.class), null);
            } catch (ReflectiveOperationException $robo$reflectiveException) {
                linked = Linkage.keep(2, null, Linkage.failure($robo$reflectiveException));
            } catch (LinkageError $robo$error) {
                linked = Linkage.keep(2, null, $robo$error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorTargetType() {
        // The receiver is left out here because findSpecial adds it.
        return MethodType.methodType(void.class, ViewRootImpl.class);
    }

    // Dispatches doFrame through an invokedynamic call site.
    private static void doFrameSite(ViewRootImplClosure3 $robo$self, long frameTimeNanos) {
        // Cell 3 holds the doFrame site and cell 4 its target handle, linked the same way as the
        // constructor.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "doFrame", doFrameType(), doFrameHandle()), null);
            } catch (LinkageError $robo$error) {
                linked = Linkage.keep(3, null, $robo$error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact($robo$self, frameTimeNanos);
        } catch (Throwable $robo$throwable) {
            throw Linkage.pass($robo$throwable);
        }
    }

    private static MethodType doFrameType() {
        return MethodType.methodType(void.class, ViewRootImplClosure3.class, long.class);
    }

    private static MethodHandle doFrameHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ViewRootImplClosure3.class, "$$robo$$android_view_ViewRootImpl_3$doFrame", doFrameTargetType(), ViewRootImplClosure3.class), null);
            } catch (ReflectiveOperationException $robo$reflectiveException) {
                linked = Linkage.keep(4, null, Linkage.failure($robo$reflectiveException));
            } catch (LinkageError $robo$error) {
                linked = Linkage.keep(4, null, $robo$error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType doFrameTargetType() {
        return MethodType.methodType(void.class, long.class);
    }

    // Obtains the instance data through an invokedynamic call site.
    private static Object initSite(ViewRootImplClosure3 $robo$self) {
        // The init site uses the three-parameter bootstrapInit and passes no target handle; it is
        // cached in cell 5.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError $robo$error) {
                linked = Linkage.keep(5, null, $robo$error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact($robo$self);
        } catch (Throwable $robo$throwable) {
            throw Linkage.pass($robo$throwable);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        // Cell 6 caches the bootstrapInit handle.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException $robo$reflectiveException) {
                linked = Linkage.keep(6, null, Linkage.failure($robo$reflectiveException));
            } catch (LinkageError $robo$error) {
                linked = Linkage.keep(6, null, $robo$error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, ViewRootImplClosure3.class);
    }

    /**
     * Holds either a linked value or a linkage error per cell; cells has seven slots, indexed 0 to
     * 6 by the dispatchers above.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet succeeds only on an empty cell, so a losing thread's record is dropped
            // and the stored winner is returned.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The bootstrap must return a CallSite whose target type equals args[2]; otherwise
         * ClassCastException or WrongMethodTypeException is raised and then wrapped.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object out = bootstrap.invokeWithArguments(args);
                if (!(out instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) out).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return out;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                // Non-Error throwables, including those two mismatch exceptions, surface as
                // BootstrapMethodError with the original as cause.
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // A bootstrap must take at least two parameters and start with a Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap result is converted to the class in args[2] through an identity
                // handle's invoke, which applies the usual asType conversions.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        // Maps a reflective failure to the matching linkage error.
        static LinkageError failure(ReflectiveOperationException error) {
            // A cause that is already a LinkageError is returned as is.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it for the
            // three specific reflective subtypes.
            LinkageError out = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                out = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(error.getMessage());
            }
            // The cause is the original exception's cause when present, else the exception itself.
            out.initCause(error.getCause() == null ? error : error.getCause());
            return out;
        }

        // Rethrows any throwable, checked ones included, without a throws clause.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            // The unchecked cast is erased, so any throwable is thrown without wrapping; the
            // return type lets callers write throw pass(...) for flow analysis.
            throw (T) error;
        }
    }
}
