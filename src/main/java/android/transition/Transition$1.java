/*
 * Listens to animators for a Transition, recording each started animator in the Transition's
 * mCurrentAnimators collection and dropping each ended one from that collection and from the
 * shared runningAnimators map. Every public entry point (the two-argument constructor,
 * onAnimationStart, onAnimationEnd) goes through a static invoke method that links a CallSite
 * through Robolectric's InvokeDynamicSupport.bootstrap on first use and calls its target, which is
 * bound to the matching private $$robo$$ method. Linked handles, call sites and linking errors are
 * cached per class in Linkage.cells, so each one is built at most once and then shared by all
 * instances.
 */
package android.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.ArrayMap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Transition$1 extends AnimatorListenerAdapter implements ShadowedObject {

    /**
     * Per-instance data returned by the "initializing" call site; set once by $$robo$init and
     * handed out by $$robo$getData.
     */
    public java.lang.Object __robo_data__;
    /**
     * Map shared with the caller; each animator is removed from it when it ends.
     */
    ArrayMap runningAnimators;
    Transition transition;

    /**
     * Body of the two-argument constructor, reached only through the call site linked in
     * invokeConstructor; it stores both references without checking them for null.
     */
    private void $$robo$$android_transition_Transition_1$__constructor__(Transition transition, ArrayMap runningAnimators) {
        this.transition = transition;
        this.runningAnimators = runningAnimators;
    }

    private final void $$robo$$android_transition_Transition_1$onAnimationStart(Animator animation) {
        // The collection is looked up by its field name on each call through ReflectionHelpers, so
        // a renamed field shows up only at run time; adding here and removing in onAnimationEnd
        // keeps it holding just the animators that have started and not yet ended.
        org.robolectric.util.ReflectionHelpers.<java.util.Collection<Animator>>getField(this.transition, "mCurrentAnimators").add(animation);
    }

    private final void $$robo$$android_transition_Transition_1$onAnimationEnd(Animator animation) {
        // Removes from both collections even if the animator never passed through
        // onAnimationStart; an absent key leaves the map unchanged.
        this.runningAnimators.remove(animation);
        org.robolectric.util.ReflectionHelpers.<java.util.Collection<Animator>>getField(this.transition, "mCurrentAnimators").remove(animation);
    }

    private void __constructor__(Transition transition, ArrayMap runningAnimators) {
        $$robo$$android_transition_Transition_1$__constructor__(transition, runningAnimators);
    }

    /**
     * $$robo$init runs before invokeConstructor, so __robo_data__ is already set when the
     * constructor body's call site runs.
     */
    public Transition$1(Transition transition, ArrayMap runningAnimators) {
        $$robo$init();
        invokeConstructor(this, transition, runningAnimators);
    }

    @Override
    public void onAnimationStart(Animator animator) {
        invokeOnAnimationStart(this, animator);
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        invokeOnAnimationEnd(this, animator);
    }

    /**
     * Sets up only __robo_data__; transition and runningAnimators stay null until something
     * assigns them.
     */
    public Transition$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check makes repeated calls harmless, so data set by one constructor path is
        // never replaced.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initData(this);
        }
    }

    @Override
    public java.lang.Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cell 0 caches the constructor call site, built from the bootstrap handle (cell 1) and the
     * implementation handle (cell 2). Concurrent first calls may each build one, but keep stores
     * only the first.
     */
    private static void invokeConstructor(Transition$1 self, Transition transition, ArrayMap runningAnimators) {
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
                // A LinkageError is stored in place of the site, so every later call rethrows the
                // same error without trying to link again; other Errors are not cached and escape.
                cached = Linkage.keep(0, null, failure);
            }
        }
        // invokeExact needs the static argument types to match constructorType exactly,
        // (Transition$1, Transition, ArrayMap)void; a cached error thrown by get() here is
        // rethrown unchanged by pass.
        try {
            ((CallSite) cached.get()).getTarget().invokeExact(self, transition, runningAnimators);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Finds InvokeDynamicSupport.bootstrap once and caches it in cell 1; every site in this class
     * reuses that handle.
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
                // Reflective lookup failures become LinkageErrors so they can be stored and
                // rethrown like any other linking error.
                cached = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                cached = Linkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) cached.get();
    }

    /**
     * Bootstrap signature (Lookup, String, MethodType, MethodHandle) -> CallSite, which fits the
     * four arguments that invokeConstructor, invokeOnAnimationStart and invokeOnAnimationEnd pass
     * to Linkage.site.
     */
    private static MethodType bootstrapType() {
        Class[] params = new Class[4];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = MethodType.class;
        params[3] = MethodHandle.class;
        return MethodType.methodType(CallSite.class, params);
    }

    /**
     * Type the call site target must have: the receiver followed by the constructor arguments.
     * Linkage.site rejects any site whose target type differs.
     */
    private static MethodType constructorType() {
        Class[] params = new Class[3];
        params[0] = Transition$1.class;
        params[1] = Transition.class;
        params[2] = ArrayMap.class;
        return MethodType.methodType(Void.TYPE, params);
    }

    /**
     * findSpecial with this class as caller binds directly to this class's private method, with no
     * virtual dispatch. The handle type gains the receiver in front: (Transition, ArrayMap)void
     * becomes (Transition$1, Transition, ArrayMap)void, matching constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage cached = Linkage.cells.get(2);
        if (cached == null) {
            try {
                cached = Linkage.keep(
                    2,
                    MethodHandles.lookup().findSpecial(
                        Transition$1.class,
                        "$$robo$$android_transition_Transition_1$__constructor__",
                        constructorImplType(),
                        Transition$1.class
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
        Class[] params = new Class[2];
        params[0] = Transition.class;
        params[1] = ArrayMap.class;
        return MethodType.methodType(Void.TYPE, params);
    }

    /**
     * Same pattern as invokeConstructor: cell 3 holds the onAnimationStart site and cell 4 its
     * implementation handle.
     */
    private static void invokeOnAnimationStart(Transition$1 self, Animator animator) {
        Linkage cached = Linkage.cells.get(3);
        if (cached == null) {
            try {
                cached = Linkage.keep(
                    3,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "onAnimationStart",
                        animatorCallType(),
                        startHandle()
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

    /**
     * Shared by the start and end sites, since both take the receiver and one Animator and return
     * nothing.
     */
    private static MethodType animatorCallType() {
        Class[] params = new Class[2];
        params[0] = Transition$1.class;
        params[1] = Animator.class;
        return MethodType.methodType(Void.TYPE, params);
    }

    private static MethodHandle startHandle() {
        Linkage cached = Linkage.cells.get(4);
        if (cached == null) {
            try {
                cached = Linkage.keep(
                    4,
                    MethodHandles.lookup().findSpecial(
                        Transition$1.class,
                        "$$robo$$android_transition_Transition_1$onAnimationStart",
                        animatorImplType(),
                        Transition$1.class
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

    /**
     * Implementation type without the receiver; findSpecial adds it, giving (Transition$1,
     * Animator)void.
     */
    private static MethodType animatorImplType() {
        Class[] params = new Class[1];
        params[0] = Animator.class;
        return MethodType.methodType(Void.TYPE, params);
    }

    /**
     * Cell 5 holds the onAnimationEnd site and cell 6 its implementation handle.
     */
    private static void invokeOnAnimationEnd(Transition$1 self, Animator animator) {
        Linkage cached = Linkage.cells.get(5);
        if (cached == null) {
            try {
                cached = Linkage.keep(
                    5,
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
                cached = Linkage.keep(5, null, failure);
            }
        }
        try {
            ((CallSite) cached.get()).getTarget().invokeExact(self, animator);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle endHandle() {
        Linkage cached = Linkage.cells.get(6);
        if (cached == null) {
            try {
                cached = Linkage.keep(
                    6,
                    MethodHandles.lookup().findSpecial(
                        Transition$1.class,
                        "$$robo$$android_transition_Transition_1$onAnimationEnd",
                        animatorImplType(),
                        Transition$1.class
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

    /**
     * Cell 7 holds the init site. It is linked through bootstrapInit with only lookup, name and
     * type, with no implementation handle. Its target takes the instance and returns the object
     * stored in __robo_data__.
     */
    private static java.lang.Object initData(Transition$1 self) {
        Linkage cached = Linkage.cells.get(7);
        if (cached == null) {
            try {
                cached = Linkage.keep(
                    7,
                    Linkage.site(
                        initHandle(),
                        MethodHandles.lookup(),
                        "initializing",
                        initType()
                    ),
                    null
                );
            } catch (LinkageError failure) {
                cached = Linkage.keep(7, null, failure);
            }
        }
        try {
            // The cast to Object makes the call's return type match initType exactly, as
            // invokeExact needs.
            return (java.lang.Object) ((CallSite) cached.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8 caches the handle to InvokeDynamicSupport.bootstrapInit.
     */
    private static MethodHandle initHandle() {
        Linkage cached = Linkage.cells.get(8);
        if (cached == null) {
            try {
                cached = Linkage.keep(
                    8,
                    MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrapInit",
                        bootstrapInitType()
                    ),
                    null
                );
            } catch (ReflectiveOperationException failure) {
                cached = Linkage.keep(8, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                cached = Linkage.keep(8, null, failure);
            }
        }
        return (MethodHandle) cached.get();
    }

    /**
     * Three-argument bootstrap signature, matching the (lookup, name, type) arguments that
     * initData passes to site.
     */
    private static MethodType bootstrapInitType() {
        Class[] params = new Class[3];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType initType() {
        Class[] params = new Class[1];
        params[0] = Transition$1.class;
        return MethodType.methodType(java.lang.Object.class, params);
    }

    // Holds each linked call site or method handle, or the error met while linking it, one per cell.
    private static final class Linkage {
        final java.lang.Object value;
        final LinkageError error;
        /**
         * Nine cells: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 and 4 start
         * site and handle, 5 and 6 end site and handle, 7 init site, 8 bootstrapInit handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray(9);

        Linkage(java.lang.Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores an entry only in an empty cell, so the first entry wins and every
         * caller then gets that same stored entry, even one that lost the race.
         */
        static Linkage keep(int position, java.lang.Object value, LinkageError error) {
            cells.compareAndSet(position, null, new Linkage(value, error));
            return (Linkage) cells.get(position);
        }

        /**
         * An entry holds either a value or an error; a stored error is thrown on every access.
         */
        java.lang.Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args are (lookup, name, type[, handle]), so args[2] is the MethodType the returned
         * site's target must equal. Errors pass through unchanged; any other Throwable is wrapped
         * in BootstrapMethodError.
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
         * Requires a bootstrap whose first parameter is a Lookup and that has at least two
         * parameters. It treats args[2] as a Class and passes the bootstrap result through an
         * identity handle of that type, so the result is checked or converted to it.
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
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as it
         * is. Otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException
         * gives NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
         * gives IncompatibleClassChangeError.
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
            // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
            // cause is that exception; if there is a cause, it becomes the new error's cause.
            error.initCause(reflective.getCause() == null ? (Throwable) reflective : reflective.getCause());
            return error;
        }

        /**
         * Rethrows any Throwable, checked or not, without wrapping, because T is inferred as an
         * unchecked type at the call. The RuntimeException return type lets callers write throw
         * pass(...), although nothing is ever returned.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
