/*
 * Keeps a small in-memory log: each message given to w is sent to Slog as a warning and also
 * appended to a list capped at 20 entries, and dump prints the kept entries to a PrintWriter. No
 * public entry point runs its body directly; each goes through a static invoke helper that links a
 * CallSite from InvokeDynamicSupport.bootstrap once per process and calls that site's target,
 * passing a handle to the matching private $$robo$$ method as the bootstrap's last argument.
 * Linked sites, handles and link failures are cached per index in the nested Linkage cells.
 * Constructors call $$robo$init first, so __robo_data__ is set before any call is dispatched.
 */
package com.android.internal.util;

import android.util.Slog;

import java.io.PrintWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class LocalLog extends Object implements ShadowedObject {

    /**
     * Per-instance object built by initData and handed out by $$robo$getData; $$robo$init sets it
     * only while it is still null, so it is created at most once per instance.
     */
    public Object __robo_data__;

    private String mTag;
    /**
     * Cap on retained messages, set to 20 by the tag constructor and also used there as the list's
     * starting capacity.
     */
    private int mMaxLines;
    /**
     * Retained messages, oldest at index 0; the list itself is the lock that w and dump share, so
     * a dump never sees a half-done eviction.
     */
    private ArrayList<String> mLines;

    private void __constructor__(String tag) {
        this.$$robo$$com_android_internal_util_LocalLog$__constructor__(tag);
    }

    private void $$robo$$com_android_internal_util_LocalLog$__constructor__(String tag) {
        mMaxLines = 20;
        mLines = new ArrayList<>(mMaxLines);
        mTag = tag;
    }

    /**
     * Every message reaches Slog even when it later drops out of the retained window; only the
     * in-memory copy is bounded.
     */
    private final void $$robo$$com_android_internal_util_LocalLog$w(String msg) {
        synchronized (mLines) {
            Slog.w(mTag, msg);
            // With 20 messages stored, the 21st removes index 0, which shifts the rest down and
            // keeps the size at 20; using >= rather than == also trims correctly if the list were
            // ever longer.
            if (mLines.size() >= mMaxLines) {
                mLines.remove(0);
            }
            mLines.add(msg);
        }
    }

    /**
     * Returns false and prints nothing, not even logTag, when no message is kept; otherwise prints
     * the optional header and then every kept message in arrival order, each after the optional
     * prefix, and returns true.
     */
    private final boolean $$robo$$com_android_internal_util_LocalLog$dump(PrintWriter pw,
            String logTag, String prefix) {
        synchronized (mLines) {
            // The size is read under the same lock as the loop, so a concurrent w cannot change
            // the bounds while lines are printed.
            int N = mLines.size();
            if (N <= 0) {
                return false;
            }
            if (logTag != null) {
                pw.println(logTag);
            }
            for (int i = 0; i < N; i++) {
                if (prefix != null) {
                    pw.print(prefix);
                }
                pw.println(mLines.get(i));
            }
        }
        return true;
    }

    /**
     * $$robo$init runs before dispatch so the per-instance data exists before the constructor body
     * runs through its call site.
     */
    public LocalLog(String tag) {
        $$robo$init();
        LocalLog.invokeConstructor(this, tag);
    }

    public void w(String msg) {
        LocalLog.invokeW(this, msg);
    }

    public boolean dump(PrintWriter writer, String logTag, String prefix) {
        return LocalLog.invokeDump(this, writer, logTag, prefix);
    }

    public LocalLog() {
        // Only sets up the instrumentation data; the log fields stay unset.
        $$robo$init();
    }

    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initData(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 0 holds the linked constructor site; after the first call only the cell read and target
     * invocation run.
     */
    private static void invokeConstructor(LocalLog o, String tag) {
        final int idx = 0;
        Linkage site = Linkage.cells.get(idx);
        if (site == null) {
            try {
                // Bootstrap arguments are the lookup, the name, the site type and the body handle;
                // Linkage.site rejects the result unless its target type equals constructorType.
                site = Linkage.keep(idx,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                            constructorType(), constructorHandle()),
                    null/*no error*/);
            } catch (LinkageError e) {
                // The link error is cached, so every later construction rethrows that same
                // LinkageError instead of linking again.
                site = Linkage.keep(idx, null/*no value*/, e);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(o, tag);
        }
        catch (Throwable thr) {
            // Whatever the target throws, checked or not, escapes unchanged; pass never returns,
            // and the throw only satisfies the compiler.
            throw Linkage.<RuntimeException>pass(thr);
        }
    }

    /**
     * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, shared by the constructor, w and
     * dump sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage site = Linkage.cells.get(1);
        if (site == null) {
            try {
                site = Linkage.keep(1,
                    MethodHandles.lookup()
                        .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                    null/*no error*/);
            } catch (ReflectiveOperationException e) {
                site = Linkage.keep(1, null/*no value*/, Linkage.failure(e));
            } catch (LinkageError e) {
                site = Linkage.keep(1, null/*no value*/, e);
            }
        }
        return (MethodHandle) site.get();
    }

    /**
     * findStatic needs this exact parameter list (lookup, name, type, handle) returning CallSite,
     * or the lookup fails with NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class);
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, LocalLog.class, String.class);
    }

    /**
     * findSpecial binds the private body non-virtually; the handle gains the receiver as its first
     * parameter, so its type is (LocalLog,String)void, the same as constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage site = Linkage.cells.get(2);
        if (site == null) {
            try {
                site = Linkage.keep(2,
                    MethodHandles.lookup()
                        .findSpecial(LocalLog.class,
                                     "$$robo$$com_android_internal_util_LocalLog$__constructor__",
                                     stringVoidType(),
                                     LocalLog.class),
                    null/*no error*/);
            } catch (ReflectiveOperationException e) {
                site = Linkage.keep(2, null/*no value*/, Linkage.failure(e));
            } catch (LinkageError e) {
                site = Linkage.keep(2, null/*no value*/, e);
            }
        }
        return (MethodHandle) site.get();
    }

    private static MethodType stringVoidType() {
        return MethodType.methodType(void.class, String.class);
    }

    /**
     * Reuses constructorType because w has the same shape, (LocalLog,String)void; cell 3 holds the
     * site and cell 4 the body handle.
     */
    private static void invokeW(LocalLog o, String msg) {
        final int idx = 3;
        Linkage site = Linkage.cells.get(idx);
        if (site == null) {
            try {
                site = Linkage.keep(idx,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", constructorType(), wHandle()),
                    null/*no error*/);
            } catch (LinkageError e) {
                site = Linkage.keep(idx, null/*no value*/, e);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(o, msg);
        }
        catch (Throwable thr) {
            throw Linkage.<RuntimeException>pass(thr);
        }
    }

    private static MethodHandle wHandle() {
        Linkage site = Linkage.cells.get(4);
        if (site == null) {
            try {
                site = Linkage.keep(4,
                    MethodHandles.lookup()
                        .findSpecial(LocalLog.class,
                                     "$$robo$$com_android_internal_util_LocalLog$w",
                                     stringVoidType(),
                                     LocalLog.class),
                    null/*no error*/);
            } catch (ReflectiveOperationException e) {
                site = Linkage.keep(4, null/*no value*/, Linkage.failure(e));
            } catch (LinkageError e) {
                site = Linkage.keep(4, null/*no value*/, e);
            }
        }
        return (MethodHandle) site.get();
    }

    /**
     * The (boolean) cast below makes the invokeExact call type
     * (LocalLog,PrintWriter,String,String)boolean, matching dumpType exactly; any other call type
     * throws WrongMethodTypeException.
     */
    private static boolean invokeDump(LocalLog o, PrintWriter pw, String logTag, String prefix) {
        final int idx = 5;
        Linkage site = Linkage.cells.get(idx);
        if (site == null) {
            try {
                site = Linkage.keep(idx,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "dump", dumpType(), dumpHandle()),
                    null/*no error*/);
            } catch (LinkageError e) {
                site = Linkage.keep(idx, null/*no value*/, e);
            }
        }
        try {
            return (boolean) ((CallSite) site.get()).getTarget().invokeExact(o, pw, logTag, prefix);
        }
        catch (Throwable thr) {
            throw Linkage.<RuntimeException>pass(thr);
        }
    }

    private static MethodType dumpType() {
        return MethodType.methodType(boolean.class, LocalLog.class, PrintWriter.class, String.class, String.class);
    }

    private static MethodHandle dumpHandle() {
        Linkage site = Linkage.cells.get(6);
        if (site == null) {
            try {
                site = Linkage.keep(6,
                    MethodHandles.lookup()
                        .findSpecial(LocalLog.class,
                                     "$$robo$$com_android_internal_util_LocalLog$dump",
                                     dumpSignatureType(),
                                     LocalLog.class),
                    null/*no error*/);
            } catch (ReflectiveOperationException e) {
                site = Linkage.keep(6, null/*no value*/, Linkage.failure(e));
            } catch (LinkageError e) {
                site = Linkage.keep(6, null/*no value*/, e);
            }
        }
        return (MethodHandle) site.get();
    }

    /**
     * Receiver-less form of dumpType; findSpecial prepends LocalLog, turning this into dumpType.
     */
    private static MethodType dumpSignatureType() {
        return MethodType.methodType(boolean.class, PrintWriter.class, String.class, String.class);
    }

    /**
     * Uses bootstrapInit with no body handle, so the site's target alone produces the data object;
     * cell 7 holds the site and cell 8 the bootstrap handle.
     */
    private static Object initData(LocalLog o) {
        final int idx = 7;
        Linkage site = Linkage.cells.get(idx);
        if (site == null) {
            try {
                site = Linkage.keep(idx,
                    Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()),
                    null/*no error*/);
            } catch (LinkageError e) {
                site = Linkage.keep(idx, null/*no value*/, e);
            }
        }
        try {
            return (Object) ((CallSite) site.get()).getTarget().invokeExact(o);
        }
        catch (Throwable thr) {
            throw Linkage.<RuntimeException>pass(thr);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage site = Linkage.cells.get(8);
        if (site == null) {
            try {
                site = Linkage.keep(8,
                    MethodHandles.lookup()
                        .findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                    null/*no error*/);
            } catch (ReflectiveOperationException e) {
                site = Linkage.keep(8, null/*no value*/, Linkage.failure(e));
            } catch (LinkageError e) {
                site = Linkage.keep(8, null/*no value*/, e);
            }
        }
        return (MethodHandle) site.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, LocalLog.class);
    }

    // caches linked call sites and handles, or the error met while linking them
    private static final class Linkage {
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        final Object value;
        final LinkageError error;

        // the cached value, or the cached error rethrown
        Object get() {
            // The error is checked first, so a cell that recorded a failure always throws rather
            // than returning its null value.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Nine cells for indices 0 to 8; each cached item needs its own index, and the array must
         * grow if one is added.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        // cache a value or a failure
        static Linkage keep(int idx, Object value, LinkageError error) {
            Linkage linkage = new Linkage(value, error);
            // only the first write to a cell wins
            cells.compareAndSet(idx, null, linkage);
            // return whichever linkage is now in the cell
            return cells.get(idx);
        }

        /**
         * args[0] is the lookup, args[1] the name and args[2] the expected MethodType, which the
         * target's type must equal.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            Object ret;
            try {
                ret = bootstrap.invokeWithArguments(args);
                if (! (ret instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (! ((CallSite) ret).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
            return ret;
        }

        /**
         * Checks that the bootstrap takes at least two parameters with a Lookup first, invokes it,
         * and converts the result to the class in args[2] through an identity handle, so a value
         * of the wrong class fails with an error.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            Object ret;
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                ret = MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
            return ret;
        }

        // maps a reflective failure to the matching LinkageError
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // Starts from the general error; the checks below replace it for the three specific
            // reflective failures, and any other kind keeps this default.
            LinkageError t = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                t = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                t = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                t = new NoSuchFieldError(e.getMessage());
            }
            // Attaches the underlying cause when present, otherwise the reflective exception
            // itself, so the original failure stays visible in the stack trace.
            t.initCause(e.getCause() == null ? e : e.getCause());
            return t;
        }

        // rethrows any throwable without declaring it
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            // Declared to return RuntimeException only so callers can write throw pass(e); the
            // unchecked cast lets a checked exception leave a method that does not declare it.
            throw (T) e;
        }
    }
}
