/*
 * Sets a TextView's text color to a stored end color when an animation is cancelled. The public
 * constructor and onAnimationCancel do not run their bodies directly: each links, once, a CallSite
 * from Robolectric's InvokeDynamicSupport.bootstrap, handing it a handle to the matching private
 * $$robo$$ body, and then invokes that site's target. Linkage$ caches every linked site, handle or
 * linking error in a static slot array shared by all instances. Each constructor first runs
 * $$robo$init, which fills __robo_data__ through a separate "initializing" site, before any body
 * site is invoked.
 */
package android.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.TextView;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ChangeTextClosure5
  extends AnimatorListenerAdapter implements ShadowedObject
{  
  /**
   * Holds the object returned by the "initializing" call site; $$robo$init fills it only while it
   * is null, so it is computed at most once per instance.
   */
  public Object __robo_data__;
  
  /**
   * Body handed to the bootstrap as the constructor's target handle; it captures the three values
   * that the cancel body later reads.
   */
  private void $$robo$$android_transition_ChangeText_5$__constructor__(ChangeText changeText, TextView view, int endColor)
  {
    this.changeText = changeText;
    this.view = view;
    this.endColor = endColor;
  }
  
  /**
   * Reached only through the call site cached in slot 3, whose bootstrap was given the handle from
   * slot 4.
   */
  private final void $$robo$$android_transition_ChangeText_5$onAnimationCancel(Animator animation)
  {
    this.view.setTextColor(this.endColor);
  }
  
  private void __constructor__(ChangeText changeText, TextView view, int endColor)
  {
  $$robo$$android_transition_ChangeText_5$__constructor__(changeText, view, endColor);
  }
  
  /**
   * $$robo$init runs before linkConstructor, so __robo_data__ is already set when the constructor
   * call site's target runs.
   */
  public ChangeTextClosure5(ChangeText changeText, TextView view, int endColor)
  {
  $$robo$init();
  linkConstructor(this, changeText, view, endColor);
  }
  
  public void onAnimationCancel(Animator animation)
  {
  linkOnAnimationCancel(this, animation);
  }
  
  /**
   * Slot 0 holds the constructor call site. The first call asks the bootstrap for it with the name
   * "__constructor__", the type from constructorType and the body handle. A LinkageError raised
   * while linking is stored in the slot instead, so every later call rethrows that same error
   * rather than linking again.
   */
  private static void linkConstructor(ChangeTextClosure5 instance, ChangeText changeText, TextView view, int endColor)
  {
    Linkage$ linkage = Linkage$.cells.get(0);
    if (linkage == null) {
      try {
        // site checks that the returned target's type equals constructorType, which is what lets
        // the invokeExact below match exactly.
        linkage = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage$.keep(0, null, thrown);
      }
    }
    try
    {
      ((CallSite)linkage.get()).getTarget().invokeExact(instance, changeText, view, endColor);
    }
    catch (Throwable cause)
    {
      // pass rethrows whatever the target threw unchanged, checked exceptions included, so callers
      // see the body's own exception.
      throw Linkage$.pass(cause);
    }
  }
  
  /**
   * Slot 1 caches the handle to InvokeDynamicSupport.bootstrap; a lookup failure is turned into a
   * LinkageError by failure and cached the same way.
   */
  private static MethodHandle bootstrapHandle()
  {
    Linkage$ linkage = Linkage$.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException thrown) {
        linkage = Linkage$.keep(1, null, Linkage$.failure(thrown));
      } catch (LinkageError thrown) {
        linkage = Linkage$.keep(1, null, thrown);
      }
    }
    return (MethodHandle)linkage.get();
  }
  
  private static MethodType bootstrapType()
  {
    // Must match the bootstrap's declared signature exactly, or findStatic fails with
    // NoSuchMethodException, which failure turns into NoSuchMethodError.
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class });
  }
  
  private static MethodType constructorType()
  {
    // The leading ChangeTextClosure5 parameter is the receiver that findSpecial adds in front of
    // constructorImplType's parameters.
    return MethodType.methodType(Void.TYPE, new Class[] { ChangeTextClosure5.class, ChangeText.class, TextView.class, Integer.TYPE });
  }
  
  private static MethodHandle constructorHandle()
  {
    Linkage$ linkage = Linkage$.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial with this class as special caller binds the private body without virtual
        // dispatch; the handle takes the receiver first.
        linkage = Linkage$.keep(2, MethodHandles.lookup().findSpecial(ChangeTextClosure5.class, "$$robo$$android_transition_ChangeText_5$__constructor__", constructorImplType(), ChangeTextClosure5.class), null);
      } catch (ReflectiveOperationException thrown) {
        linkage = Linkage$.keep(2, null, Linkage$.failure(thrown));
      } catch (LinkageError thrown) {
        linkage = Linkage$.keep(2, null, thrown);
      }
    }
    return (MethodHandle)linkage.get();
  }
  
  private static MethodType constructorImplType()
  {
    return MethodType.methodType(Void.TYPE, new Class[] { ChangeText.class, TextView.class, Integer.TYPE });
  }
  
  /**
   * Same pattern as linkConstructor, using slot 3 for the call site and slot 4 for the body
   * handle.
   */
  private static void linkOnAnimationCancel(ChangeTextClosure5 instance, Animator animation)
  {
    Linkage$ linkage = Linkage$.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationCancel", onAnimationCancelType(), onAnimationCancelHandle()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage$.keep(3, null, thrown);
      }
    }
    try
    {
      ((CallSite)linkage.get()).getTarget().invokeExact(instance, animation);
    }
    catch (Throwable cause)
    {
      throw Linkage$.pass(cause);
    }
  }
  
  private static MethodType onAnimationCancelType()
  {
    return MethodType.methodType(Void.TYPE, new Class[] { ChangeTextClosure5.class, Animator.class });
  }
  
  private static MethodHandle onAnimationCancelHandle()
  {
    Linkage$ linkage = Linkage$.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(4, MethodHandles.lookup().findSpecial(ChangeTextClosure5.class, "$$robo$$android_transition_ChangeText_5$onAnimationCancel", onAnimationCancelImplType(), ChangeTextClosure5.class), null);
      } catch (ReflectiveOperationException thrown) {
        linkage = Linkage$.keep(4, null, Linkage$.failure(thrown));
      } catch (LinkageError thrown) {
        linkage = Linkage$.keep(4, null, thrown);
      }
    }
    return (MethodHandle)linkage.get();
  }
  
  private static MethodType onAnimationCancelImplType()
  {
    return MethodType.methodType(Void.TYPE, new Class[] { Animator.class });
  }
  
  /**
   * Runs only $$robo$init; view stays null and endColor 0.
   */
  public ChangeTextClosure5() {
  $$robo$init();
  }
  
  protected void $$robo$init()
  {
  if ((this.__robo_data__ == null)) {
  this.__robo_data__ = linkInitializing(this);
  }
  }
  
  public Object $$robo$getData()
  {
  return this.__robo_data__;
  }
  
  /**
   * Slot 5 caches the site from bootstrapInit, which takes only lookup, name and type, so no body
   * handle is passed; its target maps the instance to the data object. Slot 6 holds that
   * bootstrap's handle.
   */
  private static Object linkInitializing(ChangeTextClosure5 instance) {
    Linkage$ linkage = Linkage$.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(5, Linkage$.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage$.keep(5, null, thrown);
      }
    }
    try
    {
      return (Object)((CallSite)linkage.get()).getTarget().invokeExact(instance);
    }
    catch (Throwable cause)
    {
      throw Linkage$.pass(cause);
    }
  }
  
  private static MethodHandle bootstrapInitHandle() {
    Linkage$ linkage = Linkage$.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException thrown) {
        linkage = Linkage$.keep(6, null, Linkage$.failure(thrown));
      } catch (LinkageError thrown) {
        linkage = Linkage$.keep(6, null, thrown);
      }
    }
    return (MethodHandle)linkage.get();
  }
  
  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }
  
  private static MethodType initializingType() { return MethodType.methodType(Object.class, new Class[] { ChangeTextClosure5.class }); }
  
  
  // Caches each linked call site or handle, or the error that linking it raised, in a fixed slot.
  private static final class Linkage$
  {
    /**
     * Seven slots: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 cancel site, 4
     * cancel body, 5 initializing site, 6 bootstrapInit handle.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(7);
    
    final Object value;
    final LinkageError error;
    
    Linkage$(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    static Linkage$ keep(int at, Object value, LinkageError error) {
      // compareAndSet keeps whichever result was stored first; a thread that loses a race discards
      // its own and returns the winner's, so all threads share one outcome.
      cells.compareAndSet(at, null, new Linkage$(value, error));
      return cells.get(at);
    }
    
    /**
     * Rethrows the cached error on each call when linking failed; otherwise returns the site or
     * handle.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }
    
    /**
     * args[2] is the MethodType the caller expects; a non-CallSite result or a target of another
     * type is rejected.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }
    
    /**
     * Requires a Lookup as the bootstrap's first parameter, then passes the bootstrap's result
     * through an identity handle for the class in args[2], so a value that does not fit that class
     * ends up wrapped in BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }
    
    /**
     * A LinkageError cause is returned as it is. Otherwise the error subclass follows the
     * exception type, with IncompatibleClassChangeError as default; for example, a
     * NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause is that
     * exception.
     */
    static LinkageError failure(ReflectiveOperationException reason) {
      if ((reason.getCause() instanceof LinkageError)) {
        return (LinkageError)reason.getCause();
      }
      LinkageError out = new IncompatibleClassChangeError(reason.getMessage());
      if ((reason instanceof IllegalAccessException)) {
        out = new IllegalAccessError(reason.getMessage());
      }
      if ((reason instanceof NoSuchMethodException)) {
        out = new NoSuchMethodError(reason.getMessage());
      }
      if ((reason instanceof NoSuchFieldException)) {
        out = new NoSuchFieldError(reason.getMessage());
      }
      out.initCause(reason.getCause() == null ? reason : reason.getCause());
      return out;
    }
    
    // Rethrows any throwable without the compiler requiring it to be declared.
    static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
      throw (T) cause; }
  }
  
  
  /**
   * Applied to view by the cancel body.
   */
  int endColor;
  
  ChangeText changeText;


  TextView view;

}
