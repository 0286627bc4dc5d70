/*
 * Runnable that, when run, hands cameraId to listener.onCameraAvailable, but routes both its
 * constructor and run() through java.lang.invoke call sites built by Robolectric's
 * InvokeDynamicSupport. Each public entry calls a static ...Site method. That method resolves,
 * once per class, a bootstrap handle and a findSpecial handle to the matching private $$robo$$
 * method, asks the bootstrap for a CallSite and invokes its target. Resolved sites, handles and
 * any resolution error live in the shared static Linkage.cells array, which has seven cells at
 * fixed indexes. Construction calls $$robo$init before constructorSite, so __robo_data__ is set
 * from the initializing call site first.
 */
package android.hardware.camera2;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CameraManagerCameraServiceListenerClosure implements Runnable, ShadowedObject {
    /**
     * Per-instance data returned by the initializing call site; set at most once by $$robo$init
     * and read through $$robo$getData.
     */
    public java.lang.Object __robo_data__;
    CameraManager.AvailabilityListener listener;
    String cameraId;
    Object outer;

    /**
     * The public constructor does not assign these fields itself; a handle to this method is built
     * in cell 2 and passed to the bootstrap together with the constructor site.
     */
    private void $$robo$$android_hardware_camera2_CameraManager_CameraServiceListener_1$__constructor__(Object outer, CameraManager.AvailabilityListener listener, String cameraId) {
        this.outer = outer;
        this.listener = listener;
        this.cameraId = cameraId;
    }

    /**
     * A handle to this method is built in cell 4 and passed to the bootstrap when run() links its
     * call site.
     */
    private final void $$robo$$android_hardware_camera2_CameraManager_CameraServiceListener_1$run() {
        listener.onCameraAvailable(cameraId);
    }
    private void __constructor__(Object outer, CameraManager.AvailabilityListener listener, String cameraId) {
        $$robo$$android_hardware_camera2_CameraManager_CameraServiceListener_1$__constructor__(outer, listener, cameraId);
    }

    /**
     * Init runs first so the data exists before the constructor call site fires; the fields get
     * their values only if that site's target invokes the handle it was given.
     */
    public CameraManagerCameraServiceListenerClosure(Object outer, CameraManager.AvailabilityListener listener, String cameraId) {
        $$robo$init();
        constructorSite(this, outer, listener, cameraId);
    }
    @Override
    public void run() {
        // Dispatches through the call site in cell 3, which is linked on the first call and reused
        // after.
        runSite(this);
    }

    /**
     * Leaves outer, listener and cameraId null; only __robo_data__ is set.
     */
    public CameraManagerCameraServiceListenerClosure() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check keeps the first value if $$robo$init runs again, so initSite is reached
        // once per instance.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 0 is linked on first use and reused after; a LinkageError met while linking is stored,
     * so each later construction rethrows that same error rather than retrying.
     */
    private static void constructorSite(CameraManagerCameraServiceListenerClosure instance, Object outer, CameraManager.AvailabilityListener listener, String cameraId) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The argument list for Linkage.site is lookup, name, type, handle, so
                // arguments[2] is constructorType(), which the returned target must match exactly.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        // invokeExact requires the static argument types to equal constructorType(), which is why
        // instance is typed as this class and outer as Object; pass rethrows anything unchanged,
        // including a stored error from get().
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, outer, listener, cameraId);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 1 is shared by the constructor and run sites; it is resolved while the first of them
     * links, so it fills before cell 0 or 3.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures become the matching LinkageError, which the calling site's
                // catch then also stores in its own cell.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class});
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, new Class<?>[]{CameraManagerCameraServiceListenerClosure.class, Object.class, CameraManager.AvailabilityListener.class, String.class});
    }

    /**
     * findSpecial prepends the receiver, so specialConstructorType's (Object,
     * AvailabilityListener, String)void becomes (CameraManagerCameraServiceListenerClosure,
     * Object, AvailabilityListener, String)void, equal to constructorType().
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(CameraManagerCameraServiceListenerClosure.class, "$$robo$$android_hardware_camera2_CameraManager_CameraServiceListener_1$__constructor__", specialConstructorType(), CameraManagerCameraServiceListenerClosure.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType specialConstructorType() {
        return MethodType.methodType(void.class, new Class<?>[]{Object.class, CameraManager.AvailabilityListener.class, String.class});
    }

    /**
     * Same scheme as constructorSite, using cells 3 and 4; here arguments[2] is runType(), that is
     * (CameraManagerCameraServiceListenerClosure)void.
     */
    private static void runSite(CameraManagerCameraServiceListenerClosure instance) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType runType() {
        return MethodType.methodType(void.class, new Class<?>[]{CameraManagerCameraServiceListenerClosure.class});
    }

    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // With an empty parameter list, findSpecial yields
                // (CameraManagerCameraServiceListenerClosure)void, which matches runType().
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(CameraManagerCameraServiceListenerClosure.class, "$$robo$$android_hardware_camera2_CameraManager_CameraServiceListener_1$run", specialRunType(), CameraManagerCameraServiceListenerClosure.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType specialRunType() {
        return MethodType.methodType(void.class, new Class<?>[]{});
    }

    /**
     * Uses the three-argument bootstrapInit with no handle, so the site arguments are lookup,
     * "initializing" and initType().
     */
    private static Object initSite(CameraManagerCameraServiceListenerClosure instance) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            // The (Object) cast is required because invokeExact's return type must equal
            // initType()'s Object exactly.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Kept in cell 6, apart from cell 1, because bootstrapInit's type has no trailing MethodHandle
     * parameter.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class<?>[]{CameraManagerCameraServiceListenerClosure.class});
    }

    // Holds a resolved call site or handle per cell, or the error met while resolving it.
    private static final class Linkage {
        /**
         * Index map: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 run site, 4 run
         * handle, 5 init site, 6 init bootstrap. Any new index needs a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first Linkage into an empty cell; a thread that loses the
         * race reads back the winner, so concurrent linkers all share one result.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on each call and never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Errors pass through, while other throwables, including the ClassCastException and
         * WrongMethodTypeException thrown by the two checks, are wrapped in BootstrapMethodError,
         * so callers only need to catch LinkageError.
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
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
         * message and that exception as its cause; when the cause is already a LinkageError, it is
         * returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * The erased cast to T lets any Throwable, checked or not, leave without wrapping or a
         * throws clause; the RuntimeException return type only lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
