/*
 * Declares an abstract image API (format, size, timestamp, planes, close) and its abstract Plane
 * type, and sends both constructors through lazily linked call sites. Each constructor first fills
 * __robo_data__ through an "initializing" call site bootstrapped by
 * InvokeDynamicSupport.bootstrapInit. It then invokes a "__constructor__" call site that
 * InvokeDynamicSupport.bootstrap builds from a handle to a private empty method. Linked sites and
 * handles, or the LinkageError raised while linking them, are cached in the shared Linkage.cells
 * array: cells 0–4 serve Image and cells 5–9 serve Plane. Linking happens on first construction,
 * and later constructions reuse the cached entries.
 */
package android.media;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Subclasses supply the abstract members, and the ShadowedObject method below exposes the
 * per-instance data object set during construction.
 */
public abstract class Image implements AutoCloseable, ShadowedObject {
  public abstract int getFormat();

  public abstract int getWidth();

  public abstract int getHeight();

  public abstract long getTimestamp();

  public abstract Plane[] getPlanes();

  public abstract void close();

  private void __constructor__() {
    $$robo$$android_media_Image$__constructor__();
  }

  private void $$robo$$android_media_Image$__constructor__() {
  }

  /**
   * Order matters here: the data object is set before the constructor call site is invoked, so it
   * is already in place when that site's target runs.
   */
  public Image() {
    $$robo$init();
    constructorSite(this);
  }

  /**
   * The null check makes this idempotent: a second call, including one from a subclass, keeps the
   * first data object instead of bootstrapping a new one.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Holds whatever the "initializing" call site returned for this instance, and stays null until
   * $$robo$init runs.
   */
  public Object __robo_data__;

  /**
   * Links cell 0 on first use. The bootstrap gets the lookup, the name "__constructor__", the type
   * (Image)void and a handle to the private empty method, and it must return a CallSite of exactly
   * that type. A LinkageError raised during linking is cached, so every later construction
   * rethrows the same error instead of linking again.
   */
  private static void constructorSite(Image image) {
    Linkage linked = (Linkage) Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the call-site type to match (Image)void exactly. Any Throwable from the
    // target, checked or not, is rethrown unchanged through Linkage.pass.
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(image);
      return;
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap once into cell 1. A reflective failure is turned into
   * the matching LinkageError by Linkage.failure and cached, so get() throws it on every later
   * call.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = (Linkage) Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", Image.bootstrapType()), null);
      } catch (ReflectiveOperationException exception) {
        linked = Linkage.keep(1, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * The bootstrap signature is (Lookup, String, MethodType, MethodHandle)CallSite, and findStatic
   * fails if the static method declares a different one.
   */
  private static MethodType bootstrapType() {
    Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class[] parameters = new Class[]{Image.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * findSpecial with Image as the special caller binds the private method without virtual
   * dispatch, which needs the private access held by a lookup made inside Image. The name is built
   * from a prefix plus "__constructor__", so renaming the empty private method breaks this lookup.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = (Linkage) Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(Image.class, "$$robo$$android_media_Image$" + "__constructor__", constructorImplType(), Image.class), null);
      } catch (ReflectiveOperationException exception) {
        linked = Linkage.keep(2, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * The private method takes only its receiver, so the looked-up type is ()void, and findSpecial
   * yields a handle of type (Image)void.
   */
  private static MethodType constructorImplType() {
    Class[] parameters = new Class[]{};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * Uses the same caching scheme as constructorSite, in cell 3, but bootstraps through
   * bootstrapInit with only the lookup, the name "initializing" and the type (Image)Object.
   */
  private static Object initSite(Image image) {
    Linkage linked = (Linkage) Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      // The (Object) cast is required because invokeExact compares the call's symbolic type
      // (Image)Object with the target type, and a mismatch throws WrongMethodTypeException.
      return (Object) ((CallSite)linked.get()).getTarget().invokeExact(image);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linked = (Linkage) Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", Image.initBootstrapType()), null);
      } catch (ReflectiveOperationException exception) {
        linked = Linkage.keep(4, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType initBootstrapType() {
    Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initType() {
    Class[] parameters = new Class[]{Image.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Caches each linked call site or handle (or its linkage error) by cell index.
  private static final class Linkage {
    /**
     * Ten slots, one per linked item: for Image, 0 is the constructor site, 1 the bootstrap
     * handle, 2 the private-method handle, 3 the init site and 4 the init bootstrap handle, and
     * 5–9 hold the same items for Plane. A slot stays null until it is first linked.
     */
    static final AtomicReferenceArray cells = new AtomicReferenceArray(10);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet from null means that when two threads link the same cell at once, the first
     * stored entry wins and both callers return it. All threads therefore share one site or one
     * error.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return (Linkage) cells.get(cell);
    }

    /**
     * The error is checked first, so a cached failure is rethrown on each access and never yields
     * a null value.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[2] is the MethodType passed after the lookup and the name. A non-CallSite result
     * and a target-type mismatch both throw runtime exceptions that are then wrapped in
     * BootstrapMethodError, a LinkageError that callers cache. Other Errors pass through unwrapped
     * and uncached.
     */
    static Object site(MethodHandle bootstrap, Object ... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object ... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
     * message and that exception as its cause. A cause that is already a LinkageError is returned
     * itself, and other subtypes fall back to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError)thrown.getCause();
      }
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
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * Rethrows the argument through an erased generic cast, so a checked Throwable can escape a
     * method that declares none. It never returns; the RuntimeException return type only lets
     * callers write "throw Linkage.pass(...)" so the statement ends the path.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T)thrown;
    }
  }

  /**
   * Repeats Image's construction scheme with its own cells 5–9 and Plane in every method type. The
   * abstract getters give the row stride, the pixel stride and the buffer.
   */
  public static abstract class Plane implements ShadowedObject {
    public abstract int getRowStride();

    public abstract int getPixelStride();

    public abstract ByteBuffer getBuffer();

    private void __constructor__() {
      $$robo$$android_media_Image_Plane$__constructor__();
    }

    private void $$robo$$android_media_Image_Plane$__constructor__() {
    }

    /**
     * As in Image, the data object is set before the constructor site runs.
     */
    public Plane() {
      $$robo$init();
      constructorSite(this);
    }

    protected void $$robo$init() {
      if (__robo_data__ == null) {
        __robo_data__ = initSite(this);
      }
    }

    public Object $$robo$getData() {
      return __robo_data__;
    }

    public Object __robo_data__;

    /**
     * Cell 5 caches this site. The bootstrap receives the (Plane)void type and the handle from
     * cell 7, and a cached LinkageError is rethrown on every later construction.
     */
    private static void constructorSite(Plane plane) {
      Linkage linked = (Linkage) Linkage.cells.get(5);
      if (linked == null) {
        try {
          linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(5, null, error);
        }
      }
      try {
        ((CallSite)linked.get()).getTarget().invokeExact(plane);
        return;
      } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
      }
    }

    private static MethodHandle bootstrapHandle() {
      Linkage linked = (Linkage) Linkage.cells.get(6);
      if (linked == null) {
        try {
          linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", Plane.bootstrapType()), null);
        } catch (ReflectiveOperationException exception) {
          linked = Linkage.keep(6, null, Linkage.failure(exception));
        } catch (LinkageError error) {
          linked = Linkage.keep(6, null, error);
        }
      }
      return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
      return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
      Class[] parameters = new Class[]{Plane.class};
      return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
      Linkage linked = (Linkage) Linkage.cells.get(7);
      if (linked == null) {
        try {
          // The prefix includes "Image_Plane", matching this class's own private empty method
          // rather than Image's.
          linked = Linkage.keep(7, MethodHandles.lookup().findSpecial(Plane.class, "$$robo$$android_media_Image_Plane$" + "__constructor__", constructorImplType(), Plane.class), null);
        } catch (ReflectiveOperationException exception) {
          linked = Linkage.keep(7, null, Linkage.failure(exception));
        } catch (LinkageError error) {
          linked = Linkage.keep(7, null, error);
        }
      }
      return (MethodHandle)linked.get();
    }

    private static MethodType constructorImplType() {
      Class[] parameters = new Class[]{};
      return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 8: the result type (Plane)Object and the (Object) cast at invocation must stay in step
     * for invokeExact.
     */
    private static Object initSite(Plane plane) {
      Linkage linked = (Linkage) Linkage.cells.get(8);
      if (linked == null) {
        try {
          linked = Linkage.keep(8, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(8, null, error);
        }
      }
      try {
        return (Object) ((CallSite)linked.get()).getTarget().invokeExact(plane);
      } catch (Throwable throwable) {
        throw Linkage.pass(throwable);
      }
    }

    /**
     * Cell 9 holds the bootstrapInit handle used by initSite. It is a separate slot from Image's
     * cell 4 even though both resolve the same static method.
     */
    private static MethodHandle initBootstrapHandle() {
      Linkage linked = (Linkage) Linkage.cells.get(9);
      if (linked == null) {
        try {
          linked = Linkage.keep(9, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", Plane.initBootstrapType()), null);
        } catch (ReflectiveOperationException exception) {
          linked = Linkage.keep(9, null, Linkage.failure(exception));
        } catch (LinkageError error) {
          linked = Linkage.keep(9, null, error);
        }
      }
      return (MethodHandle)linked.get();
    }

    private static MethodType initBootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
      Class[] parameters = new Class[]{Plane.class};
      return MethodType.methodType(Object.class, parameters);
    }
  }
}
