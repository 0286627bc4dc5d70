/*
 * Listens for value changes on a NumberPicker and, in its body, updates a TimePicker's input
 * state, AM/PM flag and time-changed notification to follow the spinner. The constructor and
 * onValueChange each run through a java.lang.invoke call site that Robolectric's
 * InvokeDynamicSupport bootstrap links on first use, with the private body passed in as a method
 * handle. Instance data is filled first, through bootstrapInit. The nested Linkage class caches
 * each handle, call site or linking failure in one slot of a seven-slot array shared by all
 * instances. The change handler acts on the TimePicker field that the constructor body sets.
 */
package android.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;
import org.robolectric.util.ReflectionHelpers;

public class TimePicker$2 implements NumberPicker.OnValueChangeListener, ShadowedObject {

  /**
   * Per-instance data produced by the init call site in cell 5 and read back through
   * $$robo$getData.
   */
  public Object __robo_data__;

  /** Fills the Robolectric instance data on first call. */
  protected void $$robo$init() {
    // Filled once; later calls never replace a non-null value.
    if (__robo_data__ == null) {
      __robo_data__ =
          initSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Constructor call site in cell 0; the TimePicker argument travels through to the body, which
   * stores it.
   */
  private static void constructorSite(TimePicker$2 receiver,
      android.widget.TimePicker timePicker) {
    // The first caller links; concurrent callers may both try, and keep makes them share the first
    // stored site.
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
        // A failed link is cached, so later constructions rethrow the same LinkageError without
        // calling the bootstrap again.
        site =
            Linkage.keep(0, null, e);
      }
    }
    // The static types of receiver and timePicker must match (TimePicker$2,TimePicker)void exactly
    // for invokeExact.
    try {
      ((CallSite) site.get()).getTarget().invokeExact(receiver, timePicker);
    } catch (Throwable t) {
      // Checked and unchecked throwables from the body propagate as they are; pass never actually
      // returns.
      throw Linkage.pass(t);
    }
  }

  /**
   * Bootstrap lookup shared by both method call sites, kept in cell 1.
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
        // Reflective failures are converted to the matching LinkageError before caching.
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
   * Lookup, name, type, handle: the same order in which site receives its args, which makes
   * args[2] the expected call site type.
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
   * Receiver first, then the TimePicker, matching both the invokeExact call and the handle from
   * findSpecial.
   */
  private static MethodType constructorType() {
    Class<?>[] params =
        new Class<?>[] {
          TimePicker$2.class,
          android.widget.TimePicker.class
        };
    return MethodType.methodType(void.class, params);
  }

  /**
   * findSpecial binds to the private constructor body without virtual dispatch and prepends the
   * TimePicker$2 receiver to constructorImplType, producing the type constructorType expects.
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
                            TimePicker$2.class,
                            "$$robo$$android_widget_TimePicker_2$__constructor__",
                            constructorImplType(),
                            TimePicker$2.class),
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
   * Lists only the TimePicker, because findSpecial adds the receiver.
   */
  private static MethodType constructorImplType() {
    Class<?>[] params =
        new Class<?>[] {
          android.widget.TimePicker.class
        };
    return MethodType.methodType(void.class, params);
  }

  /**
   * Stores the picker that the change body later updates; nothing else is set.
   */
  private void $$robo$$android_widget_TimePicker_2$__constructor__(
      android.widget.TimePicker timePicker) {
    this.timePicker = timePicker;
  }

  TimePicker timePicker;

  private void __constructor__(android.widget.TimePicker timePicker) {
    $$robo$$android_widget_TimePicker_2$__constructor__(timePicker);
  }

  /**
   * Init runs before the constructor call site, so instance data exists first; the field is
   * assigned by the body the call site was linked with, not by this constructor directly.
   */
  public TimePicker$2(android.widget.TimePicker timePicker) {
    $$robo$init();
    constructorSite(this, timePicker);
  }

  /**
   * onValueChange call site in cell 3, with its body handle in cell 4; values reach the body
   * unchanged.
   */
  private static void onValueChangeSite(TimePicker$2 receiver,
      android.widget.NumberPicker spinner,
      int oldVal,
      int newVal) {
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
                            "onValueChange",
                            onValueChangeType(),
                            onValueChangeImplHandle()),
                    null);
      } catch (LinkageError e) {
        site =
            Linkage.keep(3, null, e);
      }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(receiver, spinner, oldVal, newVal);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Receiver, spinner, old value, new value; the int parameters are primitive, so boxed Integer
   * arguments would not match.
   */
  private static MethodType onValueChangeType() {
    Class<?>[] params =
        new Class<?>[] {
          TimePicker$2.class,
          android.widget.NumberPicker.class,
          Integer.TYPE,
          Integer.TYPE
        };
    return MethodType.methodType(void.class, params);
  }

  /**
   * Handle to the private change body, resolved once; a failed lookup is cached as its
   * LinkageError.
   */
  private static MethodHandle onValueChangeImplHandle() {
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
                            TimePicker$2.class,
                            "$$robo$$android_widget_TimePicker_2$onValueChange",
                            onValueChangeImplType(),
                            TimePicker$2.class),
                    null);
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(4, null, e);
      }
    }
    return ((MethodHandle) link.get());
  }

  private static MethodType onValueChangeImplType() {
    Class<?>[] params =
        new Class<?>[] {
          android.widget.NumberPicker.class,
          Integer.TYPE,
          Integer.TYPE
        };
    return MethodType.methodType(void.class, params);
  }

  /**
   * Reads and writes TimePicker's private state through ReflectionHelpers by member name, so those
   * names must match members present on TimePicker at run time.
   */
  private final void $$robo$$android_widget_TimePicker_2$onValueChange(
      android.widget.NumberPicker spinner, int oldVal, int newVal) {
    // Input state is updated first, ahead of the AM/PM check and the notification.
    ReflectionHelpers.callInstanceMethod(timePicker, "updateInputState");
    if (!timePicker.is24HourView()) {
      // in am/pm mode
      if ((oldVal == 11) && (newVal == 12) || (oldVal == 12) && (newVal == 11)) {
        // Only a step across the 11/12 boundary, in either direction, flips mIsAm: 11 to 12 with
        // mIsAm true sets it false, 12 to 11 flips it back, and 12 to 1 leaves it alone.
        ReflectionHelpers.setField(timePicker, "mIsAm", !ReflectionHelpers.<Boolean>getField(timePicker, "mIsAm"));
        // The AM/PM control is refreshed after the flag changes so it reflects the new value.
        ReflectionHelpers.callInstanceMethod(timePicker, "updateAmPmControl");
      }
    }
    // Runs in every case, 24-hour or not, after any AM/PM change.
    ReflectionHelpers.callInstanceMethod(timePicker, "onTimeChanged");
  }

  /** @see android.widget.NumberPicker.OnValueChangeListener#onValueChange(android.widget.NumberPicker, int, int) */
  @Override
  public void onValueChange(android.widget.NumberPicker spinner, int oldVal, int newVal) {
    // The call site's target decides what runs for each change.
    onValueChangeSite(this, spinner, oldVal, newVal);
  }

  public TimePicker$2() {
    $$robo$init();
  }

  /**
   * Links cell 5 through bootstrapInit with lookup, name and type only, then invokes it on the new
   * instance; the result becomes __robo_data__.
   */
  private static java.lang.Object initSite(TimePicker$2 receiver) {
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
      // The Object cast fixes invokeExact's return type to match the (TimePicker$2)Object site
      // type.
      return ((Object) ((CallSite) site.get()).getTarget().invokeExact(receiver));
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * bootstrapInit handle in cell 6; its three-parameter type is why initSite passes no body
   * handle.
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
          TimePicker$2.class
        };
    return MethodType.methodType(java.lang.Object.class, params);
  }

  /**
   * Holds a resolved value or the error from resolving it; the static array is shared by every
   * instance of TimePicker$2.
   */
  private static final class Linkage {
    /**
     * Slots: 0 constructor site, 1 bootstrap, 2 constructor body, 3 onValueChange site, 4 its
     * body, 5 init site, 6 init bootstrap.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Writes only into an empty slot, then reads the slot back, so racing callers all get the same
     * winner.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * A stored error is thrown again on each get.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Runs the bootstrap and accepts its result only if it is a CallSite whose target type equals
     * args[2]; for the constructor that type is (TimePicker$2,TimePicker)void.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        } else {
          return result;
        }
      } catch (Error e) {
        // Errors pass through; other throwables, including the ClassCastException and
        // WrongMethodTypeException raised above, are wrapped in BootstrapMethodError.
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
     * Example: an IllegalAccessException from findSpecial with no cause becomes an
     * IllegalAccessError whose cause is that exception.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      // Fallback type for reflective exceptions outside the three kinds checked below.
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
      le.initCause(e.getCause() == null ? e : e.getCause());
      return le;
    }

    /**
     * The unchecked cast is erased, so t leaves as itself, checked or not, without a throws clause
     * at the call sites.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
