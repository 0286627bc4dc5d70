/*
 * Supplies a Parcelable.Creator for TextMessage whose constructor and public methods never run
 * their bodies inline: each forwards to a static link method that obtains a CallSite from
 * InvokeDynamicSupport and invokes its target. The call sites, and the method handles to the
 * private bodies they are built from, are created lazily and cached in the nine slots of the
 * nested Linkage class, shared by every instance. Construction first fills __robo_data__ through
 * the "initializing" site and then runs the constructor site. createFromParcel and newArray take
 * the same route to bodies that build a TextMessage from a Parcel or allocate an array.
 */
package com.android.internal.telephony.cat;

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
public class TextMessageClosure implements Parcelable.Creator<TextMessage>, ShadowedObject {
    /**
     * Per-instance data exposed by $$robo$getData; $$robo$init sets it from the initializing call
     * site and keeps it once it is non-null.
     */
    public Object __robo_data__;
    private void __constructor__() {
        $$robo$$com_android_internal_telephony_cat_TextMessage_1$__constructor__();
    }

    /**
     * Empty body; constructorHandle binds to it with findSpecial and hands that handle to the
     * bootstrap, so renaming it or changing its signature makes construction fail to link with
     * NoSuchMethodError.
     */
    private final void $$robo$$com_android_internal_telephony_cat_TextMessage_1$__constructor__() {
    }

    /**
     * The result is whatever the target of cached call-site slot 3 returns, not a direct call of
     * the private body below.
     */
    public TextMessage createFromParcel(Parcel in) {
        return linkCreateFromParcel(this, in);
    }
    /**
     * Builds the TextMessage by reflectively invoking its constructor that takes a single Parcel,
     * through Robolectric's ReflectionHelpers, passing the given parcel along.
     */
    private final com.android.internal.telephony.cat.TextMessage $$robo$$com_android_internal_telephony_cat_TextMessage_1$createFromParcel(Parcel in) {
        return org.robolectric.util.ReflectionHelpers.callConstructor(TextMessage.class, org.robolectric.util.ReflectionHelpers.ClassParameter.from(Parcel.class, in));
    }

    /**
     * Routed through call-site slot 5 in the same way as createFromParcel.
     */
    public com.android.internal.telephony.cat.TextMessage[] newArray(int size) {
        return linkNewArray(this, size);
    }
    /**
     * Every element starts null; size 0 gives an empty array and a negative size throws
     * NegativeArraySizeException.
     */
    private final com.android.internal.telephony.cat.TextMessage[] $$robo$$com_android_internal_telephony_cat_TextMessage_1$newArray(int size) {
        return new TextMessage[size];
    }

    /**
     * The null check keeps this idempotent: a second call leaves the first value in place instead
     * of invoking the initializing site again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = linkInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }


    /*
     * Call sites and method handles are linked lazily on first use and cached per slot in Linkage.cells,
     * together with any linkage error.
     */
    private static final class Linkage {
        /**
         * Slot map: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3
         * createFromParcel site, 4 its handle, 5 newArray site, 6 its handle, 7 initializing site,
         * 8 bootstrapInit handle; the length 9 must grow if a slot is added.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        /**
         * compareAndSet only fills an empty slot, so when two threads link at once the first store
         * wins and both get that same entry back; the loser's freshly built value is dropped.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Each keep call in this class passes either a value with a null error or a null value
         * with the error.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Because failures are cached, a slot that failed to link throws the same LinkageError
         * instance on every later call and is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type[, handle]) and accepts the result only if it
         * is a CallSite whose target type equals arguments[2], the expected MethodType; otherwise
         * ClassCastException or WrongMethodTypeException is raised and then wrapped below.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            }
            catch (Error e) {
                // Errors, LinkageErrors included, escape unchanged so the callers' catch blocks
                // can cache them; every other throwable, including the two checks above, becomes a
                // BootstrapMethodError, which is itself a LinkageError.
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Turns a reflective lookup failure into a LinkageError of matching kind: for example
         * NoSuchMethodException becomes NoSuchMethodError with the same message,
         * IllegalAccessException becomes IllegalAccessError, and any unlisted kind becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is, without a new wrapper.
            if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            // The new error's cause is the underlying cause when there is one, otherwise the
            // reflective exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Rethrows any throwable, checked or not, without wrapping: the cast to T is unchecked
         * after erasure, and with T as RuntimeException the caller needs no throws clause; the
         * return type lets callers write throw pass(e) so the branch visibly ends.
         */
        static<T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T)e;
        }
    }

    /**
     * Links slot 0 on first use from the bootstrap handle, the name "__constructor__",
     * constructorType and constructorHandle, then invokes the target with this instance; a failed
     * link is cached and rethrown by site.get() on this and every later construction.
     */
    private static void linkConstructor(TextMessageClosure self) {
        Linkage site = Linkage.cells.get(0);
        if (site == null) {
            try {
                site = Linkage.keep(0, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError linkage) {
                site = Linkage.keep(0, null, linkage);
            }
        }
        try {
            ((CallSite)site.get()).getTarget().invokeExact(self);
        } catch (Throwable e) {
            // Anything the target throws, checked exceptions included, reaches the constructor's
            // caller unwrapped.
            throw Linkage.<RuntimeException>pass(e);
        }
    }
    /**
     * Same pattern on slot 3; the site type (TextMessageClosure, Parcel)TextMessage must equal the
     * handle's type, which findSpecial derives by prepending the receiver to (Parcel)TextMessage.
     */
    private static com.android.internal.telephony.cat.TextMessage linkCreateFromParcel(com.android.internal.telephony.cat.TextMessageClosure self, Parcel parcel) {
        Linkage site = Linkage.cells.get(3);
        if (site == null) {
            try {
                site = Linkage.keep(3, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle()), null);
            } catch (LinkageError linkage) {
                site = Linkage.keep(3, null, linkage);
            }
        }
        try {
            // invokeExact needs the call's symbolic type to equal the target type exactly, hence
            // the cast to TextMessage; without it the symbolic return type would be Object and the
            // call would throw WrongMethodTypeException.
            return (com.android.internal.telephony.cat.TextMessage)((CallSite)site.get()).getTarget().invokeExact(self, parcel);
        } catch (Throwable e) {
            throw Linkage.<RuntimeException>pass(e);
        }
    }
    private static com.android.internal.telephony.cat.TextMessage[] linkNewArray(com.android.internal.telephony.cat.TextMessageClosure self, int size) {
        Linkage site = Linkage.cells.get(5);
        if (site == null) {
            try {
                site = Linkage.keep(5, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle()), null);
            } catch (LinkageError linkage) {
                site = Linkage.keep(5, null, linkage);
            }
        }
        try {
            return (com.android.internal.telephony.cat.TextMessage[])((CallSite)site.get()).getTarget().invokeExact(self, size);
        } catch (Throwable e) {
            throw Linkage.<RuntimeException>pass(e);
        }
    }
    /**
     * Uses the three-argument bootstrapInit with no method handle, so only the name and
     * initializingType are supplied; the Object the target returns becomes __robo_data__.
     */
    private static Object linkInitializing(TextMessageClosure self) {
        Linkage site = Linkage.cells.get(7);
        if (site == null) {
            try {
                site = Linkage.keep(7, Linkage.site(bootstrapInitMethod(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError linkage) {
                site = Linkage.keep(7, null, linkage);
            }
        }
        try {
            return (Object)((CallSite)site.get()).getTarget().invokeExact(self);
        } catch (Throwable e) {
            throw Linkage.<RuntimeException>pass(e);
        }
    }

    /**
     * Looks up the static InvokeDynamicSupport.bootstrap once and caches it in slot 1; a missing
     * or inaccessible method is converted by failure and cached, so every site that needs it fails
     * to link the same way.
     */
    private static final MethodHandle bootstrapMethod() {
        Linkage site = Linkage.cells.get(1);
        if (site == null) {
            try {
                site = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException linkage) {
                site = Linkage.keep(1, null, Linkage.failure(linkage));
            } catch (LinkageError linkage) {
                site = Linkage.keep(1, null, linkage);
            }
        }
        return (MethodHandle)site.get();
    }

    private static final MethodType bootstrapMethodType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class});
    }

    private static final MethodType constructorType() {
        return MethodType.methodType(void.class, new Class<?>[] {com.android.internal.telephony.cat.TextMessageClosure.class});
    }

    private static final MethodHandle constructorHandle() {
        Linkage site = Linkage.cells.get(2);
        if (site == null) {
            try {
                // findSpecial with this class as the special caller reaches the private method
                // without virtual dispatch; the handle type becomes (TextMessageClosure)void,
                // equal to constructorType, as the check in Linkage.site requires.
                site = Linkage.keep(2, MethodHandles.lookup().findSpecial(TextMessageClosure.class, "$$robo$$com_android_internal_telephony_cat_TextMessage_1$__constructor__", noArgVoidType(), TextMessageClosure.class), null);
            } catch (ReflectiveOperationException linkage) {
                site = Linkage.keep(2, null, Linkage.failure(linkage));
            } catch (LinkageError linkage) {
                site = Linkage.keep(2, null, linkage);
            }
        }
        return (MethodHandle)site.get();
    }

    private static final MethodType noArgVoidType() {
        return MethodType.methodType(void.class, new Class<?>[] {});
    }

    private static final MethodType createFromParcelSiteType() {
        return MethodType.methodType(com.android.internal.telephony.cat.TextMessage.class, new Class<?>[] {com.android.internal.telephony.cat.TextMessageClosure.class, Parcel.class});
    }

    private static final MethodHandle createFromParcelHandle() {
        Linkage site = Linkage.cells.get(4);
        if (site == null) {
            try {
                site = Linkage.keep(4, MethodHandles.lookup().findSpecial(TextMessageClosure.class, "$$robo$$com_android_internal_telephony_cat_TextMessage_1$createFromParcel", createFromParcelType(), TextMessageClosure.class), null);
            } catch (ReflectiveOperationException linkage) {
                site = Linkage.keep(4, null, Linkage.failure(linkage));
            } catch (LinkageError linkage) {
                site = Linkage.keep(4, null, linkage);
            }
        }
        return (MethodHandle)site.get();
    }

    private static final MethodType createFromParcelType() {
        return MethodType.methodType(com.android.internal.telephony.cat.TextMessage.class, new Class<?>[] {Parcel.class});
    }

    private static final MethodType newArraySiteType() {
        return MethodType.methodType(com.android.internal.telephony.cat.TextMessage[].class, new Class<?>[] {com.android.internal.telephony.cat.TextMessageClosure.class, int.class});
    }

    private static final MethodHandle newArrayHandle() {
        Linkage site = Linkage.cells.get(6);
        if (site == null) {
            try {
                site = Linkage.keep(6, MethodHandles.lookup().findSpecial(TextMessageClosure.class, "$$robo$$com_android_internal_telephony_cat_TextMessage_1$newArray", newArrayType(), TextMessageClosure.class), null);
            } catch (ReflectiveOperationException linkage) {
                site = Linkage.keep(6, null, Linkage.failure(linkage));
            } catch (LinkageError linkage) {
                site = Linkage.keep(6, null, linkage);
            }
        }
        return (MethodHandle)site.get();
    }

    private static final MethodType newArrayType() {
        return MethodType.methodType(com.android.internal.telephony.cat.TextMessage[].class, new Class<?>[] {int.class});
    }

    /**
     * Slot 8 caches the bootstrapInit handle with the same failure handling as bootstrapMethod.
     */
    private static final MethodHandle bootstrapInitMethod() {
        Linkage site = Linkage.cells.get(8);
        if (site == null) {
            try {
                site = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitMethodType()), null);
            } catch (ReflectiveOperationException linkage) {
                site = Linkage.keep(8, null, Linkage.failure(linkage));
            } catch (LinkageError linkage) {
                site = Linkage.keep(8, null, linkage);
            }
        }
        return (MethodHandle)site.get();
    }

    private static final MethodType bootstrapInitMethodType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static final MethodType initializingType() {
        return MethodType.methodType(Object.class, new Class<?>[] {com.android.internal.telephony.cat.TextMessageClosure.class});
    }
    /**
     * Order matters: $$robo$init runs first so __robo_data__ is already set when the constructor
     * site's target runs.
     */
    public TextMessageClosure() {
        $$robo$init();
        linkConstructor(this);
    }
}
