/*
 * Holds the byte widths of Java's primitive types as public static ints. Its no-argument
 * constructor is routed through call sites that Robolectric's InvokeDynamicSupport links at
 * runtime. Constructing an instance first fills __robo_data__ from an "initializing" call site,
 * then passes the instance to a "__constructor__" call site. That site's bootstrap also receives a
 * handle to the private empty constructor body. Each lookup result or linkage failure is cached in
 * one slot of the shared Linkage array, so later calls reuse the same object or rethrow the same
 * error.
 */
package libcore.io;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric "
    + "shadow for it.")
public class SizeOf implements ShadowedObject {
    /**
     * Set at most once per instance by $$robo$init and returned unchanged by $$robo$getData.
     */
    public Object __robo_data__;

    /**
     * Widths in bytes: char and short are 2, int and float are 4, long and double are 8.
     */
    public static int CHAR = 2;
    public static int DOUBLE = 8;
    public static int FLOAT = 4;
    public static int INT = 4;
    public static int LONG = 8;
    public static int SHORT = 2;

    /**
     * Reached only through the findSpecial handle built in constructorHandle, which is handed to
     * the constructor bootstrap as its extra argument.
     */
    private void $$robo$$libcore_io_SizeOf$__constructor__() {
    }

    private void __constructor__() { $$robo$$libcore_io_SizeOf$__constructor__(); }

    /**
     * The data field is filled before the constructor call site runs, so that site's target is
     * invoked on an instance whose __robo_data__ is already set.
     */
    public SizeOf() { $$robo$init(); callConstructor(this); }

    protected void $$robo$init() {
        // The null check makes repeated calls keep the first value rather than relinking.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initializingSite(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static  void callConstructor(SizeOf instance) {
        Linkage linked;
        // Slot 0 caches the linked constructor CallSite, or the LinkageError from the first failed
        // attempt.
        Linkage cached = Linkage.cells.get(0);
        linked = cached;
        if (cached == null) {
            try {
                // If bootstrapHandle itself failed, its cached LinkageError surfaces here, is
                // caught below, and is stored in slot 0 as well.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            // Checked throwables from the target escape unwrapped, because pass only casts them.
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static  MethodHandle bootstrapHandle() {
        Linkage linked;
        Linkage cached = Linkage.cells.get(1);
        linked = cached;
        if (cached == null) {
            try {
                // Slot 1 holds the handle to InvokeDynamicSupport.bootstrap.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static  MethodType bootstrapType() {
        Class<?>[] parameters = new Class[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        // The shape is (Lookup, String, MethodType, MethodHandle) returning CallSite; the fourth
        // parameter carries constructorHandle.
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static  MethodType constructorType() { return MethodType.methodType(Void.TYPE, new Class[]{SizeOf.class}); }

    private static  MethodHandle constructorHandle() {
        Linkage linked;
        Linkage cached = Linkage.cells.get(2);
        linked = cached;
        if (cached == null) {
            try {
                // A findSpecial call with SizeOf as the caller gives a non-virtual handle to the
                // private method, and the receiver becomes a leading parameter. The handle's type
                // is therefore (SizeOf)void, matching constructorType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(SizeOf.class, "$$robo$$libcore_io_SizeOf$__constructor__", noArgVoidType(), SizeOf.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static  MethodType noArgVoidType() { return MethodType.methodType(Void.TYPE, new Class[0]); }

    /**
     * Slot 3 caches the "initializing" site, whose Object result becomes the instance's
     * __robo_data__.
     */
    private static  Object initializingSite(SizeOf instance) {
        Linkage linked;
        Linkage cached = Linkage.cells.get(3);
        linked = cached;
        if (cached == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static  MethodHandle bootstrapInitHandle() {
        Linkage linked;
        Linkage cached = Linkage.cells.get(4);
        linked = cached;
        if (cached == null) {
            try {
                // Slot 4 holds the handle to bootstrapInit, which takes no extra handle argument.
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static  MethodType bootstrapInitType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static  MethodType initializingType() { return MethodType.methodType(Object.class, new Class[]{SizeOf.class}); }

    private static final class Linkage {
        /**
         * Slots 0 to 4 hold the constructor site, bootstrap, constructor body handle, initializing
         * site and bootstrapInit.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(5);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // First writer wins. If two threads race on slot 2, both get back whichever Linkage
            // landed first, and a later success never replaces a stored error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the same stored error on every call, so a failed link fails identically each
         * time.
         */
        Object get() {
            if (this.error == null) {
                return this.value;
            }
            throw this.error;
        }

        /**
         * args[2] is always the requested MethodType. For the constructor, args are lookup,
         * "__constructor__", (SizeOf)void and the handle, and the returned site's target must have
         * exactly type (SizeOf)void.
         */
        static Object site(MethodHandle mh, Object... args) {
            try {
                Object result = mh.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) result).getTarget().type().equals(args[2])) {
                    return result;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle mh, Object... args) {
            try {
                // A constant bootstrap must take at least two parameters with a Lookup first, and
                // args[2] must be a Class, because identity on that class casts the result.
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(mh.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned directly, unwrapped.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the original exception when that exception has no cause.
            // For example, a bare NoSuchMethodException becomes a NoSuchMethodError caused by
            // itself.
            linkageError.initCause(e.getCause() == null ? e : e.getCause());
            return linkageError;
        }

        /** Rethrows any throwable without the compiler requiring it to be declared. */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The cast to T is erased, so any throwable leaves unchanged. The RuntimeException
            // return type only lets callers write throw pass(t).
            throw (T) t;
        }
    }
}
