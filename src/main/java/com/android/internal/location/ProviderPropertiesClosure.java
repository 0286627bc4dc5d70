/*
 * Builds ProviderProperties objects from a Parcel and makes arrays of them, as a
 * Parcelable.Creator whose public methods do not run their bodies directly. The constructor,
 * createFromParcel and newArray each call a static bind method. On first use, that method asks a
 * Robolectric InvokeDynamicSupport bootstrap for a CallSite, handing it a handle to the matching
 * private $$robo$$ method, and then invokes the site's target. Linked sites, handles and link
 * failures are cached in the shared Linkage.cells array, so later calls skip the lookup. The
 * constructor runs $$robo$init before bindConstructor, so __robo_data__ is set before the routed
 * constructor body runs.
 */
package com.android.internal.location;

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
public class ProviderPropertiesClosure
  implements Parcelable.Creator<ProviderProperties>, ShadowedObject
{

// Internal Methods

  protected void $$robo$init() {
    // The data slot is filled only once, so a second call keeps the object bound by the first.
    if (__robo_data__ == null) {
      __robo_data__ = bindInitializing(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

// Uninstrumented Methods

  private void $$robo$$com_android_internal_location_ProviderProperties_1$__constructor__() {}

  /**
   * Reads nine ints in order. The first seven become booleans that are true only when the int is
   * exactly 1, so 0, 2 or -1 all give false, and the last two are passed as plain ints.
   */
  private final ProviderProperties $$robo$$com_android_internal_location_ProviderProperties_1$createFromParcel(Parcel in) {
    return new ProviderProperties(in.readInt() == 1, in.readInt() == 1,
        in.readInt() == 1, in.readInt() == 1, in.readInt() == 1, in.readInt() == 1,
        in.readInt() == 1, in.readInt(), in.readInt());
  }

  private final ProviderProperties[] $$robo$$com_android_internal_location_ProviderProperties_1$newArray(int size) {
    // A size of 0 gives an empty array, and a negative size throws NegativeArraySizeException.
    return new ProviderProperties[size];
  }

// Injected fields
  public Object __robo_data__;

// Injected constructors
  private void __constructor__() {
    $$robo$$com_android_internal_location_ProviderProperties_1$__constructor__();
  }

  public ProviderPropertiesClosure() {
    // Binds the data slot before the constructor body is routed, so that body runs with
    // __robo_data__ already set.
    $$robo$init();
    bindConstructor(this);
  }

  public ProviderProperties createFromParcel(final Parcel parcel) {
    // The Parcel is not read here; the call site's target reads it.
    return bindCreateFromParcel(this, parcel);
  }

  public ProviderProperties[] newArray(final int size) {
    return bindNewArray(this, size);
  }

  // Each call goes through a call site that is linked once and cached in its Linkage cell.
  private static void bindConstructor(final ProviderPropertiesClosure receiver) {
    // Cell 0 caches this site. On a miss the site is linked and stored, and a LinkageError from
    // linking is stored in its place, so every later call rethrows that same error rather than
    // retrying.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()),
            null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(0, null, failure);
      }
    }
    // invokeExact needs the call to match the site type (ProviderPropertiesClosure)void exactly,
    // which Linkage.site checked when linking.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      // pass rethrows the target's throwable unchanged, checked ones included, without wrapping.
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 holds the bootstrap handle that the sites in cells 0, 3 and 5 share.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException x) {
        // A reflective lookup failure becomes a matching LinkageError, so it can be cached and
        // thrown like a link error.
        linked = Linkage.keep(1, null, Linkage.failure(x));
      } catch (LinkageError failure) {
        linked = Linkage.keep(1, null, failure);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // Lookup, name, site type and one extra handle, which is the target handle that the bind
    // methods pass through Linkage.site.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorSiteType() {
    Class<?>[] parameters = {ProviderPropertiesClosure.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with this class as caller binds the private method without virtual dispatch
        // and prepends the receiver, giving type (ProviderPropertiesClosure)void.
        linked = Linkage.keep(2,
            MethodHandles.lookup().findSpecial(ProviderPropertiesClosure.class,
                "$$robo$$com_android_internal_location_ProviderProperties_1$__constructor__", noArgsType(),
                ProviderPropertiesClosure.class), null);
      } catch (ReflectiveOperationException x) {
        linked = Linkage.keep(2, null, Linkage.failure(x));
      } catch (LinkageError failure) {
        linked = Linkage.keep(2, null, failure);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgsType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  private static ProviderProperties bindCreateFromParcel(final ProviderPropertiesClosure receiver, final Parcel in) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle()),
            null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(3, null, failure);
      }
    }
    try {
      // The cast is part of the invokeExact signature: without it the symbolic return type would
      // be Object and the call would throw WrongMethodTypeException.
      return (ProviderProperties) ((CallSite) linked.get()).getTarget().invokeExact(receiver, in);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class<?>[] parameters = {ProviderPropertiesClosure.class, Parcel.class};
    return MethodType.methodType(ProviderProperties.class, parameters);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup().findSpecial(ProviderPropertiesClosure.class,
                "$$robo$$com_android_internal_location_ProviderProperties_1$createFromParcel", createFromParcelType(),
                ProviderPropertiesClosure.class), null);
      } catch (ReflectiveOperationException x) {
        linked = Linkage.keep(4, null, Linkage.failure(x));
      } catch (LinkageError failure) {
        linked = Linkage.keep(4, null, failure);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createFromParcelType() {
    Class<?>[] parameters = {Parcel.class};
    return MethodType.methodType(ProviderProperties.class, parameters);
  }

  private static ProviderProperties[] bindNewArray(final ProviderPropertiesClosure receiver, final int size) {
    // Same pattern as bindConstructor, with cell 5 for the site and cell 6 for the target handle.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle()), null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(5, null, failure);
      }
    }
    try {
      // size stays an unboxed int so the call matches
      // (ProviderPropertiesClosure,int)ProviderProperties[] exactly.
      return (ProviderProperties[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver, size);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType newArraySiteType() {
    Class<?>[] parameters = {ProviderPropertiesClosure.class, int.class};
    return MethodType.methodType(ProviderProperties[].class, parameters);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup().findSpecial(ProviderPropertiesClosure.class,
                "$$robo$$com_android_internal_location_ProviderProperties_1$newArray", newArrayType(),
                ProviderPropertiesClosure.class), null);
      } catch (ReflectiveOperationException x) {
        linked = Linkage.keep(6, null, Linkage.failure(x));
      } catch (LinkageError failure) {
        linked = Linkage.keep(6, null, failure);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType newArrayType() {
    Class<?>[] parameters = {int.class};
    return MethodType.methodType(ProviderProperties[].class, parameters);
  }

  private static Object bindInitializing(final ProviderPropertiesClosure receiver) {
    // Links with no target handle: the init bootstrap gets only lookup, name and type, and the
    // result of its site becomes __robo_data__.
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()),
            null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(7, null, failure);
      }
    }
    try {
      // The (Object) cast keeps the exact type (ProviderPropertiesClosure)Object.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException x) {
        linked = Linkage.keep(8, null, Linkage.failure(x));
      } catch (LinkageError failure) {
        linked = Linkage.keep(8, null, failure);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initializingSiteType() {
    Class<?>[] parameters = {ProviderPropertiesClosure.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static final class Linkage {
    /**
     * One slot per cached item: 0 constructor site, 1 bootstrap, 2 constructor target, 3
     * createFromParcel site, 4 its target, 5 newArray site, 6 its target, 7 initializing site, 8
     * init bootstrap. A null slot means not linked yet.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);
    /**
     * The bind methods set either a linked value or the linking error, never both.
     */
    final Object value;
    final LinkageError error;
  
    Linkage(
       final Object value,
       final LinkageError error ) {
      super(  );
      this.value = value;
      this.error = error;
    }
  
    static Linkage keep(
       final int cell,
       final Object value,
       final LinkageError error ) {
      // compareAndSet lets only the first thread fill a slot. A thread that lost the race reads
      // back the winner's Linkage, so all callers share one site.
      cells.compareAndSet(cell,null,new Linkage(value,error));
      return cells.get(cell);
    }
  
    Object get() {
      // A stored error is thrown again on every use.
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }
  
    static Object site( final MethodHandle bootstrap,final Object... arguments ) {
      try {
        // arguments holds lookup, name and site type, then any extra values, so arguments[2] is
        // the expected site type checked below.
        Object bootstrapped = bootstrap.invokeWithArguments(arguments);
        if (!(bootstrapped instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite) bootstrapped).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        } else {
          return bootstrapped;
        }
      } catch (Error ex) {
        // Errors pass unchanged; other throwables, including the ClassCastException and
        // WrongMethodTypeException above, are wrapped in BootstrapMethodError.
        throw ex;
      } catch (Throwable cause) {
        throw new BootstrapMethodError(cause);
      }
    }
  
    static Object constant( final MethodHandle bootstrap,final Object... arguments ) {
      try {
        // The bootstrap must take at least two parameters, with Lookup first.
        if (bootstrap.type().parameterCount() < 2 || (!(bootstrap.type().parameterType(0) == MethodHandles.Lookup.class))) {
          throw new BootstrapMethodError();
        } else {
          // invoke on the identity handle for the class in arguments[2] converts the bootstrap
          // result to that type, for example unboxing an Integer when arguments[2] is int.class.
          return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        }
      } catch (Error ex) {
        throw ex;
      } catch (Throwable cause) {
        throw new BootstrapMethodError(cause);
      }
    }
  
    static LinkageError failure( final ReflectiveOperationException cause ) {
      // An exception that wraps a LinkageError yields that error itself.
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      } else {
        // Later checks override earlier ones. IncompatibleClassChangeError remains only for other
        // reflective exceptions, such as ClassNotFoundException or InstantiationException.
        LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
        if ((cause instanceof IllegalAccessException)) {
          error = new IllegalAccessError(cause.getMessage());
        }
        if ((cause instanceof NoSuchMethodException)) {
          error = new NoSuchMethodError(cause.getMessage());
        }
        if ((cause instanceof NoSuchFieldException)) {
          error = new NoSuchFieldError(cause.getMessage());
        }
        // The cause is the exception's own cause if it has one, otherwise the reflective exception
        // itself.
        error.initCause(cause.getCause() == null ? cause : cause.getCause());
        return error;
      }
    }
  
    // Rethrows any throwable unchecked; the return type only lets callers write "throw pass(t)".
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
