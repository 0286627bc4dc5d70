/*
 * Runnable that, when run, calls onActive on the listener held in a CameraDevice's mDeviceListener
 * field, unless the device's isClosed method returns true; both members are reached by reflection.
 * The public constructor and run do not execute their bodies directly: each goes through a call
 * site built by InvokeDynamicSupport's bootstrap, whose target is a handle to the matching private
 * body method. Every instance first gets __robo_data__ from a separate initializing call site,
 * before the constructor body stores the device. Handles, call sites and link failures are cached
 * once per class in Linkage.cells, so every instance shares them and a failed link is rethrown on
 * later calls instead of retried.
 */
package android.hardware.camera2.impl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CameraDeviceClosure3 implements Runnable, ShadowedObject {
    /**
     * Device whose listener run notifies; within this class only the constructor body assigns it,
     * so it stays null after the no-argument constructor.
     */
    CameraDevice cameraDevice;
    /**
     * Per-instance value from the initializing call site; non-final so $$robo$init can fill it
     * lazily and $$robo$getData can return it.
     */
    public Object __robo_data__;

    /**
     * Real constructor body, bound by constructorHandle through findSpecial, so the call site
     * targets this private method without virtual dispatch.
     */
    private void $$robo$$android_hardware_camera2_impl_CameraDevice_3$__constructor__(CameraDevice cameraDevice) {
        this.cameraDevice = cameraDevice;
    }

    /**
     * Real run body: isClosed is checked first, so onActive reaches the listener only while the
     * device is open, and a closed device makes run do nothing.
     */
    private final void $$robo$$android_hardware_camera2_impl_CameraDevice_3$run() {
        if (!org.robolectric.util.ReflectionHelpers.<Boolean>callInstanceMethod(this.cameraDevice, "isClosed")) {
            org.robolectric.util.ReflectionHelpers.<android.hardware.camera2.CameraDevice.StateListener>getField(this.cameraDevice, "mDeviceListener").onActive(this.cameraDevice);
        }
    }

    /**
     * Delegates to the body under the plain __constructor__ name, the same name the constructor
     * call site is linked with.
     */
    private void __constructor__(CameraDevice cameraDevice) {
        $$robo$$android_hardware_camera2_impl_CameraDevice_3$__constructor__(cameraDevice);
    }

    public CameraDeviceClosure3(CameraDevice cameraDevice) {
        // Initialization runs before the constructor call site, so __robo_data__ is set before the
        // device is stored.
        $$robo$init();
        invokeConstructor(this, cameraDevice);
    }

    /**
     * Dispatches through the linked run call site, so the target returned by the bootstrap decides
     * what actually runs.
     */
    public void run() {
        invokeRun(this);
    }

    public CameraDeviceClosure3() {
        $$robo$init();
    }

    /**
     * The null check keeps the first data value if this is called more than once.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initialize(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Links cell 0 on first use, passing the bootstrap the lookup, the name __constructor__, the
     * type (CameraDeviceClosure3, CameraDevice)void and the body handle. A LinkageError rethrown
     * by bootstrapHandle or constructorHandle is caught here and cached in cell 0 as well.
     */
    private static void invokeConstructor(CameraDeviceClosure3 target, CameraDevice cameraDevice) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs an exact type match; site already checked the target against
        // constructorType, and pass lets any throwable leave unwrapped.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(target, cameraDevice);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by the constructor and run call sites; failure
     * turns a ReflectiveOperationException into a LinkageError so every cell holds only
     * LinkageErrors.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Shape (Lookup, String, MethodType, MethodHandle)CallSite; findStatic finds bootstrap only if
     * it has exactly this signature.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = CameraDeviceClosure3.class;
        parameters[1] = CameraDevice.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * findSpecial prepends the receiver, so innerConstructorType (CameraDevice)void becomes
     * (CameraDeviceClosure3, CameraDevice)void, equal to constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(CameraDeviceClosure3.class, "$$robo$$android_hardware_camera2_impl_CameraDevice_3$__constructor__", innerConstructorType(), CameraDeviceClosure3.class), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType innerConstructorType() {
        return MethodType.methodType(Void.TYPE, CameraDevice.class);
    }

    /**
     * Same linking steps as invokeConstructor with cells 3 and 4; the call-site type is
     * (CameraDeviceClosure3)void.
     */
    private static void invokeRun(CameraDeviceClosure3 target) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType runType() {
        return MethodType.methodType(Void.TYPE, CameraDeviceClosure3.class);
    }

    private static MethodHandle runHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(CameraDeviceClosure3.class, "$$robo$$android_hardware_camera2_impl_CameraDevice_3$run", innerRunType(), CameraDeviceClosure3.class), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * No parameters because findSpecial adds the receiver, giving (CameraDeviceClosure3)void to
     * match runType.
     */
    private static MethodType innerRunType() {
        return MethodType.methodType(Void.TYPE);
    }

    /**
     * Cell 5 links through bootstrapInit, which takes no body handle; the (Object) cast makes
     * invokeExact return Object, matching initType.
     */
    private static Object initialize(CameraDeviceClosure3 target) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, CameraDeviceClosure3.class);
    }

    /**
     * One cached value or link error per cell: 0 constructor site, 1 bootstrap, 2 constructor
     * body, 3 run site, 4 run body, 5 init site, 6 init bootstrap.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * First writer wins: compareAndSet stores only into an empty cell and the re-read returns
         * what was stored, so threads racing to link all use one entry, error or not.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error on every call, so a failed link stays failed for this class.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arguments are lookup, name, type and extras, so arguments[2] is the expected MethodType;
         * for run that is (CameraDeviceClosure3)void, and a target of any other type is rejected
         * here.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is Lookup, then passes its
         * result through identity of the Class in arguments[2], casting it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError: a NoSuchMethodException with no
         * cause becomes a NoSuchMethodError with the same message and that exception as cause; a
         * LinkageError cause is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            Throwable cause;
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Default when no later check matches a more specific subtype.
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
            if (thrown.getCause() != null) {
                cause = thrown.getCause();
            } else {
                cause = thrown;
            }
            error.initCause(cause);
            return error;
        }

        /**
         * The cast is erased, so any throwable, checked ones included, is rethrown unchanged; the
         * RuntimeException return type only lets callers write throw, and nothing is ever
         * returned.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
