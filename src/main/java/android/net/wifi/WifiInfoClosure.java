/*
 * Implements a Parcelable creator for WifiInfo whose constructor, createFromParcel and newArray
 * each forward to a private implementation method through a call site. The call site is linked
 * lazily on first use and cached in Linkage.cells. The constructor first runs $$robo$init, which
 * links the "initializing" site and stores its result in __robo_data__, and then runs the
 * constructor body. Each site is obtained from a static InvokeDynamicSupport bootstrap method, and
 * all but the init site receive a direct handle to their private target. A linking failure is
 * cached in the same cell, so every later call rethrows that error without retrying.
 */
package android.net.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class WifiInfoClosure implements Parcelable.Creator<WifiInfo>, ShadowedObject {
  public WifiInfoClosure() {
    $$robo$init();
    linkConstructor(this);
  }
  @Override
  public WifiInfo createFromParcel(Parcel parcel) {
    return linkCreateFromParcel(this, parcel);
  }
  @Override
  public WifiInfo[] newArray(int size) {
    return linkNewArray(this, size);
  }

  /**
   * Set once per instance by $$robo$init and exposed through $$robo$getData.
   */
  public Object __robo_data__;
  private void $$robo$$android_net_wifi_WifiInfo_1$__constructor__() {
  }

  private void __constructor__() {
    $$robo$$android_net_wifi_WifiInfo_1$__constructor__();
  }

  private final WifiInfo $$robo$$android_net_wifi_WifiInfo_1$createFromParcel(Parcel in) {
    // Each read consumes parcel data in a fixed order, so reordering or dropping any read shifts
    // every later value onto the wrong field.
    WifiInfo info = new WifiInfo();
    info.setNetworkId(in.readInt());
    info.setRssi(in.readInt());
    info.setLinkSpeed(in.readInt());
    // A presence byte of exactly 1 means address bytes follow. If InetAddress rejects them, for
    // example a length that is neither 4 nor 16, the address stays unset, but the bytes have
    // already been consumed.
    if (in.readByte() == 1) {
        try {
            info.setInetAddress(InetAddress.getByAddress(in.createByteArray()));
        } catch (UnknownHostException e) {
        }
    }
    // Only a flag value of 1 reads an SSID; any other value leaves mWifiSsid untouched and reads
    // nothing further for it.
    if (in.readInt() == 1) {
      org.robolectric.util.ReflectionHelpers.setField(info, "mWifiSsid", WifiSsid.CREATOR.createFromParcel(in));
    }
    // ReflectionHelpers writes these fields by name, so a renamed field fails at run time rather
    // than at compile time.
    org.robolectric.util.ReflectionHelpers.setField(info, "mBSSID", in.readString());
    org.robolectric.util.ReflectionHelpers.setField(info, "mMacAddress", in.readString());
    // Any nonzero int counts as metered; for example 2 gives true and 0 gives false.
    org.robolectric.util.ReflectionHelpers.setField(info, "mMeteredHint", in.readInt() != 0);
    org.robolectric.util.ReflectionHelpers.setField(info, "mSupplicantState", SupplicantState.CREATOR.createFromParcel(in));
    return info;
  }

  private final WifiInfo[] $$robo$$android_net_wifi_WifiInfo_1$newArray(int size) {
    // Elements start as null, and a negative size throws NegativeArraySizeException.
    return new WifiInfo[size];
  }

  protected void $$robo$init() {
    // The null check keeps the first linked result, so calling init again does not replace the
    // data.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = linkInit(this);
    }
  }
  public Object $$robo$getData() {
    return this.__robo_data__;
  }

  // Caches each linked call site or handle, or the error from linking it, one cell per site.
  private static final class Linkage {
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Holds one slot per link: 0 constructor site, 1 bootstrap handle, 2 constructor target, 3
     * createFromParcel site, 4 its target, 5 newArray site, 6 its target, 7 init site, 8 init
     * bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    static Linkage keep(int cell, Object value, LinkageError error) {
      // Only the first result stored in a cell survives, so when threads race every caller reads
      // back the same Linkage.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A cached error is rethrown on every lookup, so a link that failed once keeps failing the
      // same way.
      if (error != null)
        throw error;
      else
        return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite))
          throw new ClassCastException();
        // arguments[2] is the expected site type, and a target of any other type would make the
        // later invokeExact fail.
        if (!((CallSite) made).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException();
        return made;
      } catch (Error error) {
        // Errors pass through unchanged; anything else is wrapped in BootstrapMethodError, which
        // is a LinkageError that callers cache.
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // An existing LinkageError cause is reused. Otherwise the exception type picks the subtype,
      // for example a NoSuchMethodException without a cause becomes a NoSuchMethodError whose
      // cause is that exception. Types not listed fall back to IncompatibleClassChangeError.
      if (thrown.getCause() instanceof LinkageError)
        return (LinkageError) thrown.getCause();
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException)
        error = new IllegalAccessError(thrown.getMessage());
      if (thrown instanceof NoSuchMethodException)
        error = new NoSuchMethodError(thrown.getMessage());
      if (thrown instanceof NoSuchFieldException)
        error = new NoSuchFieldError(thrown.getMessage());
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  private static void linkConstructor(WifiInfoClosure instance) {
    // Two threads may both see null and both link; keep makes them agree on whichever result was
    // stored first.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
            "__constructor__", constructorSiteType(), constructorHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the static types to match (WifiInfoClosure)void exactly, which site
    // already checked against the target.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // The looked-up method must have exactly the (Lookup, String, MethodType,
        // MethodHandle)CallSite shape that bootstrapType builds.
        linked = Linkage.keep(1, MethodHandles.lookup()
            .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorSiteType() {
    Class<?>[] parameters = {WifiInfoClosure.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with this class as caller gives a non-virtual handle to the private method.
        // The receiver is prepended to ()void, giving (WifiInfoClosure)void, which matches
        // constructorSiteType.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(WifiInfoClosure.class,
            "$$robo$$android_net_wifi_WifiInfo_1$__constructor__", constructorImplType(), WifiInfoClosure.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorImplType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  private static WifiInfo linkCreateFromParcel(WifiInfoClosure instance, Parcel parcel) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
            "createFromParcel", createFromParcelSiteType(), createFromParcelHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      // The cast fixes the symbolic return type at WifiInfo, which invokeExact requires to match
      // the site type.
      return (WifiInfo) ((CallSite) linked.get()).getTarget().invokeExact(instance, parcel);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class<?>[] parameters = {WifiInfoClosure.class, Parcel.class};
    return MethodType.methodType(WifiInfo.class, parameters);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        // The resulting handle type (WifiInfoClosure, Parcel)WifiInfo must equal
        // createFromParcelSiteType, or site rejects the call site.
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(WifiInfoClosure.class,
            "$$robo$$android_net_wifi_WifiInfo_1$createFromParcel", createFromParcelImplType(), WifiInfoClosure.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createFromParcelImplType() {
    Class<?>[] parameters = {Parcel.class};
    return MethodType.methodType(WifiInfo.class, parameters);
  }

  private static WifiInfo[] linkNewArray(WifiInfoClosure instance, int size) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
            "newArray", newArraySiteType(), newArrayHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      // The int argument and the WifiInfo[] cast together form the exact (WifiInfoClosure,
      // int)WifiInfo[] signature.
      return (WifiInfo[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType newArraySiteType() {
    Class<?>[] parameters = {WifiInfoClosure.class, int.class};
    return MethodType.methodType(WifiInfo[].class, parameters);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(WifiInfoClosure.class,
            "$$robo$$android_net_wifi_WifiInfo_1$newArray", newArrayImplType(), WifiInfoClosure.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType newArrayImplType() {
    Class<?>[] parameters = {int.class};
    return MethodType.methodType(WifiInfo[].class, parameters);
  }

  private static Object linkInit(WifiInfoClosure instance) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        // Unlike the other sites, no target handle is passed, so the init bootstrap receives only
        // the lookup, the name and the site type.
        linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(),
            "initializing", initSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      // The (Object) cast keeps the symbolic return type Object to match initSiteType.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        // This uses a separate three-parameter bootstrap from slot 1, so it has its own cell and
        // cached failure.
        linked = Linkage.keep(8, MethodHandles.lookup()
            .findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initSiteType() {
    Class<?>[] parameters = {WifiInfoClosure.class};
    return MethodType.methodType(Object.class, parameters);
  }
}
