/*
 * Click listener that, on each click, reads the mMenu field of the IconMenuView it holds and calls
 * changeMenuMode on it, with each public entry point sent through a lazily bootstrapped call site.
 * Constructing with a view first runs $$robo$init, which fills __robo_data__ from the
 * "initializing" site, and then links the "__constructor__" site, passing it a handle to the
 * private body that stores the view in outer. onClick likewise goes through the "onClick" site,
 * whose bootstrap receives a handle to the private click body. Resolved sites and handles sit in
 * the nested Linkage slots, which all instances share and which are filled on first use.
 */
package com.android.internal.view.menu;

import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class IconMenuViewClosure implements View.OnClickListener, ShadowedObject {
/**
 * __robo_data__ holds whatever the initializing call site returned for this instance;
 * $$robo$getData exposes it through ShadowedObject.
 */
public Object __robo_data__;public Object $$robo$getData() { return __robo_data__;  }
/**
 * The no-argument constructor only initializes __robo_data__ and never links __constructor__, so
 * outer stays null.
 */
public IconMenuViewClosure() { $$robo$init(); }
/**
 * $$robo$init runs before linkConstructor, so the constructor call site always receives a receiver
 * whose __robo_data__ is already set.
 */
public IconMenuViewClosure(IconMenuView view) {
  $$robo$init();
  linkConstructor(this, view);
}
        /**
         * The view whose menu a click toggles; within this class it is assigned only by the
         * private constructor body.
         */
        IconMenuView outer;
        private void __constructor__(IconMenuView view) {
                $$robo$$com_android_internal_view_menu_IconMenuView_1$__constructor__(view);
        }
        @Override
        public void onClick(View view) {
              linkOnClick(this, view);
        }
/**
 * Private body that the __constructor__ call site is given as its original handle; it only stores
 * the view.
 */
private void $$robo$$com_android_internal_view_menu_IconMenuView_1$__constructor__(IconMenuView view) {
                this.outer = view;
        }
/**
 * Real click body; a null outer, as after the no-argument constructor, throws RuntimeException
 * caused by NullPointerException; a null mMenu throws NullPointerException.
 */
private final void $$robo$$com_android_internal_view_menu_IconMenuView_1$onClick(View view) {
              org.robolectric.util.ReflectionHelpers.<MenuBuilder>getField(this.outer, "mMenu").changeMenuMode();
        }
/**
 * Once __robo_data__ is non-null, a later call skips the call site, so repeated initialization
 * keeps the first value.
 */
protected void $$robo$init() {
  if (__robo_data__ == null) {
    __robo_data__ = linkInitializing(this);
  }
}

/**
 * On first use, resolves slot 5 by calling bootstrapInit with this class's lookup, the name
 * "initializing" and type (IconMenuViewClosure)Object, then invokes the site's target on rcvr. A
 * LinkageError while bootstrapping is stored in the slot, so each later call rethrows that same
 * error instead of bootstrapping again.
 */
private static java.lang.Object linkInitializing(com.android.internal.view.menu.IconMenuViewClosure rcvr) {
  AtomicReferenceArray<Linkage> $cells = Linkage.cells;
  Linkage $linkage = $cells.get(5);
  if ($linkage == null) {
    try {
      MethodHandle $bootstrap = bootstrapInitHandle();
      MethodHandles.Lookup $lookup = MethodHandles.lookup();
      String $name = "initializing";
      MethodType $type = initializingType();
      // site rejects a result that is not a CallSite or whose target type differs from $type,
      // which the invokeExact call below depends on.
      Object $site = Linkage.site($bootstrap, $lookup, $name, $type);
      $linkage = Linkage.keep(5, $site, null);
    } catch (java.lang.LinkageError $error) {
      $linkage = Linkage.keep(5, null, $error);
    }
  }
  try {
    MethodHandle $target = ((CallSite) $linkage.get()).getTarget();
    // The Object cast gives the call the symbolic type (IconMenuViewClosure)Object, exactly
    // initializingType, as invokeExact requires.
    return (java.lang.Object) $target.invokeExact(rcvr);
  } catch (Throwable $throwable) {
    // Rethrows whatever the target threw, checked or not, without wrapping it.
    throw Linkage.pass($throwable);
  }
}

/**
 * Finds the static InvokeDynamicSupport.bootstrapInit of type (Lookup, String, MethodType)CallSite
 * and caches it in slot 6; a missing or inaccessible method is turned by failure into a
 * LinkageError that is stored and thrown from get.
 */
private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
  AtomicReferenceArray<Linkage> $cells = Linkage.cells;
  Linkage $linkage = $cells.get(6);
  if ($linkage == null) {
    try {
      java.lang.Class<?> $recv = InvokeDynamicSupport.class;
      java.lang.String $name = "bootstrapInit";
      java.lang.invoke.MethodType $type = bootstrapInitType();
      $linkage = Linkage.keep(
          6,
          java.lang.invoke.MethodHandles.lookup().findStatic($recv, $name, $type),
          null);
    } catch (java.lang.ReflectiveOperationException $e) {
      $linkage = Linkage.keep(6, null, Linkage.failure($e));
    } catch (java.lang.LinkageError $e) {
      $linkage = Linkage.keep(6, null, $e);
    }
  }
  return (java.lang.invoke.MethodHandle) $linkage.get();
}

private static java.lang.invoke.MethodType bootstrapInitType() {
  java.lang.invoke.MethodType $type = java.lang.invoke.MethodType.methodType(
      java.lang.invoke.CallSite.class,
      new java.lang.Class<?>[] {
          java.lang.invoke.MethodHandles.Lookup.class,
          java.lang.String.class,
          java.lang.invoke.MethodType.class,  });
  return $type;
}

private static java.lang.invoke.MethodType initializingType() {
  java.lang.invoke.MethodType $type = java.lang.invoke.MethodType.methodType(
      java.lang.Object.class,
      new java.lang.Class<?>[] { com.android.internal.view.menu.IconMenuViewClosure.class,  });
  return $type;
}

/**
 * Slot 0 holds the __constructor__ site, built by bootstrap with the private constructor body as
 * its extra argument; its type (IconMenuViewClosure, IconMenuView)void is the receiver followed by
 * the constructor's parameter.
 */
private static void linkConstructor(com.android.internal.view.menu.IconMenuViewClosure rcvr, com.android.internal.view.menu.IconMenuView view) {
  AtomicReferenceArray<Linkage> $cells = Linkage.cells;
  Linkage $linkage = $cells.get(0);
  if ($linkage == null) {
    try {
      MethodHandle $bootstrap = bootstrapHandle();
      MethodHandles.Lookup $lookup = MethodHandles.lookup();
      String $name = "__constructor__";
      MethodType $type = constructorType();
      MethodHandle $original = constructorHandle();
      Object $site = Linkage.site($bootstrap, $lookup, $name, $type, $original);
      $linkage = Linkage.keep(0, $site, null);
    } catch (java.lang.LinkageError $error) {
      $linkage = Linkage.keep(0, null, $error);
    }
  }
  try {
    MethodHandle $target = ((CallSite) $linkage.get()).getTarget();
    $target.invokeExact(rcvr, view);
  } catch (Throwable $throwable) {
    throw Linkage.pass($throwable);
  }
}

/**
 * Slot 1 caches InvokeDynamicSupport.bootstrap, which differs from bootstrapInit by a trailing
 * MethodHandle parameter; linkConstructor and linkOnClick share it.
 */
private static java.lang.invoke.MethodHandle bootstrapHandle() {
  AtomicReferenceArray<Linkage> $cells = Linkage.cells;
  Linkage $linkage = $cells.get(1);
  if ($linkage == null) {
    try {
      java.lang.Class<?> $recv = InvokeDynamicSupport.class;
      java.lang.String $name = "bootstrap";
      java.lang.invoke.MethodType $type = bootstrapType();
      $linkage = Linkage.keep(
          1,
          java.lang.invoke.MethodHandles.lookup().findStatic($recv, $name, $type),
          null);
    } catch (java.lang.ReflectiveOperationException $e) {
      $linkage = Linkage.keep(1, null, Linkage.failure($e));
    } catch (java.lang.LinkageError $e) {
      $linkage = Linkage.keep(1, null, $e);
    }
  }
  return (java.lang.invoke.MethodHandle) $linkage.get();
}

private static java.lang.invoke.MethodType bootstrapType() {
  java.lang.invoke.MethodType $type = java.lang.invoke.MethodType.methodType(
      java.lang.invoke.CallSite.class,
      new java.lang.Class<?>[] {
          java.lang.invoke.MethodHandles.Lookup.class,
          java.lang.String.class,
          java.lang.invoke.MethodType.class,
          java.lang.invoke.MethodHandle.class,  });
  return $type;
}

private static java.lang.invoke.MethodType constructorType() {
  java.lang.invoke.MethodType $type = java.lang.invoke.MethodType.methodType(
      void.class,
      new java.lang.Class<?>[] {
          com.android.internal.view.menu.IconMenuViewClosure.class,
          com.android.internal.view.menu.IconMenuView.class,  });
  return $type;
}

/**
 * findSpecial with this class as special caller gives a direct, non-virtual handle to the private
 * body and prepends the receiver, so (IconMenuView)void becomes (IconMenuViewClosure,
 * IconMenuView)void, the same shape as constructorType; the result is cached in slot 2.
 */
private static java.lang.invoke.MethodHandle constructorHandle() {
  AtomicReferenceArray<Linkage> $cells = Linkage.cells;
  Linkage $linkage = $cells.get(2);
  if ($linkage == null) {
    try {
      MethodHandles.Lookup $lookup = MethodHandles.lookup();
      Class $load = com.android.internal.view.menu.IconMenuViewClosure.class;
      String $name = "$$robo$$com_android_internal_view_menu_IconMenuView_1$__constructor__";
      MethodType $type = constructorSpecialType();
      MethodHandle $special = $lookup.findSpecial($load, $name, $type, com.android.internal.view.menu.IconMenuViewClosure.class);
      $linkage = Linkage.keep(2, $special, null);
    } catch (java.lang.ReflectiveOperationException $e) {
      $linkage = Linkage.keep(2, null, Linkage.failure($e));
    } catch (java.lang.LinkageError $e) {
      $linkage = Linkage.keep(2, null, $e);
    }
  }
  return (java.lang.invoke.MethodHandle) $linkage.get();
}

private static java.lang.invoke.MethodType constructorSpecialType() {
  java.lang.invoke.MethodType $type = java.lang.invoke.MethodType.methodType(
      void.class,
      new java.lang.Class<?>[] { com.android.internal.view.menu.IconMenuView.class,  });
  return $type;
}

/**
 * Same pattern as linkConstructor using slots 3 and 4; after the first click only getTarget is
 * called, so the current target of the cached site is what runs.
 */
private static void linkOnClick(com.android.internal.view.menu.IconMenuViewClosure rcvr, android.view.View view) {
  AtomicReferenceArray<Linkage> $cells = Linkage.cells;
  Linkage $linkage = $cells.get(3);
  if ($linkage == null) {
    try {
      MethodHandle $bootstrap = bootstrapHandle();
      MethodHandles.Lookup $lookup = MethodHandles.lookup();
      String $name = "onClick";
      MethodType $type = onClickType();
      MethodHandle $original = onClickHandle();
      Object $site = Linkage.site($bootstrap, $lookup, $name, $type, $original);
      $linkage = Linkage.keep(3, $site, null);
    } catch (java.lang.LinkageError $error) {
      $linkage = Linkage.keep(3, null, $error);
    }
  }
  try {
    MethodHandle $target = ((CallSite) $linkage.get()).getTarget();
    $target.invokeExact(rcvr, view);
  } catch (Throwable $throwable) {
    throw Linkage.pass($throwable);
  }
}

private static java.lang.invoke.MethodType onClickType() {
  java.lang.invoke.MethodType $type = java.lang.invoke.MethodType.methodType(
      void.class,
      new java.lang.Class<?>[] {
          com.android.internal.view.menu.IconMenuViewClosure.class,
          android.view.View.class,  });
  return $type;
}

/**
 * Slot 4 caches the findSpecial handle to the private click body, type (IconMenuViewClosure,
 * View)void after the receiver is prepended.
 */
private static java.lang.invoke.MethodHandle onClickHandle() {
  AtomicReferenceArray<Linkage> $cells = Linkage.cells;
  Linkage $linkage = $cells.get(4);
  if ($linkage == null) {
    try {
      MethodHandles.Lookup $lookup = MethodHandles.lookup();
      Class $load = com.android.internal.view.menu.IconMenuViewClosure.class;
      String $name = "$$robo$$com_android_internal_view_menu_IconMenuView_1$onClick";
      MethodType $type = onClickSpecialType();
      MethodHandle $special = $lookup.findSpecial($load, $name, $type, com.android.internal.view.menu.IconMenuViewClosure.class);
      $linkage = Linkage.keep(4, $special, null);
    } catch (java.lang.ReflectiveOperationException $e) {
      $linkage = Linkage.keep(4, null, Linkage.failure($e));
    } catch (java.lang.LinkageError $e) {
      $linkage = Linkage.keep(4, null, $e);
    }
  }
  return (java.lang.invoke.MethodHandle) $linkage.get();
}

private static java.lang.invoke.MethodType onClickSpecialType() {
  java.lang.invoke.MethodType $type = java.lang.invoke.MethodType.methodType(
      void.class,
      new java.lang.Class<?>[] { android.view.View.class,  });
  return $type;
}

// Lazily resolved call sites and method handles, one slot each, published once.
private static final class Linkage {
  /**
   * Seven slots, indexed 0 to 6 by the methods above; a filled slot holds either a resolved value
   * or the error that resolving it raised.
   */
  static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
  final java.lang.Object value;
  final java.lang.LinkageError error;

  Linkage(java.lang.Object value, java.lang.LinkageError error) {
    this.value = value;
    this.error = error;
  }

  /**
   * compareAndSet admits only the first candidate into an empty slot; a thread that lost the race
   * gets the winner's entry back, so every caller ends up with one result per slot.
   */
  static Linkage keep(int slot, java.lang.Object value, java.lang.LinkageError error) {
    Linkage candidate = new Linkage(value, error);
    cells.compareAndSet(slot, null, candidate);
    return cells.get(slot);
  }

  /**
   * A failed resolution is replayed: the same LinkageError instance is thrown on each use of the
   * slot.
   */
  java.lang.Object get() {
    if (error != null) {
      throw error;
    }
    return value;
  }

  /**
   * args is (Lookup, name, MethodType[, original handle]), so args[2] is the expected type. Errors
   * pass through unchanged; any other throwable, including the ClassCastException and
   * WrongMethodTypeException thrown here, becomes a BootstrapMethodError, which is a LinkageError
   * and so gets stored by the callers.
   */
  static java.lang.Object site(
      java.lang.invoke.MethodHandle bootstrap,
      java.lang.Object... args) {
    try {
      java.lang.Object site = bootstrap.invokeWithArguments(args);
      if (!(site instanceof java.lang.invoke.CallSite)) {
        throw new java.lang.ClassCastException();
      }
      if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
        throw new java.lang.invoke.WrongMethodTypeException();
      }
      return site;
    } catch (java.lang.Error error) {
      throw error;
    } catch (java.lang.Throwable throwable) {
      throw new java.lang.BootstrapMethodError(throwable);
    }
  }

  /**
   * Requires a bootstrap taking at least two parameters with Lookup first, invokes it, then passes
   * the result through identity of the Class in args[2], which casts or unboxes it to that type;
   * failures are wrapped as in site.
   */
  static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap,
      java.lang.Object... args) {
    try {
      if (bootstrap.type().parameterCount() < 2
          || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
        throw new java.lang.BootstrapMethodError();
      }
      java.lang.Object constant = bootstrap.invokeWithArguments(args);
      java.lang.Class<?> type = (java.lang.Class<?>) args[2];
      return java.lang.invoke.MethodHandles.identity(type).invoke(constant);
    } catch (java.lang.Error error) {
      throw error;
    } catch (java.lang.Throwable throwable) {
      throw new java.lang.BootstrapMethodError(throwable);
    }
  }

  /**
   * Maps a reflective failure to the matching LinkageError: a NoSuchMethodException with no cause
   * becomes a NoSuchMethodError with its message and itself as cause; unlisted kinds become
   * IncompatibleClassChangeError, and a cause that is already a LinkageError is returned as is.
   */
  static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
    if (e.getCause() instanceof java.lang.LinkageError) {
      return (java.lang.LinkageError) e.getCause();
    }
    java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(e.getMessage());
    if (e instanceof java.lang.IllegalAccessException) {
      error = new java.lang.IllegalAccessError(e.getMessage());
    }
    if (e instanceof java.lang.NoSuchMethodException) {
      error = new java.lang.NoSuchMethodError(e.getMessage());
    }
    if (e instanceof java.lang.NoSuchFieldException) {
      error = new java.lang.NoSuchFieldError(e.getMessage());
    }
    error.initCause(e.getCause() == null ? e : e.getCause());
    return error;
  }

  // Rethrows any throwable without declaring it.
  static <T extends java.lang.Throwable>
  java.lang.RuntimeException pass(java.lang.Throwable throwable) throws T {
    // The cast to T is erased, so the original throwable leaves unchanged; the RuntimeException
    // return type lets callers write throw pass(...) where the compiler needs a throw.
    throw (T) throwable;
  }
}
}
