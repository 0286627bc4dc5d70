/*
 * Acts as a Parcelable.Creator for ProcessStats, but its public methods and its constructor never
 * run their bodies directly. Each one calls a static link method. On first use, that method asks a
 * Robolectric InvokeDynamicSupport bootstrap for a CallSite, passing a handle to the matching
 * private body, and caches the result, or the LinkageError, in a cell of the nested Linkage table.
 * Later calls reuse the cell and call the site's current target with invokeExact. The constructor
 * must fill __robo_data__ through the initializing call site before it links its own body.
 */
package com.android.internal.app;

import android.os.Parcel;
import android.os.Parcelable;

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
    "This class is final. Consider using the real thing, or adding/enhancing a Robolectric"
        + " shadow for it.")
public class ProcessStatsClosure implements Parcelable.Creator<ProcessStats>, ShadowedObject {
  @Override
  public ProcessStats createFromParcel(Parcel in) {
    // Whatever the call site's target returns comes back here. The site is built around a handle
    // to the private createFromParcel body, which makes a new ProcessStats from in.
    return linkCreateFromParcel(this, in);
  }

  @Override
  public ProcessStats[] newArray(int size) {
    // Forwards to the call site in cell 5, which is built around the private newArray body.
    return linkNewArray(this, size);
  }

  /**
   * The null check means only the first call sets the data. A repeat call keeps the object already
   * stored.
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
   * Per-instance object returned by the initializing call site; $$robo$getData hands it out for
   * ShadowedObject.
   */
  public Object __robo_data__;

  private static void linkConstructor(ProcessStatsClosure instance) {
    // Cell indexes are fixed for the whole class: 0 is the constructor site, 1 the bootstrap
    // handle, 2 the constructor body handle, 3 and 4 createFromParcel, 5 and 6 newArray, 7 the
    // initializing site and 8 the bootstrapInit handle.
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
        // The failure is cached like a success, so every later construction throws this same
        // LinkageError instead of retrying the bootstrap.
        linkage = Linkage.store(0, null, e);
      }
    }
    // invokeExact needs the static type (ProcessStatsClosure)void, which is the type makeCallSite
    // checked against the target. Any Throwable from the target leaves unwrapped.
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      // rethrow never returns. The throw keyword only tells the compiler that control ends here.
      throw Linkage.<RuntimeException>rethrow(throwable);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // The bootstrap handle is looked up once and shared by the constructor, createFromParcel and
    // newArray links.
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage =
            Linkage.store(
                1,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class, "bootstrap", ProcessStatsClosure.bootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        // findStatic reports checked reflective exceptions. Turning them into a LinkageError lets
        // the cell hold one unchecked error that get() can throw.
        linkage = Linkage.store(1, null, Linkage.toLinkageError(e));
      } catch (LinkageError e) {
        linkage = Linkage.store(1, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    // These must match, in order, the four arguments makeCallSite passes: lookup, method name,
    // call type and body handle.
    Class[] parameterTypes = {
      MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class
    };
    return MethodType.methodType(CallSite.class, parameterTypes);
  }

  private static MethodType constructorType() {
    // The receiver is the first parameter because the call site is invoked with the instance as an
    // ordinary argument.
    Class[] parameterTypes = {ProcessStatsClosure.class};
    return MethodType.methodType(void.class, parameterTypes);
  }

  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial with this class as caller gives a handle to the private body with no virtual
        // dispatch. The receiver is prepended, so the handle's type is (ProcessStatsClosure)void,
        // equal to constructorType.
        linkage =
            Linkage.store(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        ProcessStatsClosure.class,
                        "$$robo$$com_android_internal_app_ProcessStats_1$__constructor__",
                        ProcessStatsClosure.constructorImplType(),
                        ProcessStatsClosure.class),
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
    // Type of the body without its receiver, since findSpecial adds the receiver itself.
    Class[] parameterTypes = {};
    return MethodType.methodType(void.class, parameterTypes);
  }

  private static ProcessStats linkCreateFromParcel(ProcessStatsClosure instance, Parcel in) {
    // Cell 3 holds the createFromParcel site, built from the shared bootstrap in cell 1 and the
    // body handle in cell 4.
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage =
            Linkage.store(
                3,
                Linkage.makeCallSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "createFromParcel",
                    createFromParcelType(),
                    createFromParcelHandle()),
                null);
      } catch (LinkageError e) {
        linkage = Linkage.store(3, null, e);
      }
    }
    try {
      // The cast and the argument types together form (ProcessStatsClosure, Parcel)ProcessStats,
      // which invokeExact requires exactly. Any other static type would throw
      // WrongMethodTypeException.
      return (ProcessStats) ((CallSite) linkage.get()).getTarget().invokeExact(instance, in);
    } catch (Throwable throwable) {
      throw Linkage.<RuntimeException>rethrow(throwable);
    }
  }

  private static MethodType createFromParcelType() {
    Class[] parameterTypes = {ProcessStatsClosure.class, Parcel.class};
    return MethodType.methodType(ProcessStats.class, parameterTypes);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage =
            Linkage.store(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        ProcessStatsClosure.class,
                        "$$robo$$com_android_internal_app_ProcessStats_1$createFromParcel",
                        ProcessStatsClosure.createFromParcelImplType(),
                        ProcessStatsClosure.class),
                null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.store(4, null, Linkage.toLinkageError(e));
      } catch (LinkageError e) {
        linkage = Linkage.store(4, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType createFromParcelImplType() {
    Class[] parameterTypes = {Parcel.class};
    return MethodType.methodType(ProcessStats.class, parameterTypes);
  }

  private static ProcessStats[] linkNewArray(ProcessStatsClosure instance, int size) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage =
            Linkage.store(
                5,
                Linkage.makeCallSite(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "newArray",
                    newArrayType(),
                    newArrayHandle()),
                null);
      } catch (LinkageError e) {
        linkage = Linkage.store(5, null, e);
      }
    }
    try {
      // size stays a primitive int to match Integer.TYPE in newArrayType, so there is no boxing on
      // this exact call.
      return (ProcessStats[]) ((CallSite) linkage.get()).getTarget().invokeExact(instance, size);
    } catch (Throwable throwable) {
      throw Linkage.<RuntimeException>rethrow(throwable);
    }
  }

  private static MethodType newArrayType() {
    Class[] parameterTypes = {ProcessStatsClosure.class, Integer.TYPE};
    return MethodType.methodType(ProcessStats[].class, parameterTypes);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage =
            Linkage.store(
                6,
                MethodHandles.lookup()
                    .findSpecial(
                        ProcessStatsClosure.class,
                        "$$robo$$com_android_internal_app_ProcessStats_1$newArray",
                        ProcessStatsClosure.newArrayImplType(),
                        ProcessStatsClosure.class),
                null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.store(6, null, Linkage.toLinkageError(e));
      } catch (LinkageError e) {
        linkage = Linkage.store(6, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType newArrayImplType() {
    Class[] parameterTypes = {Integer.TYPE};
    return MethodType.methodType(ProcessStats[].class, parameterTypes);
  }

  private static Object linkInitializing(ProcessStatsClosure instance) {
    // The initializing site uses bootstrapInit, which takes no body handle, so makeCallSite gets
    // only three arguments here.
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage =
            Linkage.store(
                7,
                Linkage.makeCallSite(
                    bootstrapInitHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    initializingType()),
                null);
      } catch (LinkageError e) {
        linkage = Linkage.store(7, null, e);
      }
    }
    try {
      return ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      throw Linkage.<RuntimeException>rethrow(throwable);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage =
            Linkage.store(
                8,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrapInit",
                        ProcessStatsClosure.bootstrapInitType()),
                null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.store(8, null, Linkage.toLinkageError(e));
      } catch (LinkageError e) {
        linkage = Linkage.store(8, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapInitType() {
    Class[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameterTypes);
  }

  private static MethodType initializingType() {
    Class[] parameterTypes = {ProcessStatsClosure.class};
    return MethodType.methodType(Object.class, parameterTypes);
  }

  /** Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown. */
  private static final class Linkage {
    /**
     * Nine cells, indexes 0 to 8, each null until its call site or handle is linked.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(9);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage store(int cell, Object value, LinkageError error) {
      // compareAndSet keeps only the first Linkage stored. If two threads link at once, the later
      // value is dropped and both return the stored one, so every caller shares one call site or
      // one error.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A cached failure is thrown on every access, always as the same error instance.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object makeCallSite(MethodHandle bootstrap, Object... bootstrapArgs) {
      try {
        // The arguments go to the bootstrap in order: lookup, name, MethodType and, for bootstrap
        // but not bootstrapInit, the body handle.
        Object cs = bootstrap.invokeWithArguments(bootstrapArgs);
        if (!(cs instanceof CallSite)) {
          throw new ClassCastException();
        }
        // bootstrapArgs[2] is the requested MethodType. A site whose target has another type is
        // refused, so the invokeExact calls in the link methods can rely on it.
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
      // A cause that is already a LinkageError is returned as is, with no extra wrapping.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      // This is the fallback for other reflective failures. The checks below replace it; for
      // example, a NoSuchMethodException from findSpecial becomes a NoSuchMethodError with the
      // same message.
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
      // The new error's cause is the reflective exception's own cause when there is one, otherwise
      // that exception.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      // The cast to T is erased. With T inferred as RuntimeException, the compiler sees no checked
      // exception, yet any Throwable leaves unchanged.
      throw (T) t;
    }
  }

  private void __constructor__() {
    $$robo$$com_android_internal_app_ProcessStats_1$__constructor__();
  }

  /**
   * Empty body. Constructing the object goes through the call site but adds no state.
   */
  private void $$robo$$com_android_internal_app_ProcessStats_1$__constructor__() {}

  public ProcessStatsClosure() {
    // Order matters: __robo_data__ is set first, then the constructor body runs through the call
    // site in cell 0.
    $$robo$init();
    linkConstructor(this);
  }

  private final ProcessStats $$robo$$com_android_internal_app_ProcessStats_1$createFromParcel(Parcel in) {
    // Reached through the handle in cell 4. Each call builds a new ProcessStats from in.
    return new ProcessStats(in);
  }

  private final ProcessStats[] $$robo$$com_android_internal_app_ProcessStats_1$newArray(int size) {
    // A size of 0 gives an empty array; a negative size throws NegativeArraySizeException. All
    // elements start null.
    return new ProcessStats[size];
  }
}
