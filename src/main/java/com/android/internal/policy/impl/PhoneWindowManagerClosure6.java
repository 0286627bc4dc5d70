/*
 * Reacts to edge swipes by asking a PhoneWindowManager to show a system bar transiently. A swipe
 * from the top reveals the status bar. A swipe from the bottom or the right reveals the navigation
 * bar, and which edge works depends on where that bar sits. Each public entry point passes the
 * instance to a static invoke method, which links a CallSite through Robolectric's
 * InvokeDynamicSupport and calls the site's target, which leads to the matching private $$robo$$
 * body. Sites, method handles and link failures are kept in the shared static Linkage.cells array
 * at fixed indices, and every later call reuses the first stored result.
 */
package com.android.internal.policy.impl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Gesture callbacks that show transient system bars. Every public method dispatches
 * through a lazily linked Robolectric call site to its matching $$robo$$ implementation.
 */
@SuppressWarnings({"unchecked", "UnusedDeclaration"})
public class PhoneWindowManagerClosure6 implements SystemGesturesPointerEventListener.Callbacks, ShadowedObject {
    // Per-instance data produced by the initializing call site; it stays null until $$robo$init
    // runs, and $$robo$getData returns it unchanged.
    public Object __robo_data__;
    // Read by the swipe handlers for their bar fields; only the constructor body reached through
    // cell 0 sets it, so the no-argument constructor leaves it null.
    PhoneWindowManager windowManager;

    // Constructor body that call site cell 0 eventually reaches; it only records the window
    // manager.
    private void $$robo$$com_android_internal_policy_impl_PhoneWindowManager_6$__constructor__(PhoneWindowManager windowManager) {
        this.windowManager = windowManager;
    }

    // Calls requestTransientBars reflectively, with the argument declared as
    // WindowManagerPolicy.WindowState so the method is looked up by that parameter type; when
    // there is no status bar the swipe is ignored.
    private final void $$robo$$com_android_internal_policy_impl_PhoneWindowManager_6$onSwipeFromTop() {
        if (windowManager.mStatusBar != null) {
            org.robolectric.util.ReflectionHelpers.callInstanceMethod(windowManager, "requestTransientBars", org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.view.WindowManagerPolicy.WindowState.class, windowManager.mStatusBar));
        }
    }

    // Acts only when a navigation bar exists and sits on the bottom edge; with
    // mNavigationBarOnBottom false, a bottom swipe does nothing and the right-edge handler acts
    // instead.
    private final void $$robo$$com_android_internal_policy_impl_PhoneWindowManager_6$onSwipeFromBottom() {
        if (windowManager.mNavigationBar != null && windowManager.mNavigationBarOnBottom) {
            org.robolectric.util.ReflectionHelpers.callInstanceMethod(windowManager, "requestTransientBars", org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.view.WindowManagerPolicy.WindowState.class, windowManager.mNavigationBar));
        }
    }

    // Mirror of the bottom case: the bar is revealed from the right only when it is not on the
    // bottom, so for one layout at most one of these two handlers acts.
    private final void $$robo$$com_android_internal_policy_impl_PhoneWindowManager_6$onSwipeFromRight() {
        if (windowManager.mNavigationBar != null && !windowManager.mNavigationBarOnBottom) {
            org.robolectric.util.ReflectionHelpers.callInstanceMethod(windowManager, "requestTransientBars", org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.view.WindowManagerPolicy.WindowState.class, windowManager.mNavigationBar));
        }
    }

    // Debug gestures are accepted and ignored.
    private final void $$robo$$com_android_internal_policy_impl_PhoneWindowManager_6$onDebug() {}

    // Forwards to the same $$robo$$ body that constructorHandle links for the call site.
    private void __constructor__(PhoneWindowManager windowManager) {
        $$robo$$com_android_internal_policy_impl_PhoneWindowManager_6$__constructor__(windowManager);
    }

    // Fills the Robolectric data first, then routes the constructor body through call site cell 0,
    // so the window manager is stored by the linked target rather than directly.
    public PhoneWindowManagerClosure6(PhoneWindowManager windowManager) {
        $$robo$init();
        invokeConstructor(this, windowManager);
    }

    @Override
    public void onSwipeFromTop() {
        // Each callback passes only this instance, matching the (PhoneWindowManagerClosure6)void
        // site type from callbackSiteType.
        invokeOnSwipeFromTop(this);
    }

    @Override
    public void onSwipeFromBottom() {
        invokeOnSwipeFromBottom(this);
    }

    @Override
    public void onSwipeFromRight() {
        invokeOnSwipeFromRight(this);
    }

    @Override
    public void onDebug() {
        invokeOnDebug(this);
    }

    // Runs only the data initialisation and records no window manager.
    public PhoneWindowManagerClosure6() {
        $$robo$init();
    }

    // The null check keeps data that is already stored, so the initializing site runs once per
    // instance as long as it returns a non-null value.
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    // On first use it builds the constructor site from the lookup, the name "__constructor__", the
    // site type and the handle to the body, and stores either the site or the LinkageError raised
    // while building it. A stored error is rethrown by get() on this call and on every later one,
    // so a failed link is never retried.
    private static void invokeConstructor(PhoneWindowManagerClosure6 closure, PhoneWindowManager windowManager) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(),
                        constructorHandle()),
                        null);
            } catch (LinkageError error) {
                // This catches a BootstrapMethodError from site as well as any LinkageError
                // rethrown by bootstrapHandle or constructorHandle while the arguments are being
                // evaluated.
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the call's static types to equal the target type exactly,
        // (PhoneWindowManagerClosure6, PhoneWindowManager)void, which site has already checked
        // against constructorSiteType.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(closure, windowManager);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, unchanged; the throw keyword here only
            // satisfies the compiler.
            throw Linkage.pass(thrown);
        }
    }

    // Resolves InvokeDynamicSupport.bootstrap once into cell 1 and shares it among the five sites
    // that take a handle argument: the constructor and the four callbacks.
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError by failure, so
                // every caller only has to catch LinkageError.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Lookup, member name and site type, plus one MethodHandle as an extra argument, returning the
    // CallSite; site passes its arguments in this order.
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    // The receiver is an explicit first parameter because the target is a handle to an instance
    // method.
    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {PhoneWindowManagerClosure6.class, PhoneWindowManager.class};
        return MethodType.methodType(void.class, parameters);
    }

    // With this class as the special caller, findSpecial binds the private body without virtual
    // dispatch, and the handle type gains the receiver: constructorType (PhoneWindowManager)void
    // becomes (PhoneWindowManagerClosure6, PhoneWindowManager)void.
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(PhoneWindowManagerClosure6.class,
                        "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_6$__constructor__", constructorType(),
                        PhoneWindowManagerClosure6.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Type of the body without its receiver, the form findSpecial expects.
    private static MethodType constructorType() {
        Class<?>[] parameters = {PhoneWindowManager.class};
        return MethodType.methodType(void.class, parameters);
    }

    // Same link-once pattern as invokeConstructor, using cell 3 for the site and cell 4 for its
    // handle.
    private static void invokeOnSwipeFromTop(PhoneWindowManagerClosure6 closure) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onSwipeFromTop", callbackSiteType(),
                        onSwipeFromTopHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(closure);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Shared by all four callbacks: one receiver argument and no result.
    private static MethodType callbackSiteType() {
        Class<?>[] parameters = {PhoneWindowManagerClosure6.class};
        return MethodType.methodType(void.class, parameters);
    }

    // Cell 4 holds the handle to the top-swipe body, or the error raised while resolving it.
    private static MethodHandle onSwipeFromTopHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(PhoneWindowManagerClosure6.class,
                        "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_6$onSwipeFromTop", callbackType(),
                        PhoneWindowManagerClosure6.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Empty parameter list; findSpecial prepends the receiver, so the resulting handle has the
    // callbackSiteType type.
    private static MethodType callbackType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    // Uses cells 5 and 6, and is otherwise identical to the top-swipe dispatch.
    private static void invokeOnSwipeFromBottom(PhoneWindowManagerClosure6 closure) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onSwipeFromBottom", callbackSiteType(),
                        onSwipeFromBottomHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(closure);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Cell 6 caches the handle to the bottom-swipe body.
    private static MethodHandle onSwipeFromBottomHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(PhoneWindowManagerClosure6.class,
                        "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_6$onSwipeFromBottom", callbackType(),
                        PhoneWindowManagerClosure6.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Cells 7 and 8, for the right-edge site and its handle.
    private static void invokeOnSwipeFromRight(PhoneWindowManagerClosure6 closure) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onSwipeFromRight", callbackSiteType(),
                        onSwipeFromRightHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(closure);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Cell 8 caches the handle to the right-swipe body.
    private static MethodHandle onSwipeFromRightHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup()
                        .findSpecial(PhoneWindowManagerClosure6.class,
                        "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_6$onSwipeFromRight", callbackType(),
                        PhoneWindowManagerClosure6.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Cells 9 and 10; the call still links and dispatches even though the body is empty.
    private static void invokeOnDebug(PhoneWindowManagerClosure6 closure) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onDebug", callbackSiteType(),
                        onDebugHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(closure);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Cell 10 caches the handle to the empty debug body.
    private static MethodHandle onDebugHandle() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        MethodHandles.lookup()
                        .findSpecial(PhoneWindowManagerClosure6.class,
                        "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_6$onDebug", callbackType(),
                        PhoneWindowManagerClosure6.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(10, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Links the initializing site in cell 11 through bootstrapInit, which takes no handle
    // argument, and returns what its target yields for this instance.
    private static Object invokeInitializing(PhoneWindowManagerClosure6 closure) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            // The cast fixes the call's symbolic return type at Object, which invokeExact compares
            // with the site's (PhoneWindowManagerClosure6)Object type.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(closure);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Cell 12 caches InvokeDynamicSupport.bootstrapInit, used only by the initializing site.
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(12, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Three-argument bootstrap signature, without the extra handle argument that bootstrapType
    // has.
    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    // Takes the instance and returns the data object that $$robo$init stores in __robo_data__.
    private static MethodType initializingType() {
        Class<?>[] parameters = {PhoneWindowManagerClosure6.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /** One cell per linked value; the first result (or linkage error) stored in a cell wins. */
    private static final class Linkage {
        /**
         * Thirteen cells, indices 0 to 12, each used by exactly one method above; a new linked
         * value needs a fresh index and a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
        /**
         * When error is non-null, get() throws it and value is never returned.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores the result only if the cell is still empty, then returns whatever the cell holds.
         * When two threads link at once, both get the first stored entry and the other one is
         * dropped.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments holds lookup, name, type and then any extra arguments, so arguments[2] is the
         * site type, and the returned site's target must have exactly that type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // This exception and the WrongMethodTypeException below are not Errors, so the
                // catch further down wraps them in BootstrapMethodError.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors, LinkageErrors included, pass through unwrapped.
                throw error;
            } catch (Throwable thrown) {
                // Any other throwable becomes a BootstrapMethodError, which callers catch as a
                // LinkageError and cache.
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
         * A LinkageError cause is returned as is. Otherwise the exception is mapped by kind:
         * NoSuchMethodException with message m becomes NoSuchMethodError(m),
         * IllegalAccessException becomes IllegalAccessError, NoSuchFieldException becomes
         * NoSuchFieldError, and any other kind becomes IncompatibleClassChangeError.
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
            // The new error's cause is the exception's own cause when there is one, otherwise the
            // exception itself, so the lookup's stack trace is kept.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchanged, checked ones included.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Declared to return RuntimeException so callers can write throw Linkage.pass(x) as a
            // complete statement; T is inferred as RuntimeException there, so no checked exception
            // needs declaring, and the method never actually returns.
            throw (T) thrown;
        }
    }
}
