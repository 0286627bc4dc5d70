/*
 * Orders ProcessStats.ProcessState values by mTmpTotalTime, smallest first. compare, the
 * ProcessStats-taking constructor and per-instance setup each go through a lazily linked CallSite
 * from Robolectric's InvokeDynamicSupport. Each link method reads its cell in the nested Linkage
 * table. On first use it builds and caches the call site, or the LinkageError it raised, and then
 * calls the target with invokeExact. The one-argument constructor fills __robo_data__ before
 * linking its body, which stores stats; the no-argument constructor only fills __robo_data__.
 */
package com.android.internal.app;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ProcessStatsClosure2 implements Comparator<ProcessStats.ProcessState>, ShadowedObject {
  @Override
  public int compare(ProcessStats.ProcessState lhs, ProcessStats.ProcessState rhs) {
    // The result is whatever the call site's target returns. The site is built around a handle to
    // the private compare body below.
    return linkCompare(this, lhs, rhs);
  }

  protected void $$robo$init() {
    // Only the first call fills __robo_data__; later calls keep it.
    if (__robo_data__ == null) {
      __robo_data__ = linkInitializing(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  public Object __robo_data__;

  private static void linkConstructor(ProcessStatsClosure2 instance, ProcessStats stats) {
    // Cell indexes are fixed: 0 is the constructor site, 1 the bootstrap handle, 2 the constructor
    // body handle, 3 the compare site, 4 the compare body handle, 5 the initializing site and 6
    // the bootstrapInit handle.
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage =
            Linkage.store(
                0,
                Linkage.makeCallSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    constructorType(),
                    constructorHandle()),
                null);
      } catch (LinkageError e) {
        // The cached error makes every later construction fail the same way without retrying the
        // bootstrap.
        linkage = Linkage.store(0, null, e);
      }
    }
    // instance and stats together form (ProcessStatsClosure2, ProcessStats)void, the exact type
    // invokeExact needs. Throwables from the target are rethrown unwrapped.
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance, stats);
    } catch (Throwable throwable) {
      throw Linkage.<RuntimeException>rethrow(throwable);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage =
            Linkage.store(
                1,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class, "bootstrap", ProcessStatsClosure2.bootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        // findStatic reports checked reflective exceptions. Turning them into a LinkageError lets
        // the cell hold one unchecked error for get() to throw.
        linkage = Linkage.store(1, null, Linkage.toLinkageError(e));
      } catch (LinkageError e) {
        linkage = Linkage.store(1, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    // These must match the four arguments makeCallSite passes: lookup, name, call type and body
    // handle.
    Class[] parameterTypes = {
      MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class
    };
    return MethodType.methodType(CallSite.class, parameterTypes);
  }

  private static MethodType constructorType() {
    Class[] parameterTypes = {ProcessStatsClosure2.class, ProcessStats.class};
    return MethodType.methodType(void.class, parameterTypes);
  }

  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial prepends the receiver to constructorImplType, giving (ProcessStatsClosure2,
        // ProcessStats)void. makeCallSite's type check needs this to equal constructorType.
        linkage =
            Linkage.store(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        ProcessStatsClosure2.class,
                        "$$robo$$com_android_internal_app_ProcessStats_2$__constructor__",
                        ProcessStatsClosure2.constructorImplType(),
                        ProcessStatsClosure2.class),
                null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.store(2, null, Linkage.toLinkageError(e));
      } catch (LinkageError e) {
        linkage = Linkage.store(2, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType constructorImplType() {
    Class[] parameterTypes = {ProcessStats.class};
    return MethodType.methodType(void.class, parameterTypes);
  }

  private static int linkCompare(
      ProcessStatsClosure2 instance, ProcessStats.ProcessState lhs, ProcessStats.ProcessState rhs) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage =
            Linkage.store(
                3,
                Linkage.makeCallSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "compare",
                    compareType(),
                    compareHandle()),
                null);
      } catch (LinkageError e) {
        linkage = Linkage.store(3, null, e);
      }
    }
    try {
      // The (int) cast is part of the exact call type. Without it, invokeExact would expect an
      // Object return and throw WrongMethodTypeException.
      return (int) ((CallSite) linkage.get()).getTarget().invokeExact(instance, lhs, rhs);
    } catch (Throwable throwable) {
      throw Linkage.<RuntimeException>rethrow(throwable);
    }
  }

  private static MethodType compareType() {
    Class[] parameterTypes = {
      ProcessStatsClosure2.class, ProcessStats.ProcessState.class, ProcessStats.ProcessState.class
    };
    // Integer.TYPE is primitive int, the return type of Comparator.compare.
    return MethodType.methodType(Integer.TYPE, parameterTypes);
  }

  private static MethodHandle compareHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage =
            Linkage.store(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        ProcessStatsClosure2.class,
                        "$$robo$$com_android_internal_app_ProcessStats_2$compare",
                        ProcessStatsClosure2.compareImplType(),
                        ProcessStatsClosure2.class),
                null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.store(4, null, Linkage.toLinkageError(e));
      } catch (LinkageError e) {
        linkage = Linkage.store(4, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType compareImplType() {
    Class[] parameterTypes = {ProcessStats.ProcessState.class, ProcessStats.ProcessState.class};
    return MethodType.methodType(Integer.TYPE, parameterTypes);
  }

  private static Object linkInitializing(ProcessStatsClosure2 instance) {
    // The initializing site uses bootstrapInit and passes no body handle, only lookup, name and
    // type.
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage =
            Linkage.store(
                5,
                Linkage.makeCallSite(
                    bootstrapInitHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    initializingType()),
                null);
      } catch (LinkageError e) {
        linkage = Linkage.store(5, null, e);
      }
    }
    try {
      return ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      throw Linkage.<RuntimeException>rethrow(throwable);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage =
            Linkage.store(
                6,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrapInit",
                        ProcessStatsClosure2.bootstrapInitType()),
                null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.store(6, null, Linkage.toLinkageError(e));
      } catch (LinkageError e) {
        linkage = Linkage.store(6, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapInitType() {
    Class[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameterTypes);
  }

  private static MethodType initializingType() {
    Class[] parameterTypes = {ProcessStatsClosure2.class};
    return MethodType.methodType(Object.class, parameterTypes);
  }

  /** Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown. */
  private static final class Linkage {
    /**
     * Seven cells, indexes 0 to 6, each null until linked.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage store(int cell, Object value, LinkageError error) {
      // The first Linkage stored wins. Competing threads both return it, so all callers share one
      // call site or one error.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A cached failure is rethrown on every access.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object makeCallSite(MethodHandle bootstrap, Object... bootstrapArgs) {
      try {
        Object cs = bootstrap.invokeWithArguments(bootstrapArgs);
        if (!(cs instanceof CallSite)) {
          throw new ClassCastException();
        }
        // bootstrapArgs[2] is the requested MethodType. A mismatched target is rejected here
        // rather than at each invokeExact.
        if (!((CallSite) cs).getTarget().type().equals(bootstrapArgs[2])) {
          throw new WrongMethodTypeException();
        }
        return cs;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object makeConstant(MethodHandle bootstrap, Object... bootstrapArgs) {
      try {
        MethodType type = bootstrap.type();
        if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class) bootstrapArgs[2]).invoke(bootstrap.invokeWithArguments(bootstrapArgs));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError toLinkageError(ReflectiveOperationException e) {
      LinkageError error;
      // A LinkageError cause is returned as is. Otherwise the type of e selects
      // IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by default,
      // IncompatibleClassChangeError.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      // The reflective exception's own cause, or that exception when it has none, becomes the
      // cause of the new error.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      // The erased cast lets any Throwable, checked or not, leave under a RuntimeException
      // signature.
      throw (T) t;
    }
  }

  private void __constructor__(ProcessStats stats) {
    $$robo$$com_android_internal_app_ProcessStats_2$__constructor__(stats);
  }

  private void $$robo$$com_android_internal_app_ProcessStats_2$__constructor__(
      ProcessStats stats) {
    // This is the only place stats is set. The no-argument constructor never reaches it.
    this.stats = stats;
  }

  public ProcessStatsClosure2(ProcessStats stats) {
    // __robo_data__ is set first, then the body that stores stats runs through the call site in
    // cell 0.
    $$robo$init();
    linkConstructor(this, stats);
  }

  private final int $$robo$$com_android_internal_app_ProcessStats_2$compare(
      ProcessStats.ProcessState lhs, ProcessStats.ProcessState rhs) {
    // Ascending by mTmpTotalTime: lhs 5 and rhs 9 give -1, so lhs sorts first, and equal times
    // give 0. Using < and > instead of subtraction keeps the sign correct even for values far
    // apart. A null argument throws NullPointerException at this field read.
    if (lhs.mTmpTotalTime < rhs.mTmpTotalTime) {
      return -1;
    }
    if (lhs.mTmpTotalTime > rhs.mTmpTotalTime) {
      return 1;
    }
    return 0;
  }

  public ProcessStatsClosure2() {
    // Only the init step runs. No constructor call site is linked, and stats stays null.
    $$robo$init();
  }

  /**
   * Package-private field, set only by the one-argument constructor's body.
   */
  ProcessStats stats;
}
