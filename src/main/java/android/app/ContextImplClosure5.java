/*
 * Supplies a ContextImpl.ServiceFetcher whose createService returns an ActivityManager built from
 * the given ContextImpl. Construction, the fill of __robo_data__ and createService are each
 * dispatched through a call site that is linked on first use via Robolectric's
 * InvokeDynamicSupport. The constructor runs the bootstrapInit site before the constructor site.
 * createService hands a handle to its private body to the bootstrap method and then invokes the
 * site's target. All instances share the seven static cells in Linkage, where a site, handle or
 * linking error is stored once and then reused.
 */
package android.app;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

// CHECKSTYLE:OFF
@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class ContextImplClosure5 extends ContextImpl.ServiceFetcher implements ShadowedObject {
  /**
   * Fetches a value from the init call site only if __robo_data__ is null, so a second call leaves
   * the stored value untouched; the constructor calls this first.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }

  /**
   * Returns the value that $$robo$init put in __robo_data__, or null before that has happened.
   */
  @Override()
  public Object $$robo$getData() {
    return __robo_data__;
  }

  // Looked up by name in constructorHandle().
  private void $$robo$$android_app_ContextImpl_5$__constructor__() {
  }

  /**
   * Calls the empty body directly; the constructor call site instead reaches that body through the
   * handle in cell 2.
   */
  private void __constructor__() {
    $$robo$$android_app_ContextImpl_5$__constructor__();
  }

  /**
   * __robo_data__ is set before the constructor call site runs, with this instance as the site's
   * only argument.
   */
  public ContextImplClosure5() {
    $$robo$init();
    invokeConstructor(this);
  }

  // Looked up by name in createServiceHandle().
  private final Object $$robo$$android_app_ContextImpl_5$createService(final ContextImpl ctx) {
    // ctx.mMainThread must be non-null here, or reading its handler throws NullPointerException.
    return new ActivityManager(ctx.getOuterContext(), ctx.mMainThread.getHandler());
  }

  /**
   * Each call is routed through the cell 3 call site; what comes back is that site's target
   * applied to this receiver and ctx.
   */
  @Override()
  public Object createService(final ContextImpl ctx) {
    return invokeCreateService(this, ctx);
  }

  /**
   * Stays null until $$robo$init assigns the value from the init call site.
   */
  public Object __robo_data__;

  /**
   * Cell 0. On first use the site is built from the bootstrap handle, "__constructor__", the type
   * (ContextImplClosure5)void and the body handle. A LinkageError from that linking is cached and
   * rethrown on every later call.
   */
  private static void invokeConstructor(final ContextImplClosure5 receiver) {
    /* call site for __constructor__, bootstrapped through InvokeDynamicSupport#bootstrap */
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()),
            null);
      } catch (final LinkageError e) {
        linked = Linkage.keep(0, null, e);
      }
    }
    // The call takes no result so its type stays (ContextImplClosure5)void, as invokeExact
    // requires; any throwable from the target leaves through Linkage.pass without wrapping.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(
          receiver);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Cell 1: the InvokeDynamicSupport.bootstrap handle, used for the constructor and createService
   * sites; lookup failures are cached as LinkageErrors produced by Linkage.failure.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (final ReflectiveOperationException e) {
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (final LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class);
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, ContextImplClosure5.class);
  }

  /**
   * Cell 2: findSpecial adds the receiver in front of the empty () void lookup type, giving
   * (ContextImplClosure5)void to match constructorType().
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles.lookup().findSpecial(ContextImplClosure5.class,
                "$$robo$$android_app_ContextImpl_5$__constructor__", constructorBodyType(), ContextImplClosure5.class),
            null);
      } catch (final ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (final LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorBodyType() {
    return MethodType.methodType(void.class);
  }

  /**
   * Cell 3, linked as in invokeConstructor. Casting the result to Object keeps the call type at
   * (ContextImplClosure5, ContextImpl)Object, the type that site() has confirmed for the target.
   */
  private static Object invokeCreateService(final ContextImplClosure5 receiver, final ContextImpl ctx) {
    /* call site for createService(ContextImpl), bootstrapped through InvokeDynamicSupport#bootstrap */
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createService", createServiceType(), createServiceHandle()),
            null);
      } catch (final LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    // A target of any other type would fail invokeExact, but site() rejected such a site during
    // linking.
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(
          receiver, ctx);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType createServiceType() {
    return MethodType.methodType(Object.class, ContextImplClosure5.class, ContextImpl.class);
  }

  /**
   * Cell 4: the handle to the private body that builds the ActivityManager; with the prepended
   * receiver, its type equals createServiceType().
   */
  private static MethodHandle createServiceHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup().findSpecial(ContextImplClosure5.class,
                "$$robo$$android_app_ContextImpl_5$createService", createServiceBodyType(), ContextImplClosure5.class),
            null);
      } catch (final ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (final LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createServiceBodyType() {
    return MethodType.methodType(Object.class, ContextImpl.class);
  }

  /**
   * Cell 5 uses bootstrapInit with only the lookup, the name and the type, so arg[2] remains the
   * type that site() compares against.
   */
  private static Object invokeInit(final ContextImplClosure5 receiver) {
    /* call site for initializing, bootstrapped through InvokeDynamicSupport#bootstrapInit */
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()),
            null);
      } catch (final LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(
          receiver);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Cell 6 caches the bootstrapInit handle in the same way as bootstrapHandle(), using the
   * three-argument bootstrap type.
   */
  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (final ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch (final LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType initType() {
    return MethodType.methodType(Object.class, ContextImplClosure5.class);
  }

  // Caches each linked call site or handle, or the error that linking it raised, in its own cell.
  private static final class Linkage {
    /**
     * get() throws error whenever it is non-null and returns value otherwise.
     */
    final Object value;
    final LinkageError error;
    private Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }
    /**
     * One cell per linked item, 0 through 6; null means not yet linked.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    /**
     * Only an empty cell is filled, so racing linkers all end up with the first Linkage stored,
     * whether it holds a value or an error.
     */
    static Linkage keep(final int i, final Object value, final LinkageError error) {
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }
    Object get() {
      if (error != null) { throw error; }
      return value;
    }
    /**
     * Errors propagate as they are; any other throwable, including the type checks here, becomes a
     * BootstrapMethodError, so callers catching LinkageError cache it.
     */
    static Object site(final MethodHandle boot, final Object... arg) {
      try {
        final Object res = boot.invokeWithArguments(arg);
        if (!(res instanceof CallSite)) { throw new ClassCastException(); }
        if (!((CallSite) res).getTarget().type().equals(arg[2])) { throw new WrongMethodTypeException(); }
        return res;
      } catch (final Error e) {
        throw e;
      } catch (final Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    /**
     * Rejects a bootstrap with fewer than two parameters or without a leading Lookup, then
     * converts the bootstrap result to the Class in arg[2].
     */
    static Object constant(final MethodHandle boot, final Object... arg) {
      try {
        if (boot.type().parameterCount() < 2) { throw new BootstrapMethodError(); }
        if (boot.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); }
        return MethodHandles.identity((Class<?>) arg[2]).invoke(boot.invokeWithArguments(arg));
      } catch (final Error e) {
        throw e;
      } catch (final Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    /**
     * Example: an IllegalAccessException with no cause becomes an IllegalAccessError with the same
     * message, whose cause is that exception; a LinkageError cause is returned directly.
     */
    static LinkageError failure(final ReflectiveOperationException t) {
      if (t.getCause() instanceof LinkageError) {
        return (LinkageError) t.getCause();
      }
      LinkageError failure = new IncompatibleClassChangeError(t.getMessage());
      if (t instanceof IllegalAccessException) {
        failure = new IllegalAccessError(t.getMessage());
      }
      if (t instanceof NoSuchMethodException) {
        failure = new NoSuchMethodError(t.getMessage());
      }
      if (t instanceof NoSuchFieldException) {
        failure = new NoSuchFieldError(t.getMessage());
      }
      failure.initCause(t.getCause() == null ? t : t.getCause());
      return failure;
    }
    /**
     * Rethrows e unchanged through an unchecked cast; callers write throw Linkage.pass(t) so the
     * compiler treats the branch as ending.
     */
    static <T extends Throwable> RuntimeException pass(final Throwable e) throws T {
      throw (T) e;
    }
  }
}
// CHECKSTYLE:ON
