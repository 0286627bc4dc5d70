/*
 * Holds the tone settings and optional text message of a play-tone command, plus a setter that
 * attaches an icon to that message. The five-argument constructor first hands commandDetails to
 * CommandParams, then runs $$robo$init, then calls its private body through a call site linked by
 * Robolectric's InvokeDynamicSupport. setIcon reaches its body through a call site in the same
 * way. Linked sites, handles and any linking error are kept in the Linkage slot array, so later
 * calls reuse the first result kept.
 */
package com.android.internal.telephony.cat;

import android.graphics.Bitmap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;

public class PlayToneParams extends CommandParams implements org.robolectric.internal.bytecode.ShadowedObject{
/**
 * Per-instance object returned by the initializing call site. $$robo$init writes it only while it
 * is null, and $$robo$getData reads it back.
 */
public Object __robo_data__;
    /**
     * Built in the constructor body; stays null after the no-argument constructor.
     */
    ToneSettings mSettings;
    /**
     * May be null, in which case setIcon leaves it alone and returns false.
     */
    TextMessage mTextMsg;

        /**
         * commandDetails has already gone to the superclass constructor and is not stored again
         * here. Note the reordering: ToneSettings receives duration, tone, vibrate, while this
         * method takes tone before duration.
         */
        private void $$robo$$com_android_internal_telephony_cat_PlayToneParams$__constructor__(com.android.internal.telephony.cat.CommandDetails commandDetails, com.android.internal.telephony.cat.TextMessage textMsg, com.android.internal.telephony.cat.Tone tone, com.android.internal.telephony.cat.Duration duration, boolean vibrate){
            mTextMsg = textMsg;
            mSettings = new com.android.internal.telephony.cat.ToneSettings(duration, tone, vibrate);
        }

        private final boolean $$robo$$com_android_internal_telephony_cat_PlayToneParams$setIcon(android.graphics.Bitmap icon){
            // With both icon and message non-null, the message's icon is replaced and true comes
            // back. A null icon or a null message leaves everything unchanged and yields false.
            if ((icon != null) && (mTextMsg != null)) {
                mTextMsg.icon = icon;
                return true;
            }
            return false;
        }

        private void __constructor__(CommandDetails commandDetails, TextMessage textMsg, Tone tone, Duration duration, boolean vibrate) {
            $$robo$$com_android_internal_telephony_cat_PlayToneParams$__constructor__(commandDetails, textMsg, tone, duration, vibrate);
        }

        public PlayToneParams(CommandDetails commandDetails, TextMessage textMsg, Tone tone, Duration duration, boolean vibrate) {
            // The order is fixed: the superclass must run first, then the data object is set, and
            // only then does the body fill mTextMsg and mSettings through slot 0.
            super(commandDetails); $$robo$init(); invokeConstructor(this, commandDetails, textMsg, tone, duration, vibrate);
        }

        boolean setIcon(Bitmap icon) {
            return invokeSetIcon(this, icon);
        }

        public PlayToneParams() {
            // Skips the constructor call site entirely: CommandParams receives null, mSettings and
            // mTextMsg stay null, and only __robo_data__ is set.
            super(null);
            $$robo$init();
        }

    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

        public Object $$robo$getData() {
            return __robo_data__;
        }

    private static void invokeConstructor(PlayToneParams instance, CommandDetails commandDetails, TextMessage textMessage, Tone tone, Duration duration, boolean vibrate) {
        // Links slot 0 lazily with the type (PlayToneParams, CommandDetails, TextMessage, Tone,
        // Duration, boolean)void. A LinkageError from linking is cached, so each later
        // construction rethrows it.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (final LinkageError error) {
                linkage = Linkage.keep (0, null, error);}
        }
        // invokeExact matches on the declared static types of these arguments, so each parameter
        // type must stay exactly as in constructorType(), with vibrate kept as a primitive
        // boolean.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, commandDetails, textMessage, tone, duration, vibrate);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);}
    }

    private static MethodHandle bootstrapHandle() {
        // Resolves InvokeDynamicSupport.bootstrap once into slot 1 for both body call sites. A
        // failed lookup is stored as a LinkageError and rethrown on each call.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (final ReflectiveOperationException exception) {
                linkage = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (final LinkageError error) {
                linkage = Linkage.keep(1, null, error);}
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // site passes lookup, name, type and body handle positionally in exactly this order.
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        final Class<?>[] parameters = {PlayToneParams.class, CommandDetails.class, TextMessage.class, Tone.class, Duration.class, boolean.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        // findSpecial prepends the PlayToneParams receiver to the body's five parameters, giving
        // exactly constructorType() for the site check.
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                2,
                                MethodHandles.lookup()
                                .findSpecial(
                                        PlayToneParams.class,
                                        "$$robo$$com_android_internal_telephony_cat_PlayToneParams$__constructor__",
                                        constructorParamsType(),
                                        PlayToneParams.class),
                                null);
            } catch (final ReflectiveOperationException exception) {
                linkage = Linkage.keep(2, null, Linkage.failure(exception));
            } catch (final LinkageError error) {
                linkage = Linkage.keep(2, null, error);}
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorParamsType() {
        final Class<?>[] parameters = {CommandDetails.class, TextMessage.class, Tone.class, Duration.class, boolean.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static boolean invokeSetIcon(PlayToneParams instance, Bitmap icon) {
        // The setIcon call site goes in slot 3. Its body handle comes from slot 4 and has the type
        // (PlayToneParams, Bitmap)boolean.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setIcon", setIconType(), setIconHandle()), null);
            } catch (final LinkageError error) {
                linkage = Linkage.keep(3, null, error);}
        }
        try {
            // The (boolean) cast sets the return type used by invokeExact; casting to Boolean or
            // Object instead would fail with WrongMethodTypeException.
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(instance, icon);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);}
    }

    private static MethodType setIconType() {
        final Class<?>[] parameters = {PlayToneParams.class, Bitmap.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static MethodHandle setIconHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                4,
                                MethodHandles.lookup()
                                .findSpecial(
                                        PlayToneParams.class,
                                        "$$robo$$com_android_internal_telephony_cat_PlayToneParams$setIcon",
                                        setIconParamType(),
                                        PlayToneParams.class),
                                null);
            } catch (final ReflectiveOperationException exception) {
                linkage = Linkage.keep(4, null, Linkage.failure(exception));
            } catch (final LinkageError error) {
                linkage = Linkage.keep(4, null, error);}
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType setIconParamType() {
        final Class<?>[] parameters = {Bitmap.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static Object invokeInit(PlayToneParams instance) {
        // Uses bootstrapInit with no body handle; the resulting site, of type
        // (PlayToneParams)Object, is cached in slot 5 and supplies the data object.
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (final LinkageError error) {
                linkage = Linkage.keep(5, null, error);}
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);}
    }

    private static MethodHandle bootstrapInitHandle() {
        // Slot 6 holds the bootstrapInit handle, and a failed lookup is cached there as a
        // LinkageError.
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (final ReflectiveOperationException exception) {
                linkage = Linkage.keep(6, null, Linkage.failure(exception));
            } catch (final LinkageError error) {
                linkage = Linkage.keep(6, null, error);}
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() {
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        final Class<?>[] parameters = {PlayToneParams.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle, or the error from linking it, in a fixed slot.
    private static final class Linkage {
        /**
         * Seven slots, one for each index from 0 to 6 used above; a new linked call needs a new
         * index and a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);;

        final Object value;

        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            // Only the first entry stored in a slot survives, and threads that lose the race
            // receive the winner's entry, errors included.
            cells.compareAndSet(cell, (Linkage) null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Rethrows the cached error instance on every call rather than a fresh one.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                // A non-CallSite result becomes ClassCastException here and is then wrapped as
                // BootstrapMethodError below.
                if ((!(made instanceof CallSite))) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType the caller passed; a mismatched target is
                // rejected now rather than at invokeExact.
                if ((!((CallSite) made).getTarget().type().equals(arguments[2]))) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);}
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if ((bootstrap.type().parameterCount() < 2)) {
                    throw new BootstrapMethodError();
                }
                if ((bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity(((Class<?>) arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);}
        }

        static LinkageError failure(final ReflectiveOperationException thrown) {
            // Same mapping as elsewhere: a LinkageError cause is reused. Otherwise the reflective
            // exception's kind picks IllegalAccessError, NoSuchMethodError, NoSuchFieldError or
            // IncompatibleClassChangeError.
            if ((thrown.getCause() instanceof LinkageError)) {
                return (LinkageError) thrown.getCause();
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
            error.initCause(((thrown.getCause() == null) ? thrown : thrown.getCause()));
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            // The method never returns normally; the RuntimeException return type only lets
            // callers write throw pass(x).
            throw ((T) thrown);
        }
    }
}
