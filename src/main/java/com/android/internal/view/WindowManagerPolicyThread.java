/*
 * Holds one Thread and Looper pair in static fields: set stores both, and getThread and getLooper
 * return the last stored values, or null before any set. Every public method and the constructor
 * call a static site method instead of running its body directly. On first use that method builds
 * a Robolectric CallSite through InvokeDynamicSupport and stores it in a Linkage cell; static
 * members use bootstrapStatic, while the constructor and initialization use bootstrap and
 * bootstrapInit. Each later call invokes the cached site's target, which may run the private
 * $$robo$$ body. A failed lookup is kept as an error and thrown again on every later call to that
 * site.
 */
package com.android.internal.view;

import android.os.Looper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class WindowManagerPolicyThread implements ShadowedObject {
    private static void constructorSite(WindowManagerPolicyThread receiver) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            // Cell 0: the constructor site with type (receiver) -> void, bootstrapped with the
            // handle of the empty private body.
            try { linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()), null); }
            catch (LinkageError e) { linked = Linkage.keep(0, null, e); }
        }
        // The target's type was checked by site to equal constructorSiteType, which invokeExact
        // requires; pass rethrows whatever the target throws, without wrapping it.
        try { ((CallSite) linked.get()).getTarget().invokeExact(receiver); }
        catch (Throwable t) { throw Linkage.pass(t); }
    }
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            // Cell 1 holds InvokeDynamicSupport.bootstrap, which only the constructor site uses in
            // this class.
            try { linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); }
            catch (ReflectiveOperationException e) { linked = Linkage.keep(1, null, Linkage.failure(e)); }
            catch (LinkageError e) { linked = Linkage.keep(1, null, e); }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType bootstrapType() { return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class }); }
    private static MethodType constructorSiteType() { return MethodType.methodType(void.class, new Class[] { WindowManagerPolicyThread.class }); }
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            // Cell 2: findSpecial adds the receiver to the empty parameter list, giving
            // (WindowManagerPolicyThread) -> void, which matches constructorSiteType.
            try { linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(WindowManagerPolicyThread.class, "$$robo$$com_android_internal_view_WindowManagerPolicyThread$__constructor__", constructorHandleType(), WindowManagerPolicyThread.class ), null); }
            catch (ReflectiveOperationException e) { linked = Linkage.keep(2, null, Linkage.failure(e)); }
            catch (LinkageError e) { linked = Linkage.keep(2, null, e); }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType constructorHandleType() { return MethodType.methodType(void.class, new Class[] { }); }
    private static void setSite(Thread thread, Looper looper) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            // A static method has no receiver, so the bootstrapStatic bootstrap is used, and the
            // site type (Thread, Looper) -> void is the same MethodType as the target's.
            try { linked = Linkage.keep(3, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "set", setType(), setHandle()), null); }
            catch (LinkageError e) { linked = Linkage.keep(3, null, e); }
        }
        try { ((CallSite) linked.get()).getTarget().invokeExact(thread, looper); }
        catch (Throwable t) { throw Linkage.pass(t); }
    }
    private static MethodHandle bootstrapStaticHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            // Cell 4 has the same signature as bootstrap, so it reuses bootstrapType; the set,
            // getThread and getLooper sites share it.
            try { linked = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapStatic", bootstrapType()), null); }
            catch (ReflectiveOperationException e) { linked = Linkage.keep(4, null, Linkage.failure(e)); }
            catch (LinkageError e) { linked = Linkage.keep(4, null, e); }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType setType() { return MethodType.methodType(void.class, new Class[] { Thread.class, Looper.class }); }
    private static MethodHandle setHandle() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            // Cell 5: findStatic resolves the private static set body with setType, so the target
            // type equals the site type that site checks.
            try { linked = Linkage.keep(5, MethodHandles.lookup().findStatic(WindowManagerPolicyThread.class, "$$robo$$com_android_internal_view_WindowManagerPolicyThread$set", setType() ), null); }
            catch (ReflectiveOperationException e) { linked = Linkage.keep(5, null, Linkage.failure(e)); }
            catch (LinkageError e) { linked = Linkage.keep(5, null, e); }
        }
        return (MethodHandle) linked.get();
    }
    private static Thread getThreadSite() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            // Cells 6 and 7 do the same for getThread, with the type () -> Thread.
            try { linked = Linkage.keep(6, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "getThread", getThreadType(), getThreadHandle()), null); }
            catch (LinkageError e) { linked = Linkage.keep(6, null, e); }
        }
        // The cast to Thread makes the call's return type match the site type exactly, which
        // invokeExact requires.
        try { return (Thread) ((CallSite) linked.get()).getTarget().invokeExact(); }
        catch (Throwable t) { throw Linkage.pass(t); }
    }
    private static MethodType getThreadType() { return MethodType.methodType(Thread.class, new Class[] { }); }
    private static MethodHandle getThreadHandle() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try { linked = Linkage.keep(7, MethodHandles.lookup().findStatic(WindowManagerPolicyThread.class, "$$robo$$com_android_internal_view_WindowManagerPolicyThread$getThread", getThreadType() ), null); }
            catch (ReflectiveOperationException e) { linked = Linkage.keep(7, null, Linkage.failure(e)); }
            catch (LinkageError e) { linked = Linkage.keep(7, null, e); }
        }
        return (MethodHandle) linked.get();
    }
    private static Looper getLooperSite() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            // Cells 8 and 9 repeat this for getLooper, with the type () -> Looper.
            try { linked = Linkage.keep(8, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "getLooper", getLooperType(), getLooperHandle()), null); }
            catch (LinkageError e) { linked = Linkage.keep(8, null, e); }
        }
        try { return (Looper) ((CallSite) linked.get()).getTarget().invokeExact(); }
        catch (Throwable t) { throw Linkage.pass(t); }
    }
    private static MethodType getLooperType() { return MethodType.methodType(Looper.class, new Class[] { }); }
    private static MethodHandle getLooperHandle() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try { linked = Linkage.keep(9, MethodHandles.lookup().findStatic(WindowManagerPolicyThread.class, "$$robo$$com_android_internal_view_WindowManagerPolicyThread$getLooper", getLooperType() ), null); }
            catch (ReflectiveOperationException e) { linked = Linkage.keep(9, null, Linkage.failure(e)); }
            catch (LinkageError e) { linked = Linkage.keep(9, null, e); }
        }
        return (MethodHandle) linked.get();
    }
    private static Object initializingSite(WindowManagerPolicyThread receiver) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            // Cell 10: the initializing site, bootstrapped by bootstrapInit from cell 11 without a
            // target handle; it returns the Object stored as __robo_data__.
            try { linked = Linkage.keep(10, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()), null); }
            catch (LinkageError e) { linked = Linkage.keep(10, null, e); }
        }
        try { return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver); }
        catch (Throwable t) { throw Linkage.pass(t); }
    }
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try { linked = Linkage.keep(11, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null); }
            catch (ReflectiveOperationException e) { linked = Linkage.keep(11, null, Linkage.failure(e)); }
            catch (LinkageError e) { linked = Linkage.keep(11, null, e); }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType initBootstrapType() { return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class }); }
    private static MethodType initializingSiteType() { return MethodType.methodType(Object.class, new Class[] { WindowManagerPolicyThread.class }); }

    // Caches each resolved call site or handle (or the error from resolving it) in its own cell.
    private static final class Linkage {
        /**
         * Twelve static cells: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 to 5 set
         * (site, bootstrapStatic, handle), 6 and 7 getThread, 8 and 9 getLooper, 10 init site, 11
         * init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(12);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * Only the first compareAndSet from null succeeds; every caller then reads the stored
         * cell, so racing threads all share one result.
         */
        static Linkage keep(int n, Object value, LinkageError error) { cells.compareAndSet(n, null, new Linkage(value, error)); return cells.get(n); }
        /**
         * A cached error is thrown on each call, so a link that failed once keeps failing the same
         * way.
         */
        Object get() { if (error != null) { throw error; } return value; }
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Needs at least two bootstrap parameters with a Lookup first; the result is cast
                // to the class given at arguments[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) { throw e; } catch (Throwable e) { throw new BootstrapMethodError(e); }
        }
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[2] is the site's MethodType, which the target type must equal.
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) { throw new ClassCastException(); }
                // These exceptions are not Errors, so the catch wraps them in
                // BootstrapMethodError.
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) { throw new WrongMethodTypeException(); }
                return result;
            } catch (Error e) { throw e; } catch (Throwable e) { throw new BootstrapMethodError(e); }
        }
        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is; otherwise access, missing-method and
            // missing-field failures map to their Error counterparts, and any other failure
            // becomes IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) { return (LinkageError) e.getCause(); }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) { error = new IllegalAccessError(e.getMessage()); }
            if (e instanceof NoSuchMethodException) { error = new NoSuchMethodError ( e.getMessage()) ; }
            if (e instanceof NoSuchFieldException) { error = new NoSuchFieldError ( e.getMessage()) ; }
            // Attaches e's cause, or e itself when it has no cause, so the stack trace of the
            // lookup failure is kept.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
    /**
     * Set once per instance by $$robo$init.
     */
    public Object __robo_data__;
    /**
     * Static, so the pair belongs to the class rather than to any instance, and set writes both
     * fields together.
     */
    static Thread mThread;
    static Looper mLooper;
    private void $$robo$$com_android_internal_view_WindowManagerPolicyThread$__constructor__() {
    }
    private static final void $$robo$$com_android_internal_view_WindowManagerPolicyThread$set(Thread thread, Looper looper) {
        // Both fields are overwritten even when the arguments are null.
        mThread = thread;
        mLooper = looper;
    }
    private static final Thread $$robo$$com_android_internal_view_WindowManagerPolicyThread$getThread() {
        // Returns null until set has been called.
        return mThread;
    }
    private static final Looper $$robo$$com_android_internal_view_WindowManagerPolicyThread$getLooper() {
        return mLooper;
    }
    private void __constructor__() {
        $$robo$$com_android_internal_view_WindowManagerPolicyThread$__constructor__();
    }
    public WindowManagerPolicyThread() {
        // The implicit Object constructor runs first, then the init site, then the constructor
        // site, whose body does nothing.
        $$robo$init();

        constructorSite(this);
    }
    public static void set(Thread thread, Looper looper) {
        // A static entry point with no receiver, so it skips $$robo$init and forwards straight to
        // the cached set site.
        setSite(thread, looper);
    }
    public static Thread getThread() {
        return getThreadSite();
    }
    public static Looper getLooper() {
        return getLooperSite();
    }
    protected void $$robo$init() {
        // Guards against replacing data already stored; a null result from the site means it is
        // asked again next time.
        if (__robo_data__ == null) {
            __robo_data__ = initializingSite(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }
}
