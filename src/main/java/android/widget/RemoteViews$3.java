/*
 * Maps Bitmap.Config constants to case numbers 1 to 4 in a static table and gives each instance a
 * Robolectric data object through a lazily linked call site. Construction runs $$robo$init, which
 * calls linkInitializing once per instance and stores the result in __robo_data__ for
 * $$robo$getData. Call sites and the bootstrap handle live in Linkage cells shared by all
 * instances and are resolved on first use.
 */
package android.widget;

import android.graphics.Bitmap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RemoteViews$3 implements ShadowedObject {
  public Object __robo_data__;
  /**
   * Indexed by Bitmap.Config ordinal; holds 1 to 4 for ALPHA_8, RGB_565, ARGB_4444 and ARGB_8888
   * in that order, and 0 for any other constant.
   */
  static int[] $SwitchMap$android$graphics$Bitmap$Config;

  static void __staticInitializer__() {
    $SwitchMap$android$graphics$Bitmap$Config = new int[Bitmap.Config.values().length];
    // Each mapping has its own try so a constant missing at run time raises NoSuchFieldError only
    // for that slot; the slot stays 0 and the later mappings still run.
    try {
      $SwitchMap$android$graphics$Bitmap$Config[Bitmap.Config.ALPHA_8.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {
    }
    try {
      $SwitchMap$android$graphics$Bitmap$Config[Bitmap.Config.RGB_565.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {
    }
    try {
      $SwitchMap$android$graphics$Bitmap$Config[Bitmap.Config.ARGB_4444.ordinal()] = 3;
    } catch (NoSuchFieldError ex) {
    }
    try {
      $SwitchMap$android$graphics$Bitmap$Config[Bitmap.Config.ARGB_8888.ordinal()] = 4;
    } catch (NoSuchFieldError ex) {
    }
  }

  public RemoteViews$3() {
    $$robo$init();
  }

  /**
   * The null check makes repeat calls keep the first data object rather than link and fetch a new
   * one.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInitializing(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Cell 0 holds the call site built by bootstrapInit for the name "initializing" and the type
   * (RemoteViews$3)Object; once stored, every instance reuses it without relinking.
   */
  private static Object linkInitializing(RemoteViews$3 self) {
    Object callSite;
    MethodHandle target;
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try	{
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        Object made = Linkage.site(initBootstrapHandle(), lookup, "initializing",
            initializingType());
        linkage = Linkage.keep(0, made, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(0, null, error);
      }
    }
    callSite = linkage.get();
    try {
      target = ((CallSite) callSite).getTarget();
      // invokeExact needs the call's static type to match the site type exactly, so self stays
      // typed RemoteViews$3 and the result is cast to Object, not a narrower type.
      return (Object) target.invokeExact(self);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 1 caches a handle to InvokeDynamicSupport.bootstrapInit; the lookup fails if that method
   * lacks the (Lookup, String, MethodType)CallSite signature.
   */
  private static MethodHandle initBootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try	{
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodHandle methodHandle = lookup.findStatic(InvokeDynamicSupport.class,
            "bootstrapInit", initBootstrapType());
        linkage = Linkage.keep(1, methodHandle, null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linkage = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] types = new Class[3];
    types[0] = MethodHandles.Lookup.class;
    types[1] = String.class;
    types[2] = MethodType.class;
    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType initializingType() {
    Class<?>[] types = new Class[1];
    types[0] = RemoteViews$3.class;
    return MethodType.methodType(Object.class, types);
  }

  /**
   * Lazily resolved call sites and method handles, one cell per site. A failure is stored in its
   * cell and rethrown on every later use instead of being retried.
   */
  private static final class Linkage {
    /**
     * Two cells: 0 for the initializing call site, 1 for the bootstrap handle that builds it.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Keeps the first resolution for {@code i}: a concurrent executor's value or error is dropped.
     */
    static Linkage keep(int i, Object value, LinkageError error) {
      // compareAndSet only writes into an empty cell, so after a race both threads return the same
      // stored Linkage from cells.get(i).
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Runs the bootstrap and requires a {@link CallSite} whose target has the requested type
     * {@code args[2]}. Non-Error throws are wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bsm, Object... args) {
      try {
        Object cs = bsm.invokeWithArguments(args);
        if (!(cs instanceof CallSite)) {
          throw new ClassCastException();
        }
        Object want = args[2];
        if (!((CallSite) cs).getTarget().type().equals(want)) {
          throw new WrongMethodTypeException();
        }
        return cs;
      } catch (Error e) {
        throw e;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Runs a constant bootstrap taking a {@code Lookup} first and converts its result to the
     * requested type {@code args[2]}.
     */
    static Object constant(MethodHandle bsm, Object... args) {
      try {
        if (bsm.type().parameterCount() < 2
            || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Class<?> wanted = ((Class<?>) args[2]);
        // identity(wanted).invoke converts the bootstrap's result to wanted, so a result of the
        // wrong reference type fails with ClassCastException, which the catch below wraps in
        // BootstrapMethodError.
        return MethodHandles.identity(wanted).invoke(bsm.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Keeps an underlying LinkageError as is, else maps the reflective exception to the matching
     * LinkageError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      // IncompatibleClassChangeError is the fallback; for example a NoSuchMethodException with
      // message m and no cause becomes NoSuchMethodError(m) whose cause is that exception.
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
     * Rethrows any throwable, checked or not, without wrapping it.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // T is inferred as RuntimeException at each call site, so checked throwables pass without a
      // throws clause; the return type lets callers write throw pass(t).
      throw (T) t;
    }
  }

  static {
    // Reports class initialization to RobolectricInternals; any Exception it throws becomes
    // ExceptionInInitializerError, which fails loading this class.
    try { RobolectricInternals.classInitializing(RemoteViews$3.class); } catch (Exception e) { throw new ExceptionInInitializerError(e); }
  }
}
