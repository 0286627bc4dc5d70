/*
 * Acts as the Parcelable.Creator for ActionBarView.SavedState, routing each call through a
 * CallSite that InvokeDynamicSupport's bootstrap methods build at run time rather than calling the
 * body methods directly. Construction, createFromParcel and newArray each find a private body
 * method by name with findSpecial, pass it to a bootstrap that returns a CallSite, and invoke that
 * site's target exactly. The nested Linkage class caches each handle or call site in one of nine
 * shared slots, or the LinkageError raised while making it; the first result stored in a slot is
 * kept and a cached failure is rethrown on every later call. The constructor runs the initializing
 * site before the constructor site, so the per-object data exists first.
 */
package com.android.internal.widget;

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
public class ActionBarViewSavedStateClosure implements Parcelable.Creator<ActionBarView.SavedState>, ShadowedObject {
  /**
   * Per-object data returned by the initializing call site; it stays null until $$robo$init fills
   * it, and $$robo$getData returns it as is.
   */
  public Object __robo_data__;

  // The $$robo$$ methods hold the original bodies; they are looked up by name below.
  private void $$robo$$com_android_internal_widget_ActionBarView_SavedState_1$__constructor__() {}

  /**
   * Builds the state by reflectively calling the SavedState constructor that takes a Parcel,
   * passing the parcel through unchanged.
   */
  private final ActionBarView.SavedState $$robo$$com_android_internal_widget_ActionBarView_SavedState_1$createFromParcel(Parcel in) {
    return org.robolectric.util.ReflectionHelpers.callConstructor(ActionBarView.SavedState.class, org.robolectric.util.ReflectionHelpers.ClassParameter.from(Parcel.class, in));
  }

  private final ActionBarView.SavedState[] $$robo$$com_android_internal_widget_ActionBarView_SavedState_1$newArray(int size) {
    // A negative size throws NegativeArraySizeException; zero gives an empty array.
    return new ActionBarView.SavedState[size];
  }

  private void __constructor__() {
    $$robo$$com_android_internal_widget_ActionBarView_SavedState_1$__constructor__();
  }

  public ActionBarViewSavedStateClosure() {
    // Initialization comes first so __robo_data__ is set before the constructor call site runs.
    $$robo$init();
    invokeConstructor(this);
  }

  @Override
  public ActionBarView.SavedState createFromParcel(Parcel in) {
    return invokeCreateFromParcel(this, in);
  }

  @Override
  public ActionBarView.SavedState[] newArray(int size) {
    return invokeNewArray(this, size);
  }

  protected void $$robo$init() {
    // This guard makes the call idempotent: a second call leaves existing data alone.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void invokeConstructor(ActionBarViewSavedStateClosure receiver) {
    try {
      // Slot 0 holds the constructor call site; null means it has not been linked yet.
      var linked = Linkage.cells.get(0);
      if (linked == null) {
        try {
          var handle = Linkage.site(
              bootstrapHandle(),
              MethodHandles.lookup(),
              "__constructor__",
              constructorType(),
              constructorHandle());
          // keep returns whatever the slot holds after the attempt, so if another thread linked
          // first, its call site is used and this one is dropped.
          linked = Linkage.keep(0, handle, null);
        } catch (LinkageError e) {
          // The linking failure is cached, so every later construction rethrows the same error
          // instead of trying to link again.
          linked = Linkage.keep(0, null, e);
        }
      }
      // get throws the cached LinkageError when linking failed; the outer catch then rethrows it
      // unchanged.
      CallSite site = (CallSite) linked.get();
      MethodHandle delegate = site.getTarget();
      // invokeExact needs the call's static type to match the target exactly, here
      // (ActionBarViewSavedStateClosure)void, which site() has already checked against
      // constructorType.
      delegate.invokeExact(receiver);
    } catch (Throwable t) {
      // pass rethrows the original throwable, checked or not, without wrapping, so callers see
      // exactly what the body threw.
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 caches one bootstrap handle shared by the constructor, createFromParcel and newArray
    // sites.
    var linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        var handle = MethodHandles.lookup()
            .findStatic(
                InvokeDynamicSupport.class,
                "bootstrap",
                bootstrapType());
        linked = Linkage.keep(1, handle, null);
      } catch (ReflectiveOperationException e) {
        // Reflective exceptions are turned into the matching LinkageError before caching; for
        // example, a missing bootstrap method becomes NoSuchMethodError.
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?> _ret = CallSite.class;
    // The fourth parameter receives the body handle, passed as the extra bootstrap argument.
    var _args = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class };
    return MethodType.methodType(_ret, _args);
  }

  private static MethodType constructorType() {
    Class<?> _ret = void.class;
    var _args = new Class<?>[] { ActionBarViewSavedStateClosure.class };
    return MethodType.methodType(_ret, _args);
  }

  private static MethodHandle constructorHandle() {
    var linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        var handle = MethodHandles.lookup()
            .findSpecial(
                ActionBarViewSavedStateClosure.class,
                "$$robo$$com_android_internal_widget_ActionBarView_SavedState_1$__constructor__",
                noArgVoidType(),
                ActionBarViewSavedStateClosure.class);
        linked = Linkage.keep(2, handle, null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgVoidType() {
    Class<?> _ret = void.class;
    var _args = new Class<?>[] {};
    return MethodType.methodType(_ret, _args);
  }

  private static ActionBarView.SavedState invokeCreateFromParcel(ActionBarViewSavedStateClosure receiver, Parcel in) {
    try {
      var linked = Linkage.cells.get(3);
      if (linked == null) {
        try {
          var handle = Linkage.site(
              bootstrapHandle(),
              MethodHandles.lookup(),
              "createFromParcel",
              createFromParcelSiteType(),
              createFromParcelHandle());
          linked = Linkage.keep(3, handle, null);
        } catch (LinkageError e) {
          linked = Linkage.keep(3, null, e);
        }
      }
      CallSite site = (CallSite) linked.get();
      MethodHandle delegate = site.getTarget();
      // The cast makes the exact call type return SavedState, matching createFromParcelSiteType;
      // without it invokeExact would see Object and throw WrongMethodTypeException.
      return (ActionBarView.SavedState) delegate.invokeExact(receiver, in);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class<?> _ret = ActionBarView.SavedState.class;
    // Receiver first, then Parcel: the type the slot-4 handle has once findSpecial prepends the
    // receiver.
    var _args = new Class<?>[] { ActionBarViewSavedStateClosure.class, Parcel.class };
    return MethodType.methodType(_ret, _args);
  }

  private static MethodHandle createFromParcelHandle() {
    var linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        var handle = MethodHandles.lookup()
            .findSpecial(
                ActionBarViewSavedStateClosure.class,
                "$$robo$$com_android_internal_widget_ActionBarView_SavedState_1$createFromParcel",
                createFromParcelType(),
                ActionBarViewSavedStateClosure.class);
        linked = Linkage.keep(4, handle, null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createFromParcelType() {
    Class<?> _ret = ActionBarView.SavedState.class;
    // This is the body's own signature, without the receiver.
    var _args = new Class<?>[] { Parcel.class };
    return MethodType.methodType(_ret, _args);
  }

  private static ActionBarView.SavedState[] invokeNewArray(ActionBarViewSavedStateClosure receiver, int size) {
    try {
      var linked = Linkage.cells.get(5);
      if (linked == null) {
        try {
          var handle = Linkage.site(
              bootstrapHandle(),
              MethodHandles.lookup(),
              "newArray",
              newArraySiteType(),
              newArrayHandle());
          linked = Linkage.keep(5, handle, null);
        } catch (LinkageError e) {
          linked = Linkage.keep(5, null, e);
        }
      }
      CallSite site = (CallSite) linked.get();
      MethodHandle delegate = site.getTarget();
      // size stays a primitive int, because boxing it would break the exact match with
      // newArraySiteType.
      return (ActionBarView.SavedState[]) delegate.invokeExact(receiver, size);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType newArraySiteType() {
    Class<?> _ret = ActionBarView.SavedState[].class;
    var _args = new Class<?>[] { ActionBarViewSavedStateClosure.class, int.class };
    return MethodType.methodType(_ret, _args);
  }

  private static MethodHandle newArrayHandle() {
    var linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        var handle = MethodHandles.lookup()
            .findSpecial(
                ActionBarViewSavedStateClosure.class,
                "$$robo$$com_android_internal_widget_ActionBarView_SavedState_1$newArray",
                newArrayType(),
                ActionBarViewSavedStateClosure.class);
        linked = Linkage.keep(6, handle, null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType newArrayType() {
    Class<?> _ret = ActionBarView.SavedState[].class;
    var _args = new Class<?>[] { int.class };
    return MethodType.methodType(_ret, _args);
  }

  private static Object invokeInitializing(ActionBarViewSavedStateClosure receiver) {
    try {
      var linked = Linkage.cells.get(7);
      if (linked == null) {
        try {
          // Unlike the other sites, this bootstrap gets no body handle, only lookup, name and
          // type.
          var handle = Linkage.site(
              bootstrapInitHandle(),
              MethodHandles.lookup(),
              "initializing",
              initializingType());
          linked = Linkage.keep(7, handle, null);
        } catch (LinkageError e) {
          linked = Linkage.keep(7, null, e);
        }
      }
      CallSite site = (CallSite) linked.get();
      MethodHandle delegate = site.getTarget();
      return (Object) delegate.invokeExact(receiver);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    var linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        var handle = MethodHandles.lookup()
            .findStatic(
                InvokeDynamicSupport.class,
                "bootstrapInit",
                bootstrapInitType());
        linked = Linkage.keep(8, handle, null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?> _ret = CallSite.class;
    var _args = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(_ret, _args);
  }

  private static MethodType initializingType() {
    Class<?> _ret = Object.class;
    var _args = new Class<?>[] { ActionBarViewSavedStateClosure.class };
    return MethodType.methodType(_ret, _args);
  }

  private static final class Linkage {
    /**
     * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 createFromParcel site,
     * 4 its body, 5 newArray site, 6 its body, 7 initializing site, 8 initializing bootstrap;
     * being static, they are shared by all instances.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);


    final Object value;

    final LinkageError error;

    /**
     * Every caller passes either a value or an error, with the other null.
     */
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      // compareAndSet fills only an empty slot, so the first result stored wins and racing results
      // are discarded.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        // A cached failure is thrown again on every access, as the same error object each time.
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle handle, Object... args) {
      try {
        // args holds lookup, name and type, plus the body handle for the sites that take one.
        Object site = handle.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        // The target type must equal the MethodType in args[2], so a bootstrap returning a site of
        // another shape fails here rather than at invokeExact.
        if (!((CallSite) site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle handle, Object... args) {
      try {
        if (handle.type().parameterCount() < 2
            || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Class<?> type = (Class<?>) args[2];
        MethodHandle identity = MethodHandles.identity(type);
        return identity.invoke(handle.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A cause that is already a LinkageError is returned directly.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      // IncompatibleClassChangeError is the default and is replaced by a closer subtype; for
      // example, NoSuchMethodException becomes NoSuchMethodError with the same message.
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      // The new error's cause is the underlying cause when there is one, otherwise the reflective
      // exception itself.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    /**
     * The unchecked cast to T lets any Throwable, checked ones included, escape a method that
     * declares none; the RuntimeException return type only lets callers write throw pass(t), and
     * the method never returns normally.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
