/*
 * Hands each call on an animation-end listener to the target of a call site built by Robolectric's
 * InvokeDynamicSupport, whose bootstrap receives a handle to the matching private $$robo$$ method.
 * The public constructor first fills __robo_data__ from the "initializing" site and then passes
 * the FastScroller to the constructor site. onAnimationEnd passes the animator to its own site.
 * The body behind that site flips the scroller's mShowingPrimary boolean by reflection. Linkage
 * keeps one cell per site or handle, shared by every instance and filled on first use.
 */
package android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class FastScroller$3 extends AnimatorListenerAdapter implements ShadowedObject
{

    /**
     * Per-instance data from the "initializing" call site, stored by $$robo$init and returned by
     * $$robo$getData.
     */
    public Object __robo_data__;
    /**
     * Scroller whose mShowingPrimary flag the end handler toggles; it is set only by the
     * constructor body, so the no-argument constructor leaves it null.
     */
    FastScroller fastScroller;

    private void $$robo$$android_widget_FastScroller_3$__constructor__(FastScroller fastScroller) {
        this.fastScroller = fastScroller;
    }

    private final void $$robo$$android_widget_FastScroller_3$onAnimationEnd(Animator animator) {
        // Reads mShowingPrimary reflectively, unboxes it and writes back the negation, so true
        // becomes false and the next animation end makes it true again.
        org.robolectric.util.ReflectionHelpers.setField(this.fastScroller, "mShowingPrimary", !(boolean) org.robolectric.util.ReflectionHelpers.getField(this.fastScroller, "mShowingPrimary"));
    }

    private void __constructor__(FastScroller fastScroller) {
        // Calls the constructor body directly, without going through the call site.
        $$robo$$android_widget_FastScroller_3$__constructor__(fastScroller);
    }

    public FastScroller$3(FastScroller fastScroller) {
        // Initialization runs before invokeConstructor so __robo_data__ is already set when the
        // constructor site's target runs with this instance.
        $$robo$init();
        invokeConstructor(this,fastScroller);
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Goes through the call site in cell 3 rather than calling the private body directly.
        invokeOnAnimationEnd(this,animator);
    }

    public FastScroller$3() {
        // Sets up only the data slot; no constructor site runs, so fastScroller stays null.
        $$robo$init();
    }

    protected void $$robo$init() {
        // Once a non-null result is stored, later calls do nothing.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links cell 0 on first use, then invokes its target with exactly a FastScroller$3 and a
     * FastScroller and no result, the shape invokeExact needs to match constructorType.
     */
    private static void invokeConstructor(FastScroller$3 instance, FastScroller fastScroller) {
        Linkage linkage;
        linkage = Linkage.cells.get(0);
        // Two threads may both build a site here, but keep stores only the first, and both callers
        // use that stored entry.
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError linkageError) {
                // A failed link is cached too, so every later construction rethrows the same error
                // from linkage.get() instead of retrying.
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, fastScroller);
        } catch (Throwable throwable) {
            // Throwing pass's result satisfies the compiler, while the target's own exception,
            // checked or not, reaches the caller unwrapped.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Handle to InvokeDynamicSupport.bootstrap, shared by the constructor and onAnimationEnd sites
     * and cached in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage;
        linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective lookup failures are turned into LinkageErrors so that a cell only
                // ever holds one error type.
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        final Class<?>[] parameters = {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
            MethodHandle.class,
        };
        // Lookup, name, call site type and implementation handle, in the order site passes them.
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        // The receiver comes first because the site is called with the instance as an explicit
        // argument.
        final Class<?>[] parameters = {
            FastScroller$3.class, FastScroller.class,
        };
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage;
        linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with this class as special caller prepends the receiver to
                // constructorImplType, giving (FastScroller$3, FastScroller)void, the same shape
                // as constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(FastScroller$3.class, "$$robo$$android_widget_FastScroller_3$__constructor__", constructorImplType(), FastScroller$3.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorImplType() {
        final Class<?>[] parameters = {
            FastScroller.class,
        };
        return MethodType.methodType(void.class, parameters);
    }

    private static void invokeOnAnimationEnd(FastScroller$3 instance, Animator animator) {
        Linkage linkage;
        // Same pattern as invokeConstructor, using cell 3 for the site and cell 4 for the
        // implementation handle.
        linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", onAnimationEndType(), onAnimationEndHandle()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, animator);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType onAnimationEndType() {
        final Class<?>[] parameters = {
            FastScroller$3.class, Animator.class,
        };
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle onAnimationEndHandle() {
        Linkage linkage;
        linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                // The resulting handle has type (FastScroller$3, Animator)void, matching
                // onAnimationEndType.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(FastScroller$3.class, "$$robo$$android_widget_FastScroller_3$onAnimationEnd", onAnimationEndImplType(), FastScroller$3.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType onAnimationEndImplType() {
        final Class<?>[] parameters = {
            Animator.class,
        };
        return MethodType.methodType(void.class, parameters);
    }

    private static Object invokeInitializing(FastScroller$3 instance) {
        Linkage linkage;
        linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                // Uses the separate bootstrapInit method and passes no implementation handle, so
                // site gets three arguments and arguments[2] is still the type.
                linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            // The (Object) cast makes the call's return type match initializingType exactly, as
            // invokeExact requires.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage;
        linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                // Cell 6 caches the InvokeDynamicSupport.bootstrapInit handle used only by the
                // initializing site.
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        // One parameter fewer than bootstrapType, because no implementation handle is passed.
        final Class<?>[] parameters = {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
        };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        final Class<?>[] parameters = {
            FastScroller$3.class,
        };
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle, or the error from linking it, in its own cell.
    private static final class Linkage {

        /**
         * One cell per index 0 to 6 as the static methods above use them; a null cell means not
         * linked yet.
         */
        final static AtomicReferenceArray<Linkage> cells;

        /**
         * Each Linkage built here holds either a value with no error or a null value with an
         * error.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError linkageError) {
            // compareAndSet installs only into an empty cell, so the first result wins and each
            // caller gets back the stored entry, even if its own value was different.
            cells.compareAndSet(index, null, new Linkage(value, linkageError));
            return cells.get(index);
        }

        Object get() {
            // A cached failure is thrown again on every use.
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments is lookup, name, type and, optionally, the implementation handle;
                // arguments[2] is the requested MethodType.
                Object result = bootstrap.invokeWithArguments(arguments);
                // A ClassCastException or WrongMethodTypeException thrown in this block is caught
                // below and wrapped in BootstrapMethodError, for example a site whose target
                // returns int where Object was requested.
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                // Errors, including LinkageErrors from the bootstrap itself, pass through
                // unchanged to the callers' LinkageError handlers.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first; otherwise a
                // bare BootstrapMethodError is thrown and rethrown by the Error clause.
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // Here arguments[2] is a Class; invoking its identity handle on the bootstrap
                // result converts the result to that type, and a mismatch becomes a
                // BootstrapMethodError.
                return
                        MethodHandles.identity((Class<?>) arguments[2])
                                .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError that is already the cause is returned as it is.
            if (reflectiveOperationException.getCause() instanceof LinkageError)
                return (LinkageError) reflectiveOperationException.getCause();
            // The default is IncompatibleClassChangeError, and at most one of the three checks
            // below matches; for example NoSuchMethodException "m" becomes NoSuchMethodError "m".
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException)
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof NoSuchMethodException)
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof NoSuchFieldException)
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        // Rethrows any throwable unchanged, checked or not.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }

        static {
            // Seven cells, one for each index 0 through 6.
            cells = new AtomicReferenceArray<>(7);
        }

    }

}
