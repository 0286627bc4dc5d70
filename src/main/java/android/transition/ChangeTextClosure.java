/*
 * Holds the state of a text-change animation and, when that animation ends, replaces a TextView's
 * start text with its end text, restoring a selection range through ChangeText's setSelection when
 * the view is an EditText. Each constructor and listener call goes through a lazily built
 * CallSite: the public member passes its arguments to a static site method, which bootstraps the
 * site once through InvokeDynamicSupport with a handle to the private body method, caches it in a
 * shared cell table, and invokes its target. Per-instance data comes from a separate init call
 * site before the constructor body runs, and any link failure is cached and rethrown on each later
 * call.
 */
package android.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ChangeTextClosure extends AnimatorListenerAdapter implements ShadowedObject {
    /**
     * Per-instance value returned by the init call site; it stays null until $$robo$init runs and
     * is what $$robo$getData hands out.
     */
    public java.lang.Object __robo_data__;
    /**
     * Receiver of the reflective setSelection call made after the end text is applied.
     */
    ChangeText changeText;
    /**
     * Text the view must still show when the animation ends for the swap to happen; it is compared
     * with equals, so it must be non-null by then.
     */
    CharSequence startText;
    TextView view;
    CharSequence endText;
    /**
     * Selection bounds passed to setSelection, used only when the view is an EditText.
     */
    int endSelectionStart;
    int endSelectionEnd;

    /**
     * Forwards the six constructor arguments unchanged to the body method; the public constructor
     * reaches that body through the call site instead.
     */
    private void __constructor__(ChangeText changeText, CharSequence startText, TextView view, CharSequence endText, int endSelectionStart, int endSelectionEnd) {
        $$robo$$android_transition_ChangeText_1$__constructor__ ( changeText, startText, view, endText, endSelectionStart, endSelectionEnd );
    }

    /**
     * Copies the arguments into fields without checks, so null texts or views are stored as given.
     * constructorHandle looks this method up by exact name and parameter types, so renaming it or
     * changing its parameters turns the first construction into a NoSuchMethodError.
     */
    private void $$robo$$android_transition_ChangeText_1$__constructor__(ChangeText changeText, CharSequence startText, TextView view, CharSequence endText, int endSelectionStart, int endSelectionEnd) {
                this.changeText = changeText;
                this.startText = startText;
                this.view = view;
                this.endText = endText;
                this.endSelectionStart = endSelectionStart;
                this.endSelectionEnd = endSelectionEnd;
            }

    /**
     * $$robo$init runs first so __robo_data__ is set before the field-copying body runs; the
     * fields are filled only through the call site, so a link failure throws and leaves them null.
     */
    public ChangeTextClosure(ChangeText changeText, CharSequence startText, TextView view, CharSequence endText, int endSelectionStart, int endSelectionEnd)  {
        $$robo$init();
        constructorSite(this, changeText, startText, view, endText, endSelectionStart, endSelectionEnd);
    }

    /**
     * Dispatches through animationEndSite, so the first end event also builds and caches the call
     * site in cell 3.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        animationEndSite(this, animation);
    }

    private final void $$robo$$android_transition_ChangeText_1$onAnimationEnd(Animator animation) {
                // Only change if the view still shows the start text; otherwise
                // something else has changed the text
                if (startText.equals(view.getText())) {
                    view.setText(endText);
                    // A plain TextView gets only the new text. setSelection is resolved on
                    // changeText by name and the parameter types (EditText, int, int) at call
                    // time, so a mismatch shows up only when an EditText reaches this branch.
                    if (view instanceof EditText) {
                        org.robolectric.util.ReflectionHelpers.callInstanceMethod(changeText, "setSelection", org.robolectric.util.ReflectionHelpers.ClassParameter.from(EditText.class, (EditText) view), org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, endSelectionStart), org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, endSelectionEnd));
                    }
                }
            }

    /**
     * Sets only the per-instance data; every other field stays null or zero, so onAnimationEnd on
     * such an instance would dereference a null startText.
     */
    public ChangeTextClosure() {
        $$robo$init();
    }

    /**
     * The null check makes repeated calls keep the first value instead of asking the init site
     * again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) __robo_data__ = initSite(this);
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }


    /**
     * Result of one lazy lookup, or the LinkageError it raised, so a failed lookup is rethrown on
     * every later use rather than retried.
     */
    private static final class Linkage {
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Seven slots shared by all instances: 0 constructor site, 1 bootstrap handle, 2
         * constructor body handle, 3 end site, 4 end body handle, 5 init site, 6 init bootstrap
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        /**
         * compareAndSet fills only an empty slot, so when threads race, the loser's result is
         * dropped and every caller gets back the first stored Linkage.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Throws the cached error instance itself, the same object on every call.
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap with args laid out as lookup, name, type and an optional handle, then
         * requires a CallSite whose target type equals args[2], the requested MethodType. Errors
         * pass through unchanged; any other throwable, including the ClassCastException and
         * WrongMethodTypeException raised by these two checks, is wrapped in BootstrapMethodError.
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
         * Rejects a bootstrap with fewer than two parameters or without Lookup first, then casts
         * its result through an identity handle of the class in args[2], so a result of the wrong
         * class ends as BootstrapMethodError.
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
         * Maps a reflective failure to a LinkageError: a LinkageError cause is returned as is,
         * IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
         * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else gives
         * IncompatibleClassChangeError. For example, a NoSuchMethodException with no cause becomes
         * a NoSuchMethodError whose cause is that exception.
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
         * Throws t unchanged while the compiler treats T as unchecked, so checked exceptions from
         * a target leave the site methods unwrapped; it never returns, and the RuntimeException
         * return type only lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Builds the site from the bootstrap handle, the name __constructor__, the full type with
     * receiver, and the body handle. A LinkageError from fetching either handle or from site is
     * cached in cell 0 too, so every later construction rethrows it.
     */
    private static void constructorSite(android.transition.ChangeTextClosure receiver, android.transition.ChangeText changeText, java.lang.CharSequence startText, android.widget.TextView view, java.lang.CharSequence endText, int endSelectionStart, int endSelectionEnd) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError err) {
                linkage = Linkage.keep(0, null, err);
            }
        }
        // invokeExact needs an exact type match; site has already checked that the target type
        // equals constructorType, which lists these seven parameters in this order and returns
        // void.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, changeText, startText, view, endText, endSelectionStart, endSelectionEnd);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Finds InvokeDynamicSupport.bootstrap with the four-parameter type and caches it in cell 1;
     * the constructor site and the end site share it.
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
     * Receiver first, then the six constructor parameters in declaration order; this must match
     * the body handle, which gains the receiver as its leading parameter.
     */
    private static java.lang.invoke.MethodType constructorType() {
        Class<?>[] types = new Class<?>[7];
        types[0] = android.transition.ChangeTextClosure.class;
        types[1] = android.transition.ChangeText.class;
        types[2] = java.lang.CharSequence.class;
        types[3] = android.widget.TextView.class;
        types[4] = java.lang.CharSequence.class;
        types[5] = int.class;
        types[6] = int.class;
        return MethodType.methodType(void.class, types);
    }

    /**
     * findSpecial with this class as caller binds the private body without virtual dispatch and
     * puts the receiver first, so the six-parameter body yields a handle of the seven-parameter
     * constructorType.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(ChangeTextClosure.class, "$$robo$$android_transition_ChangeText_1$__constructor__",  constructorImplType(), ChangeTextClosure.class), null);
            } catch (ReflectiveOperationException err) {
                linkage = Linkage.keep(2, null, Linkage.failure(err));
            } catch (LinkageError err) {
                linkage = Linkage.keep(2, null, err);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType constructorImplType() {
        Class<?>[] types = new Class<?>[6];
        types[0] = android.transition.ChangeText.class;
        types[1] = java.lang.CharSequence.class;
        types[2] = android.widget.TextView.class;
        types[3] = java.lang.CharSequence.class;
        types[4] = int.class;
        types[5] = int.class;
        return MethodType.methodType(void.class, types);
    }

    /**
     * Same lazy pattern as constructorSite, using the name onAnimationEnd and caching the site or
     * its error in cell 3.
     */
    private static void animationEndSite(android.transition.ChangeTextClosure receiver, android.animation.Animator animation) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", animationEndType(), animationEndHandle()), null);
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

    private static java.lang.invoke.MethodType animationEndType() {
        Class<?>[] types = new Class<?>[2];
        types[0] = android.transition.ChangeTextClosure.class;
        types[1] = android.animation.Animator.class;
        return MethodType.methodType(void.class, types);
    }

    /**
     * Body handle for the end listener, cached in cell 4, with the receiver put first as in
     * constructorHandle.
     */
    private static java.lang.invoke.MethodHandle animationEndHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(ChangeTextClosure.class, "$$robo$$android_transition_ChangeText_1$onAnimationEnd",  animationEndImplType(), ChangeTextClosure.class), null);
            } catch (ReflectiveOperationException err) {
                linkage = Linkage.keep(4, null, Linkage.failure(err));
            } catch (LinkageError err) {
                linkage = Linkage.keep(4, null, err);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType animationEndImplType() {
        Class<?>[] types = new Class<?>[1];
        types[0] = android.animation.Animator.class;
        return MethodType.methodType(void.class, types);
    }

    /**
     * No handle is passed here, so args holds only lookup, name and type, and site checks the
     * target against initType; the returned object becomes __robo_data__.
     */
    private static java.lang.Object initSite(android.transition.ChangeTextClosure instance) {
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
     * Finds InvokeDynamicSupport.bootstrapInit with its three-parameter type and caches it in cell
     * 6.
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
     * One receiver parameter returning Object, which the cast after invokeExact in initSite relies
     * on.
     */
    private static java.lang.invoke.MethodType initType() {
        Class<?>[] types = new Class<?>[1];
        types[0] = android.transition.ChangeTextClosure.class;
        return MethodType.methodType(Object.class, types);
    }
}
