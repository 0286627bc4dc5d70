/*
 * A thread factory whose real work is to build a new, unstarted Thread named
 * "SamplingProfilerIntegration" around the Runnable it is given. Both construction and newThread
 * reach their private bodies only through CallSites that Robolectric's InvokeDynamicSupport
 * bootstrap methods return, and whatever target such a site holds decides the result. Each
 * call-site path reads a slot of the static linkage array. On first use it builds a findSpecial
 * handle to the private body, passes it to the bootstrap method, and stores the site or the
 * LinkageError in that slot. The public constructor must run $$robo$init, which fills
 * __robo_data__ through the initializing site, before it runs the constructor site.
 */
package com.android.internal.os;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Creates threads named "SamplingProfilerIntegration".
 */
@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class SamplingProfilerIntegrationClosure implements ThreadFactory, ShadowedObject {
    /**
     * The target of the constructor call site; it has no state to set, so the site exists only so
     * the bootstrap method can attach behaviour to construction.
     */
    private void $$robo$$com_android_internal_os_SamplingProfilerIntegration_1$__constructor__() {
    }

    /**
     * The newThread body: the Runnable is handed to the Thread as it is, the thread is returned
     * unstarted, and every thread made this way gets the same fixed name.
     */
    private final Thread $$robo$$com_android_internal_os_SamplingProfilerIntegration_1$newThread(Runnable r) {
        return new Thread(r, "SamplingProfilerIntegration");
    }

    private void __constructor__() {
        $$robo$$com_android_internal_os_SamplingProfilerIntegration_1$__constructor__();
    }

    /**
     * Dispatches through the cached call site and does not call the body directly, so the returned
     * Thread comes from whatever target the bootstrap method installed.
     */
    @Override public Thread newThread(Runnable r) {
        return invokeNewThread(this, r);
    }


    /**
     * Per-instance object that the initializing call site returns; it is null until $$robo$init
     * runs and is readable through $$robo$getData.
     */
    public Object __robo_data__;
    /**
     * The null check makes repeat calls keep the first value; if the site returned null, a later
     * call asks again.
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
     * Order matters: the initializing site runs before the constructor site, so __robo_data__ is
     * already set when the constructor target runs.
     */
    public SamplingProfilerIntegrationClosure() {
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Uses slot 0. The first call links a call site named "__constructor__" from the bootstrap
     * handle, the expected type and the private body's handle, and stores it. A LinkageError
     * raised while linking is stored in place of the site, so later constructions rethrow that
     * error and do not try to link again.
     */
    private static void invokeConstructor(final SamplingProfilerIntegrationClosure instance) {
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
        // linked.get() throws any stored error; invokeExact needs the exact type
        // (SamplingProfilerIntegrationClosure)void, which Linkage.site has already checked against
        // constructorType.
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (final java.lang.Throwable __robo_throwable__) {
            // Rethrows the target's Throwable unchanged, checked ones included, without wrapping.
            throw Linkage.pass(__robo_throwable__);
        }
    }

    /**
     * The constructor and newThread sites share this bootstrap handle, so the lookup of
     * InvokeDynamicSupport.bootstrap happens once and is held in slot 1.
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
                // A reflective failure is first turned into a LinkageError, because a Linkage can
                // hold only that error type.
                linked = Linkage.keep(bootstrap__linkage, null, Linkage.failure(__robo_exception__));
            } catch (final java.lang.LinkageError __robo_linkage__) {
                linked = Linkage.keep(bootstrap__linkage, null, __robo_linkage__);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * findStatic needs this exact signature, (Lookup, String, MethodType, MethodHandle)CallSite; a
     * mismatch ends in the NoSuchMethodException branch.
     */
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
     * Linkage.site passes this as args[2] and requires the site's target type to equal it.
     */
    private static MethodType constructorType() {
        final Class<?>[] parameterTypes = new Class<?>[]{SamplingProfilerIntegrationClosure.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameterTypes);
    }

    /**
     * findSpecial with this class as the special caller binds the private body without virtual
     * dispatch and puts the receiver first: noArgsType ()void becomes
     * (SamplingProfilerIntegrationClosure)void, which equals constructorType.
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
                                SamplingProfilerIntegrationClosure.class,
                                "$$robo$$com_android_internal_os_SamplingProfilerIntegration_1$__constructor__",
                                noArgsType(),
                                SamplingProfilerIntegrationClosure.class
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

    /**
     * Holds no receiver parameter; findSpecial adds it.
     */
    private static MethodType noArgsType() {
        final Class<?>[] parameterTypes = new Class<?>[]{};
        return java.lang.invoke.MethodType.methodType(void.class, parameterTypes);
    }

    /**
     * Follows the constructor path but uses slots 3 and 4. The site named "newThread" must have
     * the type (SamplingProfilerIntegrationClosure, Runnable)Thread.
     */
    private static Thread invokeNewThread(final SamplingProfilerIntegrationClosure instance, final java.lang.Runnable r) {
        Linkage linked = linkage.get(newThread__call__linkage);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    newThread__call__linkage,
                    Linkage.site(
                        bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "newThread",
                        newThreadSiteType(),
                        newThreadHandle()
                    ),
                    null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(newThread__call__linkage, null, error);
            }
        }
        try {
            // The (Thread) cast belongs to the invokeExact signature; without it the call
            // descriptor returns Object and fails with WrongMethodTypeException.
            return (Thread) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance, r);
        } catch (final java.lang.Throwable __robo_throwable__) {
            throw Linkage.pass(__robo_throwable__);
        }
    }

    private static MethodType newThreadSiteType() {
        final Class<?>[] parameterTypes = new Class<?>[]{SamplingProfilerIntegrationClosure.class, java.lang.Runnable.class};
        return java.lang.invoke.MethodType.methodType(Thread.class, parameterTypes);
    }

    /**
     * The body's (Runnable)Thread plus the receiver added by findSpecial gives
     * (SamplingProfilerIntegrationClosure, Runnable)Thread, which matches newThreadSiteType.
     */
    private static MethodHandle newThreadHandle() {
        Linkage linked = linkage.get(newThread__linkage);
        if (linked == null) {
            try {
                linked =
                    Linkage.keep(
                        newThread__linkage,
                        java.lang.invoke.MethodHandles.lookup()
                            .findSpecial(
                                SamplingProfilerIntegrationClosure.class,
                                "$$robo$$com_android_internal_os_SamplingProfilerIntegration_1$newThread",
                                newThreadHandleType(),
                                SamplingProfilerIntegrationClosure.class
                            ),
                        null
                    );
            } catch (final java.lang.ReflectiveOperationException __robo_exception__) {
                linked = Linkage.keep(newThread__linkage, null, Linkage.failure(__robo_exception__));
            } catch (final java.lang.LinkageError __robo_linkage__) {
                linked = Linkage.keep(newThread__linkage, null, __robo_linkage__);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType newThreadHandleType() {
        final Class<?>[] parameterTypes = new Class<?>[]{java.lang.Runnable.class};
        return java.lang.invoke.MethodType.methodType(Thread.class, parameterTypes);
    }

    /**
     * This site's bootstrap method is bootstrapInit, and it gets no target handle, so site
     * receives only lookup, name and type; args[2] is still the type that is checked.
     */
    private static Object invokeInitializing(final SamplingProfilerIntegrationClosure instance) {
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
            // The (Object) cast keeps the invokeExact descriptor equal to initializingType.
            return (Object) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (final java.lang.Throwable __robo_throwable__) {
            throw Linkage.pass(__robo_throwable__);
        }
    }

    /**
     * Slot 6 holds the bootstrap method itself, bootstrapInit, and not a target body.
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
     * The signature that bootstrapInit must have: three parameters, with no MethodHandle compared
     * with bootstrapType.
     */
    private static MethodType bootstrapInitType() {
        final Class<?>[] parameterTypes =
            new Class<?>[]{
                java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class,
            };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameterTypes);
    }

    private static MethodType initializingType() {
        final Class<?>[] parameterTypes = new Class<?>[]{SamplingProfilerIntegrationClosure.class};
        return java.lang.invoke.MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Seven slots, one for each index below. Each slot goes from null to a Linkage at most once,
     * and that Linkage holds either a value or an error.
     */
    private static final AtomicReferenceArray<Linkage> linkage = new AtomicReferenceArray<>(7);
    // Cell indices into linkage.
    private static final int __constructor__call__linkage = 0;
    private static final int bootstrap__linkage = 1;
    private static final int __constructor__linkage = 2;
    private static final int newThread__call__linkage = 3;
    private static final int newThread__linkage = 4;
    private static final int initializing__call__linkage = 5;
    private static final int initializing__linkage = 6;
    /**
     * In every keep call shown, exactly one of value and error is non-null.
     */
    private static final class Linkage {
        private final Object value;
        private final LinkageError error;

        private Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets the first writer win. If two threads link the same slot at
         * once, both get back the stored Linkage, so both use the same site or the same error.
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
         * A stored error is thrown again on every access, so a failed link fails the same way each
         * time.
         */
        private Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap method with (lookup, name, type[, handle]) and accepts only a
         * CallSite whose target type equals the requested type.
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
         * If the reflective exception wraps a LinkageError, that error is returned as it is.
         * Otherwise the exception type selects the error: for example, NoSuchMethodException gives
         * NoSuchMethodError with the same message, and types not listed fall back to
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
            // The new error's cause is the exception's own cause when there is one, and otherwise
            // the exception.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets any Throwable escape without being declared; the
         * RuntimeException return type only lets callers write "throw pass(t)", and no value is
         * ever returned.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException pass(
            final Throwable t
        ) throws T {
            throw (T) t;
        }
    }
}
