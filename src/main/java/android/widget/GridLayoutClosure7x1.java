/*
 * Extends GridLayout.Bounds so that, on top of whatever the base class tracks, it keeps the
 * largest begin+end sum seen since the last reset, reports a size no smaller than that sum, and
 * clamps alignment offsets to zero or more. None of the overriding entry points does its work
 * directly: each forwards to a static helper that links a call site through Robolectric's
 * InvokeDynamicSupport, hands it a handle to the matching private $$robo$$ body, and invokes the
 * site's target. Linked sites, handles and linking errors are cached in one shared 13-slot Linkage
 * array, so each slot is resolved at most once and reused by every instance. Both constructors run
 * $$robo$init before anything else.
 */
package android.widget;

import android.view.View;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class GridLayoutClosure7x1 extends GridLayout.Bounds implements ShadowedObject {
  /**
   * Set only by the one-argument constructor's private body; stays null when the no-argument
   * constructor is used.
   */
  GridLayout$7 outer;

  /**
   * Handle target given to the bootstrap for the one-argument constructor; it only stores the
   * outer reference and plays no part in sizing.
   */
  private void $$robo$$android_widget_GridLayout_7_1$__constructor__(GridLayout$7 outer) {
    this.outer = outer;
  }

  /**
   * Clears the base state first, then sets the tracked sum to Integer.MIN_VALUE, so a later
   * size(min) with no include in between falls back to the base size, since max(x, MIN_VALUE) is
   * x.
   */
  private final void $$robo$$android_widget_GridLayout_7_1$reset() {
    super.reset();
    size = Integer.MIN_VALUE;
  }

  /**
   * Worked example: after reset, include(3, 5) raises the tracked sum from MIN_VALUE to 8, and a
   * following include(2, 1) leaves it at 8 because 3 is smaller; the base class sees every pair
   * first. begin + end is plain int addition and wraps on overflow.
   */
  private final void $$robo$$android_widget_GridLayout_7_1$include(int begin, int end) {
    super.include(begin, end);
    size = Math.max(size, begin + end);
  }

  /**
   * Returns the larger of the base size for the given flag and the tracked sum: base 6 with
   * tracked 8 yields 8, base 10 with tracked 8 yields 10.
   */
  private final int $$robo$$android_widget_GridLayout_7_1$size(boolean min) {
    return Math.max(super.size(min), size);
  }

  /**
   * Here size is the parameter, which shadows the field of the same name, so the tracked sum plays
   * no part; a negative base offset is raised to 0, e.g. -4 becomes 0 while 7 stays 7.
   */
  private final int $$robo$$android_widget_GridLayout_7_1$getOffset(GridLayout gridLayout, View view, GridLayout.Alignment alignment, int size, boolean horizontal) {
    return Math.max(0, super.getOffset(gridLayout, view, alignment, size, horizontal));
  }

  /**
   * $$robo$init runs first, so __robo_data__ already holds its value when the linked target
   * receives this instance.
   */
  public GridLayoutClosure7x1(GridLayout$7 outer) {$$robo$init(); invokeConstructor(this, outer);}

  /**
   * Each override passes its arguments unchanged to its static helper; which body actually runs is
   * decided by the call site the bootstrap returns.
   */
  @Override protected void reset() {invokeReset(this);}

  @Override protected void include(int begin, int end) {invokeInclude(this, begin, end);}

  @Override protected int size(boolean min) {return invokeSize(this, min);}

  @Override protected int getOffset(GridLayout gridLayout, View view, GridLayout.Alignment alignment, int size, boolean horizontal) {return invokeGetOffset(this, gridLayout, view, alignment, size, horizontal);}

  /**
   * Largest begin+end since the last reset, or Integer.MIN_VALUE when none; as an int field it is
   * 0 until the first reset.
   */
  private int size;
  /**
   * Leaves outer null and skips the constructor call site; only the per-instance data is set up.
   */
  public GridLayoutClosure7x1() {$$robo$init();}
  /**
   * The null check keeps the first object: repeated calls do not replace it.
   */
  @Override protected void $$robo$init() {if (__robo_data__ == null) {__robo_data__ = invokeInitializing(this);}}
  @Override public Object $$robo$getData() {return __robo_data__;}
  /**
   * Null until $$robo$init has run; afterwards read back through $$robo$getData.
   */
  public Object __robo_data__;

  // Each call goes through a lazily bootstrapped call site cached in Linkage.cells.
  private static void invokeConstructor(GridLayoutClosure7x1 thiz, GridLayout$7 outer) {
    // Slot 0 caches the constructor's call site; an empty slot means it has not been linked yet.
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        // The site arguments are the lookup, the name, the type (GridLayoutClosure7x1,
        // GridLayout$7)void that the returned target must match exactly, and the private body's
        // handle. A LinkageError raised while linking is stored in the slot, so every later
        // construction rethrows that same error instead of linking again.
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      } catch (java.lang.LinkageError e) {linkage = Linkage.keep(0, null, e);}
    }
    // invokeExact demands the exact static signature, which matches constructorType because thiz
    // and outer are declared with those types; any throwable from the target is rethrown unchanged
    // through pass.
    try {
      ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(thiz, outer);
    } catch (Throwable t) {throw Linkage.pass(t);}
  }

  /**
   * Looks up InvokeDynamicSupport.bootstrap once and keeps it in slot 1; all five method call
   * sites share this handle.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        // A reflective failure is turned into the matching LinkageError by failure and cached like
        // a direct LinkageError.
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (java.lang.ReflectiveOperationException e) {linkage = Linkage.keep(1, null, Linkage.failure(e));} catch (java.lang.LinkageError e) {linkage = Linkage.keep(1, null, e);}
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  /**
   * Matches a bootstrap taking a lookup, a name, a method type and one extra MethodHandle and
   * returning a CallSite; the extra handle is the private body each helper passes.
   */
  private static java.lang.invoke.MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[4];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    parameters[3] = java.lang.invoke.MethodHandle.class;
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }

  /**
   * Receiver first, then outer; this equals the type findSpecial gives the body's handle, because
   * findSpecial prepends the caller class to superConstructorType.
   */
  private static java.lang.invoke.MethodType constructorType() {
    Class<?>[] parameters = new Class<?>[2];
    parameters[0] = GridLayoutClosure7x1.class;
    parameters[1] = GridLayout$7.class;
    return java.lang.invoke.MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial with this class as special caller binds the private body directly, without virtual
   * dispatch, and caches it in slot 2.
   */
  private static java.lang.invoke.MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(GridLayoutClosure7x1.class, "$$robo$$android_widget_GridLayout_7_1$__constructor__", superConstructorType(), GridLayoutClosure7x1.class), null);
      } catch (java.lang.ReflectiveOperationException e) {linkage = Linkage.keep(2, null, Linkage.failure(e));} catch (java.lang.LinkageError e) {linkage = Linkage.keep(2, null, e);}
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  /**
   * Signature of the private body without its receiver, as findSpecial expects.
   */
  private static java.lang.invoke.MethodType superConstructorType() {
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = GridLayout$7.class;
    return java.lang.invoke.MethodType.methodType(void.class, parameters);
  }

  /**
   * Same pattern as invokeConstructor, with slot 3 for the site and slot 4 for the body handle.
   */
  private static void invokeReset(GridLayoutClosure7x1 thiz) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "reset", resetType(), resetHandle()), null);
      } catch (java.lang.LinkageError e) {linkage = Linkage.keep(3, null, e);}
    }
    try {
      ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(thiz);
    } catch (Throwable t) {throw Linkage.pass(t);}
  }

  private static java.lang.invoke.MethodType resetType() {
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = GridLayoutClosure7x1.class;
    return java.lang.invoke.MethodType.methodType(void.class, parameters);
  }

  private static java.lang.invoke.MethodHandle resetHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(GridLayoutClosure7x1.class, "$$robo$$android_widget_GridLayout_7_1$reset", superResetType(), GridLayoutClosure7x1.class), null);
      } catch (java.lang.ReflectiveOperationException e) {linkage = Linkage.keep(4, null, Linkage.failure(e));} catch (java.lang.LinkageError e) {linkage = Linkage.keep(4, null, e);}
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  /**
   * No parameters: findSpecial adds the receiver, giving resetType.
   */
  private static java.lang.invoke.MethodType superResetType() {
    Class<?>[] parameters = new Class<?>[0];
    return java.lang.invoke.MethodType.methodType(void.class, parameters);
  }

  /**
   * Slot 5 caches the site and slot 6 the body handle; begin and end pass through unchanged.
   */
  private static void invokeInclude(GridLayoutClosure7x1 thiz, int begin, int end) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "include", includeType(), includeHandle()), null);
      } catch (java.lang.LinkageError e) {linkage = Linkage.keep(5, null, e);}
    }
    try {
      ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(thiz, begin, end);
    } catch (Throwable t) {throw Linkage.pass(t);}
  }

  private static java.lang.invoke.MethodType includeType() {
    Class<?>[] parameters = new Class<?>[3];
    parameters[0] = GridLayoutClosure7x1.class;
    parameters[1] = int.class;
    parameters[2] = int.class;
    return java.lang.invoke.MethodType.methodType(void.class, parameters);
  }

  private static java.lang.invoke.MethodHandle includeHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(GridLayoutClosure7x1.class, "$$robo$$android_widget_GridLayout_7_1$include", superIncludeType(), GridLayoutClosure7x1.class), null);
      } catch (java.lang.ReflectiveOperationException e) {linkage = Linkage.keep(6, null, Linkage.failure(e));} catch (java.lang.LinkageError e) {linkage = Linkage.keep(6, null, e);}
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  private static java.lang.invoke.MethodType superIncludeType() {
    Class<?>[] parameters = new Class<?>[2];
    parameters[0] = int.class;
    parameters[1] = int.class;
    return java.lang.invoke.MethodType.methodType(void.class, parameters);
  }

  /**
   * Slot 7 caches the site and slot 8 the body handle.
   */
  private static int invokeSize(GridLayoutClosure7x1 thiz, boolean min) {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "size", sizeType(), sizeHandle()), null);
      } catch (java.lang.LinkageError e) {linkage = Linkage.keep(7, null, e);}
    }
    try {
      // The (int) cast sets the return type invokeExact matches against the target's
      // (GridLayoutClosure7x1, boolean)int type.
      return (int) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(thiz, min);
    } catch (Throwable t) {throw Linkage.pass(t);}
  }

  private static java.lang.invoke.MethodType sizeType() {
    Class<?>[] parameters = new Class<?>[2];
    parameters[0] = GridLayoutClosure7x1.class;
    parameters[1] = boolean.class;
    return java.lang.invoke.MethodType.methodType(int.class, parameters);
  }

  private static java.lang.invoke.MethodHandle sizeHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(8, MethodHandles.lookup().findSpecial(GridLayoutClosure7x1.class, "$$robo$$android_widget_GridLayout_7_1$size", superSizeType(), GridLayoutClosure7x1.class), null);
      } catch (java.lang.ReflectiveOperationException e) {linkage = Linkage.keep(8, null, Linkage.failure(e));} catch (java.lang.LinkageError e) {linkage = Linkage.keep(8, null, e);}
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  private static java.lang.invoke.MethodType superSizeType() {
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = boolean.class;
    return java.lang.invoke.MethodType.methodType(int.class, parameters);
  }

  /**
   * Slot 9 caches the site and slot 10 the body handle; the six arguments keep their declared
   * order.
   */
  private static int invokeGetOffset(GridLayoutClosure7x1 thiz, GridLayout gridLayout, View view, GridLayout.Alignment alignment, int size, boolean horizontal) {
    Linkage linkage = Linkage.cells.get(9);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getOffset", getOffsetType(), getOffsetHandle()), null);
      } catch (java.lang.LinkageError e) {linkage = Linkage.keep(9, null, e);}
    }
    try {
      return (int) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(thiz, gridLayout, view, alignment, size, horizontal);
    } catch (Throwable t) {throw Linkage.pass(t);}
  }

  private static java.lang.invoke.MethodType getOffsetType() {
    Class<?>[] parameters = new Class<?>[6];
    parameters[0] = GridLayoutClosure7x1.class;
    parameters[1] = GridLayout.class;
    parameters[2] = View.class;
    parameters[3] = GridLayout.Alignment.class;
    parameters[4] = int.class;
    parameters[5] = boolean.class;
    return java.lang.invoke.MethodType.methodType(int.class, parameters);
  }

  private static java.lang.invoke.MethodHandle getOffsetHandle() {
    Linkage linkage = Linkage.cells.get(10);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(10, MethodHandles.lookup().findSpecial(GridLayoutClosure7x1.class, "$$robo$$android_widget_GridLayout_7_1$getOffset", superGetOffsetType(), GridLayoutClosure7x1.class), null);
      } catch (java.lang.ReflectiveOperationException e) {linkage = Linkage.keep(10, null, Linkage.failure(e));} catch (java.lang.LinkageError e) {linkage = Linkage.keep(10, null, e);}
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  private static java.lang.invoke.MethodType superGetOffsetType() {
    Class<?>[] parameters = new Class<?>[5];
    parameters[0] = GridLayout.class;
    parameters[1] = View.class;
    parameters[2] = GridLayout.Alignment.class;
    parameters[3] = int.class;
    parameters[4] = boolean.class;
    return java.lang.invoke.MethodType.methodType(int.class, parameters);
  }

  /**
   * Unlike the method helpers, this site is linked through bootstrapInit with only lookup, name
   * and type, so no body handle is passed; slot 11 holds the site and slot 12 the bootstrap
   * handle. The result becomes __robo_data__.
   */
  private static Object invokeInitializing(GridLayoutClosure7x1 thiz) {
    Linkage linkage = Linkage.cells.get(11);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(11, Linkage.site(initializingHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch (java.lang.LinkageError e) {linkage = Linkage.keep(11, null, e);}
    }
    try {
      return (Object) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(thiz);
    } catch (Throwable t) {throw Linkage.pass(t);}
  }

  private static java.lang.invoke.MethodHandle initializingHandle() {
    Linkage linkage = Linkage.cells.get(12);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(12, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (java.lang.ReflectiveOperationException e) {linkage = Linkage.keep(12, null, Linkage.failure(e));} catch (java.lang.LinkageError e) {linkage = Linkage.keep(12, null, e);}
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  /**
   * Three parameters, matching the three arguments invokeInitializing passes.
   */
  private static java.lang.invoke.MethodType bootstrapInitType() {
    Class<?>[] parameters = new Class<?>[3];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }

  private static java.lang.invoke.MethodType initializingType() {
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = GridLayoutClosure7x1.class;
    return java.lang.invoke.MethodType.methodType(Object.class, parameters);
  }

  // Holds either a linked value or the error from linking it; the first result stored per cell wins.
  private static final class Linkage {
    /**
     * Thirteen slots, indices 0 to 12, one per cached site or handle above; a new site needs a new
     * index and a larger array.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
        new java.util.concurrent.atomic.AtomicReferenceArray<>(13);

    /**
     * Exactly one of value and error is set by the callers: a failed link stores a null value with
     * its error.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet only fills an empty slot, so when two threads link the same slot at once both
     * get back the first Linkage stored and the later one is dropped; that is why the slot is read
     * again instead of returning the new object.
     */
    static Linkage keep(int location, Object value, LinkageError error) {
      cells.compareAndSet(location, null, new Linkage(value, error));
      return cells.get(location);
    }

    /**
     * Rethrows the cached error on each call, so a failed link fails the same way every time.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[2] is the method type each caller passes, so the site's target must have exactly
     * that type, e.g. (GridLayoutClosure7x1, boolean)int for size.
     */
    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
      try {
        Object site = bootstrap.invokeWithArguments(arguments);
        if (!(site instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(arguments[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return site;
      } catch (Error error) {
        // Errors, LinkageErrors included, pass through as they are.
        throw error;
      } catch (Throwable thrown) {
        // Any other throwable, including the ClassCastException or WrongMethodTypeException above,
        // is wrapped in BootstrapMethodError, a LinkageError, so the helpers can cache it.
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Prefers an existing LinkageError cause; otherwise picks the error class by exception type,
     * falling back to IncompatibleClassChangeError. E.g. a NoSuchMethodException from findSpecial
     * with no cause becomes a NoSuchMethodError whose cause is that exception.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        error = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(exception.getMessage());
      }
      // The cause is the exception's own cause when present, else the exception itself.
      error.initCause(
          exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The cast to T is unchecked and erased, so the original throwable escapes unchanged;
      // callers write throw Linkage.pass(t) only so the statement ends in a throw for Java's flow
      // checks, since pass never returns.
      throw (T) thrown;
    }
  }

}
