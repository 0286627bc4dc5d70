/*
 * Wraps a ViewRootImpl as a SurfaceHolder, and sends every public interface call through a
 * java.lang.invoke call site built on first use by Robolectric's InvokeDynamicSupport bootstrap.
 * Each public method calls a static link helper. The helper resolves and caches a CallSite in a
 * shared AtomicReferenceArray, then invokes its target with the same arguments. Every bootstrap
 * call receives a findSpecial handle to the matching private $$robo$$ body. Construction must run
 * $$robo$init before anything else, so that the per-instance __robo_data__ exists before the
 * routed constructor body runs. Resolution failures are cached per cell and rethrown on every
 * later call.
 */
package android.view;

import android.graphics.Canvas;
import android.graphics.Rect;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements ShadowedObject, so the instrumentation runtime can read this instance's data object
 * through $$robo$getData.
 */
public class ViewRootImplClosure5 implements SurfaceHolder, ShadowedObject {
  /**
   * Filled once by $$robo$init through the "initializing" call site. It stays null only until the
   * first constructor line has run.
   */
  public java.lang.Object __robo_data__;
  /**
   * Set only by the routed constructor body. getSurface reads the private mSurface field of this
   * object reflectively.
   */
  ViewRootImpl viewRootImpl;

  /**
   * Real constructor body, reached only through linkConstructor's call site via the handle in cell
   * 2. It just stores the argument, which may be null.
   */
  private void $$robo$$android_view_ViewRootImpl_5$__constructor__(ViewRootImpl viewRootImpl) {
    this.viewRootImpl = viewRootImpl;
  }

  /**
   * Reads ViewRootImpl's private mSurface field by name through Robolectric's ReflectionHelpers.
   * The value is cast to Surface, so a field of any other type fails here with ClassCastException.
   */
  private final android.view.Surface $$robo$$android_view_ViewRootImpl_5$getSurface() {
    return (android.view.Surface) org.robolectric.util.ReflectionHelpers.getField(viewRootImpl, "mSurface");
  }

  /**
   * Always reports false, so callers of isCreating never see a surface in the middle of creation.
   */
  private final boolean $$robo$$android_view_ViewRootImpl_5$isCreating() {
    return false;
  }

  /**
   * The bodies from here through setKeepScreenOn take no action with their arguments. Calls reach
   * them only through the call sites in cells 7, 9, 11, 13, 15, 17 and 19.
   */
  private final void $$robo$$android_view_ViewRootImpl_5$addCallback(SurfaceHolder.Callback callback) {
  }

  private final void $$robo$$android_view_ViewRootImpl_5$removeCallback(SurfaceHolder.Callback callback) {
  }

  private final void $$robo$$android_view_ViewRootImpl_5$setFixedSize(int width, int height) {
  }

  private final void $$robo$$android_view_ViewRootImpl_5$setSizeFromLayout() {
  }

  private final void $$robo$$android_view_ViewRootImpl_5$setFormat(int format) {
  }

  private final void $$robo$$android_view_ViewRootImpl_5$setType(int type) {
  }

  private final void $$robo$$android_view_ViewRootImpl_5$setKeepScreenOn(boolean screenOn) {
  }

  /**
   * Both lockCanvas bodies and getSurfaceFrame return null, so callers must handle a null Canvas
   * or Rect.
   */
  private final android.graphics.Canvas $$robo$$android_view_ViewRootImpl_5$lockCanvas() {
    return null;
  }

  private final android.graphics.Canvas $$robo$$android_view_ViewRootImpl_5$lockCanvas(Rect dirty) {
    return null;
  }

  private final void $$robo$$android_view_ViewRootImpl_5$unlockCanvasAndPost(android.graphics.Canvas canvas) {
  }

  private final android.graphics.Rect $$robo$$android_view_ViewRootImpl_5$getSurfaceFrame() {
    return null;
  }

  private void __constructor__(ViewRootImpl viewRootImpl) {
    $$robo$$android_view_ViewRootImpl_5$__constructor__(viewRootImpl);
  }

  /**
   * The no-argument constructor below never sets viewRootImpl. getSurface on such an instance
   * throws a RuntimeException whose cause is NullPointerException.
   */
  public ViewRootImplClosure5(ViewRootImpl viewRootImpl) {
    // Must run before linkConstructor, so that __robo_data__ already exists when the constructor
    // call site is invoked.
    $$robo$init();
    // Routes the constructor body through call site cell 0 instead of assigning the field
    // directly.
    linkConstructor(this, viewRootImpl);
  }

  @Override
  public Surface getSurface() {
    // Every public interface method below follows this pattern: pass this plus the arguments
    // unchanged to a static link helper, which owns one call-site cell and one handle cell.
    return linkGetSurface(this);
  }

  @Override
  public boolean isCreating() {
    return linkIsCreating(this);
  }

  @Override
  public void addCallback(SurfaceHolder.Callback callback) {
    linkAddCallback(this, callback);
  }

  @Override
  public void removeCallback(SurfaceHolder.Callback callback) {
    linkRemoveCallback(this, callback);
  }

  @Override
  public void setFixedSize(int width, int height) {
    linkSetFixedSize(this, width, height);
  }

  @Override
  public void setSizeFromLayout() {
    linkSetSizeFromLayout(this);
  }

  @Override
  public void setFormat(int format) {
    linkSetFormat(this, format);
  }

  @Override
  public void setType(int type) {
    linkSetType(this, type);
  }

  @Override
  public void setKeepScreenOn(boolean screenOn) {
    linkSetKeepScreenOn(this, screenOn);
  }

  @Override
  public Canvas lockCanvas() {
    return linkLockCanvas(this);
  }

  @Override
  public Canvas lockCanvas(Rect dirty) {
    // This overload uses its own cells, 23 and 24, distinct from the no-argument lockCanvas in
    // cells 21 and 22, even though both call sites carry the name "lockCanvas".
    return linkLockCanvasRect(this, dirty);
  }

  @Override
  public void unlockCanvasAndPost(Canvas canvas) {
    linkUnlockCanvasAndPost(this, canvas);
  }

  @Override
  public Rect getSurfaceFrame() {
    return linkGetSurfaceFrame(this);
  }

  public ViewRootImplClosure5() {
    $$robo$init();
  }

  /**
   * The null check makes repeated calls harmless. Only the first call per instance asks the
   * initializing call site for data.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initData(this);
    }
  }

  /**
   * Returns the same object that $$robo$init stored. It returns null only if $$robo$init has not
   * run yet.
   */
  public Object $$robo$getData() {
    return __robo_data__;
  }

  // Lazily resolved call sites and method handles, cached once per cell.
  private static final class Linkage {
    /**
     * Thirty-one slots, indices 0 through 30. Even indices from 2 to 28, plus slot 1 and slot 30,
     * hold MethodHandles. Odd indices from 3 to 27, plus slots 0 and 29, hold CallSites. Adding a
     * routed method means extending this size and using fresh indices.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
        new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(31);

    /**
     * Resolved CallSite or MethodHandle. It is null when error is set.
     */
    final Object value;
    /**
     * Non-null means resolution failed, and get rethrows this exact instance.
     */
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Publishes the candidate only if the slot is still empty, then returns whatever the slot
     * holds. If two threads race, both may build a candidate, but both end up using the first one
     * stored, whether that is a success or a failure.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      Linkage candidate = new Linkage(value, error);
      cells.compareAndSet(index, null, candidate);
      return cells.get(index);
    }

    /**
     * Rethrowing the cached error means a failed lookup is not retried. Every later call fails the
     * same way without calling the bootstrap again.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Calls the bootstrap with args laid out as lookup, name, MethodType, and an optional target
     * handle. It then checks that the result really is a CallSite of the requested type. For
     * example, args[2] for linkGetSurface is (ViewRootImplClosure5)Surface.
     */
    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        Object callSite = bootstrap.invokeWithArguments(args);
        if (!(callSite instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        // The call-site type must equal args[2] exactly, or the invokeExact calls in the link
        // helpers would fail later with a less clear error.
        if (!((java.lang.invoke.CallSite) callSite).getTarget().type().equals(args[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return callSite;
      } catch (Error thrown) {
        throw thrown;
      } catch (Throwable thrown) {
        // Any other throwable, including the ClassCastException and WrongMethodTypeException
        // raised above, becomes a BootstrapMethodError. Since that is a LinkageError, the link
        // helpers catch and cache it.
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles.identity((Class<?>) args[2])
            .invoke(bootstrap.invokeWithArguments(args));
      } catch (Error thrown) {
        throw thrown;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Converts a lookup exception into the matching LinkageError. A LinkageError cause is returned
     * as is. Otherwise the default is IncompatibleClassChangeError, replaced by
     * IllegalAccessError, NoSuchMethodError or NoSuchFieldError for the corresponding exception
     * type.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      // These checks are independent ifs, not else-ifs, but the three exception types are
      // distinct, so at most one replacement applies.
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      // The new error's cause is the exception's own cause when present, and otherwise the
      // exception itself. For example, a NoSuchMethodException with no cause becomes a
      // NoSuchMethodError whose cause is that exception.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  private static void linkConstructor(
      ViewRootImplClosure5 subject,
      ViewRootImpl viewRootImpl) {
    // Cell 0 caches the constructor call site. On a hit, the lookup and bootstrap are skipped
    // entirely.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(
            0,
            Linkage.site(
              bootstrapHandle(),
              java.lang.invoke.MethodHandles.lookup(),
              "__constructor__",
              constructorType(),
              constructorHandle()),
            null);
      } catch (LinkageError failure) {
        // Only LinkageError is cached here. site turns other bootstrap failures into
        // BootstrapMethodError, but a non-linkage Error, such as OutOfMemoryError, propagates
        // uncached, and the next call tries again.
        linked = Linkage.keep(0, null, failure);
      }
    }
    // invokeExact needs the static argument types to match constructorType exactly:
    // (ViewRootImplClosure5, ViewRootImpl) returning void.
    try {
      ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(subject, viewRootImpl);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap once into cell 1. All ordinary call sites share it, so
   * a failure here is cached and then cached again in each call-site cell that needed it.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                1,
                java.lang.invoke.MethodHandles.lookup()
                    .findStatic(
                        org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                        "bootstrap",
                        bootstrapType()),
                null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage.keep(1, null, Linkage.failure(thrown));
      } catch (LinkageError failure) {
        linked = Linkage.keep(1, null, failure);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  /**
   * Matches the four-argument bootstrap: Lookup, name, call-site type and target handle, returning
   * a CallSite.
   */
  private static java.lang.invoke.MethodType bootstrapType() {
    return java.lang.invoke.MethodType.methodType(
        java.lang.invoke.CallSite.class,
        java.lang.invoke.MethodHandles.Lookup.class,
        String.class,
        java.lang.invoke.MethodType.class,
        java.lang.invoke.MethodHandle.class);
  }

  /**
   * Call-site type with the receiver as the first parameter. site compares the returned target
   * against this value.
   */
  private static java.lang.invoke.MethodType constructorType() {
    return java.lang.invoke.MethodType.methodType(
        void.class,
        ViewRootImplClosure5.class,
        ViewRootImpl.class);
  }

  /**
   * findSpecial with this class as the special caller gives a handle that takes the receiver
   * first. The resulting type is (ViewRootImplClosure5, ViewRootImpl)void, which equals
   * constructorType.
   */
  private static java.lang.invoke.MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                2,
                java.lang.invoke.MethodHandles.lookup()
                    .findSpecial(
                        ViewRootImplClosure5.class,
                        "$$robo$$android_view_ViewRootImpl_5$__constructor__",
                        constructorSpecialType(),
                        ViewRootImplClosure5.class),
                null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage.keep(2, null, Linkage.failure(thrown));
      } catch (LinkageError failure) {
        linked = Linkage.keep(2, null, failure);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  /**
   * Omits the receiver, because findSpecial adds it. Every special type below differs from its
   * site type in exactly this way.
   */
  private static java.lang.invoke.MethodType constructorSpecialType() {
    return java.lang.invoke.MethodType.methodType(
        void.class,
        ViewRootImpl.class);
  }
  /**
   * Call-site cell 3 and handle cell 4. The result comes from whatever target the bootstrap
   * installed.
   */
  private static android.view.Surface linkGetSurface(
      ViewRootImplClosure5 subject) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(
            3,
            Linkage.site(
              bootstrapHandle(),
              java.lang.invoke.MethodHandles.lookup(),
              "getSurface",
              getSurfaceType(),
              getSurfaceHandle()),
            null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(3, null, failure);
      }
    }
    try {
      // The Surface cast is part of invokeExact's call descriptor. Without it, the return type
      // would not match getSurfaceType, and the call would throw WrongMethodTypeException.
      return
        (android.view.Surface)
          ((java.lang.invoke.CallSite) linked.get())
            .getTarget()
            .invokeExact(subject);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * (ViewRootImplClosure5)Surface, which is the handle type from cell 4 once findSpecial adds the
   * receiver.
   */
  private static java.lang.invoke.MethodType getSurfaceType() {
    return java.lang.invoke.MethodType.methodType(
        android.view.Surface.class,
        ViewRootImplClosure5.class);
  }

  private static java.lang.invoke.MethodHandle getSurfaceHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(
            4,
            java.lang.invoke.MethodHandles.lookup()
              .findSpecial(
                ViewRootImplClosure5.class,
                  "$$robo$$android_view_ViewRootImpl_5$getSurface",
                getSurfaceSpecialType(),
                ViewRootImplClosure5.class),
            null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage.keep(4, null, Linkage.failure(thrown));
      } catch (LinkageError failure) {
        linked = Linkage.keep(4, null, failure);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType getSurfaceSpecialType() {
    return java.lang.invoke.MethodType.methodType(
        android.view.Surface.class);
  }

  /**
   * Call-site cell 5 and handle cell 6.
   */
  private static boolean linkIsCreating(
      ViewRootImplClosure5 subject) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(
            5,
            Linkage.site(
              bootstrapHandle(),
              java.lang.invoke.MethodHandles.lookup(),
              "isCreating",
              isCreatingType(),
              isCreatingHandle()),
            null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(5, null, failure);
      }
    }
    try {
      // The primitive boolean cast keeps the exact descriptor (ViewRootImplClosure5)boolean.
      // Casting to Boolean would change the type and fail at invocation.
      return
        (boolean)
          ((java.lang.invoke.CallSite) linked.get())
            .getTarget()
            .invokeExact(subject);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static java.lang.invoke.MethodType isCreatingType() {
    return java.lang.invoke.MethodType.methodType(
        boolean.class,
        ViewRootImplClosure5.class);
  }

  private static java.lang.invoke.MethodHandle isCreatingHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(
            6,
            java.lang.invoke.MethodHandles.lookup()
              .findSpecial(
                ViewRootImplClosure5.class,
                "$$robo$$android_view_ViewRootImpl_5$isCreating",
                isCreatingSpecialType(),
                ViewRootImplClosure5.class),
            null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage.keep(6, null, Linkage.failure(thrown));
      } catch (LinkageError failure) {
        linked = Linkage.keep(6, null, failure);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType isCreatingSpecialType() {
    return java.lang.invoke.MethodType.methodType(
        boolean.class);
  }

  /**
   * Call-site cell 7 and handle cell 8.
   */
  private static void linkAddCallback(
      ViewRootImplClosure5 subject,
      SurfaceHolder.Callback callback) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(
            7,
            Linkage.site(
              bootstrapHandle(),
              java.lang.invoke.MethodHandles.lookup(),
              "addCallback",
              callbackSiteType(),
              addCallbackHandle()),
            null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(7, null, failure);
      }
    }
    try {
      ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(subject, callback);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Shared by addCallback and removeCallback, which have the same shape.
   */
  private static java.lang.invoke.MethodType callbackSiteType() {
    return java.lang.invoke.MethodType.methodType(
        void.class,
        ViewRootImplClosure5.class,
        SurfaceHolder.Callback.class);
  }

  private static java.lang.invoke.MethodHandle addCallbackHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(
            8,
            java.lang.invoke.MethodHandles.lookup()
              .findSpecial(
                ViewRootImplClosure5.class,
                "$$robo$$android_view_ViewRootImpl_5$addCallback",
                callbackSpecialType(),
                ViewRootImplClosure5.class),
            null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage.keep(8, null, Linkage.failure(thrown));
      } catch (LinkageError failure) {
        linked = Linkage.keep(8, null, failure);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  /**
   * Also shared by both callback handles. findSpecial tells the two apart by method name only.
   */
  private static java.lang.invoke.MethodType callbackSpecialType() {
    return java.lang.invoke.MethodType.methodType(
        void.class,
        SurfaceHolder.Callback.class);
  }

  /**
   * Call-site cell 9 and handle cell 10.
   */
  private static void linkRemoveCallback(
      ViewRootImplClosure5 subject,
      SurfaceHolder.Callback callback) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(
            9,
            Linkage.site(
              bootstrapHandle(),
              java.lang.invoke.MethodHandles.lookup(),
              "removeCallback",
              callbackSiteType(),
              removeCallbackHandle()),
            null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(9, null, failure);
      }
    }
    try {
      ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(subject, callback);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static java.lang.invoke.MethodHandle removeCallbackHandle() {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(
            10,
            java.lang.invoke.MethodHandles.lookup()
              .findSpecial(
                ViewRootImplClosure5.class,
                "$$robo$$android_view_ViewRootImpl_5$removeCallback",
                callbackSpecialType(),
                ViewRootImplClosure5.class),
            null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage.keep(10, null, Linkage.failure(thrown));
      } catch (LinkageError failure) {
        linked = Linkage.keep(10, null, failure);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  /**
   * Call-site cell 11 and handle cell 12.
   */
  private static void linkSetFixedSize(
      ViewRootImplClosure5 subject,
      int width,
      int height) {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(
            11,
            Linkage.site(
              bootstrapHandle(),
              java.lang.invoke.MethodHandles.lookup(),
              "setFixedSize",
              fixedSizeSiteType(),
              setFixedSizeHandle()),
            null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(11, null, failure);
      }
    }
    // width and height stay primitive ints, matching fixedSizeSiteType exactly.
    try {
      ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(subject, width, height);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Receiver plus two ints returning void, which is the findSpecial result for
   * fixedSizeSpecialType.
   */
  private static java.lang.invoke.MethodType fixedSizeSiteType() {
    return java.lang.invoke.MethodType.methodType(
        void.class,
        ViewRootImplClosure5.class,
        int.class,
        int.class);
  }

  private static java.lang.invoke.MethodHandle setFixedSizeHandle() {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(
            12,
            java.lang.invoke.MethodHandles.lookup()
              .findSpecial(
                ViewRootImplClosure5.class,
                "$$robo$$android_view_ViewRootImpl_5$setFixedSize",
                fixedSizeSpecialType(),
                ViewRootImplClosure5.class),
            null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage.keep(12, null, Linkage.failure(thrown));
      } catch (LinkageError failure) {
        linked = Linkage.keep(12, null, failure);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType fixedSizeSpecialType() {
    return java.lang.invoke.MethodType.methodType(
        void.class,
        int.class,
        int.class);
  }

  /**
   * Call-site cell 13 and handle cell 14.
   */
  private static void linkSetSizeFromLayout(
      ViewRootImplClosure5 subject) {
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(
            13,
            Linkage.site(
              bootstrapHandle(),
              java.lang.invoke.MethodHandles.lookup(),
              "setSizeFromLayout",
              voidSiteType(),
              setSizeFromLayoutHandle()),
            null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(13, null, failure);
      }
    }
    try {
      ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(subject);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Receiver-only void shape, used only by setSizeFromLayout.
   */
  private static java.lang.invoke.MethodType voidSiteType() {
    return java.lang.invoke.MethodType.methodType(
        void.class,
        ViewRootImplClosure5.class);
  }

  private static java.lang.invoke.MethodHandle setSizeFromLayoutHandle() {
    Linkage linked = Linkage.cells.get(14);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(
            14,
            java.lang.invoke.MethodHandles.lookup()
              .findSpecial(
                ViewRootImplClosure5.class,
                "$$robo$$android_view_ViewRootImpl_5$setSizeFromLayout",
                voidSpecialType(),
                ViewRootImplClosure5.class),
            null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage.keep(14, null, Linkage.failure(thrown));
      } catch (LinkageError failure) {
        linked = Linkage.keep(14, null, failure);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType voidSpecialType() {
    return java.lang.invoke.MethodType.methodType(
        void.class);
  }

  /**
   * Call-site cell 15 and handle cell 16.
   */
  private static void linkSetFormat(
      ViewRootImplClosure5 subject,
      int format) {
    Linkage linked = Linkage.cells.get(15);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(
            15,
            Linkage.site(
              bootstrapHandle(),
              java.lang.invoke.MethodHandles.lookup(),
              "setFormat",
              intSiteType(),
              setFormatHandle()),
            null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(15, null, failure);
      }
    }
    try {
      ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(subject, format);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Shared by setFormat and setType, since both take one int and return void.
   */
  private static java.lang.invoke.MethodType intSiteType() {
    return java.lang.invoke.MethodType.methodType(
        void.class,
        ViewRootImplClosure5.class,
        int.class);
  }

  private static java.lang.invoke.MethodHandle setFormatHandle() {
    Linkage linked = Linkage.cells.get(16);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(
            16,
            java.lang.invoke.MethodHandles.lookup()
              .findSpecial(
                ViewRootImplClosure5.class,
                "$$robo$$android_view_ViewRootImpl_5$setFormat",
                intSpecialType(),
                ViewRootImplClosure5.class),
            null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage.keep(16, null, Linkage.failure(thrown));
      } catch (LinkageError failure) {
        linked = Linkage.keep(16, null, failure);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType intSpecialType() {
    return java.lang.invoke.MethodType.methodType(
        void.class,
        int.class);
  }

  /**
   * Call-site cell 17 and handle cell 18. The site type and special type match setFormat's, and
   * only the name and cells differ.
   */
  private static void linkSetType(
      ViewRootImplClosure5 subject,
      int type) {
    Linkage linked = Linkage.cells.get(17);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(
            17,
            Linkage.site(
              bootstrapHandle(),
              java.lang.invoke.MethodHandles.lookup(),
              "setType",
              intSiteType(),
              setTypeHandle()),
            null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(17, null, failure);
      }
    }
    try {
      ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(subject, type);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static java.lang.invoke.MethodHandle setTypeHandle() {
    Linkage linked = Linkage.cells.get(18);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(
            18,
            java.lang.invoke.MethodHandles.lookup()
              .findSpecial(
                ViewRootImplClosure5.class,
                "$$robo$$android_view_ViewRootImpl_5$setType",
                intSpecialType(),
                ViewRootImplClosure5.class),
            null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage.keep(18, null, Linkage.failure(thrown));
      } catch (LinkageError failure) {
        linked = Linkage.keep(18, null, failure);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  /**
   * Call-site cell 19 and handle cell 20.
   */
  private static void linkSetKeepScreenOn(
      ViewRootImplClosure5 subject,
      boolean screenOn) {
    Linkage linked = Linkage.cells.get(19);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(
            19,
            Linkage.site(
              bootstrapHandle(),
              java.lang.invoke.MethodHandles.lookup(),
              "setKeepScreenOn",
              booleanSiteType(),
              setKeepScreenOnHandle()),
            null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(19, null, failure);
      }
    }
    try {
      ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(subject, screenOn);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Receiver plus a primitive boolean returning void.
   */
  private static java.lang.invoke.MethodType booleanSiteType() {
    return java.lang.invoke.MethodType.methodType(
        void.class,
        ViewRootImplClosure5.class,
        boolean.class);
  }

  private static java.lang.invoke.MethodHandle setKeepScreenOnHandle() {
    Linkage linked = Linkage.cells.get(20);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(
            20,
            java.lang.invoke.MethodHandles.lookup()
              .findSpecial(
                ViewRootImplClosure5.class,
                "$$robo$$android_view_ViewRootImpl_5$setKeepScreenOn",
                booleanSpecialType(),
                ViewRootImplClosure5.class),
            null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage.keep(20, null, Linkage.failure(thrown));
      } catch (LinkageError failure) {
        linked = Linkage.keep(20, null, failure);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType booleanSpecialType() {
    return java.lang.invoke.MethodType.methodType(
        void.class,
        boolean.class);
  }

  /**
   * Call-site cell 21 and handle cell 22, for the overload with no arguments.
   */
  private static android.graphics.Canvas linkLockCanvas(
      ViewRootImplClosure5 subject) {
    Linkage linked = Linkage.cells.get(21);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(
            21,
            Linkage.site(
              bootstrapHandle(),
              java.lang.invoke.MethodHandles.lookup(),
              "lockCanvas",
              canvasSiteType(),
              lockCanvasHandle()),
            null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(21, null, failure);
      }
    }
    // The Canvas cast fixes the return type invokeExact expects. The value may be null, because
    // the private body returns null.
    try {
      return
        (android.graphics.Canvas)
          ((java.lang.invoke.CallSite) linked.get())
            .getTarget()
            .invokeExact(subject);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static java.lang.invoke.MethodType canvasSiteType() {
    return java.lang.invoke.MethodType.methodType(
        android.graphics.Canvas.class,
        ViewRootImplClosure5.class);
  }

  /**
   * Both lockCanvas handles look up the same method name. The special type, with or without Rect,
   * selects the overload.
   */
  private static java.lang.invoke.MethodHandle lockCanvasHandle() {
    Linkage linked = Linkage.cells.get(22);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(
            22,
            java.lang.invoke.MethodHandles.lookup()
              .findSpecial(
                ViewRootImplClosure5.class,
                "$$robo$$android_view_ViewRootImpl_5$lockCanvas",
                lockCanvasSpecialType(),
                ViewRootImplClosure5.class),
            null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage.keep(22, null, Linkage.failure(thrown));
      } catch (LinkageError failure) {
        linked = Linkage.keep(22, null, failure);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType lockCanvasSpecialType() {
    return java.lang.invoke.MethodType.methodType(
        android.graphics.Canvas.class);
  }

  /**
   * Call-site cell 23 and handle cell 24. dirty is passed through as is, including null.
   */
  private static android.graphics.Canvas linkLockCanvasRect(
      ViewRootImplClosure5 subject,
      Rect dirty) {
    Linkage linked = Linkage.cells.get(23);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(
            23,
            Linkage.site(
              bootstrapHandle(),
              java.lang.invoke.MethodHandles.lookup(),
              "lockCanvas",
              canvasRectSiteType(),
              lockCanvasRectHandle()),
            null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(23, null, failure);
      }
    }
    try {
      return
        (android.graphics.Canvas)
          ((java.lang.invoke.CallSite) linked.get())
            .getTarget()
            .invokeExact(subject, dirty);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Differs from canvasSiteType only by the trailing Rect parameter.
   */
  private static java.lang.invoke.MethodType canvasRectSiteType() {
    return java.lang.invoke.MethodType.methodType(
        android.graphics.Canvas.class,
        ViewRootImplClosure5.class,
        android.graphics.Rect.class);
  }

  private static java.lang.invoke.MethodHandle lockCanvasRectHandle() {
    Linkage linked = Linkage.cells.get(24);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(
            24,
            java.lang.invoke.MethodHandles.lookup()
              .findSpecial(
                ViewRootImplClosure5.class,
                "$$robo$$android_view_ViewRootImpl_5$lockCanvas",
                lockCanvasRectSpecialType(),
                ViewRootImplClosure5.class),
            null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage.keep(24, null, Linkage.failure(thrown));
      } catch (LinkageError failure) {
        linked = Linkage.keep(24, null, failure);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType lockCanvasRectSpecialType() {
    return java.lang.invoke.MethodType.methodType(
        android.graphics.Canvas.class,
        android.graphics.Rect.class);
  }

  /**
   * Call-site cell 25 and handle cell 26. canvas is passed through as is, including null.
   */
  private static void linkUnlockCanvasAndPost(
      ViewRootImplClosure5 subject,
      android.graphics.Canvas canvas) {
    Linkage linked = Linkage.cells.get(25);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(
            25,
            Linkage.site(
              bootstrapHandle(),
              java.lang.invoke.MethodHandles.lookup(),
              "unlockCanvasAndPost",
              unlockSiteType(),
              unlockCanvasHandle()),
            null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(25, null, failure);
      }
    }
    try {
      ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(subject, canvas);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static java.lang.invoke.MethodType unlockSiteType() {
    return java.lang.invoke.MethodType.methodType(
        void.class,
        ViewRootImplClosure5.class,
        android.graphics.Canvas.class);
  }

  private static java.lang.invoke.MethodHandle unlockCanvasHandle() {
    Linkage linked = Linkage.cells.get(26);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(
            26,
            java.lang.invoke.MethodHandles.lookup()
              .findSpecial(
                ViewRootImplClosure5.class,
                "$$robo$$android_view_ViewRootImpl_5$unlockCanvasAndPost",
                unlockSpecialType(),
                ViewRootImplClosure5.class),
            null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage.keep(26, null, Linkage.failure(thrown));
      } catch (LinkageError failure) {
        linked = Linkage.keep(26, null, failure);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType unlockSpecialType() {
    return java.lang.invoke.MethodType.methodType(
        void.class,
        android.graphics.Canvas.class);
  }

  /**
   * Call-site cell 27 and handle cell 28.
   */
  private static android.graphics.Rect linkGetSurfaceFrame(
      ViewRootImplClosure5 subject) {
    Linkage linked = Linkage.cells.get(27);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(
            27,
            Linkage.site(
              bootstrapHandle(),
              java.lang.invoke.MethodHandles.lookup(),
              "getSurfaceFrame",
              getSurfaceFrameSiteType(),
              getSurfaceFrameHandle()),
            null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(27, null, failure);
      }
    }
    // The Rect cast matches getSurfaceFrameSiteType. The body behind it returns null.
    try {
      return
        (android.graphics.Rect)
          ((java.lang.invoke.CallSite) linked.get())
            .getTarget()
            .invokeExact(subject);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static java.lang.invoke.MethodType getSurfaceFrameSiteType() {
    return java.lang.invoke.MethodType.methodType(
        android.graphics.Rect.class,
        ViewRootImplClosure5.class);
  }

  private static java.lang.invoke.MethodHandle getSurfaceFrameHandle() {
    Linkage linked = Linkage.cells.get(28);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(
            28,
            java.lang.invoke.MethodHandles.lookup()
              .findSpecial(
                ViewRootImplClosure5.class,
                "$$robo$$android_view_ViewRootImpl_5$getSurfaceFrame",
                getSurfaceFrameSpecialType(),
                ViewRootImplClosure5.class),
            null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage.keep(28, null, Linkage.failure(thrown));
      } catch (LinkageError failure) {
        linked = Linkage.keep(28, null, failure);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType getSurfaceFrameSpecialType() {
    return java.lang.invoke.MethodType.methodType(
        android.graphics.Rect.class);
  }

  /**
   * Cell 29 caches the call site that produces the per-instance data object. It uses its own
   * bootstrap from cell 30 instead of the shared one in cell 1.
   */
  private static java.lang.Object initData(ViewRootImplClosure5 subject) {
    Linkage linked = Linkage.cells.get(29);
    if (linked == null) {
      try {
        // Only three arguments are passed here, with no target handle, so args[2] is still the
        // call-site type that site checks against.
        linked =
          Linkage.keep(
            29,
            Linkage.site(
              initializingHandle(),
              java.lang.invoke.MethodHandles.lookup(),
              "initializing",
              initializingSiteType()),
            null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(29, null, failure);
      }
    }
    try {
      return
        (java.lang.Object)
          ((java.lang.invoke.CallSite) linked.get())
            .getTarget()
            .invokeExact(subject);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrapInit once. Its shape is given by bootstrapInitType,
   * which has no handle parameter.
   */
  private static java.lang.invoke.MethodHandle initializingHandle() {
    Linkage linked = Linkage.cells.get(30);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(
            30,
            java.lang.invoke.MethodHandles.lookup()
              .findStatic(
                org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                "bootstrapInit",
                bootstrapInitType()),
            null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage.keep(30, null, Linkage.failure(thrown));
      } catch (LinkageError failure) {
        linked = Linkage.keep(30, null, failure);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  /**
   * The three-argument bootstrap shape: Lookup, name and call-site type, returning a CallSite.
   */
  private static java.lang.invoke.MethodType bootstrapInitType() {
    return java.lang.invoke.MethodType.methodType(
      java.lang.invoke.CallSite.class,
      java.lang.invoke.MethodHandles.Lookup.class,
      String.class,
      java.lang.invoke.MethodType.class);
  }

  /**
   * The initializing call site takes the instance and returns its data object as a plain Object.
   */
  private static java.lang.invoke.MethodType initializingSiteType() {
    return java.lang.invoke.MethodType.methodType(Object.class, ViewRootImplClosure5.class);
  }
}
