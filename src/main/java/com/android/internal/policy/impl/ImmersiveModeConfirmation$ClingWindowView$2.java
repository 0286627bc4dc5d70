/*
 * Listens for broadcasts on behalf of a FrameLayout owner and, when the action is a configuration
 * change, posts the owner's mUpdateLayoutRunnable back to it. The public constructor and onReceive
 * each invoke the target of a CallSite made by Robolectric's InvokeDynamicSupport.bootstrap, which
 * is handed a findSpecial handle to the matching private $$robo$$ body. Before that, $$robo$init
 * fills __robo_data__ from a second call site made by bootstrapInit. Every handle, call site or
 * linking error is stored in one of seven Linkage cells, so linking runs once per class and a
 * failure recurs on each later call.
 */
package com.android.internal.policy.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ImmersiveModeConfirmation$ClingWindowView$2 extends BroadcastReceiver implements ShadowedObject {
    /**
     * Data object returned by the initializing call site; set once by $$robo$init and exposed by
     * $$robo$getData.
     */
    public Object __robo_data__;
    /**
     * Read by onReceive; set only through the one-argument constructor, so the no-argument
     * constructor leaves it null.
     */
    android.widget.FrameLayout owner;
    
    private void $$robo$$com_android_internal_policy_impl_ImmersiveModeConfirmation_ClingWindowView_2$__constructor__(android.widget.FrameLayout view) {
        this.owner = view;
    }
    
    /**
     * Reached only through the call site linked in callOnReceive. The action must be non-null,
     * since equals is called on it, and other actions are ignored. The runnable is fetched from
     * the owner by field name on every delivery and posted to the owner's queue, not run on the
     * receiving thread.
     */
    private final void $$robo$$com_android_internal_policy_impl_ImmersiveModeConfirmation_ClingWindowView_2$onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.CONFIGURATION_CHANGED")) {
            this.owner.post(org.robolectric.util.ReflectionHelpers.<Runnable>getField(this.owner, "mUpdateLayoutRunnable"));
        }
    }
    
    private void __constructor__(android.widget.FrameLayout outer) {
        this.$$robo$$com_android_internal_policy_impl_ImmersiveModeConfirmation_ClingWindowView_2$__constructor__(outer);
    }
    
    /**
     * $$robo$init runs first so __robo_data__ is already set when the linked constructor target
     * sees the object.
     */
    public ImmersiveModeConfirmation$ClingWindowView$2(android.widget.FrameLayout outer) {
        this.$$robo$init();
        callConstructor(this, outer);
    }
    
    public void onReceive(Context context, Intent intent) {
        callOnReceive(this, context, intent);
    }

    public ImmersiveModeConfirmation$ClingWindowView$2() {
        this.$$robo$init();
    }
    
    /**
     * The null check keeps the first data object if this is called again, instead of asking the
     * call site for another.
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
     * Cell 0 caches the constructor call site, linked with the name __constructor__, the type
     * (this class, FrameLayout)void and the body handle. A LinkageError from linking, including
     * one thrown by bootstrapHandle or constructorHandle, is cached instead, and get() then throws
     * it on this and every later call.
     */
    private static void callConstructor(ImmersiveModeConfirmation$ClingWindowView$2 obj, android.widget.FrameLayout outer) {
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
            // invokeExact needs the static types here to equal constructorType exactly, including
            // the void result.
            target.invokeExact(obj, outer);
            return;
        } catch(Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle shared by both call sites; a failed lookup becomes a
     * LinkageError through failure and is cached, so it is not retried.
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
        return MethodType.methodType(void.class, ImmersiveModeConfirmation$ClingWindowView$2.class, android.widget.FrameLayout.class);
    }

    /**
     * Cell 2 caches a findSpecial handle that reaches the private body without virtual dispatch.
     * With the receiver prepended its type is (this class, FrameLayout)void, equal to
     * constructorType, which Linkage.site compares the bootstrapped target against.
     */
    private static MethodHandle constructorHandle() {
        Linkage site = Linkage.cells.get(2);
        if (site == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle handle = lookup.findSpecial(ImmersiveModeConfirmation$ClingWindowView$2.class, "$$robo$$com_android_internal_policy_impl_ImmersiveModeConfirmation_ClingWindowView_2$__constructor__", constructorBodyType(), ImmersiveModeConfirmation$ClingWindowView$2.class);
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
     * Same scheme as callConstructor with cells 3 and 4; the site is named onReceive and typed
     * (this class, Context, Intent)void.
     */
    private static void callOnReceive(ImmersiveModeConfirmation$ClingWindowView$2 obj, Context context, Intent intent) {

        Linkage site = Linkage.cells.get(3);
        if (site == null) {
            try {
                Object callSite = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onReceive", onReceiveType(), onReceiveHandle());
                site = Linkage.keep(3, callSite, null);
            } catch(LinkageError error) {
                site = Linkage.keep(3, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite)site.get()).getTarget();
            target.invokeExact(obj, context, intent);
            return;
        } catch(Throwable t) {
            throw Linkage.pass(t);
        }

    }

    private static MethodType onReceiveType() {
        return MethodType.methodType(void.class, ImmersiveModeConfirmation$ClingWindowView$2.class, Context.class, Intent.class);
    }

    private static MethodHandle onReceiveHandle() {
        Linkage site = Linkage.cells.get(4);
        if (site == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle handle = lookup.findSpecial(ImmersiveModeConfirmation$ClingWindowView$2.class, "$$robo$$com_android_internal_policy_impl_ImmersiveModeConfirmation_ClingWindowView_2$onReceive", onReceiveBodyType(), ImmersiveModeConfirmation$ClingWindowView$2.class);
                site = Linkage.keep(4, handle, null);
            } catch(ReflectiveOperationException ro) {
                site = Linkage.keep(4, null, Linkage.failure(ro));
            } catch(LinkageError error) {
                site = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) site.get();
    }

    private static MethodType onReceiveBodyType() {
        return MethodType.methodType(void.class, Context.class, Intent.class);
    }

    /**
     * Cell 5 caches a bootstrapInit call site named initializing and typed (this class)Object,
     * linked with no body handle; each call runs its target once and returns the data object.
     */
    private static Object initSite(ImmersiveModeConfirmation$ClingWindowView$2 obj) {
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
        return MethodType.methodType(Object.class, ImmersiveModeConfirmation$ClingWindowView$2.class);
    }

    // Caches each linked call site or handle, or the error raised while linking it.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
        final Object value; final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet fills only an empty cell, so if threads race the first result wins and
         * every caller gets that same stored value or error.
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
         * args[2] is the requested MethodType. A non-CallSite result, or a target of another type,
         * is rejected; these and any other non-Error throwable are wrapped in
         * BootstrapMethodError, a LinkageError that the callers cache, while Errors pass through
         * unwrapped.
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
         * A cause that is already a LinkageError is returned as is; otherwise the three named
         * exceptions become their same-named Error and anything else becomes an
         * IncompatibleClassChangeError. Example: a NoSuchMethodException with no cause gives a
         * NoSuchMethodError with its message, caused by that exception.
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
            // The RuntimeException return type lets callers write throw Linkage.pass(t), so the
            // compiler treats the catch block as ending there; nothing is ever returned.
            throw (T) t;
        }
    }
}
