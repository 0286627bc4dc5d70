/*
 * Runnable that reports a window state to the status bar service through a BarController, with
 * Robolectric's invokedynamic bootstrap able to intercept the constructor and run. The public
 * constructor and run do not do the work themselves. Each hands off to a static helper that links
 * a CallSite once, caches it in Linkage.cells and invokes its target; the private $$robo$$ method
 * holding the real body is passed to the bootstrap as a handle. Every constructor calls
 * $$robo$init first, so __robo_data__ is filled from the bootstrapInit site before anything else
 * runs. Linking failures are cached as LinkageErrors and rethrown on every later call.
 */
package com.android.internal.policy.impl;

import android.os.RemoteException;

import com.android.internal.statusbar.IStatusBarService;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

// Pushes the bar's window state to the status bar service.
public class BarController$1 implements Runnable, ShadowedObject {

  /**
   * Instance data returned by the initializing call site. It is set at most once by $$robo$init
   * and read through $$robo$getData.
   */
  public Object __robo_data__;
  /**
   * Arguments captured by the two-argument constructor; the no-argument constructor leaves them at
   * 0 and null.
   */
  int state;
  BarController barController;

  private void $$robo$$com_android_internal_policy_impl_BarController_1$__constructor__(BarController barController, int state) {
    this.barController = barController;
    this.state = state;
  }

  /**
   * Gets the service by calling BarController's getStatusBarService reflectively. When it is
   * non-null, sends mStatusBarManagerId together with state; a null service means nothing is sent.
   */
  private final void $$robo$$com_android_internal_policy_impl_BarController_1$run() {
    try {
      IStatusBarService statusbar = org.robolectric.util.ReflectionHelpers.callInstanceMethod(barController, "getStatusBarService");
      if (statusbar != null) {
        statusbar.setWindowState(org.robolectric.util.ReflectionHelpers.<Integer>getField(barController, "mStatusBarManagerId"), state);
      }
    } catch (RemoteException ex) {
      // A RemoteException is swallowed here and the controller's mStatusBarService field is set to
      // null, so run never propagates it.
      org.robolectric.util.ReflectionHelpers.setField(barController, "mStatusBarService", null);
    }
  }

  private void __constructor__(BarController barController, int state) {
    $$robo$$com_android_internal_policy_impl_BarController_1$__constructor__(barController, state);
  }

  public BarController$1(BarController barController, int state) {
    // Instance data must exist before the constructor call site runs.
    $$robo$init();
    callConstructor(this, barController, state);
  }

  @Override
  public void run() {
    callRun(this);
  }

  /**
   * Only sets up instance data; state and barController keep their defaults.
   */
  public BarController$1() {
    $$robo$init();
  }

  protected void $$robo$init() {
    // The null check makes init repeatable: a second call keeps the first value.
    if (__robo_data__ == null) {
      __robo_data__ = callInitializing(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  // Each call site is linked once through Robolectric's bootstrap and cached in Linkage.cells.
  private static void callConstructor(BarController$1 instance, BarController barController, int state) {
    // Slot map: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 run site, 4
    // run body handle, 5 initializing site, 6 init bootstrap handle.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()),
            null);
      } catch (LinkageError e) {
        // The failure is stored in the slot, so later calls rethrow the same error without linking
        // again.
        linked = Linkage.keep(0, null, e);
      }
    }
    // invokeExact needs the argument types to equal the site type exactly: (BarController$1,
    // BarController, int)void.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, barController, state);
    } catch (Throwable t) {
      // pass rethrows whatever the target throws unchanged, checked or not.
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // Matches InvokeDynamicSupport.bootstrap. The trailing MethodHandle is the body handle that
    // site forwards.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = {BarController$1.class, BarController.class, int.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with BarController$1 as caller binds the private body without virtual
        // dispatch. It prepends the receiver, turning (BarController,int)void into
        // (BarController$1,BarController,int)void, which equals constructorType.
        linked = Linkage.keep(2,
            MethodHandles.lookup().findSpecial(BarController$1.class,
                "$$robo$$com_android_internal_policy_impl_BarController_1$__constructor__", constructorImplType(),
                BarController$1.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorImplType() {
    Class<?>[] parameters = {BarController.class, int.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static void callRun(BarController$1 instance) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType runType() {
    Class<?>[] parameters = {BarController$1.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle runHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup().findSpecial(BarController$1.class,
                "$$robo$$com_android_internal_policy_impl_BarController_1$run", runImplType(), BarController$1.class),
            null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType runImplType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  private static Object callInitializing(BarController$1 instance) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        // bootstrapInit takes no body handle, so site is given only the lookup, name and type.
        linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()),
            null);
      } catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }
    try {
      // The target returns Object per initializingType, which is what $$robo$init stores.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initializingType() {
    Class<?>[] parameters = {BarController$1.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static final class Linkage {

    /**
     * Holds one slot per linked item, seven in all; null means not yet linked.
     */
    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int slot, Object value, LinkageError error) {
      // compareAndSet keeps whichever Linkage was stored first when threads race. Reading the slot
      // back gives every caller that same winner, even when its own value lost.
      cells.compareAndSet(slot, null, new Linkage(value, error));
      return cells.get(slot);
    }

    Object get() {
      if (error != null) {
        // A cached failure is thrown again on each use instead of retrying the link.
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle boot, Object... args) {
      try {
        Object r = boot.invokeWithArguments(args);
        if (!(r instanceof CallSite)) throw new ClassCastException();
        CallSite site = (CallSite) r;
        // args[2] is the MethodType the caller passed; for run it is (BarController$1)void. A site
        // whose target type differs is rejected.
        if (!site.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return r;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle boot, Object... args) {
      try {
        // The bootstrap must take at least a Lookup and one more argument. Its result is passed
        // through an identity handle of the class in args[2], which casts it to that class.
        if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException rethrow) {
      // A cause that is already a LinkageError is returned as it is.
      if (rethrow.getCause() instanceof LinkageError) return (LinkageError) rethrow.getCause();
      LinkageError linkErr = new IncompatibleClassChangeError(rethrow.getMessage());
      // Later checks override earlier ones. For example, NoSuchMethodException becomes
      // NoSuchMethodError, while an unmatched type stays IncompatibleClassChangeError.
      if (rethrow instanceof IllegalAccessException) linkErr = new IllegalAccessError(rethrow.getMessage());
      if (rethrow instanceof NoSuchMethodException) linkErr = new NoSuchMethodError(rethrow.getMessage());
      if (rethrow instanceof NoSuchFieldException) linkErr = new NoSuchFieldError(rethrow.getMessage());
      // The error's cause is the underlying cause when present, otherwise the reflective exception
      // itself.
      linkErr.initCause(rethrow.getCause() == null ? rethrow : rethrow.getCause());
      return linkErr;
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The unchecked cast lets a checked Throwable escape undeclared. The RuntimeException return
      // type lets callers write throw pass(t), though pass never returns.
      throw (T) t;
    }

  }
}
