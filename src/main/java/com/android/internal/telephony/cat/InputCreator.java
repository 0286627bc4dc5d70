/*
 * Implements a Parcelable.Creator for Input whose constructor and both creator methods do no work
 * directly but dispatch through call sites built from Robolectric's InvokeDynamicSupport bootstrap
 * methods. Each public entry calls a static link method that resolves its call site once, caches
 * it in the shared nine-slot Linkage.cells array, and invokes its target with exact types. Private
 * helper methods hold the bodies handed to those call sites: building an Input from a Parcel
 * through its Parcel constructor, and allocating an Input array. Construction runs $$robo$init
 * before the constructor site, so __robo_data__ is set first.
 */
package com.android.internal.telephony.cat;

import android.os.Parcel;
import android.os.Parcelable;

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
public class InputCreator implements Parcelable.Creator<Input>, ShadowedObject
{
  /**
   * Per-instance data produced by the initializing call site and returned by $$robo$getData; it is
   * filled only while it is still null.
   */
  public Object __robo_data__;
  
  private void $$robo$$com_android_internal_telephony_cat_Input_1$__constructor__()
  {
  }
  
  /**
   * Body handed to the createFromParcel call site; it reflectively calls Input's constructor that
   * takes a single Parcel.
   */
  private final Input $$robo$$com_android_internal_telephony_cat_Input_1$createFromParcel(Parcel in)
  {
    return org.robolectric.util.ReflectionHelpers.callConstructor(Input.class, org.robolectric.util.ReflectionHelpers.ClassParameter.from(Parcel.class, in));
  }
  
  private final Input[] $$robo$$com_android_internal_telephony_cat_Input_1$newArray(int size)
  {
    return new Input[size];
  }
  
  private void __constructor__()
  {
    $$robo$$com_android_internal_telephony_cat_Input_1$__constructor__();
  }
  
  public java.lang.Object $$robo$getData()
  {
    return __robo_data__;
  }
  
  /**
   * Runs before linkConstructor in the constructor, so the data slot is set before the constructor
   * call site executes; the null check keeps a second call from replacing data already present.
   */
  protected void $$robo$init()
  {
    if (__robo_data__ == null) {
      __robo_data__ = linkInitializing(this);
    }
  }
  
  public InputCreator()
  {
    $$robo$init();
    linkConstructor(this);
  }
  
  @Override
  public Input createFromParcel(Parcel in)
  {
    // Dispatches through cell 3; when the site's target runs the helper, the Parcel yields one
    // Input built by its Parcel constructor.
    return linkCreateFromParcel(this, in);
  }
  
  @Override
  public Input[] newArray(int size)
  {
    return linkNewArray(this, size);
  }
  
  /**
   * Resolves cell 0 on first use, building the __constructor__ site from the bootstrap handle, the
   * (InputCreator)void type and the no-arg helper handle. A LinkageError from linking is stored in
   * the cell instead, so every later construction rethrows that same error without retrying.
   */
  private static void linkConstructor(InputCreator creator)
  {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact requires the call's static type to match (InputCreator)void exactly; any
    // throwable from the target, checked or not, leaves through pass unchanged.
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(creator);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  /**
   * Caches InvokeDynamicSupport.bootstrap in cell 1. A lookup failure is converted by failure and
   * cached, and get then throws it into each link method's LinkageError catch, so those sites
   * cache the same error.
   */
  private static MethodHandle bootstrapHandle()
  {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      }
      catch (ReflectiveOperationException e)
      {
        linked = Linkage.keep(1, null, Linkage.failure(e));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle)linked.get();
  }
  
  private static MethodType bootstrapType()
  {
    // Matches a bootstrap that takes a lookup, a name, a call-site type and a target handle and
    // returns a CallSite; findStatic fails if bootstrap has another shape.
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class });
  }
  
  private static MethodType constructorType()
  {
    return MethodType.methodType(Void.TYPE, new Class[] { InputCreator.class });
  }
  
  private static MethodHandle constructorHandle()
  {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try
      {
        // findSpecial with InputCreator as the caller binds the private helper without virtual
        // dispatch. The resulting handle type is (InputCreator)void, with the receiver placed in
        // front of noArgsType.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(InputCreator.class, "$$robo$$com_android_internal_telephony_cat_Input_1$__constructor__", noArgsType(), InputCreator.class), null);
      }
      catch (ReflectiveOperationException e)
      {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle)linked.get();
  }
  
  private static MethodType noArgsType()
  {
    return MethodType.methodType(Void.TYPE, new Class[0]);
  }
  
  private static Input linkCreateFromParcel(InputCreator creator, Parcel in)
  {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle()), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(3, null, error);
      }
    }
    try
    {
      // The (Input) cast is part of the exact signature that invokeExact checks; without it the
      // call would be typed as returning Object and fail with WrongMethodTypeException.
      return (Input)((CallSite)linked.get()).getTarget().invokeExact(creator, in);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodType createFromParcelSiteType()
  {
    // The helper's type with the receiver first, (InputCreator,Parcel)Input; site compares this
    // against the target's type.
    return MethodType.methodType(Input.class, new Class[] { InputCreator.class, Parcel.class });
  }
  
  private static java.lang.invoke.MethodHandle createFromParcelHandle()
  {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(InputCreator.class, "$$robo$$com_android_internal_telephony_cat_Input_1$createFromParcel", createFromParcelType(), InputCreator.class), null);
      }
      catch (ReflectiveOperationException e)
      {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle)linked.get();
  }
  
  private static MethodType createFromParcelType()
  {
    return MethodType.methodType(Input.class, new Class[] { Parcel.class });
  }
  
  /**
   * Same pattern on cells 5 and 6; size passes straight through, so a negative length raises
   * NegativeArraySizeException from the array creation.
   */
  private static Input[] linkNewArray(InputCreator creator, int size)
  {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle()), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(5, null, error);
      }
    }
    try
    {
      // For size 3 the target is called as (creator, 3), and if it runs the helper it yields new
      // Input[3]. The int stays unboxed so the call matches (InputCreator,int)Input[].
      return (Input[])((CallSite)linked.get()).getTarget().invokeExact(creator, size);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodType newArraySiteType()
  {
    return MethodType.methodType(Input[].class, new Class[] { InputCreator.class, Integer.TYPE });
  }
  
  private static java.lang.invoke.MethodHandle newArrayHandle()
  {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(InputCreator.class, "$$robo$$com_android_internal_telephony_cat_Input_1$newArray", newArrayType(), InputCreator.class), null);
      }
      catch (ReflectiveOperationException e)
      {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle)linked.get();
  }
  
  private static MethodType newArrayType()
  {
    return MethodType.methodType(Input[].class, new Class[] { Integer.TYPE });
  }
  
  /**
   * Links cell 7 with bootstrapInit instead of bootstrap. That bootstrap takes only a lookup, a
   * name and a type, so no helper handle is passed, and the site's target maps the creator to its
   * data object.
   */
  private static Object linkInitializing(InputCreator creator)
  {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(7, Linkage.site(initializingHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(7, null, error);
      }
    }
    try
    {
      // Reached from the constructor via $$robo$init, so a LinkageError cached here makes every
      // new InputCreator fail before its constructor site runs.
      return (Object)((CallSite)linked.get()).getTarget().invokeExact(creator);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static java.lang.invoke.MethodHandle initializingHandle()
  {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      }
      catch (ReflectiveOperationException e)
      {
        linked = Linkage.keep(8, null, Linkage.failure(e));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle)linked.get();
  }
  
  private static MethodType bootstrapInitType()
  {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }
  
  private static MethodType initializingType()
  {
    return MethodType.methodType(Object.class, new Class[] { InputCreator.class });
  }
  
  /**
   * Each cell holds either a linked value or the LinkageError that linking raised, and it keeps
   * that outcome once filled, because cells are only written from null.
   */
  private static final class Linkage
  {
    /**
     * Slots: call sites for the constructor, createFromParcel and newArray at 0, 3 and 5; the
     * initializing site at 7; their helper handles at 2, 4 and 6; and the two bootstrap handles at
     * 1 and 8.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;
    
    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    static Linkage keep(int cell, Object value, LinkageError error)
    {
      // compareAndSet lets only the first thread publish. A thread that lost the race drops its
      // own result and returns the winner's, so all callers share one entry per slot.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    
    Object get()
    {
      // A cached failure is thrown again as the same error instance on every call.
      if (error != null) {
        throw error;
      }
      return value;
    }
    
    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      Object made;
      try {
        made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the requested call-site type, because the arguments run lookup, name,
        // type and then an optional handle; a site whose target has any other type is rejected.
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable thrown)
      {
        // ClassCastException and WrongMethodTypeException from the checks above are
        // RuntimeExceptions, so they land here and become a BootstrapMethodError, which callers
        // catch and cache as a LinkageError; other Errors pass through uncached.
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      Object made;
      try {
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        made = bootstrap.invokeWithArguments(arguments);
        Class<?> type = (Class<?>)arguments[2];
        return MethodHandles.identity(type).invoke(made);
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
    
    /**
     * A LinkageError cause is returned as it is. Otherwise NoSuchMethodException maps to
     * NoSuchMethodError, IllegalAccessException to IllegalAccessError, NoSuchFieldException to
     * NoSuchFieldError, and anything else to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException thrown)
    {
      if ((thrown.getCause() instanceof LinkageError)) {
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
      // The cause is the exception's own cause when present, else the exception itself; a missing
      // helper, for example, gives a NoSuchMethodError caused by the NoSuchMethodException with no
      // cause of its own.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
    
    // Rethrows any throwable unchecked
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
      throws T
    {
      // The cast to T is unchecked and erased, so the throwable leaves as it is. The declared
      // RuntimeException return lets callers write throw Linkage.pass(...) so their catch blocks
      // end in a throw statement.
      throw (T)thrown;
    }
  }
}
