/*
 * A Runnable that, when run against an AbsListView, ends a started child drawing-cache phase: it
 * clears the caching flags, turns off drawing with the cache, may turn off the children's drawing
 * cache, and may invalidate the view. The constructor and run() do not run their bodies directly.
 * Each goes through a CallSite that is built on first use by Robolectric's InvokeDynamicSupport
 * bootstrap methods, and each site's target is a handle to one of the private $$robo$$ bodies. All
 * linked sites and handles live in one static Linkage table shared by every instance, so each cell
 * is resolved once per class.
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

public class AbsListViewClosure4
    implements Runnable, ShadowedObject
{
  /**
   * Set once by linkInit from the "initializing" call site and returned unchanged by
   * $$robo$getData; it stays null only until $$robo$init runs.
   */
  public Object __robo_data__;
  /**
   * The list whose cache flags run() changes; it is set only through the linked constructor body.
   */
  AbsListView listView;
  
  /**
   * $$robo$init runs before linkConstructor, so __robo_data__ is already set when the constructor
   * call site is invoked.
   */
  public AbsListViewClosure4(AbsListView view)
  {
    $$robo$init();
    linkConstructor(this, view);
  }
  
  @Override
  public void run()
  {
    // Cell 3 holds the run call site; its target handle ends at the private run body.
    linkRun(this);
  }
  
  private void $$robo$$android_widget_AbsListView_4$__constructor__(AbsListView view)
  {
    listView = view;
  }
  
  private final void $$robo$$android_widget_AbsListView_4$run()
  {
    // Nothing changes unless caching was started; both flags are cleared before the reflective
    // calls, so a second run() right after does nothing.
    if (this.listView.mCachingStarted) {
      this.listView.mCachingActive = false;
      this.listView.mCachingStarted = false;
      org.robolectric.util.ReflectionHelpers.callInstanceMethod(this.listView, "setChildrenDrawnWithCacheEnabled", org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false));
      // Bit 0x2 of mPersistentDrawingCache decides whether the children's drawing cache stays on:
      // a value of 3 gives 3 & 2 = 2, which keeps it, while 1 gives 1 & 2 = 0, which disables it.
      if (((int) org.robolectric.util.ReflectionHelpers.getField(this.listView, "mPersistentDrawingCache") & 0x2) == 0) {
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(this.listView, "setChildrenDrawingCacheEnabled", org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false));
      }
      // The view is redrawn only when it is not set to always draw with the cache.
      if (!this.listView.isAlwaysDrawnWithCacheEnabled()) {
        this.listView.invalidate();
      }
    }
  }
  
  private void __constructor__(AbsListView view)
  {
    $$robo$$android_widget_AbsListView_4$__constructor__(view);
  }
  
  protected void $$robo$init()
  {
    // The null check keeps the data from being linked twice when both a constructor and a subclass
    // call this method.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = linkInit(this);
    }
  }
  
  /**
   * Sets up only the data; listView stays unset here.
   */
  public AbsListViewClosure4()
  {
    $$robo$init();
  }
  
  public Object $$robo$getData()
  {
    return this.__robo_data__;
  }
  
  private static void linkConstructor(AbsListViewClosure4 target, AbsListView view)
  {
    // Cell 0 caches the constructor call site; if linking fails, the LinkageError is stored there
    // and thrown again on every later call.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the call's types to match the site's (AbsListViewClosure4,
    // AbsListView)void type exactly, which is also the type that site() checked at link time.
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(target, view);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle bootstrapHandle()
  {
    // Cell 1 caches the handle to InvokeDynamicSupport.bootstrap, which the constructor and run
    // sites share.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType bootstrapType()
  {
    // These are the lookup, name, type and target-handle arguments that Linkage.site passes in
    // that order, so arguments[2] is the expected MethodType.
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class };
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType constructorType()
  {
    Class<?>[] parameters = { AbsListViewClosure4.class, AbsListView.class };
    return MethodType.methodType(Void.TYPE, parameters);
  }
  
  private static MethodHandle constructorHandle()
  {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try
      {
        // findSpecial with this class as caller binds directly to the private body without virtual
        // dispatch; the receiver becomes the first parameter, giving (AbsListViewClosure4,
        // AbsListView)void.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(AbsListViewClosure4.class, "$$robo$$android_widget_AbsListView_4$__constructor__", constructorSpecialType(), AbsListViewClosure4.class), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType constructorSpecialType()
  {
    Class<?>[] parameters = { AbsListView.class };
    return MethodType.methodType(Void.TYPE, parameters);
  }
  
  private static void linkRun(AbsListViewClosure4 target)
  {
    // Works like linkConstructor but uses cells 3 and 4 and takes no argument besides the
    // receiver.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(3, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(target);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodType runType()
  {
    Class<?>[] parameters = { AbsListViewClosure4.class };
    return MethodType.methodType(Void.TYPE, parameters);
  }
  
  private static MethodHandle runHandle()
  {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(AbsListViewClosure4.class, "$$robo$$android_widget_AbsListView_4$run", runSpecialType(), AbsListViewClosure4.class), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType runSpecialType()
  {
    Class<?>[] parameters = new Class[0];
    return MethodType.methodType(Void.TYPE, parameters);
  }
  
  private static Object linkInit(AbsListViewClosure4 target)
  {
    // The init site uses bootstrapInit, which takes no target handle, so only three arguments are
    // passed to site().
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(5, null, error);
      }
    }
    try
    {
      // The (Object) cast makes the call type (AbsListViewClosure4)Object, the exact type that
      // invokeExact requires.
      return (Object)((CallSite)linked.get()).getTarget().invokeExact(target);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle initBootstrapHandle()
  {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType initBootstrapType()
  {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType initType()
  {
    Class<?>[] parameters = { AbsListViewClosure4.class };
    return MethodType.methodType(Object.class, parameters);
  }
  
  // Lazily linked call sites and handles, one cell per site; a failed link is kept and rethrown.
  private static final class Linkage
  {
    /**
     * Seven cells, 0 to 6, one for each site or handle that the outer class resolves.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;
    
    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    static Linkage keep(int cell, Object value, LinkageError error)
    {
      Linkage linkage = new Linkage(value, error);
      // compareAndSet keeps the first stored result when threads race, and reading the cell back
      // gives every caller that same object.
      cells.compareAndSet(cell, null, linkage);
      return cells.get(cell);
    }
    
    Object get()
    {
      // A stored failure is thrown on each get; linking is never tried again for that cell.
      if (error != null) {
        throw error;
      }
      return value;
    }
    
    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        Object made = bootstrap.invokeWithArguments(arguments);
        // The bootstrap result must be a CallSite whose target type equals the requested type at
        // arguments[2]; otherwise linking fails.
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error error)
      {
        // Errors pass through unchanged; any other throwable is wrapped in a BootstrapMethodError.
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)arguments[2])
          .invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static LinkageError failure(ReflectiveOperationException thrown)
    {
      // Maps a reflective lookup failure to the matching LinkageError. A cause that is already a
      // LinkageError is returned as it is; otherwise the exception type picks IllegalAccessError,
      // NoSuchMethodError or NoSuchFieldError, and any other type falls back to
      // IncompatibleClassChangeError.
      if ((thrown.getCause() instanceof LinkageError))
      {
        return (LinkageError)thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException)) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchMethodException)) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchFieldException)) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      // The new error's cause is the exception's own cause when it has one, and otherwise the
      // exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
    
    // Rethrows any throwable without the compiler requiring it to be declared.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
    {
      // T is inferred as RuntimeException at the call sites, so checked throwables escape
      // unwrapped; callers write "throw pass(...)" so the method visibly ends in a throw.
      throw (T)thrown;
    }
  }
}
