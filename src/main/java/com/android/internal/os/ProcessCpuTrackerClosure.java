/*
 * Orders ProcessCpuTracker.Stats entries busiest first as a Comparator, routing both construction
 * and compare through lazily linked call sites. compare hands off to invokeCompare, which has
 * InvokeDynamicSupport's bootstrap build a CallSite whose default target is the private method
 * holding the ordering logic, then calls that target exactly. Each linked site, handle or linkage
 * error is cached in one of seven Linkage.cells slots and reused. The constructor fills
 * __robo_data__ through the initializing site before it dispatches its own call site.
 */
package com.android.internal.os;

import static java.lang.invoke.MethodType.methodType;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
        "This class is final. Consider using the real thing,"
                + " or adding/enhancing a Robolectric shadow for it.")
public class ProcessCpuTrackerClosure
        implements Comparator<ProcessCpuTracker.Stats>, ShadowedObject {
    /**
     * The order matters: __robo_data__ is set before cell 0 is linked and invoked. A cached
     * linkage error makes every construction throw.
     */
    public ProcessCpuTrackerClosure() {
        $$robo$init();
        invokeConstructor(this); // com.android.internal.os.ProcessCpuTrackerClosure.__constructor__();
    }

    /**
     * Empty default body, which constructorHandle finds by this exact name.
     */
    private void $$robo$$com_android_internal_os_ProcessCpuTracker_1$__constructor__() {
    }

    /**
     * Every comparison goes through the call site in cell 3, so the target the bootstrap installs
     * decides the result.
     */
    @Override
    public int compare(ProcessCpuTracker.Stats sta, ProcessCpuTracker.Stats stb) {
        return invokeCompare(this, sta, stb); // com.android.internal.os.ProcessCpuTrackerClosure.compare(sta, stb);
    }

    /**
     * Sorts by descending total CPU time, then puts added entries first, then removed entries
     * first, and returns 0 when all three match. For example, ta = 30 and tb = 10 returns -1, so
     * sta sorts ahead. With ta = tb = 20, sta.added true and stb.added false also returns -1.
     */
    private final int $$robo$$com_android_internal_os_ProcessCpuTracker_1$compare(
            ProcessCpuTracker.Stats sta, ProcessCpuTracker.Stats stb) {
            // Each pair of times is summed in int arithmetic, so a sum above Integer.MAX_VALUE
            // wraps to a negative value.
            int ta = sta.rel_utime + sta.rel_stime;
            int tb = stb.rel_utime + stb.rel_stime;
            // Returns only -1 or 1 rather than a difference, so the sign never depends on ta - tb
            // fitting in an int.
            if (ta != tb) {
                return ta > tb ? -1 : 1;
            }
            if (sta.added != stb.added) {
                return sta.added ? -1 : 1;
            }
            if (sta.removed != stb.removed) {
                return sta.removed ? -1 : 1;
            }
            return 0;
    }

    /**
     * Null until $$robo$init stores the initializing site's result.
     */
    public Object __robo_data__;
    /**
     * Skips the call when the field is already set, so only the first non-null result is kept.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * The first call links cell 0 from the bootstrap handle, the name __constructor__, the type
     * (ProcessCpuTrackerClosure)void and the default body. A LinkageError during linking is cached
     * in place of the site.
     */
    private static void invokeConstructor(ProcessCpuTrackerClosure $this) {
        // BEGIN CALLSITE com.android.internal.os.ProcessCpuTrackerClosure.__constructor__();
        Linkage linked;
        linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // Whatever the target throws leaves through pass with its original type.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact($this);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
        // END CALLSITE com.android.internal.os.ProcessCpuTrackerClosure.__constructor__();
    }

    /**
     * Cell 1 holds the bootstrap method handle shared by the constructor and compare sites.
     * Reflective lookup failures are cached as LinkageErrors through failure.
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

    private static MethodType bootstrapType() {
        return methodType(CallSite.class, Lookup.class, String.class, MethodType.class, MethodHandle.class);
    }

    private static MethodType constructorType() {
        return methodType(void.class, ProcessCpuTrackerClosure.class);
    }

    /**
     * Cell 2: findSpecial puts the receiver in front of the private no-argument body, giving
     * (ProcessCpuTrackerClosure)void to match constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ProcessCpuTrackerClosure.class, "$$robo$$com_android_internal_os_ProcessCpuTracker_1$__constructor__", noArgsType(), ProcessCpuTrackerClosure.class), null);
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
     * Links cell 3 with compareHandle as the default target. invokeExact needs the declared
     * argument types and the int cast to match compareSiteType exactly, or it throws
     * WrongMethodTypeException.
     */
    private static int invokeCompare(ProcessCpuTrackerClosure $this, ProcessCpuTracker.Stats sta, ProcessCpuTracker.Stats stb) {
        // BEGIN CALLSITE com.android.internal.os.ProcessCpuTrackerClosure.compare(sta, stb);
        Linkage linked;
        linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "compare", compareSiteType(), compareHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact($this, sta, stb);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
        // END CALLSITE com.android.internal.os.ProcessCpuTrackerClosure.compare(sta, stb);
    }

    private static MethodType compareSiteType() {
        return methodType(int.class, ProcessCpuTrackerClosure.class, ProcessCpuTracker.Stats.class, ProcessCpuTracker.Stats.class);
    }

    /**
     * Cell 4 holds the private (Stats, Stats)int body, which findSpecial widens to take the
     * receiver first.
     */
    private static MethodHandle compareHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ProcessCpuTrackerClosure.class, "$$robo$$com_android_internal_os_ProcessCpuTracker_1$compare", compareType(), ProcessCpuTrackerClosure.class), null);
            } catch (ReflectiveOperationException r) {
                linked = Linkage.keep(4, null, Linkage.failure(r));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType compareType() {
        return methodType(int.class, ProcessCpuTracker.Stats.class, ProcessCpuTracker.Stats.class);
    }

    /**
     * Cell 5 is linked through bootstrapInit from cell 6 with no target handle, and its result
     * becomes __robo_data__.
     */
    private static Object invokeInitializing(ProcessCpuTrackerClosure $this) {
        Linkage linked;
        linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact($this);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException r) {
                linked = Linkage.keep(6, null, Linkage.failure(r));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        return methodType(CallSite.class, Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initializingType() {
        return methodType(Object.class, ProcessCpuTrackerClosure.class);
    }

    /**
     * Seven slots, indexes 0 to 6, one per site or handle above. Each holds either a value or the
     * error that linking produced.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first Linkage stored in a slot survives, and threads that lose a race get the
         * winner back.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown again on each lookup rather than retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with the given arguments, then checks that it returned a CallSite
         * typed exactly as arguments[2], the requested site type. Errors escape as they are, and
         * other Throwables are wrapped in BootstrapMethodError.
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
         * A LinkageError cause is returned directly. Otherwise the exception type picks
         * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by default,
         * IncompatibleClassChangeError, with the original cause, or the exception itself,
         * attached.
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
         * Rethrows t with its own type through a cast to T that erasure leaves unchecked at run
         * time, so checked exceptions pass through without being declared.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
