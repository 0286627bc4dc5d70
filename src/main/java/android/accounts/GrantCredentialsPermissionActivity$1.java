/*
 * AccountManagerCallback that waits on a future for a token-type label and, if the label is
 * non-empty, posts a GrantCredentialsPermissionActivity$1$1 through the activity's runOnUiThread
 * to show it in the stored text view. The constructor and run each reach their private $$robo$$
 * body only through a lazily linked CallSite. The call sites, bootstrap handles and implementation
 * handles are cached in this class's own seven-slot Linkage array, which is separate from the
 * runnable's. Each constructor runs $$robo$init first so the instance data exists before any other
 * call.
 */
package android.accounts;

import android.text.TextUtils;
import android.widget.TextView;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Holds the activity whose UI thread receives the runnable and the view it updates. The
 * no-argument constructor leaves both fields null.
 */
public class GrantCredentialsPermissionActivity$1 implements AccountManagerCallback<String>, ShadowedObject {
  GrantCredentialsPermissionActivity activity;
  TextView authTokenTypeView;
  /**
   * Set once from the init call site and exposed through $$robo$getData.
   */
  public Object __robo_data__;

  protected void $$robo$init()
  {
    // The guard keeps init to a single call site invocation per instance unless that invocation
    // returned null.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData()
  {
    return this.__robo_data__;
  }

  // Calls are routed through lazily linked call sites so Robolectric can intercept them.
  private static void constructorSite(GrantCredentialsPermissionActivity$1 target, GrantCredentialsPermissionActivity activity, TextView view) {
    // Slot 0 caches the constructor call site. Concurrent first calls both end up with whichever
    // Linkage keep stored first.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) try {
        // The third argument after the bootstrap handle is the requested MethodType, and
        // Linkage.site checks the linked target's type against it.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      }
      catch (LinkageError error) {
        // The failure is cached, so every later construction rethrows this error.
        linked = Linkage.keep(0, null, error);
      }
    try
    {
      ((CallSite) linked.get()).getTarget().invokeExact(target, activity, view);
      return;
    }
    catch (Throwable thrown) {
      // Exceptions from the constructor body surface unchanged.
      throw Linkage.pass(thrown);
    }
  }

  private void $$robo$$android_accounts_GrantCredentialsPermissionActivity_1$__constructor__(GrantCredentialsPermissionActivity activity, TextView view)
  {
    // Both references are stored as passed. They are read later by the runnable created in run.
    this.activity = activity;
    this.authTokenTypeView = view;
  }

  private void __constructor__(GrantCredentialsPermissionActivity activity, TextView view)
  {
    $$robo$$android_accounts_GrantCredentialsPermissionActivity_1$__constructor__(activity, view);
  }

  public GrantCredentialsPermissionActivity$1(GrantCredentialsPermissionActivity activity, TextView view)
  {
    // Init comes first so the data field is ready before the constructor call site runs.
    $$robo$init();
    constructorSite(this, activity, view);
  }

  public GrantCredentialsPermissionActivity$1()
  {
    $$robo$init();
  }

  /**
   * Slot 3 caches the run call site of type (GrantCredentialsPermissionActivity$1,
   * AccountManagerFuture)void. The raw future parameter is required for invokeExact to match that
   * type.
   */
  private static void runSite(GrantCredentialsPermissionActivity$1 target, AccountManagerFuture future) { Linkage linked = Linkage.cells.get(3);
    if (linked == null) try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
      }
      catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    try
    {
      ((CallSite) linked.get()).getTarget().invokeExact(target, future);
      return;
    }
    catch (Throwable thrown) {
      throw Linkage.pass(thrown); }
  }

  @Override
  public void run(AccountManagerFuture<String> future)
  {
    // The callback does nothing itself and forwards the future to the call site.
    runSite(this, future);
  }

  private final void $$robo$$android_accounts_GrantCredentialsPermissionActivity_1$run(AccountManagerFuture<String> future) {
    try {
      // getResult blocks until the account manager delivers the label or fails.
      String authTokenLabel = future.getResult();
      // TextUtils.isEmpty treats null and "" alike, so in either case nothing is posted and the
      // view keeps its current state.
      if (!TextUtils.isEmpty(authTokenLabel)) {
        // The view update is posted to the UI thread because Android views must be changed on that
        // thread. The runnable checks isFinishing itself when it runs.
        this.activity.runOnUiThread(new GrantCredentialsPermissionActivity$1$1(this, authTokenLabel));
      }
    } catch (OperationCanceledException e) {
      // The label simply stays hidden when it cannot be fetched.
    } catch (IOException e) {
    } catch (AuthenticatorException e) {
    }
  }

  /**
   * Slot 1 caches the bootstrap shared by the constructor and run sites.
   */
  private static MethodHandle bootstrapHandle()
  {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      }
      catch (ReflectiveOperationException exception) {
        // Converting the reflective exception to a LinkageError lets get rethrow it without a
        // checked declaration.
        linked = Linkage.keep(1, null, Linkage.failure(exception));
      }
      catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    return (MethodHandle)linked.get();
  }

  /**
   * Four parameters match the lookup, name, type and implementation handle that Linkage.site
   * passes.
   */
  private static MethodType bootstrapType() {
    Class lookupClass = MethodHandles.Lookup.class;

    Class nameClass = String.class;

    Class typeClass = MethodType.class;

    Class handleClass = MethodHandle.class;

    return MethodType.methodType(CallSite.class, new Class[] { lookupClass, nameClass, typeClass, handleClass });
  }

  /**
   * Includes the receiver, since the findSpecial handle takes it as an explicit first argument.
   */
  private static MethodType constructorType()
  {
    Class targetClass = GrantCredentialsPermissionActivity$1.class;

    Class activityClass = GrantCredentialsPermissionActivity.class;

    Class viewClass = TextView.class;

    return MethodType.methodType(Void.TYPE, new Class[] { targetClass, activityClass, viewClass });
  }

  private static MethodHandle constructorHandle()
  {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) try {
        // Looks up the private body with this class as special caller, so the body is invoked
        // without dispatch.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(GrantCredentialsPermissionActivity$1.class, "$$robo$$android_accounts_GrantCredentialsPermissionActivity_1$__constructor__", constructorImplType(), GrantCredentialsPermissionActivity$1.class), null);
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
    Class activityClass = GrantCredentialsPermissionActivity.class;

    Class viewClass = TextView.class;

    // The receiver is omitted here because findSpecial adds it, which yields constructorType.
    return MethodType.methodType(Void.TYPE, new Class[] { activityClass, viewClass });
  }

  private static MethodType runType()
  {
    Class targetClass = GrantCredentialsPermissionActivity$1.class;

    Class futureClass = AccountManagerFuture.class;

    // Must equal the linked site's target type exactly, or Linkage.site throws
    // WrongMethodTypeException.
    return MethodType.methodType(Void.TYPE, new Class[] { targetClass, futureClass });
  }

  private static MethodHandle runHandle()
  {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(GrantCredentialsPermissionActivity$1.class, "$$robo$$android_accounts_GrantCredentialsPermissionActivity_1$run", runImplType(), GrantCredentialsPermissionActivity$1.class), null);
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
   * Only the future is listed, and findSpecial prepends the receiver to give runType.
   */
  private static MethodType runImplType()
  {
    Class futureClass = AccountManagerFuture.class;

    return MethodType.methodType(Void.TYPE, new Class[] { futureClass });
  }

  /**
   * Slot 5 links through bootstrapInit without an implementation handle. Its result becomes this
   * instance's __robo_data__.
   */
  private static Object initSite(GrantCredentialsPermissionActivity$1 target)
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
        // Slot 6 caches the three-argument init bootstrap.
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
    Class targetClass = GrantCredentialsPermissionActivity$1.class;

    return MethodType.methodType(Object.class, new Class[] { targetClass });
  }

  private static final class Linkage
  {

    /**
     * Slots 0 to 6 mean, in order: constructor site, bootstrap, constructor handle, run site, run
     * handle, init site, init bootstrap.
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
      // The first stored value wins. Later callers, including a racing thread, get that value back
      // instead of their own.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // An error, once cached, is rethrown on every call.
      if (this.error != null) throw this.error;
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) throw new ClassCastException();
        // A non-CallSite result or a mismatched target type is rejected, then wrapped as
        // BootstrapMethodError by the handler below.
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
        // Rejects any bootstrap lacking a leading Lookup parameter before invoking it.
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
      // Reuses a LinkageError cause directly. Otherwise it maps IllegalAccessException,
      // NoSuchMethodException and NoSuchFieldException to their Error forms, with
      // IncompatibleClassChangeError for anything else.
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
      // The erased cast lets a checked exception be thrown without being declared, and callers
      // write throw pass(...) to satisfy flow analysis.
      throw (T) thrown;
    }
  }
}
