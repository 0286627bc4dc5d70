/*
 * A Runnable that, when run, clears bit 2 of the window manager's mForceClearedSystemUiFlags while
 * holding the window manager lock, then asks mWindowManagerFuncs to reevaluate status bar
 * visibility. Neither the constructor nor run() executes its body directly. Each dispatches
 * through a CallSite built by Robolectric's InvokeDynamicSupport bootstrap, which receives a
 * special handle to the matching private $$robo$$ method. Call sites, bootstrap handles and
 * linking errors are cached lazily in the seven static Linkage cells; once a cell is filled it is
 * never replaced. $$robo$init fills __robo_data__ through an "initializing" call site before any
 * body is dispatched.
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

@SuppressWarnings({"unchecked", "deprecation", "all"})
public class PhoneWindowManagerClosure8 implements Runnable, ShadowedObject {
    // Instance data returned by the "initializing" call site and exposed through $$robo$getData;
    // $$robo$init only fetches it while the field is still null.
    public Object __robo_data__;
    // Stays null when the no-argument constructor is used; the run body dereferences it.
    PhoneWindowManager windowManager;

    // Constructor body, reached through __constructor__ or through the special handle that
    // constructorHandle hands to the bootstrap.
    private void $$robo$$com_android_internal_policy_impl_PhoneWindowManager_8$__constructor__(PhoneWindowManager manager) {
        windowManager = manager;
    }

    // Body of run. The flag is updated inside the block synchronized on the object from
    // getWindowManagerLock, so other code locking that same object sees the change atomically.
    private final void $$robo$$com_android_internal_policy_impl_PhoneWindowManager_8$run() {
        synchronized (windowManager.mWindowManagerFuncs.getWindowManagerLock()) {
            // Clear the forced hide-navigation flag (0x2).
            windowManager.mForceClearedSystemUiFlags &= ~2;
        }
        // Called after the synchronized block ends, so the lock is no longer held during
        // reevaluation.
        windowManager.mWindowManagerFuncs.reevaluateStatusBarVisibility();
    }

    private void __constructor__(PhoneWindowManager manager) {
        $$robo$$com_android_internal_policy_impl_PhoneWindowManager_8$__constructor__(manager);
    }

    // $$robo$init runs first, so __robo_data__ is already set when the constructor body is
    // dispatched.
    public PhoneWindowManagerClosure8(PhoneWindowManager manager) {
        $$robo$init();
        invokeConstructor(this, manager);
    }

    @Override
    public void run() {
        // Anything the call site's target throws propagates unchanged, because invokeRun rethrows
        // through Linkage.pass.
        invokeRun(this);
    }

    // Only the instance data is set up; windowManager keeps its default null.
    public PhoneWindowManagerClosure8() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // If invokeInitializing returns null, the next call to $$robo$init tries again; a non-null
        // value is kept for good.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Dispatches the constructor body through Robolectric's call site.
    private static void invokeConstructor(PhoneWindowManagerClosure8 self, PhoneWindowManager manager) {
        // Cell 0 holds the constructor call site or its linking error. If two threads both find it
        // empty, both may run the bootstrap, but keep stores only the first result and both
        // threads use that stored entry.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives the lookup, the name "__constructor__", the site type
                // (PhoneWindowManagerClosure8, PhoneWindowManager)void and the body handle. site
                // rejects a returned target whose type differs from that site type.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                        constructorSiteType(), constructorHandle()),
                        null);
            } catch (LinkageError error) {
                // A LinkageError is cached, including one thrown while building the bootstrap or
                // body handle, so every later construction rethrows that same error without
                // retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, manager);
        } catch (Throwable thrown) {
            // pass throws the original throwable itself; the throw keyword is there only so the
            // method can end without a return.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, shared by the constructor and
        // run call sites.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // failure turns the reflective exception into a matching LinkageError, so every
                // cached failure has one type that get can throw.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Must match the declared signature of InvokeDynamicSupport.bootstrap, or findStatic fails
        // and cell 1 caches the error.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        // The receiver is the first parameter because the target is invoked with self passed
        // explicitly.
        Class<?>[] parameters = {PhoneWindowManagerClosure8.class, PhoneWindowManager.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        // findSpecial with this class as the caller yields a handle that calls the private body on
        // the given receiver. Its type gains that receiver as a first parameter, so
        // (PhoneWindowManager)void becomes exactly constructorSiteType.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(PhoneWindowManagerClosure8.class,
                        "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_8$__constructor__",
                        constructorType(), PhoneWindowManagerClosure8.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {PhoneWindowManager.class};
        return MethodType.methodType(void.class, parameters);
    }

    // Dispatches run() through Robolectric's call site.
    private static void invokeRun(PhoneWindowManagerClosure8 self) {
        // Cell 3 holds the run call site or its error; it is linked the same way as cell 0, with
        // the name "run".
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType runSiteType() {
        Class<?>[] parameters = {PhoneWindowManagerClosure8.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle runHandle() {
        // Cell 4: special handle to the private run body, typed ()void here and
        // (PhoneWindowManagerClosure8)void once the receiver is prepended.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(PhoneWindowManagerClosure8.class,
                        "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_8$run", runType(),
                        PhoneWindowManagerClosure8.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType runType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    // Obtains the Robolectric instance data for this object.
    private static Object invokeInitializing(PhoneWindowManagerClosure8 self) {
        // Cell 5: unlike the other sites, the init bootstrap receives only the lookup, the name
        // and the site type, with no body handle.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // The cast to Object matches the return type in initSiteType, which invokeExact
            // requires.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        // Cell 6 holds the handle to InvokeDynamicSupport.bootstrapInit, typed by
        // initBootstrapType.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initSiteType() {
        Class<?>[] parameters = {PhoneWindowManagerClosure8.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle, or the error from linking it.
    private static final class Linkage {
        /**
         * Cells in order: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 run
         * site, 4 run handle, 5 init site, 6 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs an entry only into an empty cell, and the re-read then
            // returns whichever entry won, which may not be this caller's.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // The cached error is the same instance on every call, so repeated failures throw one
            // shared object.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[0] is the lookup, [1] the name and [2] the site type. For example, a returned
         * target typed (Object)void at a site typed (PhoneWindowManagerClosure8)void raises
         * WrongMethodTypeException, which is not an Error and so is wrapped in
         * BootstrapMethodError, a LinkageError that callers cache.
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
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned unchanged.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default. For example, a NoSuchMethodException
            // with no cause becomes a NoSuchMethodError carrying the same message, and its cause
            // is the exception itself.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without wrapping it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased at run time, so the throwable leaves unwrapped even when it
            // is a checked exception.
            throw (T) thrown;
        }
    }
}
