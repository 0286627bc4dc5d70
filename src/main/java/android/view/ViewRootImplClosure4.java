/*
 * Runnable that re-reads system properties into its view root: render profiling, media disabling,
 * hardware renderer settings and layout debugging. Both the constructor body and run reach their
 * private implementations only through invokedynamic call sites, each linked once by a static
 * dispatcher that asks InvokeDynamicSupport for a bootstrap handle and a call site. Each object
 * gets its instance data from an init site before any other step. The nested Linkage class keeps
 * every linked site, method handle or linkage error in one of seven atomic cells, so concurrent
 * first calls settle on one result and a failed link keeps failing the same way.
 */
package android.view;

import android.os.SystemProperties;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ViewRootImplClosure4 implements Runnable, ShadowedObject {

    /**
     * Instance data from initSite; stays null only until the constructors run $$robo$init.
     */
    public java.lang.Object __robo_data__;
    /**
     * Set only through the dispatched constructor body, so the no-arg constructor leaves it null.
     */
    ViewRootImpl rootImpl;

    public ViewRootImplClosure4(ViewRootImpl impl) {
        // Init runs before the constructor dispatch so instance data is in place first.
        $$robo$init();
        constructorSite(this, impl);
    }

    @Override
    public void run() {
	// run is forwarded to the call site rather than executed directly.
	runSite(this);
    }

    private void $$robo$$android_view_ViewRootImpl_4$__constructor__(ViewRootImpl impl) {
        rootImpl = impl;
    }

    private final void $$robo$$android_view_ViewRootImpl_4$run() {
        // The property defaults to false when unset; the private field is written by name through
        // ReflectionHelpers.
        org.robolectric.util.ReflectionHelpers.setField(rootImpl, "mProfileRendering", SystemProperties.getBoolean("viewroot.profile_rendering",
                false));
        // profileRendering is called reflectively with the window's current focus state as its
        // boolean argument.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(rootImpl, "profileRendering", org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, rootImpl.mAttachInfo.mHasWindowFocus));

        org.robolectric.util.ReflectionHelpers.setField(rootImpl, "mMediaDisabled", SystemProperties.getBoolean("config.disable_media", false));

        // With no hardware renderer this whole step is skipped.
        if (rootImpl.mAttachInfo.mHardwareRenderer != null) {
            // The renderer reloads its properties against the holder's surface; a true result
            // triggers an invalidate of the view root.
            if (rootImpl.mAttachInfo.mHardwareRenderer.loadSystemProperties(((SurfaceHolder) org.robolectric.util.ReflectionHelpers.getField(rootImpl, "mHolder")).getSurface())) {
                rootImpl.invalidate();
            }
        }

        boolean layout = SystemProperties.getBoolean("debug.layout", false);
        // Work happens only when debug.layout differs from the cached flag, so repeated runs with
        // an unchanged property do nothing here.
        if (layout != rootImpl.mAttachInfo.mDebugLayout) {
            rootImpl.mAttachInfo.mDebugLayout = layout;
            // Message 23 is sent after a 200 ms delay unless one is already queued, so several
            // changes in quick succession collapse into one message.
            if (!rootImpl.mHandler.hasMessages(23)) {
                rootImpl.mHandler.sendEmptyMessageDelayed(23, 200);
            }
        }
    }

    private void __constructor__(ViewRootImpl impl) {
        $$robo$$android_view_ViewRootImpl_4$__constructor__(impl);
    }

    public ViewRootImplClosure4() {
        $$robo$init();
    }

    /**
     * Running the init site only while the data is null keeps a second call from replacing
     * existing data.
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
    private static void constructorSite(ViewRootImplClosure4 $robo$self, ViewRootImpl impl) {
        // Cell 0 caches the constructor call site; concurrent first callers may all bootstrap, but
        // only the first record stored through keep is used.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The four arguments fit bootstrapType; the constructor type at index 2 is
                // compared with the returned site's target type.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError $robo$error) {
                // Caching the failure means every later construction rethrows the same
                // LinkageError.
                linked = Linkage.keep(0, null, $robo$error);
            }
        }
        // The exact signature (ViewRootImplClosure4, ViewRootImpl) returning void must match the
        // target, which site has already checked.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact($robo$self, impl);
        } catch (Throwable $robo$throwable) {
            // Target exceptions, checked ones included, propagate unchanged.
            throw Linkage.pass($robo$throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Cell 1 caches the bootstrap handle used by both the constructor and run sites.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException $robo$reflectiveException) {
                // Reflective failures become linkage errors, e.g. IllegalAccessException becomes
                // IllegalAccessError.
                linked = Linkage.keep(1, null, Linkage.failure($robo$reflectiveException));
            } catch (LinkageError $robo$error) {
                linked = Linkage.keep(1, null, $robo$error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class);
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, ViewRootImplClosure4.class, ViewRootImpl.class);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial binds to this class's private body without virtual dispatch and adds
                // the receiver, giving (ViewRootImplClosure4, ViewRootImpl) returning void.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ViewRootImplClosure4.class, "$$robo$$android_view_ViewRootImpl_4$__constructor__", constructorTargetType(), ViewRootImplClosure4.class), null);
            } catch (ReflectiveOperationException $robo$reflectiveException) {
                linked = Linkage.keep(2, null, Linkage.failure($robo$reflectiveException));
            } catch (LinkageError $robo$error) {
                linked = Linkage.keep(2, null, $robo$error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorTargetType() {
        return MethodType.methodType(void.class, ViewRootImpl.class);
    }

    // Dispatches run through an invokedynamic call site.
    private static void runSite(ViewRootImplClosure4 $robo$self) {
        // Cell 3 holds the run site and cell 4 the handle to its private body.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
            } catch (LinkageError $robo$error) {
                linked = Linkage.keep(3, null, $robo$error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact($robo$self);
        } catch (Throwable $robo$throwable) {
            throw Linkage.pass($robo$throwable);
        }
    }

    private static MethodType runType() {
        // Only the receiver appears, since run takes no arguments.
        return MethodType.methodType(void.class, ViewRootImplClosure4.class);
    }

    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // The target type is just void; findSpecial prepends the receiver so it equals
                // runType.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ViewRootImplClosure4.class, "$$robo$$android_view_ViewRootImpl_4$run", runTargetType(), ViewRootImplClosure4.class), null);
            } catch (ReflectiveOperationException $robo$reflectiveException) {
                linked = Linkage.keep(4, null, Linkage.failure($robo$reflectiveException));
            } catch (LinkageError $robo$error) {
                linked = Linkage.keep(4, null, $robo$error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType runTargetType() {
        return MethodType.methodType(void.class);
    }

    // Obtains the instance data through an invokedynamic call site.
    private static Object initSite(ViewRootImplClosure4 $robo$self) {
        // The init site is bootstrapped by bootstrapInit with three arguments and no target
        // handle, cached in cell 5.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError $robo$error) {
                linked = Linkage.keep(5, null, $robo$error);
            }
        }
        try {
            // The returned object becomes the instance data.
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
        return MethodType.methodType(Object.class, ViewRootImplClosure4.class);
    }

    private static final class Linkage {
        /**
         * Seven cells, one for each cached link, indexed 0 to 6 by the methods above.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first record stored in a cell survives; later callers receive that record,
            // not their own.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached error is rethrown on every get.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object out = bootstrap.invokeWithArguments(args);
                if (!(out instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A returned site whose target type differs from the requested type is rejected.
                if (!((CallSite) out).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return out;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                // Wrapped as BootstrapMethodError, while Errors pass through unwrapped.
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap's result is adapted to the class at args[2] by invoking an
                // identity handle, which performs asType conversions such as unboxing.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        // Maps a reflective failure to the matching linkage error.
        static LinkageError failure(ReflectiveOperationException error) {
            // An existing LinkageError cause is reused directly.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            // The default applies when none of the three subtype checks below matches.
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
            // The new error's cause is the underlying cause if there is one, otherwise the
            // reflective exception.
            out.initCause(error.getCause() == null ? error : error.getCause());
            return out;
        }

        // Rethrows any throwable, checked ones included, without a throws clause.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            // The cast to T is unchecked, so any throwable escapes without wrapping; callers throw
            // the declared result only to end control flow.
            throw (T) error;
        }
    }
}
