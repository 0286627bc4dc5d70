/*
 * A factory whose createInputEventReceiver creates a HideNavInputEventReceiver as an inner object
 * of the held PhoneWindowManager, passing it the given channel and looper. The public constructor
 * and createInputEventReceiver do not run their bodies directly. Each obtains a CallSite from
 * Robolectric's InvokeDynamicSupport bootstrap, passing a special handle to the private $$robo$$
 * body, and invokes its target. Seven static Linkage cells cache each site, handle or linking
 * error on first use, with the first stored entry winning. $$robo$init sets __robo_data__ through
 * a separate "initializing" call site before the constructor body is dispatched.
 */
package com.android.internal.policy.impl;

import android.os.Looper;
import android.view.InputChannel;
import android.view.InputEventReceiver;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@SuppressWarnings({"unchecked", "deprecation", "all"})
public class PhoneWindowManagerClosure9 implements InputEventReceiver.Factory, ShadowedObject {
    // Set by $$robo$init from the "initializing" call site while still null, and read back by
    // $$robo$getData.
    public Object __robo_data__;
    // Left null by the no-argument constructor; the receiver creation body needs it as the outer
    // instance.
    PhoneWindowManager windowManager;

    // Constructor body; reached through __constructor__ or through the handle from
    // constructorHandle.
    private void $$robo$$com_android_internal_policy_impl_PhoneWindowManager_9$__constructor__(PhoneWindowManager manager) {
        windowManager = manager;
    }

    // Creates a new receiver on each call; the windowManager.new form binds the inner receiver to
    // this factory's window manager.
    private final InputEventReceiver $$robo$$com_android_internal_policy_impl_PhoneWindowManager_9$createInputEventReceiver(InputChannel inputChannel,
            Looper looper) {
        return windowManager.new HideNavInputEventReceiver(inputChannel, looper);
    }

    private void __constructor__(PhoneWindowManager manager) {
        $$robo$$com_android_internal_policy_impl_PhoneWindowManager_9$__constructor__(manager);
    }

    public PhoneWindowManagerClosure9(PhoneWindowManager manager) {
        // Instance data is fetched before dispatch, so the constructor body always runs with
        // __robo_data__ already attempted.
        $$robo$init();
        invokeConstructor(this, manager);
    }

    @Override
    public InputEventReceiver createInputEventReceiver(InputChannel channel, Looper looper) {
        // Exceptions from the call site's target propagate unchanged through Linkage.pass.
        return invokeCreateInputEventReceiver(this, channel, looper);
    }

    // Sets up only the instance data; windowManager stays null.
    public PhoneWindowManagerClosure9() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // A null result leaves the field empty, so a later $$robo$init call fetches again.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Dispatches the constructor body through Robolectric's call site.
    private static void invokeConstructor(PhoneWindowManagerClosure9 self, PhoneWindowManager manager) {
        // Cell 0 caches the constructor call site or its error. Concurrent first calls may each
        // bootstrap, but keep stores one result and every caller uses it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Bootstrap arguments are the lookup, "__constructor__", the site type
                // (PhoneWindowManagerClosure9, PhoneWindowManager)void and the body handle. site
                // checks that the returned target has exactly that type.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                        constructorSiteType(), constructorHandle()),
                        null);
            } catch (LinkageError error) {
                // Caching the LinkageError makes every later construction fail with the same error
                // instead of linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, manager);
        } catch (Throwable thrown) {
            // The original throwable is rethrown as is; the throw keyword only ends the method
            // without a return.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1: the InvokeDynamicSupport.bootstrap handle, shared by the constructor and
        // createInputEventReceiver sites.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to LinkageError so one cached error type
                // covers both catch paths.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Has to match InvokeDynamicSupport.bootstrap's declared signature, or the lookup fails
        // and the error is cached.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        // Starts with the receiver because the target is invoked with self as an explicit
        // argument.
        Class<?>[] parameters = {PhoneWindowManagerClosure9.class, PhoneWindowManager.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        // Cell 2: findSpecial with this class as caller gives a direct handle to the private body.
        // Its type becomes (PhoneWindowManagerClosure9, PhoneWindowManager)void once the receiver
        // is prepended, matching constructorSiteType.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(PhoneWindowManagerClosure9.class,
                        "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_9$__constructor__",
                        constructorType(), PhoneWindowManagerClosure9.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {PhoneWindowManager.class};
        return MethodType.methodType(void.class, parameters);
    }

    // Dispatches createInputEventReceiver() through Robolectric's call site.
    private static InputEventReceiver invokeCreateInputEventReceiver(PhoneWindowManagerClosure9 self,
            InputChannel channel, Looper looper) {
        // Cell 3 caches the createInputEventReceiver call site, linked like cell 0 but named
        // "createInputEventReceiver".
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createInputEventReceiver",
                        createSiteType(), createHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The cast to InputEventReceiver matches createSiteType's return type, which
            // invokeExact requires; the target gets self, channel and looper in that order.
            return (InputEventReceiver) ((CallSite) linked.get()).getTarget().invokeExact(self, channel, looper);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType createSiteType() {
        // (PhoneWindowManagerClosure9, InputChannel, Looper)InputEventReceiver: the receiver comes
        // first, then the interface method's two parameters.
        Class<?>[] parameters = {PhoneWindowManagerClosure9.class, InputChannel.class, Looper.class};
        return MethodType.methodType(InputEventReceiver.class, parameters);
    }

    private static MethodHandle createHandle() {
        // Cell 4: special handle to the private creation body, typed (InputChannel,
        // Looper)InputEventReceiver before the receiver is prepended.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(PhoneWindowManagerClosure9.class,
                        "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_9$createInputEventReceiver",
                        createType(), PhoneWindowManagerClosure9.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType createType() {
        Class<?>[] parameters = {InputChannel.class, Looper.class};
        return MethodType.methodType(InputEventReceiver.class, parameters);
    }

    // Obtains the Robolectric instance data for this object.
    private static Object invokeInitializing(PhoneWindowManagerClosure9 self) {
        // Cell 5: the init bootstrap gets only the lookup, "initializing" and the site type, with
        // no body handle.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // Returns whatever the init target yields, possibly null, which $$robo$init treats as
            // not yet initialized.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        // Cell 6 holds the bootstrapInit handle, whose type comes from initBootstrapType.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initSiteType() {
        Class<?>[] parameters = {PhoneWindowManagerClosure9.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle, or the error from linking it.
    private static final class Linkage {
        /**
         * Index map: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 create site, 4
         * create handle, 5 init site, 6 init bootstrap; the atomic array lets a filled cell be
         * read safely by any thread.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The entry is installed only if the cell is empty, and the cell is read again
            // afterwards, so a thread that lost the race returns the winner's entry.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is thrown again as the same error instance on every lookup of that
            // cell.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the site type that the target's type must equal. For example, a target
         * typed (Object, InputChannel, Looper)InputEventReceiver at the create site raises
         * WrongMethodTypeException, which is wrapped in BootstrapMethodError; Errors pass through
         * unwrapped.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // When the cause is already a LinkageError, that cause is returned instead of a new
            // error.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is used unless a subtype check picks a closer match.
            // For example, IllegalAccessException becomes IllegalAccessError with the same
            // message, and its cause is the exception's own cause or, if there is none, the
            // exception itself.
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

        // Rethrows any throwable without wrapping it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Because T is erased, the cast does nothing at run time and the throwable escapes
            // unwrapped, checked or not.
            throw (T) thrown;
        }
    }
}
