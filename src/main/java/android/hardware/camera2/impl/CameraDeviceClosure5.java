/*
 * Wraps a CameraDevice as a Runnable whose run asks the device, through Robolectric's
 * ReflectionHelpers, whether it is closed and, if it is not, calls onClosed on the listener held
 * in its mDeviceListener field. Neither the public constructor nor run executes its body directly:
 * each calls a static helper that links a CallSite through InvokeDynamicSupport's bootstrap method
 * and passes it a special handle to the private body. Construction runs $$robo$init first, which
 * fills __robo_data__ through bootstrapInit, and only then dispatches the body that stores the
 * device. Linkage.cells caches each resolved handle, call site or linkage error once for the
 * class.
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

/**
 * Implements ShadowedObject so that $$robo$getData can return the per-instance data produced by
 * initSite.
 */
public class CameraDeviceClosure5 implements Runnable, ShadowedObject {
    /**
     * Per-instance value from the init call site; it stays null until $$robo$init runs and is not
     * replaced after that.
     */
    public Object __robo_data__;
    /**
     * Device that run inspects; only the constructor body sets it, so the no-argument constructor
     * leaves it null.
     */
    CameraDevice device;

    /**
     * Real constructor body; it is reached through constructorSpecialHandle and the linked call
     * site rather than being called by name.
     */
    private void $$robo$$android_hardware_camera2_impl_CameraDevice_5$__constructor__(CameraDevice device) {
        this.device = device;
    }

    /**
     * Real run body: isClosed is invoked reflectively and its Boolean result is unboxed, and the
     * listener is read from the private mDeviceListener field, so renaming either member on
     * CameraDevice only shows up when this runs.
     */
    private final void $$robo$$android_hardware_camera2_impl_CameraDevice_5$run() {
        if (!org.robolectric.util.ReflectionHelpers.<Boolean>callInstanceMethod(this.device, "isClosed")) {
            org.robolectric.util.ReflectionHelpers.<android.hardware.camera2.CameraDevice.StateListener>getField(this.device, "mDeviceListener").onClosed(this.device);
        }
    }

    private void __constructor__(CameraDevice device) {
        $$robo$$android_hardware_camera2_impl_CameraDevice_5$__constructor__(device) ;
    }

    @Override
    public void run() {
        // Dispatches through the cached call site, so the linked target decides what actually
        // runs.
        runSite(this);
    }

    public CameraDeviceClosure5(CameraDevice device) {
        // Init comes before the constructor body, so __robo_data__ is already set when the body's
        // call site is linked and invoked.
        $$robo$init() ;
        constructorSite(this, device);
    }

    public CameraDeviceClosure5() {
        $$robo$init() ;
    }
    
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }
    
    public Object $$robo$getData() {
        return this.__robo_data__;
    }
    
    // <editor-fold desc="Shadow Implementation">
    
    // <editor-fold desc="Constructor">
    
    private static void constructorSite(CameraDeviceClosure5 instance, CameraDevice device) {
        // Cell 0 caches the constructor call site; a null cell means it has not been linked yet.
        Linkage linked = Linkage.cells.get(0);
        if(linked == null) {
            try {
                // Bootstraps with (lookup, "__constructor__", constructorType, special handle);
                // site rejects any target whose type differs from constructorType.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorSpecialHandle()), null);
            } catch (LinkageError ex) {
                // A linkage failure is cached as well, so every later construction rethrows the
                // same error instead of retrying.
                linked = Linkage.keep(0, null, ex);
            }
        }
        // invokeExact needs the call's static type to match the target exactly, which here is
        // (CameraDeviceClosure5, CameraDevice)void.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, device);
            return;
        } catch (Throwable thrown) {
            // pass rethrows the original throwable unchanged, whether checked or not.
            throw Linkage.pass(thrown);
        }
    }
    
    private static MethodHandle bootstrapHandle() {
        // Looks up InvokeDynamicSupport.bootstrap once and keeps it in cell 1; failure turns
        // reflective failures into LinkageErrors before they are cached.
        Linkage linked = Linkage.cells.get(1);
        if(linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError ex) {
                linked = Linkage.keep(1, null, ex);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class };
        return MethodType.methodType(CallSite.class, parameterTypes);
    }
    
    private static MethodType constructorType() {
        Class<?>[] parameterTypes = new Class<?>[] { CameraDeviceClosure5.class, CameraDevice.class };
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }
    
    private static MethodHandle constructorSpecialHandle() {
        // findSpecial with this class as caller binds the private body without virtual dispatch.
        // The handle gains the receiver as its first parameter, so (CameraDevice)void becomes
        // (CameraDeviceClosure5, CameraDevice)void, which equals constructorType.
        Linkage linked = Linkage.cells.get(2);
        if(linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(CameraDeviceClosure5.class, "$$robo$$android_hardware_camera2_impl_CameraDevice_5$__constructor__", constructorSpecialType(), CameraDeviceClosure5.class), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(2, null, Linkage.failure(ex));
            } catch (LinkageError ex) {
                linked = Linkage.keep(2, null, ex);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static MethodType constructorSpecialType() {
        Class<?>[] parameterTypes = new Class<?>[] { CameraDevice.class };
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }
    // </editor-fold>
    
    // <editor-fold desc="run">
    
    private static void runSite(CameraDeviceClosure5 instance) {
        // Cell 3 holds the run call site, which is built like the constructor's but with
        // runSpecialHandle as the extra bootstrap argument.
        Linkage linked = Linkage.cells.get(3);
        if(linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runSpecialHandle()), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(3, null, ex);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance);
            return;
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    private static MethodType runType() {
        Class<?>[] parameterTypes = new Class<?>[] { CameraDeviceClosure5.class };
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }
    
    private static MethodHandle runSpecialHandle() {
        // Cell 4 holds the handle to the private run body; its ()void type plus the receiver gives
        // (CameraDeviceClosure5)void, which matches runType.
        Linkage linked = Linkage.cells.get(4);
        if(linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(CameraDeviceClosure5.class, "$$robo$$android_hardware_camera2_impl_CameraDevice_5$run", runSpecialType(), CameraDeviceClosure5.class), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(4, null, Linkage.failure(ex));
            } catch (LinkageError ex) {
                linked = Linkage.keep(4, null, ex);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static MethodType runSpecialType() {
        Class<?>[] parameterTypes = new Class<?>[] {  };
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }
    // </editor-fold>
    
    // <editor-fold desc="$$robo$init">
    
    private static Object initSite(CameraDeviceClosure5 instance) {
        // Cell 5 holds the init call site; its bootstrap receives no target handle, only the
        // lookup, name and type.
        Linkage linked = Linkage.cells.get(5);
        if(linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(5, null, ex);
            }
        }
        try {
            // The (Object) cast gives the call the type (CameraDeviceClosure5)Object, so
            // invokeExact matches initType.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    private static MethodHandle bootstrapInitHandle() {
        // Cell 6 caches InvokeDynamicSupport.bootstrapInit, whose type has three parameters rather
        // than the four that bootstrap takes.
        Linkage linked = Linkage.cells.get(6);
        if(linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(6, null, Linkage.failure(ex));
            } catch (LinkageError ex) {
                linked = Linkage.keep(6, null, ex);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static MethodType bootstrapInitType() {
        Class<?>[] parameterTypes = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameterTypes);
    }
    
    private static MethodType initType() {
        Class<?>[] parameterTypes = new Class<?>[] { CameraDeviceClosure5.class };
        return MethodType.methodType(Object.class, parameterTypes);
    }
    // </editor-fold>
    
    // <editor-fold desc="Cached Linkage">
    
    // Holds each resolved call site or handle, or the linkage error raised while resolving it.
    private static final class Linkage {
        /**
         * Seven cells, one for each index 0 to 6 used above; the array is static, so every
         * instance of the class shares it.
         */
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
        final Object value;
        final LinkageError error;
        
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(int i, Object value, LinkageError error) {
            // compareAndSet keeps only the first entry stored in a cell; a thread that loses the
            // race drops its own entry and returns the winner's, so every caller sees one value
            // per cell.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }
        
        /**
         * Throws the cached error on every call; otherwise it returns the cached handle or call
         * site.
         */
        Object get() {
            if(this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }
        
        /**
         * args are (lookup, name, type[, handle]), so args[2] is the expected MethodType. For run,
         * the target must have type (CameraDeviceClosure5)void; any other type raises
         * WrongMethodTypeException, which is not an Error and so is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrapMethod, Object... args) {
            try {
                Object result = bootstrapMethod.invokeWithArguments(args);
                if(!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if(!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        
        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                if(bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        
        /**
         * A cause that is already a LinkageError is returned as it is. Otherwise
         * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError. For example, a NoSuchMethodException with no cause becomes
         * a NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if(ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError linkError = new IncompatibleClassChangeError(ex.getMessage());
            if(ex instanceof IllegalAccessException) {
                linkError = new IllegalAccessError(ex.getMessage());
            }
            if(ex instanceof NoSuchMethodException) {
                linkError = new NoSuchMethodError(ex.getMessage());
            }
            if(ex instanceof NoSuchFieldException) {
                linkError = new NoSuchFieldError(ex.getMessage());
            }
            linkError.initCause(ex.getCause() == null? ex : ex.getCause());
            return linkError;
        }
        
        /**
         * T is erased, so the cast is unchecked and the original throwable escapes even when it is
         * checked. The method never returns; its RuntimeException return type lets callers write
         * throw pass(...) so the compiler sees the path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }
    // </editor-fold>
    
    // </editor-fold>
}
