/*
 * When run, tells a CameraDevice's state listener that the device has disconnected: it calls
 * onDisconnected on the device's mDeviceListener field unless isClosed reports the device closed.
 * The device-taking constructor and run both reach their private bodies through call sites
 * bootstrapped by InvokeDynamicSupport, and bindInit first fetches per-instance data the same way.
 * The nested Linkage keeps each call site and method handle, or the LinkageError from building it,
 * in a seven-slot array shared by all instances, so each slot is stored only once.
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

public class CameraDeviceClosure7 implements Runnable, ShadowedObject
{
  /**
   * Set only through the constructor call site; stays null after the no-argument constructor.
   */
  CameraDevice cameraDevice;
  /**
   * Filled by the initializing call site the first time $$robo$init runs and never replaced
   * afterwards.
   */
  public java.lang.Object __robo_data__;
  
  public CameraDeviceClosure7() {
    $$robo$init();
  }
  
  private void __constructor__(CameraDevice device) { $$robo$$android_hardware_camera2_impl_CameraDevice_7$__constructor__(device); }
  
  /**
   * Runs before bindConstructor in the device-taking constructor, so the data object is in place
   * before the field is assigned.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = bindInit(this);
    }
  }
  
  public java.lang.Object $$robo$getData() { return __robo_data__; }
  
  /**
   * The device reaches the field only through bindConstructor, which calls the private setter
   * below with this as receiver.
   */
  public CameraDeviceClosure7(CameraDevice device) {
    $$robo$init();
    bindConstructor(this, device);
  }
  
  private void $$robo$$android_hardware_camera2_impl_CameraDevice_7$__constructor__(CameraDevice device) {
    cameraDevice = device;
  }
  
  @Override
  public void run()
  {
    bindRun(this);
  }
  
  /**
   * Looks up the device's private state by reflection; a device whose isClosed returns true gets
   * no onDisconnected call.
   */
  private final void $$robo$$android_hardware_camera2_impl_CameraDevice_7$run() {
    if (!org.robolectric.util.ReflectionHelpers.<Boolean>callInstanceMethod(cameraDevice, "isClosed")) {
      org.robolectric.util.ReflectionHelpers.<android.hardware.camera2.CameraDevice.StateListener>getField(cameraDevice, "mDeviceListener").onDisconnected(cameraDevice);
    }
  }
  
  /**
   * On first use, builds the __constructor__ call site from bootstrapHandle, constructorType and
   * constructorHandle and stores it in cell 0; a LinkageError from that work is stored instead,
   * and get rethrows it on every later call.
   */
  private static void bindConstructor(CameraDeviceClosure7 instance, CameraDevice device) {
    Linkage callSite$ = Linkage.cells.get(0);
    if (callSite$ == null) {
      try {
        callSite$ = Linkage.keep(0, 
          Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      } catch (LinkageError callSiteError$) {
        callSite$ = Linkage.keep(0, null, callSiteError$);
      } }
    // invokeExact needs the static argument types (closure, device) and void return to match
    // constructorType exactly; pass rethrows any failure without wrapping it.
    try { ((CallSite) callSite$.get()).getTarget().invokeExact(instance, device); } catch (Throwable $throwable) { throw Linkage.pass($throwable); }
  }
  
  /**
   * The bootstrap handle in cell 1 serves both the constructor and run sites; a reflective lookup
   * failure becomes a LinkageError via failure before it is cached.
   */
  private static MethodHandle bootstrapHandle()
  {
    Linkage handle$ = Linkage.cells.get(1);
    if (handle$ == null) {
      try {
        handle$ = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e$) {
        handle$ = Linkage.keep(1, null, Linkage.failure(e$));
      } catch (LinkageError handleError$) {
        handle$ = Linkage.keep(1, null, handleError$);
      } }
    return (MethodHandle) handle$.get();
  }
  
  private static MethodType bootstrapType()
  {
    Class[] params$ = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class };
    
    return MethodType.methodType(CallSite.class, params$);
  }
  
  private static MethodType constructorType()
  {
    Class[] params$ = { CameraDeviceClosure7.class, CameraDevice.class };
    
    return MethodType.methodType(Void.TYPE, params$);
  }
  
  /**
   * findSpecial with this class as caller binds the private setter directly; the resulting handle
   * takes the receiver first, so its type is (closure, CameraDevice)void.
   */
  private static MethodHandle constructorHandle()
  {
    Linkage handle$ = Linkage.cells.get(2);
    if (handle$ == null) {
      try {
        handle$ = Linkage.keep(2, MethodHandles.lookup().findSpecial(CameraDeviceClosure7.class, "$$robo$$android_hardware_camera2_impl_CameraDevice_7$__constructor__", constructorTargetType(), CameraDeviceClosure7.class), null);
      } catch (ReflectiveOperationException e$) {
        handle$ = Linkage.keep(2, null, Linkage.failure(e$));
      } catch (LinkageError handleError$) {
        handle$ = Linkage.keep(2, null, handleError$);
      } }
    return (MethodHandle) handle$.get();
  }
  
  /**
   * No receiver here; findSpecial adds it, and the resulting type must equal constructorType or
   * site throws.
   */
  private static MethodType constructorTargetType()
  {
    Class[] params$ = { CameraDevice.class };
    
    return MethodType.methodType(Void.TYPE, params$);
  }
  
  /**
   * Uses cells 3 (site) and 4 (target) in the same way bindConstructor uses 0 and 2, with the site
   * type (closure)void.
   */
  private static void bindRun(CameraDeviceClosure7 instance) {
    Linkage callSite$ = Linkage.cells.get(3);
    if (callSite$ == null) {
      try {
        callSite$ = Linkage.keep(3, 
          Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
      } catch (LinkageError callSiteError$) {
        callSite$ = Linkage.keep(3, null, callSiteError$);
      } }
    try { ((CallSite) callSite$.get()).getTarget().invokeExact(instance); } catch (Throwable $throwable) { throw Linkage.pass($throwable); }
  }
  
  private static MethodType runType()
  {
    Class[] params$ = { CameraDeviceClosure7.class };
    
    return MethodType.methodType(Void.TYPE, params$);
  }
  
  private static MethodHandle runHandle()
  {
    Linkage handle$ = Linkage.cells.get(4);
    if (handle$ == null) {
      try {
        handle$ = Linkage.keep(4, MethodHandles.lookup().findSpecial(CameraDeviceClosure7.class, "$$robo$$android_hardware_camera2_impl_CameraDevice_7$run", noArgsType(), CameraDeviceClosure7.class), null);
      } catch (ReflectiveOperationException e$) {
        handle$ = Linkage.keep(4, null, Linkage.failure(e$));
      } catch (LinkageError handleError$) {
        handle$ = Linkage.keep(4, null, handleError$);
      } }
    return (MethodHandle) handle$.get();
  }
  
  private static MethodType noArgsType()
  {
    Class[] params$ = new Class[0];
    
    return MethodType.methodType(Void.TYPE, params$);
  }
  
  /**
   * Cell 5 caches a site from bootstrapInit, which takes no target handle; the value its target
   * returns for this instance becomes __robo_data__.
   */
  private static Object bindInit(CameraDeviceClosure7 instance) {
    Linkage callSite$ = Linkage.cells.get(5);
    if (callSite$ == null) {
      try {
        callSite$ = Linkage.keep(5, 
          Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError callSiteError$) {
        callSite$ = Linkage.keep(5, null, callSiteError$);
      } }
    // Without the (Object) cast, the call's return type would not match initType and invokeExact
    // would throw.
    try { return (Object) ((CallSite) callSite$.get()).getTarget().invokeExact(instance);
    } catch (Throwable $throwable) { throw Linkage.pass($throwable); }
  }
  
  private static MethodHandle initHandle()
  {
    Linkage handle$ = Linkage.cells.get(6);
    if (handle$ == null) {
      try {
        handle$ = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException e$) {
        handle$ = Linkage.keep(6, null, Linkage.failure(e$));
      } catch (LinkageError handleError$) {
        handle$ = Linkage.keep(6, null, handleError$);
      } }
    return (MethodHandle) handle$.get();
  }
  
  private static MethodType initBootstrapType()
  {
    Class[] params$ = { MethodHandles.Lookup.class, String.class, MethodType.class };
    
    return MethodType.methodType(CallSite.class, params$);
  }
  
  private static MethodType initType()
  {
    Class[] params$ = { CameraDeviceClosure7.class };
    
    return MethodType.methodType(java.lang.Object.class, params$);
  }
  
  /**
   * keep uses compareAndSet against null and then reads the slot back, so racing threads all end
   * up using the first stored entry.
   */
  private static final class Linkage
  {
    /**
     * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor target, 3 run site, 4 run
     * target, 5 initializing site, 6 bootstrapInit handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    

    final Object value;
    
    final LinkageError error;
    

    Linkage(Object value$, LinkageError error$)
    {
      value = value$;
      error = error$;
    }
    
    static Linkage keep(int cell$, Object value$, LinkageError error$) { cells.compareAndSet(cell$, null, new Linkage(value$, error$));
      return cells.get(cell$);
    }
    
    /**
     * A stored error makes every read fail the same way, so one failed link is never retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    
    /**
     * args$[2] is the requested type; a bootstrap result that is not a CallSite, or whose target
     * type differs, ends up wrapped in BootstrapMethodError, while Errors are rethrown unchanged.
     */
    static Object site(MethodHandle bootstrap$, Object... args$) { try {
        Object v$ = bootstrap$.invokeWithArguments(args$);
        if (!(v$ instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)v$).getTarget().type().equals(args$[2])) {
          throw new WrongMethodTypeException();
        }
        return v$;
      } catch (Error e$) {
        throw e$;
      } catch (Throwable e$) {
        throw new BootstrapMethodError(e$);
      } }
    
    static Object constant(MethodHandle bootstrap$, Object... args$) { try {
        if ((bootstrap$.type().parameterCount() < 2) || 
          (bootstrap$.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class)args$[2]).invoke(bootstrap$
          .invokeWithArguments(args$));
      } catch (Error e$) {
        throw e$;
      } catch (Throwable e$) {
        throw new BootstrapMethodError(e$);
      } }
    
    /**
     * Returns an existing LinkageError cause directly; otherwise it picks IllegalAccessError,
     * NoSuchMethodError or NoSuchFieldError by exception type, falling back to
     * IncompatibleClassChangeError, and records the underlying cause, or the exception itself, as
     * the new error's cause.
     */
    static LinkageError failure(ReflectiveOperationException err$) {
      if ((err$.getCause() instanceof LinkageError)) {
        return (LinkageError)err$.getCause();
      }
      LinkageError le$ = new IncompatibleClassChangeError(err$.getMessage());
      if ((err$ instanceof IllegalAccessException))
        le$ = new IllegalAccessError(err$.getMessage());
      if ((err$ instanceof NoSuchMethodException))
        le$ = new NoSuchMethodError(err$.getMessage());
      if ((err$ instanceof NoSuchFieldException))
        le$ = new NoSuchFieldError(err$.getMessage());
      le$.initCause(err$.getCause() == null ? err$ : err$.getCause());
      return le$;
    }
    
    // Rethrows any throwable unchecked.
    static <T extends Throwable> RuntimeException pass(Throwable error$) throws T {
      throw (T) error$;
    }
  }
}
