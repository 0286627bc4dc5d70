/*
 * PathEffect sends its constructor, finalizer and static nativeDestructor through call sites built
 * by InvokeDynamicSupport bootstrap methods. The bodies that finally run are the $$robo$$-prefixed
 * private methods. Each bootstrap handle, target handle and call site is resolved on first use and
 * cached in the shared retained array, together with any LinkageError, so later calls reuse it or
 * rethrow the same error. The constructor first runs $$robo$init, which fills __robo_data__
 * through the init call site, and only then dispatches the constructor call site.
 */
package android.graphics;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PathEffect implements ShadowedObject {
  /**
   * Holds the object returned by the init call site; $$robo$getData exposes it.
   */
  @SuppressWarnings({"UnusedDeclaration"})
  public Object __robo_data__;

  /**
   * Value handed to nativeDestructor on finalization; it keeps its default 0 until something
   * assigns it.
   */
  int native_instance;

  private void $$robo$$android_graphics_PathEffect$__constructor__() {
  }

  /**
   * Finalizer body, reached through the finalize call site; it forwards native_instance to the
   * static nativeDestructor, which dispatches through a call site of its own.
   */
  private final void $$robo$$android_graphics_PathEffect$finalize() throws Throwable {
    nativeDestructor(this.native_instance);
  }

  private static final void $$robo$$android_graphics_PathEffect$nativeDestructor(int nativeline) {
  }

  private void __constructor__() {
    $$robo$$android_graphics_PathEffect$__constructor__();
  }

  /**
   * Order matters: $$robo$init runs before the constructor call site, so __robo_data__ is already
   * set when the constructor body is dispatched.
   */
  public PathEffect() {
    $$robo$init();
    callConstructor(PathEffect.this);
  }

  protected void finalize() throws Throwable {
    callFinalize(PathEffect.this);
  }

  private static void nativeDestructor(int nativeline) {
    callNativeDestructor(nativeline);
  }

  /**
   * Runs callInit only while __robo_data__ is null, so a second call keeps the first result; if
   * callInit returns null, the next call tries again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = callInit(PathEffect.this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * On first use, slot 0 is filled with a call site named __constructor__ of type (PathEffect)void
   * whose target is the constructor body from slot 2. A LinkageError during linking is stored in
   * the slot, so every later construction rethrows it instead of relinking.
   */
  @SuppressWarnings({"unchecked", "cast"})
  private static void callConstructor(PathEffect __this__) {
    Linkage __l__ = retained.get(0);
    if (__l__ == null) {
      try {
        __l__ = Linkage.keep(0, Linkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      } catch (LinkageError __e__) {
        __l__ = Linkage.keep(0, null, __e__);
      }
    }
    // invokeExact needs the call's static type to match exactly; passing a PathEffect and
    // returning nothing gives (PathEffect)void, the type the site was checked against.
    try {
      ((CallSite) __l__.get()).getTarget().invokeExact(__this__);
    } catch (Throwable __t__) {
      // pass rethrows any Throwable unchanged, checked ones included; the throw keyword only tells
      // the compiler the path ends here.
      throw Linkage.<RuntimeException>pass(__t__);
    }
  }

  /**
   * Ten slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 finalize site, 4
   * finalize handle, 5 nativeDestructor site, 6 bootstrapStatic handle, 7 nativeDestructor handle,
   * 8 init site, 9 bootstrapInit handle.
   */
  private static final AtomicReferenceArray<Linkage> retained = new AtomicReferenceArray<Linkage>(10);

  @SuppressWarnings({"unchecked", "cast"})
  private static MethodHandle bootstrapSiteHandle() {
    Linkage __l__ = retained.get(1);
    if (__l__ == null) {
      try {
        // Reflective failures are turned into LinkageErrors by failure, so they are cached like
        // errors thrown directly.
        __l__ = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException __e__) {
        __l__ = Linkage.keep(1, null, Linkage.failure(__e__));
      } catch (LinkageError __e__) {
        __l__ = Linkage.keep(1, null, __e__);
      }
    }
    return (MethodHandle) __l__.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] __T__ = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
    return MethodType.methodType(CallSite.class, __T__);
  }

  private static MethodType constructorType() {
    Class<?>[] __T__ = new Class<?>[] {PathEffect.class};
    return MethodType.methodType(void.class, __T__);
  }

  @SuppressWarnings({"unchecked", "cast"})
  private static MethodHandle constructorHandle() {
    Linkage __l__ = retained.get(2);
    if (__l__ == null) {
      try {
        // findSpecial with PathEffect as caller binds straight to this class's private method,
        // with no virtual dispatch.
        __l__ = Linkage.keep(2, MethodHandles.lookup().findSpecial(PathEffect.class, "$$robo$$android_graphics_PathEffect$__constructor__", noArgVoidType(), PathEffect.class), null);
      } catch (ReflectiveOperationException __e__) {
        __l__ = Linkage.keep(2, null, Linkage.failure(__e__));
      } catch (LinkageError __e__) {
        __l__ = Linkage.keep(2, null, __e__);
      }
    }
    return (MethodHandle) __l__.get();
  }

  private static MethodType noArgVoidType() {
    Class<?>[] __T__ = new Class<?>[] {};
    return MethodType.methodType(void.class, __T__);
  }

  @SuppressWarnings({"unchecked", "cast"})
  private static void callFinalize(PathEffect __this__) {
    Linkage __l__ = retained.get(3);
    if (__l__ == null) {
      try {
        // constructorType is reused because finalize has the same (PathEffect)void shape.
        __l__ = Linkage.keep(3, Linkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "finalize", constructorType(), finalizeHandle()), null);
      } catch (LinkageError __e__) {
        __l__ = Linkage.keep(3, null, __e__);
      }
    }
    try {
      ((CallSite) __l__.get()).getTarget().invokeExact(__this__);
    } catch (Throwable __t__) {
      throw Linkage.<RuntimeException>pass(__t__);
    }
  }

  @SuppressWarnings({"unchecked", "cast"})
  private static MethodHandle finalizeHandle() {
    Linkage __l__ = retained.get(4);
    if (__l__ == null) {
      try {
        __l__ = Linkage.keep(4, MethodHandles.lookup().findSpecial(PathEffect.class, "$$robo$$android_graphics_PathEffect$finalize", noArgVoidType(), PathEffect.class), null);
      } catch (ReflectiveOperationException __e__) {
        __l__ = Linkage.keep(4, null, Linkage.failure(__e__));
      } catch (LinkageError __e__) {
        __l__ = Linkage.keep(4, null, __e__);
      }
    }
    return (MethodHandle) __l__.get();
  }

  @SuppressWarnings({"unchecked", "cast"})
  private static void callNativeDestructor(int nativeline) {
    Linkage __l__ = retained.get(5);
    if (__l__ == null) {
      try {
        // Static targets use bootstrapStatic and an (int)void type with no receiver, so the call
        // passes only the int.
        __l__ = Linkage.keep(5, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "nativeDestructor", intVoidType(), nativeDestructorHandle()), null);
      } catch (LinkageError __e__) {
        __l__ = Linkage.keep(5, null, __e__);
      }
    }
    try {
      ((CallSite) __l__.get()).getTarget().invokeExact(nativeline);
    } catch (Throwable __t__) {
      throw Linkage.<RuntimeException>pass(__t__);
    }
  }

  @SuppressWarnings({"unchecked", "cast"})
  private static MethodHandle bootstrapStaticHandle() {
    Linkage __l__ = retained.get(6);
    if (__l__ == null) {
      try {
        __l__ = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapStatic", bootstrapType()), null);
      } catch (ReflectiveOperationException __e__) {
        __l__ = Linkage.keep(6, null, Linkage.failure(__e__));
      } catch (LinkageError __e__) {
        __l__ = Linkage.keep(6, null, __e__);
      }
    }
    return (MethodHandle) __l__.get();
  }

  private static MethodType intVoidType() {
    Class<?>[] __T__ = new Class<?>[] {int.class};
    return MethodType.methodType(void.class, __T__);
  }

  @SuppressWarnings({"unchecked", "cast"})
  private static MethodHandle nativeDestructorHandle() {
    Linkage __l__ = retained.get(7);
    if (__l__ == null) {
      try {
        __l__ = Linkage.keep(7, MethodHandles.lookup().findStatic(PathEffect.class, "$$robo$$android_graphics_PathEffect$nativeDestructor", intVoidType()), null);
      } catch (ReflectiveOperationException __e__) {
        __l__ = Linkage.keep(7, null, Linkage.failure(__e__));
      } catch (LinkageError __e__) {
        __l__ = Linkage.keep(7, null, __e__);
      }
    }
    return (MethodHandle) __l__.get();
  }

  @SuppressWarnings({"unchecked", "cast"})
  private static Object callInit(PathEffect __this__) {
    Linkage __l__ = retained.get(8);
    if (__l__ == null) {
      try {
        // The init site is linked with no target handle, so its bootstrap takes only lookup, name
        // and type, and the bootstrap alone decides what to return.
        __l__ = Linkage.keep(8, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError __e__) {
        __l__ = Linkage.keep(8, null, __e__);
      }
    }
    try {
      // The (Object) cast makes the call's type (PathEffect)Object, matching initType as
      // invokeExact requires.
      return (Object) ((CallSite) __l__.get()).getTarget().invokeExact(__this__);
    } catch (Throwable __t__) {
      throw Linkage.<RuntimeException>pass(__t__);
    }
  }

  @SuppressWarnings({"unchecked", "cast"})
  private static MethodHandle bootstrapInitHandle() {
    Linkage __l__ = retained.get(9);
    if (__l__ == null) {
      try {
        __l__ = Linkage.keep(9, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException __e__) {
        __l__ = Linkage.keep(9, null, Linkage.failure(__e__));
      } catch (LinkageError __e__) {
        __l__ = Linkage.keep(9, null, __e__);
      }
    }
    return (MethodHandle) __l__.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] __T__ = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, __T__);
  }

  private static MethodType initType() {
    Class<?>[] __T__ = new Class<?>[] {PathEffect.class};
    return MethodType.methodType(Object.class, __T__);
  }

  // Caches a linked value or the linkage error per slot; the first stored result wins.
  private static final class Linkage {
    static Linkage keep(int slot, Object value, LinkageError error) {
      // compareAndSet only stores into an empty slot, so when two threads link at once the later
      // result is dropped and both return the one stored first.
      retained.compareAndSet(slot, null, new Linkage(value, error));
      return retained.get(slot);
    }

    private final Object value;

    private final LinkageError error;

    private Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    Object get() {
      // A cached error is thrown again on each get, so a failed link fails the same way on every
      // call.
      if (error != null) throw error;
      return value;
    }

    static Object site(MethodHandle factory, Object... args) {
      try {
        Object __r__;
        __r__ = factory.invokeWithArguments(args);
        if (!(__r__ instanceof CallSite)) throw new ClassCastException();
        // args[2] is the requested MethodType; for nativeDestructor the site's target must be
        // exactly (int)void or linking fails.
        if (!(((CallSite) __r__).getTarget().type()).equals(args[2])) throw new WrongMethodTypeException();
        return __r__;
      } catch (Error __e__) {
        throw __e__;
      } catch (Throwable __t__) {
        throw new BootstrapMethodError(__t__);
      }
    }

    /**
     * Requires a bootstrap whose first of at least two parameters is a Lookup, invokes it with
     * args, then passes the result through an identity handle for the class in args[2], converting
     * it to that type.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (!(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error __e__) {
        throw __e__;
      } catch (Throwable __t__) {
        throw new BootstrapMethodError(__t__);
      }
    }

    /**
     * Returns an existing LinkageError cause as is; otherwise picks the matching error, e.g.
     * NoSuchMethodException becomes NoSuchMethodError, and IncompatibleClassChangeError for other
     * kinds. The new error's cause is the exception's cause, or the exception itself when it has
     * none.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
      LinkageError ex = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) ex = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) ex = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) ex = new NoSuchFieldError(e.getMessage());
      ex.initCause(e.getCause() == null ? e : e.getCause());
      return ex;
    }

    /**
     * The cast to T is erased, so any Throwable escapes without wrapping; callers choose
     * RuntimeException so they need no throws clause.
     */
    @SuppressWarnings({"unchecked"})
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
