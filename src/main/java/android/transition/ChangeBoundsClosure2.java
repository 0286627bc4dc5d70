/*
 * Toggles layout suppression on a parent ViewGroup as a transition moves through its lifecycle.
 * Cancel, pause and an end without a prior cancel turn suppression off, and resume turns it back
 * on. The two-argument constructor and each public callback do not run their logic directly. Each
 * hands off to a static helper that links a CallSite once through the InvokeDynamicSupport
 * bootstrap, passing the matching private $$robo$$ method as a handle, and then invokes the site's
 * target. The nested Linkage class caches every linked site or handle, or its linking error, in
 * one shared atomic array, and both constructors fill __robo_data__ before anything else.
 */
package android.transition;

import android.view.ViewGroup;

import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;

public class ChangeBoundsClosure2 extends Transition.TransitionListenerAdapter
    implements org.robolectric.internal.bytecode.ShadowedObject{

    ChangeBounds changeBounds;
    ViewGroup parent;
    /**
     * Records that a cancel arrived, so a later end callback skips calling suppressLayout(false) a
     * second time; the constructor body starts it at false and nothing shown clears it after a
     * cancel.
     */
    boolean mCanceled;

    /**
     * Real constructor body; constructorHandle looks it up by this exact name and by the type
     * (ChangeBounds, ViewGroup)->void, so renaming it or changing its parameters makes linking
     * fail with NoSuchMethodError.
     */
    private void $$robo$$android_transition_ChangeBounds_2$__constructor__(ChangeBounds changeBounds, ViewGroup parent) {
      this.changeBounds = changeBounds;
      this.parent = parent;
      mCanceled = false;
    }


    /**
     * Releases suppression and sets the cancel flag, in that order, so the end callback that may
     * come afterwards leaves the parent alone.
     */
    final private void $$robo$$android_transition_ChangeBounds_2$onTransitionCancel(Transition transition) {
        parent.suppressLayout(false);
        mCanceled = true;
    }

    /**
     * Releases suppression only when no cancel came first, since the cancel body has already
     * released it in that case.
     */
    final private void $$robo$$android_transition_ChangeBounds_2$onTransitionEnd(Transition transition) {
        if (!mCanceled) {
            parent.suppressLayout(false);
        }
    }

    /**
     * Pausing lets the parent lay out again while the transition is halted.
     */
    final private void $$robo$$android_transition_ChangeBounds_2$onTransitionPause(Transition transition) {
        parent.suppressLayout(false);
    }

    /**
     * Resuming turns suppression back on, undoing what pause released.
     */
    final private void $$robo$$android_transition_ChangeBounds_2$onTransitionResume(Transition transition) {
        parent.suppressLayout(true);
    }


/**
 * Plain-named entry that forwards to the $$robo$$ constructor body with the same two arguments.
 */
private void __constructor__(ChangeBounds changeBounds, ViewGroup parent) {
        $$robo$$android_transition_ChangeBounds_2$__constructor__(changeBounds, parent);
    }

/**
 * Each public callback passes itself and the transition to a static helper, which runs whatever
 * target the linked call site holds rather than calling the private body directly.
 */
@Override
public void onTransitionCancel(Transition transition) {
                callOnTransitionCancel(this, transition);
}

@Override
public void onTransitionEnd(Transition transition) {
                callOnTransitionEnd(this, transition);
}

@Override
public void onTransitionPause(Transition transition) {
                callOnTransitionPause(this, transition);
}

@Override
public void onTransitionResume(Transition transition) {
                callOnTransitionResume(this, transition);
}

/**
 * Initializes __robo_data__ before running the constructor body through the linked site, so the
 * per-instance data already exists when the body runs.
 */
public ChangeBoundsClosure2(ChangeBounds changeBounds, ViewGroup parent) {
                $$robo$init();
                callConstructor(this, changeBounds, parent);
        }

/**
 * Sets up __robo_data__ only, so parent and changeBounds stay null and mCanceled stays false.
 */
public ChangeBoundsClosure2() {
                $$robo$init();
        }

/**
 * Per-instance value produced by the initializing call site; $$robo$init treats null as not yet
 * initialized.
 */
public Object __robo_data__;

/**
 * Fills __robo_data__ at most once while it is non-null; if callInitializing returns null, a later
 * call will try again.
 */
protected void $$robo$init() {
                if (__robo_data__ == null) {
                    __robo_data__ = callInitializing(this);
                }
        }

/**
 * Returns __robo_data__ for the ShadowedObject interface; the value is null until $$robo$init has
 * stored a non-null result.
 */
@Override
public Object $$robo$getData() {
                return __robo_data__;
        }


// Caches each linked call site or method handle, or the error raised while linking it.
private static final class Linkage {
                /**
                 * Thirteen slots, one per lookup in this class: 0 constructor site, 1 bootstrap
                 * handle, 2 constructor handle, 3 to 10 the cancel, end, pause and resume sites
                 * each followed by its handle, 11 initializing site, 12 bootstrapInit handle; a
                 * new lookup needs a new index and a larger array.
                 */
                final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(13);

                /**
                 * Each caller passes a linked object with a null error, or a null value with the
                 * error from linking.
                 */
                final Object value;
                final LinkageError error;

                Linkage(Object value, LinkageError error) {
                    this.value = value;
                    this.error = error;
                }

                /**
                 * Stores the entry only if the slot is still empty and returns whatever the slot
                 * then holds. When two threads link the same slot at once, both use the first
                 * stored result, and a stored error stays in place just as a success does.
                 */
                static Linkage keep(int index, Object value, LinkageError error) {
                    cells.compareAndSet(index, null, new Linkage(value, error));
                    return cells.get(index);
                }

                /**
                 * Throws the cached error object itself on every call, so a slot that failed to
                 * link never retries.
                 */
                Object get() {
                    if (error != null) {
                        throw error;
                    }
                    return value;
                }

                /**
                 * Calls the bootstrap with args laid out as lookup, name, expected type, then any
                 * extras. It accepts the result only if it is a CallSite whose target type equals
                 * args[2]. The ClassCastException and WrongMethodTypeException thrown here are not
                 * Errors, so they reach the caller wrapped in BootstrapMethodError, a LinkageError
                 * the helpers cache.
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
                 * Requires a bootstrap with at least two parameters and a Lookup first, invokes
                 * it, then casts the result to the Class in args[2] by passing it through an
                 * identity handle of that type; failures are wrapped as in site.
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
                 * Maps a reflective lookup failure to a LinkageError: a LinkageError cause is
                 * returned as is; otherwise IllegalAccessException becomes IllegalAccessError,
                 * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
                 * NoSuchFieldError, and any other becomes IncompatibleClassChangeError, with the
                 * original cause, or else the exception itself, as its cause.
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
                 * Rethrows any Throwable unchanged, checked ones included, because the cast to T
                 * is erased and the caller need not declare it; the RuntimeException return type
                 * only lets callers write throw pass(...).
                 */
                static <T extends Throwable> java.lang.RuntimeException pass(Throwable t) throws T {
                    throw (T) t;
                }
        }



/**
 * Links slot 0 on first use, passing the bootstrap a lookup, the name __constructor__, the type
 * (receiver, ChangeBounds, ViewGroup)->void and the constructor body's handle. A LinkageError from
 * linking, including one rethrown from bootstrapHandle or constructorHandle, is cached, so every
 * later construction throws it again.
 */
private static void callConstructor(ChangeBoundsClosure2 receiver, ChangeBounds changeBounds, ViewGroup parent){
                    Linkage generatedLinkage = Linkage.cells.get(0);
                    if (generatedLinkage == null) {
                        try {
                            generatedLinkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
                        } catch (LinkageError error) {
                            generatedLinkage = Linkage.keep(0, null, error);
                        }
                    }
                    // invokeExact needs the static argument types to match the site type exactly;
                    // any throwable from the target leaves unchanged through pass.
                    try {
                        ((java.lang.invoke.CallSite) generatedLinkage.get()).getTarget().invokeExact(receiver, changeBounds, parent);
                    } catch (Throwable throwable) {
                          throw Linkage.pass(throwable);
                    }
                }

/**
 * Finds InvokeDynamicSupport.bootstrap once and caches it in slot 1; a lookup failure is converted
 * by failure and cached in the same way.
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
 * Must match the bootstrap's declared signature exactly, because findStatic looks it up by this
 * type.
 */
private static java.lang.invoke.MethodType bootstrapType() {
                Class<?>[] param = new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class};
                return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, param);
            }

/**
 * The receiver comes first because a findSpecial handle for an instance method takes the instance
 * as its leading argument; site rejects a target of any other type.
 */
private static java.lang.invoke.MethodType constructorType() {
                Class<?>[] param = new Class<?>[] {ChangeBoundsClosure2.class, ChangeBounds.class, ViewGroup.class};
                return java.lang.invoke.MethodType.methodType(void.class, param);
            }

/**
 * Uses findSpecial with this class as caller, so the handle binds to this private body without
 * virtual dispatch; cached in slot 2.
 */
private static java.lang.invoke.MethodHandle constructorHandle() {
                Linkage generatedLinkage = Linkage.cells.get(2);
                if (generatedLinkage == null) {
                    try {
                        generatedLinkage = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(ChangeBoundsClosure2.class, "$$robo$$android_transition_ChangeBounds_2$__constructor__", constructorTargetType(), ChangeBoundsClosure2.class), null);
                    } catch (java.lang.ReflectiveOperationException ex) {
                        generatedLinkage = Linkage.keep(2, null, Linkage.failure(ex));
                    } catch (LinkageError error) {
                        generatedLinkage = Linkage.keep(2, null, error);
                    }
                }
                return (java.lang.invoke.MethodHandle) generatedLinkage.get();
            }

/**
 * Type of the body itself; findSpecial prepends the receiver, giving the type that constructorType
 * describes.
 */
private static java.lang.invoke.MethodType constructorTargetType() {
                Class<?>[] param = new Class<?>[] {ChangeBounds.class, ViewGroup.class};
                return java.lang.invoke.MethodType.methodType(void.class, param);
            }

/**
 * Uses the same linking steps as callConstructor on slots 3 (site) and 4 (handle); the four
 * callback helpers differ only in name, slots and target method.
 */
private static void callOnTransitionCancel(ChangeBoundsClosure2 receiver, Transition transition){
                    Linkage generatedLinkage = Linkage.cells.get(3);
                    if (generatedLinkage == null) {
                        try {
                            generatedLinkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "onTransitionCancel", transitionListenerType(), onTransitionCancelHandle()), null);
                        } catch (LinkageError error) {
                            generatedLinkage = Linkage.keep(3, null, error);
                        }
                    }
                    try {
                        ((java.lang.invoke.CallSite) generatedLinkage.get()).getTarget().invokeExact(receiver, transition);
                    } catch (Throwable throwable) {
                          throw Linkage.pass(throwable);
                    }
                }

/**
 * Shared by the four transition call sites: the receiver plus the Transition, returning void.
 */
private static java.lang.invoke.MethodType transitionListenerType() {
                Class<?>[] param = new Class<?>[] {ChangeBoundsClosure2.class, Transition.class};
                return java.lang.invoke.MethodType.methodType(void.class, param);
            }

private static java.lang.invoke.MethodHandle onTransitionCancelHandle() {
                Linkage generatedLinkage = Linkage.cells.get(4);
                if (generatedLinkage == null) {
                    try {
                        generatedLinkage = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(ChangeBoundsClosure2.class, "$$robo$$android_transition_ChangeBounds_2$onTransitionCancel", transitionVoidType(), ChangeBoundsClosure2.class), null);
                    } catch (java.lang.ReflectiveOperationException ex) {
                        generatedLinkage = Linkage.keep(4, null, Linkage.failure(ex));
                    } catch (LinkageError error) {
                        generatedLinkage = Linkage.keep(4, null, error);
                    }
                }
                return (java.lang.invoke.MethodHandle) generatedLinkage.get();
            }

/**
 * Shared signature of the four private callback bodies, without the receiver.
 */
private static java.lang.invoke.MethodType transitionVoidType() {
                Class<?>[] param = new Class<?>[] {Transition.class};
                return java.lang.invoke.MethodType.methodType(void.class, param);
            }

/**
 * Links and invokes the end site in slot 5, with its handle in slot 6.
 */
private static void callOnTransitionEnd(ChangeBoundsClosure2 receiver, Transition transition){
                    Linkage generatedLinkage = Linkage.cells.get(5);
                    if (generatedLinkage == null) {
                        try {
                            generatedLinkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "onTransitionEnd", transitionListenerType(), onTransitionEndHandle()), null);
                        } catch (LinkageError error) {
                            generatedLinkage = Linkage.keep(5, null, error);
                        }
                    }
                    try {
                        ((java.lang.invoke.CallSite) generatedLinkage.get()).getTarget().invokeExact(receiver, transition);
                    } catch (Throwable throwable) {
                          throw Linkage.pass(throwable);
                    }
                }

private static java.lang.invoke.MethodHandle onTransitionEndHandle() {
                Linkage generatedLinkage = Linkage.cells.get(6);
                if (generatedLinkage == null) {
                    try {
                        generatedLinkage = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(ChangeBoundsClosure2.class, "$$robo$$android_transition_ChangeBounds_2$onTransitionEnd", transitionVoidType(), ChangeBoundsClosure2.class), null);
                    } catch (java.lang.ReflectiveOperationException ex) {
                        generatedLinkage = Linkage.keep(6, null, Linkage.failure(ex));
                    } catch (LinkageError error) {
                        generatedLinkage = Linkage.keep(6, null, error);
                    }
                }
                return (java.lang.invoke.MethodHandle) generatedLinkage.get();
            }

/**
 * Links and invokes the pause site in slot 7, with its handle in slot 8.
 */
private static void callOnTransitionPause(ChangeBoundsClosure2 receiver, Transition transition){
                    Linkage generatedLinkage = Linkage.cells.get(7);
                    if (generatedLinkage == null) {
                        try {
                            generatedLinkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "onTransitionPause", transitionListenerType(), onTransitionPauseHandle()), null);
                        } catch (LinkageError error) {
                            generatedLinkage = Linkage.keep(7, null, error);
                        }
                    }
                    try {
                        ((java.lang.invoke.CallSite) generatedLinkage.get()).getTarget().invokeExact(receiver, transition);
                    } catch (Throwable throwable) {
                          throw Linkage.pass(throwable);
                    }
                }

private static java.lang.invoke.MethodHandle onTransitionPauseHandle() {
                Linkage generatedLinkage = Linkage.cells.get(8);
                if (generatedLinkage == null) {
                    try {
                        generatedLinkage = Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findSpecial(ChangeBoundsClosure2.class, "$$robo$$android_transition_ChangeBounds_2$onTransitionPause", transitionVoidType(), ChangeBoundsClosure2.class), null);
                    } catch (java.lang.ReflectiveOperationException ex) {
                        generatedLinkage = Linkage.keep(8, null, Linkage.failure(ex));
                    } catch (LinkageError error) {
                        generatedLinkage = Linkage.keep(8, null, error);
                    }
                }
                return (java.lang.invoke.MethodHandle) generatedLinkage.get();
            }

/**
 * Links and invokes the resume site in slot 9, with its handle in slot 10.
 */
private static void callOnTransitionResume(ChangeBoundsClosure2 receiver, Transition transition){
                    Linkage generatedLinkage = Linkage.cells.get(9);
                    if (generatedLinkage == null) {
                        try {
                            generatedLinkage = Linkage.keep(9, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "onTransitionResume", transitionListenerType(), onTransitionResumeHandle()), null);
                        } catch (LinkageError error) {
                            generatedLinkage = Linkage.keep(9, null, error);
                        }
                    }
                    try {
                        ((java.lang.invoke.CallSite) generatedLinkage.get()).getTarget().invokeExact(receiver, transition);
                    } catch (Throwable throwable) {
                          throw Linkage.pass(throwable);
                    }
                }

private static java.lang.invoke.MethodHandle onTransitionResumeHandle() {
                Linkage generatedLinkage = Linkage.cells.get(10);
                if (generatedLinkage == null) {
                    try {
                        generatedLinkage = Linkage.keep(10, java.lang.invoke.MethodHandles.lookup().findSpecial(ChangeBoundsClosure2.class, "$$robo$$android_transition_ChangeBounds_2$onTransitionResume", transitionVoidType(), ChangeBoundsClosure2.class), null);
                    } catch (java.lang.ReflectiveOperationException ex) {
                        generatedLinkage = Linkage.keep(10, null, Linkage.failure(ex));
                    } catch (LinkageError error) {
                        generatedLinkage = Linkage.keep(10, null, error);
                    }
                }
                return (java.lang.invoke.MethodHandle) generatedLinkage.get();
            }

/**
 * Unlike the other helpers, it uses bootstrapInit and passes no target handle, so the bootstrap
 * alone supplies the site's target; the site sits in slot 11.
 */
private static Object callInitializing(ChangeBoundsClosure2 receiver){
                    Linkage generatedLinkage = Linkage.cells.get(11);
                    if (generatedLinkage == null) {
                        try {
                            generatedLinkage = Linkage.keep(11, Linkage.site(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initializingType()), null);
                        } catch (LinkageError error) {
                            generatedLinkage = Linkage.keep(11, null, error);
                        }
                    }
                    try {
                        // The cast to Object makes the call's return type match the site type
                        // exactly, as invokeExact requires.
                        return (Object) ((java.lang.invoke.CallSite) generatedLinkage.get()).getTarget().invokeExact(receiver);
                    } catch (Throwable throwable) {
                              throw Linkage.pass(throwable);
                    }
                }

/**
 * Finds InvokeDynamicSupport.bootstrapInit with the three-parameter bootstrap type and caches it
 * in slot 12.
 */
private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
                Linkage generatedLinkage = Linkage.cells.get(12);
                if (generatedLinkage == null) {
                    try {
                        generatedLinkage = Linkage.keep(12, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
                    } catch (java.lang.ReflectiveOperationException ex) {
                        generatedLinkage = Linkage.keep(12, null, Linkage.failure(ex));
                    } catch (LinkageError error) {
                        generatedLinkage = Linkage.keep(12, null, error);
                    }
                }
                return (java.lang.invoke.MethodHandle) generatedLinkage.get();
            }

private static java.lang.invoke.MethodType bootstrapInitType() {
                Class<?>[] param = new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
                return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, param);
            }

/**
 * Takes only the receiver and returns the Object that $$robo$init stores in __robo_data__.
 */
private static java.lang.invoke.MethodType initializingType() {
                Class<?>[] param = new Class<?>[] {ChangeBoundsClosure2.class};
                return java.lang.invoke.MethodType.methodType(Object.class, param);
            }

}
