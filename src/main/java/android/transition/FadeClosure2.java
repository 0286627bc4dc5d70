/*
 * An animator listener that finishes a fade. When the animation ends, it sets the faded view's
 * transition alpha back to 1, applies the saved visibility to the view to keep, and removes the
 * overlay view from the scene root's overlay. Pause also removes the overlay view, and resume adds
 * it back. The constructor and the three callbacks don't run their bodies directly. Each calls a
 * static site method that lazily links a CallSite through Robolectric's InvokeDynamicSupport
 * bootstrap, caches the link result in one slot of Linkage.cells, and invokes the site's target.
 * Link failures are cached as well, so a failed link is rethrown on every later call.
 */
package android.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class FadeClosure2 extends AnimatorListenerAdapter implements ShadowedObject {

    /**
     * The original constructor body.
     */
    private void $$robo$$android_transition_Fade_2$__constructor__(android.transition.Fade fade, android.view.View view, android.view.View viewToKeep, int visibility, android.view.View overlayView, android.view.ViewGroup sceneRoot) {
        // Keeps the six constructor arguments in package-private fields that the three callbacks
        // read later. No argument is checked for null here.
        this.fade = fade;
        finalView = view;
        finalViewToKeep = viewToKeep;
        finalVisibility = visibility;
        finalOverlayView = overlayView;
        finalSceneRoot = sceneRoot;
    }

    public java.lang.Object __robo_data__;

    /**
     * Invoke the original onAnimationEnd(Animator) method, bypassing robolectric.
     */
    private final void $$robo$$android_transition_Fade_2$onAnimationEnd(android.animation.Animator animation) {
        // Alpha is reset unconditionally, so finalView must be non-null by the time the animation
        // ends. Otherwise this line throws NullPointerException.
        finalView.setTransitionAlpha(1.0F);
        // viewToKeep is optional. When it is null, no visibility change is applied at all.
        if (finalViewToKeep != null) {
            finalViewToKeep.setVisibility(finalVisibility);
        }
        // finalSceneRoot is dereferenced only when an overlay view exists, so a null scene root is
        // tolerated whenever overlayView is null.
        if (finalOverlayView != null) {
            finalSceneRoot.getOverlay().remove(finalOverlayView);
        }
    }

    /**
     * Invoke the original onAnimationPause(Animator) method, bypassing robolectric.
     */
    private final void $$robo$$android_transition_Fade_2$onAnimationPause(android.animation.Animator animation) {
        // While the animation is paused, the overlay view is taken out of the scene root's
        // overlay. Resume below adds it back, so pause and resume are expected to alternate.
        if (finalOverlayView != null) {
            finalSceneRoot.getOverlay().remove(finalOverlayView);
        }
    }

    /**
     * Invoke the original onAnimationResume(Animator) method, bypassing robolectric.
     */
    private final void $$robo$$android_transition_Fade_2$onAnimationResume(android.animation.Animator animation) {
        if (finalOverlayView != null) {
            finalSceneRoot.getOverlay().add(finalOverlayView);
        }
    }

    /**
     * Forwards all six arguments unchanged to the $$robo$$ constructor body that assigns the
     * fields.
     */
    private void __constructor__(android.transition.Fade fade, android.view.View view, android.view.View viewToKeep, int visibility, android.view.View overlayView, android.view.ViewGroup sceneRoot) {
        $$robo$$android_transition_Fade_2$__constructor__(fade, view, viewToKeep, visibility, overlayView, sceneRoot);
    }

    public FadeClosure2(android.transition.Fade fade, android.view.View view, android.view.View viewToKeep, int visibility, android.view.View overlayView, android.view.ViewGroup sceneRoot) {
        // Initialization runs first, so __robo_data__ is already set when the constructor call
        // site is invoked.
        $$robo$init();
        siteConstructor(this, fade, view, viewToKeep, visibility, overlayView, sceneRoot);
    }

    @Override
    public void onAnimationEnd(android.animation.Animator animation) {
        // Like pause and resume, this dispatches through a static site method instead of running
        // the body here, so whatever target the linked call site holds decides what runs.
        siteOnAnimationEnd(this, animation);
    }

    @Override
    public void onAnimationPause(android.animation.Animator animation) {
        siteOnAnimationPause(this, animation);
    }

    @Override
    public void onAnimationResume(android.animation.Animator animation) {
        siteOnAnimationResume(this, animation);
    }

    /**
     * These fields are filled only through the six-argument constructor path. After the no-arg
     * constructor they stay null, and finalVisibility stays 0, so onAnimationEnd on such an
     * instance fails on finalView.
     */
    android.transition.Fade fade;

    android.view.View finalView;

    android.view.View finalViewToKeep;

    int finalVisibility;

    android.view.View finalOverlayView;

    android.view.ViewGroup finalSceneRoot;

    /**
     * Sets up __robo_data__ only. Every captured field keeps its default value.
     */
    public FadeClosure2() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check makes repeated calls keep the first value. If siteInitializing returns
        // null, the next call tries again.
        if (__robo_data__ == null) {
            __robo_data__ = siteInitializing(this);
        }
    }
    @Override
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }
    /**
     * Cell 0 caches the constructor call site. Two threads may both see null and both link, but
     * keep's compareAndSet stores only the first result, and both threads go on with that stored
     * one.
     */
    private static void siteConstructor(android.transition.FadeClosure2 receiver, android.transition.Fade fade, android.view.View view, android.view.View viewToKeep, int visibility, android.view.View overlayView, android.view.ViewGroup sceneRoot) {
        Linkage cache = Linkage.cells.get(0);
        if (cache == null) try {
            cache = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                    "__constructor__",
                    constructorType(), constructorHandle()), null);
        } catch (LinkageError error) {
            // A LinkageError from linking is cached in the cell, so every later construction
            // rethrows this same error instead of linking again.
            cache = Linkage.keep(0, null, error);
        }
        // invokeExact needs the exact type (FadeClosure2, Fade, View, View, int, View,
        // ViewGroup)void. Linkage.site has already checked that the target's type equals
        // constructorType().
        try {
            ((CallSite) cache.get()).getTarget().invokeExact(receiver, fade, view, viewToKeep, visibility, overlayView, sceneRoot);
        } catch (Throwable thrown) {
            // pass rethrows the throwable unchanged, checked exceptions included, without wrapping
            // it.
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap. The constructor site and the
     * three callback sites all share it.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cache = Linkage.cells.get(1);
        if (cache == null) try {
            cache = Linkage.keep(1, MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
        } catch (ReflectiveOperationException thrown) {
            // Reflective lookup failures are turned into the matching LinkageError by failure(),
            // so every cell stores its failure as the same kind of error.
            cache = Linkage.keep(1, null, Linkage.failure(thrown));
        } catch (LinkageError error) {
            cache = Linkage.keep(1, null, error);
        }
        return (MethodHandle) cache.get();
    }
    /**
     * The bootstrap takes a lookup, a name, a call-site type and one extra MethodHandle, and
     * returns a CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?> parameters[] = { MethodHandles.Lookup.class, String.class,
                MethodType.class, MethodHandle.class };
        return MethodType.methodType(CallSite.class, parameters);
    }
    /**
     * The receiver comes first, then the six constructor arguments. This is the exact type the
     * constructor site's target must have.
     */
    private static MethodType constructorType() {
        Class<?> parameters[] = { android.transition.FadeClosure2.class, android.transition.Fade.class,
                android.view.View.class, android.view.View.class, int.class,
                android.view.View.class, android.view.ViewGroup.class };
        return MethodType.methodType(void.class, parameters);
    }
    /**
     * Cell 2. findSpecial with FadeClosure2 as the caller binds the private body without virtual
     * dispatch. It prepends the receiver to superConstructorType, which yields exactly
     * constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage cache = Linkage.cells.get(2);
        if (cache == null) try {
            cache = Linkage.keep(2, MethodHandles.lookup()
                    .findSpecial(android.transition.FadeClosure2.class, "$$robo$$android_transition_Fade_2$__constructor__",
                    superConstructorType(), android.transition.FadeClosure2.class), null);
        } catch (ReflectiveOperationException thrown) {
            cache = Linkage.keep(2, null, Linkage.failure(thrown));
        } catch (LinkageError error) {
            cache = Linkage.keep(2, null, error);
        }
        return (MethodHandle) cache.get();
    }
    /**
     * Same as constructorType but without the leading receiver, since findSpecial adds that
     * receiver itself.
     */
    private static MethodType superConstructorType() {
        Class<?> parameters[] = { android.transition.Fade.class, android.view.View.class,
                android.view.View.class, int.class, android.view.View.class,
                android.view.ViewGroup.class };
        return MethodType.methodType(void.class, parameters);
    }
    /**
     * Cell 3 holds the call site and cell 4 its handle. Linking, caching and rethrowing follow the
     * same pattern as siteConstructor.
     */
    private static void siteOnAnimationEnd(android.transition.FadeClosure2 receiver, android.animation.Animator animation) {
        Linkage cache = Linkage.cells.get(3);
        if (cache == null) try {
            cache = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                    "onAnimationEnd",
                    siteAnimatorType(), onAnimationEndHandle()), null);
        } catch (LinkageError error) {
            cache = Linkage.keep(3, null, error);
        }
        try {
            ((CallSite) cache.get()).getTarget().invokeExact(receiver, animation);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * The call-site type shared by all three callback sites: (FadeClosure2, Animator)void.
     */
    private static MethodType siteAnimatorType() {
        Class<?> parameters[] = { android.transition.FadeClosure2.class, android.animation.Animator.class };
        return MethodType.methodType(void.class, parameters);
    }
    private static MethodHandle onAnimationEndHandle() {
        Linkage cache = Linkage.cells.get(4);
        if (cache == null) try {
            cache = Linkage.keep(4, MethodHandles.lookup()
                    .findSpecial(android.transition.FadeClosure2.class, "$$robo$$android_transition_Fade_2$onAnimationEnd",
                    animatorHandleType(), android.transition.FadeClosure2.class), null);
        } catch (ReflectiveOperationException thrown) {
            cache = Linkage.keep(4, null, Linkage.failure(thrown));
        } catch (LinkageError error) {
            cache = Linkage.keep(4, null, error);
        }
        return (MethodHandle) cache.get();
    }
    /**
     * This type has no receiver. findSpecial prepends FadeClosure2 to it, which gives
     * siteAnimatorType, so the site type check passes.
     */
    private static MethodType animatorHandleType() {
        Class<?> parameters[] = { android.animation.Animator.class };
        return MethodType.methodType(void.class, parameters);
    }
    /**
     * Cells 5 and 6 serve pause, with the same link-once, cache-failure behaviour as the end
     * callback.
     */
    private static void siteOnAnimationPause(android.transition.FadeClosure2 receiver, android.animation.Animator animation) {
        Linkage cache = Linkage.cells.get(5);
        if (cache == null) try {
            cache = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                    "onAnimationPause",
                    siteAnimatorType(), onAnimationPauseHandle()), null);
        } catch (LinkageError error) {
            cache = Linkage.keep(5, null, error);
        }
        try {
            ((CallSite) cache.get()).getTarget().invokeExact(receiver, animation);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static MethodHandle onAnimationPauseHandle() {
        Linkage cache = Linkage.cells.get(6);
        if (cache == null) try {
            cache = Linkage.keep(6, MethodHandles.lookup()
                    .findSpecial(android.transition.FadeClosure2.class, "$$robo$$android_transition_Fade_2$onAnimationPause",
                    animatorHandleType(), android.transition.FadeClosure2.class), null);
        } catch (ReflectiveOperationException thrown) {
            cache = Linkage.keep(6, null, Linkage.failure(thrown));
        } catch (LinkageError error) {
            cache = Linkage.keep(6, null, error);
        }
        return (MethodHandle) cache.get();
    }
    /**
     * Cells 7 and 8 serve resume. Its handle binds the body that adds the overlay view back.
     */
    private static void siteOnAnimationResume(android.transition.FadeClosure2 receiver, android.animation.Animator animation) {
        Linkage cache = Linkage.cells.get(7);
        if (cache == null) try {
            cache = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                    "onAnimationResume",
                    siteAnimatorType(), onAnimationResumeHandle()), null);
        } catch (LinkageError error) {
            cache = Linkage.keep(7, null, error);
        }
        try {
            ((CallSite) cache.get()).getTarget().invokeExact(receiver, animation);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static MethodHandle onAnimationResumeHandle() {
        Linkage cache = Linkage.cells.get(8);
        if (cache == null) try {
            cache = Linkage.keep(8, MethodHandles.lookup()
                    .findSpecial(android.transition.FadeClosure2.class, "$$robo$$android_transition_Fade_2$onAnimationResume",
                    animatorHandleType(), android.transition.FadeClosure2.class), null);
        } catch (ReflectiveOperationException thrown) {
            cache = Linkage.keep(8, null, Linkage.failure(thrown));
        } catch (LinkageError error) {
            cache = Linkage.keep(8, null, error);
        }
        return (MethodHandle) cache.get();
    }
    /**
     * Cell 9 holds the initializing site. It is bootstrapped through bootstrapInit with no extra
     * handle, and its target returns the object that $$robo$init stores in __robo_data__.
     */
    private static java.lang.Object siteInitializing(android.transition.FadeClosure2 receiver) {
        Linkage cache = Linkage.cells.get(9);
        if (cache == null) try {
            cache = Linkage.keep(9, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(),
                    "initializing",
                    initializingType()), null);
        } catch (LinkageError error) {
            cache = Linkage.keep(9, null, error);
        }
        try {
            return (java.lang.Object) ((CallSite) cache.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Cell 10 holds the handle to InvokeDynamicSupport.bootstrapInit. Lookup failures are
     * converted and cached the same way as in bootstrapHandle.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage cache = Linkage.cells.get(10);
        if (cache == null) try {
            cache = Linkage.keep(10, MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class, "bootstrapInit",
                    bootstrapInitType()), null);
        } catch (ReflectiveOperationException thrown) {
            cache = Linkage.keep(10, null, Linkage.failure(thrown));
        } catch (LinkageError error) {
            cache = Linkage.keep(10, null, error);
        }
        return (MethodHandle) cache.get();
    }
    /**
     * Unlike bootstrapType, there is no trailing MethodHandle parameter. This matches the three
     * arguments that siteInitializing passes.
     */
    private static MethodType bootstrapInitType() {
        Class<?> parameters[] = { MethodHandles.Lookup.class, String.class,
                MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }
    private static MethodType initializingType() {
        Class<?> parameters[] = { android.transition.FadeClosure2.class };
        return MethodType.methodType(java.lang.Object.class, parameters);
    }
    /**
     * Stores the immutable outcome of one link attempt: either a value or an error. The eleven
     * cells are indexed 0 to 10, as used by the site and handle methods above.
     */
    private static final class Linkage {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(
                11);
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null means the first writer wins and a losing writer's Linkage is
            // dropped. Reading the cell back returns whichever outcome was stored.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        Object get() {
            // A cached failure is thrown again on every get, so one failed link fails each later
            // call the same way.
            if (error != null) throw error;
            return value;
        }
        /**
         * The args arrive in the order lookup, name, type and an optional handle, so args[2] is
         * always the requested MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                // The target's type must equal the requested type exactly, because the callers
                // invoke it with invokeExact.
                if (!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if ((bootstrap.type().parameterCount() < 2)
                        || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * For example, a NoSuchMethodException without a cause becomes a NoSuchMethodError with
         * the same message, and its cause is set to the exception itself. A cause that is already
         * a LinkageError is returned unchanged.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();
            // IncompatibleClassChangeError is the fallback for any reflective exception not
            // matched by the three checks below.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            error.initCause((Throwable) ((thrown.getCause() == null) ? thrown : thrown.getCause()));
            return error;
        }
        /**
         * Because the cast to T is erased, any throwable escapes unchanged. The RuntimeException
         * return type lets callers write throw pass(thrown) to satisfy flow analysis, but the
         * method never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
