/*
 * Builds VpnConfig objects from a Parcel and makes VpnConfig arrays, as a Parcelable.Creator whose
 * public constructor, createFromParcel and newArray never run their bodies directly. Each one
 * calls a static site method. On first use that method asks InvokeDynamicSupport.bootstrap for a
 * CallSite, passing a findSpecial handle to the matching private $$robo$$ body, and then calls the
 * site's target with invokeExact. Linkage$ keeps each resolved handle, call site or linkage error
 * in one slot of a static atomic array, so later calls reuse it and a failed link is rethrown on
 * each call. The constructor runs $$robo$init before its own site, so __robo_data__ is filled
 * first.
 */
package com.android.internal.net;

import android.app.PendingIntent;
import android.net.LinkAddress;
import android.net.RouteInfo;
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

/**
 * Linkage$.cells slots used here: 0 constructor site, 1 bootstrap handle, 2 constructor body
 * handle, 3 createFromParcel site, 4 its body handle, 5 newArray site, 6 its body handle, 7
 * initializing site, 8 bootstrapInit handle. A new site needs an unused index, and the array
 * length must grow with it.
 */
@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class VpnConfigClosure implements Parcelable.Creator<VpnConfig>, ShadowedObject {
    /**
     * Holds what the initializing call site returned for this instance; $$robo$init writes it only
     * while it is still null.
     */
    public Object __robo_data__;

    /**
     * Target of the slot 2 handle; the body is empty, so building a creator sets no state of its
     * own.
     */
    private void $$robo$$com_android_internal_net_VpnConfig_1$__constructor__() {
    }

    /**
     * Reads the fields in one fixed order, which has to be the order they were written, since a
     * Parcel is read sequentially with no field tags. addresses and routes are filled in place
     * rather than assigned, so this relies on new VpnConfig() leaving both lists non-null.
     */
    private final VpnConfig $$robo$$com_android_internal_net_VpnConfig_1$createFromParcel(Parcel parcel) {
        VpnConfig vpnConfig = new VpnConfig();
        vpnConfig.user = parcel.readString();
        vpnConfig.interfaze = parcel.readString();
        vpnConfig.session = parcel.readString();
        vpnConfig.mtu = parcel.readInt();
        parcel.readTypedList(vpnConfig.addresses, LinkAddress.CREATOR);
        parcel.readTypedList(vpnConfig.routes, RouteInfo.CREATOR);
        vpnConfig.dnsServers = parcel.createStringArrayList();
        vpnConfig.searchDomains = parcel.createStringArrayList();
        vpnConfig.configureIntent = (PendingIntent) parcel.readParcelable(null);
        vpnConfig.startTime = parcel.readLong();
        // legacy travels as an int: 0 gives false, and any other value, such as 1, gives true.
        vpnConfig.legacy = parcel.readInt() != 0;
        return vpnConfig;
    }

    /**
     * Returns an array of size nulls; a negative size throws NegativeArraySizeException.
     */
    private final VpnConfig[] $$robo$$com_android_internal_net_VpnConfig_1$newArray(int size) {
        return new VpnConfig[size];
    }

    private void __constructor__() {
        $$robo$$com_android_internal_net_VpnConfig_1$__constructor__();
    }

    /**
     * $$robo$init must come first so that __robo_data__ is set before the constructor site's
     * target runs with this instance.
     */
    public VpnConfigClosure() {
        $$robo$init();
        constructorSite(this);
    }

    @Override
    public VpnConfig createFromParcel(Parcel parcel) {
        return createFromParcelSite(this, parcel);
    }

    @Override
    public VpnConfig[] newArray(int size) {
        return newArraySite(this, size);
    }

    /**
     * The null check keeps a second call from replacing the stored value; if the initializing site
     * returned null, though, the next call asks it again.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initializingSite(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Links slot 0 on first call and caches the result. If linking throws a LinkageError, that
     * error is cached instead, so every later call rethrows it from linked.get(). Throwables from
     * the target, checked or not, leave unchanged through Linkage$.pass.
     */
    private static void constructorSite(VpnConfigClosure creator) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // bootstrapHandle() and constructorHandle() can throw their own cached
                // LinkageError, which the catch below then stores in slot 0 as well.
                linked = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(creator);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                // The bootstrap takes a lookup, a name, a type and the handle of the body method,
                // which matches bootstrapType.
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Turns a reflective failure into the matching LinkageError, so it can be cached
                // and rethrown like a direct LinkageError.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = VpnConfigClosure.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * findSpecial with VpnConfigClosure as the special caller binds the private body without
     * virtual dispatch. The handle's type gains the receiver as its first parameter, so ()void
     * becomes (VpnConfigClosure)void, which equals constructorSiteType.
     */
    private static MethodHandle constructorHandle() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(VpnConfigClosure.class, "$$robo$$com_android_internal_net_VpnConfig_1$__constructor__", constructorHandleType(), VpnConfigClosure.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorHandleType() {
        Class<?>[] parameters = new Class[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Follows the same link-then-invoke pattern as constructorSite, with slot 3 for the site and
     * slot 4 for the body handle.
     */
    private static VpnConfig createFromParcelSite(VpnConfigClosure creator, Parcel parcel) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            // The cast to VpnConfig must stay in place, because it forms part of the exact type
            // that invokeExact checks against createFromParcelSiteType.
            return (VpnConfig) ((CallSite) linked.get()).getTarget().invokeExact(creator, parcel);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Must equal the body handle's type once findSpecial prepends the receiver: (Parcel)VpnConfig
     * becomes (VpnConfigClosure, Parcel)VpnConfig.
     */
    private static MethodType createFromParcelSiteType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = VpnConfigClosure.class;
        parameters[1] = Parcel.class;
        return MethodType.methodType(VpnConfig.class, parameters);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(VpnConfigClosure.class, "$$robo$$com_android_internal_net_VpnConfig_1$createFromParcel", createFromParcelHandleType(), VpnConfigClosure.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType createFromParcelHandleType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = Parcel.class;
        return MethodType.methodType(VpnConfig.class, parameters);
    }

    /**
     * Links slot 5 with the body handle from slot 6; a cached LinkageError is rethrown on every
     * call.
     */
    private static VpnConfig[] newArraySite(VpnConfigClosure creator, int size) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            // size is passed as a primitive int to match Integer.TYPE in newArraySiteType; boxing it would
            // make invokeExact fail.
            return (VpnConfig[]) ((CallSite) linked.get()).getTarget().invokeExact(creator, size);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType newArraySiteType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = VpnConfigClosure.class;
        parameters[1] = Integer.TYPE;
        return MethodType.methodType(VpnConfig[].class, parameters);
    }

    private static MethodHandle newArrayHandle() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6, MethodHandles.lookup().findSpecial(VpnConfigClosure.class, "$$robo$$com_android_internal_net_VpnConfig_1$newArray", newArrayHandleType(), VpnConfigClosure.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType newArrayHandleType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = Integer.TYPE;
        return MethodType.methodType(VpnConfig[].class, parameters);
    }

    /**
     * Built from bootstrapInit with only a lookup, a name and a type, so there is no body handle.
     * Linkage$.site requires the target to take the instance and return Object.
     */
    private static Object initializingSite(VpnConfigClosure creator) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7, Linkage$.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            // The (Object) cast fixes the return type that invokeExact sees, which has to be
            // Object as in initializingSiteType.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(creator);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(8, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingSiteType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = VpnConfigClosure.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Each slot holds either a value or a LinkageError, and a slot is never replaced once set.
     */
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);
        final LinkageError error;
        final Object value;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot. If two threads link the same slot at once,
         * the losing thread drops its own result and returns the winner's entry, so every caller
         * sees one handle, one site or one error.
         */
        static Linkage$ keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error == null) {
                return this.value;
            }
            throw this.error;
        }

        /**
         * info is spread as the bootstrap's arguments: lookup, name, site type and, for body
         * sites, the body handle. So info[2] is always the requested site type. Errors pass
         * through unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle mh, Object... info) {
            try {
                Object result = mh.invokeWithArguments(info);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // If the constructor site's target came back typed (VpnConfigClosure)Object
                // instead of (VpnConfigClosure)void, this throws WrongMethodTypeException, which
                // the catch below wraps in BootstrapMethodError.
                if (!((CallSite) result).getTarget().type().equals(info[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires at least two parameters with a Lookup first, then runs mh and passes the result
         * through an identity handle for the class in info[2]. A reference of the wrong type
         * therefore fails with a ClassCastException wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle mh, Object... info) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) info[2]).invoke(mh.invokeWithArguments(info));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns a LinkageError cause as it is. Otherwise it maps IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError caused by that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError x = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                x = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                x = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                x = new NoSuchFieldError(e.getMessage());
            }
            // The new error was built with a message only, so its cause is still unset and
            // initCause cannot throw IllegalStateException.
            x.initCause(e.getCause() != null ? e.getCause() : e);
            return x;
        }

        // Rethrows any throwable without declaring it as checked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The RuntimeException return type lets callers write throw pass(thrown), so the
            // compiler sees that path end. The cast to T is erased, so the original throwable is
            // thrown as it is.
            throw (T) thrown;
        }
    }
}
