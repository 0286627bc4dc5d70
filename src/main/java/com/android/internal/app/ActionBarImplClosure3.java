/*
 * An animation update listener that, on every frame, reads the action bar's "mContainerView" field
 * by reflection and invalidates that view's parent so it redraws. The public constructor and
 * onAnimationUpdate do not run this logic directly. Each one calls a call site that Robolectric's
 * InvokeDynamicSupport bootstrap builds, handing it a handle to the private implementation method.
 * Linkage lazily resolves those sites and handles into seven shared cells, and caches any failure
 * so later calls rethrow it. Each constructor runs $$robo$init first, so __robo_data__ is set
 * before any other call site is used.
 */
package com.android.internal.app;

import android.animation.ValueAnimator;
import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ActionBarImplClosure3 implements ValueAnimator.AnimatorUpdateListener, ShadowedObject {
    /**
     * Assigned only by the private constructor body; the no-argument constructor leaves it unset.
     */
    ActionBarImpl actionBar;
    /**
     * Holds whatever the "initializing" call site returns; the null check in $$robo$init means it
     * is assigned at most once per instance.
     */
    public Object __robo_data__;

    /**
     * Constructor body, reached only through the handle cached in cell 2 and the call site in cell
     * 0.
     */
    private void $$robo$$com_android_internal_app_ActionBarImpl_3$__constructor__(ActionBarImpl actionBarImpl) {
        this.actionBar = actionBarImpl;
    }

    /**
     * Update logic, reached through cells 3 and 4. It looks up the container by field name, so it
     * assumes the container is attached to a parent view.
     */
    private final void $$robo$$com_android_internal_app_ActionBarImpl_3$onAnimationUpdate(ValueAnimator animation) {
        View parent = (View) org.robolectric.util.ReflectionHelpers.<View>getField(this.actionBar, "mContainerView").getParent();
        parent.invalidate();
    }

    private void __constructor__(ActionBarImpl actionBarImpl) {
        $$robo$$com_android_internal_app_ActionBarImpl_3$__constructor__(actionBarImpl);
    }

    /**
     * Initialization runs before construction is routed through the call site, so the data object
     * already exists when the constructor body runs.
     */
    public ActionBarImplClosure3(ActionBarImpl actionBarImpl) {
        $$robo$init();
        callConstructor(this, actionBarImpl);
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public void onAnimationUpdate(ValueAnimator animation) {
        callOnAnimationUpdate(this, animation);
    }

    public ActionBarImplClosure3() {
        $$robo$init();
    }

    /**
     * Because of the guard, a second call keeps the existing data instead of creating a new
     * object.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = callInit(this);
        }
    }

    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cell 0 is filled on first use. If linking fails, the LinkageError is stored and every later
     * construction rethrows it without retrying. invokeExact needs the exact
     * (ActionBarImplClosure3, ActionBarImpl)void shape that constructorType declares.
     */
    private static void callConstructor(ActionBarImplClosure3 $this, ActionBarImpl actionBarImpl) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact($this, actionBarImpl);
        } catch (Throwable thrown) {
            // pass rethrows the target's exception unchanged, checked ones included, with no
            // wrapper.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the general bootstrap, which both the constructor site and the update site
     * share.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Matches InvokeDynamicSupport.bootstrap as (Lookup, String, MethodType,
     * MethodHandle)CallSite; findStatic fails if the signature differs.
     */
    private static MethodType bootstrapType() {
        Class[] arr = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, arr);
    }

    private static MethodType constructorType() {
        Class[] arr = {ActionBarImplClosure3.class, ActionBarImpl.class};
        return MethodType.methodType(Void.TYPE, arr);
    }

    /**
     * findSpecial with this class as caller binds the private method and prepends the receiver.
     * The handle type becomes (ActionBarImplClosure3, ActionBarImpl)void, which equals
     * constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(ActionBarImplClosure3.class, "$$robo$$com_android_internal_app_ActionBarImpl_3$__constructor__", constructorSpecialType(), ActionBarImplClosure3.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorSpecialType() {
        Class[] arr = {ActionBarImpl.class};
        return MethodType.methodType(Void.TYPE, arr);
    }

    /**
     * Uses the same lazy pattern as callConstructor, with cell 3 for the site and cell 4 for the
     * implementation handle.
     */
    private static void callOnAnimationUpdate(ActionBarImplClosure3 $this, ValueAnimator animation) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationUpdate", onAnimationUpdateType(), onAnimationUpdateHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact($this, animation);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onAnimationUpdateType() {
        Class[] arr = {ActionBarImplClosure3.class, ValueAnimator.class};
        return MethodType.methodType(Void.TYPE, arr);
    }

    private static MethodHandle onAnimationUpdateHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(ActionBarImplClosure3.class, "$$robo$$com_android_internal_app_ActionBarImpl_3$onAnimationUpdate", onAnimationUpdateSpecialType(), ActionBarImplClosure3.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType onAnimationUpdateSpecialType() {
        Class[] arr = {ValueAnimator.class};
        return MethodType.methodType(Void.TYPE, arr);
    }

    /**
     * Cells 5 and 6. This site takes no implementation handle, so its bootstrap gets three
     * arguments and the target returns the data object.
     */
    private static Object callInit(ActionBarImplClosure3 $this) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact($this);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Three parameters, with no MethodHandle, which matches InvokeDynamicSupport.bootstrapInit.
     */
    private static MethodType bootstrapInitType() {
        Class[] arr = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, arr);
    }

    private static MethodType initType() {
        Class[] arr = {ActionBarImplClosure3.class};
        return MethodType.methodType(Object.class, arr);
    }

    // Caches each resolved call site or method handle, or the error that resolving it raised.
    private static final class Linkage {
        /**
         * Cell indexes: 0 constructor site, 1 bootstrap, 2 constructor body, 3 update site, 4
         * update body, 5 init site, 6 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets the first writer win when threads race. Each caller then gets the
         * stored linkage back, even if it resolved a different one itself.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A failed linkage throws the same error object on every call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arguments[2] is the declared MethodType. For the constructor site, the target must equal
         * (ActionBarImplClosure3, ActionBarImpl)void. A non-CallSite result or a mismatched type
         * raises a RuntimeException, which the Throwable branch wraps in BootstrapMethodError.
         * Errors pass through as they are.
         */
        static Object site(MethodHandle bootstrapMethod, Object... arguments) {
            try {
                Object result = bootstrapMethod.invokeWithArguments(arguments);
                if (result instanceof CallSite) {
                    CallSite callSite = (CallSite) result;
                    if (!callSite.getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return callSite;
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Needs a bootstrap whose first of at least two parameters is Lookup. It treats
         * arguments[2] as the Class that the identity handle converts the result to. The
         * BootstrapMethodError thrown here is an Error, so it is rethrown unwrapped.
         */
        static Object constant(MethodHandle bootstrapMethod, Object... arguments) {
            try {
                MethodType type = bootstrapMethod.type();
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> returnType = (Class) arguments[2];
                return MethodHandles.identity(returnType).invoke(bootstrapMethod.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is. Otherwise the exception
         * type chooses the error; for example, a NoSuchMethodException with no cause becomes a
         * NoSuchMethodError with its message and the exception itself as cause.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError result;
            if (e.getCause() instanceof LinkageError) {
                result = (LinkageError) e.getCause();
            } else {
                LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(e.getMessage());
                }
                Throwable cause = e.getCause() == null ? e : e.getCause();
                linkageError.initCause(cause);
                result = linkageError;
            }
            return result;
        }

        /**
         * The unchecked cast is erased, so the original throwable is thrown as it is. The
         * RuntimeException return type only lets callers write "throw pass(...)"; the method never
         * returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
