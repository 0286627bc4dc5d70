/*
 * Supplies VpnProfile instances read from a Parcel, and typed VpnProfile arrays, for the
 * Parcelable.Creator contract. Each public entry point, the constructor included, hands off to a
 * static invoke helper instead of running its own body. The helper asks InvokeDynamicSupport's
 * bootstrap for a CallSite whose default target is the private method holding the real body, then
 * invokes that target exactly. Linked sites, handles and linkage failures are cached per slot in
 * the shared Linkage.cells array, and only the first stored result for each slot is kept and
 * reused. Construction runs $$robo$init before the constructor call site.
 */
package com.android.internal.net;

import static java.lang.invoke.MethodType.methodType;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
        "This class is final. Consider using the real thing,"
                + " or adding/enhancing a Robolectric shadow for it.")
public class VpnProfileClosure implements Parcelable.Creator<VpnProfile>, ShadowedObject {
    /**
     * Fills __robo_data__ first, then dispatches the empty constructor body through call site cell
     * 0. If linking that site failed, the cached LinkageError is thrown here and again on every
     * later construction.
     */
    public VpnProfileClosure() {
        $$robo$init();
        invokeConstructor(this); // com.android.internal.net.VpnProfileClosure.__constructor__();
    }

    /**
     * Default target of the constructor call site. constructorHandle looks it up by this exact
     * name, so renaming it makes that lookup fail with NoSuchMethodError.
     */
    private void $$robo$$com_android_internal_net_VpnProfile_1$__constructor__() {
    }

    /**
     * Delegates to the call site in cell 3. The bootstrap decides which target runs, and the
     * private method below is only the default handed to it.
     */
    @Override
    public VpnProfile createFromParcel(Parcel in) {
        return invokeCreateFromParcel(this, in); // com.android.internal.net.VpnProfileClosure.createFromParcel(in);
    }

    /**
     * Reached through createFromParcelHandle by its exact name and the type (Parcel)VpnProfile, so
     * changing either breaks that lookup.
     */
    private final VpnProfile $$robo$$com_android_internal_net_VpnProfile_1$createFromParcel(Parcel in) {
            return new VpnProfile(in);
    }

    /**
     * Routes through the call site in cell 5, with cell 6 as the default target, the same way
     * createFromParcel does.
     */
    @Override
    public VpnProfile[] newArray(int size) {
        return invokeNewArray(this, size); // com.android.internal.net.VpnProfileClosure.newArray(size);
    }

    /**
     * Default body for newArray: a size of 0 yields an empty array, a negative size throws
     * NegativeArraySizeException, and all elements start null.
     */
    private final VpnProfile[] $$robo$$com_android_internal_net_VpnProfile_1$newArray(int size) {
            return new VpnProfile[size];
    }

    public Object __robo_data__;
    /**
     * Calls the initializing site only while __robo_data__ is null, so repeated calls keep the
     * first value. A null result leaves the field null, and the next call asks again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }
    /**
     * Returns the field as is, which is null before $$robo$init has stored a result.
     */
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * On first use, links cell 0 by passing the bootstrap this class's lookup, the name
     * __constructor__, the site type (VpnProfileClosure)void and the default target handle. A
     * LinkageError from linking is stored in the cell as well, so later calls rethrow it without
     * bootstrapping again.
     */
    private static void invokeConstructor(VpnProfileClosure $this) {
        // BEGIN CALLSITE com.android.internal.net.VpnProfileClosure.__constructor__();
        Linkage linked;
        linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // Any Throwable from the target, checked or not, leaves through pass unchanged and
        // unwrapped.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact($this);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
        // END CALLSITE com.android.internal.net.VpnProfileClosure.__constructor__();
    }

    /**
     * Cell 1 holds the static InvokeDynamicSupport.bootstrap handle, shared by the constructor,
     * createFromParcel and newArray sites. A missing or inaccessible method is turned into a
     * LinkageError by failure and cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException r) {
                linked = Linkage.keep(1, null, Linkage.failure(r));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match bootstrap's signature exactly for findStatic: lookup, name, site type, and one
     * extra MethodHandle for the default target.
     */
    private static MethodType bootstrapType() {
        return methodType(CallSite.class, Lookup.class, String.class, MethodType.class, MethodHandle.class);
    }

    /**
     * The receiver is the only parameter because the constructor body takes none.
     */
    private static MethodType constructorType() {
        return methodType(void.class, VpnProfileClosure.class);
    }

    /**
     * findSpecial binds the private body without virtual dispatch and puts the receiver first, so
     * the handle's type becomes (VpnProfileClosure)void, the same as constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(VpnProfileClosure.class, "$$robo$$com_android_internal_net_VpnProfile_1$__constructor__", noArgsType(), VpnProfileClosure.class), null);
            } catch (ReflectiveOperationException r) {
                linked = Linkage.keep(2, null, Linkage.failure(r));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgsType() {
        return methodType(void.class);
    }

    /**
     * Follows the same pattern as invokeConstructor, using cell 3 for the site and cell 4 for the
     * default target. invokeExact requires the static argument types VpnProfileClosure and Parcel,
     * and the VpnProfile cast, to match createFromParcelSiteType.
     */
    private static VpnProfile invokeCreateFromParcel(VpnProfileClosure $this, Parcel in) {
        // BEGIN CALLSITE com.android.internal.net.VpnProfileClosure.createFromParcel(in);
        Linkage linked;
        linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (VpnProfile) ((CallSite) linked.get()).getTarget().invokeExact($this, in);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
        // END CALLSITE com.android.internal.net.VpnProfileClosure.createFromParcel(in);
    }

    /**
     * Receiver plus parcel. site rejects any call site whose target type differs from this.
     */
    private static MethodType createFromParcelSiteType() {
        return methodType(VpnProfile.class, VpnProfileClosure.class, Parcel.class);
    }

    /**
     * Cell 4 holds the private (Parcel)VpnProfile body, which findSpecial turns into
     * (VpnProfileClosure, Parcel)VpnProfile.
     */
    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(VpnProfileClosure.class, "$$robo$$com_android_internal_net_VpnProfile_1$createFromParcel", createFromParcelType(), VpnProfileClosure.class), null);
            } catch (ReflectiveOperationException r) {
                linked = Linkage.keep(4, null, Linkage.failure(r));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType createFromParcelType() {
        return methodType(VpnProfile.class, Parcel.class);
    }

    /**
     * The size stays a primitive int, so invokeExact matches the int parameter in newArraySiteType
     * without boxing.
     */
    private static VpnProfile[] invokeNewArray(VpnProfileClosure $this, int size) {
        // BEGIN CALLSITE com.android.internal.net.VpnProfileClosure.newArray(size);
        Linkage linked;
        linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (VpnProfile[]) ((CallSite) linked.get()).getTarget().invokeExact($this, size);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
        // END CALLSITE com.android.internal.net.VpnProfileClosure.newArray(size);
    }

    private static MethodType newArraySiteType() {
        return methodType(VpnProfile[].class, VpnProfileClosure.class, int.class);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(VpnProfileClosure.class, "$$robo$$com_android_internal_net_VpnProfile_1$newArray", newArrayType(), VpnProfileClosure.class), null);
            } catch (ReflectiveOperationException r) {
                linked = Linkage.keep(6, null, Linkage.failure(r));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType newArrayType() {
        return methodType(VpnProfile[].class, int.class);
    }

    /**
     * Uses the separate bootstrapInit handle from cell 8 and passes no default target, only the
     * name initializing and the type (VpnProfileClosure)Object. The linked site is cached in cell
     * 7.
     */
    private static Object invokeInitializing(VpnProfileClosure $this) {
        Linkage linked;
        linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact($this);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException r) {
                linked = Linkage.keep(8, null, Linkage.failure(r));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Has three parameters, unlike bootstrapType, because the initializing site receives no target
     * handle.
     */
    private static MethodType bootstrapInitType() {
        return methodType(CallSite.class, Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initializingType() {
        return methodType(Object.class, VpnProfileClosure.class);
    }

    /**
     * Cache entry for one linked call site or handle, holding either the value or the LinkageError
     * from linking it. cells has one slot per index used above, nine in all.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first entry stored in a slot. A thread that loses a race
         * discards its own entry and returns the winner's, so every caller sees one value or one
         * error per cell.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error on each call, so a failed link fails the same way every time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments go to the bootstrap in order: lookup, name, site type and, except for the
         * initializing site, the default handle, so arguments[2] is the site type. The result must
         * be a CallSite whose target type equals that type, otherwise a ClassCastException or
         * WrongMethodTypeException is raised and wrapped. Errors propagate unchanged, and any
         * other Throwable becomes a BootstrapMethodError.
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
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a lookup failure into the matching LinkageError. A LinkageError cause is returned
         * as is; otherwise IllegalAccessException maps to IllegalAccessError,
         * NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError,
         * and anything else to IncompatibleClassChangeError. For example, a NoSuchMethodException
         * with no cause becomes a NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException r) {
            if (r.getCause() instanceof LinkageError) {
                return (LinkageError) r.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(r.getMessage());
            if (r instanceof IllegalAccessException) {
                error = new IllegalAccessError(r.getMessage());
            }
            if (r instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(r.getMessage());
            }
            if (r instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(r.getMessage());
            }
            error.initCause(r.getCause() == null ? r : r.getCause());
            return error;
        }

        /**
         * Throws t without wrapping it, and T is inferred as an unchecked type at each call site,
         * so checked exceptions need no declaration. It never returns; callers write throw before
         * it only so their catch block visibly ends.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
