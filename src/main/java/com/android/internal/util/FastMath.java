/*
 * Rounds a float to the nearest int with halves going up, and sends both that static call and
 * object construction through call sites linked on first use by bootstrap methods in Robolectric's
 * InvokeDynamicSupport, so the target each site returns decides what runs. Each public entry point
 * calls an invoke helper. That helper reads a Linkage cell, links it once from a bootstrap handle,
 * a lookup, a name, a MethodType and usually a direct handle to a private $$robo$$ body, then
 * invokes the target exactly. The constructor fills __robo_data__ through the init site before
 * running the constructor site, and every linked value or link failure sits in the static
 * Linkage.cells array.
 */
package com.android.internal.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class FastMath implements ShadowedObject {
    /**
     * Per-instance value returned by the init call site; $$robo$init sets it while it is null and
     * $$robo$getData hands it out.
     */
    public Object __robo_data__;

    /**
     * Empty body that the direct handle in cell 2 points at; being private, constructorHandle can
     * reach it only with findSpecial.
     */
    private void $$robo$$com_android_internal_util_FastMath$__constructor__() {
    }

    /**
     * Rounds to the nearest int; halves round up (towards positive infinity).
     *
     * @param value to be rounded
     * @return the rounded int
     */
    private static final int $$robo$$com_android_internal_util_FastMath$round(float value) {
        // Scale to 24 fractional bits, add one half and drop the fraction.
        long lx = (long)(value * (65536f * 256f + 0.5f/(65536f * 256f)));
        // Adding 0x800000 (half of 2^24) before the arithmetic shift turns floor into
        // round-half-up, since + binds tighter than >>. For example, 2.5f gives lx 41943040, plus
        // 8388608 is 50331648, and shifting by 24 gives 3; -2.5f gives -41943040 + 8388608 =
        // -33554432, which shifts to -2. The cast to int keeps only the low 32 bits of the shifted
        // long.
        return (int) (lx + 0x800000 >> 24);
    }

    /**
     * Calls the no-op body directly instead of through the constructor call site in cell 0.
     */
    private void __constructor__() {
        $$robo$$com_android_internal_util_FastMath$__constructor__();
    }

    /**
     * $$robo$init must run first so that __robo_data__ is already set when the constructor site's
     * target runs.
     */
    public FastMath() {
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Goes through the call site in cell 3, so the rounding body above runs only if the
     * bootstrapped target leads to it.
     */
    public static int round(float value) {
        return invokeRound(value);
    }

    /**
     * The null check keeps the first value across repeated calls; if the init target returns null,
     * a later call invokes the init site again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links cell 0 once from bootstrapHandle and constructorHandle, then calls the target with the
     * receiver. If either helper throws a LinkageError, including one already kept in its own
     * cell, the catch stores it in cell 0 too, so every later construction rethrows it without
     * retrying.
     */
    private static void invokeConstructor(FastMath receiver) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
                        constructorHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, checked exceptions included, without
            // wrapping; the throw keyword only satisfies the compiler, since pass never returns.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into cell 1; a reflective failure becomes the
     * matching LinkageError through Linkage.failure and is kept, so get rethrows it on every call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name and MethodType, plus one trailing MethodHandle: the direct handle that the
        // site helpers pass after the site type.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {FastMath.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with FastMath as special caller prepends the receiver, so the handle's type is
     * (FastMath)void, equal to constructorType, which Linkage.site requires of the site target.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(FastMath.class, "$$robo$$com_android_internal_util_FastMath$__constructor__",
                        noArgumentsType(), FastMath.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgumentsType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same pattern as invokeConstructor on cell 3, but linked through bootstrapStatic with no
     * receiver.
     */
    private static int invokeRound(float value) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "round", roundType(),
                        roundHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The (int) cast makes the invokeExact call type (float)int, exactly roundType;
            // without it the call would fail with WrongMethodTypeException.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrapStatic into cell 4, with the same four parameters as
     * bootstrap.
     */
    private static MethodHandle bootstrapStaticHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapStatic",
                        bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType roundType() {
        Class<?>[] parameters = {float.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Plain findStatic is enough for the static body, and its type (float)int equals roundType, so
     * cell 3 passes the type check in Linkage.site.
     */
    private static MethodHandle roundHandle() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        MethodHandles.lookup()
                        .findStatic(FastMath.class, "$$robo$$com_android_internal_util_FastMath$round", roundType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(5, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Links cell 6 with only a lookup, the name "initializing" and initType, and no direct handle,
     * because bootstrapInit takes three parameters.
     */
    private static Object invokeInit(FastMath receiver) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            // The (Object) cast keeps the invokeExact call type at (FastMath)Object, matching
            // initType.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(7, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * No trailing MethodHandle, unlike bootstrapType.
     */
    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class<?>[] parameters = {FastMath.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /** Lazily linked call sites and handles, one cell each; a failed link is kept and rethrown. */
    private static final class Linkage {
        /**
         * Eight cells: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 round site, 4
         * bootstrapStatic, 5 round handle, 6 init site, 7 bootstrapInit.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        /**
         * keep is called either with a result and a null error or with a null value and an error,
         * so only one of the two fields is meaningful.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets only the first store win; a thread that loses the race
            // reads back the winner, so all callers share one site or one failure.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * In every call shown, bootstrapArguments[2] is the expected MethodType, and the target
         * must equal it exactly because callers use invokeExact. Errors pass through unchanged;
         * any other throwable, including the ClassCastException and WrongMethodTypeException
         * raised here, becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... bootstrapArguments) {
            try {
                Object value = bootstrap.invokeWithArguments(bootstrapArguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(bootstrapArguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup, then passes its result through
         * an identity handle of the class given as argument 2, which converts or rejects the
         * value; failures map as in site.
         */
        static Object constant(MethodHandle bootstrap, Object... bootstrapArguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) bootstrapArguments[2])
                        .invoke(bootstrap.invokeWithArguments(bootstrapArguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and
         * anything else maps to IncompatibleClassChangeError, with the cause set to e's own cause,
         * or to e when there is none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError rethrow = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                rethrow = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                rethrow = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                rethrow = new NoSuchFieldError(e.getMessage());
            }
            rethrow.initCause(e.getCause() == null ? e : e.getCause());
            return rethrow;
        }

        /** Rethrows any throwable without declaring it. */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The cast to T is erased, so t leaves unchanged; callers infer T as RuntimeException
            // and need no throws clause.
            throw (T) t;
        }
    }
}
