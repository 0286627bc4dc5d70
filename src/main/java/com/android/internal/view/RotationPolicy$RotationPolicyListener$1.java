/*
 * Wraps a RotationPolicy.RotationPolicyListener as a ContentObserver whose onChange calls the
 * listener's no-argument onChange. The constructor and onChange do not run their bodies directly.
 * Each calls a static site method that, on first use, asks Robolectric's InvokeDynamicSupport
 * bootstrap for a CallSite, caches it in Linkage.cells, and then invokes that site's target, which
 * may run the private $$robo$$ body. The constructor must run $$robo$init, which fills
 * __robo_data__ through the "initializing" site, before the constructor site stores the listener.
 * A failed lookup is cached as an error and thrown again on every later call.
 */
package com.android.internal.view;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements ShadowedObject so that $$robo$getData can hand back the per-instance __robo_data__.
 */
public class RotationPolicy$RotationPolicyListener$1 extends ContentObserver implements ShadowedObject {
    private static void constructorSite(RotationPolicy$RotationPolicyListener$1 receiver,
            RotationPolicy.RotationPolicyListener listener, Handler handler) {
        // Cell 0 holds the constructor site, bootstrapped with the name "__constructor__", the
        // type (receiver, listener, Handler) -> void and the private body handle as its target.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            // A LinkageError from site is stored in the cell, so later calls throw that same error
            // without retrying; site itself turns other failures into BootstrapMethodError.
            try { linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()), null); }
            catch (LinkageError e) { linked = Linkage.keep(0, null, e); }
        }
        // invokeExact needs the static argument types to match the site type exactly, and site has
        // already checked that the target has that type; pass rethrows any throwable unchanged,
        // checked or not.
        try { ((CallSite) linked.get()).getTarget().invokeExact(receiver, listener, handler); }
        catch (Throwable t) { throw Linkage.pass(t); }
    }
    private static MethodHandle bootstrapHandle() {
        // Cell 1 resolves the static InvokeDynamicSupport.bootstrap of type (Lookup, String,
        // MethodType, MethodHandle) -> CallSite, which both the constructor site and the onChange
        // site use.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try { linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); }
            catch (ReflectiveOperationException e) { linked = Linkage.keep(1, null, Linkage.failure(e)); }
            catch (LinkageError e) { linked = Linkage.keep(1, null, e); }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType bootstrapType() { return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class }); }
    private static MethodType constructorSiteType() { return MethodType.methodType(void.class, new Class[] { RotationPolicy$RotationPolicyListener$1.class, RotationPolicy.RotationPolicyListener.class, Handler.class }); }
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            // Cell 2: findSpecial with this class as the special caller binds the private body
            // without virtual dispatch and adds the receiver as a leading parameter, giving
            // (receiver, listener, Handler) -> void, which equals constructorSiteType.
            try { linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(RotationPolicy$RotationPolicyListener$1.class, "$$robo$$com_android_internal_view_RotationPolicy_RotationPolicyListener_1$__constructor__", constructorHandleType(), RotationPolicy$RotationPolicyListener$1.class ), null); }
            catch (ReflectiveOperationException e) { linked = Linkage.keep(2, null, Linkage.failure(e)); }
            catch (LinkageError e) { linked = Linkage.keep(2, null, e); }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType constructorHandleType() { return MethodType.methodType(void.class, new Class[] { RotationPolicy.RotationPolicyListener.class, Handler.class }); }
    private static void onChangeSite(RotationPolicy$RotationPolicyListener$1 receiver,
            boolean selfChange, Uri uri) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            // Cell 3 is built like the constructor site but named "onChange", with the site type
            // (receiver, boolean, Uri) -> void.
            try { linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onChange", onChangeSiteType(), onChangeHandle()), null); }
            catch (LinkageError e) { linked = Linkage.keep(3, null, e); }
        }
        try { ((CallSite) linked.get()).getTarget().invokeExact(receiver, selfChange, uri); }
        catch (Throwable t) { throw Linkage.pass(t); }
    }
    private static MethodType onChangeSiteType() { return MethodType.methodType(void.class, new Class[] { RotationPolicy$RotationPolicyListener$1.class, boolean.class, Uri.class }); }
    private static MethodHandle onChangeHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            // Cell 4 binds the private final onChange body, and the receiver becomes its first
            // parameter, as with the constructor handle.
            try { linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(RotationPolicy$RotationPolicyListener$1.class, "$$robo$$com_android_internal_view_RotationPolicy_RotationPolicyListener_1$onChange", onChangeHandleType(), RotationPolicy$RotationPolicyListener$1.class ), null); }
            catch (ReflectiveOperationException e) { linked = Linkage.keep(4, null, Linkage.failure(e)); }
            catch (LinkageError e) { linked = Linkage.keep(4, null, e); }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType onChangeHandleType() { return MethodType.methodType(void.class, new Class[] { boolean.class, Uri.class }); }
    private static Object initializingSite(RotationPolicy$RotationPolicyListener$1 receiver) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            // Cell 5 uses bootstrapInit, whose arguments are only (Lookup, "initializing", type)
            // with no target handle; the returned site yields the Object kept as __robo_data__.
            try { linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()), null); }
            catch (LinkageError e) { linked = Linkage.keep(5, null, e); }
        }
        try { return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver); }
        catch (Throwable t) { throw Linkage.pass(t); }
    }
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try { linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null); }
            catch (ReflectiveOperationException e) { linked = Linkage.keep(6, null, Linkage.failure(e)); }
            catch (LinkageError e) { linked = Linkage.keep(6, null, e); }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType initBootstrapType() { return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class }); }
    private static MethodType initializingSiteType() { return MethodType.methodType(Object.class, new Class[] { RotationPolicy$RotationPolicyListener$1.class }); }

    // Caches each resolved call site or handle (or the error from resolving it) in its own cell.
    private static final class Linkage {
        /**
         * Seven static cells shared by all instances: 0 constructor site, 1 bootstrap, 2
         * constructor handle, 3 onChange site, 4 onChange handle, 5 init site, 6 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet from null lets only the first Linkage into a cell; returning cells.get(n)
         * instead of the new object makes a thread that lost a race use the winner's value or
         * error.
         */
        static Linkage keep(int n, Object value, LinkageError error) { cells.compareAndSet(n, null, new Linkage(value, error)); return cells.get(n); }
        Object get() { if (error != null) { throw error; } return value; }
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); }
                // Checks that the bootstrap takes at least two parameters with a Lookup first,
                // invokes it, and casts the result to the class passed at arguments[2]; any
                // non-Error failure is wrapped in BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) { throw e; } catch (Throwable e) { throw new BootstrapMethodError(e); }
        }
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Arguments run (lookup, name, type[, target]), so arguments[2] is the expected
                // MethodType.
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) { throw new ClassCastException(); }
                // Both the ClassCastException and the WrongMethodTypeException thrown here are
                // wrapped into BootstrapMethodError by the catch below, because neither is an
                // Error.
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) { throw new WrongMethodTypeException(); }
                return result;
            } catch (Error e) { throw e; } catch (Throwable e) { throw new BootstrapMethodError(e); }
        }
        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as it is; otherwise, for example,
            // NoSuchMethodException becomes NoSuchMethodError, and any type not listed becomes
            // IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) { return (LinkageError) e.getCause(); }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) { error = new IllegalAccessError(e.getMessage()); }
            if (e instanceof NoSuchMethodException) { error = new NoSuchMethodError ( e.getMessage()) ; }
            if (e instanceof NoSuchFieldException) { error = new NoSuchFieldError ( e.getMessage()) ; }
            // The cause becomes e's own cause when it has one, otherwise e itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
    /**
     * Written once by $$robo$init and read by $$robo$getData.
     */
    public Object __robo_data__;
    /**
     * Set by the constructor body and read by the onChange body.
     */
    RotationPolicy.RotationPolicyListener listener;
    /**
     * The handler is not kept here; super(handler) has already passed it to ContentObserver.
     */
    private void $$robo$$com_android_internal_view_RotationPolicy_RotationPolicyListener_1$__constructor__(RotationPolicy.RotationPolicyListener listener, Handler handler) {
        RotationPolicy$RotationPolicyListener$1.this.listener = listener;
    }
    private final void $$robo$$com_android_internal_view_RotationPolicy_RotationPolicyListener_1$onChange(boolean selfChange, Uri uri) {
        // selfChange and uri are ignored; the listener receives only the notification.
        listener.onChange();
    }
    private void __constructor__(RotationPolicy.RotationPolicyListener listener, Handler handler) {
        $$robo$$com_android_internal_view_RotationPolicy_RotationPolicyListener_1$__constructor__(listener, handler);
    }
    public RotationPolicy$RotationPolicyListener$1(RotationPolicy.RotationPolicyListener listener, Handler handler) {
        // super must come first in Java; the init site then runs before constructorSite, so
        // __robo_data__ exists when the constructor target runs.
        super(handler);
        $$robo$init();

        constructorSite(this, listener, handler);
    }
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        onChangeSite(this, selfChange, uri);
    }
    public RotationPolicy$RotationPolicyListener$1() {
        // Passes a null handler and runs only $$robo$init, so listener stays null.
        super(null);
        $$robo$init();
    }
    protected void $$robo$init() {
        // The null check makes repeated calls do nothing once a value is stored; if the site
        // returns null, the next call asks it again.
        if (__robo_data__ == null) {
            __robo_data__ = initializingSite(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }
}
