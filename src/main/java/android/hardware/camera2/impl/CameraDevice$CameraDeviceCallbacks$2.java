/*
 * Defers a capture-started notification: an instance holds a callbacks object, a listener holder
 * and a timestamp, and when run it tells the holder's listener that capture started, unless the
 * camera device behind the callbacks reports itself closed. Neither the three-argument constructor
 * nor run does the work directly. Each passes through a call site made by Robolectric's
 * InvokeDynamicSupport bootstrap, whose target starts as the private $$robo$$ method that holds
 * the real body. Every constructor first fills __robo_data__ through a separate bootstrapInit call
 * site, and the nested Linkage class keeps the resolved sites, handles and failures in fixed
 * static slots shared by all instances.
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

public class CameraDevice$CameraDeviceCallbacks$2 implements Runnable, ShadowedObject {
  /**
   * The run body reads this object's this$0 field by reflection to get the CameraDevice that it
   * both checks and passes to the listener.
   */
  CameraDevice.CameraDeviceCallbacks callbacks;
  CameraDevice.CaptureListenerHolder holder;
  /**
   * Passed unchanged as the third argument of onCaptureStarted.
   */
  long timestamp;

  /**
   * Per-instance data returned by the init call site. $$robo$init sets it at most once and skips
   * the call when the field is already non-null.
   */
  public java.lang.Object __robo_data__;

  /**
   * Real constructor body, reached through the call site in slot 0. It only stores the three
   * arguments.
   */
  private void $$robo$$android_hardware_camera2_impl_CameraDevice_CameraDeviceCallbacks_2$__constructor__(android.hardware.camera2.impl.CameraDevice.CameraDeviceCallbacks callbacks, android.hardware.camera2.impl.CameraDevice.CaptureListenerHolder holder, long timestamp) {
    { this.callbacks = callbacks;
      this.holder = holder;
      this.timestamp = timestamp; }
  }

  private final void $$robo$$android_hardware_camera2_impl_CameraDevice_CameraDeviceCallbacks_2$run() {
    // The enclosing CameraDevice is read from the callbacks' this$0 field and asked isClosed
    // reflectively. A true answer drops the notification, so events arriving after close reach no
    // listener. The Boolean is unboxed, so a null answer throws NullPointerException.
    if (!org.robolectric.util.ReflectionHelpers.<Boolean>callInstanceMethod(org.robolectric.util.ReflectionHelpers.<CameraDevice>getField(callbacks, "this$0"), "isClosed")) {
      // The device is fetched again by the same reflective read rather than kept from the check.
      // The request comes from the holder, not from a field of this class.
      holder.getListener().onCaptureStarted(org.robolectric.util.ReflectionHelpers.<CameraDevice>getField(callbacks, "this$0"), holder.getRequest(), timestamp);
    }
  }

  private void __constructor__(android.hardware.camera2.impl.CameraDevice.CameraDeviceCallbacks callbacks, android.hardware.camera2.impl.CameraDevice.CaptureListenerHolder holder, long timestamp) {
    $$robo$$android_hardware_camera2_impl_CameraDevice_CameraDeviceCallbacks_2$__constructor__(callbacks, holder, timestamp);
  }

  /**
   * $$robo$init runs before the fields are assigned, so __robo_data__ is already set when the
   * constructor call site executes.
   */
  public CameraDevice$CameraDeviceCallbacks$2(android.hardware.camera2.impl.CameraDevice.CameraDeviceCallbacks callbacks, android.hardware.camera2.impl.CameraDevice.CaptureListenerHolder holder, long timestamp) {
    $$robo$init();
    linkConstructor(this, callbacks, holder, timestamp);
  }

  /**
   * Dispatches through the slot-3 call site. The bootstrap decides the target, which starts as the
   * private run body.
   */
  public void run() {
    linkRun(this);
  }

  /**
   * Only the data field is set here. callbacks and holder stay null and timestamp stays 0.
   */
  public CameraDevice$CameraDeviceCallbacks$2() {
    $$robo$init();
  }

  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Resolves slot 0 on first use and then invokes its current target. The arguments must match
   * constructorType exactly, receiver first, because invokeExact performs no conversions.
   */
  private static void linkConstructor(CameraDevice$CameraDeviceCallbacks$2 receiver, android.hardware.camera2.impl.CameraDevice.CameraDeviceCallbacks callbacks, android.hardware.camera2.impl.CameraDevice.CaptureListenerHolder holder, long timestamp) {
    Linkage link = Linkage.cells.get(0);
    if (link == null) {
      try {
        link = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      } catch (LinkageError e) {
        // A failed bootstrap is cached, so every later construction rethrows the same error from
        // link.get() without retrying.
        link = Linkage.keep(0, null, e);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(receiver, callbacks, holder, timestamp);
    } catch (Throwable t) {
      // pass rethrows t unchanged, checked exceptions included, without wrapping. The throw
      // keyword only ends the method, since pass never returns normally.
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 1 holds the handle to InvokeDynamicSupport.bootstrap, which the constructor and run sites
   * share.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage link = Linkage.cells.get(1);
    if (link == null) {
      try {
        link = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        // Reflective failures become the matching LinkageError before caching, so get() can throw
        // them without a checked-exception declaration.
        link = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) link.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
    return MethodType.methodType(CallSite.class, types);
  }

  /**
   * The call-site type includes the receiver: (CameraDevice$CameraDeviceCallbacks$2,
   * CameraDeviceCallbacks, CaptureListenerHolder, long)void.
   */
  private static MethodType constructorType() {
    Class<?>[] types = {CameraDevice$CameraDeviceCallbacks$2.class, android.hardware.camera2.impl.CameraDevice.CameraDeviceCallbacks.class, CameraDevice.CaptureListenerHolder.class, long.class};
    return MethodType.methodType(void.class, types);
  }

  private static MethodHandle constructorHandle() {
    Linkage link = Linkage.cells.get(2);
    if (link == null) {
      try {
        // findSpecial, with this class as caller, binds the private method without virtual
        // dispatch and prepends the receiver. This turns constructorTargetType's three parameters
        // into the four of constructorType, which site then compares.
        link = Linkage.keep(2, MethodHandles.lookup().findSpecial(CameraDevice$CameraDeviceCallbacks$2.class, "$$robo$$android_hardware_camera2_impl_CameraDevice_CameraDeviceCallbacks_2$__constructor__", constructorTargetType(), CameraDevice$CameraDeviceCallbacks$2.class), null);
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) link.get();
  }

  private static MethodType constructorTargetType() {
    Class<?>[] types = {android.hardware.camera2.impl.CameraDevice.CameraDeviceCallbacks.class, CameraDevice.CaptureListenerHolder.class, long.class};
    return MethodType.methodType(void.class, types);
  }

  /**
   * Same pattern as linkConstructor, for slot 3, with the one-parameter type (receiver)void.
   */
  private static void linkRun(CameraDevice$CameraDeviceCallbacks$2 receiver) {
    Linkage link = Linkage.cells.get(3);
    if (link == null) {
      try {
        link = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
      } catch (LinkageError e) {
        link = Linkage.keep(3, null, e);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodType runType() {
    Class<?>[] types = {CameraDevice$CameraDeviceCallbacks$2.class};
    return MethodType.methodType(void.class, types);
  }

  private static MethodHandle runHandle() {
    Linkage link = Linkage.cells.get(4);
    if (link == null) {
      try {
        link = Linkage.keep(4, MethodHandles.lookup().findSpecial(CameraDevice$CameraDeviceCallbacks$2.class, "$$robo$$android_hardware_camera2_impl_CameraDevice_CameraDeviceCallbacks_2$run", runTargetType(), CameraDevice$CameraDeviceCallbacks$2.class), null);
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) link.get();
  }

  private static MethodType runTargetType() {
    // Empty because findSpecial adds the receiver, which yields exactly runType.
    Class<?>[] types = {};
    return MethodType.methodType(void.class, types);
  }

  /**
   * The slot-5 call site comes from bootstrapInit with no target handle, so site receives one
   * argument fewer. Its target maps the receiver to the Object stored in __robo_data__.
   */
  private static Object linkInit(CameraDevice$CameraDeviceCallbacks$2 receiver) {
    Linkage link = Linkage.cells.get(5);
    if (link == null) {
      try {
        link = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError e) {
        link = Linkage.keep(5, null, e);
      }
    }
    try {
      return (Object) ((CallSite) link.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodHandle initHandle() {
    Linkage link = Linkage.cells.get(6);
    if (link == null) {
      try {
        link = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) link.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType initType() {
    Class<?>[] types = {CameraDevice$CameraDeviceCallbacks$2.class};
    return MethodType.methodType(Object.class, types);
  }

  // Caches each resolved call site or handle per slot, rethrowing a stored linkage error on use.
  private static final class Linkage {
    /**
     * Seven slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 run site, 4 run
     * handle, 5 init site, 6 bootstrapInit handle. A null slot means it has not been resolved yet.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object value;
    final LinkageError error;

    Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet lets only the first writer win. A thread that loses the race returns the
     * Linkage stored earlier, so every caller sees one result per slot, failures included.
     */
    static Linkage keep(int cell, final Object value, final LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A stored error is thrown on every call and never cleared.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args arrive as lookup, name, type and, when present, a target handle, so args[2] is the
     * requested MethodType. The type check guarantees the later invokeExact fits. Errors pass
     * through unchanged, and any other throwable becomes BootstrapMethodError, a LinkageError that
     * the slot callers catch.
     */
    static Object site(MethodHandle bsm, Object... args) {
      try {
        Object site = bsm.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bsm, Object... args) {
      try {
        if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)args[2]).invoke(bsm.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
   
    /**
     * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is
     * that exception. A cause that is already a LinkageError is returned as is, and unlisted
     * exception types fall back to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError)e.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException)
        error = new IllegalAccessError(e.getMessage());
     
      if (e instanceof NoSuchMethodException)
        error = new NoSuchMethodError(e.getMessage());
     
      if (e instanceof NoSuchFieldException)
        error = new NoSuchFieldError(e.getMessage());
     
      error.initCause((e.getCause() == null ? e : e.getCause()));
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T)t;
    }
  };
}
