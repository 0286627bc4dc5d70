/*
 * Implements a Parcelable.Creator for BinderHolder whose public methods do not run their bodies
 * directly: each call goes through a CallSite built by Robolectric's InvokeDynamicSupport
 * bootstrap methods. The constructor first fills __robo_data__ through an "initializing" site,
 * then runs the empty constructor body through a "__constructor__" site. createFromParcel and
 * newArray go through sites that are handed a handle to the private $$robo$$ method holding the
 * real body. Each site, bootstrap handle and target handle is resolved lazily into one slot of the
 * static Linkage.cells array. The first caller of a slot pays for the lookup, and every later
 * caller on any thread reuses the cached result or rethrows the cached error.
 */
package android.hardware.camera2.utils;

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
public class BinderHolderClosure implements Parcelable.Creator<BinderHolder>, ShadowedObject {
  private void $$robo$$android_hardware_camera2_utils_BinderHolder_1$__constructor__() {
  }

  private void __constructor__() {
    $$robo$$android_hardware_camera2_utils_BinderHolder_1$__constructor__();
  }

  public BinderHolderClosure() {
    // Instance data is set up before the constructor site runs, and the site target receives this
    // same instance.
    $$robo$init();
    invokeConstructorSite(this);
  }

  private final BinderHolder $$robo$$android_hardware_camera2_utils_BinderHolder_1$createFromParcel(Parcel in) {
    // Reaches BinderHolder's private Parcel constructor; the parceled content comes only from the
    // given Parcel.
    return org.robolectric.util.ReflectionHelpers.callConstructor(BinderHolder.class, org.robolectric.util.ReflectionHelpers.ClassParameter.from(Parcel.class, in));
  }

  /**
   * The size goes straight into array creation, so a negative size throws
   * NegativeArraySizeException and zero gives an empty array.
   */
  private final BinderHolder[] $$robo$$android_hardware_camera2_utils_BinderHolder_1$newArray(int size) {
    return new BinderHolder[size];
  }

  @Override
  public BinderHolder createFromParcel(Parcel parcel) {
    // The call goes through cell 3's call site rather than the private method, so the target the
    // bootstrap installed decides what runs.
    return createFromParcelSite(this, parcel);
  }

  @Override
  public BinderHolder[] newArray(int size) {
    return newArraySite(this, size);
  }

  /**
   * Holds the value returned by the initializing call site. It stays null until $$robo$init runs,
   * and $$robo$init fills it only while it is null, so the first value sticks.
   */
  public Object __robo_data__;

  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
    return  __robo_data__;
  }

  private static void invokeConstructorSite(BinderHolderClosure instance) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // A LinkageError from building the site is stored in the cell as well, so later calls
        // rethrow the same error instead of retrying the lookup.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }

    try {
      ((CallSite)linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      // The original throwable propagates unchanged, checked or not; the return type of pass only
      // lets the throw statement compile.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // The bootstrap handle must have type (Lookup, String, MethodType, MethodHandle)CallSite,
        // as built by bootstrapType.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // Reflective failures are converted to the matching LinkageError, so each cell only ever
        // caches a value or a LinkageError.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = new Class<?>[]{BinderHolderClosure.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with this class as caller binds this class's own private method with no
        // virtual dispatch. The bound handle has type (BinderHolderClosure)void, the same as
        // constructorType.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(BinderHolderClosure.class, "$$robo$$android_hardware_camera2_utils_BinderHolder_1$__constructor__", noArgsType(), BinderHolderClosure.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType noArgsType() {
    Class<?>[] parameters = new Class<?>[0];
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static BinderHolder createFromParcelSite(BinderHolderClosure instance, Parcel parcel) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }

    try {
      // The cast makes the static return type BinderHolder, which invokeExact needs in order to
      // match (BinderHolderClosure, Parcel)BinderHolder.
      return (BinderHolder)((CallSite)linked.get()).getTarget().invokeExact(instance, parcel);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class<?>[] parameters = new Class<?>[]{BinderHolderClosure.class, Parcel.class};
    return MethodType.methodType(BinderHolder.class, parameters);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(BinderHolderClosure.class, "$$robo$$android_hardware_camera2_utils_BinderHolder_1$createFromParcel", createFromParcelType(), BinderHolderClosure.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType createFromParcelType() {
    Class<?>[] parameters = new Class<?>[]{Parcel.class};
    return MethodType.methodType(BinderHolder.class, parameters);
  }

  private static BinderHolder[] newArraySite(BinderHolderClosure instance, int size) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }

    try {
      // The int size stays a primitive here, so the call matches (BinderHolderClosure,
      // int)BinderHolder[] without boxing.
      return (BinderHolder[])((CallSite)linked.get()).getTarget().invokeExact(instance, size);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType newArraySiteType() {
    Class<?>[] parameters = new Class<?>[]{BinderHolderClosure.class, Integer.TYPE};
    return MethodType.methodType(BinderHolder[].class, parameters);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(BinderHolderClosure.class, "$$robo$$android_hardware_camera2_utils_BinderHolder_1$newArray", newArrayType(), BinderHolderClosure.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType newArrayType() {
    Class<?>[] parameters = new Class<?>[]{Integer.TYPE};
    return MethodType.methodType(BinderHolder[].class, parameters);
  }

  private static Object initSite(BinderHolderClosure instance) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        // Unlike the other sites, no target handle is passed, because bootstrapInit takes only
        // Lookup, name and type.
        linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }

    try {
      return (Object)((CallSite)linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initSiteType() {
    Class<?>[] parameters = new Class<?>[]{BinderHolderClosure.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Caches each resolved call site or handle, or the linkage error from resolving it, once per cell.
  private static final class Linkage {
    final Object value;
    final LinkageError error;
    /**
     * Slot use is fixed: 0 constructor site, 1 bootstrap handle, 2 constructor target, 3 and 4
     * createFromParcel site and target, 5 and 6 newArray site and target, 7 init site, 8 init
     * bootstrap. The length 9 must cover every slot.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet installs the new entry only while the cell is empty. If another thread stored
     * first, its entry is returned and this one is dropped, so all callers share one value or
     * error.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() throws LinkageError {
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    /**
     * arguments[2] is the MethodType the callers pass after the Lookup and the name. A site is
     * accepted only if its target has exactly that type, for example (BinderHolderClosure,
     * Parcel)BinderHolder. Errors pass through unchanged, while any other throwable, including the
     * two raised here, is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        } else {
          return made;
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Accepts only bootstraps that take at least two parameters and whose first parameter is
     * Lookup. The bootstrap result goes through an identity handle for the class in arguments[2],
     * which converts the result or fails.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
          return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        } else {
          throw new BootstrapMethodError();
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
     * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
     * NoSuchFieldError, and anything else to IncompatibleClassChangeError. The original cause, or
     * the exception itself, is attached.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError)thrown.getCause();
      } else {
        LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
        if (thrown instanceof IllegalAccessException) {
          error = new IllegalAccessError(thrown.getMessage());
        }

        if (thrown instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(thrown.getMessage());
        }

        if (thrown instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(thrown.getMessage());
        }

        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
      }
    }

    // Rethrows any throwable without declaring it as checked.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
