/*
 * Wraps an AccountManagerFuture as a Runnable; when run, it reads the callback stored in the
 * future's mCallback field and calls it with that same future. The constructor body and run both
 * go through call sites from the InvokeDynamicSupport bootstrap, whose targets are the private
 * prefixed methods. $$robo$init runs first in each constructor so the per-object data is set.
 * Resolved handles and sites are cached in the static Linkage slot array, shared by all instances.
 */
package android.accounts;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;
import org.robolectric.util.ReflectionHelpers;

public class AccountManagerFuture2TaskClosure implements Runnable, ShadowedObject {
    /**
     * Per-object value from the init call site; set once by $$robo$init and returned by
     * $$robo$getData.
     */
    public Object __robo_data__;
    /**
     * Set only through linkConstructor; an instance built with the no-argument constructor keeps
     * null here.
     */
    AccountManagerFuture task;

    protected void $$robo$init() {
        // Guard so the init call site runs at most once per object.
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private void $$robo$$android_accounts_AccountManager_Future2Task_1$__constructor__(AccountManagerFuture task) {
        this.task = task;
    }

    /**
     * The field is read reflectively by the name mCallback, so the future's class must have that
     * field holding an AccountManagerCallback; the callback receives the same task object as its
     * future.
     */
    private final void $$robo$$android_accounts_AccountManager_Future2Task_1$run() {
        ((AccountManagerCallback) ReflectionHelpers.getField(this.task, "mCallback")).run(this.task);
    }

    private void __constructor__(AccountManagerFuture task) {
        $$robo$$android_accounts_AccountManager_Future2Task_1$__constructor__(task);
    }

    public AccountManagerFuture2TaskClosure(AccountManagerFuture task) {
        // Init comes before linkConstructor so __robo_data__ exists before the private constructor
        // body runs.
        $$robo$init();
        linkConstructor(this, task);
    }

    @Override // java.lang.Runnable
    public void run() {
        linkRun(this);
    }

    /**
     * Sets only the per-object data; task stays null.
     */
    public AccountManagerFuture2TaskClosure() {
        $$robo$init();
    }

    /**
     * Slot 0 caches the constructor call site. The first call builds it with constructorHandle as
     * target and a type check against constructorType. A LinkageError is stored instead, and every
     * later call rethrows that error.
     */
    private static void linkConstructor(final AccountManagerFuture2TaskClosure self, final AccountManagerFuture task) {
        Linkage c;
        Linkage l = Linkage.cells.get(0);
        if (l == null) {
            try {
                c = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError e) {
                c = Linkage.keep(0, null, e);
            }
        } else {
            c = l;
        }
        // invokeExact requires the static types (self, task) to match the site type exactly; pass
        // rethrows target exceptions unchanged.
        try {
            ((CallSite) c.get()).getTarget().invokeExact(self, task);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Slot 1: the shared bootstrap handle used by linkConstructor and linkRun; a failed lookup is
     * stored as the LinkageError that failure produces.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage c;
        Linkage l = Linkage.cells.get(1);
        if (l == null) {
            try {
                c = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                c = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                c = Linkage.keep(1, null, e2);
            }
        } else {
            c = l;
        }
        return (MethodHandle) c.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class});
    }

    private static MethodType constructorType() {
        // The receiver followed by the task, i.e. privateConstructorType with the instance that
        // findSpecial prepends.
        return MethodType.methodType(Void.TYPE, new Class[]{AccountManagerFuture2TaskClosure.class, AccountManagerFuture.class});
    }

    private static MethodHandle constructorHandle() {
        Linkage c;
        Linkage l = Linkage.cells.get(2);
        if (l == null) {
            try {
                // Slot 2: findSpecial binds the private method directly, with the receiver as the
                // handle's first parameter.
                c = Linkage.keep(2, MethodHandles.lookup().findSpecial(AccountManagerFuture2TaskClosure.class, "$$robo$$android_accounts_AccountManager_Future2Task_1$__constructor__", privateConstructorType(), AccountManagerFuture2TaskClosure.class), null);
            } catch (ReflectiveOperationException e) {
                c = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                c = Linkage.keep(2, null, e2);
            }
        } else {
            c = l;
        }
        return (MethodHandle) c.get();
    }

    private static MethodType privateConstructorType() {
        return MethodType.methodType(Void.TYPE, new Class[]{AccountManagerFuture.class});
    }

    /**
     * Slot 3, cached the same way as slot 0; any exception thrown by the callback reaches the
     * caller of run through pass.
     */
    private static void linkRun(final AccountManagerFuture2TaskClosure self) {
        Linkage c;
        Linkage l = Linkage.cells.get(3);
        if (l == null) {
            try {
                c = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
            } catch (LinkageError e) {
                c = Linkage.keep(3, null, e);
            }
        } else {
            c = l;
        }
        try {
            ((CallSite) c.get()).getTarget().invokeExact(self);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType runType() {
        return MethodType.methodType(Void.TYPE, new Class[]{AccountManagerFuture2TaskClosure.class});
    }

    private static MethodHandle runHandle() {
        Linkage c;
        Linkage l = Linkage.cells.get(4);
        if (l == null) {
            try {
                // Slot 4: a non-virtual handle to the private run body, so the target stays fixed
                // even if run is overridden.
                c = Linkage.keep(4, MethodHandles.lookup().findSpecial(AccountManagerFuture2TaskClosure.class, "$$robo$$android_accounts_AccountManager_Future2Task_1$run", privateRunType(), AccountManagerFuture2TaskClosure.class), null);
            } catch (ReflectiveOperationException e) {
                c = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                c = Linkage.keep(4, null, e2);
            }
        } else {
            c = l;
        }
        return (MethodHandle) c.get();
    }

    private static MethodType privateRunType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    private static Object linkInit(final AccountManagerFuture2TaskClosure self) {
        Linkage c;
        Linkage l = Linkage.cells.get(5);
        if (l == null) {
            try {
                // Slot 5: bootstrapInit gets no target handle, and the returned site must have
                // type Object(self); its result becomes __robo_data__.
                c = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                c = Linkage.keep(5, null, e);
            }
        } else {
            c = l;
        }
        try {
            return (Object) ((CallSite) c.get()).getTarget().invokeExact(self);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage c;
        Linkage l = Linkage.cells.get(6);
        if (l == null) {
            try {
                // Slot 6: handle to bootstrapInit, looked up with the three-parameter type from
                // initBootstrapType.
                c = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                c = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                c = Linkage.keep(6, null, e2);
            }
        } else {
            c = l;
        }
        return (MethodHandle) c.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class[]{AccountManagerFuture2TaskClosure.class});
    }

    // Lazily resolved call sites and method handles, one slot each, kept with any linkage failure.
    private static final class Linkage {
        /**
         * Indexes 0 to 6, one per link or handle method, shared by all instances.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object value, LinkageError error) {
            // The first entry to land wins; racing callers all receive that stored entry, and
            // later values are discarded.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        Object get() {
            // Rethrows the stored error on every call, so a failed link never retries.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args[2] is the expected MethodType, and a site of any other type is rejected.
                // Errors propagate unchanged, while other throwables, including the
                // ClassCastException and WrongMethodTypeException raised here, become
                // BootstrapMethodError.
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (((CallSite) site).getTarget().type().equals(args[2])) {
                    return site;
                }
                throw new WrongMethodTypeException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two bootstrap parameters with a Lookup first, then converts
                // the bootstrap's result to the class in args[2] through an identity handle.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned directly. Otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError as the default, and the cause is attached, or the
            // exception itself when it has none.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it as checked.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Casting to the inferred T lets a checked throwable leave without a throws clause at
            // the caller; the return type supports throw pass(t).
            throw (T) t;
        }
    }
}
