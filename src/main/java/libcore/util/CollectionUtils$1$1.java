package libcore.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.ref.Reference;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Iterator over an iterable of Reference objects that yields each referent still reachable and
 * skips cleared ones. Calls route through call sites linked on first use, then reach the private
 * methods that carry the real logic.
 */
public class CollectionUtils$1$1 implements Iterator, ShadowedObject {
    public Object __robo_data__;
    private Iterator delegate;
    private boolean removeIsOkay;
    private Object next;
    CollectionUtilsClosure outer;

    private void $$robo$$libcore_util_CollectionUtils_1_1$__constructor__(CollectionUtilsClosure o) {
        outer = o;
        delegate = outer.iterable.iterator();
    }

    // Advances to the next non-cleared reference, optionally dropping cleared ones.
    private final void $$robo$$libcore_util_CollectionUtils_1_1$computeNext() {
        // A fresh advance ends any pending remove, because the delegate has moved past the element
        // last returned by next.
        removeIsOkay = false;
        // Looping until a non-null referent or the end makes a run of cleared references cost one
        // hasNext call, and a found element stays buffered, so repeated hasNext calls never skip
        // one.
        while (next == null && delegate.hasNext()) {
            // Every element of the iterable must be a Reference, or this cast throws
            // ClassCastException.
            next = ((Reference) delegate.next()).get();
            // With trim set, cleared references are removed from the source while walking it, so
            // the delegate must support remove.
            if (outer.trim && next == null) {
                delegate.remove();
            }
        }
    }

    private final boolean $$robo$$libcore_util_CollectionUtils_1_1$hasNext() {
        // Yielding only non-null referents means the iterator cannot report a null element, and a
        // referent cleared after buffering is still returned, since next holds a strong reference
        // to it.
        computeNext();
        return next != null;
    }

    private final Object $$robo$$libcore_util_CollectionUtils_1_1$next() {
        // NoSuchElementException is the usual Iterator contract for an exhausted iterator;
        // IllegalStateException is thrown here instead, and callers catching the standard type
        // will miss it.
        if (!hasNext()) {
            throw new IllegalStateException();
        }
        Object result = next;
        // Set after hasNext, because hasNext calls computeNext, which resets the flag to false.
        removeIsOkay = true;
        // Clearing the buffer makes the next hasNext pull a fresh element rather than return this
        // one again.
        next = null;
        return result;
    }

    /**
     * Allowed only straight after next. A hasNext between them advances the delegate and clears
     * the flag, since remove would otherwise drop a different element.
     */
    private final void $$robo$$libcore_util_CollectionUtils_1_1$remove() {
        if (!removeIsOkay) {
            throw new IllegalStateException();
        }
        // The flag is not cleared here, so a second remove straight after the first also reaches
        // the delegate, whose own check decides the outcome.
        delegate.remove();
    }

    private void __constructor__(CollectionUtilsClosure o) {
        $$robo$$libcore_util_CollectionUtils_1_1$__constructor__(o);
    }

    public CollectionUtils$1$1(CollectionUtilsClosure o) {
        // Per-instance data is set up before the constructor body runs through its call site.
        $$robo$init();
        callConstructor(this, o);
    }

    /**
     * The framework's own CollectionUtils.dereferenceIterable builds this iterator from its
     * iterable, whose captured source and trim flag are read here.
     */
    public CollectionUtils$1$1(CollectionUtils$1 o) {
        this(new CollectionUtilsClosure(ReflectionHelpers.<Iterable>getField(o, "val$iterable"), ReflectionHelpers.<Boolean>getField(o, "val$trim")));
    }

    private void computeNext() {
        callComputeNext(this);
    }

    @Override
    public boolean hasNext() {
        return callHasNext(this);
    }

    @Override
    public Object next() {
        return callNext(this);
    }

    @Override
    public void remove() {
        callRemove(this);
    }

    /**
     * Builds an instance with only the per-instance data set; delegate and outer stay null, so
     * iteration throws NullPointerException until the real constructor has run.
     */
    public CollectionUtils$1$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Guards against setting up the data twice when more than one constructor path calls this.
        if (__robo_data__ == null) {
            __robo_data__ = callInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void callConstructor(CollectionUtils$1$1 receiver, CollectionUtilsClosure o) {
        // Cell 0 holds the constructor call site. Each cell is filled once, and later calls reuse
        // what it holds, including a stored error.
        linkage$ linked = linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = linkage$.keep(0,
                        linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
                        constructorHandle()),
                        null);
            } catch (LinkageError error) {
                // A linking failure is cached, so every later call throws the same error instead
                // of retrying.
                linked = linkage$.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, o);
        } catch (Throwable thrown) {
            // Rethrows what the target threw, checked exceptions included, without wrapping.
            throw linkage$.pass(thrown);
        }
    }

    /**
     * Handle to the shared bootstrap method, cached in cell 1 and reused by every call site of
     * this class.
     */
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
        // Bootstrap signature is (Lookup, name, type, target handle) returning a CallSite.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {CollectionUtils$1$1.class, CollectionUtilsClosure.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        linkage$ linked = linkage$.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial binds to this class's own private method without virtual dispatch,
                // so a subclass cannot redirect the call.
                linked = linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(CollectionUtils$1$1.class,
                        "$$robo$$libcore_util_CollectionUtils_1_1$__constructor__", innerConstructorType(),
                        CollectionUtils$1$1.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = linkage$.keep(2, null, linkage$.failure(error));
            } catch (LinkageError error) {
                linked = linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType innerConstructorType() {
        Class<?>[] parameters = {CollectionUtilsClosure.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void callComputeNext(CollectionUtils$1$1 receiver) {
        linkage$ linked = linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = linkage$.keep(3,
                        linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "computeNext", voidMethodType(),
                        computeNextHandle()), null);
            } catch (LinkageError error) {
                linked = linkage$.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw linkage$.pass(thrown);
        }
    }

    private static MethodType voidMethodType() {
        Class<?>[] parameters = {CollectionUtils$1$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle computeNextHandle() {
        linkage$ linked = linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(CollectionUtils$1$1.class, "$$robo$$libcore_util_CollectionUtils_1_1$computeNext",
                        voidNoArgMethodType(), CollectionUtils$1$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = linkage$.keep(4, null, linkage$.failure(error));
            } catch (LinkageError error) {
                linked = linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType voidNoArgMethodType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    private static boolean callHasNext(CollectionUtils$1$1 receiver) {
        linkage$ linked = linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = linkage$.keep(5,
                        linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "hasNext", booleanMethodType(),
                        hasNextHandle()), null);
            } catch (LinkageError error) {
                linked = linkage$.keep(5, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw linkage$.pass(thrown);
        }
    }

    private static MethodType booleanMethodType() {
        Class<?>[] parameters = {CollectionUtils$1$1.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static MethodHandle hasNextHandle() {
        linkage$ linked = linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = linkage$.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(CollectionUtils$1$1.class, "$$robo$$libcore_util_CollectionUtils_1_1$hasNext",
                        booleanNoArgMethodType(), CollectionUtils$1$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = linkage$.keep(6, null, linkage$.failure(error));
            } catch (LinkageError error) {
                linked = linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType booleanNoArgMethodType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static Object callNext(CollectionUtils$1$1 receiver) {
        linkage$ linked = linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = linkage$.keep(7,
                        linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "next", objectMethodType(), nextHandle()),
                        null);
            } catch (LinkageError error) {
                linked = linkage$.keep(7, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw linkage$.pass(thrown);
        }
    }

    private static MethodType objectMethodType() {
        Class<?>[] parameters = {CollectionUtils$1$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodHandle nextHandle() {
        linkage$ linked = linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = linkage$.keep(8,
                        MethodHandles.lookup()
                        .findSpecial(CollectionUtils$1$1.class, "$$robo$$libcore_util_CollectionUtils_1_1$next",
                        objectNoArgMethodType(), CollectionUtils$1$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = linkage$.keep(8, null, linkage$.failure(error));
            } catch (LinkageError error) {
                linked = linkage$.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType objectNoArgMethodType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(Object.class, parameters);
    }

    private static void callRemove(CollectionUtils$1$1 receiver) {
        linkage$ linked = linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = linkage$.keep(9,
                        linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "remove", voidMethodType(),
                        removeHandle()), null);
            } catch (LinkageError error) {
                linked = linkage$.keep(9, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw linkage$.pass(thrown);
        }
    }

    private static MethodHandle removeHandle() {
        linkage$ linked = linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = linkage$.keep(10,
                        MethodHandles.lookup()
                        .findSpecial(CollectionUtils$1$1.class, "$$robo$$libcore_util_CollectionUtils_1_1$remove",
                        voidNoArgMethodType(), CollectionUtils$1$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = linkage$.keep(10, null, linkage$.failure(error));
            } catch (LinkageError error) {
                linked = linkage$.keep(10, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static Object callInitializing(CollectionUtils$1$1 receiver) {
        linkage$ linked = linkage$.cells.get(11);
        if (linked == null) {
            try {
                // Uses the init bootstrap, whose signature has no target handle.
                linked = linkage$.keep(11,
                        linkage$.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", objectMethodType()),
                        null);
            } catch (LinkageError error) {
                linked = linkage$.keep(11, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw linkage$.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        linkage$ linked = linkage$.cells.get(12);
        if (linked == null) {
            try {
                linked = linkage$.keep(12,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        initBootstrapMethodType()), null);
            } catch (ReflectiveOperationException error) {
                linked = linkage$.keep(12, null, linkage$.failure(error));
            } catch (LinkageError error) {
                linked = linkage$.keep(12, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapMethodType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    // Caches each linked call site or handle, or the error from linking it.
    private static final class linkage$ {
        /**
         * One cell for each call site or handle index used above, 0 to 12; a new index needs a
         * larger array.
         */
        static final AtomicReferenceArray<linkage$> cells = new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;

        linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static linkage$ keep(int cell, Object value, LinkageError error) {
            // Only the first writer wins if threads race; the value already stored is returned, so
            // all threads see one result.
            cells.compareAndSet(cell, null, new linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached linking error is thrown again on each use.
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
                // The call site's target type must equal the requested type, arguments[2];
                // otherwise invokeExact would fail later.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unchanged; other throwables are wrapped as
                // BootstrapMethodError.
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
            // A LinkageError cause is returned as it is, rather than wrapped.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Maps the reflective failure to the matching linkage error. The later checks win, so
            // a more specific type replaces the general default.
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
            // Unchecked generic cast lets a checked throwable escape; the return type only lets
            // callers write "throw pass(...)".
            throw (T) thrown;
        }
    }
}
