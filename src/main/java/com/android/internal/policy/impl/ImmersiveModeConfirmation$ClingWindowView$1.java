/*
 * Runs a task that, when the ClingLayout held in a FrameLayout's mClingLayout field is present and
 * attached to a parent, replaces its layout params with the result of getBubbleLayoutParams called
 * on the view's this$0 object, all reached through ReflectionHelpers. The constructor and run()
 * route through CallSites linked on first use by InvokeDynamicSupport bootstrap methods, each
 * given a handle to a private body method. $$robo$init must fill __robo_data__ before the
 * constructor site stores the view. Linkage results, errors included, are kept once per Linkage$
 * cell and shared by all instances and threads.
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

public class ImmersiveModeConfirmation$ClingWindowView$1 implements Runnable, ShadowedObject {


    /**
     * The FrameLayout whose private fields run reads; it is null after the no-argument
     * constructor.
     */
    android.widget.FrameLayout view;


/**
 * Same argument as the public constructor, handed straight to the body method below.
 */
private void __constructor__(android.widget.FrameLayout view) {
    $$robo$$com_android_internal_policy_impl_ImmersiveModeConfirmation_ClingWindowView_1$__constructor__(view);
    }

/**
 * The constructor's real work. It is reached through the cell-2 handle, which is looked up by this
 * exact name.
 */
private void $$robo$$com_android_internal_policy_impl_ImmersiveModeConfirmation_ClingWindowView_1$__constructor__(android.widget.FrameLayout view) {
        this.view = view;
        }

    /**
     * Does nothing when mClingLayout is null or has no parent, so calling it before the layout is
     * attached is harmless.
     */
    final private void $$robo$$com_android_internal_policy_impl_ImmersiveModeConfirmation_ClingWindowView_1$run() {
        // The field is read again for each use, and the null check comes before getParent so a
        // missing layout does not throw.
        if (org.robolectric.util.ReflectionHelpers.getField(view, "mClingLayout") != null && org.robolectric.util.ReflectionHelpers.<android.view.View>getField(view, "mClingLayout").getParent() != null) {
            // The params come from this$0 read off the view, not from the view itself.
            org.robolectric.util.ReflectionHelpers.<android.view.View>getField(view, "mClingLayout").setLayoutParams(org.robolectric.util.ReflectionHelpers.<android.view.ViewGroup.LayoutParams>callInstanceMethod(org.robolectric.util.ReflectionHelpers.getField(view, "this$0"), "getBubbleLayoutParams"));
        }
    }

public ImmersiveModeConfirmation$ClingWindowView$1(android.widget.FrameLayout view) {
    // The data must be set up before constructorSite runs the constructor body through the call site.
    $$robo$init();
    // Arguments (self, view) must match constructorSiteType exactly for invokeExact.
    constructorSite(this, view);
        }

@Override //ShadowedObject
public Object $$robo$getData() {
    // Null until $$robo$init has run.
    return __robo_data__;
    }

protected void $$robo$init() {
        // Only the first call stores data; repeated calls keep it.
        if (__robo_data__ == null) {
                __robo_data__ = initializingSite(this);
                }

                }


@Override
public void run() {
        // Dispatches through the cell-3 call site rather than calling the private body directly.
        runSite(this);
        }

    /**
     * Sets only the data; view stays null.
     */
    public ImmersiveModeConfirmation$ClingWindowView$1() {
        $$robo$init();
                }


    /**
     * Links the "__constructor__" site into cell 0 on first use, then invokes its target.
     * Concurrent first calls may each link, but all end up using the single stored cell.
     */
    private static void constructorSite(final ImmersiveModeConfirmation$ClingWindowView$1 robo$self, final android.widget.FrameLayout view) {
        Linkage$ linkageCell$;
        {
        Linkage$ currentLinkageCell$;
        currentLinkageCell$ = Linkage$.cells.get(0);
        if (currentLinkageCell$ == null) {
        try {
        currentLinkageCell$ = Linkage$.keep(0, Linkage$
        .site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()), null);
        } catch (final LinkageError e) {
        // The error is cached, so every later construction rethrows it without trying to link
        // again.
        currentLinkageCell$ = Linkage$.keep(0, null, e);
        }
        }

        linkageCell$ = currentLinkageCell$;
        }
        final CallSite callSite$ = (CallSite) linkageCell$.get();
        try {
        final MethodHandle methodHandle$ = callSite$.getTarget();
        methodHandle$.invokeExact(robo$self, view);
        } catch (final Throwable e) {
        // Rethrows exactly what the target threw, checked exceptions included.
        throw Linkage$.pass(e);
        }
        }



/**
 * Caches the handle of InvokeDynamicSupport.bootstrap in cell 1, shared by the constructor and run
 * sites.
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
        // failure maps the reflective exception to a LinkageError so the cell can store it.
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
        // Matches the argument order site passes: lookup, name, site type, target handle.
        final Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, types);
        }



private static MethodType constructorSiteType() {
        // The call-site type puts the receiver first, (self, view) -> void; the private handle's
        // type in constructorHandleType leaves it out.
        final Class<?>[] types = new Class<?>[]{ImmersiveModeConfirmation$ClingWindowView$1.class, android.widget.FrameLayout.class};
        return MethodType.methodType(void.class, types);
        }

/**
 * findSpecial with this class as caller binds the private body with no virtual dispatch, and the
 * returned handle takes the receiver first, giving (self, view) -> void to match the site. Stored
 * in cell 2.
 */
private static MethodHandle constructorHandle() {
        Linkage$ linkageCell$;
        {
        Linkage$ currentLinkageCell$;
        currentLinkageCell$ = Linkage$.cells.get(2);
        if (currentLinkageCell$ == null) {
        try {
        currentLinkageCell$ = Linkage$.keep(2, MethodHandles.lookup().findSpecial(ImmersiveModeConfirmation$ClingWindowView$1.class,
        "$$robo$$com_android_internal_policy_impl_ImmersiveModeConfirmation_ClingWindowView_1$__constructor__", constructorHandleType(), ImmersiveModeConfirmation$ClingWindowView$1.class), null);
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
 * No receiver here; findSpecial prepends it.
 */
private static MethodType constructorHandleType() {
        final Class<?>[] types = new Class<?>[]{android.widget.FrameLayout.class};
        return MethodType.methodType(void.class, types);
        }

/**
 * Same linking pattern, with the site in cell 3 and the private run body's handle from cell 4.
 */
private static void runSite(final ImmersiveModeConfirmation$ClingWindowView$1 robo$self) {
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

private static MethodType runSiteType() {
        final Class<?>[] types = new Class<?>[]{ImmersiveModeConfirmation$ClingWindowView$1.class};
        return MethodType.methodType(void.class, types);
        }

/**
 * Caches an exact handle to the private run body in cell 4.
 */
private static MethodHandle runHandle() {
        Linkage$ linkageCell$;
        {
        Linkage$ currentLinkageCell$;
        currentLinkageCell$ = Linkage$.cells.get(4);
        if (currentLinkageCell$ == null) {
        try {
        currentLinkageCell$ = Linkage$.keep(4, MethodHandles.lookup().findSpecial(ImmersiveModeConfirmation$ClingWindowView$1.class,
        "$$robo$$com_android_internal_policy_impl_ImmersiveModeConfirmation_ClingWindowView_1$run", runHandleType(), ImmersiveModeConfirmation$ClingWindowView$1.class), null);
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
 * Uses bootstrapInit from cell 6 and passes no target handle; the target returns the object stored
 * as __robo_data__.
 */
private static Object initializingSite(final ImmersiveModeConfirmation$ClingWindowView$1 robo$self) {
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
        // The Object cast keeps the call type at (self) -> Object for invokeExact.
        return (Object)methodHandle$.invokeExact(robo$self);
        } catch (final Throwable e) {
        throw Linkage$.pass(e);
        }
        }


/**
 * Caches the handle of InvokeDynamicSupport.bootstrapInit, whose type has no MethodHandle
 * parameter, in cell 6.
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
        final Class<?>[] types = new Class<?>[]{ImmersiveModeConfirmation$ClingWindowView$1.class};
        return MethodType.methodType(Object.class, types);
        }


/**
 * Per-instance data returned by $$robo$getData and written only while null.
 */
public Object __robo_data__;

    // Lazily linked call sites and method handles, cached once per cell.
    private static final class Linkage$ {
        /**
         * Seven cells, indexed 0 to 6, each owned by one site or handle method; indices must not
         * be shared.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        /**
         * Each keep call here stores either a value or an error, never both.
         */
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first stored result wins; the read-back returns it even if another thread wrote it.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the site type, and the made CallSite's target must have exactly that
         * type; non-CallSite results fail too.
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
         * Requires a bootstrap whose first of at least two parameters is a Lookup, and converts
         * its result to the class in arguments[2] through an identity handle.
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
         * Returns a cause that is already a LinkageError; otherwise it picks the matching error
         * type, with IncompatibleClassChangeError as the default.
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
            // The cause is the original cause if present, else the reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws any throwable unchecked through the cast to T; callers write throw pass(e) so the
         * compiler sees the method end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

        }
