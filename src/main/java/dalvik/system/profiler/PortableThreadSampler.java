/*
 * Implements ThreadSampler by capturing a thread's stack trace cut to a configured depth.
 * setDepth, getStackTrace and the constructor do not run their bodies directly: each calls a
 * static helper that, on first use, asks InvokeDynamicSupport.bootstrap for a CallSite, passing
 * the method name, a receiver-first type and a direct handle to the private $$robo$$ body, and
 * then invokes that site's target with invokeExact. Linked call sites and handles live in the nine
 * cells of Linkage.s_linkage_cells, shared by all instances, and a linkage failure is stored there
 * too. The constructor fills __robo_data__ through the initializing call site before it dispatches
 * the constructor call site.
 */
package dalvik.system.profiler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PortableThreadSampler implements ThreadSampler, ShadowedObject {

    /**
     * Per-instance object from the initializing call site, set once in $$robo$init and returned by
     * $$robo$getData.
     */
    public Object __robo_data__;
    /**
     * Maximum frames kept; it stays 0 until setDepth runs, so an unconfigured sampler turns any
     * non-empty trace into an empty array.
     */
    private int depth;

    private void $$robo$$dalvik_system_profiler_PortableThreadSampler$__constructor__() {
        // nothing to do
    }

    @Override
    public void setDepth(int depth) {
        // The instance is passed as an explicit first argument because the call site type is
        // (PortableThreadSampler, int)void.
        callSetDepth(this, depth);
    }

    /**
     * Reached only through the handle in cell 4; depth is stored unchecked, so a negative value
     * makes every later getStackTrace throw IllegalArgumentException from Arrays.copyOfRange.
     */
    private final void $$robo$$dalvik_system_profiler_PortableThreadSampler$setDepth(int depth) {
        this.depth = depth;
    }

    @Override
    public StackTraceElement[] getStackTrace(Thread thread) {
        return callGetStackTrace(this, thread);
    }

    private final StackTraceElement[] $$robo$$dalvik_system_profiler_PortableThreadSampler$getStackTrace(
            Thread thread) {
        StackTraceElement[] st = thread.getStackTrace();
        // An empty trace gives null rather than an empty array, so callers must handle null.
        if (st.length == 0) {
            return null;
        }
        // With depth 3 and 10 frames, a new array of frames 0 to 2 is returned; with depth -1 the
        // range 0 to -1 is invalid and copyOfRange throws.
        if (st.length > depth) {
            return Arrays.copyOfRange(st, 0, depth);
        }
        // When the trace has no more than depth frames, the array from Thread.getStackTrace is
        // returned without a further copy.
        return st;
    }

    private void __constructor__() {
        $$robo$$dalvik_system_profiler_PortableThreadSampler$__constructor__();
    }

    public PortableThreadSampler() {
        // Runs before the constructor call site, so __robo_data__ is already set when the
        // constructor body is dispatched.
        $$robo$init();
        callConstructor(this);
    }

    protected void $$robo$init() {
        // The null check keeps any value already present, so repeated calls do not replace it.
        if (__robo_data__ == null) {
            __robo_data__ = callInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void callConstructor(PortableThreadSampler instance) {

        MethodHandle mh;
        CallSite cs;

        // Cell 0 caches the constructor call site; only the first caller links it.
        Linkage linkage = Linkage.s_linkage_cells.get(0);
        if (linkage == null) {
            try {
                // Linking also fills cell 1 (bootstrap handle) and cell 2 (body handle); a
                // LinkageError from either lands in the catch below.
                linkage = Linkage.linkTypeCell(0,
                        Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                                constructorType(), constructorImplHandle()),
                        null);
            } catch (LinkageError e) {
                // The failure is cached, so every later construction rethrows the same error
                // without retrying the link.
                linkage = Linkage.linkTypeCell(0, null, e);
            }
        }

        try {

            // get() rethrows a cached LinkageError before any invocation.
            cs = (CallSite) linkage.get();

            mh = cs.getTarget();
            // invokeExact needs exactly (PortableThreadSampler)void, which holds because the
            // argument is declared PortableThreadSampler and nothing is returned.
            mh.invokeExact(instance);

        } catch (Throwable e) {
            // Errors and exceptions from the target are rethrown as they are, unwrapped;
            // asRuntimeException never returns, and the throw keyword only ends the path.
            throw Linkage.asRuntimeException(e);
        }
    }

    private static MethodHandle bootstrapHandle() {

        Linkage linkage = Linkage.s_linkage_cells.get(1);
        if (linkage == null) {
            try {
                // The lookup type must match bootstrapType exactly; otherwise the
                // NoSuchMethodException becomes a NoSuchMethodError through asLinkageError.
                linkage = Linkage.linkTypeCell(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.linkTypeCell(1, null, Linkage.asLinkageError(e));
            } catch (LinkageError e) {
                linkage = Linkage.linkTypeCell(1, null, e);
            }
        }

        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // The four parameters follow the order in which linkCallSite passes its arguments: lookup,
        // name, call site type, body handle.
        return MethodType.methodType(CallSite.class, new Class<?>[] {
            MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class
        });
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, new Class<?>[] {
            PortableThreadSampler.class
        });
    }

    private static MethodHandle constructorImplHandle() {

        Linkage linkage = Linkage.s_linkage_cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial on this private method puts the receiver first, so the handle type
                // ()void becomes (PortableThreadSampler)void, the same as constructorType.
                linkage = Linkage.linkTypeCell(2, MethodHandles.lookup().findSpecial(PortableThreadSampler.class,
                        "$$robo$$dalvik_system_profiler_PortableThreadSampler$__constructor__", voidNoArgsType(),
                        PortableThreadSampler.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.linkTypeCell(2, null, Linkage.asLinkageError(e));
            } catch (LinkageError e) {
                linkage = Linkage.linkTypeCell(2, null, e);
            }
        }

        return (MethodHandle) linkage.get();
    }

    private static MethodType voidNoArgsType() {
        return MethodType.methodType(void.class, new Class<?>[] {});
    }

    private static void callSetDepth(PortableThreadSampler instance,
            int depth) {

        MethodHandle mh;
        CallSite cs;

        // Cell 3 caches the setDepth call site; cells 1 and 4 are linked along with it.
        Linkage linkage = Linkage.s_linkage_cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.linkTypeCell(3,
                        Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "setDepth", setDepthType(),
                                setDepthHandle()),
                        null);
            } catch (LinkageError e) {
                linkage = Linkage.linkTypeCell(3, null, e);
            }
        }

        try {

            cs = (CallSite) linkage.get();

            mh = cs.getTarget();
            // depth stays a primitive int; a boxed Integer would not match (PortableThreadSampler,
            // int)void and invokeExact would throw WrongMethodTypeException.
            mh.invokeExact(instance, depth);

        } catch (Throwable e) {
            throw Linkage.asRuntimeException(e);
        }
    }

    private static MethodType setDepthType() {
        return MethodType.methodType(void.class, new Class<?>[] {
            PortableThreadSampler.class, int.class
        });
    }

    private static MethodHandle setDepthHandle() {

        Linkage linkage = Linkage.s_linkage_cells.get(4);
        if (linkage == null) {
            try {
                // With the receiver put first, (int)void becomes (PortableThreadSampler, int)void,
                // which equals setDepthType.
                linkage = Linkage.linkTypeCell(4, MethodHandles.lookup().findSpecial(PortableThreadSampler.class,
                        "$$robo$$dalvik_system_profiler_PortableThreadSampler$setDepth", setDepthImplType(),
                        PortableThreadSampler.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.linkTypeCell(4, null, Linkage.asLinkageError(e));
            } catch (LinkageError e) {
                linkage = Linkage.linkTypeCell(4, null, e);
            }
        }

        return (MethodHandle) linkage.get();
    }

    private static MethodType setDepthImplType() {
        return MethodType.methodType(void.class, new Class<?>[] {
            int.class
        });
    }

    private static StackTraceElement[] callGetStackTrace(
            PortableThreadSampler instance, Thread thread) {

        MethodHandle mh;
        CallSite cs;

        // Cell 5 caches the getStackTrace call site; cells 1 and 6 are linked along with it.
        Linkage linkage = Linkage.s_linkage_cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.linkTypeCell(5,
                        Linkage.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "getStackTrace",
                                getStackTraceType(), getStackTraceHandle()),
                        null);
            } catch (LinkageError e) {
                linkage = Linkage.linkTypeCell(5, null, e);
            }
        }

        try {

            cs = (CallSite) linkage.get();

            mh = cs.getTarget();
            // The cast sets the invocation's return type to StackTraceElement[], which
            // getStackTraceType needs for invokeExact to succeed.
            return (StackTraceElement[]) mh.invokeExact(instance, thread);

        } catch (Throwable e) {
            throw Linkage.asRuntimeException(e);
        }
    }

    private static MethodType getStackTraceType() {
        return MethodType.methodType(StackTraceElement[].class, new Class<?>[] {
            PortableThreadSampler.class, Thread.class
        });
    }

    private static MethodHandle getStackTraceHandle() {

        Linkage linkage = Linkage.s_linkage_cells.get(6);
        if (linkage == null) {
            try {
                // With the receiver put first, (Thread)StackTraceElement[] becomes
                // (PortableThreadSampler, Thread)StackTraceElement[], which equals
                // getStackTraceType.
                linkage = Linkage.linkTypeCell(6, MethodHandles.lookup().findSpecial(PortableThreadSampler.class,
                        "$$robo$$dalvik_system_profiler_PortableThreadSampler$getStackTrace", getStackTraceImplType(),
                        PortableThreadSampler.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.linkTypeCell(6, null, Linkage.asLinkageError(e));
            } catch (LinkageError e) {
                linkage = Linkage.linkTypeCell(6, null, e);
            }
        }

        return (MethodHandle) linkage.get();
    }

    private static MethodType getStackTraceImplType() {
        return MethodType.methodType(StackTraceElement[].class, new Class<?>[] {
            Thread.class
        });
    }

    private static Object callInitializing(PortableThreadSampler instance) {

        MethodHandle mh;
        CallSite cs;

        Linkage linkage = Linkage.s_linkage_cells.get(7);
        if (linkage == null) {
            try {
                // Only lookup, name and type are passed, with no body handle, matching the three
                // parameters of bootstrapInitType.
                linkage = Linkage.linkTypeCell(7,
                        Linkage.linkCallSite(initHandle(), MethodHandles.lookup(), "initializing", initializingType()),
                        null);
            } catch (LinkageError e) {
                linkage = Linkage.linkTypeCell(7, null, e);
            }
        }

        try {

            cs = (CallSite) linkage.get();

            mh = cs.getTarget();
            // The (Object) cast makes the call's return type match initializingType exactly.
            return (Object) mh.invokeExact(instance);

        } catch (Throwable e) {
            throw Linkage.asRuntimeException(e);
        }
    }

    private static MethodHandle initHandle() {

        // Cell 8 caches the bootstrapInit handle used only for the initializing call site.
        Linkage linkage = Linkage.s_linkage_cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.linkTypeCell(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                bootstrapInitType()),
                        null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.linkTypeCell(8, null, Linkage.asLinkageError(e));
            } catch (LinkageError e) {
                linkage = Linkage.linkTypeCell(8, null, e);
            }
        }

        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] {
            MethodHandles.Lookup.class, String.class, MethodType.class
        });
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, new Class<?>[] {
            PortableThreadSampler.class
        });
    }

    // One lazily linked call site or method handle per cell; a linkage failure is cached and rethrown.
    private static final class Linkage {

        /**
         * Exactly one of m_value and m_error is meaningful: every linkTypeCell call passes either
         * a value with a null error or a null value with an error.
         */
        final Object m_value;
        final LinkageError m_error;

        Linkage(Object value, LinkageError error) {
            m_value = value; m_error = error;
        }

        /**
         * A stored error takes precedence, so a failed cell always throws instead of handing out
         * null.
         */
        Object get() { if (m_error != null) throw m_error; return m_value; }

        /**
         * Nine cells, indexed 0 to 8, one for each helper above; a new helper needs a new index
         * and a larger size.
         */
        static final AtomicReferenceArray<Linkage> s_linkage_cells = new AtomicReferenceArray<>(9);

        static Linkage linkTypeCell(int cell, Object value, LinkageError error) {
            // compareAndSet succeeds only on an empty cell, so the first result wins; a racing
            // thread drops its own value or error and returns the winner's entry.
            s_linkage_cells.compareAndSet(cell, null, new Linkage(value, error));
            return s_linkage_cells.get(cell);
        }

        // arguments: lookup, name, call site type, then the static bootstrap arguments
        static Object linkCallSite(MethodHandle bm, Object... arguments) {
            try {
                // The varargs array is spread into bm's parameters; Errors propagate unchanged,
                // and any other throwable is wrapped in BootstrapMethodError.
                Object result = bm.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // arguments[2] is the call site type; checking equality here ensures the later
                // invokeExact is not rejected by a type mismatch coming from the bootstrap.
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) { throw e; } catch (Throwable e) { throw new BootstrapMethodError(e); }
        }

        static Object getConstant(MethodHandle bm, Object... arguments) {
            try {
                // Requires at least two parameters with Lookup first; the result passes through an
                // identity handle of the class in arguments[2], so an incompatible result raises
                // ClassCastException, which is wrapped in BootstrapMethodError.
                if (bm.type().parameterCount() < 2 || bm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bm.invokeWithArguments(arguments));
            } catch (Error e) { throw e; } catch (Throwable e) { throw new BootstrapMethodError(e); }
        }

        static LinkageError asLinkageError(ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is, not wrapped again.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            // The three exception types are disjoint, so at most one reassignment applies; a
            // ClassNotFoundException keeps IncompatibleClassChangeError.
            if (e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) le = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) le = new NoSuchFieldError(e.getMessage());
            // A NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is
            // that exception.
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException asRuntimeException(Throwable throwable) throws T {
            // The cast is unchecked and T is erased, so the original throwable, even a checked
            // one, is thrown unchanged.
            throw (T) throwable;
        }

    }
}
