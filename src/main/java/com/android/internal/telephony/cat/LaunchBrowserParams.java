/*
 * Holds the confirmation message, mode and URL of a launch-browser command. Its constructor and
 * setIcon forward to Robolectric call sites that InvokeDynamicSupport bootstraps around the
 * private $$robo$$ bodies. Each site helper reads its slot in Linkage.cells, links the site on
 * first use and calls the target with invokeExact, with exact types taken from the paired xType
 * helpers. The four-argument constructor runs super(details), then $$robo$init to fill
 * __robo_data__, then the constructor site; the no-argument constructor stops after $$robo$init.
 * Linked sites and link failures stay cached per slot in a static array.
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
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Extends CommandParams, which receives the command details; the three package-private fields
 * below are assigned by the $$robo$$ constructor body.
 */
public class LaunchBrowserParams extends CommandParams implements ShadowedObject {

    /**
     * Per-instance object returned by the initializing site; if that site returns null the field
     * stays null, and $$robo$init invokes the site again on its next call.
     */
    public Object __robo_data__;
    /**
     * Confirmation text whose icon setIcon replaces; when it is null, setIcon changes nothing.
     */
    TextMessage mConfirmMsg;
    LaunchBrowserMode mMode;
    String mUrl;

    /**
     * Real constructor body: it stores message, mode and URL as given, without null checks, while
     * the details reach the superclass through super(details) in the public constructor.
     */
    private void $$robo$$com_android_internal_telephony_cat_LaunchBrowserParams$__constructor__(CommandDetails cmdDet,
            TextMessage confirmMsg, String url, LaunchBrowserMode mode) {
        mConfirmMsg = confirmMsg;
        mMode = mode;
        mUrl = url;
    }

    /**
     * Succeeds only when both an icon and a confirmation message are present; for example, a
     * non-null icon with mConfirmMsg null returns false and leaves the object unchanged.
     */
    private final boolean $$robo$$com_android_internal_telephony_cat_LaunchBrowserParams$setIcon(Bitmap icon) {
        if (icon != null && mConfirmMsg != null) {
            mConfirmMsg.icon = icon;
            return true;
        }
        return false;
    }

    /**
     * Forwards to the $$robo$$ body under the plain __constructor__ name, the same name passed to
     * the constructor call site.
     */
    private void __constructor__(CommandDetails details, TextMessage message, String url, LaunchBrowserMode mode) {
        $$robo$$com_android_internal_telephony_cat_LaunchBrowserParams$__constructor__(details, message, url, mode);
    }

    /**
     * super(details) must run first as Java requires; $$robo$init then sets __robo_data__ before
     * the constructor site runs the body that fills the fields.
     */
    public LaunchBrowserParams(CommandDetails details, TextMessage message, String url, LaunchBrowserMode mode) {
        super(details);
        $$robo$init();
        siteConstructor(this, details, message, url, mode);
    }

    /**
     * Package-private override that hands the icon to the setIcon site and returns the site
     * target's boolean unchanged.
     */
    @Override
    boolean setIcon(Bitmap icon) {
        return siteSetIcon(this, icon);
    }

    /**
     * Never reaches the constructor site, so mConfirmMsg, mMode and mUrl stay null; the superclass
     * receives null details.
     */
    public LaunchBrowserParams() {
        super(null);
        $$robo$init();
    }

    /**
     * The null check keeps data that is already set from being replaced.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = siteInitializing(this);
        }
    }
    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }
    /**
     * Slot 0 caches the constructor site, bootstrapped with the name "__constructor__", the
     * five-parameter site type and the body handle; a LinkageError from linking is stored instead
     * and rethrown on every later construction.
     */
    private static void siteConstructor(LaunchBrowserParams self, CommandDetails details, TextMessage message, String url, LaunchBrowserMode mode) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorImplHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, details, message, url, mode);
        } catch (Throwable thrown) {
            // Rethrows the target's exception as is, checked or not.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the static handle to InvokeDynamicSupport.bootstrap used by the constructor
     * and setIcon sites; reflective failures are cached as LinkageErrors through Linkage.failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch(ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, name, requested type and implementation handle in, CallSite out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The receiver comes first because the site is invoked statically with self, followed by the
     * four constructor arguments in order.
     */
    private static MethodType constructorSiteType() {
        Class<?>[] parameters = new Class<?>[5];
        parameters[0] = LaunchBrowserParams.class;
        parameters[1] = CommandDetails.class;
        parameters[2] = TextMessage.class;
        parameters[3] = String.class;
        parameters[4] = LaunchBrowserMode.class;
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial binds the private body without virtual dispatch and prepends the receiver, so
     * the four-parameter void type becomes the five-parameter constructorSiteType that
     * Linkage.site checks against.
     */
    private static MethodHandle constructorImplHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(LaunchBrowserParams.class, "$$robo$$com_android_internal_telephony_cat_LaunchBrowserParams$__constructor__", constructorImplType(), LaunchBrowserParams.class), null);
            } catch(ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorImplType() {
        Class<?>[] parameters = new Class<?>[4];
        parameters[0] = CommandDetails.class;
        parameters[1] = TextMessage.class;
        parameters[2] = String.class;
        parameters[3] = LaunchBrowserMode.class;
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 3 caches the setIcon site; the (boolean) cast at the call is what makes invokeExact
     * match the (LaunchBrowserParams, Bitmap)boolean site type.
     */
    private static boolean siteSetIcon(LaunchBrowserParams self, Bitmap icon) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setIcon", setIconSiteType(), setIconImplHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, icon);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Boolean.TYPE is the primitive boolean, matching the (boolean) cast at the call.
     */
    private static MethodType setIconSiteType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = LaunchBrowserParams.class;
        parameters[1] = Bitmap.class;
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    /**
     * Slot 4; the receiver is prepended, so (Bitmap)boolean becomes (LaunchBrowserParams,
     * Bitmap)boolean.
     */
    private static MethodHandle setIconImplHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(LaunchBrowserParams.class, "$$robo$$com_android_internal_telephony_cat_LaunchBrowserParams$setIcon", setIconImplType(), LaunchBrowserParams.class), null);
            } catch(ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType setIconImplType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = Bitmap.class;
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    /**
     * Slot 5 caches the initializing site, linked through bootstrapInit without an implementation
     * handle; its target maps the instance to the object kept in __robo_data__.
     */
    private static Object siteInitializing(LaunchBrowserParams self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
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
     * Slot 6 holds a separate handle because bootstrapInit takes three arguments, not four.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch(ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = LaunchBrowserParams.class;
        return MethodType.methodType(Object.class, parameters);
    }


    // Caches each linked call site or handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Seven slots, indexes 0 to 6, one per site or handle helper above.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * Only the first compareAndSet fills a slot; a thread that lost a race gets the stored
         * winner back, so all threads use one result per slot.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        /**
         * A cached error is rethrown on every call, so linking is not tried again.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }
        /**
         * arguments[2] is the requested MethodType; the bootstrap result must be a CallSite whose
         * target has exactly that type. Errors propagate unchanged and anything else is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Takes only a bootstrap with at least two parameters and a Lookup first; the result
         * passes through an identity handle of the Class in arguments[2], which checks or converts
         * it to that type.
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
         * Returns a LinkageError cause as is; otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, falling back to
         * IncompatibleClassChangeError. For example, an IllegalAccessException with no cause
         * becomes an IllegalAccessError carrying its message, with the exception itself as the
         * cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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
        }
        /**
         * Throws any Throwable unchecked through the type parameter cast; the RuntimeException
         * return type exists only so callers can write throw Linkage.pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
