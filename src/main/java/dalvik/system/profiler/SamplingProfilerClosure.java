/*
 * Creates an object that carries only per-instance data: the constructor calls $$robo$init, which
 * fills __robo_data__ once through a call site from InvokeDynamicSupport.bootstrapInit, and
 * $$robo$getData returns that value. The call site and the bootstrap handle are linked lazily into
 * the two cells of Linkage.s_linkage_cells, shared by all instances, and a linkage failure is
 * cached there and rethrown on every later construction.
 */
package dalvik.system.profiler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SamplingProfilerClosure implements ShadowedObject {

    /**
     * Set once by $$robo$init and exposed through $$robo$getData.
     */
    public Object __robo_data__;

    public SamplingProfilerClosure() {
        // The constructor does nothing else, so a linkage failure here makes construction itself
        // throw.
        $$robo$init();
    }

    protected void $$robo$init() {
        // An existing value is kept, so calling this again is harmless.
        if (__robo_data__ == null) {
            __robo_data__ = callInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static Object callInitializing(SamplingProfilerClosure instance) {

        MethodHandle mh;
        CallSite cs;

        // Cell 0 caches the initializing call site; linking it also fills cell 1 with the
        // bootstrapInit handle.
        Linkage linkage = Linkage.s_linkage_cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.linkTypeCell(0,
                        Linkage.linkCallSite(initHandle(), MethodHandles.lookup(), "initializing", initializingType()),
                        null);
            } catch (LinkageError e) {
                // A failure from either cell is cached in cell 0, so later constructions rethrow
                // it without relinking.
                linkage = Linkage.linkTypeCell(0, null, e);
            }
        }

        try {

            cs = (CallSite) linkage.get();

            mh = cs.getTarget();
            // The (Object) cast and the typed parameter match initializingType,
            // (SamplingProfilerClosure)Object, as invokeExact requires.
            return (Object) mh.invokeExact(instance);

        } catch (Throwable e) {
            throw Linkage.asRuntimeException(e);
        }
    }

    private static MethodHandle initHandle() {

        Linkage linkage = Linkage.s_linkage_cells.get(1);
        if (linkage == null) {
            try {
                // A type mismatch against bootstrapInitType turns into NoSuchMethodError through
                // asLinkageError.
                linkage = Linkage.linkTypeCell(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                bootstrapInitType()),
                        null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.linkTypeCell(1, null, Linkage.asLinkageError(e));
            } catch (LinkageError e) {
                linkage = Linkage.linkTypeCell(1, null, e);
            }
        }

        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() {
        // Three parameters matching the lookup, name and type that linkCallSite passes, with no
        // extra bootstrap arguments.
        return MethodType.methodType(CallSite.class, new Class<?>[] {
            MethodHandles.Lookup.class, String.class, MethodType.class
        });
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, new Class<?>[] {
            SamplingProfilerClosure.class
        });
    }

    // One lazily linked call site or method handle per cell; a linkage failure is cached and rethrown.
    private static final class Linkage {

        final Object m_value;
        final LinkageError m_error;

        Linkage(Object value, LinkageError error) {
            m_value = value; m_error = error;
        }

        Object get() { if (m_error != null) throw m_error; return m_value; }

        /**
         * Two cells: index 0 for the call site, index 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> s_linkage_cells = new AtomicReferenceArray<>(2);

        static Linkage linkTypeCell(int cell, Object value, LinkageError error) {
            // The first stored entry wins; a racing thread returns that entry and drops its own.
            s_linkage_cells.compareAndSet(cell, null, new Linkage(value, error));
            return s_linkage_cells.get(cell);
        }

        // arguments: lookup, name, call site type, then the static bootstrap arguments
        static Object linkCallSite(MethodHandle bm, Object... arguments) {
            try {
                Object result = bm.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // arguments[2] is the call site type, and the target must equal it for the later
                // invokeExact to succeed.
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) { throw e; } catch (Throwable e) { throw new BootstrapMethodError(e); }
        }

        static Object getConstant(MethodHandle bm, Object... arguments) {
            try {
                if (bm.type().parameterCount() < 2 || bm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                // Coerces the bootstrap result to the class in arguments[2]; a mismatch ends up as
                // BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bm.invokeWithArguments(arguments));
            } catch (Error e) { throw e; } catch (Throwable e) { throw new BootstrapMethodError(e); }
        }

        static LinkageError asLinkageError(ReflectiveOperationException e) {
            // A LinkageError cause is reused as it is; otherwise the exception type picks
            // NoSuchMethodError, NoSuchFieldError, IllegalAccessError or, failing those,
            // IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) le = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) le = new NoSuchFieldError(e.getMessage());
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException asRuntimeException(Throwable throwable) throws T {
            // Erasure makes this cast unchecked, so the original throwable leaves as it is.
            throw (T) throwable;
        }

    }
}
