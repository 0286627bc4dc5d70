/*
 * Rebuilds ApduServiceInfo.AidGroup objects from a Parcel and makes AidGroup arrays, as a
 * Parcelable.Creator whose public methods do not run that logic directly. The constructor and each
 * public method pass their arguments to a call site built on first use by a Robolectric
 * InvokeDynamicSupport bootstrap, which is given the matching private $$robo$$ method as its
 * target handle. The nested Linkage class caches every call site and handle in a fixed slot of a
 * shared nine-cell array, and it also caches link failures so that later calls rethrow the same
 * error. Construction runs per-instance initialization before the constructor call site.
 */
package android.nfc.cardemulation;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * The class implements ShadowedObject so that the Robolectric runtime can reach the per-instance
 * data through $$robo$getData.
 */
@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class ApduServiceInfoAidGroupClosure
        implements Parcelable.Creator<ApduServiceInfo.AidGroup>, ShadowedObject {
  public ApduServiceInfoAidGroupClosure() {
    // Initialization runs first, so __robo_data__ is already set when the constructor call site's
    // target runs.
    $$robo$init();
    linkConstructor(this);
  }

  private void __constructor__() {
    $$robo$$android_nfc_cardemulation_ApduServiceInfo_AidGroup_1$__constructor__();
  }

  /**
   * Holds whatever the "initializing" call site returns for this instance; it is set once by
   * $$robo$init and read back by $$robo$getData.
   */
  public Object __robo_data__;

  /**
   * This is the target of the handle in cell 2, and its body is empty.
   */
  private void $$robo$$android_nfc_cardemulation_ApduServiceInfo_AidGroup_1$__constructor__() {
  }

  @Override
public ApduServiceInfo.AidGroup createFromParcel(Parcel parcel) {
    // The call site in cell 3 decides what runs; by default its target is the private $$robo$$
    // createFromParcel below.
    return linkCreateFromParcel(this, parcel);
  }

  private final ApduServiceInfo.AidGroup $$robo$$android_nfc_cardemulation_ApduServiceInfo_AidGroup_1$createFromParcel(Parcel parcel) {
    // Reads happen in a fixed order: category, description, AID count, then the list. A Parcel
    // holds no field names, so the data must have been written in that same order.
    String groupCategory = parcel.readString();
    String groupDescription = parcel.readString();
    int nAids = parcel.readInt();
    ArrayList<String> aidList = new ArrayList<String>();
    // nAids only decides whether the list is read, and readStringList takes the element count from
    // the parcel itself; a count of 0 or a negative count leaves aidList empty and reads nothing
    // more.
    if (nAids > 0) {
      parcel.readStringList(aidList);
    }
    // The constructor takes the list first, so its argument order differs from the read order.
    return new ApduServiceInfo.AidGroup(aidList, groupCategory, groupDescription);
  }

  @Override
public ApduServiceInfo.AidGroup[] newArray(int size) {
    // Goes through the call site in cell 5, whose default target only allocates the array.
    return linkNewArray(this, size);
  }

  private final ApduServiceInfo.AidGroup[] $$robo$$android_nfc_cardemulation_ApduServiceInfo_AidGroup_1$newArray(int size) {
    return new ApduServiceInfo.AidGroup[size];
  }

  protected void $$robo$init() {
    // The null check makes initialization run at most once per instance, even if $$robo$init is
    // called again.
    if (__robo_data__ == null) {
      __robo_data__ = linkInitialize(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void linkConstructor(ApduServiceInfoAidGroupClosure obj) {
    // Cell 0 holds the constructor call site. If linking fails, the error is stored in the cell,
    // so every later construction throws the same LinkageError without linking again.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), originalConstructorHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the argument and return types to match the site type exactly, hence the
    // casts of the results in the other link methods.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(obj);
    } catch (Throwable thrown) {
      // pass rethrows checked throwables unchanged instead of wrapping them.
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 caches the static InvokeDynamicSupport.bootstrap handle that three call sites share:
    // the constructor, createFromParcel and newArray.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // The type matches an invokedynamic bootstrap that takes one extra argument, the target
    // MethodHandle, and returns a CallSite.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    // The receiver is the only parameter, because the target handle from findSpecial adds it in
    // front of the private method's empty list.
    Class<?>[] parameters = {ApduServiceInfoAidGroupClosure.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static MethodHandle originalConstructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // With this class as special caller, findSpecial binds the private method directly with no
        // virtual dispatch, and the resulting handle type is (ApduServiceInfoAidGroupClosure)void.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ApduServiceInfoAidGroupClosure.class, "$$robo$$android_nfc_cardemulation_ApduServiceInfo_AidGroup_1$__constructor__", noArgsVoidType(), ApduServiceInfoAidGroupClosure.class), null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgsVoidType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static ApduServiceInfo.AidGroup linkCreateFromParcel(ApduServiceInfoAidGroupClosure obj, Parcel parcel) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        // Here the handle type matches: the target (Parcel)AidGroup gains the receiver to become
        // (ApduServiceInfoAidGroupClosure, Parcel)AidGroup, which equals createFromParcelSiteType,
        // the type Linkage.site checks.
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (ApduServiceInfo.AidGroup) ((CallSite) linked.get()).getTarget().invokeExact(obj, parcel);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class<?>[] parameters = {ApduServiceInfoAidGroupClosure.class, Parcel.class};
    return MethodType.methodType(ApduServiceInfo.AidGroup.class, parameters);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ApduServiceInfoAidGroupClosure.class, "$$robo$$android_nfc_cardemulation_ApduServiceInfo_AidGroup_1$createFromParcel", originalCreateFromParcelType(), ApduServiceInfoAidGroupClosure.class), null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType originalCreateFromParcelType() {
    Class<?>[] parameters = {Parcel.class};
    return MethodType.methodType(ApduServiceInfo.AidGroup.class, parameters);
  }

  private static ApduServiceInfo.AidGroup[] linkNewArray(ApduServiceInfoAidGroupClosure obj, int size) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        // The site type (ApduServiceInfoAidGroupClosure, int)AidGroup[] is the target
        // (int)AidGroup[] plus the receiver.
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), originalNewArrayHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (ApduServiceInfo.AidGroup[]) ((CallSite) linked.get()).getTarget().invokeExact(obj, size);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType newArraySiteType() {
    Class<?>[] parameters = {ApduServiceInfoAidGroupClosure.class, Integer.TYPE};
    return MethodType.methodType(ApduServiceInfo.AidGroup[].class, parameters);
  }

  private static MethodHandle originalNewArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(ApduServiceInfoAidGroupClosure.class, "$$robo$$android_nfc_cardemulation_ApduServiceInfo_AidGroup_1$newArray", originalNewArrayType(), ApduServiceInfoAidGroupClosure.class), null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType originalNewArrayType() {
    Class<?>[] parameters = {Integer.TYPE};
    return MethodType.methodType(ApduServiceInfo.AidGroup[].class, parameters);
  }

  private static Object linkInitialize(ApduServiceInfoAidGroupClosure obj) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        // This site is bootstrapped by bootstrapInit and passes no target handle, so it gets only
        // the lookup, the name "initializing" and the type (ApduServiceInfoAidGroupClosure)Object.
        linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializeType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(obj);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    // Cell 8 is used only by the initialization call site.
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (java.lang.ReflectiveOperationException error) {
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

  private static MethodType initializeType() {
    Class<?>[] parameters = {ApduServiceInfoAidGroupClosure.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Lazily linked call sites and handles, cached once per cell; a link failure is cached and rethrown.
  private static final class Linkage {
    /**
     * The nine slots are fixed: 0, 3, 5 and 7 are call sites; 1 and 8 are bootstrap handles; 2, 4
     * and 6 are target handles.
     */
    private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);
    private final Object value;
    private final LinkageError error;

    private Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int position, Object value, LinkageError error) {
      // If two threads link the same cell at once, only the first stored Linkage wins, and both
      // return it, so all callers share one call site or one cached error.
      cells.compareAndSet(position, null, new Linkage(value, error));
      return cells.get(position);
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // arguments[0] is the lookup, arguments[1] the name, arguments[2] the requested
        // MethodType, and arguments[3], when given, the target handle.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!(((CallSite) made).getTarget().type().equals(arguments[2]))) {
          throw new WrongMethodTypeException();
        } else {
          return made;
        }
      } catch (Error error) {
        // An Error from the bootstrap, including the two thrown just above, goes through
        // unchanged; any other throwable is wrapped in BootstrapMethodError.
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    Object get() {
      // A cached failure is thrown again on every get, so a cell that failed never retries.
      if (error != null) {
        throw error;
      }
      return value;
    }

    private static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        } else {
          return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        }
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static LinkageError failure(java.lang.ReflectiveOperationException thrown) {
      // A LinkageError already present as the cause is returned as it is, and otherwise a matching
      // error is built. For example, a NoSuchMethodException with no cause becomes a
      // NoSuchMethodError whose cause is that exception.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      // IncompatibleClassChangeError is the fallback when the exception is none of the three more
      // specific kinds checked below.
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
      error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The cast to T is erased, so the throwable is rethrown as it is, checked exceptions
      // included. The declared RuntimeException return lets callers write throw pass(...) so the
      // compiler sees the branch end.
      throw (T) thrown;
    }
  }
}
