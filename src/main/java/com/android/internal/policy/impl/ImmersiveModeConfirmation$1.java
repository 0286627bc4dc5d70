/*
 * Runs a task that, given an ImmersiveModeConfirmation and a package name, adds the name to that
 * object's mConfirmedPackages collection if it is new, then calls saveSetting, and always ends by
 * calling handleHide, reaching those private members through ReflectionHelpers. Neither the
 * constructor nor run() calls its body directly: each goes through a CallSite that a static helper
 * links on first use with an InvokeDynamicSupport bootstrap method, which is handed the private
 * body method as its handle. The public constructor fills __robo_data__ through $$robo$init before
 * its constructor site runs. Each linkage result, failures included, is stored once in a Linkage$
 * cell and shared by every instance and thread.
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

public class ImmersiveModeConfirmation$1 implements Runnable, ShadowedObject {
    /**
     * Package name that run records; when null, run skips the add and saveSetting and only hides.
     */
    java.lang.String pkg;

    /**
     * Object whose private collection and methods run reaches by reflection; run fails if this is
     * null, because every path calls handleHide on it.
     */
    ImmersiveModeConfirmation outer;


    /**
     * Takes the same arguments as the public two-argument constructor and hands them straight to
     * the body method below.
     */
    private void __constructor__(ImmersiveModeConfirmation outer, java.lang.String pkg) {
        $$robo$$com_android_internal_policy_impl_ImmersiveModeConfirmation_1$__constructor__(outer, pkg);
    }

    /**
     * Holds the constructor's only work: storing both fields. The public constructor reaches it
     * through the cell-0 call site, and constructorHandle finds it by this exact name, so renaming
     * it breaks linking.
     */
    private void $$robo$$com_android_internal_policy_impl_ImmersiveModeConfirmation_1$__constructor__(ImmersiveModeConfirmation outer, java.lang.String pkg) {
        this.outer = outer;
        this.pkg = pkg;
    }

    /**
     * Example: if mConfirmedPackages holds {"a"}, pkg "b" is added, saveSetting runs, then
     * handleHide; pkg "a" or null leads straight to handleHide.
     */
    final private void $$robo$$com_android_internal_policy_impl_ImmersiveModeConfirmation_1$run() {
        // The collection is fetched again for the contains check and for the add, so both act on
        // whatever object the field holds at each moment.
        if (pkg != null && !org.robolectric.util.ReflectionHelpers.<java.util.Collection<String>>getField(outer, "mConfirmedPackages").contains(pkg)) {
            org.robolectric.util.ReflectionHelpers.<java.util.Collection<String>>getField(outer, "mConfirmedPackages").add(pkg);
            // Called only after the add, so saveSetting sees the collection with the new name in
            // it.
            org.robolectric.util.ReflectionHelpers.callInstanceMethod(outer, "saveSetting");
        }
        // Outside the if, so the hide happens whether or not the package was new.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(outer, "handleHide");
    }

        public ImmersiveModeConfirmation$1(ImmersiveModeConfirmation outer, java.lang.String pkg) {
            // The data must be set up before constructorSite so that the constructor body, reached through
            // the call site, already sees initialized data.
            $$robo$init();
            // The arguments follow the declared order (self, outer, pkg), which must match
            // constructorSiteType for invokeExact to accept the call.
            constructorSite(this, outer, pkg);
        }

        
            @Override //ShadowedObject
    public Object $$robo$getData() {
        // Null until $$robo$init has stored the object produced by the initializing site.
        return __robo_data__;
    }
    /**
     * Assigns only while the field is null, so a second call keeps the data already stored.
     */
    protected void $$robo$init() {
            if (__robo_data__ == null) {
                __robo_data__ = initializingSite(this);
            }
    }


        @Override
        public void run() {
            // Goes through the cell-3 call site; the behavior is whatever target the bootstrap
            // installed, given the private run body as its handle.
            runSite(this);
        }

        
                                                /**
                                                 * Sets up only the data; outer and pkg stay null.
                                                 */
                                                public ImmersiveModeConfirmation$1() {
                                                    $$robo$init();
                                                }
                        
                                                
    /**
     * Links the "__constructor__" site on first use, then calls its target with the three
     * arguments. The result is cached in cell 0 for all instances.
     */
    private static void constructorSite(final ImmersiveModeConfirmation$1 robo$self, final ImmersiveModeConfirmation outer, final java.lang.String pkg) {
        Linkage$ linkageCell$;
        {
            Linkage$ currentLinkageCell$;
                currentLinkageCell$ = Linkage$.cells.get(0);
            // An empty cell means no result is stored yet; two threads can both link here, but
            // keep stores only the first result and both use it.
            if (currentLinkageCell$ == null) {
                try {
                    currentLinkageCell$ = Linkage$.keep(0, Linkage$
                            .site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()), null);
                } catch (final LinkageError e) {
                    // A failed link is stored too, so later constructions rethrow the same error
                    // instead of linking again.
                    currentLinkageCell$ = Linkage$.keep(0, null, e);
                }
            }

            linkageCell$ = currentLinkageCell$;
        }
        final CallSite callSite$ = (CallSite) linkageCell$.get();
        try {
            final MethodHandle methodHandle$ = callSite$.getTarget();
            methodHandle$.invokeExact(robo$self, outer, pkg);
        } catch (final Throwable e) {
            // pass rethrows the caught throwable as it is, checked ones included; the throw
            // keyword only tells the compiler the method ends here.
            throw Linkage$.pass(e);
        }
    }



    /**
     * Finds the static InvokeDynamicSupport.bootstrap method and caches its handle in cell 1; the
     * constructor and run sites both use it.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage$ linkageCell$;
        {
            Linkage$ currentLinkageCell$;
                currentLinkageCell$ = Linkage$.cells.get(1);
            if (currentLinkageCell$ == null) {
                try {
                    currentLinkageCell$ = Linkage$.keep(1, MethodHandles.lookup()
                            .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
                } catch (final ReflectiveOperationException e) {
                    // Turns the reflective exception into a LinkageError so the cell can hold it
                    // and get() can rethrow it.
                    currentLinkageCell$ = Linkage$.keep(1, null, Linkage$.failure(e));
                } catch (final LinkageError e) {
                    currentLinkageCell$ = Linkage$.keep(1, null, e);
                }
            }

            linkageCell$ = currentLinkageCell$;
        }

        return (MethodHandle) linkageCell$.get();
    }

    private static MethodType bootstrapType() {
        // Parameter order matches what site passes: the lookup, the site name, the site type and
        // the target handle.
        final Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, types);
    }



    private static MethodType constructorSiteType() {
        // The receiver comes first, so the call-site type is (self, outer, pkg) -> void, while the
        // private handle in constructorHandleType omits it.
        final Class<?>[] types = new Class<?>[]{ImmersiveModeConfirmation$1.class, ImmersiveModeConfirmation.class, String.class};
        return MethodType.methodType(void.class, types);
    }

    /**
     * findSpecial with this class as the special caller binds exactly the private body, with no
     * virtual dispatch. The handle it returns gains the receiver as its first parameter, so its
     * type equals constructorSiteType. Cached in cell 2.
     */
    private static MethodHandle constructorHandle() {
        Linkage$ linkageCell$;
        {
            Linkage$ currentLinkageCell$;
            currentLinkageCell$ = Linkage$.cells.get(2);
            if (currentLinkageCell$ == null) {
                try {
                    currentLinkageCell$ = Linkage$.keep(2, MethodHandles.lookup().findSpecial(ImmersiveModeConfirmation$1.class,
                            "$$robo$$com_android_internal_policy_impl_ImmersiveModeConfirmation_1$__constructor__", constructorHandleType(), ImmersiveModeConfirmation$1.class), null);
                } catch (final ReflectiveOperationException e) {
                    currentLinkageCell$ = Linkage$.keep(2, null, Linkage$.failure(e));
                } catch (final LinkageError e) {
                    currentLinkageCell$ = Linkage$.keep(2, null, e);
                }
            }

            linkageCell$ = currentLinkageCell$;
        }

        return (MethodHandle) linkageCell$.get();
    }


    /**
     * Leaves out the receiver because findSpecial adds it.
     */
    private static MethodType constructorHandleType() {
        final Class<?>[] types = new Class<?>[]{ImmersiveModeConfirmation.class, String.class};
        return MethodType.methodType(void.class, types);
    }

    /**
     * Same pattern as constructorSite, using cell 3 for the site and cell 4 for the private run
     * body's handle.
     */
    private static void runSite(final ImmersiveModeConfirmation$1 robo$self) {
        Linkage$ linkageCell$;
        {
            Linkage$ currentLinkageCell$;
                currentLinkageCell$ = Linkage$.cells.get(3);
            if (currentLinkageCell$ == null) {
                try {
                    currentLinkageCell$ = Linkage$.keep(3, Linkage$
                            .site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle()), null);
                } catch (final LinkageError e) {
                    currentLinkageCell$ = Linkage$.keep(3, null, e);
                }
            }

            linkageCell$ = currentLinkageCell$;
        }


        final CallSite callSite$ = (CallSite) linkageCell$.get();
        try {
            final MethodHandle methodHandle$ = callSite$.getTarget();
            methodHandle$.invokeExact(robo$self);
        } catch (final Throwable e) {
            throw Linkage$.pass(e);
        }
    }

    /**
     * (self) -> void: the receiver is the only argument the run site takes.
     */
    private static MethodType runSiteType() {
        final Class<?>[] types = new Class<?>[]{ImmersiveModeConfirmation$1.class};
        return MethodType.methodType(void.class, types);
    }

    /**
     * Binds the private run body exactly, as constructorHandle does, and caches it in cell 4.
     */
    private static MethodHandle runHandle() {
        Linkage$ linkageCell$;
        {
            Linkage$ currentLinkageCell$;
            currentLinkageCell$ = Linkage$.cells.get(4);
            if (currentLinkageCell$ == null) {
                try {
                    currentLinkageCell$ = Linkage$.keep(4, MethodHandles.lookup().findSpecial(ImmersiveModeConfirmation$1.class,
                            "$$robo$$com_android_internal_policy_impl_ImmersiveModeConfirmation_1$run", runHandleType(), ImmersiveModeConfirmation$1.class), null);
                } catch (final ReflectiveOperationException e) {
                    currentLinkageCell$ = Linkage$.keep(4, null, Linkage$.failure(e));
                } catch (final LinkageError e) {
                    currentLinkageCell$ = Linkage$.keep(4, null, e);
                }
            }

            linkageCell$ = currentLinkageCell$;
        }

        return (MethodHandle) linkageCell$.get();
    }


    private static MethodType runHandleType() {
        final Class<?>[] types = new Class<?>[]{};
        return MethodType.methodType(void.class, types);
    }

    /**
     * Unlike the other sites, this one uses the bootstrapInit method from cell 6 and passes no
     * target handle; its target returns the object that $$robo$init stores.
     */
    private static Object initializingSite(final ImmersiveModeConfirmation$1 robo$self) {
        Linkage$ linkageCell$;
        {
            Linkage$ currentLinkageCell$;
                currentLinkageCell$ = Linkage$.cells.get(5);
            if (currentLinkageCell$ == null) {
                try {
                    currentLinkageCell$ = Linkage$.keep(5, Linkage$
                            .site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()), null);
                } catch (final LinkageError e) {
                    currentLinkageCell$ = Linkage$.keep(5, null, e);
                }
            }

            linkageCell$ = currentLinkageCell$;
        }


        final CallSite callSite$ = (CallSite) linkageCell$.get();
        try {
            final MethodHandle methodHandle$ = callSite$.getTarget();
            // The cast keeps the call's static return type at Object, matching (self) -> Object as
            // invokeExact requires.
            return (Object)methodHandle$.invokeExact(robo$self);
        } catch (final Throwable e) {
            throw Linkage$.pass(e);
        }
    }


    /**
     * Finds InvokeDynamicSupport.bootstrapInit, whose type has no MethodHandle parameter, and
     * caches its handle in cell 6.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage$ linkageCell$;
        {
            Linkage$ currentLinkageCell$;
                currentLinkageCell$ = Linkage$.cells.get(6);
            if (currentLinkageCell$ == null) {
                try {
                    currentLinkageCell$ = Linkage$.keep(6, MethodHandles.lookup()
                            .findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
                } catch (final ReflectiveOperationException e) {
                    currentLinkageCell$ = Linkage$.keep(6, null, Linkage$.failure(e));
                } catch (final LinkageError e) {
                    currentLinkageCell$ = Linkage$.keep(6, null, e);
                }
            }

            linkageCell$ = currentLinkageCell$;
        }

        return (MethodHandle) linkageCell$.get();
    }

    private static MethodType initBootstrapType() {
        final Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType initializingSiteType() {
        final Class<?>[] types = new Class<?>[]{ImmersiveModeConfirmation$1.class};
        return MethodType.methodType(Object.class, types);
    }


    /**
     * Per-instance data that $$robo$getData returns; only $$robo$init writes it, and only while it
     * is null.
     */
    public Object __robo_data__;

    // Lazily linked call sites and method handles, cached once per cell.
    private static final class Linkage$ {
        /**
         * There are seven cells, 0 to 6, one per site or handle method in this class; each index
         * must stay unique.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        /**
         * In every keep call in this class, exactly one of value and error is non-null.
         */
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only replaces null, so the first stored result wins; reading the cell back
         * returns that winner, which may have come from another thread.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the same stored error on every call, so a failed cell fails the same way each
         * time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments are (lookup, name, site type, ...), so arguments[2] is the site's MethodType.
         * The bootstrap must return a CallSite whose target has exactly that type, or linking
         * fails.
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

        /**
         * Checks that the bootstrap takes at least two parameters and that the first is a Lookup,
         * then passes its result through an identity handle for the class in arguments[2], which
         * converts the value to that type.
         */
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
         * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
         * message, and that exception as its cause. A cause that is already a LinkageError is
         * returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default for any other
            // ReflectiveOperationException subtype.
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

        /**
         * The unchecked cast to T lets a checked throwable leave without being declared; the
         * RuntimeException return type only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
