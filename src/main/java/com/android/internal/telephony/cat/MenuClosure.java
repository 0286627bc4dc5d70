/*
 * Acts as a Parcelable.Creator for Menu, but its constructor and both creator methods do not run
 * their private bodies directly. Each public entry passes itself and its arguments to a static
 * invoke helper. On first use, that helper asks InvokeDynamicSupport.bootstrap for a CallSite,
 * handing it a findSpecial handle to the matching private body. It then calls the site's target
 * with invokeExact. Linked sites, handles and linking errors are kept in the shared Linkage slot
 * array, so later calls skip the lookup. The constructor runs $$robo$init before its own call
 * site, so __robo_data__ is filled before any other step.
 */
package com.android.internal.telephony.cat;

import android.os.Parcel;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;

@com.google.errorprone.annotations.DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class MenuClosure  implements android.os.Parcelable.Creator<Menu>, org.robolectric.internal.bytecode.ShadowedObject{
/**
 * Per-instance object returned by the initializing call site. $$robo$init writes it only while it
 * is null, and $$robo$getData reads it back.
 */
public Object __robo_data__;

        private void $$robo$$com_android_internal_telephony_cat_Menu_1$__constructor__(){}

        /**
         * Builds the Menu through ReflectionHelpers.callConstructor with one Parcel parameter, so
         * it reaches Menu's Parcel constructor whatever that constructor's visibility.
         * createFromParcel reaches this body only through the call site linked in slot 3.
         */
        private final com.android.internal.telephony.cat.Menu $$robo$$com_android_internal_telephony_cat_Menu_1$createFromParcel(android.os.Parcel in){
            return org.robolectric.util.ReflectionHelpers.callConstructor(com.android.internal.telephony.cat.Menu.class, org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.os.Parcel.class, in));
        }

        /**
         * A negative size makes the array creation throw NegativeArraySizeException, and a size of
         * zero yields an empty array.
         */
        private final com.android.internal.telephony.cat.Menu[] $$robo$$com_android_internal_telephony_cat_Menu_1$newArray(int size){
            return new com.android.internal.telephony.cat.Menu[size];
        }

        private void __constructor__() {
            $$robo$$com_android_internal_telephony_cat_Menu_1$__constructor__();
        }

        public MenuClosure() {
            // Initialisation must come first. $$robo$init stores the data object, then the slot 0
            // call site runs, whose handle points at the empty private constructor body.
            $$robo$init(); invokeConstructor(this);
        }

        public com.android.internal.telephony.cat.Menu createFromParcel(android.os.Parcel source) {
            // The result is whatever the target linked in slot 3 returns, typed as Menu.
            return invokeCreateFromParcel(this, source);
        }

        public com.android.internal.telephony.cat.Menu[] newArray(int size) {
            return invokeNewArray(this, size);
        }

    protected void $$robo$init() {
        // The null guard keeps the first data object, so calling this again never replaces it.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

        public Object $$robo$getData() {
            return __robo_data__;
        }

    private static void invokeConstructor(MenuClosure instance) {
        // Links slot 0 lazily: bootstrap receives the lookup, the name __constructor__, the type
        // (MenuClosure)void and the body handle. A LinkageError from linking, such as the
        // BootstrapMethodError raised by site, is cached, so every later construction rethrows it
        // without relinking.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (final LinkageError error) {
                linkage = Linkage.keep (0, null, error);}
        }
        // invokeExact needs the call type to equal (MenuClosure)void exactly, which site already
        // checked against constructorType(). Anything the target throws, checked or not, leaves
        // through pass unchanged.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);}
    }

    private static MethodHandle bootstrapHandle() {
        // Resolves InvokeDynamicSupport.bootstrap once into slot 1, and all three body call sites
        // share it. A failed lookup is stored as a LinkageError, and get rethrows it on each call.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (final ReflectiveOperationException exception) {
                linkage = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (final LinkageError error) {
                linkage = Linkage.keep(1, null, error);}
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Order matters: site passes lookup, name, type and body handle positionally in exactly
        // this order.
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        final Class<?>[] parameters = {MenuClosure.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        // findSpecial with MenuClosure as caller binds the private body without virtual dispatch
        // and prepends the receiver. The ()void body type therefore becomes (MenuClosure)void,
        // which matches constructorType.
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                2, MethodHandles.lookup().findSpecial(MenuClosure.class, "$$robo$$com_android_internal_telephony_cat_Menu_1$__constructor__", constructorBodyType(), MenuClosure.class),
                                null);
            } catch (final ReflectiveOperationException exception) {
                linkage = Linkage.keep(2, null, Linkage.failure(exception));
            } catch (final LinkageError error) {
                linkage = Linkage.keep(2, null, error);}
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorBodyType() {
        final Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    private static Menu invokeCreateFromParcel(MenuClosure instance, Parcel parcel) {
        // The (Menu) cast on the result is part of the invokeExact signature. With it, the call
        // type is (MenuClosure, Parcel)Menu, equal to createFromParcelType(); without it, the call
        // would throw WrongMethodTypeException.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                3,
                                Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle()),
                                null);
            } catch (final LinkageError error) {
                linkage = Linkage.keep(3, null, error);}
        }
        try {
            return (Menu) ((CallSite) linkage.get()).getTarget().invokeExact(instance, parcel);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);}
    }

    private static MethodType createFromParcelType() {
        final Class<?>[] parameters = {MenuClosure.class, Parcel.class};
        return MethodType.methodType(Menu.class, parameters);
    }

    private static MethodHandle createFromParcelHandle() {
        // If the body method cannot be found, the NoSuchMethodException is turned by failure into
        // a NoSuchMethodError and stored in slot 4. Every later createFromParcel link attempt then
        // fails with that same error.
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                4,
                                MethodHandles.lookup()
                                .findSpecial(
                                        MenuClosure.class,
                                        "$$robo$$com_android_internal_telephony_cat_Menu_1$createFromParcel",
                                        createFromParcelBodyType(),
                                        MenuClosure.class),
                                null);
            } catch (final ReflectiveOperationException exception) {
                linkage = Linkage.keep(4, null, Linkage.failure(exception));
            } catch (final LinkageError error) {
                linkage = Linkage.keep(4, null, error);}
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType createFromParcelBodyType() {
        final Class<?>[] parameters = {Parcel.class};
        return MethodType.methodType(Menu.class, parameters);
    }

    private static Menu[] invokeNewArray(MenuClosure instance, int size) {
        // size is passed as a primitive int, so the call type is (MenuClosure, int)Menu[],
        // matching newArrayType(); the site is cached in slot 5.
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle()), null);
            } catch (final LinkageError error) {
                linkage = Linkage.keep(5, null, error);}
        }
        try {
            return (Menu[]) ((CallSite) linkage.get()).getTarget().invokeExact(instance, size);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);}
    }

    private static MethodType newArrayType() {
        final Class<?>[] parameters = {MenuClosure.class, int.class};
        return MethodType.methodType(Menu[].class, parameters);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                6,
                                MethodHandles.lookup()
                                .findSpecial(MenuClosure.class, "$$robo$$com_android_internal_telephony_cat_Menu_1$newArray", newArrayBodyType(), MenuClosure.class),
                                null);
            } catch (final ReflectiveOperationException exception) {
                linkage = Linkage.keep(6, null, Linkage.failure(exception));
            } catch (final LinkageError error) {
                linkage = Linkage.keep(6, null, error);}
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType newArrayBodyType() {
        final Class<?>[] parameters = {int.class};
        return MethodType.methodType(Menu[].class, parameters);
    }

    private static Object invokeInit(MenuClosure instance) {
        // Unlike the other sites, this one uses bootstrapInit with only lookup, name and type,
        // with no body handle. The target, of type (MenuClosure)Object, supplies the data object
        // and is cached in slot 7.
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (final LinkageError error) {
                linkage = Linkage.keep(7, null, error);}
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);}
    }

    private static MethodHandle bootstrapInitHandle() {
        // Slot 8 holds the bootstrapInit handle, resolved and cached just like the bootstrap
        // handle in slot 1.
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (final ReflectiveOperationException exception) {
                linkage = Linkage.keep(8, null, Linkage.failure(exception));
            } catch (final LinkageError error) {
                linkage = Linkage.keep(8, null, error);}
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() {
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        final Class<?>[] parameters = {MenuClosure.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle, or the error from linking it, in a fixed slot.
    private static final class Linkage {
        /**
         * Nine slots, one for each index from 0 to 8 used above; a new linked call needs a new
         * index and a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);;

        final Object value;

        /**
         * Callers pass either a value with a null error or a null value with the error that
         * linking raised.
         */
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet from null lets only the first writer store an entry. A thread that
            // loses the race gets the winner's entry back, so all threads share one handle or call
            // site, and a failure, once stored, stays.
            cells.compareAndSet(cell, (Linkage) null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // Rethrows the same cached error instance on every call rather than a fresh one.
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                // A bootstrap that returns something other than a CallSite raises
                // ClassCastException here, which the catch below wraps as BootstrapMethodError.
                if ((!(made instanceof CallSite))) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType each caller passes third, after lookup and name.
                // A target of any other type would make the later invokeExact fail, so it is
                // rejected here instead.
                if ((!((CallSite) made).getTarget().type().equals(arguments[2]))) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);}
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if ((bootstrap.type().parameterCount() < 2)) {
                    throw new BootstrapMethodError();
                }
                if ((bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity(((Class<?>) arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);}
        }

        static LinkageError failure(final ReflectiveOperationException thrown) {
            // Maps a reflective failure to a LinkageError: a LinkageError cause is returned as is.
            // Otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException
            // gives NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and any other
            // exception gives IncompatibleClassChangeError.
            if ((thrown.getCause() instanceof LinkageError)) {
                return (LinkageError) thrown.getCause();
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
            // The cause is the exception's own cause when present, else the exception itself. For
            // example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
            // cause is that exception.
            error.initCause(((thrown.getCause() == null) ? thrown : thrown.getCause()));
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            // The unchecked cast lets checked exceptions escape. The RuntimeException return type
            // exists only so callers can write throw pass(x); the method never returns.
            throw ((T) thrown);
        }
    }
}
