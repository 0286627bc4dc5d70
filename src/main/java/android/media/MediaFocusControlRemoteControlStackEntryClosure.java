/*
 * Wraps a MediaFocusControl.RemoteControlStackEntry in a Runnable whose run unregisters that
 * entry's media button intent through the entry's controller. Construction and run do not call
 * their bodies directly: each goes through a call site produced by Robolectric's
 * InvokeDynamicSupport bootstrap, which is handed a handle to the private body. Both constructors
 * first call $$robo$init, which gets a per-instance data object from the init bootstrap and stores
 * it in __robo_data__. Each call site, bootstrap handle and body handle is resolved lazily on
 * first use and cached in a shared seven-slot array. A linkage failure is cached the same way and
 * rethrown on every later use.
 */
package android.media;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaFocusControlRemoteControlStackEntryClosure implements Runnable, ShadowedObject {

  /**
   * Set by $$robo$init from the init call site's result, and only while it is still null.
   */
  public Object __robo_data__;
  /**
   * Only the dispatched constructor body assigns this, so after the no-arg constructor it stays
   * null.
   */
  MediaFocusControl.RemoteControlStackEntry entry;

  /**
   * Real constructor body. constructorHandle reaches it with findSpecial, so the bootstrap's call
   * site decides when it runs.
   */
  private void $$robo$$android_media_MediaFocusControl_RemoteControlStackEntry_1$__constructor__(MediaFocusControl.RemoteControlStackEntry stackEntry)
  {
    entry = stackEntry;
  }

  /**
   * Real run body, reached through the handle cached by runHandle.
   */
  private final void $$robo$$android_media_MediaFocusControl_RemoteControlStackEntry_1$run()
  {
    entry.mController.unregisterMediaButtonIntent(entry.mMediaIntent);
  }

  private void __constructor__(MediaFocusControl.RemoteControlStackEntry stackEntry)
  {
    $$robo$$android_media_MediaFocusControl_RemoteControlStackEntry_1$__constructor__(stackEntry);
  }

  public MediaFocusControlRemoteControlStackEntryClosure(MediaFocusControl.RemoteControlStackEntry stackEntry)
  {
    // Runs before the constructor call site is entered, so __robo_data__ is already set when the
    // bootstrap's target receives this instance.
    $$robo$init();
    invokeConstructor(this, stackEntry);
  }

  @Override
  public void run()
  {
    // Dispatches through the cached run call site rather than calling the body directly.
    invokeRun(this);
  }

  public MediaFocusControlRemoteControlStackEntryClosure()
  {
    $$robo$init();
  }

  protected void $$robo$init()
  {
    // A repeated call keeps the existing data object instead of asking the init site again.
    if (__robo_data__ == null)
      __robo_data__ = invokeInit(this);
  }

  public Object $$robo$getData()
  {
    return __robo_data__;
  }

  // Links the constructor call through Robolectric's bootstrap once and reuses the cached call site.
  private static void invokeConstructor(MediaFocusControlRemoteControlStackEntryClosure targetInstance,
      MediaFocusControl.RemoteControlStackEntry stackEntry)
  {
    // Cell 0 holds the constructor call site, shared by every instance once linked.
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null)
    {
      try
      {
        // The bootstrap receives the lookup, the name "__constructor__", the site type (closure,
        // entry)void and the body handle. site rejects any target whose type differs from that
        // site type.
        linked = CallSiteLinkage.keep(0,
            CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()),
            null);
      }
      catch (LinkageError error)
      {
        // A LinkageError is cached so later constructions rethrow it instead of retrying the link.
        linked = CallSiteLinkage.keep(0, null, error);
      }
    }
    try
    {
      ((CallSite) linked.get()).getTarget().invokeExact(targetInstance, stackEntry);
    }
    catch (Throwable thrown)
    {
      // pass rethrows the throwable unchanged, including checked ones, with no wrapping.
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle()
  {
    // Cell 1 holds the InvokeDynamicSupport.bootstrap handle, used by both the constructor site
    // and the run site.
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null)
    {
      try
      {
        linked = CallSiteLinkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      }
      catch (ReflectiveOperationException error)
      {
        // failure turns the reflective exception into a matching LinkageError so it can be cached.
        linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType()
  {
    // Matches a bootstrap taking (Lookup, String, MethodType, MethodHandle) and returning
    // CallSite.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorSiteType()
  {
    // The receiver is the first parameter because invokeExact is called with the instance passed
    // explicitly.
    Class<?>[] parameters = {MediaFocusControlRemoteControlStackEntryClosure.class,
        MediaFocusControl.RemoteControlStackEntry.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorHandle()
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
    if (linked == null)
    {
      try
      {
        // findSpecial prepends the receiver to constructorType, so (entry)void becomes (closure,
        // entry)void, which is exactly constructorSiteType.
        linked = CallSiteLinkage.keep(2,
            MethodHandles.lookup()
                .findSpecial(MediaFocusControlRemoteControlStackEntryClosure.class,
                    "$$robo$$android_media_MediaFocusControl_RemoteControlStackEntry_1$__constructor__", constructorType(),
                    MediaFocusControlRemoteControlStackEntryClosure.class), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorType()
  {
    Class<?>[] parameters = {MediaFocusControl.RemoteControlStackEntry.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static void invokeRun(MediaFocusControlRemoteControlStackEntryClosure targetInstance)
  {
    // Cell 3 holds the run call site.
    CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
    if (linked == null)
    {
      try
      {
        linked = CallSiteLinkage.keep(3,
            CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle()), null);
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(3, null, error);
      }
    }
    try
    {
      ((CallSite) linked.get()).getTarget().invokeExact(targetInstance);
    }
    catch (Throwable thrown)
    {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType runSiteType()
  {
    Class<?>[] parameters = {MediaFocusControlRemoteControlStackEntryClosure.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle runHandle()
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
    if (linked == null)
    {
      try
      {
        // Here runType ()void becomes (closure)void, matching runSiteType.
        linked = CallSiteLinkage.keep(4,
            MethodHandles.lookup()
                .findSpecial(MediaFocusControlRemoteControlStackEntryClosure.class,
                    "$$robo$$android_media_MediaFocusControl_RemoteControlStackEntry_1$run", runType(),
                    MediaFocusControlRemoteControlStackEntryClosure.class), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType runType()
  {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  private static Object invokeInit(MediaFocusControlRemoteControlStackEntryClosure targetInstance)
  {
    // Cell 5 holds the init call site. Its bootstrap takes no body handle, only the lookup, a name
    // and a type.
    CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
    if (linked == null)
    {
      try
      {
        linked = CallSiteLinkage.keep(5,
            CallSiteLinkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
            null);
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(5, null, error);
      }
    }
    try
    {
      // invokeExact needs the cast to Object so the call descriptor matches initSiteType's return
      // type.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(targetInstance);
    }
    catch (Throwable thrown)
    {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodHandle initBootstrapHandle()
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
    if (linked == null)
    {
      try
      {
        linked = CallSiteLinkage.keep(6,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType()
  {
    // Unlike bootstrapType, this signature has three parameters and no trailing MethodHandle.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initSiteType()
  {
    Class<?>[] parameters = {MediaFocusControlRemoteControlStackEntryClosure.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static final class CallSiteLinkage {
    /**
     * Slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 run site, 4 run handle, 5
     * init site, 6 init bootstrap.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells =
        new AtomicReferenceArray<>(7);
    /**
     * Every keep call passes either a value with a null error or a null value with an error.
     */
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
      // If threads race, the first stored entry wins, and every caller gets that stored entry back
      // rather than its own.
      cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        // A cached failure is thrown again on each lookup of that slot.
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        // args[2] is always the site's MethodType, since each caller passes lookup, name and type
        // first.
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

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        // Requires the bootstrap to take at least two parameters with a Lookup first. The result
        // is then passed through identity of the class in args[2], which casts it to that type.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2])
            .invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException failure) {
      // A LinkageError cause is returned as it is rather than wrapped.
      if (failure.getCause() instanceof LinkageError) {
        return (LinkageError) failure.getCause();
      }
      // IncompatibleClassChangeError is the default; for example, a NoSuchMethodException becomes
      // a NoSuchMethodError with the same message.
      LinkageError realFailure = new IncompatibleClassChangeError(failure.getMessage());
      if (failure instanceof IllegalAccessException) {
        realFailure = new IllegalAccessError(failure.getMessage());
      }
      if (failure instanceof NoSuchMethodException) {
        realFailure = new NoSuchMethodError(failure.getMessage());
      }
      if (failure instanceof NoSuchFieldException) {
        realFailure = new NoSuchFieldError(failure.getMessage());
      }
      // The cause is the exception's own cause when one is present, otherwise the exception
      // itself.
      realFailure.initCause(failure.getCause() == null ? failure : failure.getCause());
      return realFailure;
    }

    /**
     * The cast to T is unchecked and erased, so thrown leaves unchanged. The RuntimeException
     * return type lets callers write throw pass(...).
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
