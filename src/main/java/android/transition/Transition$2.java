/*
 * Ends a Transition when an animator it listens to finishes, then detaches itself from that
 * animator so it runs at most once per animator. The constructor and onAnimationEnd each go
 * through a static invoke method that lazily links a CallSite through Robolectric's
 * InvokeDynamicSupport.bootstrap and calls its target, which is bound to the private $$robo$$
 * method of the same purpose. Handles, sites and linking errors are kept per class in
 * Linkage.cells; $$robo$init must run before the constructor body so __robo_data__ is set first.
 */
package android.transition;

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

public class Transition$2 extends AnimatorListenerAdapter implements ShadowedObject {

    /**
     * Instance data produced by the "initializing" site and returned by $$robo$getData.
     */
    public java.lang.Object __robo_data__;
    Transition transition;

    /**
     * Constructor body, reached only through the site linked in invokeConstructor.
     */
    private void $$robo$$android_transition_Transition_2$__constructor__(Transition transition) {
        this.transition = transition;
    }

    private final void $$robo$$android_transition_Transition_2$onAnimationEnd(Animator animation) {
        // The transition is ended before this listener is removed, so the listener is still
        // attached while end() runs; removing it afterwards stops a second end of the same
        // animator from ending the transition again.
        this.transition.end();
        animation.removeListener(this);
    }

    private void __constructor__(Transition transition) {
        $$robo$$android_transition_Transition_2$__constructor__(transition);
    }

    /**
     * Initialisation data is set first, then the constructor body runs through its call site.
     */
    public Transition$2(Transition transition) {
        $$robo$init();
        invokeConstructor(this, transition);
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        invokeOnAnimationEnd(this, animator);
    }

    /**
     * Leaves transition null; only __robo_data__ is prepared.
     */
    public Transition$2() {
        $$robo$init();
    }

    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initData(this);
        }
    }

    @Override
    public java.lang.Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cell 0 caches this site, built from the bootstrap handle in cell 1 and the constructor
     * handle in cell 2; racing first calls settle on whichever entry keep stored first.
     */
    private static void invokeConstructor(Transition$2 self, Transition transition) {
        Linkage cached = Linkage.cells.get(0);
        if (cached == null) {
            try {
                cached = Linkage.keep(
                    0,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "__constructor__",
                        constructorType(),
                        constructorHandle()
                    ),
                    null
                );
            } catch (LinkageError failure) {
                // Linking errors, including BootstrapMethodError from site and errors cached by
                // bootstrapHandle, are stored so each later call throws the same one.
                cached = Linkage.keep(0, null, failure);
            }
        }
        // Argument types must be exactly (Transition$2, Transition) with a void result for
        // invokeExact to accept the call.
        try {
            ((CallSite) cached.get()).getTarget().invokeExact(self, transition);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches the handle to InvokeDynamicSupport.bootstrap in cell 1 for reuse by every site here.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cached = Linkage.cells.get(1);
        if (cached == null) {
            try {
                cached = Linkage.keep(
                    1,
                    MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrap",
                        bootstrapType()
                    ),
                    null
                );
            } catch (ReflectiveOperationException failure) {
                // Converts a reflective lookup failure into a LinkageError so it can be cached
                // like one.
                cached = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                cached = Linkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        Class[] params = new Class[4];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = MethodType.class;
        params[3] = MethodHandle.class;
        return MethodType.methodType(CallSite.class, params);
    }

    /**
     * Expected site target type; site compares it with the returned target's type and throws
     * WrongMethodTypeException on a mismatch.
     */
    private static MethodType constructorType() {
        Class[] params = new Class[2];
        params[0] = Transition$2.class;
        params[1] = Transition.class;
        return MethodType.methodType(Void.TYPE, params);
    }

    /**
     * findSpecial binds to this class's private method and adds the receiver, so (Transition)void
     * becomes (Transition$2, Transition)void, equal to constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage cached = Linkage.cells.get(2);
        if (cached == null) {
            try {
                cached = Linkage.keep(
                    2,
                    MethodHandles.lookup().findSpecial(
                        Transition$2.class,
                        "$$robo$$android_transition_Transition_2$__constructor__",
                        constructorImplType(),
                        Transition$2.class
                    ),
                    null
                );
            } catch (ReflectiveOperationException failure) {
                cached = Linkage.keep(2, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                cached = Linkage.keep(2, null, failure);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType constructorImplType() {
        Class[] params = new Class[1];
        params[0] = Transition.class;
        return MethodType.methodType(Void.TYPE, params);
    }

    /**
     * Cell 3 holds the end site, and cell 4 holds the handle to the private onAnimationEnd body.
     */
    private static void invokeOnAnimationEnd(Transition$2 self, Animator animator) {
        Linkage cached = Linkage.cells.get(3);
        if (cached == null) {
            try {
                cached = Linkage.keep(
                    3,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "onAnimationEnd",
                        animatorCallType(),
                        endHandle()
                    ),
                    null
                );
            } catch (LinkageError failure) {
                cached = Linkage.keep(3, null, failure);
            }
        }
        try {
            ((CallSite) cached.get()).getTarget().invokeExact(self, animator);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType animatorCallType() {
        Class[] params = new Class[2];
        params[0] = Transition$2.class;
        params[1] = Animator.class;
        return MethodType.methodType(Void.TYPE, params);
    }

    /**
     * Cached in cell 4; the resulting handle type is (Transition$2, Animator)void.
     */
    private static MethodHandle endHandle() {
        Linkage cached = Linkage.cells.get(4);
        if (cached == null) {
            try {
                cached = Linkage.keep(
                    4,
                    MethodHandles.lookup().findSpecial(
                        Transition$2.class,
                        "$$robo$$android_transition_Transition_2$onAnimationEnd",
                        animatorImplType(),
                        Transition$2.class
                    ),
                    null
                );
            } catch (ReflectiveOperationException failure) {
                cached = Linkage.keep(4, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                cached = Linkage.keep(4, null, failure);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType animatorImplType() {
        Class[] params = new Class[1];
        params[0] = Animator.class;
        return MethodType.methodType(Void.TYPE, params);
    }

    /**
     * Cell 5 holds the init site, linked through bootstrapInit with no implementation handle; its
     * target maps the instance to its data object.
     */
    private static java.lang.Object initData(Transition$2 self) {
        Linkage cached = Linkage.cells.get(5);
        if (cached == null) {
            try {
                cached = Linkage.keep(
                    5,
                    Linkage.site(
                        initHandle(),
                        MethodHandles.lookup(),
                        "initializing",
                        initType()
                    ),
                    null
                );
            } catch (LinkageError failure) {
                cached = Linkage.keep(5, null, failure);
            }
        }
        try {
            // Casting to Object keeps the call's type equal to initType, (Transition$2)Object.
            return (java.lang.Object) ((CallSite) cached.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6 caches the bootstrapInit handle.
     */
    private static MethodHandle initHandle() {
        Linkage cached = Linkage.cells.get(6);
        if (cached == null) {
            try {
                cached = Linkage.keep(
                    6,
                    MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrapInit",
                        bootstrapInitType()
                    ),
                    null
                );
            } catch (ReflectiveOperationException failure) {
                cached = Linkage.keep(6, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                cached = Linkage.keep(6, null, failure);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapInitType() {
        Class[] params = new Class[3];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType initType() {
        Class[] params = new Class[1];
        params[0] = Transition$2.class;
        return MethodType.methodType(java.lang.Object.class, params);
    }

    // Holds each linked call site or method handle, or the error met while linking it, one per cell.
    private static final class Linkage {
        final java.lang.Object value;
        final LinkageError error;
        /**
         * Seven cells: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 end site, 4 end
         * handle, 5 init site, 6 bootstrapInit handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray(7);

        Linkage(java.lang.Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first entry stored in a cell is kept; later or racing callers get that entry
         * back.
         */
        static Linkage keep(int position, java.lang.Object value, LinkageError error) {
            cells.compareAndSet(position, null, new Linkage(value, error));
            return (Linkage) cells.get(position);
        }

        /**
         * Throws the stored error on every call, so a failed link fails the same way each time.
         */
        java.lang.Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type[, handle]); the result must be a CallSite
         * whose target type equals args[2], otherwise ClassCastException or
         * WrongMethodTypeException is raised and wrapped in BootstrapMethodError.
         */
        static java.lang.Object site(MethodHandle bootstrap, java.lang.Object... args) {
            java.lang.Object result;
            try {
                result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
            return result;
        }

        /**
         * Checks that the bootstrap takes a Lookup first and at least two parameters, then coerces
         * its result to the Class given in args[2].
         */
        static java.lang.Object constant(MethodHandle bootstrap, java.lang.Object... args) {
            java.lang.Object result;
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class type = (Class) args[2];
                result = MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
            return result;
        }

        /**
         * Keeps a LinkageError cause as it is; otherwise picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, falling back to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError) reflective.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof java.lang.IllegalAccessException) {
                error = new IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof java.lang.NoSuchMethodException) {
                error = new NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof java.lang.NoSuchFieldException) {
                error = new NoSuchFieldError(reflective.getMessage());
            }
            // The new error's cause is the reflective exception's own cause, or that exception
            // when it has none.
            error.initCause(reflective.getCause() == null ? (Throwable) reflective : reflective.getCause());
            return error;
        }

        /**
         * Rethrows the Throwable unchanged, checked or not; callers write throw pass(...) so the
         * method needs no return.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
