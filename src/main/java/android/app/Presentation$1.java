/*
 * Wraps a context with a theme and answers window-service lookups with a given window manager,
 * passing every other service name to the wrapped context. The constructor and getSystemService do
 * no work directly. Each one forwards through a CallSite that is linked on first use by
 * InvokeDynamicSupport's bootstrap method and targets a private method holding the real body.
 * Sites, handles and linkage failures are cached in the static Linkage cells, one index per site
 * or handle, and every instance shares them.
 */
package android.app;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.WindowManagerImpl;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class Presentation$1 extends ContextThemeWrapper implements ShadowedObject {
  /**
   * Per-instance data returned by the init call site. $$robo$init fills it only while it is still
   * null, and $$robo$getData reads it back.
   */
  public Object __robo_data__;

  public Presentation$1(Context context, int theme, WindowManagerImpl windowManager) {
    super(context, theme);
    // Runs right after super, so __robo_data__ is set before the constructor body is reached
    // through linkConstructor.
    $$robo$init();
    linkConstructor(this, context, theme, windowManager);
  }

  @Override
  public Object getSystemService(String name) {
    return linkGetSystemService(this, name);
  }

  /**
   * Set only by the constructor body. It stays null when the no-argument constructor is used,
   * because nothing else assigns it.
   */
  WindowManagerImpl displayWindowManager;

  private void $$robo$$android_app_Presentation_1$__constructor__(Context context, int theme, WindowManagerImpl display) {
    displayWindowManager = display;
  }

  /**
   * For example, name "window" (Context.WINDOW_SERVICE) returns displayWindowManager. Any other
   * name, including null, goes to the wrapped context, because equals is called on the constant.
   */
  private final Object $$robo$$android_app_Presentation_1$getSystemService(String name) {
    if (Context.WINDOW_SERVICE.equals(name)) {
      return displayWindowManager;
    }
    return super.getSystemService(name);
  }

  private void __constructor__(Context context, int theme, WindowManagerImpl display) {
    $$robo$$android_app_Presentation_1$__constructor__(context, theme, display);
  }

  /**
   * Only sets up __robo_data__. It never reaches the constructor body, so displayWindowManager
   * stays null.
   */
  public Presentation$1() {
    $$robo$init();
  }

  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Cell 0 caches the CallSite for the constructor. On first use it is bootstrapped with the name,
   * the site type and constructorHandle as its target. A LinkageError is cached instead, so later
   * calls rethrow it from get() without trying to link again.
   */
  private static void linkConstructor(Presentation$1 instance, final Context context, final int theme, final WindowManagerImpl display) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()),
            null);
      } catch (LinkageError le) {
        linked = Linkage.keep(0, null, le);
      }
    }
    // The argument types must match constructorSiteType exactly or invokeExact throws
    // WrongMethodTypeException.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, context, theme, display);
    } catch (Throwable $$throw$$) {
      // pass rethrows the target's throwable unchanged, checked or not, so callers see the body's
      // own exception.
      throw Linkage.pass($$throw$$);
    }
  }

  /**
   * Cell 1 holds the handle to the static InvokeDynamicSupport.bootstrap, and both routed sites
   * share it. A reflective lookup failure is converted to a LinkageError by failure and cached.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(1, null, Linkage.failure(roe));
      } catch (LinkageError le) {
        linked = Linkage.keep(1, null, le);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] ptypes = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
    return MethodType.methodType(CallSite.class, ptypes);
  }

  private static MethodType constructorSiteType() {
    // The receiver comes first: (Presentation$1, Context, int, WindowManagerImpl)void.
    // Linkage.site requires the bootstrapped target to have exactly this type.
    Class<?>[] ptypes = {Presentation$1.class, Context.class, int.class, WindowManagerImpl.class};
    return MethodType.methodType(void.class, ptypes);
  }

  /**
   * Cell 2. findSpecial with Presentation$1 as caller binds the private body without virtual
   * dispatch. The resulting handle takes the receiver first, which matches constructorSiteType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles.lookup()
                .findSpecial(Presentation$1.class, "$$robo$$android_app_Presentation_1$__constructor__",
                    constructorType(), Presentation$1.class), null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(2, null, Linkage.failure(roe));
      } catch (LinkageError le) {
        linked = Linkage.keep(2, null, le);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorType() {
    Class<?>[] ptypes = {Context.class, int.class, WindowManagerImpl.class};
    return MethodType.methodType(void.class, ptypes);
  }

  /**
   * Same pattern as linkConstructor, using cell 3 for the site and cell 4 for the target handle.
   * The site type (Presentation$1, String)Object must match the invokeExact call, including the
   * Object cast on its result.
   */
  private static Object linkGetSystemService(Presentation$1 instance, String name) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getSystemService", getSystemServiceSiteType(), getSystemServiceHandle()),
            null);
      } catch (LinkageError le) {
        linked = Linkage.keep(3, null, le);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance, name);
    } catch (Throwable $$throw$$) {
      throw Linkage.pass($$throw$$);
    }
  }

  private static MethodType getSystemServiceSiteType() {
    Class<?>[] ptypes = {Presentation$1.class, String.class};
    return MethodType.methodType(Object.class, ptypes);
  }

  private static MethodHandle getSystemServiceHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup()
                .findSpecial(Presentation$1.class, "$$robo$$android_app_Presentation_1$getSystemService",
                    getSystemServiceType(), Presentation$1.class), null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(4, null, Linkage.failure(roe));
      } catch (LinkageError le) {
        linked = Linkage.keep(4, null, le);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType getSystemServiceType() {
    Class<?>[] ptypes = {String.class};
    return MethodType.methodType(Object.class, ptypes);
  }

  /**
   * Cell 5 holds a site from bootstrapInit. Unlike the other sites, it is given no target handle,
   * only the name "initializing" and the type (Presentation$1)Object.
   */
  private static Object linkInit(Presentation$1 instance) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
            null);
      } catch (LinkageError le) {
        linked = Linkage.keep(5, null, le);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable $$throw$$) {
      throw Linkage.pass($$throw$$);
    }
  }

  /**
   * Cell 6 resolves bootstrapInit, whose type has no MethodHandle parameter, and caches failures
   * the same way as bootstrapHandle.
   */
  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(6, null, Linkage.failure(roe));
      } catch (LinkageError le) {
        linked = Linkage.keep(6, null, le);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] ptypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, ptypes);
  }

  private static MethodType initSiteType() {
    Class<?>[] ptypes = {Presentation$1.class};
    return MethodType.methodType(Object.class, ptypes);
  }

  // Caches each linked call site or method handle per cell, including a linkage failure.
  private static final class Linkage {
    /**
     * Seven cells, matching indexes 0 to 6 used above. Each cell is written at most once.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet stores only into an empty cell, and the cell is then read back. When two
     * threads race, both use whichever entry was stored first.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * A cached failure is thrown again on every call, never just the first.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args is lookup, name, type and optional target, so args[2] is the expected site type. A
     * result that is not a CallSite, or whose target type differs, is rejected. Errors propagate
     * as they are, and any other throwable is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bsm, Object... args) {
      try {
        Object result = bsm.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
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
     * Accepts only a bootstrap with at least two parameters whose first is a Lookup. The result is
     * passed through an identity handle for the class in args[2], which casts or unboxes it to
     * that type. Any other bootstrap shape raises BootstrapMethodError.
     */
    static Object constant(MethodHandle bsm, Object... args) {
      try {
        if (bsm.type().parameterCount() >= 2
            && bsm.type().parameterType(0) == MethodHandles.Lookup.class) {
          Object target = bsm.invokeWithArguments(args);
          return MethodHandles.identity((Class<?>) args[2]).invoke(target);
        }
        throw new BootstrapMethodError();
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError already nested inside the exception is returned as it is. Otherwise the
     * exception type is mapped, with IncompatibleClassChangeError as the fallback. For example, a
     * NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message,
     * caused by that exception.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        error = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(cause.getMessage());
      }
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
