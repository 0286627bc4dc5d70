/*
 * Commits the adapter cache's temporary metadata while holding the cache's lock, then tells the
 * adapter's callback, if it is still reachable, that the remote adapter is connected. The public
 * constructor and run() do not execute their bodies directly. They go through linkConstructor and
 * linkRun, which build a call site via InvokeDynamicSupport.bootstrap and invoke its target; by
 * default that target is the matching $$robo$$ method. $$robo$init fills __robo_data__ before the
 * constructor body is linked. The static Linkage cells are shared by every instance, so the first
 * stored result of each lookup, success or error, is reused by every later call.
 */
package android.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;
import org.robolectric.util.ReflectionHelpers;

public class RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1$1 implements Runnable, ShadowedObject {
  /**
   * Constructor body reached only through the constructor call site; it records the enclosing
   * runnable so the run body can reach the adapter.
   */
  private void $$robo$$android_widget_RemoteViewsAdapter_RemoteViewsAdapterServiceConnection_1_1$__constructor__
      (RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1
          outer) {
    this.outer = outer;
  }

  /**
   * Stays null on instances built with the no-argument constructor, so the run body on such an
   * instance fails at this.outer.adapter.
   */
  RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1 outer;

  /**
   * Run body reached through the run call site; the commit must finish before the callback hears
   * of the connection.
   */
  private final void $$robo$$android_widget_RemoteViewsAdapter_RemoteViewsAdapterServiceConnection_1_1$run
      () {
    // Holds the cache object's monitor during the commit, so it cannot interleave with other code
    // that synchronizes on that same cache.
    synchronized (ReflectionHelpers.getField(this.outer.adapter, "mCache")) {
      ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(this.outer.adapter, "mCache"), "commitTemporaryMetaData");
    }
    // mCallback holds a WeakReference, so get() returns null once the callback has been collected;
    // the null check skips notification in that case.
    android.widget.RemoteViewsAdapter.RemoteAdapterConnectionCallback callback = (android.widget.RemoteViewsAdapter.RemoteAdapterConnectionCallback) ReflectionHelpers.<java.lang.ref.WeakReference<?>>getField(this.outer.adapter, "mCallback").get();
    if (callback != null)
      callback.onRemoteAdapterConnected();
  }

  /**
   * Forwards its argument unchanged to the $$robo$$ constructor body.
   */
  private void __constructor__(RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1 outer) {
    $$robo$$android_widget_RemoteViewsAdapter_RemoteViewsAdapterServiceConnection_1_1$__constructor__
        (outer);
  }

  public RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1$1(RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1 outer) {
    super();
    // Shadow data must exist before the linked constructor body runs, so initialization comes
    // first.
    $$robo$init();

    linkConstructor(this,outer);


  }

    @Override
    public void run() {
        // Dispatches through the cached call site, so whichever target the bootstrap installed
        // decides what running does.
        linkRun(this);
    }

    /**
     * Sets up shadow data only; outer is left null.
     */
    public RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1$1() {
        $$robo$init();
    }

  /**
   * The null check makes initialization happen once per instance; if linkInitializing returned
   * null, the next call would try again.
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

  public Object __robo_data__;

  /**
   * Cell 0 caches the constructor call site, built from the bootstrap handle (cell 1) and the
   * constructor handle (cell 2).
   */
  private static void linkConstructor(final RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1$1 receiver, final RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1 outer) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      } catch (LinkageError error) {
        // A failed link is stored as an error, so every later construction rethrows it from get()
        // without retrying.
        linkage = Linkage.keep(0, null, error);
      }
    }
    try {
      final MethodHandle target = ((CallSite)linkage.get()).getTarget();
        target.invokeExact(receiver, outer);
    }
    catch (Throwable throwable) {
      // Rethrows any throwable from the target unchanged, checked ones included, without wrapping.
      throw Linkage.<RuntimeException>pass(throwable);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        // The bootstrap takes (Lookup, String, MethodType, MethodHandle) and returns a CallSite;
        // see bootstrapType.
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // Reflective failures become the matching LinkageError so they can be cached and rethrown
        // like other link errors.
        linkage = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    final Class<?>[] types = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class };
    return MethodType.methodType(CallSite.class, types);
  }

  /**
   * The receiver comes first, so the site type is (this class, outer) returning void; site()
   * requires the target to have exactly this type.
   */
  private static MethodType constructorType() {
    final Class<?>[] types = { RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1$1.class, RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1.class };
    return MethodType.methodType(Void.TYPE, types);
  }

  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial with this class as caller binds the private body without virtual dispatch
        // and prepends the receiver, so (outer)void becomes (this class, outer)void, matching
        // constructorType.
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1$1.class, "$$robo$$android_widget_RemoteViewsAdapter_RemoteViewsAdapterServiceConnection_1_1$__constructor__", constructorHandleType(), RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1$1.class), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType constructorHandleType() {
    final Class<?>[] types = { RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1.class };
    return MethodType.methodType(Void.TYPE, types);
  }

  /**
   * Cell 3 caches the run call site, built from the bootstrap handle and the run handle (cell 4).
   */
  private static void linkRun(final RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1$1 receiver) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(3, null, error);
      }
    }
    try {
      final MethodHandle target = ((CallSite)linkage.get()).getTarget();
        target.invokeExact(receiver);
    }
    catch (Throwable throwable) {
      throw Linkage.<RuntimeException>pass(throwable);
    }
  }

  private static MethodType runType() {
    final Class<?>[] types = { RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1$1.class };
    return MethodType.methodType(Void.TYPE, types);
  }

  /**
   * The bound body has type ()void; with the prepended receiver it becomes (this class)void, equal
   * to runType.
   */
  private static MethodHandle runHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1$1.class, "$$robo$$android_widget_RemoteViewsAdapter_RemoteViewsAdapterServiceConnection_1_1$run", runHandleType(), RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1$1.class), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType runHandleType() {
    final Class<?>[] types = new Class<?>[0];
    return MethodType.methodType(Void.TYPE, types);
  }

  /**
   * Cell 5 caches the initializing site; it uses bootstrapInit, which receives only lookup, name
   * and type and no default handle.
   */
  private static Object linkInitializing(final RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1$1 receiver) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(5, null, error);
      }
    }
    try {
      final MethodHandle target = ((CallSite)linkage.get()).getTarget();
        // The target returns Object, and that value becomes __robo_data__.
        return target.invokeExact(receiver);
    }
    catch (Throwable throwable) {
      throw Linkage.<RuntimeException>pass(throwable);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapInitType() {
    final Class<?>[] types = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType initializingType() {
    final Class<?>[] types = { RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1$1.class };
    return MethodType.methodType(Object.class, types);
  }

  /**
   * Seven slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 run site, 4 run
   * handle, 5 initializing site, 6 bootstrapInit handle.
   */
  private static final class Linkage
  {
    static final AtomicReferenceArray<Linkage> cells;
    final Object value;
    final LinkageError error;

    Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(final int cell, final Object value, final LinkageError error) {
      // Only the first writer fills an empty slot; re-reading the slot makes racing threads all
      // use that stored entry, even when their own attempt succeeded.
      Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
      return Linkage.cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * args[0] is the lookup, args[1] the name, args[2] the expected MethodType; a site whose
     * target type differs from args[2] is rejected.
     */
    static Object site(final MethodHandle boot, final Object... args) {
      try {
        final Object site = boot.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters, Lookup first, and converts its result to
     * the class in args[2] through an identity handle.
     */
    static Object constant(final MethodHandle boot, final Object... args) {
      try {
        if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)args[2]).invoke(boot.invokeWithArguments(args));
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static LinkageError failure(final ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError)cause.getCause();
      }
      // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with the
      // same message and that exception as its cause; other exception types fall back to
      // IncompatibleClassChangeError.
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
      error.initCause((cause.getCause() == null) ? cause : cause.getCause());
      return error;
    }

    /**
     * The unchecked cast lets a checked Throwable escape, because T is inferred as
     * RuntimeException at each call; the method never returns normally.
     */
    static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
      throw (T)throwable;
    }

    static {
      cells = new AtomicReferenceArray(7);
    }
  }
}
