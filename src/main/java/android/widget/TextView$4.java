/*
 * Builds, once during class setup, a table that turns each Layout.Alignment value into a small
 * case number, and gives each new object its own data through a call site that is linked on first
 * use. The constructor calls $$robo$init, which asks initData for the data only while
 * __robo_data__ is null. initData links a call site named "initializing" through the bootstrapInit
 * handle from InvokeDynamicSupport, and both results are cached in the shared Linkage slots 0 and
 * 1. Static setup first reports the class to RobolectricInternals; __staticInitializer__ fills the
 * table.
 */
package android.widget;

import android.text.Layout;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * The alignment table is indexed by Layout.Alignment ordinal. Because $$robo$init checks for null,
 * a second call keeps the data from the first call instead of linking again.
 */
public class TextView$4 implements ShadowedObject { public Object __robo_data__; static int[] $SwitchMap$android$text$Layout$Alignment; public Object $$robo$getData() { return this.__robo_data__; } protected void $$robo$init() { if (this.__robo_data__ == null) this.__robo_data__ = initData(this); } 

    // Caches linked call sites and method handles, one slot per index; a failed link is kept as its error.
    private static final class Linkage {
      /**
       * There are two slots: slot 0 holds the "initializing" call site and slot 1 holds the
       * bootstrap method handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
      final Object value; final LinkageError error;
      Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
      static Linkage keep(int n, Object value, LinkageError error) {
        // compareAndSet lets only the first result into a slot, so threads that race to link all
        // end up holding the same Linkage, whichever thread won.
        cells.compareAndSet(n, null, new Linkage(value, error));
        return cells.get(n);
      }
      Object get() {
        // A failed link is stored and never retried, so every later call through the same slot
        // throws the identical error.
        if (error != null) throw error;
        return value;
      }
      static Object site(MethodHandle bootstrap, Object... args) {
        try {
          Object o = bootstrap.invokeWithArguments(args);
          if (!(o instanceof CallSite)) throw new ClassCastException();
          // args[2] is the requested MethodType. A site whose target has any other type is
          // rejected, because the callers' invokeExact needs an exact match.
          if (!((CallSite) o).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
          return o;
        } catch (Error e) {
          throw e;
        } catch (Throwable th) {
          throw new BootstrapMethodError(th);
        }
      }
      static Object constant(MethodHandle bootstrap, Object... args) {
        try {
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
          return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
        } catch (Error e) {
          throw e;
        } catch (Throwable th) {
          throw new BootstrapMethodError(th);
        }
      }
      static LinkageError failure(ReflectiveOperationException e) {
        if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
        LinkageError error = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
        if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
        if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
        error.initCause(e.getCause() == null ? e : e.getCause());
        return error;
      }
      // Rethrows any throwable without having to declare it.
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

static {
  // Any Exception raised while reporting the class becomes an ExceptionInInitializerError, which
  // fails class initialization.
  try { RobolectricInternals.classInitializing(TextView$4.class); } catch (Exception e) { throw new ExceptionInInitializerError(e); }
}

static void __staticInitializer__() {
  // The array is sized to the number of alignments so every ordinal has a slot; any alignment not
  // set below keeps the value 0.
  $SwitchMap$android$text$Layout$Alignment = new int[Layout.Alignment.values().length];
  try {
    // Each entry sits in its own try, so a constant missing at run time (NoSuchFieldError) leaves
    // only its own slot at 0 while the rest are still filled; for example, ALIGN_CENTER's ordinal
    // maps to 5.
    $SwitchMap$android$text$Layout$Alignment[Layout.Alignment.ALIGN_LEFT.ordinal()] = 1;
  } catch (NoSuchFieldError ex) {}
  try {
    $SwitchMap$android$text$Layout$Alignment[Layout.Alignment.ALIGN_RIGHT.ordinal()] = 2;
  } catch (NoSuchFieldError ex) {}
  try {
    $SwitchMap$android$text$Layout$Alignment[Layout.Alignment.ALIGN_NORMAL.ordinal()] = 3;
  } catch (NoSuchFieldError ex) {}
  try {
    $SwitchMap$android$text$Layout$Alignment[Layout.Alignment.ALIGN_OPPOSITE.ordinal()] = 4;
  } catch (NoSuchFieldError ex) {}
  try {
    $SwitchMap$android$text$Layout$Alignment[Layout.Alignment.ALIGN_CENTER.ordinal()] = 5;
  } catch (NoSuchFieldError ex) {}
}

public TextView$4() {
$$robo$init();
}

private static Object initData(TextView$4 shadowedObject) {
    // Slot 0 is filled on first use by calling the bootstrap with this class's lookup, the name
    // "initializing" and the type (TextView$4)Object. A LinkageError from linking is cached, so
    // the next call rethrows it instead of retrying.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(initDataBootstrapMethod(), MethodHandles.lookup(), "initializing", initDataType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(shadowedObject);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }
private static MethodHandle initDataBootstrapMethod() {
    // Finds the static bootstrapInit method with type (Lookup, String, MethodType)CallSite and
    // keeps it in slot 1; failure turns reflective exceptions into LinkageErrors before they are
    // cached.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initDataBootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
private static MethodType initDataBootstrapType() {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }
private static MethodType initDataType() {
    return MethodType.methodType(Object.class, new Class[] { TextView$4.class });
  }
}
