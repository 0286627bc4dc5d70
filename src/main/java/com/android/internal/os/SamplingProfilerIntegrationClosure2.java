/*
 * A Runnable that, when run, reflectively calls SamplingProfilerIntegration's static
 * writeSnapshotFile with the stored process name and package info, then sets that class's static
 * AtomicBoolean "pending" to false even if the write throws. Construction and run reach their
 * private bodies only through CallSites that Robolectric's InvokeDynamicSupport bootstrap methods
 * return. Each site, and each handle used to build one, is linked on first use and stored,
 * together with any LinkageError, in one slot of the static linkage array. Both constructors run
 * $$robo$init first, but only the two-argument constructor then runs the constructor site that
 * stores the fields.
 */
package com.android.internal.os;

import android.content.pm.PackageInfo;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Writes the snapshot file, then clears the pending flag.
 */
@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class SamplingProfilerIntegrationClosure2 implements Runnable, ShadowedObject {
    /**
     * Set only by the constructor site's target; after the no-argument constructor both stay null,
     * and run passes those nulls on.
     */
    String processName;
    PackageInfo packageInfo;

    @SuppressWarnings("hiding")
    private void $$robo$$com_android_internal_os_SamplingProfilerIntegration_2$__constructor__(java.lang.String processName, PackageInfo packageInfo) {
        this.processName = processName;
        this.packageInfo = packageInfo;
    }

    /**
     * ClassParameter.from names each parameter type explicitly, so the lookup finds the
     * writeSnapshotFile(String, PackageInfo) overload even when an argument is null. The finally
     * block clears the flag whether the write returns or throws, and any exception still
     * propagates after that.
     */
    private final void $$robo$$com_android_internal_os_SamplingProfilerIntegration_2$run() {
        try {
            org.robolectric.util.ReflectionHelpers.callStaticMethod(SamplingProfilerIntegration.class, "writeSnapshotFile", org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, processName), org.robolectric.util.ReflectionHelpers.ClassParameter.from(PackageInfo.class, packageInfo));
        } finally {
            // getStaticField is typed to AtomicBoolean here, so the field must hold one;
            // set(false) is a plain write and not a compare.
            org.robolectric.util.ReflectionHelpers.<java.util.concurrent.atomic.AtomicBoolean>getStaticField(SamplingProfilerIntegration.class, "pending").set(false);
        }
    }

    @SuppressWarnings("hiding")
    private void __constructor__(java.lang.String processName, PackageInfo packageInfo) {
        $$robo$$com_android_internal_os_SamplingProfilerIntegration_2$__constructor__(processName, packageInfo);
    }

    /**
     * The write happens only if the installed target runs the private body; run itself only
     * dispatches.
     */
    public void run() {
        invokeRun(this);
    }


    /**
     * Filled from the initializing call site once per instance and read through $$robo$getData.
     */
    public Object __robo_data__;
    /**
     * Calling this again after a non-null result changes nothing.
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
     * Runs init first, then the constructor site with both arguments passed on unchanged.
     */
    public SamplingProfilerIntegrationClosure2(@SuppressWarnings("hiding") java.lang.String processName, @SuppressWarnings("hiding") PackageInfo packageInfo) {
        $$robo$init();
        invokeConstructor(this, processName, packageInfo);
    }

    /**
     * Only init runs here, so processName and packageInfo keep their null defaults.
     */
    public SamplingProfilerIntegrationClosure2() {
        $$robo$init();
    }

    /**
     * Uses slot 0. On the first call the "__constructor__" site is linked from the bootstrap
     * handle, constructorType and the body handle. A LinkageError is stored in place of the site,
     * so later calls rethrow it at once.
     */
    private static void invokeConstructor(
        final SamplingProfilerIntegrationClosure2 instance,
        final String processName,
        final PackageInfo packageInfo
    ) {
        Linkage linked = linkage.get(__constructor__call__linkage);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    __constructor__call__linkage,
                    Linkage.site(
                        bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "__constructor__",
                        constructorType(),
                        constructorHandle()
                    ),
                    null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(__constructor__call__linkage, null, error);
            }
        }
        // The parameter types String and PackageInfo match constructorType exactly, as invokeExact
        // needs; passing them as Object would fail with WrongMethodTypeException.
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance, processName, packageInfo);
        } catch (final java.lang.Throwable __robo_throwable__) {
            throw Linkage.pass(__robo_throwable__);
        }
    }

    /**
     * Shared by the constructor and run sites; the lookup result or its converted error is held in
     * slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = linkage.get(bootstrap__linkage);
        if (linked == null) {
            try {
                linked =
                    Linkage.keep(
                        bootstrap__linkage,
                        java.lang.invoke.MethodHandles.lookup()
                            .findStatic(
                                org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                                "bootstrap",
                                bootstrapType()
                            ),
                        null
                    );
            } catch (final java.lang.ReflectiveOperationException __robo_exception__) {
                // failure turns the reflective exception into a LinkageError so it can be stored
                // in the slot.
                linked = Linkage.keep(bootstrap__linkage, null, Linkage.failure(__robo_exception__));
            } catch (final java.lang.LinkageError __robo_linkage__) {
                linked = Linkage.keep(bootstrap__linkage, null, __robo_linkage__);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        final Class<?>[] parameterTypes =
            new Class<?>[]{
                java.lang.invoke.MethodHandles.Lookup.class,
                String.class,
                java.lang.invoke.MethodType.class,
                java.lang.invoke.MethodHandle.class,
            };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameterTypes);
    }

    /**
     * The type every constructor site target must have: receiver first, then the two values it
     * stores.
     */
    private static MethodType constructorType() {
        final Class<?>[] parameterTypes =
            new Class<?>[]{SamplingProfilerIntegrationClosure2.class, String.class, PackageInfo.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameterTypes);
    }

    /**
     * findSpecial adds this class as the first parameter, so (String, PackageInfo)void becomes
     * (SamplingProfilerIntegrationClosure2, String, PackageInfo)void, equal to constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = linkage.get(__constructor__linkage);
        if (linked == null) {
            try {
                linked =
                    Linkage.keep(
                        __constructor__linkage,
                        java.lang.invoke.MethodHandles.lookup()
                            .findSpecial(
                                SamplingProfilerIntegrationClosure2.class,
                                "$$robo$$com_android_internal_os_SamplingProfilerIntegration_2$__constructor__",
                                constructorHandleType(),
                                SamplingProfilerIntegrationClosure2.class
                            ),
                        null
                    );
            } catch (final java.lang.ReflectiveOperationException __robo_exception__) {
                linked = Linkage.keep(__constructor__linkage, null, Linkage.failure(__robo_exception__));
            } catch (final java.lang.LinkageError __robo_linkage__) {
                linked = Linkage.keep(__constructor__linkage, null, __robo_linkage__);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorHandleType() {
        final Class<?>[] parameterTypes = new Class<?>[]{java.lang.String.class, PackageInfo.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameterTypes);
    }

    /**
     * Slots 3 and 4 serve run. The site named "run" must have the type
     * (SamplingProfilerIntegrationClosure2)void, and the void descriptor of invokeExact matches
     * it.
     */
    private static void invokeRun(final SamplingProfilerIntegrationClosure2 instance) {
        Linkage linked = linkage.get(run__call__linkage);
        if (linked == null) {
            try {
                linked =
                    Linkage.keep(
                        run__call__linkage,
                        Linkage.site(
                            bootstrapHandle(),
                            java.lang.invoke.MethodHandles.lookup(),
                            "run",
                            runSiteType(),
                            runHandle()
                        ),
                        null
                    );
            } catch (LinkageError error) {
                linked = Linkage.keep(run__call__linkage, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (final java.lang.Throwable __robo_throwable__) {
            throw Linkage.pass(__robo_throwable__);
        }
    }

    private static MethodType runSiteType() {
        final Class<?>[] parameterTypes = new Class<?>[]{SamplingProfilerIntegrationClosure2.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameterTypes);
    }

    /**
     * noArgsType ()void plus the receiver gives (SamplingProfilerIntegrationClosure2)void, which
     * equals runSiteType.
     */
    private static MethodHandle runHandle() {
        Linkage linked = linkage.get(run__linkage);
        if (linked == null) {
            try {
                linked =
                    Linkage.keep(
                        run__linkage,
                        java.lang.invoke.MethodHandles.lookup()
                            .findSpecial(
                                SamplingProfilerIntegrationClosure2.class,
                                "$$robo$$com_android_internal_os_SamplingProfilerIntegration_2$run",
                                noArgsType(),
                                SamplingProfilerIntegrationClosure2.class
                            ),
                        null
                    );
            } catch (final java.lang.ReflectiveOperationException __robo_exception__) {
                linked = Linkage.keep(run__linkage, null, Linkage.failure(__robo_exception__));
            } catch (final java.lang.LinkageError __robo_linkage__) {
                linked = Linkage.keep(run__linkage, null, __robo_linkage__);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgsType() {
        final Class<?>[] parameterTypes = new Class<?>[]{};
        return java.lang.invoke.MethodType.methodType(void.class, parameterTypes);
    }

    /**
     * Unlike the other sites, this one is linked through bootstrapInit with no target handle, so
     * the checked type is initializingType, which returns Object.
     */
    private static Object invokeInitializing(final SamplingProfilerIntegrationClosure2 instance) {
        Linkage linked = linkage.get(initializing__call__linkage);
        if (linked == null) {
            try {
                linked =
                    Linkage.keep(
                        initializing__call__linkage,
                        Linkage.site(initializingHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initializingType()),
                        null
                    );
            } catch (LinkageError error) {
                linked = Linkage.keep(initializing__call__linkage, null, error);
            }
        }
        try {
            // The (Object) cast keeps the descriptor (SamplingProfilerIntegrationClosure2)Object
            // for invokeExact.
            return (Object) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (final java.lang.Throwable __robo_throwable__) {
            throw Linkage.pass(__robo_throwable__);
        }
    }

    /**
     * This slot caches the bootstrapInit method from InvokeDynamicSupport, not a body of this
     * class.
     */
    private static MethodHandle initializingHandle() {
        Linkage linked = linkage.get(initializing__linkage);
        if (linked == null) {
            try {
                linked =
                    Linkage.keep(
                        initializing__linkage,
                        java.lang.invoke.MethodHandles.lookup()
                            .findStatic(
                                org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                                "bootstrapInit",
                                bootstrapInitType()
                            ),
                        null
                    );
            } catch (final java.lang.ReflectiveOperationException __robo_exception__) {
                linked = Linkage.keep(initializing__linkage, null, Linkage.failure(__robo_exception__));
            } catch (final java.lang.LinkageError __robo_linkage__) {
                linked = Linkage.keep(initializing__linkage, null, __robo_linkage__);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Three parameters, one fewer than bootstrapType, because bootstrapInit gets no target handle.
     */
    private static MethodType bootstrapInitType() {
        final Class<?>[] parameterTypes =
            new Class<?>[]{
                java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class,
            };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameterTypes);
    }

    private static MethodType initializingType() {
        final Class<?>[] parameterTypes = new Class<?>[]{SamplingProfilerIntegrationClosure2.class};
        return java.lang.invoke.MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * One slot per index below, each written at most once and read without locking.
     */
    private static final AtomicReferenceArray<Linkage> linkage = new AtomicReferenceArray<>(7);
    // Cell indices into linkage.
    private static final int __constructor__call__linkage = 0;
    private static final int bootstrap__linkage = 1;
    private static final int __constructor__linkage = 2;
    private static final int run__call__linkage = 3;
    private static final int run__linkage = 4;
    private static final int initializing__call__linkage = 5;
    private static final int initializing__linkage = 6;
    /**
     * Pairs a linked value with the error from linking it, so a failure is remembered the same way
     * a success is.
     */
    private static final class Linkage {
        private final Object value;
        private final LinkageError error;

        private Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * If another thread filled the slot first, this Linkage is dropped and that thread's
         * stored one is returned, so all callers agree.
         */
        private static Linkage keep(
            final int index,
            final Object value,
            final LinkageError error
        ) {
            linkage.compareAndSet(index, null, new Linkage(value, error));
            return linkage.get(index);
        }

        /**
         * Throws the stored error on every call, so callers never see a null value left by a
         * failed link.
         */
        private Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[0..2] are lookup, name and type, with an optional target handle at args[3]. The
         * returned object must be a CallSite whose target type equals args[2].
         */
        private static Object site(final java.lang.invoke.MethodHandle bsma, final Object... args) {
            try {
                final Object site = bsma.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new java.lang.ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
                   throw new java.lang.invoke.WrongMethodTypeException();
                }
                return site;
            } catch (final java.lang.Error e) {
                throw e;
            } catch (final java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        private static Object constant(final java.lang.invoke.MethodHandle bsma, final Object... args) {
            try {
                if (bsma.type().parameterCount() < 2
                        || bsma.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2]).invoke(
                    bsma.invokeWithArguments(args));
            } catch (final java.lang.Error e) {
                throw e;
            } catch (final java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        /**
         * Example: an IllegalAccessException with no cause becomes an IllegalAccessError with the
         * same message, and the exception itself becomes its cause. A wrapped LinkageError is
         * returned directly, and any other reflective type becomes an
         * IncompatibleClassChangeError.
         */
        private static LinkageError failure(final java.lang.ReflectiveOperationException cause) {
            if (cause.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) cause.getCause();
            }
            LinkageError error = new java.lang.IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof java.lang.IllegalAccessException) {
                error = new java.lang.IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof java.lang.NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof java.lang.NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Throws t itself unwrapped, checked types included. The return type exists only so
         * callers can write "throw"; no value is returned.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException pass(
            final Throwable t
        ) throws T {
            throw (T) t;
        }
    }
}
