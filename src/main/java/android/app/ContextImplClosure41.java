/*
 * Builds the AppOpsManager service object for a ContextImpl, and sends both construction and
 * createService through call sites linked by Robolectric's InvokeDynamicSupport. The public
 * constructor first fills __robo_data__ through the "initializing" site. It then runs the
 * construction site, whose target is handed the empty private constructor body. createService uses
 * its own site, which is handed the private method that fetches the APP_OPS_SERVICE binder and
 * wraps it in an AppOpsManager. Each site and handle is resolved lazily and cached in a Linkage
 * cell, and a failed resolution is cached too and rethrown on every later call.
 */
package android.app;

import android.content.Context;
import android.os.IBinder;
import android.os.ServiceManager;

import com.android.internal.app.IAppOpsService;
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
public class ContextImplClosure41 extends ContextImpl.ServiceFetcher implements ShadowedObject {
  /**
   * Holds the object returned by the "initializing" call site; $$robo$init only assigns it while
   * it is still null, and $$robo$getData returns it.
   */
  public Object __robo_data__;
  public ContextImplClosure41() {
    // Order matters here: __robo_data__ is filled before the construction call site runs its
    // target on this instance.
    $$robo$init();
    constructSite(this);
  }


  /**
   * Empty body; constructorHandle binds this method by name, so renaming it makes cell 2 hold a
   * NoSuchMethodError.
   */
  private void $$robo$$android_app_ContextImpl_41$__constructor__() {
}

  
  /**
   * Looks up the binder registered under Context.APP_OPS_SERVICE, turns it into an IAppOpsService
   * proxy and builds an AppOpsManager for the given context; within this class it is reached only
   * through the handle in cell 4.
   */
  private final Object $$robo$$android_app_ContextImpl_41$createService(android.app.ContextImpl context) {
    IBinder b = ServiceManager.getService(Context.APP_OPS_SERVICE);
    IAppOpsService service = IAppOpsService.Stub.asInterface(b);
    return new AppOpsManager(context, service);
  }

  private void __constructor__() {
    $$robo$$android_app_ContextImpl_41$__constructor__();
  }

  /**
   * Delegates to createServiceSite, so the result is whatever target
   * InvokeDynamicSupport.bootstrap linked for the site, not necessarily the private body above.
   */
  @Override
  public java.lang.Object createService(android.app.ContextImpl context) {
    return createServiceSite(this, context);
  }

  /**
   * The null check makes repeated calls keep the first value the init site returned.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }
  // Lazily resolved call sites and method handles, one cell per linkage point.
  private static final class Linkage {
    /**
     * Seven slots: 0 construction site, 1 bootstrap handle, 2 constructor-body handle, 3
     * createService site, 4 createService-body handle, 5 init site, 6 bootstrapInit handle; null
     * means not yet resolved.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    /**
     * compareAndSet installs only into an empty slot, so when two threads resolve at once both
     * return the first stored Linkage and the other result is dropped; a cached failure therefore
     * stays as permanently as a success.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    /**
     * Throws the stored LinkageError each time, so a failed resolution fails every later use
     * identically instead of being retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    /**
     * Runs the bootstrap with (lookup, name, site type, extras...) and requires a CallSite whose
     * target type equals args[2]; Errors pass through, and any other Throwable, including the two
     * check exceptions, is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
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
     * Requires a bootstrap with at least two parameters, the first a Lookup, then runs it and
     * passes the value through identity of the class in args[2]; a value of the wrong type raises
     * ClassCastException, which is wrapped in BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if ((bootstrap.type().parameterCount() < 2)
            || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    /**
     * Maps a reflective failure to a LinkageError: a LinkageError cause is returned as is;
     * otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
     * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else gives
     * IncompatibleClassChangeError, each with the cause, or the exception itself, attached.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      } else {
        LinkageError result = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
          result = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
          result = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
          result = new NoSuchFieldError(e.getMessage());
        }
        result.initCause((e.getCause() == null) ? e : e.getCause());
        return result;
      }
    }
    /**
     * The cast to T is unchecked and erased, so the throwable leaves unchanged, checked or not;
     * callers write throw pass(e) only so the statement visibly ends there.
     */
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
      throw (T) e;
    }
  }

  /**
   * On first use calls bootstrap with name "__constructor__", type (ContextImplClosure41)void and
   * the constructor-body handle; any LinkageError from that, including one cached by a helper
   * cell, is cached in cell 0.
   */
  private static void constructSite(ContextImplClosure41 instance) {
    Linkage callSite = Linkage.cells.get(0);
    if (callSite == null) {
      try {
        callSite = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      } catch (LinkageError e) {
        callSite = Linkage.keep(0, null, e);
      }
    }
    // invokeExact needs the static types to match the site type exactly.
    try {
      ((CallSite) callSite.get()).getTarget().invokeExact(instance);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }
  /**
   * Shared by the construction and createService sites; cell 1 holds the handle to
   * InvokeDynamicSupport.bootstrap or the converted lookup failure.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage callSite = Linkage.cells.get(1);
    if (callSite == null) {
      try {
        callSite = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        callSite = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        callSite = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) callSite.get();
  }
  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class });
  }
  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class<?>[] { ContextImplClosure41.class });
  }
  /**
   * findSpecial with this class as caller binds the private body without virtual dispatch; the
   * receiver becomes the first parameter, giving (ContextImplClosure41)void, which matches
   * constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage callSite = Linkage.cells.get(2);
    if (callSite == null) {
      try {
        callSite = Linkage.keep(2, MethodHandles.lookup().findSpecial(ContextImplClosure41.class, "$$robo$$android_app_ContextImpl_41$__constructor__", noArgsType(), ContextImplClosure41.class), null);
      } catch (ReflectiveOperationException e) {
        callSite = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        callSite = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) callSite.get();
  }
  private static MethodType noArgsType() {
    return MethodType.methodType(void.class, new Class<?>[] { });
  }

  /**
   * Same pattern as constructSite using cell 3; the (Object) cast gives the invokeExact call the
   * return type Object that the site type (ContextImplClosure41, ContextImpl)Object requires.
   */
  private static Object createServiceSite(ContextImplClosure41 instance, android.app.ContextImpl context) {
    Linkage callSite = Linkage.cells.get(3);
    if (callSite == null) {
      try {
        callSite = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createService", createServiceSiteType(), createServiceHandle()), null);
      } catch (LinkageError e) {
        callSite = Linkage.keep(3, null, e);
      }
    }
    try {
      return (Object) ((CallSite) callSite.get()).getTarget().invokeExact(instance, context);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }
  private static MethodType createServiceSiteType() {
    return MethodType.methodType(Object.class, new Class<?>[] { ContextImplClosure41.class, android.app.ContextImpl.class });
  }
  /**
   * Cell 4 caches the handle to the private createService body; with the receiver prepended, its
   * type equals createServiceSiteType.
   */
  private static MethodHandle createServiceHandle() {
    Linkage callSite = Linkage.cells.get(4);
    if (callSite == null) {
      try {
        callSite = Linkage.keep(4, MethodHandles.lookup().findSpecial(ContextImplClosure41.class, "$$robo$$android_app_ContextImpl_41$createService", createServiceType(), ContextImplClosure41.class), null);
      } catch (ReflectiveOperationException e) {
        callSite = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        callSite = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) callSite.get();
  }
  private static MethodType createServiceType() {
    return MethodType.methodType(Object.class, new Class<?>[] { android.app.ContextImpl.class });
  }

  /**
   * Unlike the other sites, this one uses bootstrapInit with only lookup, name "initializing" and
   * type (ContextImplClosure41)Object, passing no target handle; its result becomes __robo_data__.
   */
  private static Object initSite(ContextImplClosure41 instance) {
    Linkage callSite = Linkage.cells.get(5);
    if (callSite == null) {
      try {
        callSite = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError e) {
        callSite = Linkage.keep(5, null, e);
      }
    }
    try {
      return (Object) ((CallSite) callSite.get()).getTarget().invokeExact(instance);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }
  /**
   * Cell 6 caches the handle to InvokeDynamicSupport.bootstrapInit, whose three-parameter type has
   * no MethodHandle slot.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage callSite = Linkage.cells.get(6);
    if (callSite == null) {
      try {
        callSite = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException e) {
        callSite = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        callSite = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) callSite.get();
  }
  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }
  private static MethodType initSiteType() {
    return MethodType.methodType(Object.class, new Class<?>[] { ContextImplClosure41.class });
  }

}
