/*
 * Runnable that writes a fetched token-type label into the callback's text view and makes the view
 * visible, unless the callback's activity is finishing. Construction and run do no work directly:
 * each goes through a static helper that links a CallSite once through an InvokeDynamicSupport
 * bootstrap, caches it in a shared seven-slot array, and invokes its target, which may reach the
 * private $$robo$$ method holding the real body. Each constructor calls $$robo$init first, so the
 * per-instance data exists before anything else runs. A failed link is cached as well, so every
 * later call through that slot rethrows the same error.
 */
package android.accounts;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Captures the callback and label at construction. The no-argument constructor sets only the
 * Robolectric data and leaves both fields null.
 */
public class GrantCredentialsPermissionActivity$1$1 implements Runnable, ShadowedObject {
  GrantCredentialsPermissionActivity$1 callback;
  String authTokenLabel;
  /**
   * Value returned by the init call site; it is set by $$robo$init and handed out by
   * $$robo$getData to satisfy ShadowedObject.
   */
  public Object __robo_data__;

  protected void $$robo$init()
  {
    // The null check makes repeated calls harmless: the init call site is invoked at most once per
    // instance unless it returns null.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData()
  {
    return this.__robo_data__;
  }

  // Calls are routed through lazily linked call sites so Robolectric can intercept them.
  private static void constructorSite(GrantCredentialsPermissionActivity$1$1 target, GrantCredentialsPermissionActivity$1 callback, String authTokenLabel) {
    // Slot 0 holds the constructor call site. If two threads link it at once, keep stores only the
    // first result and both threads use that.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) try {
        // Argument order matters: Linkage.site reads arguments[2] as the requested MethodType and
        // compares it with the linked target's type.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      }
      catch (LinkageError error) {
        // The error is stored in the slot, so later constructions rethrow it from get without
        // trying to link again.
        linked = Linkage.keep(0, null, error);
      }
    try
    {
      ((CallSite) linked.get()).getTarget().invokeExact(target, callback, authTokenLabel);
      return;
    }
    catch (Throwable thrown) {
      // The target's exception, checked or unchecked, propagates unchanged and unwrapped.
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Real constructor body: it stores both references as given and does no null checks.
   */
  private void $$robo$$android_accounts_GrantCredentialsPermissionActivity_1_1$__constructor__(GrantCredentialsPermissionActivity$1 callback, String authTokenLabel)
  {
    this.callback = callback;
    this.authTokenLabel = authTokenLabel;
  }

  private void __constructor__(GrantCredentialsPermissionActivity$1 callback, String authTokenLabel)
  {
    $$robo$$android_accounts_GrantCredentialsPermissionActivity_1_1$__constructor__(callback, authTokenLabel);
  }

  /**
   * $$robo$init runs before constructorSite, so the data field is set before the field assignments
   * run through the call site.
   */
  public GrantCredentialsPermissionActivity$1$1(GrantCredentialsPermissionActivity$1 callback, String authTokenLabel)
  {
    $$robo$init();
    constructorSite(this, callback, authTokenLabel);
  }

  public GrantCredentialsPermissionActivity$1$1()
  {
    $$robo$init();
  }

  /**
   * Slot 3 holds the run call site, whose type is (GrantCredentialsPermissionActivity$1$1)void.
   */
  private static void runSite(GrantCredentialsPermissionActivity$1$1 target) { Linkage linked = Linkage.cells.get(3);
    if (linked == null) try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
      }
      catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    try
    {
      ((CallSite) linked.get()).getTarget().invokeExact(target);
      return;
    }
    catch (Throwable thrown) {
      throw Linkage.pass(thrown); }
  }

  @Override
  public void run()
  {
    runSite(this);
  }

  // Shows the fetched label unless the activity is already going away.
  private final void $$robo$$android_accounts_GrantCredentialsPermissionActivity_1_1$run() {
    if (!this.callback.activity.isFinishing()) {
      // The text is set before the view is made visible, so the view never shows with a stale
      // label.
      this.callback.authTokenTypeView.setText(this.authTokenLabel);
      this.callback.authTokenTypeView.setVisibility(android.view.View.VISIBLE);
    }
  }

  /**
   * Slot 1 caches the bootstrap handle. Both the constructor site and the run site link through
   * it.
   */
  private static MethodHandle bootstrapHandle()
  {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      }
      catch (ReflectiveOperationException exception) {
        // The reflective exception becomes a LinkageError, so it can be cached and later rethrown
        // unchecked from get.
        linked = Linkage.keep(1, null, Linkage.failure(exception));
      }
      catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapType() {
    Class lookupClass = MethodHandles.Lookup.class;

    Class nameClass = String.class;

    Class typeClass = MethodType.class;

    Class handleClass = MethodHandle.class;

    return MethodType.methodType(CallSite.class, new Class[] { lookupClass, nameClass, typeClass, handleClass });
  }

  /**
   * The receiver is the first parameter here, unlike constructorImplType, because the findSpecial
   * handle takes the receiver as an explicit first argument.
   */
  private static MethodType constructorType()
  {
    Class targetClass = GrantCredentialsPermissionActivity$1$1.class;

    Class callbackClass = GrantCredentialsPermissionActivity$1.class;

    Class labelClass = String.class;

    return MethodType.methodType(Void.TYPE, new Class[] { targetClass, callbackClass, labelClass });
  }

  private static MethodHandle constructorHandle()
  {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) try {
        // findSpecial with this class as caller invokes the private body directly, with no virtual
        // dispatch.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(GrantCredentialsPermissionActivity$1$1.class, "$$robo$$android_accounts_GrantCredentialsPermissionActivity_1_1$__constructor__", constructorImplType(), GrantCredentialsPermissionActivity$1$1.class), null);
      }
      catch (ReflectiveOperationException exception) {
        linked = Linkage.keep(2, null, Linkage.failure(exception));
      }
      catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    return (MethodHandle)linked.get();
  }

  private static MethodType constructorImplType()
  {
    Class callbackClass = GrantCredentialsPermissionActivity$1.class;

    Class labelClass = String.class;

    return MethodType.methodType(Void.TYPE, new Class[] { callbackClass, labelClass });
  }

  private static MethodType runType()
  {
    Class targetClass = GrantCredentialsPermissionActivity$1$1.class;

    return MethodType.methodType(Void.TYPE, new Class[] { targetClass });
  }

  private static MethodHandle runHandle()
  {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(GrantCredentialsPermissionActivity$1$1.class, "$$robo$$android_accounts_GrantCredentialsPermissionActivity_1_1$run", runImplType(), GrantCredentialsPermissionActivity$1$1.class), null);
      }
      catch (ReflectiveOperationException exception) {
        linked = Linkage.keep(4, null, Linkage.failure(exception));
      }
      catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    return (MethodHandle)linked.get();
  }

  /**
   * No parameters are listed because findSpecial prepends the receiver, which gives
   * (GrantCredentialsPermissionActivity$1$1)void, exactly runType.
   */
  private static MethodType runImplType()
  {
    return MethodType.methodType(Void.TYPE, new Class[0]);
  }

  /**
   * Slot 5 is linked through bootstrapInit with three arguments and no implementation handle. Its
   * (target)Object result becomes __robo_data__.
   */
  private static Object initSite(GrantCredentialsPermissionActivity$1$1 target)
  {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) try {
        linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      }
      catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    try
    {
      return (Object)((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown); }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) try {
        linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      }
      catch (ReflectiveOperationException exception) {
        linked = Linkage.keep(6, null, Linkage.failure(exception));
      }
      catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    return (MethodHandle)linked.get();
  }

  private static MethodType initBootstrapType()
  {
    Class lookupClass = MethodHandles.Lookup.class;

    Class nameClass = String.class;

    Class typeClass = MethodType.class;

    return MethodType.methodType(CallSite.class, new Class[] { lookupClass, nameClass, typeClass });
  }

  private static MethodType initType()
  {
    Class targetClass = GrantCredentialsPermissionActivity$1$1.class;

    return MethodType.methodType(Object.class, new Class[] { targetClass });
  }

  private static final class Linkage
  {

    /**
     * Fixed slot meanings: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 run site, 4
     * run handle, 5 init site, 6 init bootstrap.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // The value is installed only if the slot is empty. Whatever the slot holds is then
      // returned, so a cached error is never replaced by a later success.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A stored error takes precedence over the value.
      if (this.error != null) throw this.error;
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) throw new ClassCastException();
        // The site must be a CallSite whose target type equals the requested type exactly.
        // Violations are not Errors, so they end up wrapped in BootstrapMethodError.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try {
        // The bootstrap must take at least two parameters with a Lookup first. Its result is
        // passed through identity on the class in arguments[2], which checks it against that type.
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) throw new BootstrapMethodError();
        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // An existing LinkageError cause is returned directly. Otherwise the error defaults to
      // IncompatibleClassChangeError and is replaced by the matching specific error; for example,
      // a cause-less NoSuchMethodException gives NoSuchMethodError with that exception as its
      // cause.
      if ((thrown.getCause() instanceof LinkageError)) return (LinkageError)thrown.getCause();
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException)) error = new IllegalAccessError(thrown.getMessage());
      if ((thrown instanceof NoSuchMethodException)) error = new NoSuchMethodError(thrown.getMessage());
      if ((thrown instanceof NoSuchFieldException)) error = new NoSuchFieldError(thrown.getMessage());
      error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
      return error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
      throws T
    {
      // The cast to T is erased, so checked exceptions pass unchecked. The RuntimeException return
      // type lets callers write throw pass(...) as a statement.
      throw (T) thrown;
    }
  }
}
