/*
 * Makes an IntProperty over a View's top edge whose constructor, setValue and get do not run their
 * bodies directly. Each public entry point forwards to a static helper, which builds a CallSite
 * once through Robolectric's InvokeDynamicSupport bootstrap, caches it in a shared Linkage slot,
 * and calls its target with invokeExact. The private $$robo$$ methods hold the bodies and are
 * passed to the bootstrap as special-call handles. Construction runs $$robo$init before the
 * constructor call site, so per-instance data exists before that site runs.
 */
package android.widget;

/**
 * Instrumented integer property that reads and writes a view's top coordinate.
 */
@com.google.errorprone.annotations.DoNotMock(value="This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class FastScrollerClosure5
extends android.util.IntProperty<android.view.View>
implements org.robolectric.internal.bytecode.ShadowedObject {
    /**
     * Per-instance data returned by the initializing call site; null until $$robo$init fills it,
     * and this class never clears it afterwards.
     */
    public Object __robo_data__;

    /**
     * Empty body, reached through the handle in cell 2; the superclass constructor has already
     * taken the name, so nothing is left to do.
     */
    private void $$robo$$android_widget_FastScroller_5$__constructor__(java.lang.String name) {
    }

    /**
     * Body for setValue: the int goes straight to setTop, so a value of 40 leaves the view's top
     * at 40, with no clamping.
     */
    private final void $$robo$$android_widget_FastScroller_5$setValue(android.view.View view, int value) {
        view.setTop(value);
    }

    /**
     * Body for get: reads getTop and boxes it, so a view whose top is 12 yields Integer 12; a null
     * view throws NullPointerException here.
     */
    private final java.lang.Integer $$robo$$android_widget_FastScroller_5$get(android.view.View view) {
        return view.getTop();
    }

    /**
     * Private forwarder to the constructor body; the call sites reach that body through its own
     * handle, not through this method.
     */
    private void __constructor__(java.lang.String name){$$robo$$android_widget_FastScroller_5$__constructor__(name);}

    /**
     * super(name) must come first; $$robo$init then fills __robo_data__ before callConstructor
     * passes this instance to the constructor call site, so the data is in place when that site's
     * target runs.
     */
    public FastScrollerClosure5(java.lang.String name) {
        super(name);
        $$robo$init();
        callConstructor(this, name);
    }

    /**
     * Goes through call site cell 3 instead of the body, so the linked target decides what happens
     * to the view.
     */
    public void setValue(android.view.View view, int value){callSetValue(this, view, value);}

    /**
     * Goes through call site cell 5; the returned Integer is whatever that site's target produces.
     */
    public java.lang.Integer get(android.view.View view){return callGet(this, view);}

    /**
     * Fixes the property name to "top" and runs only $$robo$init; it does not pass through the
     * constructor call site as the one-argument constructor does.
     */
    public FastScrollerClosure5() {
        super("top");
        $$robo$init();
    }

    /**
     * Builds and runs the initializing call site in cell 7, then stores its result.
     */
    protected void $$robo$init() {
        // Because of the null check, repeated calls keep the first data object rather than
        // invoking the site again.
        if (__robo_data__ == null) {
            __robo_data__ = callInitializing(this);
        }
    }

    /**
     * Returns the field as it is; it is null only if $$robo$init has not run or the initializing
     * site returned null.
     */
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Builds the constructor call site on first use and invokes it. The receiver is an explicit
     * first argument because this helper is static.
     */
    private static void callConstructor(
            FastScrollerClosure5 instance,
            java.lang.String name) {
        Linkage linked;
        // Cell 0 caches the constructor CallSite, or the LinkageError that stopped it from
        // linking.
        linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // bootstrapHandle and constructorHandle are resolved first. If either has already
                // failed, its cached LinkageError is thrown here and caught below, so cell 0
                // records the same failure.
                linked = Linkage.keep(
                        0,
                        Linkage.site(
                                bootstrapHandle(),
                                java.lang.invoke.MethodHandles.lookup(),
                                "__constructor__",
                                constructorType(),
                                constructorHandle()),
                        null);
            } catch (java.lang.LinkageError error) {
                // With the error cached, every later construction rethrows it from linked.get()
                // instead of retrying the bootstrap.
                linked = Linkage.keep(0, null, error); // linkage failure
            }
        }
        // invokeExact requires the call shape (FastScrollerClosure5, String)void to equal the site
        // type exactly, which site has already checked.
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance, name);
        } catch (java.lang.Throwable thrown) {
            // Throwables from the target, checked or not, propagate unchanged and unwrapped.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Finds InvokeDynamicSupport.bootstrap once and caches either the handle or the mapped
     * LinkageError in cell 1; the constructor, setValue and get sites all use it.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linked;
        linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        1,
                        java.lang.invoke.MethodHandles.lookup().findStatic(
                                org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                                "bootstrap",
                                bootstrapType()),
                        null);
            } catch (java.lang.ReflectiveOperationException error) {
                linked = Linkage.keep(
                        1,
                        null,
                        Linkage.failure(error)); // linkage failure
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(1, null, error); // linkage failure
            }
        }
        // Returns the handle, or throws the stored error on every call after a failed lookup.
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    /**
     * Four parameters: the lookup, the site name, the site type, and the extra MethodHandle of the
     * body to link.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        return java.lang.invoke.MethodType.methodType(
                java.lang.invoke.CallSite.class,
                new java.lang.Class<?>[]{
                        java.lang.invoke.MethodHandles.Lookup.class,
                        java.lang.String.class,
                        java.lang.invoke.MethodType.class,
                        java.lang.invoke.MethodHandle.class
                });
    }

    /**
     * Type of the constructor call site: the instance comes first, and the result is void.
     */
    private static java.lang.invoke.MethodType constructorType() {
        return java.lang.invoke.MethodType.methodType(
                void.class,
                new java.lang.Class<?>[]{FastScrollerClosure5.class, java.lang.String.class});
    }

    /**
     * findSpecial with this class as the special caller binds this exact private method. The
     * handle gains the receiver as its first parameter, giving (FastScrollerClosure5, String)void
     * to match constructorType.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linked;
        linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        2,
                        java.lang.invoke.MethodHandles.lookup().findSpecial(
                                FastScrollerClosure5.class,
                                "$$robo$$android_widget_FastScroller_5$__constructor__",
                                constructorTargetType(),
                                FastScrollerClosure5.class /* specialCaller */),
                        null);
            } catch (java.lang.ReflectiveOperationException error) {
                linked = Linkage.keep(
                        2,
                        null,
                        Linkage.failure(error)); // linkage failure
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(2, null, error); // linkage failure
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    /**
     * Body signature without the receiver: (String)void.
     */
    private static java.lang.invoke.MethodType constructorTargetType() {
        return java.lang.invoke.MethodType.methodType(
                void.class,
                new java.lang.Class<?>[]{java.lang.String.class});
    }

    /**
     * Same scheme as callConstructor, using cells 3 and 4; the int stays unboxed because
     * setValueType declares int.
     */
    private static void callSetValue(
            FastScrollerClosure5 instance,
            android.view.View view,
            int value) {
        Linkage linked;
        linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        3,
                        Linkage.site(
                                bootstrapHandle(),
                                java.lang.invoke.MethodHandles.lookup(),
                                "setValue",
                                setValueType(),
                                setValueHandle()),
                        null);
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(3, null, error); // linkage failure
            }
        }
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance, view, value);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * (FastScrollerClosure5, View, int)void; site rejects a target of any other type.
     */
    private static java.lang.invoke.MethodType setValueType() {
        return java.lang.invoke.MethodType.methodType(
                void.class,
                new java.lang.Class<?>[]{FastScrollerClosure5.class, android.view.View.class, int.class});
    }

    private static java.lang.invoke.MethodHandle setValueHandle() {
        Linkage linked;
        linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        4,
                        java.lang.invoke.MethodHandles.lookup().findSpecial(
                                FastScrollerClosure5.class,
                                "$$robo$$android_widget_FastScroller_5$setValue",
                                setValueTargetType(),
                                FastScrollerClosure5.class /* specialCaller */),
                        null);
            } catch (java.lang.ReflectiveOperationException error) {
                linked = Linkage.keep(
                        4,
                        null,
                        Linkage.failure(error)); // linkage failure
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(4, null, error); // linkage failure
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    /**
     * (View, int)void; findSpecial prepends the receiver so the handle matches setValueType.
     */
    private static java.lang.invoke.MethodType setValueTargetType() {
        return java.lang.invoke.MethodType.methodType(
                void.class,
                new java.lang.Class<?>[]{android.view.View.class, int.class});
    }

    /**
     * Builds cell 5 from bootstrapHandle and getHandle, then returns the target's Integer;
     * failures behave as they do in callConstructor.
     */
    private static java.lang.Integer callGet(
            FastScrollerClosure5 instance,
            android.view.View view) {
        Linkage linked;
        linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        5,
                        Linkage.site(
                                bootstrapHandle(),
                                java.lang.invoke.MethodHandles.lookup(),
                                "get",
                                getSiteType(),
                                getHandle()),
                        null);
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(5, null, error); // linkage failure
            }
        }
        try {
            // invokeExact needs the declared Integer return type; the cast keeps the call
            // descriptor equal to getSiteType.
            return (java.lang.Integer) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance, view);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The return type is Integer, not int, matching both the public get and the body, so this site
     * does no unboxing.
     */
    private static java.lang.invoke.MethodType getSiteType() {
        return java.lang.invoke.MethodType.methodType(
                java.lang.Integer.class,
                new java.lang.Class<?>[]{FastScrollerClosure5.class, android.view.View.class});
    }

    /**
     * Cell 6 caches the special-call handle to the get body, or the error from finding it.
     */
    private static java.lang.invoke.MethodHandle getHandle() {
        Linkage linked;
        linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        6,
                        java.lang.invoke.MethodHandles.lookup().findSpecial(
                                FastScrollerClosure5.class,
                                "$$robo$$android_widget_FastScroller_5$get",
                                getTargetType(),
                                FastScrollerClosure5.class /* specialCaller */),
                        null);
            } catch (java.lang.ReflectiveOperationException error) {
                linked = Linkage.keep(
                        6,
                        null,
                        Linkage.failure(error)); // linkage failure
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(6, null, error); // linkage failure
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType getTargetType() {
        return java.lang.invoke.MethodType.methodType(
                java.lang.Integer.class,
                new java.lang.Class<?>[]{android.view.View.class});
    }

    /**
     * Unlike the other sites, this one is built from bootstrapInitHandle with three arguments and
     * no body handle, and is cached in cell 7. Its Object result becomes __robo_data__.
     */
    private static java.lang.Object callInitializing(FastScrollerClosure5 instance) {
        Linkage linked;
        linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        7,
                        Linkage.site(
                                bootstrapInitHandle(),
                                java.lang.invoke.MethodHandles.lookup(),
                                "initializing",
                                initializingType()),
                        null);
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(7, null, error); // linkage failure
            }
        }
        try {
            return (java.lang.Object) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Finds InvokeDynamicSupport.bootstrapInit in cell 8; its type has no MethodHandle parameter,
     * unlike bootstrap.
     */
    private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
        Linkage linked;
        linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        8,
                        java.lang.invoke.MethodHandles.lookup().findStatic(
                                org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                                "bootstrapInit",
                                bootstrapInitType()),
                        null);
            } catch (java.lang.ReflectiveOperationException error) {
                linked = Linkage.keep(
                        8,
                        null,
                        Linkage.failure(error)); // linkage failure
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(8, null, error); // linkage failure
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    /**
     * Three parameters, matching the three arguments callInitializing passes to site after the
     * bootstrap handle.
     */
    private static java.lang.invoke.MethodType bootstrapInitType() {
        return java.lang.invoke.MethodType.methodType(
                java.lang.invoke.CallSite.class,
                new java.lang.Class<?>[]{
                        java.lang.invoke.MethodHandles.Lookup.class,
                        java.lang.String.class,
                        java.lang.invoke.MethodType.class
                });
    }

    /**
     * (FastScrollerClosure5)Object: the site takes the instance and returns its data.
     */
    private static java.lang.invoke.MethodType initializingType() {
        return java.lang.invoke.MethodType.methodType(
                java.lang.Object.class,
                new java.lang.Class<?>[]{FastScrollerClosure5.class});
    }


    /**
     * Lazily filled slots shared by all instances, each holding either a handle or call site, or
     * the LinkageError raised while producing it.
     */
    private static final class Linkage {

        /**
         * Nine slots, 0 to 8: slots 0, 3, 5 and 7 hold call sites, and slots 1, 2, 4, 6 and 8 hold
         * method handles.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);

        final Object value;

        /**
         * Non-null marks a failed link, and get rethrows it.
         */
        final java.lang.LinkageError error;

        Linkage(Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a slot. A thread that loses a race reads
         * back the winner's entry, so all callers share one object even if two bootstraps ran.
         */
        static Linkage keep(int cell, Object value, java.lang.LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown as the same instance each time, so a failure persists and is
         * never retried.
         */
        Object get() {
            if (error == null) {
                return value;
            } else {
                throw error;
            }
        }

        /**
         * Runs the bootstrap on arguments laid out as lookup, name, type and optional extras, so
         * arguments[2] is the MethodType the site must have.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new java.lang.ClassCastException();
                } else if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) {
                    // For setValue, arguments[2] is (FastScrollerClosure5, View, int)void, so a
                    // target typed (View, int)void ends here. It becomes a BootstrapMethodError
                    // below, and the caller caches that error.
                    throw new java.lang.invoke.WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (java.lang.Error error) {
                // Errors pass through unchanged, so a LinkageError from the bootstrap reaches the
                // caller's catch as it is.
                throw error;
            } catch (java.lang.Throwable error) {
                // Any other throwable, including the ClassCastException and
                // WrongMethodTypeException above, is wrapped in BootstrapMethodError, a
                // LinkageError that the callers cache.
                throw new java.lang.BootstrapMethodError(error);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters. Its result goes through an identity handle for the Class in arguments[2],
         * which converts the value to that type or throws.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || !bootstrap.type().parameterType(0).equals(java.lang.invoke.MethodHandles.Lookup.class)) {
                    throw new java.lang.BootstrapMethodError();
                } else {
                    return java.lang.invoke.MethodHandles
                            .identity((java.lang.Class<?>) arguments[2])
                            .invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable error) {
                throw new java.lang.BootstrapMethodError(error);
            }
        }

        /**
         * Maps a lookup failure to the matching LinkageError and keeps the message:
         * IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
         * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else
         * becomes IncompatibleClassChangeError.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException error) {
            if (error.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) error.getCause(); // preserve linkage failures
            }
            // This default is chosen first. The checks below replace it, and because the three
            // exception classes are unrelated, at most one of them applies.
            java.lang.LinkageError wrapper = new java.lang.IncompatibleClassChangeError(error.getMessage());
            if (error instanceof java.lang.IllegalAccessException) {
                wrapper = new java.lang.IllegalAccessError(error.getMessage());
            }
            if (error instanceof java.lang.NoSuchMethodException) {
                wrapper = new java.lang.NoSuchMethodError(error.getMessage());
            }
            if (error instanceof java.lang.NoSuchFieldException) {
                wrapper = new java.lang.NoSuchFieldError(error.getMessage());
            }
            // The cause is the exception's own cause if it has one, and otherwise the exception
            // itself. For a NoSuchMethodException with no cause, the new NoSuchMethodError's cause
            // is that exception.
            wrapper.initCause((error.getCause() == null) ? error : error.getCause());
            return wrapper;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> java.lang.RuntimeException pass(java.lang.Throwable thrown) throws T {
            // The cast to T is erased, so the given throwable is thrown as it is. The
            // RuntimeException return type only lets callers write throw Linkage.pass(...).
            throw (T) thrown;
        }
    }
}
