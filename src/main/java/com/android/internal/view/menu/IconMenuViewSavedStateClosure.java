/*
 * Parcelable creator for IconMenuView's SavedState that builds instances and arrays by reflection:
 * createFromParcel loads com.android.internal.view.menu.IconMenuView$SavedState through this
 * class's loader and calls its Parcel constructor, and newArray makes an array of that class. The
 * constructor, createFromParcel and newArray each go through a call site from
 * InvokeDynamicSupport.bootstrap, which is given a findSpecial handle to the matching private
 * body. Before that, $$robo$init fills __robo_data__ from a site made by bootstrapInit. The nested
 * Linkage keeps nine slots of lazily resolved sites and handles, published once and shared by all
 * instances.
 */
package com.android.internal.view.menu;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Error Prone's DoNotMock makes its checks flag mocks of this type, with the given message.
 */
@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.") 
public class IconMenuViewSavedStateClosure implements Parcelable.Creator<android.view.View.BaseSavedState>, ShadowedObject {
/**
 * __robo_data__ holds what the initializing call site returned for this creator; $$robo$getData
 * exposes it through ShadowedObject.
 */
public Object __robo_data__;public Object $$robo$getData() { return __robo_data__;  }
/**
 * Initializes __robo_data__ before linking the constructor site, so that site always receives a
 * receiver whose __robo_data__ is set.
 */
public IconMenuViewSavedStateClosure() {
  $$robo$init();
  linkConstructor(this);
}
        private void __constructor__() {
            $$robo$$com_android_internal_view_menu_IconMenuView_SavedState_1$__constructor__();
        }
        @Override
        public android.view.View.BaseSavedState createFromParcel(Parcel parcel) {
            // Hands this creator and the parcel to the createFromParcel call site in slot 3.
            return linkCreateFromParcel(this, parcel);
        }
        @Override
        public android.view.View.BaseSavedState[] newArray(int size) {
            // Hands this creator and size to the newArray call site in slot 5.
            return linkNewArray(this, size);
        }
/**
 * Empty body given to the constructor call site as its original handle.
 */
private void $$robo$$com_android_internal_view_menu_IconMenuView_SavedState_1$__constructor__() {
        }
/**
 * Loads the SavedState nested class by binary name with this class's loader and calls its (Parcel)
 * constructor through ReflectionHelpers; the cast to BaseSavedState throws ClassCastException if
 * the created object is not one.
 */
private final android.view.View.BaseSavedState $$robo$$com_android_internal_view_menu_IconMenuView_SavedState_1$createFromParcel(Parcel in) {
            return (android.view.View.BaseSavedState) org.robolectric.util.ReflectionHelpers.callConstructor(org.robolectric.util.ReflectionHelpers.loadClass(IconMenuViewSavedStateClosure.class.getClassLoader(), "com.android.internal.view.menu.IconMenuView$SavedState"), org.robolectric.util.ReflectionHelpers.ClassParameter.from(Parcel.class, in));
        }
/**
 * Creates an array whose component class is the loaded SavedState, so size 3 gives a length-3
 * array of nulls viewed as BaseSavedState[]; a negative size makes Array.newInstance throw
 * NegativeArraySizeException.
 */
private final android.view.View.BaseSavedState[] $$robo$$com_android_internal_view_menu_IconMenuView_SavedState_1$newArray(int size) {
            return (android.view.View.BaseSavedState[]) java.lang.reflect.Array.newInstance(org.robolectric.util.ReflectionHelpers.loadClass(IconMenuViewSavedStateClosure.class.getClassLoader(), "com.android.internal.view.menu.IconMenuView$SavedState"), size);
        }
/**
 * A later call on an instance whose __robo_data__ is already set leaves the value unchanged and
 * skips the call site.
 */
protected void $$robo$init() {
  if (__robo_data__ == null) {
    __robo_data__ = linkInitializing(this);
  }
}

/**
 * Resolves slot 7 on first use through bootstrapInit (slot 8) with the name "initializing", then
 * invokes the target on rcvr; a LinkageError raised during bootstrap is kept in the slot and
 * rethrown on every later call.
 */
private static java.lang.Object linkInitializing(
    com.android.internal.view.menu.IconMenuViewSavedStateClosure rcvr) {
  AtomicReferenceArray<Linkage> $cells = Linkage.cells;
  Linkage $linkage = $cells.get(7);
  if ($linkage == null) {
    try {
      MethodHandle $bootstrap = bootstrapInitHandle();
      MethodHandles.Lookup $lookup = MethodHandles.lookup();
      String $name = "initializing";
      MethodType $type = initializingType();
      Object $site = Linkage.site($bootstrap, $lookup, $name, $type);
      $linkage = Linkage.keep(7, $site, null);
    } catch (java.lang.LinkageError $error) {
      $linkage = Linkage.keep(7, null, $error);
    }
  }
  try {
    MethodHandle $target = ((CallSite) $linkage.get()).getTarget();
    // The Object cast keeps the call's symbolic type equal to initializingType, as invokeExact
    // demands.
    return (java.lang.Object) $target.invokeExact(rcvr);
  } catch (Throwable $throwable) {
    throw Linkage.pass($throwable);
  }
}

/**
 * Finds InvokeDynamicSupport.bootstrapInit of type (Lookup, String, MethodType)CallSite and caches
 * it in slot 8, storing a converted LinkageError if the lookup fails.
 */
private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
  AtomicReferenceArray<Linkage> $cells = Linkage.cells;
  Linkage $linkage = $cells.get(8);
  if ($linkage == null) {
    try {
      java.lang.Class<?> $recv = InvokeDynamicSupport.class;
      java.lang.String $name = "bootstrapInit";
      java.lang.invoke.MethodType $type = bootstrapInitType();
      $linkage = Linkage.keep(
          8,
          java.lang.invoke.MethodHandles.lookup().findStatic($recv, $name, $type),
          null);
    } catch (java.lang.ReflectiveOperationException $e) {
      $linkage = Linkage.keep(8, null, Linkage.failure($e));
    } catch (java.lang.LinkageError $e) {
      $linkage = Linkage.keep(8, null, $e);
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

/**
 * The receiver alone: (IconMenuViewSavedStateClosure)Object.
 */
private static java.lang.invoke.MethodType initializingType() {
  java.lang.invoke.MethodType $type = java.lang.invoke.MethodType.methodType(
      java.lang.Object.class,
      new java.lang.Class<?>[] {
          com.android.internal.view.menu.IconMenuViewSavedStateClosure.class,  });
  return $type;
}

/**
 * Slot 0 holds the __constructor__ site; its type (IconMenuViewSavedStateClosure)void is just the
 * receiver because the private constructor body takes no arguments.
 */
private static void linkConstructor(
    com.android.internal.view.menu.IconMenuViewSavedStateClosure rcvr) {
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
    $target.invokeExact(rcvr);
  } catch (Throwable $throwable) {
    throw Linkage.pass($throwable);
  }
}

/**
 * Slot 1 caches InvokeDynamicSupport.bootstrap, the variant with a trailing MethodHandle; the
 * constructor, createFromParcel and newArray sites all use it.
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
          com.android.internal.view.menu.IconMenuViewSavedStateClosure.class,  });
  return $type;
}

/**
 * findSpecial turns the private body of type ()void into a direct handle of type
 * (IconMenuViewSavedStateClosure)void, matching constructorType; the result, or its converted
 * failure, goes into slot 2.
 */
private static java.lang.invoke.MethodHandle constructorHandle() {
  AtomicReferenceArray<Linkage> $cells = Linkage.cells;
  Linkage $linkage = $cells.get(2);
  if ($linkage == null) {
    try {
      MethodHandles.Lookup $lookup = MethodHandles.lookup();
      Class $load = 
          com.android.internal.view.menu.IconMenuViewSavedStateClosure.class;
      String $name =
          "$$robo$$com_android_internal_view_menu_IconMenuView_SavedState_1$__constructor__";
      MethodType $type = constructorSpecialType();
      MethodHandle $special = $lookup.findSpecial(
          $load, $name, $type, 
          com.android.internal.view.menu.IconMenuViewSavedStateClosure.class);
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
      new java.lang.Class<?>[] {  });
  return $type;
}

/**
 * Uses slot 3 for the site and slot 4 for the private body's handle; once slot 3 is filled, each
 * call only fetches the site's current target and invokes it.
 */
private static android.view.View.BaseSavedState linkCreateFromParcel(
    com.android.internal.view.menu.IconMenuViewSavedStateClosure rcvr,
    android.os.Parcel parcel) {
  AtomicReferenceArray<Linkage> $cells = Linkage.cells;
  Linkage $linkage = $cells.get(3);
  if ($linkage == null) {
    try {
      MethodHandle $bootstrap = bootstrapHandle();
      MethodHandles.Lookup $lookup = MethodHandles.lookup();
      String $name = "createFromParcel";
      MethodType $type = createFromParcelType();
      MethodHandle $original = createFromParcelHandle();
      Object $site = Linkage.site($bootstrap, $lookup, $name, $type, $original);
      $linkage = Linkage.keep(3, $site, null);
    } catch (java.lang.LinkageError $error) {
      $linkage = Linkage.keep(3, null, $error);
    }
  }
  try {
    MethodHandle $target = ((CallSite) $linkage.get()).getTarget();
    // The BaseSavedState cast must match the return type in createFromParcelType exactly for
    // invokeExact.
    return (android.view.View.BaseSavedState) $target.invokeExact(rcvr, parcel);
  } catch (Throwable $throwable) {
    // Rethrows what the target threw, including checked exceptions, without wrapping.
    throw Linkage.pass($throwable);
  }
}

private static java.lang.invoke.MethodType createFromParcelType() {
  java.lang.invoke.MethodType $type = java.lang.invoke.MethodType.methodType(
      android.view.View.BaseSavedState.class,
      new java.lang.Class<?>[] {
          com.android.internal.view.menu.IconMenuViewSavedStateClosure.class,
          android.os.Parcel.class,  });
  return $type;
}

/**
 * Prepending the receiver turns (Parcel)BaseSavedState into (IconMenuViewSavedStateClosure,
 * Parcel)BaseSavedState, the type createFromParcelType names.
 */
private static java.lang.invoke.MethodHandle createFromParcelHandle() {
  AtomicReferenceArray<Linkage> $cells = Linkage.cells;
  Linkage $linkage = $cells.get(4);
  if ($linkage == null) {
    try {
      MethodHandles.Lookup $lookup = MethodHandles.lookup();
      Class $load = 
          com.android.internal.view.menu.IconMenuViewSavedStateClosure.class;
      String $name =
          "$$robo$$com_android_internal_view_menu_IconMenuView_SavedState_1$createFromParcel";
      MethodType $type = createFromParcelSpecialType();
      MethodHandle $special = $lookup.findSpecial(
          $load, $name, $type, 
          com.android.internal.view.menu.IconMenuViewSavedStateClosure.class);
      $linkage = Linkage.keep(4, $special, null);
    } catch (java.lang.ReflectiveOperationException $e) {
      $linkage = Linkage.keep(4, null, Linkage.failure($e));
    } catch (java.lang.LinkageError $e) {
      $linkage = Linkage.keep(4, null, $e);
    }
  }
  return (java.lang.invoke.MethodHandle) $linkage.get();
}

private static java.lang.invoke.MethodType createFromParcelSpecialType() {
  java.lang.invoke.MethodType $type = java.lang.invoke.MethodType.methodType(
      android.view.View.BaseSavedState.class,
      new java.lang.Class<?>[] { android.os.Parcel.class,  });
  return $type;
}

/**
 * Uses slots 5 and 6 in the same way; size stays a primitive int in newArrayType, so
 * invokeExact(rcvr, size) matches without boxing.
 */
private static android.view.View.BaseSavedState[] linkNewArray(
    com.android.internal.view.menu.IconMenuViewSavedStateClosure rcvr, int size) {
  AtomicReferenceArray<Linkage> $cells = Linkage.cells;
  Linkage $linkage = $cells.get(5);
  if ($linkage == null) {
    try {
      MethodHandle $bootstrap = bootstrapHandle();
      MethodHandles.Lookup $lookup = MethodHandles.lookup();
      String $name = "newArray";
      MethodType $type = newArrayType();
      MethodHandle $original = newArrayHandle();
      Object $site = Linkage.site($bootstrap, $lookup, $name, $type, $original);
      $linkage = Linkage.keep(5, $site, null);
    } catch (java.lang.LinkageError $error) {
      $linkage = Linkage.keep(5, null, $error);
    }
  }
  try {
    MethodHandle $target = ((CallSite) $linkage.get()).getTarget();
    // The array cast fixes the call's return type to BaseSavedState[], exactly as newArrayType
    // declares it.
    return (android.view.View.BaseSavedState[]) $target.invokeExact(rcvr, size);
  } catch (Throwable $throwable) {
    throw Linkage.pass($throwable);
  }
}

private static java.lang.invoke.MethodType newArrayType() {
  java.lang.invoke.MethodType $type = java.lang.invoke.MethodType.methodType(
      android.view.View.BaseSavedState[].class,
      new java.lang.Class<?>[] {
          com.android.internal.view.menu.IconMenuViewSavedStateClosure.class,
          int.class,  });
  return $type;
}

/**
 * Slot 6 caches the handle to the private newArray body, typed (IconMenuViewSavedStateClosure,
 * int)BaseSavedState[] after the receiver is prepended.
 */
private static java.lang.invoke.MethodHandle newArrayHandle() {
  AtomicReferenceArray<Linkage> $cells = Linkage.cells;
  Linkage $linkage = $cells.get(6);
  if ($linkage == null) {
    try {
      MethodHandles.Lookup $lookup = MethodHandles.lookup();
      Class $load = 
          com.android.internal.view.menu.IconMenuViewSavedStateClosure.class;
      String $name =
          "$$robo$$com_android_internal_view_menu_IconMenuView_SavedState_1$newArray";
      MethodType $type = newArraySpecialType();
      MethodHandle $special = $lookup.findSpecial(
          $load, $name, $type, 
          com.android.internal.view.menu.IconMenuViewSavedStateClosure.class);
      $linkage = Linkage.keep(6, $special, null);
    } catch (java.lang.ReflectiveOperationException $e) {
      $linkage = Linkage.keep(6, null, Linkage.failure($e));
    } catch (java.lang.LinkageError $e) {
      $linkage = Linkage.keep(6, null, $e);
    }
  }
  return (java.lang.invoke.MethodHandle) $linkage.get();
}

private static java.lang.invoke.MethodType newArraySpecialType() {
  java.lang.invoke.MethodType $type = java.lang.invoke.MethodType.methodType(
      android.view.View.BaseSavedState[].class,
      new java.lang.Class<?>[] { int.class,  });
  return $type;
}

// Lazily resolved call sites and method handles, one slot each, published once.
private static final class Linkage {
  /**
   * Nine slots, indexed 0 to 8 by the methods above; a filled slot keeps either a resolved value
   * or the error that resolving it raised.
   */
  static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(9);
  final java.lang.Object value;
  final java.lang.LinkageError error;

  Linkage(java.lang.Object value, java.lang.LinkageError error) {
    this.value = value;
    this.error = error;
  }

  /**
   * Only the first candidate stored into an empty slot survives; racing threads all read back that
   * winner, so they share one site or one error.
   */
  static Linkage keep(int slot, java.lang.Object value, java.lang.LinkageError error) {
    Linkage candidate = new Linkage(value, error);
    cells.compareAndSet(slot, null, candidate);
    return cells.get(slot);
  }

  /**
   * A slot that recorded an error throws that same LinkageError on each use instead of resolving
   * again.
   */
  java.lang.Object get() {
    if (error != null) {
      throw error;
    }
    return value;
  }

  /**
   * args[2] is the MethodType the caller will use with invokeExact, so a target of any other type
   * is rejected. Non-Error throwables, including the two thrown here, are wrapped in
   * BootstrapMethodError, which callers catch as a LinkageError and store.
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
   * Checks that the bootstrap takes at least two parameters with Lookup first, invokes it, and
   * adapts the result to the Class in args[2] through an identity handle, wrapping failures as
   * site does.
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
   * Converts a reflective failure into a LinkageError of the matching kind: IllegalAccessException
   * gives IllegalAccessError, NoSuchFieldException gives NoSuchFieldError, others give
   * IncompatibleClassChangeError. A LinkageError cause is returned directly; otherwise the cause
   * is set to the original cause, or to the exception itself if it has none.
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
    // The erased cast lets any throwable escape unchanged while the declared RuntimeException
    // return allows the throw pass(...) form at call sites.
    throw (T) throwable;
  }
}
}
