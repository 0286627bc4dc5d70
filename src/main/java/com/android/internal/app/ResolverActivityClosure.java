/*
 * Responds to package changes for a ResolverActivity by reflectively reading that activity's
 * mAdapter field and calling its handlePackagesChanged method. It extends PackageMonitor and
 * overrides onSomePackagesChanged. That override and the one-argument constructor go through
 * static link helpers, which bootstrap a CallSite once via InvokeDynamicSupport with a findSpecial
 * handle on the matching private $$robo$$ body and then invoke its target. Sites, handles and link
 * errors are cached in the nested Linkage class's seven static cells and shared by all instances.
 */
package com.android.internal.app;

import com.android.internal.content.PackageMonitor;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ResolverActivityClosure extends com.android.internal.content.PackageMonitor implements ShadowedObject {

    /**
     * The activity whose mAdapter is refreshed; it is assigned only by the private one-argument
     * constructor body.
     */
    ResolverActivity resolver;

    private void $$robo$$com_android_internal_app_ResolverActivityClosure$__constructor__(ResolverActivity resolver) {
        this.resolver = resolver;
    }

    private final void $$robo$$com_android_internal_app_ResolverActivityClosure$onSomePackagesChanged() {
        // ReflectionHelpers reads the field named "mAdapter" from resolver by name and then calls
        // that object's no-argument handlePackagesChanged by name. A renamed field or method on
        // either side is therefore not caught at compile time.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(org.robolectric.util.ReflectionHelpers.getField(resolver, "mAdapter"), "handlePackagesChanged");
    }

    public Object __robo_data__;

    private void __constructor__(ResolverActivity resolver) {
        $$robo$$com_android_internal_app_ResolverActivityClosure$__constructor__(resolver);
    }

    public ResolverActivityClosure(ResolverActivity resolver) {
        // PackageMonitor's implicit super() runs first, then $$robo$init fills __robo_data__, then
        // the constructor call site is invoked with the resolver.
        $$robo$init();
        linkConstructor(this, resolver);
    }

    @Override
    public void onSomePackagesChanged() {
        // Package-change callbacks from PackageMonitor go through the call site in cell 3 instead
        // of the superclass method.
        linkOnSomePackagesChanged(this);
    }

    public ResolverActivityClosure() {
        // Only super() and $$robo$init run here; no constructor call site is linked, so resolver
        // is left unassigned.
        super();$$robo$init();
    }

    protected void $$robo$init() {
        // The null guard limits the init call site to one call per instance; a non-null value is
        // kept.
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }


    private static void linkConstructor(ResolverActivityClosure robo, ResolverActivity resolver) {
        // Cell 0 caches the constructor call site, typed (ResolverActivityClosure,
        // ResolverActivity)void. A LinkageError while bootstrapping is stored and rethrown on each
        // later construction instead of relinking.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact passes (robo, resolver) and needs exactly the site's static type; exceptions
        // from the target are rethrown unwrapped.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(robo, resolver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(java.lang.invoke.CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class);
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, ResolverActivityClosure.class, ResolverActivity.class);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial prepends the receiver, turning activityType (ResolverActivity)void
                // into (ResolverActivityClosure, ResolverActivity)void, which is the type
                // Linkage.site checks against constructorType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ResolverActivityClosure.class, "$$robo$$com_android_internal_app_ResolverActivityClosure$__constructor__", activityType(), ResolverActivityClosure.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType activityType() {
        return MethodType.methodType(void.class, ResolverActivity.class);
    }

    private static void linkOnSomePackagesChanged(ResolverActivityClosure robo) {
        // Cell 3 holds the onSomePackagesChanged site, typed (ResolverActivityClosure)void, and
        // cell 4 the handle on its private body.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onSomePackagesChanged", changedType(), changedHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(robo);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType changedType() {
        return MethodType.methodType(void.class, ResolverActivityClosure.class);
    }

    private static MethodHandle changedHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ResolverActivityClosure.class, "$$robo$$com_android_internal_app_ResolverActivityClosure$onSomePackagesChanged", noArgVoidType(), ResolverActivityClosure.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgVoidType() {
        return MethodType.methodType(void.class);
    }

    private static Object linkInit(ResolverActivityClosure robo) {
        // Cell 5 caches the init site built by bootstrapInit (cell 6) with the type
        // (ResolverActivityClosure)Object and no body handle; its result becomes __robo_data__.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(robo);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(java.lang.invoke.CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, ResolverActivityClosure.class);
    }

    // Holds each linked call site or method handle, or the error from linking it, in a numbered cell.
    private static final class Linkage {
        /**
         * Seven cells, 0 to 6, one per cached site or handle. This array is separate from
         * ProcessMap's because each nested Linkage class has its own static field.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object result, LinkageError thrown) {
            value = result;
            error = thrown;
        }

        static Linkage keep(int cell, Object result, LinkageError thrown) {
            // Only an empty cell is written, so concurrent first calls agree on one Linkage.
            cells.compareAndSet(cell, null, new Linkage(result, thrown));
            return cells.get(cell);
        }

        Object get() {
            // A cached link error is rethrown on every use instead of retrying.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            // Bootstraps a call site and verifies that its target has the expected type.
            try {
                // The bootstrap result must be a CallSite whose target type equals arguments[2];
                // for onSomePackagesChanged that type is (ResolverActivityClosure)void.
                Object kept = bootstrap.invokeWithArguments(arguments);
                if (!(kept instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) kept).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return kept;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // Converts a reflective lookup failure into the LinkageError of the same kind. A
            // LinkageError cause is returned as is; otherwise the result chains the cause, or the
            // exception itself when it has none.
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Rethrows any Throwable unwrapped through an unchecked cast; the return type only
            // lets callers write throw.
            throw (T) thrown;
        }
    }
}
