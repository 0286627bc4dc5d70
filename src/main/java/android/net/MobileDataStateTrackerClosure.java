/*
 * A PhoneStateListener that copies each signal-strength update into the tracker's mSignalStrength
 * field by reflection. Neither the tracker constructor nor onSignalStrengthsChanged runs its body
 * directly. Each goes through a call site built by InvokeDynamicSupport.bootstrap from a
 * findSpecial handle to the matching private $$robo$$ method, so Robolectric decides what actually
 * runs. Every constructor first calls $$robo$init to fill __robo_data__ before any site runs.
 * Seven static Linkage cells cache the sites, handles and errors, so each one is linked at most
 * once.
 */
package android.net;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MobileDataStateTrackerClosure extends PhoneStateListener implements ShadowedObject {

  /**
   * Set only through the constructor site; the no-arg constructor leaves it null.
   */
  MobileDataStateTracker tracker;

  /**
   * The constructor body that the site reaches through the handle in cell 2; it only stores the
   * reference.
   */
  private void $$robo$$android_net_MobileDataStateTracker_1$__constructor__(MobileDataStateTracker tracker) {
    this.tracker = tracker;
  }

  private final void $$robo$$android_net_MobileDataStateTracker_1$onSignalStrengthsChanged(SignalStrength signalStrength) {
    // The field is written by name, so the string must match a field of MobileDataStateTracker.
    org.robolectric.util.ReflectionHelpers.setField(this.tracker, "mSignalStrength", signalStrength);
  }

  private void __constructor__(MobileDataStateTracker tracker) {
    $$robo$$android_net_MobileDataStateTracker_1$__constructor__(tracker);
  }

  public MobileDataStateTrackerClosure(MobileDataStateTracker tracker) {
    super();
    // Runs before constructorSite so __robo_data__ already exists when the constructor site's
    // target runs.
    $$robo$init();
    constructorSite(this, tracker);
  }

  @Override
  public void onSignalStrengthsChanged(SignalStrength signalStrength) {
    // Goes through the call site in cell 3 instead of calling the private body directly.
    signalStrengthsSite(this, signalStrength);
  }

  public MobileDataStateTrackerClosure() {
    super();
    // Only the per-instance data is set up here; no constructor site runs and tracker stays null.
    $$robo$init();
  }

  protected void $$robo$init() {
    // The null check keeps the first data object if init is reached again.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  public Object __robo_data__;

  private static void constructorSite(MobileDataStateTrackerClosure owner, MobileDataStateTracker tracker) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The bootstrap receives the lookup, the name, the (owner, tracker)void type and the
        // direct handle to the body; site() rejects a target of any other type.
        linked = Linkage.keep(0, Linkage.site(constructorBootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }

    try {
      ((CallSite) linked.get()).getTarget().invokeExact(owner, tracker);
    } catch (Throwable thrown) {
      // Checked throwables from the constructor body are rethrown unchanged through pass.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle constructorBootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // Cell 1 holds the bootstrap handle shared by the constructor and signal-strength sites.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", constructorBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static MethodType constructorBootstrapType() {
    // These four parameters line up with the four descriptor values passed to Linkage.site.
    Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = new Class<?>[]{MobileDataStateTrackerClosure.class, MobileDataStateTracker.class};
    // The receiver comes first, matching invokeExact(owner, tracker) in constructorSite.
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        // findSpecial with this class as the caller binds to this exact private method with no
        // virtual dispatch, and the handle takes the receiver first, giving
        // (MobileDataStateTrackerClosure, MobileDataStateTracker)void.
        linked = Linkage.keep(2, lookup.findSpecial(MobileDataStateTrackerClosure.class, "$$robo$$android_net_MobileDataStateTracker_1$__constructor__", roboConstructorType(), MobileDataStateTrackerClosure.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static MethodType roboConstructorType() {
    Class<?>[] parameters = new Class<?>[]{MobileDataStateTracker.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static void signalStrengthsSite(MobileDataStateTrackerClosure owner, SignalStrength signalStrength) {
    // Cell 3 is linked with the same bootstrap as the constructor, so a failure cached in cell 1
    // also blocks this site.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(constructorBootstrapHandle(), MethodHandles.lookup(), "onSignalStrengthsChanged", signalStrengthsType(), signalStrengthsHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }

    try {
      ((CallSite) linked.get()).getTarget().invokeExact(owner, signalStrength);
    } catch (Throwable thrown) {
      // Checked throwables from the listener body are rethrown unchanged through pass.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType signalStrengthsType() {
    Class<?>[] parameters = new Class<?>[]{MobileDataStateTrackerClosure.class, SignalStrength.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static MethodHandle signalStrengthsHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        // Same pattern as the constructor handle; the bound type becomes
        // (MobileDataStateTrackerClosure, SignalStrength)void, matching signalStrengthsType.
        linked = Linkage.keep(4, lookup.findSpecial(MobileDataStateTrackerClosure.class, "$$robo$$android_net_MobileDataStateTracker_1$onSignalStrengthsChanged", roboSignalStrengthsType(), MobileDataStateTrackerClosure.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static MethodType roboSignalStrengthsType() {
    Class<?>[] parameters = new Class<?>[]{SignalStrength.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static Object initSite(MobileDataStateTrackerClosure owner) {
    // Cell 5 caches the "initializing" site, which is separate from the method sites because it
    // uses bootstrapInit.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }

    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(owner);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    // Cell 6 is a separate cell from 1 because bootstrapInit takes three parameters, with no extra
    // method handle.
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initType() {
    Class<?>[] parameters = new Class<?>[]{MobileDataStateTrackerClosure.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // One cell per linked call site or method handle; a failed link keeps its error.
  private static final class Linkage {
    final Object value;
    final LinkageError error;
    /**
     * Cells 0 to 6: constructor site, shared bootstrap, constructor handle, signal site, signal
     * handle, init site and init bootstrap.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // The first writer wins; a losing thread gets the stored Linkage, not its own.
      Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
      return Linkage.cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        // A cached link failure is thrown again on every access.
        throw this.error;
      } else {
        return this.value;
      }
    }

    static Object site(MethodHandle bootstrap, Object... descriptor) {
      try {
        Object result = bootstrap.invokeWithArguments(descriptor);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        } else {
          CallSite site = (CallSite) result;
          // descriptor[2] is the MethodType given by the caller, for example signalStrengthsType()
          // for the signal site.
          if (!site.getTarget().type().equals(descriptor[2])) {
            throw new WrongMethodTypeException();
          } else {
            return site;
          }
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... descriptor) {
      try {
        // Rejects a bootstrap with fewer than two parameters or a non-Lookup first parameter
        // before invoking it.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        } else {
          Object result = bootstrap.invokeWithArguments(descriptor);
          MethodHandle identity = MethodHandles.identity((Class<?>) descriptor[2]);
          result = identity.invoke(result);
          return result;
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        // A LinkageError cause is returned directly.
        return (LinkageError) e.getCause();
      } else {
        LinkageError error = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
          error = new IllegalAccessError(e.getMessage());
        }

        if (e instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(e.getMessage());
        }

        if (e instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(e.getMessage());
        }

        // The original cause is attached if there is one; otherwise the reflective exception
        // itself becomes the cause.
        error.initCause(e.getCause() == null ? e : e.getCause());
        return error;
      }
    }

    // Rethrows any throwable unchecked.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // Erasure makes this cast a no-op, so the throwable leaves unchecked and the return type is
      // never produced.
      throw (T) thrown;
    }
  }
}
