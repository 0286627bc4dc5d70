/*
 * Handles the result of a keyguard exit request. On success it stops app switches through the
 * activity manager, then closes system windows with reason "homekey" and calls startDockOrHome on
 * the stored PhoneWindowManager; on failure it does nothing. The constructor and the public
 * callback reach their private $$robo$$ bodies through call sites that the static invoke methods
 * link through InvokeDynamicSupport and cache in Linkage.cells. A link failure is cached in its
 * cell too and rethrown on every later call.
 */
package com.android.internal.policy.impl;

import android.app.ActivityManagerNative;
import android.os.RemoteException;
import android.view.WindowManagerPolicy;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Goes home once the keyguard has been dismissed. The public callback dispatches through a
 * lazily linked Robolectric call site to its matching $$robo$$ implementation.
 */
@SuppressWarnings({"unchecked", "UnusedDeclaration"})
public class PhoneWindowManagerClosure7 implements WindowManagerPolicy.OnKeyguardExitResult, ShadowedObject {
    // Data from the initializing call site, filled by $$robo$init before the constructor body is
    // dispatched.
    public Object __robo_data__;
    // Set only by the constructor body reached through cell 0; the no-argument constructor leaves
    // it null.
    PhoneWindowManager windowManager;

    // Constructor body that call site cell 0 eventually reaches.
    private void $$robo$$com_android_internal_policy_impl_PhoneWindowManager_7$__constructor__(PhoneWindowManager windowManager) {
        this.windowManager = windowManager;
    }

    // Does nothing unless the keyguard was dismissed. App switches are stopped first, and only
    // then are system windows closed and startDockOrHome called, in that order.
    private final void $$robo$$com_android_internal_policy_impl_PhoneWindowManager_7$onKeyguardExitResult(boolean success) {
        if (success) {
            try {
                ActivityManagerNative.getDefault().stopAppSwitches();
            } catch (RemoteException e) {
                // go home even when the activity manager cannot be reached
            }
            windowManager.sendCloseSystemWindows("homekey");
            windowManager.startDockOrHome();
        }
    }

    // Forwards to the same body that constructorHandle links.
    private void __constructor__(PhoneWindowManager windowManager) {
        $$robo$$com_android_internal_policy_impl_PhoneWindowManager_7$__constructor__(windowManager);
    }

    // Initialises the data first, then stores the window manager through the linked constructor
    // site.
    public PhoneWindowManagerClosure7(PhoneWindowManager windowManager) {
        $$robo$init();
        invokeConstructor(this, windowManager);
    }

    @Override
    public void onKeyguardExitResult(boolean success) {
        // success is passed as a primitive boolean so the call keeps the exact site type
        // (PhoneWindowManagerClosure7, boolean)void.
        invokeOnKeyguardExitResult(this, success);
    }

    // Runs only the data initialisation and records no window manager.
    public PhoneWindowManagerClosure7() {
        $$robo$init();
    }

    // Keeps existing data, so the initializing site runs once per instance as long as it returns a
    // non-null value.
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Builds the constructor site in cell 0 on first use, or caches the LinkageError from building
    // it; get() then returns the site or rethrows that error on every call.
    private static void invokeConstructor(PhoneWindowManagerClosure7 closure, PhoneWindowManager windowManager) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(),
                        constructorHandle()),
                        null);
            } catch (LinkageError error) {
                // Also catches LinkageErrors rethrown by bootstrapHandle or constructorHandle
                // while the arguments are being evaluated.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(closure, windowManager);
        } catch (Throwable thrown) {
            // Rethrows the target's throwable unchanged; pass never returns.
            throw Linkage.pass(thrown);
        }
    }

    // Cell 1 caches InvokeDynamicSupport.bootstrap for the constructor and callback sites.
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Lookup, name, site type and one extra MethodHandle, returning the CallSite.
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    // Receiver first, because the target is a handle to an instance method.
    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {PhoneWindowManagerClosure7.class, PhoneWindowManager.class};
        return MethodType.methodType(void.class, parameters);
    }

    // findSpecial binds the private body directly and adds the receiver, turning
    // (PhoneWindowManager)void into the site type (PhoneWindowManagerClosure7,
    // PhoneWindowManager)void.
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(PhoneWindowManagerClosure7.class,
                        "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_7$__constructor__", constructorType(),
                        PhoneWindowManagerClosure7.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Body type without the receiver, as findSpecial expects.
    private static MethodType constructorType() {
        Class<?>[] parameters = {PhoneWindowManager.class};
        return MethodType.methodType(void.class, parameters);
    }

    // Uses cell 3 for the site and cell 4 for the handle to the callback body.
    private static void invokeOnKeyguardExitResult(PhoneWindowManagerClosure7 closure, boolean success) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onKeyguardExitResult",
                        onKeyguardExitResultSiteType(), onKeyguardExitResultHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        // invokeExact compares the static types (PhoneWindowManagerClosure7, boolean)void with the
        // target's, which site has already checked against onKeyguardExitResultSiteType.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(closure, success);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onKeyguardExitResultSiteType() {
        Class<?>[] parameters = {PhoneWindowManagerClosure7.class, boolean.class};
        return MethodType.methodType(void.class, parameters);
    }

    // Cell 4 caches the handle to the callback body, or the error from resolving it.
    private static MethodHandle onKeyguardExitResultHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(PhoneWindowManagerClosure7.class,
                        "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_7$onKeyguardExitResult",
                        onKeyguardExitResultType(), PhoneWindowManagerClosure7.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // The receiver is left out here; findSpecial adds it in front of boolean.
    private static MethodType onKeyguardExitResultType() {
        Class<?>[] parameters = {boolean.class};
        return MethodType.methodType(void.class, parameters);
    }

    // Cell 5 holds the initializing site, built with bootstrapInit and no handle argument.
    private static Object invokeInitializing(PhoneWindowManagerClosure7 closure) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // The cast fixes the call's return type at Object, matching the site type
            // (PhoneWindowManagerClosure7)Object.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(closure);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Cell 6 caches InvokeDynamicSupport.bootstrapInit.
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Three-argument bootstrap signature with no extra handle.
    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    // Takes the instance and returns the data stored in __robo_data__.
    private static MethodType initializingType() {
        Class<?>[] parameters = {PhoneWindowManagerClosure7.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /** One cell per linked value; the first result (or linkage error) stored in a cell wins. */
    private static final class Linkage {
        /**
         * Seven cells, indices 0 to 6, each used by exactly one method above.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The compare-and-set keeps the first entry stored; a thread that loses the race returns
         * the winner's entry.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown again on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the site type, and the returned site's target must have exactly that
         * type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // Non-Error exceptions thrown in this block are wrapped by the catch below in
                // BootstrapMethodError.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors are rethrown without wrapping.
                throw error;
            } catch (Throwable thrown) {
                // Wrapping in BootstrapMethodError lets callers cache the failure as a
                // LinkageError.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned directly; otherwise, for example, NoSuchMethodException
         * with message m becomes NoSuchMethodError(m), and kinds with no match fall back to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchanged, checked ones included.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T is inferred as RuntimeException at each call site, so callers declare nothing and
            // can write throw Linkage.pass(x).
            throw (T) thrown;
        }
    }
}
