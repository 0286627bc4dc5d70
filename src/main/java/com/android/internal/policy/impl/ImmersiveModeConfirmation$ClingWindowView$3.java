/*
 * Handles clicks for a FrameLayout owner by reading the owner's mConfirm field and running that
 * Runnable at once on the clicking thread. The constructor and onClick go through CallSites made
 * by Robolectric's InvokeDynamicSupport.bootstrap, which receives findSpecial handles to the
 * private $$robo$$ bodies, while $$robo$init first fills __robo_data__ from a call site made by
 * bootstrapInit. Linked handles, call sites and linking errors live in seven Linkage cells, so
 * each is resolved once per class and a cached failure is thrown again on each later use.
 */
package com.android.internal.policy.impl;

import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ImmersiveModeConfirmation$ClingWindowView$3 implements View.OnClickListener, ShadowedObject {
    /**
     * Holds what the initializing call site returns for this object; $$robo$getData hands it out.
     */
    public Object __robo_data__;
    /**
     * Only the one-argument constructor sets this; onClick reads from it.
     */
    android.widget.FrameLayout owner;

    private void $$robo$$com_android_internal_policy_impl_ImmersiveModeConfirmation_ClingWindowView_3$__constructor__(android.widget.FrameLayout view) {
        this.owner = view;
    }

    /**
     * Body reached only through the onClick call site. The field is read by name on every click,
     * so whichever Runnable mConfirm holds at that moment is the one run.
     */
    private final void $$robo$$com_android_internal_policy_impl_ImmersiveModeConfirmation_ClingWindowView_3$onClick(View v) {
        org.robolectric.util.ReflectionHelpers.<Runnable>getField(this.owner, "mConfirm").run();
    }

    private void __constructor__(android.widget.FrameLayout outer) {
        this.$$robo$$com_android_internal_policy_impl_ImmersiveModeConfirmation_ClingWindowView_3$__constructor__(outer);
    }

    /**
     * Filling __robo_data__ before callConstructor means the linked constructor target already
     * sees it set.
     */
    public ImmersiveModeConfirmation$ClingWindowView$3(android.widget.FrameLayout outer) {
        this.$$robo$init();
        callConstructor(this, outer);
    }

    public void onClick(View v) {
        callOnClick(this, v);
    }

    /**
     * Constructor without arguments: owner stays null, so onClick throws RuntimeException caused
     * by NullPointerException until owner is set.
     */
    public ImmersiveModeConfirmation$ClingWindowView$3() {
        this.$$robo$init();
    }

    /**
     * Only an unset field triggers initSite, so a second call does not replace the data object.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }


    /**
     * Links the constructor call site into cell 0 on first use, or caches the LinkageError raised
     * while linking, including errors from the two handle getters. Because the error is cached,
     * construction keeps failing with that same error rather than linking again.
     */
    private static void callConstructor(ImmersiveModeConfirmation$ClingWindowView$3 obj, android.widget.FrameLayout outer) {

        Linkage site = Linkage.cells.get(0);
        if (site == null) {
            try {
                Object callSite = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle());
                site = Linkage.keep(0, callSite, null);
            } catch(LinkageError error) {
                site = Linkage.keep(0, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite)site.get()).getTarget();
            // The receiver and argument types must match constructorType exactly for invokeExact;
            // anything the target throws is rethrown unchanged by pass.
            target.invokeExact(obj, outer);
            return;
        } catch(Throwable t) {
            throw Linkage.pass(t);
        }

    }

    /**
     * Cell 1: handle to InvokeDynamicSupport.bootstrap, typed (Lookup, String, MethodType,
     * MethodHandle)CallSite, reused by both call sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage site = Linkage.cells.get(1);
        if (site == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle handle = lookup.findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
                site = Linkage.keep(1, handle, null);
            } catch(ReflectiveOperationException ro) {
                site = Linkage.keep(1, null, Linkage.failure(ro));
            } catch(LinkageError error) {
                site = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) site.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class);
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, ImmersiveModeConfirmation$ClingWindowView$3.class, android.widget.FrameLayout.class);
    }

    /**
     * Cell 2: findSpecial with this class as caller gives a non-virtual handle to the private
     * body, typed (this class, FrameLayout)void, which matches constructorType as Linkage.site
     * requires.
     */
    private static MethodHandle constructorHandle() {
        Linkage site = Linkage.cells.get(2);
        if (site == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle handle = lookup.findSpecial(ImmersiveModeConfirmation$ClingWindowView$3.class, "$$robo$$com_android_internal_policy_impl_ImmersiveModeConfirmation_ClingWindowView_3$__constructor__", constructorBodyType(), ImmersiveModeConfirmation$ClingWindowView$3.class);
                site = Linkage.keep(2, handle, null);
            } catch(ReflectiveOperationException ro) {
                site = Linkage.keep(2, null, Linkage.failure(ro));
            } catch(LinkageError error) {
                site = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) site.get();
    }

    private static MethodType constructorBodyType() {
        return MethodType.methodType(void.class, android.widget.FrameLayout.class);
    }

    /**
     * Mirrors callConstructor, using cell 3 for the site named onClick, typed (this class,
     * View)void, and cell 4 for its body handle.
     */
    private static void callOnClick(ImmersiveModeConfirmation$ClingWindowView$3 obj, View v) {

        Linkage site = Linkage.cells.get(3);
        if (site == null) {
            try {
                Object callSite = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onClick", onClickType(), onClickHandle());
                site = Linkage.keep(3, callSite, null);
            } catch(LinkageError error) {
                site = Linkage.keep(3, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite)site.get()).getTarget();
            target.invokeExact(obj, v);
            return;
        } catch(Throwable t) {
            throw Linkage.pass(t);
        }

    }

    private static MethodType onClickType() {
        return MethodType.methodType(void.class, ImmersiveModeConfirmation$ClingWindowView$3.class, View.class);
    }

    private static MethodHandle onClickHandle() {
        Linkage site = Linkage.cells.get(4);
        if (site == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle handle = lookup.findSpecial(ImmersiveModeConfirmation$ClingWindowView$3.class, "$$robo$$com_android_internal_policy_impl_ImmersiveModeConfirmation_ClingWindowView_3$onClick", onClickBodyType(), ImmersiveModeConfirmation$ClingWindowView$3.class);
                site = Linkage.keep(4, handle, null);
            } catch(ReflectiveOperationException ro) {
                site = Linkage.keep(4, null, Linkage.failure(ro));
            } catch(LinkageError error) {
                site = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) site.get();
    }

    private static MethodType onClickBodyType() {
        return MethodType.methodType(void.class, View.class);
    }

    /**
     * Cell 5: call site from bootstrapInit, named initializing and typed (this class)Object,
     * linked without a body handle; its target is invoked once for each object being set up.
     */
    private static Object initSite(ImmersiveModeConfirmation$ClingWindowView$3 obj) {
        Linkage site = Linkage.cells.get(5);
        if (site == null) {
            try {
                MethodHandle bootstrap = initBootstrapHandle();
                Object callSite = Linkage.site(bootstrap, MethodHandles.lookup(), "initializing", initType());
                site = Linkage.keep(5, callSite, null);
            } catch(LinkageError error) {
                site = Linkage.keep(5, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite)site.get()).getTarget();
            return (Object)target.invokeExact(obj);
        } catch(Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 6: handle to InvokeDynamicSupport.bootstrapInit, whose type lacks the trailing
     * MethodHandle that bootstrap takes.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage site = Linkage.cells.get(6);
        if (site == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle handle = lookup.findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
                site = Linkage.keep(6, handle, null);
            } catch(ReflectiveOperationException ro) {
                site = Linkage.keep(6, null, Linkage.failure(ro));
            } catch(LinkageError error) {
                site = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) site.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, ImmersiveModeConfirmation$ClingWindowView$3.class);
    }

    // Caches each linked call site or handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Indexes 0 to 6 match the cells used above; an empty slot means that item has not been
         * linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

        /**
         * If another thread filled the slot first, the new Linkage is dropped and that thread's
         * result is returned, so all callers agree.
         */
        static Linkage keep(int key, Object value, LinkageError error) {
            cells.compareAndSet(key, null, new Linkage(value, error));
            return cells.get(key);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Expects args as lookup, name, type and an optional handle. For example, a bootstrap
         * returning a site whose target is (View)void when args[2] is (this class, View)void fails
         * with WrongMethodTypeException, which is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object object = bootstrap.invokeWithArguments(args);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch(Error e) { throw e; } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * The bootstrap must take at least two parameters with a Lookup first; its result is
         * checked against the class in args[2] through an identity handle, and failures are
         * wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch(Error e) { throw e; } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Reuses a LinkageError cause directly; otherwise picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, defaulting to
         * IncompatibleClassChangeError, and chains the underlying cause, or the exception itself
         * if it has none.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause((cause.getCause() == null) ? cause : cause.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The cast is unchecked, so a checked Throwable leaves without a throws clause;
            // callers throw the nominal result only to end the catch block.
            throw (T) t;
        }
    }
}
