/*
 * Fades a TextView's text color on each animation frame by taking the animated integer as the
 * alpha byte and keeping the red, green and blue of startColor. The constructor and the update
 * callback each run through a lazily bootstrapped CallSite: the public member calls a static site
 * method, which builds the site once through InvokeDynamicSupport with a handle to the private
 * body, stores it in a seven-slot table shared by all instances, and invokes its target. An init
 * site supplies the per-instance data before the constructor body runs, and any link failure is
 * stored and rethrown on each later call.
 */
package android.transition;

import android.animation.ValueAnimator;
import android.widget.TextView;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ChangeTextClosure2 implements ValueAnimator.AnimatorUpdateListener, ShadowedObject {
    /**
     * Per-instance value from the init call site; null until $$robo$init runs, then returned by
     * $$robo$getData.
     */
    public java.lang.Object __robo_data__;
    ChangeText changeText;
    TextView view;
    /**
     * Source of the red, green and blue bytes; its own alpha byte is discarded on every frame.
     */
    int startColor;

    /**
     * Passes its three arguments straight to the body method, which the public constructor reaches
     * through the call site instead.
     */
    private void __constructor__(ChangeText changeText, TextView view, int startColor) {
        $$robo$$android_transition_ChangeText_2$__constructor__ ( changeText, view, startColor );
    }

    /**
     * Stores the arguments as given; constructorHandle finds it by this exact name and parameter
     * list, so changing either makes the first construction fail with NoSuchMethodError.
     */
    private void $$robo$$android_transition_ChangeText_2$__constructor__(ChangeText changeText, TextView view, int startColor) {
                this.changeText = changeText;
                this.view = view;
                this.startColor = startColor;
            }

    /**
     * Init comes first so __robo_data__ exists before the body runs through the call site; if
     * linking fails the fields stay unset and the error propagates.
     */
    public ChangeTextClosure2(ChangeText changeText, TextView view, int startColor)  {
        $$robo$init();
        constructorSite(this, changeText, view, startColor);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Each frame goes through the call site in cell 3, which is built on the first update.
        animationUpdateSite(this, animation);
    }

    private final void $$robo$$android_transition_ChangeText_2$onAnimationUpdate(ValueAnimator animation) {
                // getAnimatedValue must yield an Integer; any other boxed type fails the cast with
                // ClassCastException.
                final int currAlpha = (int) (animation.getAnimatedValue());
                // The alpha is shifted into the top byte, not clamped, so 0 to 255 is the useful
                // range and 256 shifts out to 0. For example, startColor 0xFF336699 with alpha 128
                // gives 0x80000000 | 0x00336699 = 0x80336699.
                view.setTextColor((currAlpha << 24) | (startColor & 0x00ff0000) |
                        (startColor & 0x0000ff00) | (startColor & 0x000000ff));
            }

    /**
     * Leaves view and changeText null and startColor zero; only the per-instance data is set.
     */
    public ChangeTextClosure2() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Repeated calls keep the first value because of the null check.
        if (__robo_data__ == null) __robo_data__ = initSite(this);
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }


    /**
     * Caches a lookup result or the LinkageError that replaced it, so a broken link fails the same
     * way every time without another lookup.
     */
    private static final class Linkage {
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Slot layout: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 update
         * site, 4 update body handle, 5 init site, 6 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        /**
         * Only an empty slot is filled; under a race the first stored Linkage wins and is what
         * every caller receives.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * args[2] is always the requested MethodType; the result must be a CallSite whose target
         * has exactly that type. The two check failures and any other non-Error throwable come out
         * wrapped in BootstrapMethodError, and Errors pass through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Accepts only a bootstrap with Lookup as the first of at least two parameters and casts
         * its result to the class in args[2]; any failure becomes BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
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

        /**
         * A LinkageError cause is returned directly; otherwise the exception type picks
         * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by default,
         * IncompatibleClassChangeError, with the original cause, or the exception itself, attached
         * as cause.
         */
        static LinkageError failure(ReflectiveOperationException err) {
            if (err.getCause() instanceof LinkageError) {
                return (LinkageError) err.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(err.getMessage());
            }
            if (err instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(err.getMessage());
            }
            if (err instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(err.getMessage());
            }
            linkageError.initCause(err.getCause() == null ? err : err.getCause());
            return linkageError;
        }

        /**
         * Rethrows t unchecked and unwrapped; it never returns, and its return type only lets
         * callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Builds the site in cell 0 from the bootstrap handle, __constructor__, the four-parameter
     * type and the body handle; a LinkageError from any of these steps is stored there too.
     */
    private static void constructorSite(android.transition.ChangeTextClosure2 receiver, android.transition.ChangeText changeText, android.widget.TextView view, int startColor) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError err) {
                linkage = Linkage.keep(0, null, err);
            }
        }
        // invokeExact requires the exact type (ChangeTextClosure2, ChangeText, TextView, int)
        // returning void, which site has already checked against constructorType.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, changeText, view, startColor);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Shared by the constructor and update sites; cached in cell 1.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap",  bootstrapType()), null);
            } catch (ReflectiveOperationException err) {
                linkage = Linkage.keep(1, null, Linkage.failure(err));
            } catch (LinkageError err) {
                linkage = Linkage.keep(1, null, err);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[4];
        types[0] = MethodHandles.Lookup.class;
        types[1] = String.class;
        types[2] = MethodType.class;
        types[3] = MethodHandle.class;
        return MethodType.methodType(CallSite.class, types);
    }

    /**
     * Receiver plus the three constructor parameters in order, matching the body handle once
     * findSpecial puts the receiver first.
     */
    private static java.lang.invoke.MethodType constructorType() {
        Class<?>[] types = new Class<?>[4];
        types[0] = android.transition.ChangeTextClosure2.class;
        types[1] = android.transition.ChangeText.class;
        types[2] = android.widget.TextView.class;
        types[3] = int.class;
        return MethodType.methodType(void.class, types);
    }

    /**
     * findSpecial with this class as caller binds the private body directly and prepends the
     * receiver.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(ChangeTextClosure2.class, "$$robo$$android_transition_ChangeText_2$__constructor__",  constructorImplType(), ChangeTextClosure2.class), null);
            } catch (ReflectiveOperationException err) {
                linkage = Linkage.keep(2, null, Linkage.failure(err));
            } catch (LinkageError err) {
                linkage = Linkage.keep(2, null, err);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType constructorImplType() {
        Class<?>[] types = new Class<?>[3];
        types[0] = android.transition.ChangeText.class;
        types[1] = android.widget.TextView.class;
        types[2] = int.class;
        return MethodType.methodType(void.class, types);
    }

    /**
     * Same pattern as constructorSite with the name onAnimationUpdate, caching the site or its
     * error in cell 3.
     */
    private static void animationUpdateSite(android.transition.ChangeTextClosure2 receiver, android.animation.ValueAnimator animation) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationUpdate", animationUpdateType(), animationUpdateHandle()), null);
            } catch (LinkageError err) {
                linkage = Linkage.keep(3, null, err);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, animation);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodType animationUpdateType() {
        Class<?>[] types = new Class<?>[2];
        types[0] = android.transition.ChangeTextClosure2.class;
        types[1] = android.animation.ValueAnimator.class;
        return MethodType.methodType(void.class, types);
    }

    /**
     * Update body handle, cached in cell 4.
     */
    private static java.lang.invoke.MethodHandle animationUpdateHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(ChangeTextClosure2.class, "$$robo$$android_transition_ChangeText_2$onAnimationUpdate",  animationUpdateImplType(), ChangeTextClosure2.class), null);
            } catch (ReflectiveOperationException err) {
                linkage = Linkage.keep(4, null, Linkage.failure(err));
            } catch (LinkageError err) {
                linkage = Linkage.keep(4, null, err);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType animationUpdateImplType() {
        Class<?>[] types = new Class<?>[1];
        types[0] = android.animation.ValueAnimator.class;
        return MethodType.methodType(void.class, types);
    }

    /**
     * The init site gets no handle, so site sees only lookup, name and type; the Object it returns
     * is stored as __robo_data__.
     */
    private static java.lang.Object initSite(android.transition.ChangeTextClosure2 instance) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing",  initType()), null);
            } catch (LinkageError err) {
                linkage = Linkage.keep(5, null, err);
            }
        }
        try {
            return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * bootstrapInit takes Lookup, String and MethodType; cached in cell 6.
     */
    private static java.lang.invoke.MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",  initBootstrapType()), null);
            } catch (ReflectiveOperationException err) {
                linkage = Linkage.keep(6, null, Linkage.failure(err));
            } catch (LinkageError err) {
                linkage = Linkage.keep(6, null, err);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType initBootstrapType() {
        Class<?>[] types = new Class<?>[3];
        types[0] = MethodHandles.Lookup.class;
        types[1] = String.class;
        types[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, types);
    }

    /**
     * Receiver in, Object out, as the cast in initSite expects.
     */
    private static java.lang.invoke.MethodType initType() {
        Class<?>[] types = new Class<?>[1];
        types[0] = android.transition.ChangeTextClosure2.class;
        return MethodType.methodType(Object.class, types);
    }
}
