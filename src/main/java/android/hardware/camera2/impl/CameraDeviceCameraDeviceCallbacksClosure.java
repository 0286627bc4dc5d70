/*
 * Runs a deferred error report as a Runnable. When run, it finds the CameraDevice held by the
 * callbacks object and, unless that device reports itself closed, passes the stored error code to
 * the device's state listener's onError. Neither construction nor run executes its body directly:
 * each goes through a call site built once by InvokeDynamicSupport, and that site's target is the
 * matching private method here. A per-instance data object is fetched the same way through
 * bindInit before any constructor work. The nested Linkage class caches each method handle and
 * call site, or the error from building it, in one of seven cells shared by all instances.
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

public class CameraDeviceCameraDeviceCallbacksClosure implements Runnable, ShadowedObject
{
  /**
   * Assigned only by the private field-setting method reached through bindConstructor; after the
   * no-argument constructor, callbacks stays null and errorCode stays 0.
   */
  CameraDevice.CameraDeviceCallbacks callbacks;int errorCode;
  /**
   * Holds the result of the initializing call site; $$robo$init assigns it only while it is null,
   * so it is set at most once per instance.
   */
  public java.lang.Object __robo_data__;
  
  public CameraDeviceCameraDeviceCallbacksClosure() { $$robo$init();
  }
  
  private void __constructor__(CameraDevice.CameraDeviceCallbacks callbacks, int errorCode) { $$robo$$android_hardware_camera2_impl_CameraDevice_CameraDeviceCallbacks_1$__constructor__(callbacks, errorCode); }
  
  /**
   * Both constructors call this first, so the data object exists before bindConstructor runs; the
   * null check keeps a later call from replacing it.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = bindInit(this);
    }
  }
  
  public java.lang.Object $$robo$getData() { return __robo_data__; }
  
  /**
   * Stores nothing itself: bindConstructor links cell 0 and invokes the private method that
   * assigns both fields, passing this as the receiver.
   */
  public CameraDeviceCameraDeviceCallbacksClosure(CameraDevice.CameraDeviceCallbacks callbacks, int errorCode) {
    $$robo$init();
    bindConstructor(this, callbacks, errorCode);
  }
  
  private void $$robo$$android_hardware_camera2_impl_CameraDevice_CameraDeviceCallbacks_1$__constructor__(CameraDevice.CameraDeviceCallbacks callbacks, int errorCode) {
    this.callbacks = callbacks;
    this.errorCode = errorCode;
  }
  
  /**
   * The body below is reached only through the linked run call site in bindRun.
   */
  @Override
  public void run()
  {
    bindRun(this);
  }
  
  /**
   * Reads the CameraDevice held in the callbacks' this$0 field by reflection and calls its
   * mDeviceListener's onError only when isClosed returns false, so a closed device gets no error
   * callback.
   */
  private final void $$robo$$android_hardware_camera2_impl_CameraDevice_CameraDeviceCallbacks_1$run() {
    if (!org.robolectric.util.ReflectionHelpers.<Boolean>callInstanceMethod(org.robolectric.util.ReflectionHelpers.<CameraDevice>getField(callbacks, "this$0"), "isClosed")) {
      org.robolectric.util.ReflectionHelpers.<android.hardware.camera2.CameraDevice.StateListener>getField(org.robolectric.util.ReflectionHelpers.<CameraDevice>getField(callbacks, "this$0"), "mDeviceListener").onError(org.robolectric.util.ReflectionHelpers.<CameraDevice>getField(callbacks, "this$0"), errorCode);
    }
  }
  
  /**
   * Cell 0 caches the call site. The first caller builds it from the bootstrap handle, the name
   * __constructor__, constructorType and constructorHandle. A LinkageError from any of these steps
   * is cached in its place, including a BootstrapMethodError from site, so every later
   * construction rethrows that same error from get.
   */
  private static void bindConstructor(CameraDeviceCameraDeviceCallbacksClosure instance, CameraDevice.CameraDeviceCallbacks callbacks, int errorCode) {
    Linkage callSite$ = Linkage.cells.get(0);
    if (callSite$ == null) {
      try {
        callSite$ = Linkage.keep(0, 
          Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      } catch (LinkageError callSiteError$) {
        callSite$ = Linkage.keep(0, null, callSiteError$);
      } }
    // invokeExact requires the call's static types (closure, callbacks, int, void return) to equal
    // constructorType exactly; any throwable, including a cached error from get, leaves through
    // pass unwrapped.
    try { ((CallSite) callSite$.get()).getTarget().invokeExact(instance, callbacks, errorCode); } catch (Throwable $throwable) { throw Linkage.pass($throwable); }
  }
  
  /**
   * Cell 1 holds a handle to InvokeDynamicSupport.bootstrap, shared by the constructor and run
   * sites; a failed lookup is converted by failure, cached, and rethrown by get on this and every
   * later call.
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
    Class[] params$ = { CameraDeviceCameraDeviceCallbacksClosure.class, CameraDevice.CameraDeviceCallbacks.class, Integer.TYPE };
    
    return MethodType.methodType(Void.TYPE, params$);
  }
  
  /**
   * findSpecial with this class as the special caller gives a handle to the private method with no
   * virtual dispatch; cell 2 keeps it or its lookup error.
   */
  private static MethodHandle constructorHandle()
  {
    Linkage handle$ = Linkage.cells.get(2);
    if (handle$ == null) {
      try {
        handle$ = Linkage.keep(2, MethodHandles.lookup().findSpecial(CameraDeviceCameraDeviceCallbacksClosure.class, "$$robo$$android_hardware_camera2_impl_CameraDevice_CameraDeviceCallbacks_1$__constructor__", constructorTargetType(), CameraDeviceCameraDeviceCallbacksClosure.class), null);
      } catch (ReflectiveOperationException e$) {
        handle$ = Linkage.keep(2, null, Linkage.failure(e$));
      } catch (LinkageError handleError$) {
        handle$ = Linkage.keep(2, null, handleError$);
      } }
    return (MethodHandle) handle$.get();
  }
  
  /**
   * Leaves out the receiver: findSpecial prepends this class, giving (closure, callbacks,
   * int)void, which is exactly constructorType and so passes the type check in site.
   */
  private static MethodType constructorTargetType()
  {
    Class[] params$ = { CameraDevice.CameraDeviceCallbacks.class, Integer.TYPE };
    
    return MethodType.methodType(Void.TYPE, params$);
  }
  
  /**
   * Same scheme as bindConstructor, but using cells 3 and 4: the site named run has type
   * (closure)void and targets the private run body.
   */
  private static void bindRun(CameraDeviceCameraDeviceCallbacksClosure instance) {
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
    Class[] params$ = { CameraDeviceCameraDeviceCallbacksClosure.class };
    
    return MethodType.methodType(Void.TYPE, params$);
  }
  
  private static MethodHandle runHandle()
  {
    Linkage handle$ = Linkage.cells.get(4);
    if (handle$ == null) {
      try {
        handle$ = Linkage.keep(4, MethodHandles.lookup().findSpecial(CameraDeviceCameraDeviceCallbacksClosure.class, "$$robo$$android_hardware_camera2_impl_CameraDevice_CameraDeviceCallbacks_1$run", noArgsType(), CameraDeviceCameraDeviceCallbacksClosure.class), null);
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
   * Cell 5 holds the initializing call site, bootstrapped by bootstrapInit with only lookup, name
   * and type (no target handle); its target's return value becomes __robo_data__.
   */
  private static Object bindInit(CameraDeviceCameraDeviceCallbacksClosure instance) {
    Linkage callSite$ = Linkage.cells.get(5);
    if (callSite$ == null) {
      try {
        callSite$ = Linkage.keep(5, 
          Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError callSiteError$) {
        callSite$ = Linkage.keep(5, null, callSiteError$);
      } }
    // The (Object) cast gives the call a declared return type of Object, which invokeExact needs
    // in order to match initType.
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
    Class[] params$ = { CameraDeviceCameraDeviceCallbacksClosure.class };
    
    return MethodType.methodType(java.lang.Object.class, params$);
  }
  
  /**
   * Each cell is written once: keep does compareAndSet from null and then reads the cell back, so
   * when threads race the first stored Linkage wins and every caller continues with that one,
   * whether it holds a value or an error.
   */
  private static final class Linkage
  {
    /**
     * Cell indices: 0 constructor site, 1 bootstrap handle, 2 constructor target, 3 run site, 4
     * run target, 5 initializing site, 6 bootstrapInit handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    

    final Object value;
    
    /**
     * Non-null means building failed; get throws this same instance on every call instead of
     * retrying.
     */
    final LinkageError error;
    

    Linkage(Object value$, LinkageError error$)
    {
      value = value$;
      error = error$;
    }
    
    static Linkage keep(int cell$, Object value$, LinkageError error$) { cells.compareAndSet(cell$, null, new Linkage(value$, error$));
      return cells.get(cell$);
    }
    
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    
    /**
     * args$ are lookup, name, type and any extra bootstrap arguments, so args$[2] is the requested
     * MethodType. A non-CallSite result or a target of a different type raises a runtime
     * exception, which the Throwable branch wraps in BootstrapMethodError; Errors pass through as
     * they are.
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
     * A LinkageError cause is returned unchanged. Otherwise IllegalAccessException maps to
     * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
     * NoSuchFieldError, and anything else to IncompatibleClassChangeError. The new error's cause
     * is the original cause, or the exception itself when it has none.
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
