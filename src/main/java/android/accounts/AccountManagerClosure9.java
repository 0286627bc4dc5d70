/*
 * Builds an AccountManager.AmsTask whose work asks the account service to update the credentials
 * of one account and token type, with each step routed through a call site made by the
 * InvokeDynamicSupport bootstrap methods. The public constructor passes activity, handler and
 * callback to the enclosing AccountManager's AmsTask and runs $$robo$init so the per-object data
 * exists. It then calls linkConstructor, whose call-site target stores the remaining arguments.
 * doWork goes through linkDoWork to reach the private method that makes the service call. Resolved
 * handles and sites sit in the static Linkage slot array, shared by all instances, and each slot
 * keeps its first stored entry.
 */
package android.accounts;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AccountManagerClosure9 extends AccountManager.AmsTask implements ShadowedObject {
    /**
     * Per-object value from the init call site; null until $$robo$init fills it, and handed out
     * unchanged by $$robo$getData.
     */
    public Object __robo_data__;
    /**
     * Set only by the private constructor body reached through linkConstructor; the no-argument
     * constructor leaves these fields null, so doWork needs the full constructor to have run.
     */
    Account account;
    String authTokenType;
    Bundle options;
    Activity promptActivity;

    AccountManager accountManager;

    @Override
    protected void $$robo$init() {
        // The null check means the init call site runs at most once per object, even if
        // $$robo$init is called again.
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Target of the constructor call site: stores the values the AmsTask super call does not take.
     * activity, handler and amCallback are accepted so the parameter list matches
     * privateConstructorType.
     */
    private void $$robo$$android_accounts_AccountManager_9$__constructor__(AccountManager accountManager, Activity activity, Handler handler, AccountManagerCallback<Bundle> amCallback, Account account, String authTokenType, Activity promptActivity, Bundle options) {
        this.accountManager = accountManager;
        this.account = account;
        this.authTokenType = authTokenType;
        this.promptActivity = promptActivity;
        this.options = options;
    }

    /**
     * Hands the task's mResponse to the service; the boolean is true only when a prompt activity
     * was supplied, e.g. a null promptActivity sends false. A RemoteException from the service
     * propagates to the caller of doWork.
     */
    private final void $$robo$$android_accounts_AccountManager_9$doWork() throws RemoteException {
        this.accountManager.mService.updateCredentials(this.mResponse, this.account, this.authTokenType, this.promptActivity != null, this.options);
    }

    private void __constructor__(AccountManager accountManager, Activity activity, Handler handler, AccountManagerCallback<Bundle> amCallback, Account account, String authTokenType, Activity promptActivity, Bundle options) {
        $$robo$$android_accounts_AccountManager_9$__constructor__(accountManager, activity, handler, amCallback, account, authTokenType, promptActivity, options);
    }

    public AccountManagerClosure9(AccountManager accountManager, Activity activity, Handler handler, AccountManagerCallback<Bundle> amCallback, Account account, String authTokenType, Activity promptActivity, Bundle options) {
        // The qualified super call binds accountManager as the enclosing instance of AmsTask; Java
        // requires it first, and $$robo$init follows so the data is set before the constructor
        // body is dispatched.
        accountManager.super(activity, handler, amCallback);
        $$robo$init();
        linkConstructor(this, accountManager, activity, handler, amCallback, account, authTokenType, promptActivity, options);
    }

    @Override // android.accounts.AccountManager.AmsTask
    public void doWork() throws RemoteException {
        linkDoWork(this);
    }

    /**
     * Initializes only the per-object data; account, options and accountManager stay null.
     */
    public AccountManagerClosure9() {
        $$robo$init();
    }

    /**
     * Slot 0 holds the constructor call site. On first use the bootstrap gets constructorHandle as
     * its target, and Linkage.site checks the site's type against constructorType. A LinkageError
     * is stored in the slot instead, so every later call rethrows that same error rather than
     * retrying.
     */
    private static void linkConstructor(final AccountManagerClosure9 self, final AccountManager accountManager, final Activity activity, final Handler handler, final AccountManagerCallback<Bundle> amCallback, final Account account, final String authTokenType, final Activity promptActivity, final Bundle options) {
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
        // invokeExact needs the static argument types to match constructorType exactly, receiver
        // first; pass rethrows whatever the target throws, checked or not, unchanged.
        try {
            ((CallSite) c.get()).getTarget().invokeExact(self, accountManager, activity, handler, amCallback, account, authTokenType, promptActivity, options);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Slot 1: handle to the static bootstrap, shared by linkConstructor and linkDoWork. A
     * reflective lookup failure is turned into the matching LinkageError by failure before it is
     * stored.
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
        // Parameters are lookup, name, type and target handle, in the order that Linkage.site
        // passes them after the bootstrap.
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class});
    }

    private static MethodType constructorType() {
        // The receiver followed by the eight constructor arguments: privateConstructorType with
        // the instance that findSpecial adds in front.
        return MethodType.methodType(Void.TYPE, new Class[]{AccountManagerClosure9.class, AccountManager.class, Activity.class, Handler.class, AccountManagerCallback.class, Account.class, String.class, Activity.class, Bundle.class});
    }

    private static MethodHandle constructorHandle() {
        Linkage c;
        Linkage l = Linkage.cells.get(2);
        if (l == null) {
            try {
                // findSpecial with this class as caller binds the private method without virtual
                // dispatch; the resulting handle takes the receiver as its first parameter.
                c = Linkage.keep(2, MethodHandles.lookup().findSpecial(AccountManagerClosure9.class, "$$robo$$android_accounts_AccountManager_9$__constructor__", privateConstructorType(), AccountManagerClosure9.class), null);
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
        return MethodType.methodType(Void.TYPE, new Class[]{AccountManager.class, Activity.class, Handler.class, AccountManagerCallback.class, Account.class, String.class, Activity.class, Bundle.class});
    }

    /**
     * Slot 3, cached the same way as slot 0. A RemoteException from the service escapes through
     * pass even though this method declares no checked exceptions.
     */
    private static void linkDoWork(final AccountManagerClosure9 self) {
        Linkage c;
        Linkage l = Linkage.cells.get(3);
        if (l == null) {
            try {
                c = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "doWork", doWorkType(), doWorkHandle()), null);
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

    private static MethodType doWorkType() {
        return MethodType.methodType(Void.TYPE, new Class[]{AccountManagerClosure9.class});
    }

    private static MethodHandle doWorkHandle() {
        Linkage c;
        Linkage l = Linkage.cells.get(4);
        if (l == null) {
            try {
                // Slot 4: a non-virtual handle to the private doWork body, so overriding doWork
                // cannot redirect this call.
                c = Linkage.keep(4, MethodHandles.lookup().findSpecial(AccountManagerClosure9.class, "$$robo$$android_accounts_AccountManager_9$doWork", privateDoWorkType(), AccountManagerClosure9.class), null);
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

    private static MethodType privateDoWorkType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    private static Object linkInit(final AccountManagerClosure9 self) {
        Linkage c;
        Linkage l = Linkage.cells.get(5);
        if (l == null) {
            try {
                // Slot 5: bootstrapInit receives no target handle, and the site must have type
                // Object(self); the value the target returns becomes __robo_data__.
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
                // Slot 6: handle to bootstrapInit, whose three-parameter type lacks the
                // MethodHandle argument that the slot 1 bootstrap takes.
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
        return MethodType.methodType(Object.class, new Class[]{AccountManagerClosure9.class});
    }

    // Lazily resolved call sites and method handles, one slot each, kept with any linkage failure.
    private static final class Linkage {
        /**
         * Seven slots, indexes 0 to 6, each set by the link or handle method that uses that index.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object value, LinkageError error) {
            // compareAndSet keeps whichever entry lands first; when threads race, each one gets
            // the stored entry back, and the losing value or error is dropped.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        Object get() {
            // The stored error is rethrown on every call, so a failed link keeps failing without
            // another lookup.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are lookup, name, type and any extra arguments; args[2] is the expected
                // MethodType. Errors pass through as they are. Any other throwable, including the
                // ClassCastException and WrongMethodTypeException raised here, is wrapped in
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
                // The bootstrap must take at least two parameters with a Lookup first; the result
                // is then converted to the class in args[2] through an identity handle.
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
            // A LinkageError cause is returned as it is. Otherwise IllegalAccessException maps to
            // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
            // to NoSuchFieldError and anything else to IncompatibleClassChangeError. The cause is
            // attached, or the exception itself when it has none.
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
            // T is inferred as an unchecked type at the call site, so the compiler demands no
            // throws clause; the RuntimeException return type lets callers write throw pass(t).
            throw (T) t;
        }
    }
}
