/*
 * Acts as a ContextImpl service fetcher whose real work, building a WallpaperManager from the
 * context's outer context and main-thread handler, is reached only through call sites linked by
 * InvokeDynamicSupport. Construction, initialization and createService each link their call site
 * lazily on first use. Linking calls a bootstrap method with a lookup, a name and an exact method
 * type; the constructor and createService sites also pass a special handle to the private original
 * body. Call sites, resolved handles and any linkage failures are stored once in a static
 * seven-slot array, so later calls and other threads reuse the first outcome, including a failure.
 * The constructor runs initialization before the constructor site.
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

@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class ContextImplClosure extends ContextImpl.ServiceFetcher implements ShadowedObject {
/**
 * Empty original constructor body; constructorHandle binds to it with findSpecial, so the linked
 * site can run it without virtual dispatch.
 */
private void $$robo$$android_app_ContextImpl_1$__constructor__() {}

/**
 * Original factory body: passes the caller's outer context and its main thread's handler to
 * WallpaperManager; createServiceHandle binds to this method for the slot 3 site.
 */
private final Object $$robo$$android_app_ContextImpl_1$createService(ContextImpl ctx) {
        return new WallpaperManager(ctx.getOuterContext(), ctx.mMainThread.getHandler());
    }
private void __constructor__() { $$robo$$android_app_ContextImpl_1$__constructor__(); }

  /**
   * Per-instance data returned by the init call site; it stays null until $$robo$init runs, and
   * $$robo$getData hands it out.
   */
  public Object __robo_data__;
  /**
   * Initialization comes first, so __robo_data__ is already set when the constructor site's target
   * receives this instance.
   */
  public ContextImplClosure() { $$robo$init(); invokeConstructor(this); }
/**
 * Builds nothing itself; the target of the linked createService site decides what runs for this
 * fetcher and context.
 */
@Override
public Object createService(ContextImpl impl){ return invokeCreateService(this, impl); }
  /**
   * The null check keeps a second call from replacing data already set; if the init target returns
   * null, the next call asks again.
   */
  protected void $$robo$init() { if (this.__robo_data__ == null) { this.__robo_data__ = invokeInit(this); } }
  @Override
  public Object $$robo$getData() { return this.__robo_data__; }

  private static final class Linkage {
    /**
     * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 createService site, 4
     * createService handle, 5 init site, 6 init bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    /**
     * Arguments are ordered lookup, name, expected type, then any extra handle; only a CallSite
     * whose target type equals arguments[2] is accepted.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) throw new ClassCastException();
        // A wrong result class or target type is not an Error, so the catch below wraps it in
        // BootstrapMethodError, while Errors pass through unchanged.
        if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Turns a lookup exception into the matching LinkageError, returning a LinkageError cause as
     * is; e.g. a NoSuchMethodException without a cause becomes a NoSuchMethodError caused by that
     * exception, and other kinds become IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
      LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) linkage = new IllegalAccessError(error.getMessage());
      if (error instanceof NoSuchMethodException) linkage = new NoSuchMethodError(error.getMessage());
      if (error instanceof NoSuchFieldException) linkage = new NoSuchFieldError(error.getMessage());
      linkage.initCause(error.getCause() != null ? error.getCause() : error);
      return linkage;
    }

    /**
     * compareAndSet fills only an empty slot, and re-reading it makes racing threads all use the
     * first stored outcome, even one that is not their own.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }


    final LinkageError link; final Object value;

    Linkage(Object result, LinkageError error) { link = error; value = result; }

    /**
     * A cached failure is rethrown on every use, so a slot never retries linking once it has
     * failed.
     */
    Object get() { if (link != null) throw link; return value; }

    /**
     * Rethrows any Throwable, checked ones included, without declaring it; callers write throw
     * pass(e) so the compiler sees the path end.
     */
    static <T extends Throwable> RuntimeException pass(Throwable error) throws T { throw (T) error; }
  }

  private static void invokeConstructor(ContextImplClosure fetcher) {
    Linkage linkage = Linkage.cells.get(0);
    // The do-while(false) only gives break somewhere to jump; a null slot means no outcome has
    // been stored yet.
    do if (linkage == null) {
      try {
        // Failures from bootstrapHandle or constructorHandle, cached ones too, are LinkageErrors,
        // so slot 0 caches them as well.
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(0, null, error);
        break;
      }
    } while (false);
    // Whatever the target throws, checked or not, reaches the caller unchanged through pass.
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(fetcher);
      return;
    } catch (Throwable error) {
      throw Linkage.pass(error);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    do if (linkage == null) {
      try {
        // Lookup exceptions are converted by failure and cached, so each later call throws the
        // same error.
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(1, null, Linkage.failure(error));
        break;
      } catch (LinkageError error) {
        linkage = Linkage.keep(1, null, error);
        break;
      }
    } while (false);
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class});
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class<?>[]{ContextImplClosure.class});
  }

  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    do if (linkage == null) {
      try {
        // findSpecial with this class as caller prepends the receiver, making the handle's type
        // (ContextImplClosure)void, which equals constructorType as site requires.
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(ContextImplClosure.class, "$$robo$$android_app_ContextImpl_1$__constructor__", noArgType(), ContextImplClosure.class), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(2, null, Linkage.failure(error));
        break;
      } catch (LinkageError error) {
        linkage = Linkage.keep(2, null, error);
        break;
      }
    } while (false);
    return (MethodHandle) linkage.get();
  }

  private static MethodType noArgType() {
    return MethodType.methodType(void.class, new Class<?>[]{});
  }

  private static Object invokeCreateService(ContextImplClosure fetcher, ContextImpl ctx) {
    Linkage linkage = Linkage.cells.get(3);
    do if (linkage == null) {
      try {
        // The bootstrap handle is shared with the constructor site through slot 1.
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createService", createServiceType(), createServiceHandle()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(3, null, error);
        break;
      }
    } while (false);
    try {
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(fetcher, ctx);
    } catch (Throwable error) {
      throw Linkage.pass(error);
    }
  }

  private static MethodType createServiceType() {
    return MethodType.methodType(Object.class, new Class<?>[]{ContextImplClosure.class, ContextImpl.class});
  }

  private static MethodHandle createServiceHandle() {
    Linkage linkage = Linkage.cells.get(4);
    do if (linkage == null) {
      try {
        // The private method takes only ContextImpl; the prepended receiver turns
        // implCreateServiceType into createServiceType.
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(ContextImplClosure.class, "$$robo$$android_app_ContextImpl_1$createService", implCreateServiceType(), ContextImplClosure.class), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(4, null, Linkage.failure(error));
        break;
      } catch (LinkageError error) {
        linkage = Linkage.keep(4, null, error);
        break;
      }
    } while (false);
    return (MethodHandle) linkage.get();
  }

  private static MethodType implCreateServiceType() {
    return MethodType.methodType(Object.class, new Class<?>[]{ContextImpl.class});
  }

  /**
   * Links slot 5 on first use and returns the target's result for this instance, which $$robo$init
   * stores.
   */
  private static Object invokeInit(ContextImplClosure fetcher) {
    Linkage linkage = Linkage.cells.get(5);
    do if (linkage == null) {
      try {
        // The init bootstrap takes no handle, so only lookup, name and type are passed;
        // arguments[2] is still the type that site checks.
        linkage = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(5, null, error);
        break;
      }
    } while (false);
    try {
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(fetcher);
    } catch (Throwable error) {
      throw Linkage.pass(error);
    }
  }

  private static MethodHandle initHandle() {
    Linkage linkage = Linkage.cells.get(6);
    do if (linkage == null) {
      try {
        linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(6, null, Linkage.failure(error));
        break;
      } catch (LinkageError error) {
        linkage = Linkage.keep(6, null, error);
        break;
      }
    } while (false);
    return (MethodHandle) linkage.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType initType() {
    return MethodType.methodType(Object.class, new Class<?>[]{ContextImplClosure.class});
  }
}
