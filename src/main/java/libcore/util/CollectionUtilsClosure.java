package libcore.util;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class CollectionUtilsClosure implements Iterable, ShadowedObject {
    public Object __robo_data__;
    Iterable iterable;
    /**
     * When true, iterators remove cleared references from the source while iterating.
     */
    boolean trim;

    private void $$robo$$libcore_util_CollectionUtils_1$__constructor__(Iterable iterable, boolean trim) {
        this.iterable = iterable;
        this.trim = trim;
    }

    private final Iterator $$robo$$libcore_util_CollectionUtils_1$iterator() {
        // Each call returns a new independent iterator over the same source.
        return new CollectionUtils$1$1(this);
    }

    private void __constructor__(Iterable iterable, boolean trim) {
        $$robo$$libcore_util_CollectionUtils_1$__constructor__(iterable, trim);
    }

    public CollectionUtilsClosure(Iterable iterable, boolean trim) {
        // Per-instance data must exist before the constructor call site runs.
        $$robo$init();
        callConstructor(this, iterable, trim);
    }

    @Override
    public Iterator iterator() {
        return callIterator(this);
    }

    /**
     * Leaves iterable null; iterator() then fails with NullPointerException when the returned
     * iterator's constructor runs.
     */
    public CollectionUtilsClosure() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Set only once, even if several constructor paths call this.
        if (__robo_data__ == null) {
            __robo_data__ = callInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void callConstructor(CollectionUtilsClosure receiver, Iterable iterable, boolean trim) {
        // Cell 0 holds the constructor call site; the first successful link or failure is cached
        // for good.
        linkage$ linked = linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = linkage$.keep(0,
                        linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
                        constructorHandle()),
                        null);
            } catch (LinkageError error) {
                // A failed link is stored so later calls throw the same error.
                linked = linkage$.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, iterable, trim);
        } catch (Throwable thrown) {
            // Passes through any throwable, checked ones included, without wrapping.
            throw linkage$.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        linkage$ linked = linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap",
                        bootstrapMethodType()), null);
            } catch (ReflectiveOperationException error) {
                linked = linkage$.keep(1, null, linkage$.failure(error));
            } catch (LinkageError error) {
                linked = linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapMethodType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        // The type includes the receiver first, matching the arguments given to invokeExact.
        Class<?>[] parameters = {CollectionUtilsClosure.class, Iterable.class, boolean.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        linkage$ linked = linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(CollectionUtilsClosure.class,
                        "$$robo$$libcore_util_CollectionUtils_1$__constructor__", innerConstructorType(),
                        CollectionUtilsClosure.class), null);
            } catch (ReflectiveOperationException error) {
                linked = linkage$.keep(2, null, linkage$.failure(error));
            } catch (LinkageError error) {
                linked = linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType innerConstructorType() {
        Class<?>[] parameters = {Iterable.class, boolean.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static Iterator callIterator(CollectionUtilsClosure receiver) {
        linkage$ linked = linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = linkage$.keep(3,
                        linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "iterator", iteratorMethodType(),
                        iteratorHandle()), null);
            } catch (LinkageError error) {
                linked = linkage$.keep(3, null, error);
            }
        }
        try {
            // The cast must match the call site type exactly, because invokeExact needs the return
            // type to match.
            return (Iterator) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw linkage$.pass(thrown);
        }
    }

    private static MethodType iteratorMethodType() {
        Class<?>[] parameters = {CollectionUtilsClosure.class};
        return MethodType.methodType(Iterator.class, parameters);
    }

    private static MethodHandle iteratorHandle() {
        linkage$ linked = linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(CollectionUtilsClosure.class, "$$robo$$libcore_util_CollectionUtils_1$iterator",
                        iteratorNoArgMethodType(), CollectionUtilsClosure.class), null);
            } catch (ReflectiveOperationException error) {
                linked = linkage$.keep(4, null, linkage$.failure(error));
            } catch (LinkageError error) {
                linked = linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType iteratorNoArgMethodType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(Iterator.class, parameters);
    }

    private static Object callInitializing(CollectionUtilsClosure receiver) {
        linkage$ linked = linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = linkage$.keep(5,
                        linkage$.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", objectMethodType()),
                        null);
            } catch (LinkageError error) {
                linked = linkage$.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw linkage$.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        linkage$ linked = linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = linkage$.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        initBootstrapMethodType()), null);
            } catch (ReflectiveOperationException error) {
                linked = linkage$.keep(6, null, linkage$.failure(error));
            } catch (LinkageError error) {
                linked = linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapMethodType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType objectMethodType() {
        Class<?>[] parameters = {CollectionUtilsClosure.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle, or the error from linking it.
    private static final class linkage$ {
        /**
         * Cells are indexed 0 to 6 by the call sites and handles above; adding one needs a larger
         * array.
         */
        static final AtomicReferenceArray<linkage$> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static linkage$ keep(int cell, Object value, LinkageError error) {
            // On a race the first stored entry wins, and every caller gets that entry back.
            cells.compareAndSet(cell, null, new linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target type must equal the requested type before the site is cached.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // An existing LinkageError cause is reused rather than wrapped.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Unchecked cast rethrows without a throws clause; the declared return only serves
            // "throw pass(...)".
            throw (T) thrown;
        }
    }
}
