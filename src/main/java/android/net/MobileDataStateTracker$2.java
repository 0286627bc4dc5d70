/*
 * Fills a lookup table that turns PhoneConstants.DataState ordinals into the case numbers 1 to 4
 * for a switch, and gives each instance Robolectric per-instance data through a lazily linked call
 * site. The constructor calls $$robo$init, which fills __robo_data__ once through initSite.
 * initSite links the "initializing" call site using InvokeDynamicSupport.bootstrapInit. The site
 * is cached in Linkage cell 0 and the bootstrap handle in cell 1. Because the cells are static,
 * the first caller links and every later call reuses that result or its error.
 */
package android.net;

import com.android.internal.telephony.PhoneConstants;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MobileDataStateTracker$2 implements ShadowedObject {

  /**
   * Indexed by DataState.ordinal(); listed constants map to 1 through 4, and any other ordinal
   * keeps the array default of 0.
   */
  static int[] $SwitchMap$com$android$internal$telephony$PhoneConstants$DataState;

  static {
    try {
      // A checked exception from this hook is rethrown as ExceptionInInitializerError, so the
      // class fails to initialize with the cause attached.
      RobolectricInternals.classInitializing(MobileDataStateTracker$2.class);
    } catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  static void __staticInitializer__() {
    // Sizing from values().length keeps every ordinal in range even if the enum has more constants
    // than the four mapped below.
    $SwitchMap$com$android$internal$telephony$PhoneConstants$DataState = new int[PhoneConstants.DataState.values().length];
    try {
      // Each store is guarded separately, so a DataState without one of these constants only skips
      // that entry; without SUSPENDED, for example, the other slots still get 1, 2 and 4.
      $SwitchMap$com$android$internal$telephony$PhoneConstants$DataState[PhoneConstants.DataState.DISCONNECTED.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      $SwitchMap$com$android$internal$telephony$PhoneConstants$DataState[PhoneConstants.DataState.CONNECTING.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    try {
      $SwitchMap$com$android$internal$telephony$PhoneConstants$DataState[PhoneConstants.DataState.SUSPENDED.ordinal()] = 3;
    } catch (NoSuchFieldError ex) {}
    try {
      $SwitchMap$com$android$internal$telephony$PhoneConstants$DataState[PhoneConstants.DataState.CONNECTED.ordinal()] = 4;
    } catch (NoSuchFieldError ex) {}
  }

  protected void $$robo$init() {
    // The null check means a repeated call keeps the first data object instead of linking and
    // creating a new one.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  public Object __robo_data__;

  public MobileDataStateTracker$2() {
    $$robo$init();
  }

  private static Object initSite(MobileDataStateTracker$2 owner) {
    // If two threads race here, keep's compareAndSet stores only the first Linkage, and both
    // threads go on with that one.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError error) {
        // A linking failure is cached as well, so each later call rethrows the same error instead
        // of trying to link again.
        linked = Linkage.keep(0, null, error);
      }
    }

    try {
      // invokeExact needs the target type to be exactly (MobileDataStateTracker$2)Object, which
      // site() checks against initType() before caching.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(owner);
    } catch (Throwable thrown) {
      // pass lets checked throwables from the target escape unchanged, even though this method
      // declares none.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // The reflective exception is turned into a LinkageError so it fits the cell's error slot;
        // see failure below.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initType() {
    Class<?>[] parameters = new Class<?>[]{MobileDataStateTracker$2.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // One cell per linked call site or method handle; a failed link keeps its error.
  private static final class Linkage {
    final Object value;
    final LinkageError error;
    /**
     * Cell 0 holds the "initializing" call site and cell 1 holds the bootstrapInit handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // Only a null cell is replaced, so the re-read returns whichever Linkage won, which may not
      // be the one just built.
      Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
      return Linkage.cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    static Object site(MethodHandle bootstrap, Object... descriptor) {
      try {
        // The descriptor is the lookup, the name, the expected MethodType and then any extra
        // bootstrap arguments; index 2 is the type checked below.
        Object result = bootstrap.invokeWithArguments(descriptor);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        } else {
          CallSite site = (CallSite) result;
          if (!site.getTarget().type().equals(descriptor[2])) {
            throw new WrongMethodTypeException();
          } else {
            return site;
          }
        }
      } catch (Error error) {
        // Errors pass through as they are; any other throwable from bootstrapping is wrapped in
        // BootstrapMethodError.
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... descriptor) {
      try {
        // The bootstrap must take at least two parameters with a Lookup first; its result is then
        // cast through identity on the class at descriptor[2].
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
      // A cause that is already a LinkageError is returned as it is, with no wrapping.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      } else {
        // IncompatibleClassChangeError is the default; the checks below replace it with the
        // matching error for the three known exception kinds.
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

        error.initCause(e.getCause() == null ? e : e.getCause());
        return error;
      }
    }

    // Rethrows any throwable unchecked.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The cast is erased, so any throwable is thrown; the RuntimeException return type lets
      // callers write throw pass(x).
      throw (T) thrown;
    }
  }
}
