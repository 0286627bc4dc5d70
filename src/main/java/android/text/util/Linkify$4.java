/*
 * Sorts LinkSpec entries by start offset, with the longer span first when starts tie, under
 * Robolectric. The constructor, compare and equals do not run their bodies directly; each
 * dispatches through a call site that Robolectric's InvokeDynamicSupport bootstrap methods link on
 * first use, and the nested Linkage table caches it. Each public entry calls a static invoke
 * helper, which builds or reuses a call site from a bootstrap handle plus a findSpecial handle
 * onto the private $$robo$$ body, then calls the site's target with invokeExact. The constructor
 * runs $$robo$init, which fills __robo_data__ through the "initializing" site, before the
 * constructor site runs. Link failures are cached per cell and rethrown on every later use.
 */
package android.text.util;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.MethodHandles;

import org.robolectric.internal.bytecode.ShadowedObject;

/** A comparator for LinkSpecs that orders by start offset, putting the longer span first when starts are equal. */
@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class Linkify$4 implements java.util.Comparator<android.text.util.LinkSpec>,
        ShadowedObject {
    /**
     * Per-instance value produced by the "initializing" call site; it is set at most once by
     * $$robo$init and handed out by $$robo$getData.
     */
    public java.lang.Object __robo_data__;

    /**
     * Runs the empty constructor body directly, without going through the linked call site.
     */
    private void __constructor__() {
        this.$$robo$$android_text_util_Linkify_4$__constructor__();
    }

    public Linkify$4() {
        // Init must precede the constructor dispatch so that __robo_data__ is already filled when
        // the constructor site's target runs.
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Empty constructor body; invokeConstructor reaches it through the handle built in
     * constructorHandle.
     */
    private void $$robo$$android_text_util_Linkify_4$__constructor__() {
    }

    @Override
    public int compare(android.text.util.LinkSpec obj1, android.text.util.LinkSpec obj2) {
        // Forwards to the call site in cell 3, whose implementation handle points at the private
        // compare body below.
        return invokeCompare(this, obj1, obj2);
    }

    private final int $$robo$$android_text_util_Linkify_4$compare(
            android.text.util.LinkSpec obj1, android.text.util.LinkSpec obj2) {
        // Example: [1,4) against [3,4) returns -1 here because 1 < 3. A null argument throws
        // NullPointerException on this field read.
        if (obj1.start < obj2.start) {
            return -1;
        }

        if (obj1.start > obj2.start) {
            return 1;
        }

        // Equal starts: the shorter span sorts after. Example: [2,5) against [2,9) returns 1, so
        // [2,9) comes first; identical start and end fall through to 0.
        if (obj1.end < obj2.end) {
            return 1;
        }

        if (obj1.end > obj2.end) {
            return -1;
        }

        return 0;
    }

    @Override
    public boolean equals(java.lang.Object obj) {
        // Dispatches through cell 5 to the private equals body.
        return invokeEquals(this, obj);
    }

    private final boolean $$robo$$android_text_util_Linkify_4$equals(java.lang.Object obj) {
        return false;
    }

    protected void $$robo$init() {
        // The null check makes init idempotent: a second call keeps the value from the first.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    @Override
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    private static void invokeConstructor(Linkify$4 __self) {
        // Cell 0 caches the constructor call site; it is built from the bootstrap handle with
        // (lookup, name, type, implementation handle) as arguments.
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        0,
                        Linkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "__constructor__",
                                constructorType(),
                                constructorHandle()),
                        null);
            } catch (LinkageError err) {
                // Errors from building the site are stored, so later calls rethrow the same error
                // instead of retrying the link.
                cell = Linkage.keep(0, null, err);
            }
        }
        // invokeExact needs the target type to be exactly (Linkify$4)void; Linkage.site has
        // already checked the target against constructorType.
        try {
            ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(__self);
        } catch (java.lang.Throwable throwable) {
            // pass rethrows the throwable unchanged, so exceptions from the target reach the
            // caller without being wrapped.
            throw Linkage.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Cell 1 holds the shared bootstrap handle that cells 0, 3 and 5 use.
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(
                        org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                        "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                // Reflective lookup failures are turned into the matching LinkageError before they
                // are cached.
                cell = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError err) {
                cell = Linkage.keep(1, null, err);
            }
        }
        return (java.lang.invoke.MethodHandle) cell.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // Parameter list of the bootstrap: lookup, site name, site type, and the implementation
        // handle passed as the fourth argument.
        final java.lang.Class<?>[] ptypes = new java.lang.Class<?>[]{
                MethodHandles.Lookup.class,
                java.lang.String.class,
                java.lang.invoke.MethodType.class,
                java.lang.invoke.MethodHandle.class};
        return java.lang.invoke.MethodType.methodType(
                java.lang.invoke.CallSite.class, ptypes);
    }

    private static java.lang.invoke.MethodType constructorType() {
        // The receiver is the only parameter, so the site type is (Linkify$4)void.
        final java.lang.Class<?>[] ptypes = new java.lang.Class<?>[]{Linkify$4.class};
        return java.lang.invoke.MethodType.methodType(void.class, ptypes);
    }

    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                // findSpecial with Linkify$4 as caller binds the private body without virtual
                // dispatch, and it prepends the receiver to voidNoArgType. The handle's type then
                // matches constructorType.
                cell = Linkage.keep(2, MethodHandles.lookup().findSpecial(
                        Linkify$4.class,
                        "$$robo$$android_text_util_Linkify_4$__constructor__",
                        voidNoArgType(),
                        Linkify$4.class), null);
            } catch (ReflectiveOperationException ex) {
                cell = Linkage.keep(2, null, Linkage.failure(ex));
            } catch (LinkageError err) {
                cell = Linkage.keep(2, null, err);
            }
        }
        return (java.lang.invoke.MethodHandle) cell.get();
    }

    private static java.lang.invoke.MethodType voidNoArgType() {
        final java.lang.Class<?>[] ptypes = new java.lang.Class<?>[0];
        return java.lang.invoke.MethodType.methodType(void.class, ptypes);
    }

    private static int invokeCompare(Linkify$4 __self, android.text.util.LinkSpec obj1, android.text.util.LinkSpec obj2) {
        // Cell 3 caches the compare call site, linked in the same way as the constructor site.
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        3,
                        Linkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "compare",
                                compareSiteType(),
                                compareHandle()),
                        null);
            } catch (LinkageError err) {
                cell = Linkage.keep(3, null, err);
            }
        }
        try {
            // The cast to int together with invokeExact requires the target to be exactly
            // (Linkify$4, LinkSpec, LinkSpec)int.
            return (int) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(__self, obj1, obj2);
        } catch (java.lang.Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType compareSiteType() {
        final java.lang.Class<?>[] ptypes = new java.lang.Class<?>[]{
                Linkify$4.class,
                android.text.util.LinkSpec.class,
                android.text.util.LinkSpec.class};
        return java.lang.invoke.MethodType.methodType(int.class, ptypes);
    }

    private static java.lang.invoke.MethodHandle compareHandle() {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                // As with the constructor handle, the receiver prepended by findSpecial turns
                // compareType into compareSiteType.
                cell = Linkage.keep(4, MethodHandles.lookup().findSpecial(
                        Linkify$4.class,
                        "$$robo$$android_text_util_Linkify_4$compare",
                        compareType(),
                        Linkify$4.class), null);
            } catch (ReflectiveOperationException ex) {
                cell = Linkage.keep(4, null, Linkage.failure(ex));
            } catch (LinkageError err) {
                cell = Linkage.keep(4, null, err);
            }
        }
        return (java.lang.invoke.MethodHandle) cell.get();
    }

    private static java.lang.invoke.MethodType compareType() {
        final java.lang.Class<?>[] ptypes = new java.lang.Class<?>[]{
                android.text.util.LinkSpec.class,
                android.text.util.LinkSpec.class};
        return java.lang.invoke.MethodType.methodType(int.class, ptypes);
    }

    private static boolean invokeEquals(Linkify$4 __self, java.lang.Object obj) {
        // Cell 5 caches the equals call site; its target type is (Linkify$4, Object)boolean.
        Linkage cell = Linkage.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        5,
                        Linkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "equals",
                                equalsSiteType(),
                                equalsHandle()),
                        null);
            } catch (LinkageError err) {
                cell = Linkage.keep(5, null, err);
            }
        }
        try {
            return (boolean) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(__self, obj);
        } catch (java.lang.Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType equalsSiteType() {
        final java.lang.Class<?>[] ptypes = new java.lang.Class<?>[]{
                Linkify$4.class,
                java.lang.Object.class};
        return java.lang.invoke.MethodType.methodType(boolean.class, ptypes);
    }

    private static java.lang.invoke.MethodHandle equalsHandle() {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
            try {
                // Binds the private equals body, whose handle type after the receiver is added
                // equals equalsSiteType.
                cell = Linkage.keep(6, MethodHandles.lookup().findSpecial(
                        Linkify$4.class,
                        "$$robo$$android_text_util_Linkify_4$equals",
                        equalsType(),
                        Linkify$4.class), null);
            } catch (ReflectiveOperationException ex) {
                cell = Linkage.keep(6, null, Linkage.failure(ex));
            } catch (LinkageError err) {
                cell = Linkage.keep(6, null, err);
            }
        }
        return (java.lang.invoke.MethodHandle) cell.get();
    }

    private static java.lang.invoke.MethodType equalsType() {
        final java.lang.Class<?>[] ptypes = new java.lang.Class<?>[]{java.lang.Object.class};
        return java.lang.invoke.MethodType.methodType(boolean.class, ptypes);
    }

    private static java.lang.Object invokeInit(Linkify$4 __self) {
        // Cell 7 is linked through initHandle, not the shared bootstrap. It passes only lookup,
        // the name "initializing" and the site type, with no implementation handle.
        Linkage cell = Linkage.cells.get(7);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        7,
                        Linkage.site(
                                initHandle(),
                                MethodHandles.lookup(),
                                "initializing",
                                initSiteType()),
                        null);
            } catch (LinkageError err) {
                cell = Linkage.keep(7, null, err);
            }
        }
        try {
            return (java.lang.Object) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(__self);
        } catch (java.lang.Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodHandle initHandle() {
        Linkage cell = Linkage.cells.get(8);
        if (cell == null) {
            try {
                // Cell 8 holds the bootstrapInit handle, typed by initBootstrapType with three
                // parameters.
                cell = Linkage.keep(8, MethodHandles.lookup().findStatic(
                        org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                        "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                cell = Linkage.keep(8, null, Linkage.failure(ex));
            } catch (LinkageError err) {
                cell = Linkage.keep(8, null, err);
            }
        }
        return (java.lang.invoke.MethodHandle) cell.get();
    }

    private static java.lang.invoke.MethodType initBootstrapType() {
        final java.lang.Class<?>[] ptypes = new java.lang.Class<?>[]{
                MethodHandles.Lookup.class,
                java.lang.String.class,
                java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(
                java.lang.invoke.CallSite.class, ptypes);
    }

    private static java.lang.invoke.MethodType initSiteType() {
        // The site maps an instance to the Object stored in __robo_data__.
        final java.lang.Class<?>[] ptypes = new java.lang.Class<?>[]{Linkify$4.class};
        return java.lang.invoke.MethodType.methodType(
                java.lang.Object.class, ptypes);
    }

    /** Lazily linked call sites and handles, one cell per index; a link failure is kept and rethrown on use. */
    private static final class Linkage {
        /**
         * Nine slots, indexed 0 to 8 by the helpers above; a null slot means that index has not
         * been linked yet.
         */
        private static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage>
                cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);
        private final Object value;
        private final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first value stored for an index. A thread that loses a
            // race therefore reads and uses the winner's cell, so every caller sees one site per
            // index.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // The same cached error instance is thrown on every call for a failed cell.
                throw error;
            }
            return value;
        }

        /**
         * args are (lookup, name, type[, handle]), so args[2] is the expected site type, and the
         * check below rejects a site whose target does not match it.
         */
        static Object site(
                java.lang.invoke.MethodHandle bsm,
                Object... args
        ) {
            try {
                final java.lang.Object value = bsm.invokeWithArguments(args);
                if (!(value instanceof java.lang.invoke.CallSite)) {
                    // Non-CallSite results and type mismatches are not Errors, so the catch below
                    // wraps them in BootstrapMethodError, a LinkageError the callers cache.
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) value).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return value;
            } catch (java.lang.Error ex) {
                // Errors pass through unwrapped. Those that are not LinkageError, such as
                // OutOfMemoryError, escape the callers' catch and are not cached.
                throw ex;
            } catch (java.lang.Throwable ex) {
                throw new java.lang.BootstrapMethodError(ex);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bsm, Object... args) {
            try {
                // The bootstrap must take a Lookup first and at least two parameters; its result
                // is then passed through an identity handle for the class in args[2].
                if (bsm.type().parameterCount() < 2
                        || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2])
                        .invoke(bsm.invokeWithArguments(args));
            } catch (java.lang.Error ex) {
                throw ex;
            } catch (java.lang.Throwable ex) {
                throw new java.lang.BootstrapMethodError(ex);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A cause that is already a LinkageError is returned as is, with no new wrapper.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }

            // Falls back to IncompatibleClassChangeError; the checks below replace it with the
            // error matching the specific reflective exception.
            LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                err = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(ex.getMessage());
            }
            // The original cause is kept if one exists; otherwise the reflective exception itself
            // becomes the cause.
            err.initCause(ex.getCause() == null ? ex : ex.getCause());
            return err;
        }

        /**
         * Declared to return RuntimeException so callers can write throw pass(t); it never
         * returns. The cast to T is unchecked, so even a checked throwable is thrown as is.
         */
        static <T extends Throwable> RuntimeException pass(java.lang.Throwable err) throws T {
            throw (T) err;
        }
    }
}
