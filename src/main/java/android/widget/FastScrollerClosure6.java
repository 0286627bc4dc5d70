/*
 * Makes an IntProperty over a View's right edge whose constructor, setValue and get reach their
 * bodies only through call sites built on first use by Robolectric's InvokeDynamicSupport
 * bootstraps. Public methods delegate to static helpers. Each helper looks up its cached CallSite
 * in the nested Linkage slots, builds it if absent, and calls the target with invokeExact. Each
 * private $$robo$$ method is given to the bootstrap as a special-call handle. $$robo$init fills
 * per-instance data before any constructor call site runs.
 */
package android.widget;

/**
 * Instrumented integer property that reads and writes a view's right coordinate.
 */
@com.google.errorprone.annotations.DoNotMock(value="This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class FastScrollerClosure6
extends android.util.IntProperty<android.view.View>
implements org.robolectric.internal.bytecode.ShadowedObject {
    /**
     * Data from the initializing call site; it stays null until $$robo$init runs, and this class
     * never clears it afterwards.
     */
    public Object __robo_data__;

    /**
     * Empty body, reached through the handle in cell 2; super(name) has already stored the name.
     */
    private void $$robo$$android_widget_FastScroller_6$__constructor__(java.lang.String name) {
    }

    /**
     * Body for setValue: writes the value to setRight unchanged, so 120 leaves the right edge at
     * 120.
     */
    private final void $$robo$$android_widget_FastScroller_6$setValue(android.view.View view, int value) {
        view.setRight(value);
    }

    /**
     * Body for get: boxes getRight, so a view whose right edge is 300 gives Integer 300; a null
     * view throws NullPointerException.
     */
    private final java.lang.Integer $$robo$$android_widget_FastScroller_6$get(android.view.View view) {
        return view.getRight();
    }

    /**
     * Private forwarder; the constructor call site uses its own handle to the body rather than
     * this method.
     */
    private void __constructor__(java.lang.String name){$$robo$$android_widget_FastScroller_6$__constructor__(name);}

    /**
     * After super(name), $$robo$init runs first so that __robo_data__ is set when callConstructor
     * invokes the constructor site with this instance.
     */
    public FastScrollerClosure6(java.lang.String name) {
        super(name);
        $$robo$init();
        callConstructor(this, name);
    }

    /**
     * Delegates to call site cell 3, whose linked target decides what happens to the view.
     */
    public void setValue(android.view.View view, int value){callSetValue(this, view, value);}

    /**
     * Delegates to call site cell 5 and returns what that target produces.
     */
    public java.lang.Integer get(android.view.View view){return callGet(this, view);}

    /**
     * Uses the name "right" and runs only $$robo$init, skipping the constructor call site.
     */
    public FastScrollerClosure6() {
        super("right");
        $$robo$init();
    }

    /**
     * Fills the data field from the initializing call site in cell 7.
     */
    protected void $$robo$init() {
        // Only the first call invokes the site; later calls see a non-null field and keep that
        // object.
        if (__robo_data__ == null) {
            __robo_data__ = callInitializing(this);
        }
    }

    /**
     * Returns the field without change; it is null before $$robo$init or if the site returned
     * null.
     */
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * The static helper takes the receiver as its first argument, which is why constructorType
     * lists FastScrollerClosure6 first.
     */
    private static void callConstructor(
            FastScrollerClosure6 instance,
            java.lang.String name) {
        Linkage linked;
        // Cell 0 stores either the built constructor CallSite or the LinkageError that prevented
        // it.
        linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // bootstrapHandle and constructorHandle are evaluated before site. A stored
                // failure in either is thrown here and caught below, so cell 0 inherits it.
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
                // Once this error is cached, each later construction rethrows it instead of trying
                // the bootstrap again.
                linked = Linkage.keep(0, null, error); // linkage failure
            }
        }
        // The call shape (FastScrollerClosure6, String)void must equal the site type exactly for
        // invokeExact; site has already checked the target's type.
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance, name);
        } catch (java.lang.Throwable thrown) {
            // The target's throwables propagate as they are, without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches the InvokeDynamicSupport.bootstrap handle, or its LinkageError, in cell 1; the
     * constructor, setValue and get sites all use it.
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
        // Gives the handle, or rethrows the stored error on every call after a failed lookup.
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    /**
     * Lookup, name, site type, and the body handle passed as the extra argument.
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
     * Site type for construction: (FastScrollerClosure6, String)void.
     */
    private static java.lang.invoke.MethodType constructorType() {
        return java.lang.invoke.MethodType.methodType(
                void.class,
                new java.lang.Class<?>[]{FastScrollerClosure6.class, java.lang.String.class});
    }

    /**
     * findSpecial with this class as the special caller targets this private body. The receiver is
     * prepended, so the handle's type equals constructorType.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linked;
        linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        2,
                        java.lang.invoke.MethodHandles.lookup().findSpecial(
                                FastScrollerClosure6.class,
                                "$$robo$$android_widget_FastScroller_6$__constructor__",
                                constructorTargetType(),
                                FastScrollerClosure6.class /* specialCaller */),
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
     * Works like callConstructor but uses cells 3 and 4, and passes the int unboxed as
     * setValueType declares.
     */
    private static void callSetValue(
            FastScrollerClosure6 instance,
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
     * (FastScrollerClosure6, View, int)void; a target of any other type fails in site.
     */
    private static java.lang.invoke.MethodType setValueType() {
        return java.lang.invoke.MethodType.methodType(
                void.class,
                new java.lang.Class<?>[]{FastScrollerClosure6.class, android.view.View.class, int.class});
    }

    /**
     * Cell 4 holds the handle to the setValue body, or the error from finding it.
     */
    private static java.lang.invoke.MethodHandle setValueHandle() {
        Linkage linked;
        linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        4,
                        java.lang.invoke.MethodHandles.lookup().findSpecial(
                                FastScrollerClosure6.class,
                                "$$robo$$android_widget_FastScroller_6$setValue",
                                setValueTargetType(),
                                FastScrollerClosure6.class /* specialCaller */),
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
     * (View, int)void before findSpecial adds the receiver.
     */
    private static java.lang.invoke.MethodType setValueTargetType() {
        return java.lang.invoke.MethodType.methodType(
                void.class,
                new java.lang.Class<?>[]{android.view.View.class, int.class});
    }

    /**
     * Builds cell 5 from bootstrapHandle and getHandle, then returns the target's Integer; a
     * failure is cached and rethrown on every later call.
     */
    private static java.lang.Integer callGet(
            FastScrollerClosure6 instance,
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
            // invokeExact needs the declared Integer return type to match getSiteType.
            return (java.lang.Integer) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance, view);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Integer return, not int, so the site needs no unboxing and matches the body and the public
     * get.
     */
    private static java.lang.invoke.MethodType getSiteType() {
        return java.lang.invoke.MethodType.methodType(
                java.lang.Integer.class,
                new java.lang.Class<?>[]{FastScrollerClosure6.class, android.view.View.class});
    }

    /**
     * Cell 6 caches the special-call handle to the get body.
     */
    private static java.lang.invoke.MethodHandle getHandle() {
        Linkage linked;
        linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        6,
                        java.lang.invoke.MethodHandles.lookup().findSpecial(
                                FastScrollerClosure6.class,
                                "$$robo$$android_widget_FastScroller_6$get",
                                getTargetType(),
                                FastScrollerClosure6.class /* specialCaller */),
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

    /**
     * (View)Integer before findSpecial adds the receiver.
     */
    private static java.lang.invoke.MethodType getTargetType() {
        return java.lang.invoke.MethodType.methodType(
                java.lang.Integer.class,
                new java.lang.Class<?>[]{android.view.View.class});
    }

    /**
     * Built from bootstrapInitHandle with only lookup, name and type, with no body handle, and
     * cached in cell 7; the Object it returns is stored as __robo_data__.
     */
    private static java.lang.Object callInitializing(FastScrollerClosure6 instance) {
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
     * Cell 8 holds the bootstrapInit handle, whose type takes no MethodHandle argument.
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
     * Three parameters, matching what callInitializing passes to site.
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
     * (FastScrollerClosure6)Object: the site takes the instance and returns its data.
     */
    private static java.lang.invoke.MethodType initializingType() {
        return java.lang.invoke.MethodType.methodType(
                java.lang.Object.class,
                new java.lang.Class<?>[]{FastScrollerClosure6.class});
    }


    /**
     * Slots shared by all instances. Each holds a resolved handle or call site, or the
     * LinkageError met while resolving it.
     */
    private static final class Linkage {

        /**
         * Nine slots: 0, 3, 5 and 7 hold call sites, and 1, 2, 4, 6 and 8 hold handles.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);

        final Object value;

        final java.lang.LinkageError error;

        Linkage(Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first entry stored in a slot survives, because compareAndSet needs a null slot.
         * Re-reading the slot gives every racing thread the same entry.
         */
        static Linkage keep(int cell, Object value, java.lang.LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the value, or throws the stored error each time, so a failed slot is never
         * rebuilt.
         */
        Object get() {
            if (error == null) {
                return value;
            } else {
                throw error;
            }
        }

        /**
         * Invokes the bootstrap with lookup, name, type and optional extras, so arguments[2] holds
         * the expected MethodType.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new java.lang.ClassCastException();
                } else if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) {
                    // For get, arguments[2] is (FastScrollerClosure6, View)Integer. A target of
                    // any other type fails here and is wrapped below as BootstrapMethodError.
                    throw new java.lang.invoke.WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (java.lang.Error error) {
                // Errors, including a LinkageError from the bootstrap, leave as they are.
                throw error;
            } catch (java.lang.Throwable error) {
                // Other throwables become a BootstrapMethodError, which the callers catch as a
                // LinkageError and cache.
                throw new java.lang.BootstrapMethodError(error);
            }
        }

        /**
         * Checks that the bootstrap takes at least two parameters with Lookup first. It then
         * converts the bootstrap's result to the Class in arguments[2] through an identity handle,
         * throwing if that conversion fails.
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
         * Turns a failed reflective lookup into a LinkageError of the matching kind and keeps the
         * message. For example, a missing method becomes NoSuchMethodError, and an unmatched
         * exception becomes IncompatibleClassChangeError.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException error) {
            if (error.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) error.getCause(); // preserve linkage failures
            }
            // The default applies unless one of the three unrelated exception types below matches;
            // at most one can.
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
            // The cause is the exception's cause when present, and otherwise the exception itself.
            wrapper.initCause((error.getCause() == null) ? error : error.getCause());
            return wrapper;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> java.lang.RuntimeException pass(java.lang.Throwable thrown) throws T {
            // The erased cast lets any throwable leave without being declared; callers write throw
            // Linkage.pass(...) so the statement ends their path.
            throw (T) thrown;
        }
    }
}
