/*
 * Swaps a TextView between the end and start state of a ChangeText transition when that transition
 * is paused and resumed. Pause shows the end text, the EditText end selection and the end color,
 * saving the color it replaced in mPausedColor; resume shows the start text and selection and puts
 * the saved color back, so resume depends on a prior pause having stored it. Which parts are
 * swapped depends on ChangeText's mChangeBehavior, read by reflection on each call. As in the
 * cancel listener, the constructor and both callbacks reach their private $$robo$$ bodies through
 * CallSites that Linkage$ links once and caches in nine static slots.
 */
package android.transition;

import android.widget.EditText;
import android.widget.TextView;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ChangeTextClosure6
  extends Transition.TransitionListenerAdapter implements ShadowedObject
{  
  /**
   * Set once by $$robo$init from the "initializing" call site, only while still null.
   */
  public Object __robo_data__;
  
  /**
   * Captures the end and start state for the two callbacks; mPausedColor starts at 0 until a pause
   * stores a real color.
   */
  private void $$robo$$android_transition_ChangeText_6$__constructor__(ChangeText changeText, TextView view, CharSequence endText, int endSelectionStart, int endSelectionEnd, int endColor, CharSequence startText, int startSelectionStart, int startSelectionEnd)
  {
    this.changeText = changeText;
    this.view = view;
    this.endText = endText;
    this.endSelectionStart = endSelectionStart;
    this.endSelectionEnd = endSelectionEnd;
    this.endColor = endColor;
    this.startText = startText;
    this.startSelectionStart = startSelectionStart;
    this.startSelectionEnd = startSelectionEnd;
    this.mPausedColor = 0;
  }
  
  /**
   * Behavior is read fresh here, not captured at construction. Text and selection change only when
   * it differs from CHANGE_BEHAVIOR_IN, and color only when it is above CHANGE_BEHAVIOR_KEEP.
   */
  private final void $$robo$$android_transition_ChangeText_6$onTransitionPause(Transition transition)
  {
    if ((int) org.robolectric.util.ReflectionHelpers.getField(this.changeText, "mChangeBehavior") != ChangeText.CHANGE_BEHAVIOR_IN) {
      this.view.setText(this.endText);
      if ((this.view instanceof EditText)) {
        // Selection is set only for an EditText, through ChangeText's setSelection called by
        // reflection with the end range.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(this.changeText, "setSelection", org.robolectric.util.ReflectionHelpers.ClassParameter.from(EditText.class, (EditText)this.view), org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, this.endSelectionStart), org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, this.endSelectionEnd));
        
      }
      
    }
    if ((int) org.robolectric.util.ReflectionHelpers.getField(this.changeText, "mChangeBehavior") > ChangeText.CHANGE_BEHAVIOR_KEEP) {
      // The current color is saved before being overwritten, so resume can restore exactly what
      // was showing.
      this.mPausedColor = this.view.getCurrentTextColor();
      this.view.setTextColor(this.endColor);
    }
  }
  
  /**
   * Mirrors pause with the start text and start selection range, using the same two behavior
   * tests.
   */
  private final void $$robo$$android_transition_ChangeText_6$onTransitionResume(Transition transition)
  {
    if ((int) org.robolectric.util.ReflectionHelpers.getField(this.changeText, "mChangeBehavior") != ChangeText.CHANGE_BEHAVIOR_IN) {
      this.view.setText(this.startText);
      if ((this.view instanceof EditText)) {
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(this.changeText, "setSelection", org.robolectric.util.ReflectionHelpers.ClassParameter.from(EditText.class, (EditText)this.view), org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, this.startSelectionStart), org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, this.startSelectionEnd));
        
      }
      
    }
    if ((int) org.robolectric.util.ReflectionHelpers.getField(this.changeText, "mChangeBehavior") > ChangeText.CHANGE_BEHAVIOR_KEEP) {
      // Restores the color saved by the last pause that took the color branch, or 0 if none has
      // since construction.
      this.view.setTextColor(this.mPausedColor);
    }
  }
  
  private void __constructor__(ChangeText changeText, TextView view, CharSequence endText, int endSelectionStart, int endSelectionEnd, int endColor, CharSequence startText, int startSelectionStart, int startSelectionEnd)
  {
  $$robo$$android_transition_ChangeText_6$__constructor__(changeText, view, endText, endSelectionStart, endSelectionEnd, endColor, startText, startSelectionStart, startSelectionEnd);
  }
  
  /**
   * $$robo$init runs first, so __robo_data__ exists before the constructor call site runs the
   * body.
   */
  public ChangeTextClosure6(ChangeText changeText, TextView view, CharSequence endText, int endSelectionStart, int endSelectionEnd, int endColor, CharSequence startText, int startSelectionStart, int startSelectionEnd)
  {
  $$robo$init();
  linkConstructor(this, changeText, view, endText, endSelectionStart, endSelectionEnd, endColor, startText, startSelectionStart, startSelectionEnd);
  }
  
  /**
   * Goes through the call site in slot 3, whose target is the pause body from slot 4.
   */
  public void onTransitionPause(Transition transition)
  {
  linkPause(this, transition);
  }
  
  /**
   * Goes through the call site in slot 5, whose target is the resume body from slot 6.
   */
  public void onTransitionResume(Transition transition)
  {
  linkResume(this, transition);
  }
  
  /**
   * Slot 0 caches the constructor call site, or the LinkageError raised while linking it, which is
   * then rethrown on every later construction.
   */
  private static void linkConstructor(ChangeTextClosure6 instance, ChangeText changeText, TextView view, CharSequence endText, int endSelectionStart, int endSelectionEnd, int endColor, CharSequence startText, int startSelectionStart, int startSelectionEnd)
  {
    Linkage$ linkage = Linkage$.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage$.keep(0, null, thrown);
      }
    }
    try
    {
      ((CallSite)linkage.get()).getTarget().invokeExact(instance, changeText, view, endText, endSelectionStart, endSelectionEnd, endColor, startText, startSelectionStart, startSelectionEnd);
    }
    catch (Throwable cause)
    {
      // Exceptions from the body are rethrown unchanged by pass, checked ones included.
      throw Linkage$.pass(cause);
    }
  }
  
  /**
   * Slot 1 caches the bootstrap handle shared by the constructor, pause and resume sites;
   * reflective failures become LinkageErrors through failure.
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
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class });
  }
  
  private static MethodType constructorType()
  {
    // The receiver followed by the nine body parameters in the body's order; site rejects a target
    // whose type differs from this.
    return MethodType.methodType(Void.TYPE, new Class[] { ChangeTextClosure6.class, ChangeText.class, TextView.class, CharSequence.class, Integer.TYPE, Integer.TYPE, Integer.TYPE, CharSequence.class, Integer.TYPE, Integer.TYPE });
  }
  
  private static MethodHandle constructorHandle()
  {
    Linkage$ linkage = Linkage$.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial binds the private body directly; the handle takes the receiver first,
        // followed by the body's parameters.
        linkage = Linkage$.keep(2, MethodHandles.lookup().findSpecial(ChangeTextClosure6.class, "$$robo$$android_transition_ChangeText_6$__constructor__", constructorImplType(), ChangeTextClosure6.class), null);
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
    return MethodType.methodType(Void.TYPE, new Class[] { ChangeText.class, TextView.class, CharSequence.class, Integer.TYPE, Integer.TYPE, Integer.TYPE, CharSequence.class, Integer.TYPE, Integer.TYPE });
  }
  
  /**
   * Links the pause site with the name "onTransitionPause" on first use; a LinkageError is cached
   * in slot 3 and rethrown later.
   */
  private static void linkPause(ChangeTextClosure6 instance, Transition transition)
  {
    Linkage$ linkage = Linkage$.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "onTransitionPause", transitionType(), pauseHandle()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage$.keep(3, null, thrown);
      }
    }
    try
    {
      ((CallSite)linkage.get()).getTarget().invokeExact(instance, transition);
    }
    catch (Throwable cause)
    {
      throw Linkage$.pass(cause);
    }
  }
  
  /**
   * Pause and resume share this shape, receiver then Transition, so both sites are checked against
   * it.
   */
  private static MethodType transitionType()
  {
    return MethodType.methodType(Void.TYPE, new Class[] { ChangeTextClosure6.class, Transition.class });
  }
  
  /**
   * Slot 4 caches the pause body handle or its lookup failure.
   */
  private static MethodHandle pauseHandle()
  {
    Linkage$ linkage = Linkage$.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(4, MethodHandles.lookup().findSpecial(ChangeTextClosure6.class, "$$robo$$android_transition_ChangeText_6$onTransitionPause", transitionImplType(), ChangeTextClosure6.class), null);
      } catch (ReflectiveOperationException thrown) {
        linkage = Linkage$.keep(4, null, Linkage$.failure(thrown));
      } catch (LinkageError thrown) {
        linkage = Linkage$.keep(4, null, thrown);
      }
    }
    return (MethodHandle)linkage.get();
  }
  
  /**
   * Parameter types of both bodies without the receiver, used for both findSpecial lookups.
   */
  private static MethodType transitionImplType()
  {
    return MethodType.methodType(Void.TYPE, new Class[] { Transition.class });
  }
  
  /**
   * Same linking pattern as linkPause, but with slot 5, the name "onTransitionResume" and the
   * resume body handle.
   */
  private static void linkResume(ChangeTextClosure6 instance, Transition transition)
  {
    Linkage$ linkage = Linkage$.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(5, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "onTransitionResume", transitionType(), resumeHandle()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage$.keep(5, null, thrown);
      }
    }
    try
    {
      ((CallSite)linkage.get()).getTarget().invokeExact(instance, transition);
    }
    catch (Throwable cause)
    {
      throw Linkage$.pass(cause);
    }
  }
  
  /**
   * Slot 6 caches the resume body handle or its lookup failure.
   */
  private static MethodHandle resumeHandle()
  {
    Linkage$ linkage = Linkage$.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(6, MethodHandles.lookup().findSpecial(ChangeTextClosure6.class, "$$robo$$android_transition_ChangeText_6$onTransitionResume", transitionImplType(), ChangeTextClosure6.class), null);
      } catch (ReflectiveOperationException thrown) {
        linkage = Linkage$.keep(6, null, Linkage$.failure(thrown));
      } catch (LinkageError thrown) {
        linkage = Linkage$.keep(6, null, thrown);
      }
    }
    return (MethodHandle)linkage.get();
  }
  
  /**
   * Leaves changeText and view null, so pause or resume on it throws RuntimeException caused by
   * NullPointerException.
   */
  public ChangeTextClosure6() {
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
   * Slot 7 caches the site from bootstrapInit, whose target turns the instance into its data
   * object; no body handle is passed.
   */
  private static Object linkInitializing(ChangeTextClosure6 instance) {
    Linkage$ linkage = Linkage$.cells.get(7);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(7, Linkage$.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage$.keep(7, null, thrown);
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
  
  /**
   * Slot 8 caches the handle to InvokeDynamicSupport.bootstrapInit.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage$ linkage = Linkage$.cells.get(8);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException thrown) {
        linkage = Linkage$.keep(8, null, Linkage$.failure(thrown));
      } catch (LinkageError thrown) {
        linkage = Linkage$.keep(8, null, thrown);
      }
    }
    return (MethodHandle)linkage.get();
  }
  
  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }
  
  private static MethodType initializingType() { return MethodType.methodType(Object.class, new Class[] { ChangeTextClosure6.class }); }
  
  
  // Caches each linked call site or handle, or the error that linking it raised, in a fixed slot.
  private static final class Linkage$
  {
    /**
     * Nine slots: 0 constructor site, 1 bootstrap, 2 constructor body, 3 pause site, 4 pause body,
     * 5 resume site, 6 resume body, 7 initializing site, 8 bootstrapInit handle.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(9);
    
    final Object value;
    final LinkageError error;
    
    Linkage$(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    static Linkage$ keep(int at, Object value, LinkageError error) {
      // The first value stored wins; later or racing calls return that stored entry instead of
      // their own.
      cells.compareAndSet(at, null, new Linkage$(value, error));
      return cells.get(at);
    }
    
    /**
     * A cached error is thrown on every call, so a failed link never retries.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }
    
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        // args[2] is the expected MethodType; the check keeps the invokeExact calls matching the
        // target exactly.
        if (!((CallSite)result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        // Errors propagate unchanged; other throwables become BootstrapMethodError.
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }
    
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        // Demands a Lookup first parameter and at least two parameters before invoking the
        // bootstrap.
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        // The identity handle for the class in args[2] casts the bootstrap result to that class.
        return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }
    
    /**
     * Picks the LinkageError subclass matching the reflective exception, or reuses a LinkageError
     * cause directly; the new error's cause is the original cause, or the exception itself if it
     * has none.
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
   * Shown on pause when behavior is not CHANGE_BEHAVIOR_IN.
   */
  CharSequence endText;
  
  /**
   * With endSelectionEnd, the selection range set on an EditText during pause.
   */
  int endSelectionStart;
  
  int endSelectionEnd;
  
  int endColor;
  
  /**
   * Shown on resume when behavior is not CHANGE_BEHAVIOR_IN.
   */
  CharSequence startText;
  
  /**
   * With startSelectionEnd, the selection range set on an EditText during resume.
   */
  int startSelectionStart;
  
  int startSelectionEnd;
  
  ChangeText changeText;
  
  TextView view;
  
  /**
   * Color that was showing before pause set endColor, restored on resume.
   */
  int mPausedColor;
}
