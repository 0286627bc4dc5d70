/*
 * Clears a view's clip bounds when an animation ends, acting as an animator listener. The
 * two-argument constructor and onAnimationEnd do not run their logic directly. Each hands off to a
 * static helper that links a CallSite once through the InvokeDynamicSupport bootstrap, passing the
 * matching private $$robo$$ body as a handle, and then invokes the site's target. The nested
 * Linkage class caches each linked site or handle, or the error from linking it, in a shared
 * atomic array, and both constructors fill __robo_data__ first.
 */
package android.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;

public class ChangeBoundsClosure3 extends AnimatorListenerAdapter
    implements org.robolectric.internal.bytecode.ShadowedObject{

    ChangeBounds changeBounds;
    /**
     * The view whose clip is removed; it stays null after the no-argument constructor.
     */
    View view;

    /**
     * Constructor body; constructorHandle finds it by this exact name and by the type
     * (ChangeBounds, View)->void, so renaming it breaks linking.
     */
    private void $$robo$$android_transition_ChangeBounds_3$__constructor__(ChangeBounds changeBounds, View view) {
      this.changeBounds = changeBounds;
      this.view = view;
    }


    /**
     * Passing null removes any clip rectangle from the view once the animation finishes.
     */
    final private void $$robo$$android_transition_ChangeBounds_3$onAnimationEnd(Animator animation) {
        view.setClipBounds(null);
    }


/**
 * Plain-named entry that forwards to the $$robo$$ constructor body with the same arguments.
 */
private void __constructor__(ChangeBounds changeBounds, View view) {
        $$robo$$android_transition_ChangeBounds_3$__constructor__(changeBounds, view);
    }

/**
 * Routes the end event through callOnAnimationEnd, which runs the linked site's target rather than
 * the private body directly.
 */
@Override
public void onAnimationEnd(Animator animation) {
                callOnAnimationEnd(this, animation);
}

/**
 * Initializes __robo_data__ before the constructor body runs through its call site.
 */
public ChangeBoundsClosure3(ChangeBounds changeBounds, View view) {
                $$robo$init();
                callConstructor(this, changeBounds, view);
        }

/**
 * Sets up __robo_data__ only, so changeBounds and view keep their default null.
 */
public ChangeBoundsClosure3() {
                $$robo$init();
        }

/**
 * Holds the result of the initializing call site; null means not yet initialized.
 */
public Object __robo_data__;

/**
 * Skips the call once __robo_data__ is non-null; a null result leaves it open to another attempt.
 */
protected void $$robo$init() {
                if (__robo_data__ == null) {
                    __robo_data__ = callInitializing(this);
                }
        }

/**
 * Returns __robo_data__ for the ShadowedObject interface, which is null until initialized.
 */
@Override
public Object $$robo$getData() {
                return __robo_data__;
        }


// Caches each linked call site or method handle, or the error raised while linking it.
private static final class Linkage {
                /**
                 * Seven slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3
                 * onAnimationEnd site, 4 its handle, 5 initializing site, 6 bootstrapInit handle.
                 */
                final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

                final Object value;
                final LinkageError error;

                Linkage(Object value, LinkageError error) {
                    this.value = value;
                    this.error = error;
                }

                /**
                 * Only the first entry stored in a slot survives, and every caller gets that one
                 * back, whether it is a success or an error.
                 */
                static Linkage keep(int index, Object value, LinkageError error) {
                    cells.compareAndSet(index, null, new Linkage(value, error));
                    return cells.get(index);
                }

                /**
                 * Throws the cached error on every call, so a failed slot never relinks.
                 */
                Object get() {
                    if (error != null) {
                        throw error;
                    }
                    return value;
                }

                /**
                 * Accepts the bootstrap result only as a CallSite whose target type equals
                 * args[2]. Non-Error failures, including the two exceptions thrown here, are
                 * wrapped in BootstrapMethodError.
                 */
                static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
                    try {
                        Object result = bootstrap.invokeWithArguments(args);
                        if (!(result instanceof java.lang.invoke.CallSite)) {
                            throw new ClassCastException();
                        }
                        if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
                            throw new java.lang.invoke.WrongMethodTypeException();
                        }
                        return result;
                    } catch (Error ex) {
                        throw ex;
                    } catch (Throwable t) {
                        throw new java.lang.BootstrapMethodError(t);
                    }
                }

                /**
                 * Checks for a Lookup-first bootstrap with at least two parameters, then casts its
                 * result to the Class in args[2] through an identity handle.
                 */
                static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
                    try {
                        if (bootstrap.type().parameterCount() < 2
                            || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                            throw new java.lang.BootstrapMethodError();
                        }
                        Class<?> type = (Class<?>) args[2];
                        Object result = bootstrap.invokeWithArguments(args);
                        return java.lang.invoke.MethodHandles.identity(type).invoke(result);
                    } catch (Error ex) {
                        throw ex;
                    } catch (Throwable t) {
                        throw new java.lang.BootstrapMethodError(t);
                    }
                }

                /**
                 * Returns a LinkageError cause as is, and otherwise maps the reflective exception
                 * to the matching error type, with IncompatibleClassChangeError as the default.
                 */
                static java.lang.LinkageError failure(java.lang.ReflectiveOperationException source) {
                    java.lang.Throwable cause = source.getCause();
                    if (cause instanceof java.lang.LinkageError) {
                        return (java.lang.LinkageError) cause;
                    }
                    LinkageError converted = new java.lang.IncompatibleClassChangeError(source.getMessage());
                    if (source instanceof java.lang.IllegalAccessException) {
                        converted = new java.lang.IllegalAccessError(source.getMessage());
                    }
                    if (source instanceof java.lang.NoSuchMethodException) {
                        converted = new java.lang.NoSuchMethodError(source.getMessage());
                    }
                    if (source instanceof java.lang.NoSuchFieldException) {
                        converted = new java.lang.NoSuchFieldError(source.getMessage());
                    }
                    converted.initCause(source.getCause() == null ? source : source.getCause());
                    return converted;
                }

                /**
                 * Rethrows the throwable unchanged, checked or not, because the generic cast is
                 * erased.
                 */
                static <T extends Throwable> java.lang.RuntimeException pass(Throwable t) throws T {
                    throw (T) t;
                }
        }



/**
 * Links slot 0 once with the name __constructor__, the type (receiver, ChangeBounds, View)->void
 * and the body's handle; a linking error is cached and rethrown on each later call.
 */
private static void callConstructor(ChangeBoundsClosure3 receiver, ChangeBounds changeBounds, View view){
                    Linkage generatedLinkage = Linkage.cells.get(0);
                    if (generatedLinkage == null) {
                        try {
                            generatedLinkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
                        } catch (LinkageError error) {
                            generatedLinkage = Linkage.keep(0, null, error);
                        }
                    }
                    // The argument types must match the site type exactly for invokeExact; target
                    // failures pass through unchanged.
                    try {
                        ((java.lang.invoke.CallSite) generatedLinkage.get()).getTarget().invokeExact(receiver, changeBounds, view);
                    } catch (Throwable throwable) {
                          throw Linkage.pass(throwable);
                    }
                }

/**
 * Caches the InvokeDynamicSupport.bootstrap handle in slot 1, or the LinkageError from finding it.
 */
private static java.lang.invoke.MethodHandle bootstrapHandle() {
                Linkage generatedLinkage = Linkage.cells.get(1);
                if (generatedLinkage == null) {
                    try {
                        generatedLinkage = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
                    } catch (java.lang.ReflectiveOperationException ex) {
                        generatedLinkage = Linkage.keep(1, null, Linkage.failure(ex));
                    } catch (LinkageError error) {
                        generatedLinkage = Linkage.keep(1, null, error);
                    }
                }
                return (java.lang.invoke.MethodHandle) generatedLinkage.get();
            }

/**
 * Must match the bootstrap's declared signature, since findStatic looks it up by type.
 */
private static java.lang.invoke.MethodType bootstrapType() {
                Class<?>[] param = new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class};
                return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, param);
            }

/**
 * Leads with the receiver, matching the type of a findSpecial handle for an instance method; site
 * rejects any other type.
 */
private static java.lang.invoke.MethodType constructorType() {
                Class<?>[] param = new Class<?>[] {ChangeBoundsClosure3.class, ChangeBounds.class, View.class};
                return java.lang.invoke.MethodType.methodType(void.class, param);
            }

/**
 * Binds to this class's private body with no virtual dispatch; cached in slot 2.
 */
private static java.lang.invoke.MethodHandle constructorHandle() {
                Linkage generatedLinkage = Linkage.cells.get(2);
                if (generatedLinkage == null) {
                    try {
                        generatedLinkage = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(ChangeBoundsClosure3.class, "$$robo$$android_transition_ChangeBounds_3$__constructor__", constructorTargetType(), ChangeBoundsClosure3.class), null);
                    } catch (java.lang.ReflectiveOperationException ex) {
                        generatedLinkage = Linkage.keep(2, null, Linkage.failure(ex));
                    } catch (LinkageError error) {
                        generatedLinkage = Linkage.keep(2, null, error);
                    }
                }
                return (java.lang.invoke.MethodHandle) generatedLinkage.get();
            }

/**
 * Type of the body without the receiver, which findSpecial adds in front.
 */
private static java.lang.invoke.MethodType constructorTargetType() {
                Class<?>[] param = new Class<?>[] {ChangeBounds.class, View.class};
                return java.lang.invoke.MethodType.methodType(void.class, param);
            }

/**
 * Links the onAnimationEnd site in slot 3 from its handle in slot 4, then invokes its target with
 * the receiver and the animator.
 */
private static void callOnAnimationEnd(ChangeBoundsClosure3 receiver, Animator animation){
                    Linkage generatedLinkage = Linkage.cells.get(3);
                    if (generatedLinkage == null) {
                        try {
                            generatedLinkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "onAnimationEnd", animationEndType(), onAnimationEndHandle()), null);
                        } catch (LinkageError error) {
                            generatedLinkage = Linkage.keep(3, null, error);
                        }
                    }
                    try {
                        ((java.lang.invoke.CallSite) generatedLinkage.get()).getTarget().invokeExact(receiver, animation);
                    } catch (Throwable throwable) {
                          throw Linkage.pass(throwable);
                    }
                }

/**
 * Site type: the receiver plus the Animator, returning void.
 */
private static java.lang.invoke.MethodType animationEndType() {
                Class<?>[] param = new Class<?>[] {ChangeBoundsClosure3.class, Animator.class};
                return java.lang.invoke.MethodType.methodType(void.class, param);
            }

/**
 * Finds the private end body by name and by the type (Animator)->void; renaming either breaks
 * linking.
 */
private static java.lang.invoke.MethodHandle onAnimationEndHandle() {
                Linkage generatedLinkage = Linkage.cells.get(4);
                if (generatedLinkage == null) {
                    try {
                        generatedLinkage = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(ChangeBoundsClosure3.class, "$$robo$$android_transition_ChangeBounds_3$onAnimationEnd", animatorVoidType(), ChangeBoundsClosure3.class), null);
                    } catch (java.lang.ReflectiveOperationException ex) {
                        generatedLinkage = Linkage.keep(4, null, Linkage.failure(ex));
                    } catch (LinkageError error) {
                        generatedLinkage = Linkage.keep(4, null, error);
                    }
                }
                return (java.lang.invoke.MethodHandle) generatedLinkage.get();
            }

private static java.lang.invoke.MethodType animatorVoidType() {
                Class<?>[] param = new Class<?>[] {Animator.class};
                return java.lang.invoke.MethodType.methodType(void.class, param);
            }

/**
 * Uses bootstrapInit with no target handle and caches the site in slot 5; its target returns the
 * value for __robo_data__.
 */
private static Object callInitializing(ChangeBoundsClosure3 receiver){
                    Linkage generatedLinkage = Linkage.cells.get(5);
                    if (generatedLinkage == null) {
                        try {
                            generatedLinkage = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initializingType()), null);
                        } catch (LinkageError error) {
                            generatedLinkage = Linkage.keep(5, null, error);
                        }
                    }
                    try {
                        return (Object) ((java.lang.invoke.CallSite) generatedLinkage.get()).getTarget().invokeExact(receiver);
                    } catch (Throwable throwable) {
                              throw Linkage.pass(throwable);
                    }
                }

/**
 * Caches the InvokeDynamicSupport.bootstrapInit handle in slot 6.
 */
private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
                Linkage generatedLinkage = Linkage.cells.get(6);
                if (generatedLinkage == null) {
                    try {
                        generatedLinkage = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
                    } catch (java.lang.ReflectiveOperationException ex) {
                        generatedLinkage = Linkage.keep(6, null, Linkage.failure(ex));
                    } catch (LinkageError error) {
                        generatedLinkage = Linkage.keep(6, null, error);
                    }
                }
                return (java.lang.invoke.MethodHandle) generatedLinkage.get();
            }

private static java.lang.invoke.MethodType bootstrapInitType() {
                Class<?>[] param = new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
                return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, param);
            }

/**
 * Returns Object, which is why callInitializing casts the invokeExact result to Object.
 */
private static java.lang.invoke.MethodType initializingType() {
                Class<?>[] param = new Class<?>[] {ChangeBoundsClosure3.class};
                return java.lang.invoke.MethodType.methodType(Object.class, param);
            }

}
