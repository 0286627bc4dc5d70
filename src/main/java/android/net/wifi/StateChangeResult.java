/*
 * A value object holding a network id, a BSSID, a SupplicantState and a WifiSsid. The
 * four-argument constructor first fills __robo_data__ through the "initializing" call site, then
 * assigns the fields through a constructor call site whose handle points at the private $$robo$$
 * body. The no-argument constructor only runs the initialization, so the fields keep their
 * defaults. Call sites, handles and linking errors are cached in five Linkage.cells slots, and a
 * slot keeps the first result stored in it.
 */
package android.net.wifi;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class StateChangeResult implements ShadowedObject {
    public Object __robo_data__;
    /**
     * The four fields are assigned only by the four-argument constructor body; after the
     * no-argument constructor they stay 0 or null.
     */
    int networkId;
    String BSSID;
    SupplicantState state;
    WifiSsid wifiSsid;
    /**
     * The body assigns each parameter to its field; the bssid parameter is stored in BSSID.
     */
    private void $$robo$$android_net_wifi_StateChangeResult$__constructor__(int networkId, WifiSsid wifiSsid, String bssid, SupplicantState state) {
        this.state = state;
        this.wifiSsid = wifiSsid;
        this.BSSID = bssid;
        this.networkId = networkId;
    }

    private void __constructor__(int networkId, WifiSsid wifiSsid, String bssid, SupplicantState state) {
        this.$$robo$$android_net_wifi_StateChangeResult$__constructor__(networkId, wifiSsid, bssid, state);
    }

    /**
     * Initialization must come before callConstructor so __robo_data__ exists when the constructor
     * site runs.
     */
    public StateChangeResult(int networkId, WifiSsid wifiSsid, String bssid, SupplicantState state) {
        this.$$robo$init();
        callConstructor(this, networkId, wifiSsid, bssid, state);
    }

    /**
     * Runs only the initialization, so networkId stays 0 and the other fields stay null.
     */
    public StateChangeResult() {
        this.$$robo$init();
    }

    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = callInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Slot 0 caches the constructor site; the arguments keep the order (receiver, int, WifiSsid,
     * String, SupplicantState) required by constructorType, because invokeExact checks static
     * types exactly.
     */
    private static void callConstructor(StateChangeResult result, int networkId, WifiSsid wifiSsid, String bssid, SupplicantState state) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(StateChangeResult.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", StateChangeResult.constructorType(), StateChangeResult.constructorHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        // Anything thrown by the site's target, including a cached linking error from get(), is
        // rethrown unchanged by pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(result, networkId, wifiSsid, bssid, state);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle; reflective lookup failures are turned into LinkageErrors
     * so the cell can store them.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", StateChangeResult.bootstrapType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The site type includes the receiver as its first parameter, while constructorBodyType does
     * not; findSpecial adds the receiver, so both types match in Linkage.site.
     */
    private static MethodType constructorType() {
        Class[] parameters = new Class[]{StateChangeResult.class, Integer.TYPE, WifiSsid.class, String.class, SupplicantState.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with StateChangeResult as the special caller binds directly to the
                // private body, with no virtual dispatch.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(StateChangeResult.class, "$$robo$$android_net_wifi_StateChangeResult$__constructor__", StateChangeResult.constructorBodyType(), StateChangeResult.class), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType constructorBodyType() {
        Class[] parameters = new Class[]{Integer.TYPE, WifiSsid.class, String.class, SupplicantState.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 3 caches the initializing site, built by bootstrapInit from only the lookup, the name
     * and the type, with no body handle.
     */
    private static Object callInitializing(StateChangeResult result) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(StateChangeResult.initHandle(), MethodHandles.lookup(), "initializing", StateChangeResult.initializingType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(result);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 4 caches the bootstrapInit handle, used only by the initializing site.
     */
    private static MethodHandle initHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", StateChangeResult.bootstrapInitType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class[] parameters = new Class[]{StateChangeResult.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or method handle, or the error raised while linking it.
    private static final class Linkage {
        final LinkageError error;
        final Object value;
        /**
         * Five slots: 0 constructor site, 1 bootstrap handle, 2 body handle, 3 initializing site,
         * 4 bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

        Linkage(Object value, LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first Linkage stored in a slot survives, and every caller receives that stored
         * instance, failure or not.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }

        /**
         * A stored error is rethrown on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error == null) {
                return this.value;
            }

            throw this.error;
        }

        /**
         * arguments[2] is the expected MethodType, and a target of any other type makes this throw
         * WrongMethodTypeException.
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

        /**
         * Only a bootstrap whose first parameter is a Lookup and which has at least two parameters
         * is accepted; its result is converted through an identity handle for the class in
         * arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2) {
                    if (bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                    }
                }

                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is reused directly; otherwise the reflective exception is mapped to
         * the matching error type, with the cause chained for debugging.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            Throwable cause;
            if ((thrown.getCause() instanceof LinkageError)) {
                return ((LinkageError) thrown.getCause());
            }

            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if ((thrown instanceof IllegalAccessException)) {
                error = new IllegalAccessError(thrown.getMessage());
            }

            if ((thrown instanceof NoSuchMethodException)) {
                error = new NoSuchMethodError(thrown.getMessage());
            }

            if ((thrown instanceof NoSuchFieldException)) {
                error = new NoSuchFieldError(thrown.getMessage());
            }

            if (thrown.getCause() == null) {
                cause = thrown;
            }
            else {
                cause = thrown.getCause();
            }

            error.initCause(cause);
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
