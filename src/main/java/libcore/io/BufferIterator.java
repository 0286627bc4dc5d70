/*
 * Abstract reader over a buffer whose construction runs through Robolectric dynamic call sites, on
 * the same lazy-linking plan as its sibling class in this package. The constructor first fills
 * __robo_data__ through an init call site, then calls a constructor call site whose target is the
 * empty private body. Each bootstrap handle, target handle and call site is resolved once and
 * cached, success or error, in a five-slot Linkage.cells array. Subclasses supply the abstract
 * seek, skip and read methods; this class adds no state besides __robo_data__.
 */
package libcore.io;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * ShadowedObject is met through __robo_data__ and $$robo$getData, shared by every subclass
 * instance.
 */
public abstract class BufferIterator implements ShadowedObject {
    /**
     * Stays null until the first $$robo$init, then holds the value from the init call site.
     */
    public Object __robo_data__;
    private void __constructor__() {
        this.$$robo$$libcore_io_BufferIterator$__constructor__();
    }

    private void $$robo$$libcore_io_BufferIterator$__constructor__() {
    }

    /**
     * Runs for every subclass construction: init first, then the constructor call site for this
     * class.
     */
    public BufferIterator() {
        $$robo$init();
        invokeConstructor(this);
    }

    public abstract void seek(int offset);

    public abstract void skip(int byteCount);

    public abstract void readByteArray(byte[] dst, int dstOffset, int byteCount);

    public abstract byte readByte();

    public abstract int readInt();

    public abstract void readIntArray(int[] dst, int dstOffset, int intCount);

    public abstract short readShort();
    /**
     * Protected, so subclasses reach it too; it assigns only while __robo_data__ is still null.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Value-or-error holder; a failed resolution is kept so get rethrows it instead of looking it
     * up again.
     */
    private static final class Linkage {
        /**
         * Slots: 0 constructor site, 1 bootstrap, 2 constructor body, 3 init site, 4
         * bootstrapInit.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null keeps the first entry stored; a losing racer returns the
         * winner's entry instead of its own.
         */
        static Linkage keep(int wsi, Object value, LinkageError error) {
            cells.compareAndSet(wsi, null, new Linkage(value, error));
            return cells.get(wsi);
        }

        /**
         * Rethrows the cached LinkageError on each call for a failed slot.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        // The expected MethodType of the call site is passed at position 2.
        static Object site(final MethodHandle parent, Object... info) {
            // info order is lookup, name, expected type, then any extra handle; the result must be
            // a CallSite.
            try {
                final Object r = parent.invokeWithArguments(info);
                if (!(r instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejecting a target whose type differs from info[2] keeps the later invokeExact
                // calls from failing on type.
                if (!((CallSite) r).getTarget().type().equals(info[2])) {
                    throw new WrongMethodTypeException();
                }
                return r;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Checks the bootstrap's parameters start with Lookup, then casts its result to the class
         * at info[2] through an identity handle.
         */
        static Object constant(final MethodHandle parent, Object... info) {
            try {
                if (parent.type().parameterCount() < 2 || parent.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) info[2]).invoke(parent.invokeWithArguments(info));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps reflective failures to LinkageErrors by kind; for example IllegalAccessException
         * becomes IllegalAccessError, and an existing inner LinkageError is returned as is.
         */
        static LinkageError failure(final ReflectiveOperationException cause) {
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
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Erasure makes the cast unchecked, so the original Throwable is rethrown unchanged even
         * if it is checked.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Looks up the four-argument InvokeDynamicSupport.bootstrap once and stores the handle, or the
     * resulting error, in slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cs = Linkage.cells.get(1);
        if (cs == null) {
            try {
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                cs = Linkage.keep(1, lookup.findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (final ReflectiveOperationException e) {
                cs = Linkage.keep(1, null, Linkage.failure(e));
            } catch (final LinkageError e) {
                cs = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) cs.get();
    }

    /**
     * Lookup, name, MethodType and target handle in; CallSite out.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class);
    }

    /* Constructor bootstrapping */

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, BufferIterator.class);
    }

    private static MethodType constructorBodyType() {
        return MethodType.methodType(void.class);
    }

    /**
     * findSpecial binds the private empty body directly, receiver first, giving type
     * (BufferIterator)void; cached in slot 2.
     */
    private static MethodHandle constructorHandle() {
        Linkage cs = Linkage.cells.get(2);
        if (cs == null) {
            try {
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                cs = Linkage.keep(2, lookup.findSpecial(BufferIterator.class, "$$robo$$libcore_io_BufferIterator$__constructor__", constructorBodyType(), BufferIterator.class), null);
            } catch (final ReflectiveOperationException e) {
                cs = Linkage.keep(2, null, Linkage.failure(e));
            } catch (final LinkageError e) {
                cs = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) cs.get();
    }

    /**
     * Slot 0 holds the constructor call site; any bootstrap LinkageError is cached there so later
     * constructions rethrow it.
     */
    private static void invokeConstructor(BufferIterator instance) {
        Linkage cs = Linkage.cells.get(0);
        if (cs == null) {
            try {
                cs = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (final LinkageError e) {
                cs = Linkage.keep(0, null, e);
            }
        }
        // The target type was checked against constructorType in site, so invokeExact receives
        // exactly a BufferIterator.
        try {
            ((CallSite) cs.get()).getTarget().invokeExact(instance);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * bootstrapInit takes no target handle; the resolved handle or its error goes to slot 4.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage cs = Linkage.cells.get(4);
        if (cs == null) {
            try {
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                cs = Linkage.keep(4, lookup.findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (final ReflectiveOperationException e) {
                cs = Linkage.keep(4, null, Linkage.failure(e));
            } catch (final LinkageError e) {
                cs = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) cs.get();
    }

    /**
     * Three-argument bootstrap type: Lookup, name and MethodType, returning a CallSite.
     */
    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /* Initialization */

    private static MethodType initType() {
        return MethodType.methodType(Object.class, BufferIterator.class);
    }

    /**
     * Resolves the slot 3 init site on first use; later calls reuse the cached CallSite or rethrow
     * its cached error.
     */
    private static Object invokeInit(BufferIterator instance) {
        Linkage cs = Linkage.cells.get(3);
        if (cs == null) {
            try {
                cs = Linkage.keep(3, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (final LinkageError e) {
                cs = Linkage.keep(3, null, e);
            }
        }
        try {
            // The target's return value becomes __robo_data__; exceptions pass through unwrapped
            // via Linkage.pass.
            return (Object) ((CallSite) cs.get()).getTarget().invokeExact(instance);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }
}
