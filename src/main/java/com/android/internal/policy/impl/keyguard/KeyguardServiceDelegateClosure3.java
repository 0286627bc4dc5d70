/*
 * Builds a Runnable that, when run, hides the mScrim view of a KeyguardServiceDelegate, read by
 * reflection through ReflectionHelpers. The public constructor and run do not execute their bodies
 * directly: each goes through a call site linked on first use by Robolectric's
 * InvokeDynamicSupport bootstrap methods, with a method handle to the private body passed as the
 * bootstrap argument. Both constructors first call $$robo$init, so the per-instance data is
 * fetched before any body runs. Linked sites, handles and linking errors live in the static
 * Linkage cells, shared by all instances.
 */
package com.android.internal.policy.impl.keyguard;

import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class KeyguardServiceDelegateClosure3 implements Runnable, ShadowedObject {
    /**
     * Delegate whose scrim run hides; set only by the constructor body reached through
     * siteConstructor, and left null by the no-argument constructor.
     */
    KeyguardServiceDelegate owner;
    private void $$robo$$com_android_internal_policy_impl_keyguard_KeyguardServiceDelegate_3$__constructor__(KeyguardServiceDelegate toWhat) {
        this.owner = toWhat;
    }
    private final void $$robo$$com_android_internal_policy_impl_keyguard_KeyguardServiceDelegate_3$run() {
        // Hides the owner's scrim; the constructor must set owner first, or this throws
        // RuntimeException caused by NullPointerException.
        org.robolectric.util.ReflectionHelpers.<View>getField(owner, "mScrim").setVisibility(View.GONE);
    }
    private void __constructor__(KeyguardServiceDelegate toWhat) {
        $$robo$$com_android_internal_policy_impl_keyguard_KeyguardServiceDelegate_3$__constructor__(toWhat);
    }
    /**
     * Runs $$robo$init before siteConstructor, so the instance data exists before the constructor
     * body is dispatched; toWhat reaches owner only through that call site.
     */
    public KeyguardServiceDelegateClosure3(KeyguardServiceDelegate toWhat) {
        $$robo$init();
        siteConstructor(this, toWhat);
    }
    /**
     * Dispatches through the call site cached in cell 3 instead of calling the private run body
     * directly.
     */
    public void run() {
        siteRun(this);
    }
    public Object
            __robo_data__;

    /**
     * Only fetches the instance data; owner stays null.
     */
    public KeyguardServiceDelegateClosure3() {
        $$robo$init();
    }
    protected void $$robo$init() {
        // The null check keeps the first data object, so a repeated call neither links nor fetches
        // again.
        if(__robo_data__ == null) {
            __robo_data__ = siteInitializing(this);
        }
    }

    /**
     * Returns the object stored by $$robo$init, or null if that has not run.
     */
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links cell 0 on first use: bootstrap receives a lookup, the name __constructor__, the type
     * (Closure, KeyguardServiceDelegate)void and the body handle. A LinkageError is cached, so
     * later calls rethrow that same error instead of relinking.
     */
    private static void siteConstructor(KeyguardServiceDelegateClosure3 target, KeyguardServiceDelegate delegate) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) try {
            linked = Linkage.keep(0, (CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
        } catch (LinkageError ex) {
            linked = Linkage.keep(0, null, ex);
        }
        // invokeExact needs the exact site type, so both arguments keep their declared static
        // types; any Throwable from the target is rethrown unwrapped by pass.
        try { ((CallSite) linked.get()).getTarget().invokeExact(target, delegate); } catch (Throwable t) { throw Linkage.pass(t); }
    }
    /**
     * Finds the static bootstrap method with the four-parameter type from bootstrapType and caches
     * it in cell 1; a failed lookup is cached as a LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) try {
            linked = Linkage.keep(1, (MethodHandle) MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
        } catch (ReflectiveOperationException ex) {
            linked = Linkage.keep(1, null, Linkage.failure(ex));
        } catch (LinkageError ex) {
            linked = Linkage.keep(1, null, ex);
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        return MethodType.methodType(CallSite.class, parameters);
    }
    private static MethodType constructorType() {
        Class[] parameters = new Class[2];
        parameters[0] = KeyguardServiceDelegateClosure3.class;
        parameters[1] = KeyguardServiceDelegate.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) try {
            // findSpecial on this class's own lookup binds the private body without virtual
            // dispatch and prepends the receiver, so (KeyguardServiceDelegate)void becomes
            // (Closure, KeyguardServiceDelegate)void, the same as constructorType.
            linked = Linkage.keep(2, (MethodHandle) MethodHandles.lookup().findSpecial(KeyguardServiceDelegateClosure3.class, "$$robo$$com_android_internal_policy_impl_keyguard_KeyguardServiceDelegate_3$__constructor__", constructorHandleType(), KeyguardServiceDelegateClosure3.class), null);
        } catch (ReflectiveOperationException ex) {
            linked = Linkage.keep(2, null, Linkage.failure(ex));
        } catch (LinkageError ex) {
            linked = Linkage.keep(2, null, ex);
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType constructorHandleType() {
        Class[] parameters = new Class[1];
        parameters[0] = KeyguardServiceDelegate.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }
    /**
     * Same pattern as siteConstructor with cells 3 and 4: runHandle's ()void becomes (Closure)void
     * once the receiver is prepended, matching runType.
     */
    private static void siteRun(KeyguardServiceDelegateClosure3 target) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) try {
            linked = Linkage.keep(3, (CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
        } catch (LinkageError ex) {
            linked = Linkage.keep(3, null, ex);
        }
        try { ((CallSite) linked.get()).getTarget().invokeExact(target); } catch (Throwable t) { throw Linkage.pass(t); }
    }
    private static MethodType runType() {
        Class[] parameters = new Class[1];
        parameters[0] = KeyguardServiceDelegateClosure3.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }
    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) try {
            linked = Linkage.keep(4, (MethodHandle) MethodHandles.lookup().findSpecial(KeyguardServiceDelegateClosure3.class, "$$robo$$com_android_internal_policy_impl_keyguard_KeyguardServiceDelegate_3$run", runHandleType(), KeyguardServiceDelegateClosure3.class), null);
        } catch (ReflectiveOperationException ex) {
            linked = Linkage.keep(4, null, Linkage.failure(ex));
        } catch (LinkageError ex) {
            linked = Linkage.keep(4, null, ex);
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType runHandleType() {
        Class[] parameters = new Class[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }
    /**
     * Links cell 5 through bootstrapInit, which gets no body handle, and returns whatever object
     * the site target produces for this instance.
     */
    private static Object siteInitializing(KeyguardServiceDelegateClosure3 target) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) try {
            linked = Linkage.keep(5, (CallSite) Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
        } catch (LinkageError ex) {
            linked = Linkage.keep(5, null, ex);
        }
        try { return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target); } catch (Throwable t) { throw Linkage.pass(t); }
    }
    private static MethodHandle initHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) try {
            linked = Linkage.keep(6, (MethodHandle) MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
        } catch (ReflectiveOperationException ex) {
            linked = Linkage.keep(6, null, Linkage.failure(ex));
        } catch (LinkageError ex) {
            linked = Linkage.keep(6, null, ex);
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType initBootstrapType() {
        Class[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }
    private static MethodType initType() {
        Class[] parameters = new Class[1];
        parameters[0] = KeyguardServiceDelegateClosure3.class;
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * One cell per link: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3
         * run site, 4 run body handle, 5 init site, 6 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet keeps whichever Linkage reached the cell first, so racing threads all get
         * the same stored value or error rather than their own fresh one.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            Linkage fresh = new Linkage(value, error);
            Linkage.cells.compareAndSet(cell, null, fresh);
            return Linkage.cells.get(cell);
        }
        Object get() {
            // The cached error is thrown on every call, so a failed link is never retried.
            if (this.error != null) throw this.error;
            return this.value;
        }
        /**
         * arguments[0] is the lookup, [1] the name and [2] the expected MethodType. The result
         * must be a CallSite whose target type equals that type; otherwise ClassCastException or
         * WrongMethodTypeException is thrown, and like any non-Error it is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ...arguments) {
            try {
              Object made = bootstrap.invokeWithArguments(arguments);
              if (made instanceof CallSite == false) throw new ClassCastException();
              if (((CallSite)made).getTarget().type().equals(arguments[2]) == false) throw new WrongMethodTypeException();
              return made;
            } catch (Error error) {
              throw error;
            } catch (Throwable throwable) {
              throw new BootstrapMethodError(throwable);
            }
        }
        static Object constant(MethodHandle bootstrap, Object ...arguments) {
            try {
              if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
              MethodHandle identity = MethodHandles.identity((Class)arguments[2]);
              Object result = bootstrap.invokeWithArguments(arguments);
              return identity.invoke(result);
            } catch (Error error) {
              throw error;
            } catch (Throwable throwable) {
              throw new BootstrapMethodError(throwable);
            }
        }
        /**
         * Maps a lookup failure to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise the three named exceptions become their Error counterparts, all subclasses of
         * IncompatibleClassChangeError, and anything else stays IncompatibleClassChangeError. The
         * cause is the inner cause, or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();

            IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());

            error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
            return error;
        }
        /**
         * Always throws. With T inferred as RuntimeException, a checked Throwable passes through
         * without wrapping, and the return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T { throw (T) throwable; }
    }
}
