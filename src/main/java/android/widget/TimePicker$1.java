/*
 * Implements a time-changed listener whose constructor and onTimeChanged body are each run through
 * a lazily linked java.lang.invoke call site instead of being called directly. Each call site is
 * built by a bootstrap method from Robolectric's InvokeDynamicSupport, which receives the private
 * body as a method handle and supplies the target. The instance data slot is filled the same way
 * through bootstrapInit before the constructor call site runs. The nested Linkage class keeps
 * every looked-up handle and linked call site in a fixed slot of a shared array, along with any
 * LinkageError that linking raised, so later calls reuse the first stored result.
 */
package android.widget;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
  value =
      "This class is final. Consider using the real thing, or adding/enhancing a Robolectric"
          + " shadow for it."
)
public class TimePicker$1 implements TimePicker.OnTimeChangedListener, ShadowedObject {

  /**
   * Per-instance data returned by the initializing call site; it stays null until $$robo$init runs
   * and is handed out by $$robo$getData.
   */
  public Object __robo_data__;

  /** Fills the Robolectric instance data on first call. */
  protected void $$robo$init() {
    // The slot is filled only while it is null, so repeated calls keep the first value; if the
    // init call site returns null, the next call tries again.
    if (__robo_data__ == null) {
      __robo_data__ =
          initSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Runs the constructor body through the call site kept in cell 0, linking it on first use with
   * the name __constructor__, the receiver-first type and a handle to the private body.
   */
  private static void constructorSite(TimePicker$1 receiver) {
    // A null cell means nothing is linked yet; two threads may both link here, but keep stores
    // only the first result and both go on with it.
    Linkage site = Linkage.cells.get(0);
    if (site == null) {
      try {
        site =
            Linkage
                .keep(
                    0,
                    Linkage
                        .site(
                            bootstrapHandle(),
                            MethodHandles.lookup(),
                            "__constructor__",
                            constructorType(),
                            constructorImplHandle()),
                    null);
      } catch (LinkageError e) {
        // Bootstrap failures arrive as LinkageError, because site wraps other throwables in
        // BootstrapMethodError; caching the error makes every later construction rethrow it
        // without relinking.
        site =
            Linkage.keep(0, null, e);
      }
    }
    // invokeExact needs the static argument and return types to match the call site type exactly,
    // here (TimePicker$1)void.
    try {
      ((CallSite) site.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      // pass rethrows t unchanged, checked or not, so exceptions from the body reach the caller as
      // thrown; the throw keyword only satisfies the compiler, since pass never returns.
      throw Linkage.pass(t);
    }
  }

  /**
   * Looks up the static bootstrap method once and keeps it in cell 1; a lookup failure is stored
   * as a LinkageError and rethrown by get on this and every later call.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage link = Linkage.cells.get(1);
    if (link == null) {
      try {
        link =
            Linkage
                .keep(
                    1,
                    MethodHandles
                        .lookup()
                        .findStatic(
                            InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                    null);
      } catch (ReflectiveOperationException e) {
        // For example, a NoSuchMethodException from findStatic becomes a NoSuchMethodError whose
        // cause is that exception.
        link =
            Linkage
                .keep(
                    1,
                    null,
                    Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(1, null, e);
      }
    }
    return ((MethodHandle) link.get());
  }

  /**
   * Parameter order matches the argument list handed to Linkage.site: lookup, name, call site
   * type, implementation handle, so args[2] there is the MethodType.
   */
  private static java.lang.invoke.MethodType bootstrapType() {
    Class<?>[] params =
        new Class<?>[] {
          MethodHandles.Lookup.class, String.class,
              MethodType.class, MethodHandle.class
        };
    return MethodType.methodType(CallSite.class, params);
  }

  /**
   * The receiver comes first because the call site is invoked like a static method, with the
   * instance as its first argument.
   */
  private static MethodType constructorType() {
    Class<?>[] params =
        new Class<?>[] {
          TimePicker$1.class
        };
    return MethodType.methodType(void.class, params);
  }

  /**
   * findSpecial with TimePicker$1 as caller binds straight to the private body with no virtual
   * dispatch, and the handle it returns takes the receiver first, giving (TimePicker$1)void to
   * match constructorType.
   */
  private static MethodHandle constructorImplHandle() {
    Linkage link =
        Linkage.cells.get(2);
    if (link == null) {
      try {
        link =
            Linkage
                .keep(
                    2,
                    MethodHandles
                        .lookup()
                        .findSpecial(
                            TimePicker$1.class,
                            "$$robo$$android_widget_TimePicker_1$__constructor__",
                            constructorImplType(),
                            TimePicker$1.class),
                    null);
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(2, null, e);
      }
    }
    return ((MethodHandle) link.get());
  }

  /**
   * Empty because findSpecial adds the receiver parameter itself.
   */
  private static MethodType constructorImplType() {
    Class<?>[] params = new Class<?>[] {};
    return MethodType.methodType(void.class, params);
  }

  /**
   * Constructor body handed to the bootstrap as a method handle; there is nothing to initialise.
   */
  private void $$robo$$android_widget_TimePicker_1$__constructor__() {}

  private void __constructor__() {
    $$robo$$android_widget_TimePicker_1$__constructor__();
  }

  /**
   * Instance data is filled before the constructor call site runs, so it is already set when the
   * call site's target receives this instance.
   */
  public TimePicker$1() {
    $$robo$init();
    constructorSite(this);
  }

  /**
   * Same lazy pattern as constructorSite, using cell 3 for the call site and cell 4 for the handle
   * to the listener body; hour and minute are passed through as given, with no range check.
   */
  private static void onTimeChangedSite(
      TimePicker$1 receiver,
      TimePicker view,
      int hourOfDay,
      int minute) {
    Linkage site = Linkage.cells.get(3);
    if (site == null) {
      try {
        site =
            Linkage
                .keep(
                    3,
                    Linkage
                        .site(
                            bootstrapHandle(),
                            MethodHandles.lookup(),
                            "onTimeChanged",
                            onTimeChangedType(),
                            onTimeChangedImplHandle()),
                    null);
      } catch (LinkageError e) {
        site =
            Linkage.keep(3, null, e);
      }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(receiver, view, hourOfDay, minute);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType onTimeChangedType() {
    Class<?>[] params =
        new Class<?>[] {
          TimePicker$1.class,
          android.widget.TimePicker.class,
          Integer.TYPE,
          Integer.TYPE
        };
    return MethodType.methodType(void.class, params);
  }

  private static MethodHandle onTimeChangedImplHandle() {
    Linkage link =
        Linkage.cells.get(4);
    if (link == null) {
      try {
        link =
            Linkage
                .keep(
                    4,
                    MethodHandles
                        .lookup()
                        .findSpecial(
                            TimePicker$1.class,
                            "$$robo$$android_widget_TimePicker_1$onTimeChanged",
                            onTimeChangedImplType(),
                            TimePicker$1.class),
                    null);
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(4, null, e);
      }
    }
    return ((MethodHandle) link.get());
  }

  private static MethodType onTimeChangedImplType() {
    Class<?>[] params =
        new Class<?>[] {
          android.widget.TimePicker.class,
          Integer.TYPE,
          Integer.TYPE
        };
    return MethodType.methodType(void.class, params);
  }

  /**
   * Listener body: does nothing with the view or the time values.
   */
  private final void $$robo$$android_widget_TimePicker_1$onTimeChanged(
      android.widget.TimePicker view, int hourOfDay, int minute) {}

  /** @see android.widget.TimePicker.OnTimeChangedListener#onTimeChanged(android.widget.TimePicker, int, int) */
  @Override
  public void onTimeChanged(android.widget.TimePicker view, int hourOfDay, int minute) {
    // Each callback goes through the call site, so the linked target decides what runs.
    onTimeChangedSite(this, view, hourOfDay, minute);
  }

  /**
   * Links the initializing call site in cell 5 with bootstrapInit, passing only lookup, name and
   * type because that bootstrap takes no implementation handle, then invokes it with the new
   * instance and returns its result for __robo_data__.
   */
  private static java.lang.Object initSite(TimePicker$1 receiver) {
    Linkage site = Linkage.cells.get(5);
    if (site == null) {
      try {
        site =
            Linkage
                .keep(
                    5,
                    Linkage
                        .site(
                            initBootstrapHandle(),
                            MethodHandles.lookup(),
                            "initializing",
                            initType()),
                    null);
      } catch (LinkageError e) {
        site =
            Linkage.keep(5, null, e);
      }
    }
    try {
      // The (Object) cast fixes invokeExact's return type as Object, matching the
      // (TimePicker$1)Object call site type.
      return ((Object) ((CallSite) site.get()).getTarget().invokeExact(receiver));
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Resolved once into cell 6; its type has three parameters, unlike bootstrapType, which is why
   * initSite hands site no body handle.
   */
  private static MethodHandle initBootstrapHandle() {
    Linkage link = Linkage.cells.get(6);
    if (link == null) {
      try {
        link =
            Linkage
                .keep(
                    6,
                    MethodHandles
                        .lookup()
                        .findStatic(
                            org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                            "bootstrapInit",
                            initBootstrapType()),
                    null);
      } catch (ReflectiveOperationException e) {
        link =
            Linkage
                .keep(
                    6,
                    null,
                    Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(6, null, e);
      }
    }
    return ((MethodHandle) link.get());
  }

  private static java.lang.invoke.MethodType initBootstrapType() {
    Class<?>[] params =
        new Class<?>[] {
          MethodHandles.Lookup.class, String.class,
              MethodType.class
        };
    return MethodType.methodType(CallSite.class, params);
  }

  private static MethodType initType() {
    Class<?>[] params =
        new Class<?>[] {
          TimePicker$1.class
        };
    return MethodType.methodType(java.lang.Object.class, params);
  }

  /**
   * Per-class holder for lazily linked values: each instance holds either a resolved value or the
   * LinkageError that resolving it raised.
   */
  private static final class Linkage {
    /**
     * Seven slots: 0 and 3 hold the constructor and onTimeChanged call sites, 1 and 6 the
     * bootstrap handles, 2 and 4 the body handles, 5 the init call site.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet writes only into an empty slot, so the first stored Linkage wins and is
     * returned even when this caller built a different one; a cached failure is therefore
     * permanent for the class.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * Rethrows the stored error on every call, so a failed link fails the same way each time.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Calls the bootstrap with args as given (lookup, name, type and, for method sites, the body
     * handle) and checks the result before it is cached.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        // Both checks throw runtime exceptions that the catch below wraps in BootstrapMethodError;
        // for example, a target typed (TimePicker$1)Object returned for the void constructor site
        // fails the equals test against args[2].
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        } else {
          return result;
        }
      } catch (Error e) {
        // Errors, including LinkageErrors from the bootstrap, pass through unchanged; anything
        // else becomes a BootstrapMethodError, so callers only need to catch LinkageError.
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Turns a reflective lookup exception into a matching LinkageError so it can be cached and
     * thrown from get.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError already behind the exception is reused as is.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      // IncompatibleClassChangeError is the fallback for any other exception type; the checks
      // below replace it for the three known kinds.
      LinkageError le = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        le = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        le = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        le = new NoSuchFieldError(e.getMessage());
      }
      // The cause is the underlying cause when there is one, otherwise the reflective exception
      // itself.
      le.initCause(e.getCause() == null ? e : e.getCause());
      return le;
    }

    /**
     * Throws t through an unchecked cast to T, which erasure turns into a plain throw, so checked
     * throwables escape without being declared; the RuntimeException return type lets callers
     * write throw pass(t).
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
