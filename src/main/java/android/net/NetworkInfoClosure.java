/*
 * Acts as the Parcelable.Creator for NetworkInfo under Robolectric. Each public entry point routes
 * through a lazily linked call site instead of calling its private $$robo$$ body directly. The
 * constructor first gets per-instance data from the "initializing" site, then runs the constructor
 * site. createFromParcel and newArray use their own sites. Each site is built once by a bootstrap
 * method from InvokeDynamicSupport, which receives a handle to the matching private body, and the
 * result or linkage error is cached in the shared Linkage.cells array for later calls.
 */
package android.net;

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
public class NetworkInfoClosure implements Parcelable.Creator<NetworkInfo>, ShadowedObject {
  /**
   * Per-instance data produced by the initializing call site; $$robo$init assigns it only while it
   * is still null, and $$robo$getData returns it.
   */
  public Object __robo_data__;

  private void $$robo$$android_net_NetworkInfo_1$__constructor__() {
  }

  /**
   * Restore a network info from a parcel
   */
  private final NetworkInfo $$robo$$android_net_NetworkInfo_1$createFromParcel(Parcel in) {
    // Fields are read strictly in sequence, so this order must match how the parcel was written:
    // two ints, two strings, two enum names, four int flags, then two strings.
    int netType = in.readInt();
    int subtype = in.readInt();
    String typeName = in.readString();
    String subtypeName = in.readString();
    NetworkInfo netInfo = new NetworkInfo(netType, subtype, typeName, subtypeName);
    // State and DetailedState travel as enum constant names; valueOf throws
    // IllegalArgumentException for a name that is not a constant and NullPointerException for a
    // null name.
    org.robolectric.util.ReflectionHelpers.setField(netInfo, "mState", NetworkInfo.State.valueOf(in.readString()));
    org.robolectric.util.ReflectionHelpers.setField(netInfo, "mDetailedState", NetworkInfo.DetailedState.valueOf(in.readString()));
    // Booleans are stored as ints where any nonzero value means true, e.g. 2 reads as true and 0
    // as false. These fields are set reflectively by name, so renaming a NetworkInfo field fails
    // only at run time.
    org.robolectric.util.ReflectionHelpers.setField(netInfo, "mIsFailover", in.readInt() != 0);
    org.robolectric.util.ReflectionHelpers.setField(netInfo, "mIsAvailable", in.readInt() != 0);
    org.robolectric.util.ReflectionHelpers.setField(netInfo, "mIsRoaming", in.readInt() != 0);
    org.robolectric.util.ReflectionHelpers.setField(netInfo, "mIsConnectedToProvisioningNetwork", in.readInt() != 0);
    org.robolectric.util.ReflectionHelpers.setField(netInfo, "mReason", in.readString());
    org.robolectric.util.ReflectionHelpers.setField(netInfo, "mExtraInfo", in.readString());
    return netInfo;
  }

  private final NetworkInfo[] $$robo$$android_net_NetworkInfo_1$newArray(int size) {
    // A negative size throws NegativeArraySizeException; zero yields an empty array.
    return new NetworkInfo[size];
  }

  private void __constructor__() {
    $$robo$$android_net_NetworkInfo_1$__constructor__();
  }

  public NetworkInfoClosure() {
    // Initialization runs before the constructor site so that __robo_data__ is already set when
    // the constructor target is invoked.
    $$robo$init();
    invokeConstructor(this);
  }

  @Override
  public NetworkInfo createFromParcel(Parcel parcel) {
    // Goes through call site slot 3, whose target receives this instance and the parcel.
    return invokeCreateFromParcel(this, parcel);
  }

  @Override
  public NetworkInfo[] newArray(int size) {
    return invokeNewArray(this, size);
  }

  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Runs the constructor call site in slot 0, linking it on first use with the name
   * __constructor__, site type (NetworkInfoClosure)void and a handle to the private constructor
   * body.
   */
  private static void invokeConstructor(NetworkInfoClosure __receiver) {
    Linkage __siteValue = Linkage.cells.get(0);
    if (__siteValue == null) {
      try {
        __siteValue = Linkage.keep(0, Linkage.callSite(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "__constructor__",
            constructorSiteType(),
            constructorHandle()), null);
      } catch (LinkageError __error) {
        // A link failure is cached like a success, so each later call rethrows the same error from
        // get() instead of retrying the link.
        __siteValue = Linkage.keep(0, null, __error);
      }
    }

    // invokeExact needs the argument types to match the site type exactly; the receiver's static
    // type NetworkInfoClosure does.
    try {
      ((CallSite) __siteValue.get()).getTarget().invokeExact(__receiver);
    } catch (Throwable __throwable) {
      // pass rethrows the throwable unchanged, checked ones included, so callers see the target's
      // own exception rather than a wrapper.
      throw Linkage.pass(__throwable);
    }
  }

  /**
   * Resolves and caches in slot 1 the static InvokeDynamicSupport.bootstrap method, shared by the
   * constructor, createFromParcel and newArray sites.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage __siteValue = Linkage.cells.get(1);
    if (__siteValue == null) {
      try {
        __siteValue = Linkage.keep(1,
            java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException __error) {
        // Reflective lookup failures become the matching LinkageError so they can be cached and
        // rethrown like other link errors.
        __siteValue = Linkage.keep(1, null, Linkage.failure(__error));
      } catch (LinkageError __error) {
        __siteValue = Linkage.keep(1, null, __error);
      }
    }

    return (MethodHandle) __siteValue.get();
  }

  /**
   * Bootstrap signature: lookup, site name, site type, plus one trailing MethodHandle, the
   * implementation handle that callSite passes in.
   */
  private static MethodType bootstrapType() {
    Class<?>[] params = {
            java.lang.invoke.MethodHandles.Lookup.class,
            java.lang.String.class,
            java.lang.invoke.MethodType.class,
            java.lang.invoke.MethodHandle.class
          };
    return MethodType.methodType(java.lang.invoke.CallSite.class, params);
  }

  private static MethodType constructorSiteType() {
    Class<?>[] params = {
            NetworkInfoClosure.class
          };
    return MethodType.methodType(void.class, params);
  }

  private static MethodHandle constructorHandle() {
    Linkage __siteValue = Linkage.cells.get(2);
    if (__siteValue == null) {
      try {
        // findSpecial with this class as special caller binds the private method without virtual
        // dispatch, and the handle takes the receiver as a leading parameter, giving type
        // (NetworkInfoClosure)void.
        __siteValue = Linkage.keep(2,
            java.lang.invoke.MethodHandles.lookup().findSpecial(NetworkInfoClosure.class, "$$robo$$android_net_NetworkInfo_1$__constructor__", noArgVoidType(), NetworkInfoClosure.class), null);
      } catch (ReflectiveOperationException __error) {
        __siteValue = Linkage.keep(2, null, Linkage.failure(__error));
      } catch (LinkageError __error) {
        __siteValue = Linkage.keep(2, null, __error);
      }
    }

    return (MethodHandle) __siteValue.get();
  }

  private static MethodType noArgVoidType() {
    Class<?>[] params = {
          };
    return MethodType.methodType(void.class, params);
  }

  private static NetworkInfo invokeCreateFromParcel(NetworkInfoClosure __receiver,
      android.os.Parcel parcel) {
    Linkage __siteValue = Linkage.cells.get(3);
    if (__siteValue == null) {
      try {
        __siteValue = Linkage.keep(3, Linkage.callSite(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "createFromParcel",
            createFromParcelSiteType(),
            createFromParcelHandle()), null);
      } catch (LinkageError __error) {
        __siteValue = Linkage.keep(3, null, __error);
      }
    }

    try {
      // The cast is required because invokeExact must see the exact return type of the site type
      // (NetworkInfoClosure, Parcel)NetworkInfo, or it throws WrongMethodTypeException.
      return (NetworkInfo) ((CallSite) __siteValue.get()).getTarget().invokeExact(__receiver, parcel);
    } catch (Throwable __throwable) {
      throw Linkage.pass(__throwable);
    }
  }

  /**
   * Equals createFromParcelType with the receiver prepended, which matches the findSpecial handle
   * and is what callSite checks the bootstrapped target against.
   */
  private static MethodType createFromParcelSiteType() {
    Class<?>[] params = {
            NetworkInfoClosure.class,
            android.os.Parcel.class
          };
    return MethodType.methodType(android.net.NetworkInfo.class, params);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage __siteValue = Linkage.cells.get(4);
    if (__siteValue == null) {
      try {
        __siteValue = Linkage.keep(4,
            java.lang.invoke.MethodHandles.lookup().findSpecial(NetworkInfoClosure.class, "$$robo$$android_net_NetworkInfo_1$createFromParcel", createFromParcelType(), NetworkInfoClosure.class), null);
      } catch (ReflectiveOperationException __error) {
        __siteValue = Linkage.keep(4, null, Linkage.failure(__error));
      } catch (LinkageError __error) {
        __siteValue = Linkage.keep(4, null, __error);
      }
    }

    return (MethodHandle) __siteValue.get();
  }

  private static MethodType createFromParcelType() {
    Class<?>[] params = {
            android.os.Parcel.class
          };
    return MethodType.methodType(android.net.NetworkInfo.class, params);
  }

  private static NetworkInfo[] invokeNewArray(NetworkInfoClosure __receiver, int size) {
    Linkage __siteValue = Linkage.cells.get(5);
    if (__siteValue == null) {
      try {
        __siteValue = Linkage.keep(5, Linkage.callSite(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "newArray",
            newArraySiteType(),
            newArrayHandle()), null);
      } catch (LinkageError __error) {
        __siteValue = Linkage.keep(5, null, __error);
      }
    }

    try {
      // Same exact-type rule as above: the site type here is (NetworkInfoClosure,
      // int)NetworkInfo[].
      return (NetworkInfo[]) ((CallSite) __siteValue.get()).getTarget().invokeExact(__receiver, size);
    } catch (Throwable __throwable) {
      throw Linkage.pass(__throwable);
    }
  }

  private static MethodType newArraySiteType() {
    Class<?>[] params = {
            NetworkInfoClosure.class,
            int.class
          };
    return MethodType.methodType(android.net.NetworkInfo[].class, params);
  }

  private static MethodHandle newArrayHandle() {
    Linkage __siteValue = Linkage.cells.get(6);
    if (__siteValue == null) {
      try {
        __siteValue = Linkage.keep(6,
            java.lang.invoke.MethodHandles.lookup().findSpecial(NetworkInfoClosure.class, "$$robo$$android_net_NetworkInfo_1$newArray", newArrayType(), NetworkInfoClosure.class), null);
      } catch (ReflectiveOperationException __error) {
        __siteValue = Linkage.keep(6, null, Linkage.failure(__error));
      } catch (LinkageError __error) {
        __siteValue = Linkage.keep(6, null, __error);
      }
    }

    return (MethodHandle) __siteValue.get();
  }

  private static MethodType newArrayType() {
    Class<?>[] params = {
            int.class
          };
    return MethodType.methodType(android.net.NetworkInfo[].class, params);
  }

  /**
   * Slot 7 links the initializing site through bootstrapInit, which takes no implementation
   * handle; its target maps the receiver to the object that $$robo$init stores.
   */
  private static Object invokeInit(NetworkInfoClosure __receiver) {
    Linkage __siteValue = Linkage.cells.get(7);
    if (__siteValue == null) {
      try {
        __siteValue = Linkage.keep(7, Linkage.callSite(
            bootstrapInitHandle(),
            MethodHandles.lookup(),
            "initializing",
            initSiteType()), null);
      } catch (LinkageError __error) {
        __siteValue = Linkage.keep(7, null, __error);
      }
    }

    try {
      return (Object) ((CallSite) __siteValue.get()).getTarget().invokeExact(__receiver);
    } catch (Throwable __throwable) {
      throw Linkage.pass(__throwable);
    }
  }

  /**
   * Resolves and caches in slot 8 the three-argument bootstrapInit method used only by the
   * initializing site.
   */
  private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
    Linkage __siteValue = Linkage.cells.get(8);
    if (__siteValue == null) {
      try {
        __siteValue = Linkage.keep(8,
            java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException __error) {
        __siteValue = Linkage.keep(8, null, Linkage.failure(__error));
      } catch (LinkageError __error) {
        __siteValue = Linkage.keep(8, null, __error);
      }
    }

    return (MethodHandle) __siteValue.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] params = {
            java.lang.invoke.MethodHandles.Lookup.class,
            java.lang.String.class,
            java.lang.invoke.MethodType.class
          };
    return MethodType.methodType(java.lang.invoke.CallSite.class, params);
  }

  private static MethodType initSiteType() {
    Class<?>[] params = {
            NetworkInfoClosure.class
          };
    return MethodType.methodType(java.lang.Object.class, params);
  }

  /**
   * Caches one linkage result per slot: a resolved value or the LinkageError raised while
   * resolving it. Slots 0, 3, 5 and 7 hold call sites, 1 and 8 bootstrap handles, and 2, 4 and 6
   * implementation handles.
   */
  private static final class Linkage {
    /**
     * Nine slots, indices 0 through 8; a null entry means that slot has not been linked yet.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray< >(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      // compareAndSet keeps the first stored result, so when two threads link one slot at once
      // both return the winner's Linkage and the other value is dropped.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      // A cached error is rethrown on every access, never replaced by a later attempt.
      if (error != null) throw error;
      return value;
    }

    static Object callSite(MethodHandle bootstrap, java.lang.Object... args) {
      try {
        // args are lookup, site name, site type, then the implementation handle if the bootstrap
        // takes one.
        Object value = bootstrap.invokeWithArguments(args);
        if (!(value instanceof CallSite)) throw new ClassCastException();
        // args[2] is the site type; e.g. for newArray the target must be exactly
        // (NetworkInfoClosure, int)NetworkInfo[] or linking fails.
        if (!(((CallSite) value).getTarget().type().equals(args[2]))) {
          throw new WrongMethodTypeException();
        }
        return value;
      } catch (Error __exception) {
        throw __exception;
      } catch (Throwable __exception) {
        throw new BootstrapMethodError(__exception);
      }
    }

    static Object constant(MethodHandle bootstrap, java.lang.Object... args) {
      try {
        // Requires a bootstrap taking a Lookup first and at least two parameters, invokes it, then
        // passes the result through an identity handle for the class in args[2], which adapts it
        // to that type or fails with ClassCastException.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error __exception) {
        throw __exception;
      } catch (Throwable __exception) {
        throw new BootstrapMethodError(__exception);
      }
    }

    static LinkageError failure(java.lang.ReflectiveOperationException exception) {
      // A LinkageError cause is returned as is. Otherwise the exception type picks the error, e.g.
      // NoSuchMethodException becomes NoSuchMethodError, and any other type becomes
      // IncompatibleClassChangeError, with the cause, or the exception itself, attached.
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      }
      LinkageError failure = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        failure = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        failure = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        failure = new NoSuchFieldError(exception.getMessage());
      }
      failure.initCause(exception.getCause() == null ? exception : exception.getCause());
      return failure;
    }

    /**
     * T is erased, so the cast does nothing at run time and checked exceptions escape unwrapped;
     * the RuntimeException return type lets callers write throw pass(...) so that statement ends
     * the method.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
