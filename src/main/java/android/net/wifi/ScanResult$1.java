/*
 * A Parcelable.Creator for ScanResult whose constructor, createFromParcel and newArray do not run
 * their bodies directly: each calls a static helper that links a CallSite through
 * InvokeDynamicSupport.bootstrap, passing a handle to the matching private $$robo$$ body, and then
 * invokes that site's target. Linked sites, handles and linking errors are cached in numbered
 * Linkage.cells slots, so a slot is resolved once and every later call reuses it. The constructor
 * first fills __robo_data__ through an "initializing" site built by bootstrapInit, and only then
 * runs the constructor site.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class ScanResult$1 implements Parcelable.Creator<ScanResult>, ShadowedObject {
    /**
     * Holds the object returned by the initializing call site; $$robo$init sets it once and
     * $$robo$getData returns it.
     */
    public Object __robo_data__;

    /**
     * Constructor body reached through the handle in slot 2; it is empty, so constructing the
     * creator sets no state apart from __robo_data__.
     */
    private void $$robo$$android_net_wifi_ScanResult_1$__constructor__() {
    }

    /**
     * Parcel layout read in strict order: an int flag, an optional WifiSsid, two strings, two
     * ints, a long and two ints; the writer must use the same order or every later field is
     * misread.
     */
    private final ScanResult $$robo$$android_net_wifi_ScanResult_1$createFromParcel(Parcel in) {
        WifiSsid wifiSsid;
        // Only a flag of exactly 1 means a WifiSsid follows; any other value, such as 0, gives a
        // null ssid and nothing is read for it.
        if (in.readInt() == 1) {
            wifiSsid = WifiSsid.CREATOR.createFromParcel(in);
        } else {
            wifiSsid = null;
        }
        // Java evaluates arguments left to right, so the argument order here is the read order;
        // swapping two arguments would change which parcel value each one receives.
        return new ScanResult(wifiSsid, in.readString(), in.readString(), in.readInt(), in.readInt(), in.readLong(), in.readInt(), in.readInt());
    }

    /**
     * Returns an array of the given size with every element null; a negative size throws
     * NegativeArraySizeException.
     */
    private final ScanResult[] $$robo$$android_net_wifi_ScanResult_1$newArray(int size) {
        return new ScanResult[size];
    }

    private void __constructor__() {
        this.$$robo$$android_net_wifi_ScanResult_1$__constructor__();
    }

    /**
     * $$robo$init must run first so that __robo_data__ is set before the constructor call site is
     * invoked.
     */
    public ScanResult$1() {
        this.$$robo$init();
        callConstructor(this);
    }

    @Override
    public ScanResult createFromParcel(Parcel parcel) {
        // The result is whatever the target of the call site in slot 3 returns for this creator
        // and parcel.
        return callCreateFromParcel(this, parcel);
    }

    @Override
    public ScanResult[] newArray(int size) {
        return callNewArray(this, size);
    }

    /**
     * The null check makes this idempotent: a second call keeps the data already stored.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = callInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Slot 0 caches the constructor call site; when linking throws a LinkageError, that error is
     * cached too and rethrown by get() on this and every later call.
     */
    private static void callConstructor(ScanResult$1 creator) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(ScanResult$1.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", ScanResult$1.constructorType(), ScanResult$1.constructorHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        // invokeExact needs the exact static types (ScanResult$1)void, which match
        // constructorType; anything the target throws, checked or not, is rethrown unchanged by
        // pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(creator);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle shared by the constructor, createFromParcel and newArray
     * sites; a ReflectiveOperationException is mapped to a LinkageError by failure, so a cell only
     * ever caches an Error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", ScanResult$1.bootstrapType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * The signature must match InvokeDynamicSupport.bootstrap exactly, or findStatic fails and the
     * cached failure becomes a NoSuchMethodError.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The site type includes the receiver as its first parameter, while noArgVoidType does not;
     * findSpecial adds the receiver, so the body handle's type is also (ScanResult$1)void and
     * passes the check in Linkage.site.
     */
    private static MethodType constructorType() {
        Class[] parameters = new Class[]{ScanResult$1.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with ScanResult$1 as the special caller binds to this exact private
                // method, with no virtual dispatch.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ScanResult$1.class, "$$robo$$android_net_wifi_ScanResult_1$__constructor__", ScanResult$1.noArgVoidType(), ScanResult$1.class), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType noArgVoidType() {
        Class[] parameters = new Class[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 3 caches the createFromParcel site; the site's target must have type (ScanResult$1,
     * Parcel)ScanResult, or Linkage.site throws WrongMethodTypeException and that error gets
     * cached.
     */
    private static ScanResult callCreateFromParcel(ScanResult$1 creator, Parcel parcel) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(ScanResult$1.bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", ScanResult$1.createFromParcelSiteType(), ScanResult$1.createFromParcelHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            return (ScanResult) ((CallSite) linked.get()).getTarget().invokeExact(creator, parcel);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType createFromParcelSiteType() {
        Class[] parameters = new Class[]{ScanResult$1.class, Parcel.class};
        return MethodType.methodType(ScanResult.class, parameters);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ScanResult$1.class, "$$robo$$android_net_wifi_ScanResult_1$createFromParcel", ScanResult$1.createFromParcelType(), ScanResult$1.class), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType createFromParcelType() {
        Class[] parameters = new Class[]{Parcel.class};
        return MethodType.methodType(ScanResult.class, parameters);
    }

    /**
     * Slot 5 caches the newArray site; size is passed as a primitive int to match Integer.TYPE in
     * newArraySiteType, since invokeExact does no boxing.
     */
    private static ScanResult[] callNewArray(ScanResult$1 creator, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(ScanResult$1.bootstrapHandle(), MethodHandles.lookup(), "newArray", ScanResult$1.newArraySiteType(), ScanResult$1.newArrayHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }

        try {
            return (ScanResult[]) ((CallSite) linked.get()).getTarget().invokeExact(creator, size);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType newArraySiteType() {
        Class[] parameters = new Class[]{ScanResult$1.class, Integer.TYPE};
        return MethodType.methodType(ScanResult[].class, parameters);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(ScanResult$1.class, "$$robo$$android_net_wifi_ScanResult_1$newArray", ScanResult$1.newArrayType(), ScanResult$1.class), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType newArrayType() {
        Class[] parameters = new Class[]{Integer.TYPE};
        return MethodType.methodType(ScanResult[].class, parameters);
    }

    /**
     * Slot 7 uses bootstrapInit, which takes no body handle, so Linkage.site receives only the
     * lookup, the name and the type.
     */
    private static Object callInitializing(ScanResult$1 creator) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(ScanResult$1.initHandle(), MethodHandles.lookup(), "initializing", ScanResult$1.initializingType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }

        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(creator);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 8 caches the bootstrapInit handle, used only by the initializing site.
     */
    private static MethodHandle initHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", ScanResult$1.bootstrapInitType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class[] parameters = new Class[]{ScanResult$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or method handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * A cell is stored either with a value and a null error or with a null value and an error;
         * get() relies on error being null to return the value.
         */
        final LinkageError error;
        final Object value;
        /**
         * Nine slots, indexed 0 to 8, each fixed in one helper; a new cached item needs a bigger
         * array and an unused index.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        Linkage(Object value, LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs a Linkage only into an empty slot, so when threads race the first
         * one stored wins and every caller gets that same instance back, even if it holds a
         * failure.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }

        /**
         * A cached failure is thrown again on every use rather than retried.
         */
        Object get() {
            if (this.error == null) {
                return this.value;
            }

            throw this.error;
        }

        /**
         * arguments is (lookup, name, type[, body handle]), so arguments[2] is the expected
         * MethodType; for example, the newArray site must have target type (ScanResult$1,
         * int)ScanResult[].
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only a bootstrap with at least two parameters and a Lookup first; its result is
         * passed through an identity handle for the class in arguments[2], and any other bootstrap
         * shape throws BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2) {
                    if (bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                    }
                }

                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            Throwable cause;
            if ((thrown.getCause() instanceof LinkageError)) {
                return ((LinkageError) thrown.getCause());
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

            // The new error's cause is the underlying cause when there is one, otherwise the
            // reflective exception itself.
            if (thrown.getCause() == null) {
                cause = thrown;
            }
            else {
                cause = thrown.getCause();
            }

            error.initCause(cause);
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is unchecked and erased, so checked exceptions escape without
            // wrapping; callers write "throw pass(...)" so the compiler sees that the path ends.
            throw (T) thrown;
        }
    }

}
