/*
 * Defers a capture-completed notification: each instance stores a callbacks object, a listener
 * holder, a request and a capture result. On run it forwards the request and result to the
 * holder's listener through onCaptureCompleted, provided the owning camera device is not closed.
 * The four-argument constructor and run only dispatch through call sites built by Robolectric's
 * InvokeDynamicSupport bootstrap, whose initial target is the matching private $$robo$$ method.
 * Each constructor first obtains __robo_data__ from a bootstrapInit call site, and the seven
 * static slots of the nested Linkage class hold the resolved sites, handles and errors, so
 * resolution happens once per class.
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

public class CameraDevice$CameraDeviceCallbacks$3 implements Runnable, ShadowedObject {
  /**
   * Gives access to the owning CameraDevice through its this$0 field, read by reflection in run.
   */
  CameraDevice.CameraDeviceCallbacks callbacks;
  CameraDevice.CaptureListenerHolder holder;
  /**
   * run passes this stored request to the listener rather than asking the holder for one.
   */
  android.hardware.camera2.CaptureRequest request;
  /**
   * Handed unchanged to the listener as the third argument of onCaptureCompleted.
   */
  android.hardware.camera2.CaptureResult resultAsCapture;

  /**
   * Object produced by the init call site. It is filled once per instance and read back by
   * $$robo$getData.
   */
  public java.lang.Object __robo_data__;

  /**
   * Body behind the slot-0 call site. It assigns the four arguments and nothing else.
   */
  private void $$robo$$android_hardware_camera2_impl_CameraDevice_CameraDeviceCallbacks_3$__constructor__(android.hardware.camera2.impl.CameraDevice.CameraDeviceCallbacks callbacks, android.hardware.camera2.impl.CameraDevice.CaptureListenerHolder holder, android.hardware.camera2.CaptureRequest request, android.hardware.camera2.CaptureResult resultAsCapture) {
    { this.callbacks = callbacks;
      this.holder = holder;
      this.request = request;
      this.resultAsCapture = resultAsCapture; }
  }

  private final void $$robo$$android_hardware_camera2_impl_CameraDevice_CameraDeviceCallbacks_3$run() {
    // Reflectively reads the callbacks' this$0 field and calls isClosed on it. A closed device
    // makes run a no-op. The result is unboxed to boolean, so a null reply ends in
    // NullPointerException.
    if (!org.robolectric.util.ReflectionHelpers.<Boolean>callInstanceMethod(org.robolectric.util.ReflectionHelpers.<CameraDevice>getField(callbacks, "this$0"), "isClosed")) {
      // The same reflective field read is repeated to supply the device argument. The listener
      // gets the stored request and result, not the holder's values.
      holder.getListener().onCaptureCompleted(org.robolectric.util.ReflectionHelpers.<CameraDevice>getField(callbacks, "this$0"), request, resultAsCapture);
    }
  }

  private void __constructor__(android.hardware.camera2.impl.CameraDevice.CameraDeviceCallbacks callbacks, android.hardware.camera2.impl.CameraDevice.CaptureListenerHolder holder, android.hardware.camera2.CaptureRequest request, android.hardware.camera2.CaptureResult resultAsCapture) {
    $$robo$$android_hardware_camera2_impl_CameraDevice_CameraDeviceCallbacks_3$__constructor__(callbacks, holder, request, resultAsCapture);
  }

  /**
   * Data initialization precedes the constructor call site, so __robo_data__ is present before any
   * field is assigned.
   */
  public CameraDevice$CameraDeviceCallbacks$3(android.hardware.camera2.impl.CameraDevice.CameraDeviceCallbacks callbacks, android.hardware.camera2.impl.CameraDevice.CaptureListenerHolder holder, android.hardware.camera2.CaptureRequest request, android.hardware.camera2.CaptureResult resultAsCapture) {
    $$robo$init();
    linkConstructor(this, callbacks, holder, request, resultAsCapture);
  }

  /**
   * Goes through the slot-3 call site, whose bootstrapped target starts as the private run body.
   */
  public void run() {
    linkRun(this);
  }

  /**
   * Sets only __robo_data__. callbacks, holder, request and resultAsCapture all remain null.
   */
  public CameraDevice$CameraDeviceCallbacks$3() {
    $$robo$init();
  }

  /**
   * The null check limits the init call site to one call per instance, even though every
   * constructor calls this method.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * On first use, builds the slot-0 call site from the bootstrap handle, the name __constructor__,
   * constructorType and constructorHandle, and then invokes its target. The five arguments must
   * match constructorType exactly because invokeExact performs no conversions.
   */
  private static void linkConstructor(CameraDevice$CameraDeviceCallbacks$3 receiver, android.hardware.camera2.impl.CameraDevice.CameraDeviceCallbacks callbacks, android.hardware.camera2.impl.CameraDevice.CaptureListenerHolder holder, android.hardware.camera2.CaptureRequest request, android.hardware.camera2.CaptureResult resultAsCapture) {
    Linkage link = Linkage.cells.get(0);
    if (link == null) {
      try {
        link = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      } catch (LinkageError e) {
        // Storing the error means a broken link fails the same way on every later construction
        // instead of being retried.
        link = Linkage.keep(0, null, e);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(receiver, callbacks, holder, request, resultAsCapture);
    } catch (Throwable t) {
      // Rethrows whatever the target threw, checked exceptions included, exactly as thrown. pass
      // never returns, and the throw keyword only closes the method.
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Handle to InvokeDynamicSupport.bootstrap, cached in slot 1 and reused for both the constructor
   * and run call sites.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage link = Linkage.cells.get(1);
    if (link == null) {
      try {
        link = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        // failure maps the reflective exception to a LinkageError so that the cached value can be
        // rethrown unchecked.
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
   * Receiver plus four arguments: (CameraDevice$CameraDeviceCallbacks$3, CameraDeviceCallbacks,
   * CaptureListenerHolder, CaptureRequest, CaptureResult)void.
   */
  private static MethodType constructorType() {
    Class<?>[] types = {CameraDevice$CameraDeviceCallbacks$3.class, android.hardware.camera2.impl.CameraDevice.CameraDeviceCallbacks.class, CameraDevice.CaptureListenerHolder.class, android.hardware.camera2.CaptureRequest.class, android.hardware.camera2.CaptureResult.class};
    return MethodType.methodType(void.class, types);
  }

  private static MethodHandle constructorHandle() {
    Linkage link = Linkage.cells.get(2);
    if (link == null) {
      try {
        // Slot 2 resolves the private constructor body with findSpecial, which binds it without
        // virtual dispatch and prepends the receiver. That turns the four parameters of
        // constructorTargetType into the five that site requires.
        link = Linkage.keep(2, MethodHandles.lookup().findSpecial(CameraDevice$CameraDeviceCallbacks$3.class, "$$robo$$android_hardware_camera2_impl_CameraDevice_CameraDeviceCallbacks_3$__constructor__", constructorTargetType(), CameraDevice$CameraDeviceCallbacks$3.class), null);
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) link.get();
  }

  /**
   * Receiver omitted, because findSpecial supplies it as the leading parameter.
   */
  private static MethodType constructorTargetType() {
    Class<?>[] types = {android.hardware.camera2.impl.CameraDevice.CameraDeviceCallbacks.class, CameraDevice.CaptureListenerHolder.class, android.hardware.camera2.CaptureRequest.class, android.hardware.camera2.CaptureResult.class};
    return MethodType.methodType(void.class, types);
  }

  /**
   * Mirrors linkConstructor for slot 3: the site is named run, has type (receiver)void and takes
   * runHandle as its target.
   */
  private static void linkRun(CameraDevice$CameraDeviceCallbacks$3 receiver) {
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

  /**
   * Must equal runTargetType after findSpecial prepends the receiver, or site throws
   * WrongMethodTypeException.
   */
  private static MethodType runType() {
    Class<?>[] types = {CameraDevice$CameraDeviceCallbacks$3.class};
    return MethodType.methodType(void.class, types);
  }

  private static MethodHandle runHandle() {
    Linkage link = Linkage.cells.get(4);
    if (link == null) {
      try {
        link = Linkage.keep(4, MethodHandles.lookup().findSpecial(CameraDevice$CameraDeviceCallbacks$3.class, "$$robo$$android_hardware_camera2_impl_CameraDevice_CameraDeviceCallbacks_3$run", runTargetType(), CameraDevice$CameraDeviceCallbacks$3.class), null);
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) link.get();
  }

  /**
   * An empty parameter list grows to (CameraDevice$CameraDeviceCallbacks$3)void once the receiver
   * is prepended.
   */
  private static MethodType runTargetType() {
    Class<?>[] types = {};
    return MethodType.methodType(void.class, types);
  }

  /**
   * Builds the slot-5 site from the bootstrapInit handle with just lookup, name and type, so no
   * target handle is passed. Its target returns the Object that $$robo$init stores.
   */
  private static Object linkInit(CameraDevice$CameraDeviceCallbacks$3 receiver) {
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
        // Slot 6 holds the bootstrapInit handle, which takes three arguments rather than the four
        // of bootstrap.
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
    Class<?>[] types = {CameraDevice$CameraDeviceCallbacks$3.class};
    return MethodType.methodType(Object.class, types);
  }

  // Caches each resolved call site or handle per slot, rethrowing a stored linkage error on use.
  private static final class Linkage {
    /**
     * Fixed size 7, one slot per cached item, indexed 0 to 6 by the link and handle methods. A
     * null entry means not yet resolved.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object value;
    final LinkageError error;

    Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first stored Linkage survives. Losers of a race get that earlier value back, so all
     * threads agree on one outcome per slot.
     */
    static Linkage keep(int cell, final Object value, final LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Throws the cached error on each call, so a slot that failed once never yields a value.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args[2] is always the requested MethodType, because callers pass lookup, name, type and
     * then, optionally, the target handle. The bootstrap result must be a CallSite whose target
     * type equals it. Errors propagate unchanged and other throwables are wrapped in
     * BootstrapMethodError.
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
     * Example: an IllegalAccessException without a cause becomes an IllegalAccessError caused by
     * that exception. A LinkageError cause is returned directly, and unlisted types become
     * IncompatibleClassChangeError.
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

    /**
     * Throws t as the inferred type T, which lets checked throwables escape methods that do not
     * declare them.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T)t;
    }
  };
}
