/*
 * Provides the ContextImpl service fetcher that yields a ClipboardManager built from the caller's
 * outer context and main-thread handler, with the actual work reached only through call sites
 * linked by InvokeDynamicSupport. The constructor, createService and per-instance initialization
 * each bind their call site on first use by calling a bootstrap with a lookup, a name and an exact
 * method type. The constructor and createService sites also receive a special handle to a private
 * original body. A static seven-slot array keeps the first linkage outcome for each site and
 * handle, success or failure, for every later call and thread. Each new instance fetches its data
 * before the constructor site runs.
 */
package android.app;

import android.content.ClipboardManager;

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
public class ContextImplClosure10 extends ContextImpl.ServiceFetcher implements ShadowedObject {
/**
 * Empty original constructor body, found by constructorHandle through findSpecial so no virtual
 * dispatch applies.
 */
private void $$robo$$android_app_ContextImpl_10$__constructor__() {}

/**
 * Original factory: a ClipboardManager for the caller's outer context and main-thread handler; the
 * slot 4 handle points here.
 */
private final Object $$robo$$android_app_ContextImpl_10$createService(ContextImpl ctx) {
        return new ClipboardManager(ctx.getOuterContext(), ctx.mMainThread.getHandler());
    }
private void __constructor__() { $$robo$$android_app_ContextImpl_10$__constructor__(); }

  /**
   * Holds what the init call site returned for this instance; null before $$robo$init and read
   * back by $$robo$getData.
   */
  public Object __robo_data__;
  /**
   * Data is fetched before the constructor call site runs, so the instance already carries it
   * during construction.
   */
  public ContextImplClosure10() { $$robo$init(); invokeConstructor(this); }
/**
 * Delegates to the slot 3 call site instead of calling the private factory directly.
 */
@Override
public Object createService(ContextImpl impl){ return invokeCreateService(this, impl); }
  /**
   * Only a null field triggers the init site, so existing data is kept; a null result leaves the
   * next call free to retry.
   */
  protected void $$robo$init() { if (this.__robo_data__ == null) { this.__robo_data__ = invokeInit(this); } }
  @Override
  public Object $$robo$getData() { return this.__robo_data__; }

  private static final class Linkage {
    /**
     * Seven slots, one per site or handle: constructor site, bootstrap, constructor handle,
     * createService site, createService handle, init site, init bootstrap.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    /**
     * Calls the bootstrap and insists on a CallSite whose target type matches the expected type
     * passed third; mismatches become BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Requires a bootstrap taking Lookup first and at least two parameters, then converts its
     * result to the class in arguments[2] through an identity handle; failures come back as
     * BootstrapMethodError.
     */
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
     * Maps lookup exceptions onto LinkageError subtypes; e.g. an IllegalAccessException without a
     * cause yields an IllegalAccessError caused by it, and an existing LinkageError cause is
     * returned directly.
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
     * Only an empty slot is written, and the slot is re-read, so all threads agree on the first
     * outcome stored.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }


    final LinkageError link; final Object value;

    Linkage(Object result, LinkageError error) { link = error; value = result; }

    /**
     * Throws the stored error if linking failed; otherwise returns the linked value.
     */
    Object get() { if (link != null) throw link; return value; }

    /**
     * Lets checked exceptions from invokeExact escape undeclared; the RuntimeException return type
     * is there only so callers can write throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable error) throws T { throw (T) error; }
  }

  private static void invokeConstructor(ContextImplClosure10 fetcher) {
    Linkage linkage = Linkage.cells.get(0);
    // break leaves the do-while(false) early once a failure is cached, skipping nothing else.
    do if (linkage == null) {
      try {
        // Errors from the helper lookups are LinkageErrors, so they are cached in slot 0 too.
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(0, null, error);
        break;
      }
    } while (false);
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
        // Resolved once in slot 1 and shared by the constructor and createService sites.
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

  /**
   * Matches bootstrap's parameters: lookup, name, type and target handle, returning CallSite.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class});
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class<?>[]{ContextImplClosure10.class});
  }

  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    do if (linkage == null) {
      try {
        // findSpecial adds the receiver as first parameter, so the handle's type becomes
        // (ContextImplClosure10)void, which equals constructorType.
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(ContextImplClosure10.class, "$$robo$$android_app_ContextImpl_10$__constructor__", noArgType(), ContextImplClosure10.class), null);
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

  /**
   * Links slot 3 on first use, then passes fetcher and context to its target and returns its
   * result unchanged.
   */
  private static Object invokeCreateService(ContextImplClosure10 fetcher, ContextImpl ctx) {
    Linkage linkage = Linkage.cells.get(3);
    do if (linkage == null) {
      try {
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
    return MethodType.methodType(Object.class, new Class<?>[]{ContextImplClosure10.class, ContextImpl.class});
  }

  private static MethodHandle createServiceHandle() {
    Linkage linkage = Linkage.cells.get(4);
    do if (linkage == null) {
      try {
        // With the receiver prepended, the handle's type matches createServiceType, which site
        // requires of the linked target.
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(ContextImplClosure10.class, "$$robo$$android_app_ContextImpl_10$createService", implCreateServiceType(), ContextImplClosure10.class), null);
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
   * Links slot 5 lazily and returns what its target yields for this instance.
   */
  private static Object invokeInit(ContextImplClosure10 fetcher) {
    Linkage linkage = Linkage.cells.get(5);
    do if (linkage == null) {
      try {
        // bootstrapInit takes three parameters, so no handle is passed; arguments[2] remains the
        // checked type.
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
        // Lookup errors are converted and cached like the other handles, so a missing
        // bootstrapInit fails every init call.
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

  /**
   * Receiver-only type returning Object, the shape site checks on the init target.
   */
  private static MethodType initType() {
    return MethodType.methodType(Object.class, new Class<?>[]{ContextImplClosure10.class});
  }
}
