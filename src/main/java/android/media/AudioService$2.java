/*
 * Receives Bluetooth profile proxies for an AudioService and updates that service's private fields
 * by reflection as a BluetoothHeadset or BluetoothA2dp proxy connects or disconnects. Each public
 * entry point calls a static link method, which takes a CallSite cached in Linkage$.cells and
 * invokes it exactly. On first use, the site is built from InvokeDynamicSupport.bootstrap and a
 * findSpecial handle on the private $$robo$$ body. The bodies lock objects held in the service's
 * fields before changing its state. Where both mA2dpAvrcpLock and mConnectedDevices are taken,
 * mA2dpAvrcpLock is always the outer lock.
 */
package android.media;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class AudioService$2 implements BluetoothProfile.ServiceListener, ShadowedObject {
    /**
     * Per-instance value from the initializing call site, exposed by $$robo$getData.
     */
    public Object __robo_data__;
    /**
     * Enclosing AudioService. It is assigned only by the constructor body, and every listener body
     * reads and writes its fields through it.
     */
    AudioService this$0;

    private void $$robo$$android_media_AudioService_2$__constructor__(AudioService service) {
        this$0 = service;
    }

    /**
     * Profile 1 stores the proxy as the BluetoothHeadset, and profile 2 stores it as the
     * BluetoothA2dp. Any other profile does nothing. If the proxy is not of the type its case
     * casts to, the cast throws ClassCastException.
     */
    private final void $$robo$$android_media_AudioService_2$onServiceConnected(int profile, BluetoothProfile proxy) {
        List<BluetoothDevice> deviceList;
        switch (profile) {
            case 1:
                // The object in mScoClients is the lock for the whole headset update.
                synchronized (ReflectionHelpers.getField(this$0, "mScoClients")) {
                    // Any pending message 9 is dropped first. It is sent again below if a pending
                    // action cannot be carried out.
                    ReflectionHelpers.<android.os.Handler>getField(this$0, "mAudioHandler").removeMessages(9);
                    ReflectionHelpers.setField(this$0, "mBluetoothHeadset", (BluetoothHeadset) proxy);
                    deviceList = ReflectionHelpers.<BluetoothHeadset>getField(this$0, "mBluetoothHeadset").getConnectedDevices();
                    // Only the first connected device is kept. An empty list sets
                    // mBluetoothHeadsetDevice to null.
                    if (deviceList.size() > 0) {
                        ReflectionHelpers.setField(this$0, "mBluetoothHeadsetDevice", deviceList.get(0));
                    } else {
                        ReflectionHelpers.setField(this$0, "mBluetoothHeadsetDevice", null);
                    }
                    // Runs after the new headset and device are stored, so checkScoAudioState sees
                    // them.
                    ReflectionHelpers.callInstanceMethod(this$0, "checkScoAudioState");
                    // Only states 1, 4 and 5 lead to an action. Because status starts false, a
                    // null device in one of these states falls straight to the message-9 fallback.
                    if (ReflectionHelpers.<Integer>getField(this$0, "mScoAudioState") == 1 || ReflectionHelpers.<Integer>getField(this$0, "mScoAudioState") == 5 || ReflectionHelpers.<Integer>getField(this$0, "mScoAudioState") == 4) {
                        boolean status = false;
                        if (ReflectionHelpers.<BluetoothDevice>getField(this$0, "mBluetoothHeadsetDevice") != null) {
                            // In state 1 the state becomes 3, and then connectAudio is used when
                            // mScoAudioMode is 1, otherwise startScoUsingVirtualVoiceCall. State 4
                            // calls stopVoiceRecognition. State 5 calls disconnectAudio or
                            // stopScoUsingVirtualVoiceCall by the same mode test and leaves the
                            // state unchanged.
                            switch (ReflectionHelpers.<Integer>getField(this$0, "mScoAudioState")) {
                                case 1:
                                    {
                                        // The state is set before the headset call, so it stays 3
                                        // even when that call returns false and the fallback is
                                        // sent.
                                        ReflectionHelpers.setField(this$0, "mScoAudioState", 3);
                                        if (ReflectionHelpers.<Integer>getField(this$0, "mScoAudioMode") == 1) {
                                            status = ReflectionHelpers.<BluetoothHeadset>getField(this$0, "mBluetoothHeadset").connectAudio();
                                            // This break leaves the switch, which skips the
                                            // startScoUsingVirtualVoiceCall call that follows.
                                            break;
                                        }
                                        status = ReflectionHelpers.<BluetoothHeadset>getField(this$0, "mBluetoothHeadset").startScoUsingVirtualVoiceCall(ReflectionHelpers.<BluetoothDevice>getField(this$0, "mBluetoothHeadsetDevice"));
                                        break;
                                    }
                                case 4:
                                    status = ReflectionHelpers.<BluetoothHeadset>getField(this$0, "mBluetoothHeadset").stopVoiceRecognition(ReflectionHelpers.<BluetoothDevice>getField(this$0, "mBluetoothHeadsetDevice"));
                                    break;
                                case 5:
                                    if (ReflectionHelpers.<Integer>getField(this$0, "mScoAudioMode") == 1) {
                                        status = ReflectionHelpers.<BluetoothHeadset>getField(this$0, "mBluetoothHeadset").disconnectAudio();
                                        break;
                                    }
                                    status = ReflectionHelpers.<BluetoothHeadset>getField(this$0, "mBluetoothHeadset").stopScoUsingVirtualVoiceCall(ReflectionHelpers.<BluetoothDevice>getField(this$0, "mBluetoothHeadsetDevice"));
                                    break;
                                default:
                                    break;
                            }
                        }
                        // A false result from the chosen call, or a missing device, sends message
                        // 9 with 0, 0, 0, null and a delay of 0.
                        if (!status) {
                            ReflectionHelpers.callStaticMethod(AudioService.class, "sendMsg", ClassParameter.from(android.os.Handler.class, ReflectionHelpers.getField(this$0, "mAudioHandler")), ClassParameter.from(int.class, 9), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null), ClassParameter.from(int.class, 0));
                        }
                    }
                    // This break is inside the synchronized block, so it releases the lock and
                    // leaves the switch without reaching case 2.
                    break;
                }
            case 2:
                // mA2dpAvrcpLock is taken first, and mConnectedDevices is nested inside it for the
                // device update.
                synchronized (ReflectionHelpers.getField(this$0, "mA2dpAvrcpLock")) {
                    ReflectionHelpers.setField(this$0, "mA2dp", (BluetoothA2dp) proxy);
                    deviceList = ReflectionHelpers.<BluetoothA2dp>getField(this$0, "mA2dp").getConnectedDevices();
                    // Only the first connected A2DP device is reported. With none, the proxy is
                    // stored and nothing is queued.
                    if (deviceList.size() > 0) {
                        BluetoothDevice btDevice = deviceList.get(0);
                        synchronized (ReflectionHelpers.getField(this$0, "mConnectedDevices")) {
                            int state = ReflectionHelpers.<BluetoothA2dp>getField(this$0, "mA2dp").getConnectionState(btDevice);
                            // A connection state of 2 becomes 1 and any other state becomes 0.
                            // State 2, for example, calls checkSendBecomingNoisyIntent(128, 1).
                            // Its int result becomes the delay of the queued message.
                            int delay = ReflectionHelpers.<Integer>callInstanceMethod(this$0, "checkSendBecomingNoisyIntent", ClassParameter.from(int.class, 128), ClassParameter.from(int.class, state == 2 ? 1 : 0));
                            // Queues message 101 on mAudioHandler with the connection state, 0,
                            // the device as the object and the computed delay.
                            ReflectionHelpers.callInstanceMethod(this$0, "queueMsgUnderWakeLock", ClassParameter.from(android.os.Handler.class, ReflectionHelpers.getField(this$0, "mAudioHandler")), ClassParameter.from(int.class, 101), ClassParameter.from(int.class, state), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, btDevice), ClassParameter.from(int.class, delay));
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Profile 1 clears mBluetoothHeadset under the mScoClients lock. Profile 2 clears mA2dp and
     * then handles any device stored under key 128. Other profiles are ignored.
     */
    private final void $$robo$$android_media_AudioService_2$onServiceDisconnected(int profile) {
        switch (profile) {
            case 1:
                synchronized (ReflectionHelpers.getField(this$0, "mScoClients")) {
                    ReflectionHelpers.setField(this$0, "mBluetoothHeadset", null);
                    break;
                }
            case 2:
                synchronized (ReflectionHelpers.getField(this$0, "mA2dpAvrcpLock")) {
                    ReflectionHelpers.setField(this$0, "mA2dp", null);
                    synchronized (ReflectionHelpers.getField(this$0, "mConnectedDevices")) {
                        // The key 128 is boxed to an Integer, so only an Integer key matches. The
                        // stored value is cast to String, which throws ClassCastException for any
                        // other type.
                        if (ReflectionHelpers.<java.util.Map<?, ?>>getField(this$0, "mConnectedDevices").containsKey(128)) {
                            ReflectionHelpers.callInstanceMethod(this$0, "makeA2dpDeviceUnavailableNow", ClassParameter.from(String.class, (String) ReflectionHelpers.<java.util.Map<?, ?>>getField(this$0, "mConnectedDevices").get(128)));
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    private void __constructor__(AudioService service) {
        $$robo$$android_media_AudioService_2$__constructor__(service);
    }

    /**
     * Instance data is filled first, and then the cell 0 site runs the body that assigns this$0.
     */
    public AudioService$2(AudioService service) {
        $$robo$init();
        linkConstructor(this, service);
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        linkOnServiceConnected(this, profile, proxy);
    }

    @Override
    public void onServiceDisconnected(int profile) {
        linkOnServiceDisconnected(this, profile);
    }

    /**
     * Runs no constructor body, so this$0 stays null.
     */
    public AudioService$2() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Runs the initializing site only while __robo_data__ is null. A null result is therefore
        // retried on the next call.
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Dispatches the constructor body through the Robolectric call site.
    private static void linkConstructor(AudioService$2 target, AudioService service) {
        // Cell 0 caches the constructor's CallSite or its linking error, and keep stores whichever
        // result lands first.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()),
                        null);
            } catch (LinkageError error) {
                // A failure is cached, so each later construction rethrows it from get.
                linked = Linkage$.keep(0, null, error);
            }
        }
        // invokeExact needs the static types (AudioService$2, AudioService)void to equal constructorSiteType
        // exactly.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, service);
        } catch (Throwable thrown) {
            // The body's own exception propagates unwrapped, even a checked one.
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle, which all three site-linking methods share.
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure converts the reflective exception to a LinkageError. For example,
                // IllegalAccessException becomes IllegalAccessError.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // findStatic matches this type exactly: (Lookup, String, MethodType,
        // MethodHandle)CallSite.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        // linkConstructor's invokeExact and the type check in site both depend on this type.
        Class<?>[] parameters = {AudioService$2.class, AudioService.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial binds the private body without virtual dispatch and prepends the receiver. That
     * turns constructorType into the shape of constructorSiteType, which site checks.
     */
    private static MethodHandle constructorHandle() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(AudioService$2.class, "$$robo$$android_media_AudioService_2$__constructor__",
                        constructorType(), AudioService$2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        // The body takes only the service. The receiver parameter is added by findSpecial.
        Class<?>[] parameters = {AudioService.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * The site is in cell 3 and the body handle in cell 4, linked on first call with the shared
     * bootstrap from cell 1.
     */
    private static void linkOnServiceConnected(AudioService$2 target, int profile, BluetoothProfile proxy) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "onServiceConnected", onServiceConnectedSiteType(), onServiceConnectedHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        // The argument types must equal onServiceConnectedSiteType exactly: (AudioService$2, int,
        // BluetoothProfile)void.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, profile, proxy);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType onServiceConnectedSiteType() {
        Class<?>[] parameters = {AudioService$2.class, int.class, BluetoothProfile.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial prepends the receiver, so (int, BluetoothProfile)void becomes
     * onServiceConnectedSiteType, which site checks.
     */
    private static MethodHandle onServiceConnectedHandle() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(AudioService$2.class, "$$robo$$android_media_AudioService_2$onServiceConnected",
                        onServiceConnectedType(), AudioService$2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onServiceConnectedType() {
        Class<?>[] parameters = {int.class, BluetoothProfile.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * The site is in cell 5 and the body handle in cell 6, built the same way as in
     * linkOnServiceConnected.
     */
    private static void linkOnServiceDisconnected(AudioService$2 target, int profile) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "onServiceDisconnected", onServiceDisconnectedSiteType(), onServiceDisconnectedHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        // The static types (AudioService$2, int)void must equal onServiceDisconnectedSiteType for
        // invokeExact.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, profile);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType onServiceDisconnectedSiteType() {
        Class<?>[] parameters = {AudioService$2.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Binds the private disconnect body without virtual dispatch. Prepending the receiver gives
     * (AudioService$2, int)void.
     */
    private static MethodHandle onServiceDisconnectedHandle() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(AudioService$2.class, "$$robo$$android_media_AudioService_2$onServiceDisconnected",
                        onServiceDisconnectedType(), AudioService$2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onServiceDisconnectedType() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Links the initializing site in cell 7 from bootstrapInit. Only the lookup, the name and
     * initSiteType are passed, with no body handle.
     */
    private static Object linkInit(AudioService$2 target) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7, Linkage$.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            // The (Object) cast makes the static return type Object so that invokeExact matches
            // initSiteType.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        // Cell 8 caches the handle to bootstrapInit, whose type is (Lookup, String,
        // MethodType)CallSite.
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(8, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initSiteType() {
        Class<?>[] parameters = {AudioService$2.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked value or linkage failure once per cell.
    private static final class Linkage$ {
        /**
         * Nine cells, 0 to 8. Cells 0 to 2 hold the constructor site, the bootstrap and the
         * constructor body; cells 3 to 6 hold the connect and disconnect sites and bodies; cells 7
         * and 8 hold the init site and init bootstrap.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);
        /**
         * At most one of value and error is set, and get checks error first.
         */
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet writes only into an empty cell. Under a race, the first stored result
            // is the one every thread returns.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap, then rejects a result that is not a CallSite or whose target type
         * differs from arguments[2]. Errors pass through unchanged, and other throwables become
         * BootstrapMethodError.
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
         * Requires at least two bootstrap parameters with Lookup first. It then casts the
         * bootstrap's result through identity for the class in arguments[2].
         */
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
         * A LinkageError cause is returned directly. Otherwise the type chooses the error:
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and any type not listed becomes IncompatibleClassChangeError.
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
            // The cause is kept as the original cause when one exists, and otherwise as the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Inferring T as RuntimeException lets callers write throw pass(...) without declaring
            // checked exceptions.
            throw (T) thrown;
        }
    }
}
