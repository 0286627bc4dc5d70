/*
 * Builds an int table that maps each HprofData.ThreadEventType ordinal to a small case number:
 * START maps to 1, END maps to 2, and any other ordinal stays 0. The table is filled by
 * __staticInitializer__, and the static block hands class setup to
 * RobolectricInternals.classInitializing. Each constructor fills __robo_data__ through a call site
 * that initializingSite links lazily, using the bootstrap handle from bootstrapInitHandle.
 * Linkage.cells caches each linked site, handle or linking error in its own slot, so later calls
 * reuse the first stored result, and that includes a stored error.
 */
package dalvik.system.profiler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class BinaryHprofWriter$1 implements ShadowedObject {
  public java.lang.Object __robo_data__;
  /**
   * Indexed by ordinal; an entry with no matching case keeps the default 0.
   */
  static int[] $SwitchMap$dalvik$system$profiler$HprofData$ThreadEventType;

  static {
    try {
      RobolectricInternals.classInitializing(BinaryHprofWriter$1.class);
    } catch (Exception e) {
      // Converts any exception from class setup into the error the language uses for a failed
      // static initializer.
      throw new ExceptionInInitializerError(e);
    }
  }

  static void __staticInitializer__() {
    // Sized from values() so that every ordinal of the running enum is a valid index.
    $SwitchMap$dalvik$system$profiler$HprofData$ThreadEventType = new int[HprofData.ThreadEventType.values().length];
    try {
      // Catching NoSuchFieldError means that if the enum lacks the constant, only this entry is
      // left at 0 and class setup still succeeds.
      $SwitchMap$dalvik$system$profiler$HprofData$ThreadEventType[HprofData.ThreadEventType.START.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      $SwitchMap$dalvik$system$profiler$HprofData$ThreadEventType[HprofData.ThreadEventType.END.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
  }
  public BinaryHprofWriter$1() {
    $$robo$init();
  }
  protected void $$robo$init() {
    // The null check means a second call keeps the data that is already stored.
    if (__robo_data__ == null) { __robo_data__ = initializingSite(this); }
  }
  @Override
  public java.lang.Object $$robo$getData() { return __robo_data__; }

  private static java.lang.Object initializingSite(BinaryHprofWriter$1 instance) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) try {
      MethodHandles.Lookup lookup = MethodHandles.lookup();
      MethodHandle bootstrap = bootstrapInitHandle();
      MethodType type = initializingType();
      // Linkage.site rejects a site whose target type differs from (BinaryHprofWriter$1)Object, so
      // the invokeExact below cannot fail with a type mismatch.
      linkage = Linkage.keep(0, Linkage.site(bootstrap, lookup, "initializing", type), null);
    } catch (LinkageError linkageError) {
      // The error is stored, so every later call rethrows it rather than retrying the lookup.
      linkage = Linkage.keep(0, null, linkageError);
    }
    try {
      // invokeExact needs the exact static types, so the cast to Object must match the return type
      // from initializingType.
      return (java.lang.Object) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (java.lang.Throwable cause) {
      // Rethrows any Throwable unchanged, checked ones included; the RuntimeException return type
      // exists only so that the throw statement compiles.
      throw Linkage.<java.lang.RuntimeException>pass(cause);
    }
  }

  private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) try {
      MethodHandles.Lookup lookup = MethodHandles.lookup();
      MethodHandle bootstrap = lookup.findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
      linkage = Linkage.keep(1, bootstrap, null);
    } catch (ReflectiveOperationException roe) {
      // Converts the reflective exception into the matching LinkageError before it is cached.
      linkage = Linkage.keep(1, null, Linkage.failure(roe));
    } catch (LinkageError linkageError) {
      linkage = Linkage.keep(1, null, linkageError);
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  private static java.lang.invoke.MethodType bootstrapInitType() {
    Class<?>[] parameters = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class };
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }

  private static java.lang.invoke.MethodType initializingType() {
    Class<?>[] parameters = { BinaryHprofWriter$1.class };
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
  }

  // Caches each resolved call site or method handle, or the error resolving it raised.
  private static final class Linkage {
    /**
     * Slot 0 holds the initializing call site and slot 1 holds the bootstrapInit handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    static Linkage keep(int cell, Object value, LinkageError error) {
      // The first instance wins. If two threads race, both then read and use the same stored
      // Linkage.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    Object get() {
      if (error != null) { throw error; }
      return value;
    }
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the MethodType, because callers pass the lookup, the name and then the
        // type.
        if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    /**
     * Requires a bootstrap whose first parameter is Lookup, then casts its result through identity
     * on the class in arguments[2].
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(
            arguments
        ));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    /**
     * For example, a NoSuchMethodException becomes a NoSuchMethodError with the same message and
     * the original cause attached.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }
    static <T extends Throwable> RuntimeException pass(Throwable cause) throws T { throw (T) cause; }
  }
}
