/*
 * Builds a PrintManager for a ContextImpl from the binder registered under "print", calling
 * through call sites that Robolectric's InvokeDynamicSupport links lazily. The public constructor
 * sets __robo_data__ through the "initializing" site before it runs the "__constructor__" site.
 * createService forwards to the "createService" site, whose bootstrap is given a direct handle to
 * the private $$robo$$ body. The seven Linkage cells are static and shared by every instance, and
 * each cell keeps either its linked object or the LinkageError raised while linking it. Later
 * calls reuse the stored object or throw the stored error again.
 */
package android.app;

import android.os.IBinder;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.print.IPrintManager;
import android.print.PrintManager;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Service fetcher that creates the {@link PrintManager}.
 */
@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class ContextImplClosure43 extends ContextImpl.ServiceFetcher
        implements ShadowedObject {
    /**
     * Holds what the "initializing" call site returns for this instance. It is written once by
     * $$robo$init and read through $$robo$getData.
     */
    @SuppressWarnings("all")
    public Object __robo_data__;

    /**
     * Empty constructor body, reached only through the handle constructorHandle binds for the
     * constructor call site.
     */
    private void $$robo$$android_app_ContextImpl_43$__constructor__() {
    }

    /**
     * Private createService body, bound by createServiceHandle. It builds a new PrintManager on
     * each call that reaches it.
     */
    private final Object $$robo$$android_app_ContextImpl_43$createService(ContextImpl ctx) {
        // asInterface wraps the binder found under "print" in an IPrintManager.
        IBinder iBinder = ServiceManager.getService("print");
        IPrintManager service = IPrintManager.Stub.asInterface(iBinder);
        // Uses the outer context rather than ctx itself. The app id is the process uid without its
        // user part: uid 1010123 gives user 10 and app id 10123, since Android gives each user a
        // block of 100000 uids.
        return new PrintManager(ctx.getOuterContext(), service, UserHandle.myUserId(),
                UserHandle.getAppId(android.os.Process.myUid()));
    }

    @SuppressWarnings("all")
    private void __constructor__() {
        $$robo$$android_app_ContextImpl_43$__constructor__();
    }

    /**
     * $$robo$init must run first, so __robo_data__ is in place before the constructor call site
     * runs.
     */
    public ContextImplClosure43() {
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Goes through the linked call site, so whatever target it was linked to runs, which is not
     * necessarily the private body. The result is returned without change.
     */
    @Override
    public Object createService(ContextImpl ctx) {
        return invokeCreateService(this, ctx);
    }

    /**
     * Only a null field triggers the initializing site, so calling this again on an instance keeps
     * the first value.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 0 holds the constructor site. Its bootstrap receives a lookup, "__constructor__", the
     * type (ContextImplClosure43)void and the handle to the empty body. A LinkageError raised
     * while linking is kept in the cell instead of the site.
     */
    private static void invokeConstructor(ContextImplClosure43 self) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                                constructorSiteType(), constructorHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // Invokes the target exactly with the single receiver argument, after get() has thrown any
        // stored error. Throwables from the target are rethrown as they are.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to InvokeDynamicSupport.bootstrap, which takes a lookup, a name, a
     * type and a direct handle and returns a CallSite. The constructor and createService sites
     * share it. A failed lookup is stored as a LinkageError through failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Same shape as a no-argument void instance method once findSpecial prepends the receiver.
     */
    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {ContextImplClosure43.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 2: findSpecial with this class as the special caller reaches the private body without
     * virtual dispatch. Its handle type, (ContextImplClosure43)void, matches constructorSiteType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                                .findSpecial(ContextImplClosure43.class,
                                        "$$robo$$android_app_ContextImpl_43$__constructor__",
                                        constructorType(), ContextImplClosure43.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 3 holds the createService site, bootstrapped with the name "createService", the site
     * type (ContextImplClosure43, ContextImpl)Object and the body handle from cell 4.
     */
    private static Object invokeCreateService(ContextImplClosure43 self, ContextImpl ctx) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createService",
                                createServiceSiteType(), createServiceHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The (Object) cast keeps the symbolic type of invokeExact equal to the site type,
            // otherwise WrongMethodTypeException is thrown.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self, ctx);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType createServiceSiteType() {
        Class<?>[] parameters = {ContextImplClosure43.class, ContextImpl.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 4 holds the direct handle to the private createService body. Prepending the receiver
     * turns (ContextImpl)Object into (ContextImplClosure43, ContextImpl)Object, the same as
     * createServiceSiteType.
     */
    private static MethodHandle createServiceHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                                .findSpecial(ContextImplClosure43.class,
                                        "$$robo$$android_app_ContextImpl_43$createService",
                                        createServiceType(), ContextImplClosure43.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType createServiceType() {
        Class<?>[] parameters = {ContextImpl.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 5 holds the "initializing" site, linked by bootstrapInit from a lookup, a name and a
     * type alone, with no body handle. Its target maps the instance to the value for
     * __robo_data__.
     */
    private static Object invokeInitializing(ContextImplClosure43 self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing",
                                initializingSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6 caches InvokeDynamicSupport.bootstrapInit of type (Lookup, String,
     * MethodType)CallSite. A failed lookup is converted and kept like the other handle cells.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                bootstrapInitType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingSiteType() {
        Class<?>[] parameters = {ContextImplClosure43.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Links call sites and method handles once and keeps the result, or the linkage error, per cell.
    private static final class Linkage {
        /**
         * Indexes 0 to 6 match the cells used above. A slot stays null until its first link
         * attempt.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first result stored in a slot wins. A thread that loses the compareAndSet race
         * discards its own result and returns the stored one, so every caller sees the same object
         * or the same error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * When error is set, value is null and the error is thrown instead. There is no retry.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the expected site type. A bootstrap result that is not a CallSite, or
         * whose target type differs from arguments[2], is rejected, and that rejection, like any
         * other non-Error throwable, ends up wrapped in BootstrapMethodError. Errors are rethrown
         * unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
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

        /**
         * A LinkageError cause is returned unwrapped. Otherwise the exception becomes
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError to match its kind, or
         * IncompatibleClassChangeError for anything else, with the same message. For example, an
         * IllegalAccessException from findSpecial becomes an IllegalAccessError caused by that
         * exception, or by its own cause if it has one.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Because T is inferred as RuntimeException at the call site, checked exceptions
            // escape without a throws clause. The method never returns.
            throw (T) thrown;
        }
    }
}
