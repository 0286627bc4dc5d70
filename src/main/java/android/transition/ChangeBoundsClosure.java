/*
 * Listens to a transition and toggles layout suppression on one parent ViewGroup: cancel, end and
 * pause lift it, resume turns it back on, and a cancel flag stops end from lifting it a second
 * time. The public callbacks and the two-argument constructor do not run their bodies directly.
 * Each goes through a static helper that links a CallSite once, via
 * InvokeDynamicSupport.bootstrap, around a private handle to the matching $$robo$$ body method,
 * then invokes the site's target. Linkage results, failures included, are cached per call site in
 * the shared cells array. $$robo$init fills __robo_data__ once through a similar site made by
 * bootstrapInit.
 */
package android.transition;

import android.view.ViewGroup;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Lifts the layout suppression of the parent when the transition is cancelled,
 * ends or pauses, and suppresses layout again when it resumes.
 */
public class ChangeBoundsClosure extends Transition.TransitionListenerAdapter implements ShadowedObject {
    /**
     * Runs super() first, then $$robo$init so __robo_data__ is set before the body runs, and only
     * then assigns the fields through callConstructor.
     */
    public ChangeBoundsClosure(ChangeBounds bounds, ViewGroup group) {
        super();
        $$robo$init();
        callConstructor(this, bounds, group);
  }

    /**
     * Leaves parent, changeBounds and mCanceled at their defaults; the callbacks dereference
     * parent, so they need an instance built with the two-argument constructor.
     */
    public ChangeBoundsClosure() {
        $$robo$init();
    }

  /**
   * Reached through the call site linked in callConstructor; mCanceled starts false, so the first
   * end callback lifts suppression unless a cancel came first.
   */
  private void $$robo$$android_transition_ChangeBounds_1$__constructor__(ChangeBounds bounds, ViewGroup group) {
    
        changeBounds = bounds;
        parent = group;
        mCanceled = false;
    
  }
  /**
   * Forwards to the body method with the same arguments.
   */
  private void __constructor__(ChangeBounds bounds, ViewGroup group) {
    $$robo$$android_transition_ChangeBounds_1$__constructor__(bounds, group);
  }

    /**
     * Set by the cancel callback and never cleared in this class, so once cancelled, every later
     * end callback skips its suppressLayout call, even after a resume.
     */
    boolean mCanceled;
    ViewGroup parent;
    ChangeBounds changeBounds;

    /**
     * Lifts suppression at once and marks the listener cancelled, so a following end does not call
     * suppressLayout(false) again.
     */
    private final void $$robo$$android_transition_ChangeBounds_1$onTransitionCancel(Transition transition) {
      parent.suppressLayout(false);
      mCanceled = true;
    }
    /**
     * Routes through callOnTransitionCancel rather than running the body directly, so whatever
     * target the bootstrap installs on the call site decides what runs.
     */
    @Override
    public void onTransitionCancel(Transition transition) { callOnTransitionCancel(this, transition); }

    /**
     * Example: cancel then end gives one suppressLayout(false) call in total, and end alone also
     * gives one.
     */
    private final void $$robo$$android_transition_ChangeBounds_1$onTransitionEnd(Transition transition) {
      if (!mCanceled) {
                parent.suppressLayout(false);
            }
    }
    @Override
    public void onTransitionEnd(Transition transition) { callOnTransitionEnd(this, transition); }

    /**
     * Pause and resume mirror each other: pause lifts suppression, resume turns it back on, and
     * neither touches mCanceled.
     */
    private final void $$robo$$android_transition_ChangeBounds_1$onTransitionPause(Transition transition) {
      parent.suppressLayout(false);
    }
    @Override
    public void onTransitionPause(Transition transition) { callOnTransitionPause(this, transition); }

    private final void $$robo$$android_transition_ChangeBounds_1$onTransitionResume(Transition transition) {
      parent.suppressLayout(true);
    }
    @Override
    public void onTransitionResume(Transition transition) { callOnTransitionResume(this, transition); }

    /**
     * ShadowedObject support.
     */
    @SuppressWarnings("UnusedDeclaration")
    public Object __robo_data__;

    /**
     * The null check means only the first call creates the data; a value already set is kept.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = callInitializing(this);
            
        }
    }

    /**
     * Returns the data made by callInitializing, or null if $$robo$init has not run yet.
     */
    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }
  
    /**
     * Slot 0 holds the linked site. bootstrapHandle() is called inside the try, so a LinkageError
     * cached in slot 1 is caught here and stored in slot 0 as well. The invokeExact shape
     * (ChangeBoundsClosure, ChangeBounds, ViewGroup) void must match the site's type exactly;
     * linkSite has already checked the target against constructorType.
     */
    private static void callConstructor(ChangeBoundsClosure self, ChangeBounds bounds, ViewGroup group) {
        Linkage l = cells.get(0);
        if (l == null)
            try {
                l = Linkage.keep(0, Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (final LinkageError e) {
                l = Linkage.keep(0, null, e);
            }
        try {
            ((CallSite) l.get()).getTarget().invokeExact(self, bounds, group);
        } catch (Throwable t) {
            // pass rethrows t unchanged, checked or not; the throw keyword is only there for the
            // compiler, since pass never returns.
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Slot 1 holds a static handle to InvokeDynamicSupport.bootstrap, shared by the constructor
     * site and all four listener sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage l = cells.get(1);
        if (l == null)
            try {
                l = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                l = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                l = Linkage.keep(1, null, e);
            }
        return ((MethodHandle) l.get());
    }

    /**
     * The trailing MethodHandle parameter receives the body handle passed as the extra bootstrap
     * argument.
     */
    private static MethodType bootstrapType() {
        Class<?>[] ts = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class };
        return MethodType.methodType(CallSite.class, ts);
    }

    /**
     * The call site type puts the receiver first, then the constructor arguments.
     */
    private static MethodType constructorType() {
        Class<?>[] ts = new Class<?>[] { ChangeBoundsClosure.class, ChangeBounds.class, ViewGroup.class };
        return MethodType.methodType(void.class, ts);
    }

    /**
     * findSpecial with ChangeBoundsClosure as caller gives a non-virtual handle to the private
     * body. Its type gains the receiver as first parameter, so (ChangeBounds, ViewGroup) void
     * becomes (ChangeBoundsClosure, ChangeBounds, ViewGroup) void, matching constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage l = cells.get(2);
        if (l == null)
            try {
                l = Linkage.keep(2, MethodHandles.lookup().findSpecial(ChangeBoundsClosure.class, "$$robo$$android_transition_ChangeBounds_1$__constructor__", constructorBodyType(), ChangeBoundsClosure.class), null);
            } catch (ReflectiveOperationException e) {
                l = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                l = Linkage.keep(2, null, e);
            }
        return ((MethodHandle) l.get());
    }

    private static MethodType constructorBodyType() {
        Class<?>[] ts = new Class<?>[] { ChangeBounds.class, ViewGroup.class };
        return MethodType.methodType(void.class, ts);
    }

    /**
     * Same pattern as callConstructor, using slot 3 for the site and slot 4 for the body handle.
     */
    private static void callOnTransitionCancel(ChangeBoundsClosure self, Transition transition) {
        Linkage l = cells.get(3);
        if (l == null)
            try {
                l = Linkage.keep(3, Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "onTransitionCancel", listenerCallType(), onTransitionCancelHandle()), null);
            } catch (final LinkageError e) {
                l = Linkage.keep(3, null, e);
            }
        try {
            ((CallSite) l.get()).getTarget().invokeExact(self, transition);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * One site type shared by all four listener callbacks.
     */
    private static MethodType listenerCallType() {
        Class<?>[] ts = new Class<?>[] { ChangeBoundsClosure.class, Transition.class };
        return MethodType.methodType(void.class, ts);
    }

    /**
     * Example: transitionArgType (Transition) void plus the receiver gives (ChangeBoundsClosure,
     * Transition) void, the listenerCallType the site is checked against.
     */
    private static MethodHandle onTransitionCancelHandle() {
        Linkage l = cells.get(4);
        if (l == null)
            try {
                l = Linkage.keep(4, MethodHandles.lookup().findSpecial(ChangeBoundsClosure.class, "$$robo$$android_transition_ChangeBounds_1$onTransitionCancel", transitionArgType(), ChangeBoundsClosure.class), null);
            } catch (ReflectiveOperationException e) {
                l = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                l = Linkage.keep(4, null, e);
            }
        return ((MethodHandle) l.get());
    }

    private static MethodType transitionArgType() {
        Class<?>[] ts = new Class<?>[] { Transition.class };
        return MethodType.methodType(void.class, ts);
    }

    /**
     * Same pattern, using slot 5 for the site and slot 6 for the body handle.
     */
    private static void callOnTransitionEnd(ChangeBoundsClosure self, Transition transition) {
        Linkage l = cells.get(5);
        if (l == null)
            try {
                l = Linkage.keep(5, Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "onTransitionEnd", listenerCallType(), onTransitionEndHandle()), null);
            } catch (final LinkageError e) {
                l = Linkage.keep(5, null, e);
            }
        try {
            ((CallSite) l.get()).getTarget().invokeExact(self, transition);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodHandle onTransitionEndHandle() {
        Linkage l = cells.get(6);
        if (l == null)
            try {
                l = Linkage.keep(6, MethodHandles.lookup().findSpecial(ChangeBoundsClosure.class, "$$robo$$android_transition_ChangeBounds_1$onTransitionEnd", transitionArgType(), ChangeBoundsClosure.class), null);
            } catch (ReflectiveOperationException e) {
                l = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                l = Linkage.keep(6, null, e);
            }
        return ((MethodHandle) l.get());
    }

    /**
     * Same pattern, using slot 7 for the site and slot 8 for the body handle.
     */
    private static void callOnTransitionPause(ChangeBoundsClosure self, Transition transition) {
        Linkage l = cells.get(7);
        if (l == null)
            try {
                l = Linkage.keep(7, Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "onTransitionPause", listenerCallType(), onTransitionPauseHandle()), null);
            } catch (final LinkageError e) {
                l = Linkage.keep(7, null, e);
            }
        try {
            ((CallSite) l.get()).getTarget().invokeExact(self, transition);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodHandle onTransitionPauseHandle() {
        Linkage l = cells.get(8);
        if (l == null)
            try {
                l = Linkage.keep(8, MethodHandles.lookup().findSpecial(ChangeBoundsClosure.class, "$$robo$$android_transition_ChangeBounds_1$onTransitionPause", transitionArgType(), ChangeBoundsClosure.class), null);
            } catch (ReflectiveOperationException e) {
                l = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
                l = Linkage.keep(8, null, e);
            }
        return ((MethodHandle) l.get());
    }

    /**
     * Same pattern, using slot 9 for the site and slot 10 for the body handle.
     */
    private static void callOnTransitionResume(ChangeBoundsClosure self, Transition transition) {
        Linkage l = cells.get(9);
        if (l == null)
            try {
                l = Linkage.keep(9, Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "onTransitionResume", listenerCallType(), onTransitionResumeHandle()), null);
            } catch (final LinkageError e) {
                l = Linkage.keep(9, null, e);
            }
        try {
            ((CallSite) l.get()).getTarget().invokeExact(self, transition);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodHandle onTransitionResumeHandle() {
        Linkage l = cells.get(10);
        if (l == null)
            try {
                l = Linkage.keep(10, MethodHandles.lookup().findSpecial(ChangeBoundsClosure.class, "$$robo$$android_transition_ChangeBounds_1$onTransitionResume", transitionArgType(), ChangeBoundsClosure.class), null);
            } catch (ReflectiveOperationException e) {
                l = Linkage.keep(10, null, Linkage.failure(e));
            } catch (LinkageError e) {
                l = Linkage.keep(10, null, e);
            }
        return ((MethodHandle) l.get());
    }

    /**
     * Slot 11; this site gets no extra handle argument, since bootstrapInit takes only lookup,
     * name and type. The (Object) cast makes invokeExact's return type Object, matching
     * initializingType.
     */
    private static Object callInitializing(ChangeBoundsClosure self) {
        Linkage l = cells.get(11);
        if (l == null)
            try {
                l = Linkage.keep(11, Linkage.linkSite(initializingHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (final LinkageError e) {
                l = Linkage.keep(11, null, e);
            }
        try {
            return ((Object) ((CallSite) l.get()).getTarget().invokeExact(self));
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Slot 12 caches the static handle to InvokeDynamicSupport.bootstrapInit, or the error from
     * looking it up.
     */
    private static MethodHandle initializingHandle() {
        Linkage l = cells.get(12);
        if (l == null)
            try {
                l = Linkage.keep(12, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                l = Linkage.keep(12, null, Linkage.failure(e));
            } catch (LinkageError e) {
                l = Linkage.keep(12, null, e);
            }
        return ((MethodHandle) l.get());
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] ts = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, ts);
    }

    private static MethodType initializingType() {
        Class<?>[] ts = new Class<?>[] { ChangeBoundsClosure.class };
        return MethodType.methodType(Object.class, ts);
    }

    /**
     * Thirteen slots, indexed 0 to 12 by the helpers above; each starts null and is written at
     * most once.
     */
    private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(13);

    /**
     * Holds either a resolved value or the LinkageError met while resolving it, so a failed link
     * is rethrown by get on every later call instead of being retried.
     */
    private static final class Linkage {

        private final Object value;
        private final LinkageError error;

        private Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only writes into an empty slot, and the method returns whatever the slot
         * then holds; if two threads race, both use the first stored Linkage and the other result
         * is dropped.
         */
        static Linkage keep(final int slot, final Object value, final LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * args is (lookup, name, type, extra...), so args[2] is the expected MethodType. Errors
         * from the bootstrap pass through unchanged, while any other throwable, including the
         * ClassCastException and WrongMethodTypeException raised here, is wrapped in
         * BootstrapMethodError.
         */
        static Object linkSite(final MethodHandle bootstrap, Object... args) {
            try {
                final Object callSite = bootstrap.invokeWithArguments(args);
                if ((!(callSite instanceof CallSite)))
                    throw new ClassCastException();
                if (!((CallSite) callSite).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return callSite;
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that has at least two
         * parameters. Its result goes through an identity handle for the class in args[2], so a
         * value of the wrong type fails the invoke and ends up as BootstrapMethodError.
         */
        static Object constant(final MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks the error,
         * e.g. NoSuchMethodException becomes NoSuchMethodError, and anything unmatched becomes
         * IncompatibleClassChangeError, with x's cause, or x itself, attached.
         */
        static LinkageError failure(final ReflectiveOperationException x) {
            if (x.getCause() instanceof LinkageError)
                return (LinkageError) x.getCause();
            LinkageError e = new IncompatibleClassChangeError(x.getMessage());
            if (x instanceof IllegalAccessException)
                e = new IllegalAccessError(x.getMessage());
            if (x instanceof NoSuchMethodException)
                e = new NoSuchMethodError(x.getMessage());
            if (x instanceof NoSuchFieldException)
                e = new NoSuchFieldError(x.getMessage());
            e.initCause(x.getCause() == null ? x : x.getCause());
            return e;
        }

        /**
         * The cast to X is unchecked and erased, so x is thrown as is even when checked; the
         * RuntimeException return type lets callers write throw pass(t).
         */
        @SuppressWarnings("unchecked") static <X extends Throwable> RuntimeException pass(Throwable x) throws X {
            throw (X) x;
        }
    }
}
