/*
 * Sends text to android.util.Log at a fixed priority and tag, as a LoggingPrintStream whose log
 * override passes the line it gets to Log.println. The two-argument constructor and log reach
 * their private $$robo$$ bodies only through call sites that static helpers link lazily via
 * InvokeDynamicSupport, invoking each target with invokeExact. Linkage$ keeps each resolved
 * handle, call site or linkage error in one slot of a static atomic array and reuses it on later
 * calls. Both constructors first run $$robo$init, so __robo_data__ is filled before any body runs.
 */
package com.android.internal.os;

import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Linkage$.cells slots used here: 0 constructor site, 1 bootstrap handle, 2 constructor body
 * handle, 3 log site, 4 log body handle, 5 initializing site, 6 bootstrapInit handle.
 */
public class AndroidPrintStream extends LoggingPrintStream implements ShadowedObject {
    public Object __robo_data__;
    /**
     * priority and tag are written only by the two-argument constructor's body; the no-argument
     * constructor leaves them at 0 and null.
     */
    private int priority;
    private String tag;

    /**
     * A null tag throws NullPointerException with the message "tag" before either field is
     * written. priority is not checked, so any int goes on to Log.println.
     */
    private void $$robo$$com_android_internal_os_AndroidPrintStream$__constructor__(int priority, String tag) {
        if (tag == null) {
            throw new NullPointerException("tag");
        }
        this.priority = priority;
        this.tag = tag;
    }

    /**
     * Reached through slot 3's site. It uses the fields set at construction, so on an instance
     * built with no arguments it passes a null tag.
     */
    private final void $$robo$$com_android_internal_os_AndroidPrintStream$log(String line) {
        Log.println(this.priority, this.tag, line);
    }

    private void __constructor__(int priority, String tag) {
        $$robo$$com_android_internal_os_AndroidPrintStream$__constructor__(priority, tag);
    }

    /**
     * $$robo$init runs first, so __robo_data__ exists before the constructor body runs through
     * slot 0.
     */
    public AndroidPrintStream(int priority, String tag) {
        $$robo$init();
        constructorSite(this, priority, tag);
    }

    @Override
    protected void log(String line) {
        logSite(this, line);
    }

    /**
     * Skips the constructor site entirely, so the tag check never runs and both fields keep their
     * defaults.
     */
    public AndroidPrintStream() {
        $$robo$init();
    }

    /**
     * Writes __robo_data__ only while it is null, so a later call keeps the first result.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initializingSite(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Links slot 0 once, caching either the site or the LinkageError that linking threw. priority
     * is passed as a primitive int so the call matches Integer.TYPE in constructorSiteType.
     */
    private static void constructorSite(AndroidPrintStream androidPrintStream, int priority, String tag) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(androidPrintStream, priority, tag);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * (AndroidPrintStream, int, String)void, which is constructorHandleType with the receiver that
     * findSpecial prepends.
     */
    private static MethodType constructorSiteType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = AndroidPrintStream.class;
        parameters[1] = Integer.TYPE;
        parameters[2] = String.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * findSpecial with AndroidPrintStream as the special caller reaches the private body without
     * virtual dispatch; the handle is cached in slot 2.
     */
    private static MethodHandle constructorHandle() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(AndroidPrintStream.class, "$$robo$$com_android_internal_os_AndroidPrintStream$__constructor__", constructorHandleType(), AndroidPrintStream.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorHandleType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = String.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Links slot 3 with the body handle from slot 4. A LinkageError from either lookup is cached
     * and rethrown on every later log call, and exceptions from Log.println leave unchanged
     * through Linkage$.pass.
     */
    private static void logSite(AndroidPrintStream androidPrintStream, String line) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "log", logSiteType(), logHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(androidPrintStream, line);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * (AndroidPrintStream, String)void, which is the log handle's (String)void with the receiver
     * prepended; Linkage$.site rejects a target of any other type.
     */
    private static MethodType logSiteType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = AndroidPrintStream.class;
        parameters[1] = String.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle logHandle() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(AndroidPrintStream.class, "$$robo$$com_android_internal_os_AndroidPrintStream$log", logHandleType(), AndroidPrintStream.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType logHandleType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = String.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Built in slot 5 from bootstrapInit with no body handle. The (Object) cast below keeps the
     * invokeExact return type equal to Object, as in initializingSiteType.
     */
    private static Object initializingSite(AndroidPrintStream androidPrintStream) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(androidPrintStream);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 6. bootstrapInit takes only a lookup, a name and a type, while bootstrap also takes a
     * body handle.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingSiteType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = AndroidPrintStream.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Each slot holds one value or one LinkageError, and a filled slot is never replaced. This
     * class has its own array, so its slot numbers are its own.
     */
    private static final class Linkage$ {
        /**
         * Seven slots, indices 0 to 6.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        final LinkageError error;
        final Object value;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first entry stored for a slot survives; a thread that loses the compareAndSet
         * drops its own entry and returns the other thread's.
         */
        static Linkage$ keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error == null) {
                return this.value;
            }
            throw this.error;
        }

        /**
         * info[2] is always the site type, so a CallSite whose target has any other type fails
         * with WrongMethodTypeException. That and any other non-Error throwable come out as
         * BootstrapMethodError.
         */
        static Object site(MethodHandle mh, Object... info) {
            try {
                Object result = mh.invokeWithArguments(info);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(info[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a Lookup first parameter and at least two parameters, then converts the
         * bootstrap's result to the class in info[2] through an identity handle. Failures other
         * than Errors are wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle mh, Object... info) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) info[2]).invoke(mh.invokeWithArguments(info));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns a LinkageError cause directly. Otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError to match the exception, or
         * IncompatibleClassChangeError for any other kind; an IllegalAccessException, for
         * instance, becomes an IllegalAccessError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError x = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                x = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                x = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                x = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the exception's own cause when it has one, so the root failure shows in
            // stack traces instead of the reflective wrapper.
            x.initCause(e.getCause() != null ? e.getCause() : e);
            return x;
        }

        // Rethrows any throwable without declaring it as checked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Returning RuntimeException lets callers write throw pass(thrown); the erased cast
            // rethrows the original throwable untouched.
            throw (T) thrown;
        }
    }
}
