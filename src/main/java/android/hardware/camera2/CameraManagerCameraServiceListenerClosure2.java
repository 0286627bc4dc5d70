/*
 * A Runnable that, when run, passes its stored camera id to an AvailabilityListener's
 * onCameraUnavailable. Both the three-argument constructor and run do no work themselves: each
 * forwards to a call site obtained from Robolectric's InvokeDynamicSupport bootstrap, whose target
 * by default is a private body method reached through a method handle. Each instance also asks an
 * "initializing" call site for the object kept in __robo_data__. Call sites, handles and any
 * linking error are built lazily on first use and cached in the shared Linkage$ cells, so later
 * calls reuse them.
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

public class CameraManagerCameraServiceListenerClosure2 implements Runnable, ShadowedObject {
    CameraManager.AvailabilityListener availabilityListener;
    String id;
    Object outer;
    @Override
    public void run() {
      // Dispatches through the call site in cell 3; with the default target this ends in the
      // private run body below.
      linkRun(this);
    }
    
    public CameraManagerCameraServiceListenerClosure2(Object serviceListener, android.hardware.camera2.CameraManager.AvailabilityListener listener, java.lang.String cameraId) {
        // Runs before linkConstructor, so __robo_data__ is already set when the constructor call
        // site is invoked.
        $$robo$init();
        linkConstructor(this, serviceListener, listener, cameraId);
    }
    public CameraManagerCameraServiceListenerClosure2() { $$robo$init();
     }
    protected void $$robo$init() {
        // The null check means the initializing site is asked at most once per instance, even if
        // $$robo$init is called again.
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }
    public Object $$robo$getData() { return __robo_data__; }
    /**
     * Holds whatever the initializing call site returned for this instance; null until $$robo$init
     * has run.
     */
    public Object __robo_data__;
    
    private static void linkConstructor(CameraManagerCameraServiceListenerClosure2 recv, Object serviceListener, CameraManager.AvailabilityListener listener, String cameraId) {
        Linkage$ linkage = Linkage$.cells.get(0);
        if (linkage==null) {
            try {
                // Calls the bootstrap with a lookup, the name "__constructor__", the expected site
                // type and the body handle; site() turns any non-Error failure into
                // BootstrapMethodError, itself a LinkageError, so it is caught and cached here.
                linkage = (Linkage$.keep(0, Linkage$.site( bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()), null));
            } catch(LinkageError e) {
                // Caching the error means every later construction rethrows the same error instead
                // of trying to link again.
                linkage = (Linkage$.keep(0, null, e));
            }
        }
        // invokeExact needs the static argument and return types to match the target exactly:
        // (CameraManagerCameraServiceListenerClosure2, Object, AvailabilityListener, String)void,
        // the type site() already checked.
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(recv, serviceListener, listener, cameraId);
        } catch (Throwable t) {
            // pass rethrows t unchanged, checked exceptions included; the throw keyword only
            // satisfies the compiler, since pass never returns.
            throw Linkage$.pass(t);
        }
    }
    
    /**
     * Cell 1 holds the one bootstrap handle shared by the constructor and run sites.
     */
    private static MethodHandle bootstrapHandle () {
        Linkage$ linkage = Linkage$.cells.get(1);
        if (linkage==null) {
            try {
                linkage = (Linkage$.keep(1, java.lang.invoke.MethodHandles
                        .lookup()
                        .findStatic(InvokeDynamicSupport.class,
                        "bootstrap",
                        bootstrapType()), null));
            } catch (ReflectiveOperationException e) {
                // failure converts the reflection exception into a matching LinkageError so it can
                // be cached and rethrown like other linking errors.
                linkage = (Linkage$.keep(1, null, Linkage$.failure(e)));
            } catch (LinkageError e) {
                linkage = (Linkage$.keep(1, null, e));
            }
        }
        // get rethrows the cached error if the lookup failed.
        return (MethodHandle)linkage.get();
    }
    
    private static MethodType bootstrapType () {
        // Must match the bootstrap method's parameters (Lookup, String, MethodType, MethodHandle)
        // and CallSite return, or findStatic throws NoSuchMethodException.
        Class<?>[] extraClasses = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class};
        return MethodType.methodType(CallSite.class, extraClasses);
    }
    
    private static MethodType constructorSiteType () {
        Class<?>[] extraClasses = {CameraManagerCameraServiceListenerClosure2.class, Object.class, android.hardware.camera2.CameraManager.AvailabilityListener.class, java.lang.String.class};
        return MethodType.methodType(void.class, extraClasses);
    }
    
    private static MethodHandle constructorHandle () {
        Linkage$ linkage = Linkage$.cells.get(2);
        if (linkage==null) {
            try {
                // findSpecial with this class as caller reaches the private body without virtual
                // dispatch; the handle takes the receiver first, giving
                // (CameraManagerCameraServiceListenerClosure2, Object, AvailabilityListener,
                // String)void, equal to constructorSiteType.
                linkage = (Linkage$.keep(2, java.lang.invoke.MethodHandles
                        .lookup()
                        .findSpecial(CameraManagerCameraServiceListenerClosure2.class,
                        "$$robo$$android_hardware_camera2_CameraManager_CameraServiceListener_2$__constructor__",
                        constructorType(),
                        CameraManagerCameraServiceListenerClosure2.class), null));
            } catch (ReflectiveOperationException e) {
                linkage = (Linkage$.keep(2, null, Linkage$.failure(e)));
            } catch (LinkageError e) {
                linkage = (Linkage$.keep(2, null, e));
            }
        }
        return (MethodHandle)linkage.get();
    }
    
    private static MethodType constructorType () {
        Class<?>[] extraClasses = {Object.class, android.hardware.camera2.CameraManager.AvailabilityListener.class, java.lang.String.class};
        return MethodType.methodType(void.class, extraClasses);
    }
    
    private void __constructor__(Object serviceListener, android.hardware.camera2.CameraManager.AvailabilityListener listener, java.lang.String cameraId) {
        $$robo$$android_hardware_camera2_CameraManager_CameraServiceListener_2$__constructor__(serviceListener, listener, cameraId);
    }
    
    private void $$robo$$android_hardware_camera2_CameraManager_CameraServiceListener_2$__constructor__(Object serviceListener, android.hardware.camera2.CameraManager.AvailabilityListener listener, java.lang.String cameraId) {
        // Stores the three constructor arguments; run reads only availabilityListener and id.
        outer=serviceListener;
          availabilityListener=listener;
          id=cameraId;
    }
    
    private static void linkRun(CameraManagerCameraServiceListenerClosure2 recv) {
        Linkage$ linkage = Linkage$.cells.get(3);
        if (linkage==null) {
            try {
                // Same linking as the constructor site, with name "run", site type
                // (CameraManagerCameraServiceListenerClosure2)void and the run body handle.
                linkage = (Linkage$.keep(3, Linkage$.site( bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "run", runSiteType(), runHandle()), null));
            } catch(LinkageError e) {
                linkage = (Linkage$.keep(3, null, e));
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(recv);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static MethodType runSiteType () {
        Class<?>[] extraClasses = {CameraManagerCameraServiceListenerClosure2.class};
        return MethodType.methodType(void.class, extraClasses);
    }
    
    private static MethodHandle runHandle () {
        Linkage$ linkage = Linkage$.cells.get(4);
        if (linkage==null) {
            try {
                linkage = (Linkage$.keep(4, java.lang.invoke.MethodHandles
                        .lookup()
                        .findSpecial(CameraManagerCameraServiceListenerClosure2.class,
                        "$$robo$$android_hardware_camera2_CameraManager_CameraServiceListener_2$run",
                        runType(),
                        CameraManagerCameraServiceListenerClosure2.class), null));
            } catch (ReflectiveOperationException e) {
                linkage = (Linkage$.keep(4, null, Linkage$.failure(e)));
            } catch (LinkageError e) {
                linkage = (Linkage$.keep(4, null, e));
            }
        }
        return (MethodHandle)linkage.get();
    }
    
    private static MethodType runType () {
        Class<?>[] extraClasses = {};
        return MethodType.methodType(void.class, extraClasses);
    }
    
    /**
     * If availabilityListener is null, as after the no-argument constructor, this call throws
     * NullPointerException.
     */
    private final void $$robo$$android_hardware_camera2_CameraManager_CameraServiceListener_2$run() {
        availabilityListener.onCameraUnavailable(id);
    }
    
    private static Object linkInit(CameraManagerCameraServiceListenerClosure2 recv) {
        Linkage$ linkage = Linkage$.cells.get(5);
        if (linkage==null) {
            try {
                // Unlike the other sites, no target handle is passed: the init bootstrap takes
                // only lookup, name and type.
                linkage = (Linkage$.keep(5, Linkage$.site( initBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initSiteType()), null));
            } catch(LinkageError e) {
                linkage = (Linkage$.keep(5, null, e));
            }
        }
        try {
            // The cast to Object keeps the invokeExact return type equal to initSiteType.
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(recv);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    private static MethodHandle initBootstrapHandle () {
        Linkage$ linkage = Linkage$.cells.get(6);
        if (linkage==null) {
            try {
                linkage = (Linkage$.keep(6, java.lang.invoke.MethodHandles
                        .lookup()
                        .findStatic(InvokeDynamicSupport.class,
                        "bootstrapInit",
                        initBootstrapType()), null));
            } catch (ReflectiveOperationException e) {
                linkage = (Linkage$.keep(6, null, Linkage$.failure(e)));
            } catch (LinkageError e) {
                linkage = (Linkage$.keep(6, null, e));
            }
        }
        return (MethodHandle)linkage.get();
    }
    
    private static MethodType initBootstrapType () {
        // Three parameters, one fewer than bootstrapType, matching the shorter argument list given
        // to site() for the init site.
        Class<?>[] extraClasses = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return MethodType.methodType(CallSite.class, extraClasses);
    }
    
    private static MethodType initSiteType () {
        Class<?>[] extraClasses = {CameraManagerCameraServiceListenerClosure2.class};
        // Object return type is what lets linkInit hand the result straight to __robo_data__.
        return MethodType.methodType(Object.class, extraClasses);
    }
    
    // Caches each linked call site or handle, or the error from linking it, in one cell per site.
    private static final class Linkage$ {
    
        /**
         * Cell indices: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 run
         * site, 4 run body handle, 5 init site, 6 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(7);
        
        final Object value;
        
        final LinkageError error;
        
        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage$ keep(int index, Object result, LinkageError error) {
            // compareAndSet from null lets only the first racing thread install its entry; the
            // others drop theirs and receive the winner's, so every caller shares one entry per
            // index.
            cells.compareAndSet(index, null, new Linkage$(result, error));
            return cells.get(index);
        }
        
        Object get() {
            // A failed linkage is replayed by throwing the same cached error on each call.
            if (error!=null) {
                throw error;
            }
            return value;
        }
        
        static Object site(MethodHandle linker, Object... parameters) {
            try {
                // parameters are the lookup, the name, the expected site type and, for the
                // constructor and run sites, the body handle.
                Object result = linker.invokeWithArguments(parameters);
                if (result instanceof CallSite) {
                    // parameters[2] is the expected site MethodType; a target of any other type
                    // would make the later invokeExact fail, so it is rejected here.
                    if (((CallSite)result).getTarget().type().equals(parameters[2])) {
                        return result;
                    } else {
                        throw new WrongMethodTypeException();
                    }
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(MethodHandle linker, Object... parameters) {
            try {
                if (linker.type().parameterCount()<2||linker.type().parameterType(0)!=MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)parameters[2]).invoke(linker.invokeWithArguments(parameters));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as it is.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            // Default mapping; the checks below replace it. Example: NoSuchMethodException("m")
            // becomes NoSuchMethodError("m") with cause e.
            LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(e.getMessage());
            }
            // The cause is e's own cause when present, otherwise e, so the reflection detail stays
            // reachable.
            linkageError.initCause(((e.getCause()==null)?e:e.getCause()));
            return linkageError;
        }
        
        /**
         * The cast to T is erased, so any Throwable, even a checked one, is thrown without being
         * declared; the RuntimeException return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
}
