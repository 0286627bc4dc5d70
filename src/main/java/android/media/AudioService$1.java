/*
 * Handles audio-system error callbacks for an AudioService, sending a message to the service's
 * audio handler when error code 100 arrives. The constructor and onError do not run their bodies
 * directly. Each calls a static link method, which takes a CallSite from Linkage$.cells and
 * invokes its target exactly. On first use, that site is built from InvokeDynamicSupport.bootstrap
 * and a findSpecial handle on the private $$robo$$ body. $$robo$init fills __robo_data__ before
 * the constructor body stores this$0. Linkage results, failures included, are static and shared by
 * every instance.
 */
package android.media;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class AudioService$1 implements AudioSystem.ErrorCallback, ShadowedObject {
    /**
     * Per-instance value produced by the initializing call site and returned by $$robo$getData.
     */
    public Object __robo_data__;
    /**
     * Enclosing AudioService. It is set only by the constructor body, and onError reads its
     * mAudioHandler field by reflection.
     */
    AudioService this$0;

    private void $$robo$$android_media_AudioService_1$__constructor__(AudioService service) {
        this$0 = service;
    }

    /**
     * Only error 100 has an effect. It calls AudioService's private static sendMsg with the
     * service's mAudioHandler and then 4, 1, 0, 0, null and 0, in that order. Every other code
     * falls to the empty default. The ClassParameter types select the overload, so they must match
     * sendMsg's declared parameter types.
     */
    private final void $$robo$$android_media_AudioService_1$onError(int error) {
        switch (error) {
            case 100:
                ReflectionHelpers.callStaticMethod(AudioService.class, "sendMsg", ClassParameter.from(android.os.Handler.class, ReflectionHelpers.getField(this$0, "mAudioHandler")), ClassParameter.from(int.class, 4), ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null), ClassParameter.from(int.class, 0));
                break;
            default:
                break;
        }
    }

    private void __constructor__(AudioService service) {
        $$robo$$android_media_AudioService_1$__constructor__(service);
    }

    /**
     * Instance data is set up first, and then the constructor body runs through the cell 0 call
     * site. So __robo_data__ exists before this$0 is assigned.
     */
    public AudioService$1(AudioService service) {
        $$robo$init();
        linkConstructor(this, service);
    }

    @Override
    public void onError(int error) {
        linkOnError(this, error);
    }

    /**
     * Sets up instance data but never runs the constructor body, so this$0 stays null.
     */
    public AudioService$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Filled once per instance. A null result from linkInit lets a later call try again.
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Dispatches the constructor body through the Robolectric call site.
    private static void linkConstructor(AudioService$1 target, AudioService service) {
        // Cell 0 holds either the linked CallSite or the LinkageError raised while linking it. An
        // empty cell is built here and stored through keep.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()),
                        null);
            } catch (LinkageError error) {
                // The failure is cached as well. Every later construction then rethrows the same
                // error from get instead of linking again.
                linked = Linkage$.keep(0, null, error);
            }
        }
        // invokeExact needs the static types of this call to equal constructorSiteType exactly,
        // (AudioService$1, AudioService)void. Changing a parameter type here breaks the call.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, service);
        } catch (Throwable thrown) {
            // pass rethrows whatever the body threw, checked or not, without wrapping it.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * The bootstrap handle in cell 1 is shared by linkConstructor and linkOnError.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become the matching LinkageError. For example, a
                // NoSuchMethodException becomes a NoSuchMethodError.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        // Throws the cached error if the lookup failed; otherwise returns the handle to
        // InvokeDynamicSupport.bootstrap.
        return (MethodHandle) linked.get();
    }

    /**
     * findStatic needs the bootstrap to have exactly (Lookup, String, MethodType,
     * MethodHandle)CallSite, or the lookup fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Both the invokeExact in linkConstructor and the target-type check in site compare against
     * this type.
     */
    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {AudioService$1.class, AudioService.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as caller binds the private method without virtual dispatch. It
     * also adds the receiver first, so constructorType, (AudioService)void, yields (AudioService$1,
     * AudioService)void, which equals constructorSiteType as site requires.
     */
    private static MethodHandle constructorHandle() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(AudioService$1.class, "$$robo$$android_media_AudioService_1$__constructor__",
                        constructorType(), AudioService$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {AudioService.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Follows the same scheme as linkConstructor. Cell 3 holds the site, cell 4 holds the body
     * handle, and the bootstrap is shared from cell 1. The static types (AudioService$1, int)void
     * must equal onErrorSiteType for invokeExact.
     */
    private static void linkOnError(AudioService$1 target, int error) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "onError", onErrorSiteType(), onErrorHandle()), null);
            } catch (LinkageError linkageError) {
                linked = Linkage$.keep(3, null, linkageError);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, error);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType onErrorSiteType() {
        Class<?>[] parameters = {AudioService$1.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial prepends the receiver, so onErrorType (int)void becomes (AudioService$1,
     * int)void. That matches onErrorSiteType, which site checks.
     */
    private static MethodHandle onErrorHandle() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(AudioService$1.class, "$$robo$$android_media_AudioService_1$onError", onErrorType(),
                        AudioService$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onErrorType() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Links the initializing site in cell 5 from bootstrapInit. It passes no body handle, only the
     * lookup, the name and initSiteType.
     */
    private static Object linkInit(AudioService$1 target) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            // The (Object) cast gives the call the static return type Object, which invokeExact
            // needs in order to match initSiteType.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 6 caches the handle to InvokeDynamicSupport.bootstrapInit, whose type is (Lookup,
     * String, MethodType)CallSite.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initSiteType() {
        Class<?>[] parameters = {AudioService$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked value or linkage failure once per cell.
    private static final class Linkage$ {
        /**
         * Seven cells, 0 to 6, one per lookup or site above. Each is written at most once.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        /**
         * Only one of value and error is meaningful: get throws error when it is set and otherwise
         * returns value.
         */
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet fills only an empty cell. If two threads link at once, the first
            // result stored wins and both return it.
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
         * Calls the bootstrap with (Lookup, name, site type, ...) and checks that the result is a
         * CallSite whose target type equals arguments[2]. Errors pass through unchanged. Any other
         * throwable is wrapped in BootstrapMethodError, including the ClassCastException and
         * WrongMethodTypeException thrown here.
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
         * Requires a bootstrap with at least two parameters whose first is Lookup. The bootstrap's
         * result is passed through identity for the class in arguments[2], which casts it to that
         * type. Failures are wrapped as in site.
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
         * A LinkageError cause is returned as it is. Otherwise the exception type chooses the
         * error, and anything unlisted becomes IncompatibleClassChangeError. The cause becomes the
         * original cause if there is one, or else the exception itself.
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
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T is inferred as RuntimeException at each call, so callers can write throw pass(...)
            // with no checked exception declared.
            throw (T) thrown;
        }
    }
}
