/*
 * Supplies a timezone ID read from the persist.sys.timezone system property, but runs both
 * construction and getId through call sites built by Robolectric's InvokeDynamicSupport bootstrap
 * methods instead of calling the bodies directly. Each route builds a MethodHandle or CallSite on
 * first use and stores it, or the LinkageError from building it, in a fixed slot of the shared
 * Linkage.cells array, then reuses that slot. Slots: 0 constructor site, 1 bootstrap handle, 2
 * constructor body handle, 3 getId site, 4 getId body handle, 5 init site, 6 init bootstrap
 * handle. The constructor fills __robo_data__ through the init site before running the constructor
 * site.
 */
package com.android.internal.os;

import android.os.SystemProperties;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.harmony.luni.internal.util.TimezoneGetter;
import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
        "This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class RuntimeInitClosure extends TimezoneGetter implements ShadowedObject {

    /**
     * Goes through invokeGetId, so the linked CallSite's target decides which code produces the
     * ID.
     */
    @Override
    public String getId() {
        return invokeGetId(this);
    }

    /**
     * Holds whatever the "initializing" call site returned for this instance; $$robo$getData hands
     * it out unchanged.
     */
    public Object __robo_data__;

    /**
     * Runs the init site only while the field is null, so a non-null first result is kept on later
     * calls; a null result leaves the next call to ask again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    private void __constructor__() {
        $$robo$$com_android_internal_os_RuntimeInit_1$__constructor__();
    }

    private void $$robo$$com_android_internal_os_RuntimeInit_1$__constructor__() {}

    /**
     * Not called directly; realGetIdHandle finds it by this exact name, so renaming it makes
     * linking fail with a NoSuchMethodError that stays cached in slot 4.
     */
    private final String $$robo$$com_android_internal_os_RuntimeInit_1$getId() {
        return SystemProperties.get("persist.sys.timezone");
    }

    /**
     * Init comes first so __robo_data__ is already set when the constructor call site runs.
     */
    public RuntimeInitClosure() {
        $$robo$init();
        invokeConstructor(this);
    }

    private static void invokeConstructor(RuntimeInitClosure runtimeInitClosure) {
        // Two threads can both find the slot empty and both run the bootstrap; Linkage.keep keeps
        // only the first result and both threads then use it.
        Linkage linkage = Linkage.cells.get(0);

        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                0,
                                Linkage.site(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "__constructor__",
                                        constructorType(),
                                        constructorHandle()),
                                null);
            } catch (LinkageError error) {
                // A failed link is cached, so every later construction rethrows this same error
                // from linkage.get() without retrying.
                linkage = Linkage.keep(0, null, error);
            }
        }

        // invokeExact needs the exact type (RuntimeInitClosure)void, which Linkage.site has
        // already checked against constructorType.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(runtimeInitClosure);
        } catch (Throwable t) {
            // pass rethrows t as-is, so checked exceptions from the target escape without being
            // wrapped.
            throw pass(t);
        }
    }

    /**
     * Shared by the constructor and getId sites; slot 1 caches the handle or the lookup failure
     * after the first call.
     */
    private static MethodHandle bootstrapHandle() {
        final Linkage linkage = Linkage.cells.get(1);

        if (linkage != null) {
            return (MethodHandle) linkage.get();
        }

        try {
            return (MethodHandle) Linkage.keep(
                    1,
                    MethodHandles.lookup()
                            .findStatic(
                                    InvokeDynamicSupport.class,
                                    "bootstrap",
                                    bootstrapType()),
                    null).get();
        } catch (ReflectiveOperationException e) {
            // Reflective failures become LinkageErrors so they can be cached and rethrown by get()
            // like any other link failure.
            return (MethodHandle) Linkage.keep(1, null, Linkage.failure(e)).get();
        } catch (LinkageError e) {
            return (MethodHandle) Linkage.keep(1, null, e).get();
        }
    }

    /**
     * The fourth parameter receives the real body's handle, passed after name and type in the
     * Linkage.site arguments.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = {
            MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class
        };
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType constructorType() {
        Class<?>[] types = {RuntimeInitClosure.class};
        return MethodType.methodType(void.class, types);
    }

    /**
     * findSpecial with this class as caller binds to this class's own private method without
     * virtual dispatch; the handle's type gains the receiver, giving (RuntimeInitClosure)void,
     * which equals constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);

        if (linkage != null) {
            return (MethodHandle) linkage.get();
        }

        try {
            return (MethodHandle) Linkage.keep(
                            2,
                            MethodHandles.lookup()
                                    .findSpecial(
                                            RuntimeInitClosure.class,
                                            "$$robo$$com_android_internal_os_RuntimeInit_1$__constructor__",
                                            realConstructorType(),
                                            RuntimeInitClosure.class),
                            null)
                    .get();
        } catch (ReflectiveOperationException e) {
            return (MethodHandle) Linkage.keep(2, null, Linkage.failure(e)).get();
        } catch (LinkageError e) {
            return (MethodHandle) Linkage.keep(2, null, e).get();
        }
    }

    private static MethodType realConstructorType() {
        Class<?>[] types = {};
        return MethodType.methodType(void.class, types);
    }

    /**
     * Same lazy link-and-cache scheme as invokeConstructor, using slot 3 for the site and slot 4
     * for the body handle.
     */
    private static String invokeGetId(RuntimeInitClosure runtimeInitClosure) {
        Linkage linkage = Linkage.cells.get(3);

        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                3,
                                Linkage.site(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "getId",
                                        getIdType(),
                                        realGetIdHandle()),
                                null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }

        try {
            // The String cast makes the call's type (RuntimeInitClosure)String, as invokeExact
            // needs for this target.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(runtimeInitClosure);
        } catch (Throwable t) {
            throw pass(t);
        }
    }

    private static MethodType getIdType() {
        Class<?>[] types = {RuntimeInitClosure.class};
        return MethodType.methodType(String.class, types);
    }

    /**
     * Type (RuntimeInitClosure)String after the receiver is added, matching getIdType, so the type
     * check in Linkage.site can pass.
     */
    private static MethodHandle realGetIdHandle() {
        Linkage linkage = Linkage.cells.get(4);

        if (linkage != null) {
            return (MethodHandle) linkage.get();
        }

        try {
            return (MethodHandle) Linkage.keep(
                            4,
                            MethodHandles.lookup()
                                    .findSpecial(
                                            RuntimeInitClosure.class,
                                            "$$robo$$com_android_internal_os_RuntimeInit_1$getId",
                                            realGetIdType(),
                                            RuntimeInitClosure.class),
                            null)
                    .get();
        } catch (ReflectiveOperationException e) {
            return (MethodHandle) Linkage.keep(4, null, Linkage.failure(e)).get();
        } catch (LinkageError e) {
            return (MethodHandle) Linkage.keep(4, null, e).get();
        }
    }

    private static MethodType realGetIdType() {
        Class<?>[] types = {};
        return MethodType.methodType(String.class, types);
    }

    /**
     * Unlike the other two sites, this one uses bootstrapInit and passes no body handle, so the
     * result comes from the bootstrap's target alone.
     */
    private static Object invokeInit(RuntimeInitClosure runtimeInitClosure) {
        Linkage linkage = Linkage.cells.get(5);

        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                5,
                                Linkage.site(
                                        bootstrapInitHandle(),
                                        MethodHandles.lookup(),
                                        "initializing",
                                        initType()),
                                null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }

        try {
            // The Object cast keeps the call's return type Object, matching initType for
            // invokeExact.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(runtimeInitClosure);
        } catch (Throwable t) {
            throw pass(t);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        final Linkage linkage = Linkage.cells.get(6);

        if (linkage != null) {
            return (MethodHandle) linkage.get();
        }

        try {
            return (MethodHandle) Linkage.keep(
                    6,
                    MethodHandles.lookup()
                            .findStatic(
                                    InvokeDynamicSupport.class,
                                    "bootstrapInit",
                                    bootstrapInitType()),
                    null).get();
        } catch (ReflectiveOperationException e) {
            return (MethodHandle) Linkage.keep(6, null, Linkage.failure(e)).get();
        } catch (LinkageError e) {
            return (MethodHandle) Linkage.keep(6, null, e).get();
        }
    }

    /**
     * Three parameters, one fewer than bootstrapType, because the init site carries no extra
     * handle.
     */
    private static MethodType bootstrapInitType() {
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType initType() {
        Class<?>[] types = {RuntimeInitClosure.class};
        return MethodType.methodType(Object.class, types);
    }

    // Caches each linked call site or handle, or the error from linking it, per cell.
    private static final class Linkage {
        /**
         * Seven slots, indexed 0 to 6; each slot is set at most once, by compareAndSet from null.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * First writer wins: the stored Linkage is read back, so a thread whose compareAndSet lost
         * gets the winner's value or error, not its own.
         */
        static Linkage keep(int i, Object value, LinkageError error) {
            Linkage l = new Linkage(value, error);
            cells.compareAndSet(i, null, l);
            return cells.get(i);
        }

        /**
         * Stored errors are rethrown as the same instance on every call rather than retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are lookup, name, type, then any extras, so args[2] is the expected MethodType. The
         * ClassCastException and WrongMethodTypeException thrown here are caught below and wrapped
         * in BootstrapMethodError, while Errors from the bootstrap pass through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                final Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                  throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                  throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || !(bootstrap.type().parameterType(0)
                                == MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        // Wraps a ReflectiveOperationException in a LinkageError
        static LinkageError failure(ReflectiveOperationException failure) {
            // A LinkageError cause is returned as-is; otherwise the exception kind picks the
            // error, e.g. a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
            // cause is that exception. Other kinds become IncompatibleClassChangeError.
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                le = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(failure.getMessage());
            }
            le.initCause(failure.getCause() == null ? failure : failure.getCause());
            return le;
        }
    }

    /**
     * The unchecked cast is erased, so t is thrown unchanged whatever its type; callers write
     * "throw pass(t)" only so the compiler sees the path end, since pass never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        throw (T) t;
    }
}
