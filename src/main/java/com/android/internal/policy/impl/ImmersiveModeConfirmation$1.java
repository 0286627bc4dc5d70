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
    java.lang.String pkg;

    ImmersiveModeConfirmation outer;


    private void __constructor__(ImmersiveModeConfirmation arg1, java.lang.String arg2) {
        $$robo$$com_android_internal_policy_impl_ImmersiveModeConfirmation_1$__constructor__(arg1, arg2);
    }

    private void $$robo$$com_android_internal_policy_impl_ImmersiveModeConfirmation_1$__constructor__(ImmersiveModeConfirmation arg1, java.lang.String arg2) {
        this.outer = arg1;
        this.pkg = arg2;
    }

    final private void $$robo$$com_android_internal_policy_impl_ImmersiveModeConfirmation_1$run() {
        // The package is added and saved only once; a null package or one already in
        // mConfirmedPackages skips the save, but handleHide runs in every case.
        if (pkg != null && !org.robolectric.util.ReflectionHelpers.<java.util.Collection<String>>getField(outer, "mConfirmedPackages").contains(pkg)) {
            org.robolectric.util.ReflectionHelpers.<java.util.Collection<String>>getField(outer, "mConfirmedPackages").add(pkg);
            org.robolectric.util.ReflectionHelpers.callInstanceMethod(outer, "saveSetting");
        }
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(outer, "handleHide");
    }

        public ImmersiveModeConfirmation$1(ImmersiveModeConfirmation arg1, java.lang.String arg2) {
            // The data must be set up before site$0 so that the constructor body, reached through
            // the call site, already sees initialized data.
            $$robo$init();
            site$0(this, arg1, arg2);
        }

        
            @Override //ShadowedObject
    public Object $$robo$getData() {
        return __robo_data__;
    }
    protected void $$robo$init() {
            // Initialization runs only while __robo_data__ is null, so a second call from the
            // no-argument constructor or elsewhere does not replace existing data.
            if (__robo_data__ == null) {
                __robo_data__ = site$2(this);
            }
    }


        @Override
        public void run() {
            site$1(this);
        }

        
                                                public ImmersiveModeConfirmation$1() {
                                                    $$robo$init();
                                                }
                        
                                                
    private static void site$0(final ImmersiveModeConfirmation$1 robo$self, final ImmersiveModeConfirmation arg0, final java.lang.String arg1) {
        Linkage$ linkageCell$;
        {
            Linkage$ currentLinkageCell$;
                currentLinkageCell$ = Linkage$.cells.get(0);
            if (currentLinkageCell$ == null) {
                try {
                    currentLinkageCell$ = Linkage$.keep(0, Linkage$
                            .site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1()), null);
                } catch (final LinkageError e) {
                    currentLinkageCell$ = Linkage$.keep(0, null, e);
                }
            }

            linkageCell$ = currentLinkageCell$;
        }
        // get() throws the cached LinkageError if linking failed, so the constructor body never
        // runs on a broken site.
        final CallSite callSite$ = (CallSite) linkageCell$.get();
        try {
            // The target is read on each call, so a mutable call site can change what runs without
            // relinking.
            final MethodHandle methodHandle$ = (MethodHandle)callSite$.getTarget();
            methodHandle$.invokeExact(robo$self, arg0, arg1);
        } catch (final Throwable e) {
            throw Linkage$.pass(e);
        }
    }



    private static MethodHandle handle$0() {
        Linkage$ linkageCell$;
        {
            Linkage$ currentLinkageCell$;
                currentLinkageCell$ = Linkage$.cells.get(1);
            if (currentLinkageCell$ == null) {
                try {
                    currentLinkageCell$ = Linkage$.keep(1, MethodHandles.lookup()
                            .findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
                } catch (final ReflectiveOperationException e) {
                    currentLinkageCell$ = Linkage$.keep(1, null, Linkage$.failure(e));
                } catch (final LinkageError e) {
                    currentLinkageCell$ = Linkage$.keep(1, null, e);
                }
            }

            linkageCell$ = currentLinkageCell$;
        }

        return (MethodHandle) linkageCell$.get();
    }

    private static MethodType type$0() {
        // This is the bootstrap signature: lookup, name, type and one extra method handle,
        // returning a CallSite.
        final Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, types);
    }



    private static MethodType type$1() {
        // The receiver comes first, so the call-site type is (self, outer, pkg) -> void, while the
        // private handle in type$2 omits it.
        final Class<?>[] types = new Class<?>[]{ImmersiveModeConfirmation$1.class, ImmersiveModeConfirmation.class, String.class};
        return MethodType.methodType(void.class, types);
    }

    private static MethodHandle handle$1() {
        Linkage$ linkageCell$;
        {
            Linkage$ currentLinkageCell$;
            currentLinkageCell$ = Linkage$.cells.get(2);
            if (currentLinkageCell$ == null) {
                try {
                    // findSpecial with this class as caller binds the private body directly and
                    // skips virtual dispatch.
                    currentLinkageCell$ = Linkage$.keep(2, MethodHandles.lookup().findSpecial(ImmersiveModeConfirmation$1.class,
                            "$$robo$$com_android_internal_policy_impl_ImmersiveModeConfirmation_1$__constructor__", type$2(), ImmersiveModeConfirmation$1.class), null);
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


    private static MethodType type$2() {
        final Class<?>[] types = new Class<?>[]{ImmersiveModeConfirmation.class, String.class};
        return MethodType.methodType(void.class, types);
    }

    private static void site$1(final ImmersiveModeConfirmation$1 robo$self) {
        Linkage$ linkageCell$;
        {
            Linkage$ currentLinkageCell$;
                currentLinkageCell$ = Linkage$.cells.get(3);
            if (currentLinkageCell$ == null) {
                try {
                    currentLinkageCell$ = Linkage$.keep(3, Linkage$
                            .site(handle$0(), MethodHandles.lookup(), "run", type$3(), handle$2()), null);
                } catch (final LinkageError e) {
                    currentLinkageCell$ = Linkage$.keep(3, null, e);
                }
            }

            linkageCell$ = currentLinkageCell$;
        }


        final CallSite callSite$ = (CallSite) linkageCell$.get();
        try {
            final MethodHandle methodHandle$ = (MethodHandle)callSite$.getTarget();
            methodHandle$.invokeExact(robo$self);
        } catch (final Throwable e) {
            throw Linkage$.pass(e);
        }
    }

    private static MethodType type$3() {
        final Class<?>[] types = new Class<?>[]{ImmersiveModeConfirmation$1.class};
        return MethodType.methodType(void.class, types);
    }

    private static MethodHandle handle$2() {
        Linkage$ linkageCell$;
        {
            Linkage$ currentLinkageCell$;
            currentLinkageCell$ = Linkage$.cells.get(4);
            if (currentLinkageCell$ == null) {
                try {
                    currentLinkageCell$ = Linkage$.keep(4, MethodHandles.lookup().findSpecial(ImmersiveModeConfirmation$1.class,
                            "$$robo$$com_android_internal_policy_impl_ImmersiveModeConfirmation_1$run", type$4(), ImmersiveModeConfirmation$1.class), null);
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


    private static MethodType type$4() {
        final Class<?>[] types = new Class<?>[]{};
        return MethodType.methodType(void.class, types);
    }

    private static Object site$2(final ImmersiveModeConfirmation$1 robo$self) {
        Linkage$ linkageCell$;
        {
            Linkage$ currentLinkageCell$;
                currentLinkageCell$ = Linkage$.cells.get(5);
            if (currentLinkageCell$ == null) {
                try {
                    // This cell uses the three-argument bootstrapInit, so no implementation handle
                    // is passed.
                    currentLinkageCell$ = Linkage$.keep(5, Linkage$
                            .site(handle$3(), MethodHandles.lookup(), "initializing", type$6()), null);
                } catch (final LinkageError e) {
                    currentLinkageCell$ = Linkage$.keep(5, null, e);
                }
            }

            linkageCell$ = currentLinkageCell$;
        }


        final CallSite callSite$ = (CallSite) linkageCell$.get();
        try {
            final MethodHandle methodHandle$ = (MethodHandle)callSite$.getTarget();
            return (Object)methodHandle$.invokeExact(robo$self);
        } catch (final Throwable e) {
            throw Linkage$.pass(e);
        }
    }


    private static MethodHandle handle$3() {
        Linkage$ linkageCell$;
        {
            Linkage$ currentLinkageCell$;
                currentLinkageCell$ = Linkage$.cells.get(6);
            if (currentLinkageCell$ == null) {
                try {
                    currentLinkageCell$ = Linkage$.keep(6, MethodHandles.lookup()
                            .findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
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

    private static MethodType type$5() {
        final Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType type$6() {
        final Class<?>[] types = new Class<?>[]{ImmersiveModeConfirmation$1.class};
        return MethodType.methodType(Object.class, types);
    }


    public Object __robo_data__;

    // Lazily linked call sites and method handles, cached once per cell.
    private static final class Linkage$ {
        /**
         * There are seven cells, 0 to 6, one per site$ or handle$ method in this class; each index
         * must stay unique.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // Only the first value stored in a cell is kept; the compareAndSet keeps a losing
            // racer from replacing it, and the racer gets back the winning entry, so every thread
            // links to the same call site or error.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A failed link is cached as an error and rethrown on every later use, so a broken
            // cell fails the same way each time and linking is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType passed by the caller; a call site whose target
                // type differs would make the later invokeExact fail, so it is rejected here, at
                // link time.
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
                // The bootstrap's result goes through an identity handle of the requested class,
                // so a result of the wrong type fails here.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already wrapped by reflection is returned as is; otherwise the
            // reflective exception is mapped to the matching LinkageError, with
            // IncompatibleClassChangeError as the fallback.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast lets a checked Throwable be rethrown without declaring it; the
            // RuntimeException return type only lets callers write "throw pass(e)" so the compiler
            // sees the branch end.
            throw (T) thrown;
        }
    }

}
