/*
 * Gives an abstract animation base whose concrete public methods do no work themselves: each hands
 * the receiver and its arguments to a static helper. On first use that helper asks Robolectric's
 * InvokeDynamicSupport bootstrap to build a CallSite around one of the private $$robo$$ methods,
 * then invokes that site's target. Linked sites, method handles and linking errors are cached in
 * one static 41-slot array, so later calls skip the lookup and a failed link fails the same way
 * each time. The private $$robo$$ methods hold the state: lazily created listener lists, a paused
 * flag, and a clone that copies both lists.
 */
package android.animation;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Subclasses supply timing, the interpolator setter and the running state through the abstract
 * methods. The default isStarted target reads isRunning, and so the default pause target does too.
 */
public abstract class Animator implements Cloneable, ShadowedObject
{
    /**
     * Filled once by $$robo$init from the init call site and returned by $$robo$getData; it stays
     * null until that has run.
     */
    public Object __robo_data__;
    
    /**
     * Order matters here: __robo_data__ is set by $$robo$init before the constructor call site
     * runs the target that resets the listener fields and the paused flag.
     */
    public Animator() { $$robo$init(); constructorSite(this); }
    
    /**
     * Like the other concrete methods from here to setTarget, this only forwards this (and any
     * argument) to a static Site helper. That helper links its call site on first use and then
     * invokes the linked target.
     */
    public void start() { startSite(this); }
    
    public void cancel() { cancelSite(this); }
    
    public void end() { endSite(this); }
    
    /**
     * With the default target, a pause only takes effect when isStarted() is true and the animator
     * is not already paused.
     */
    public void pause() { pauseSite(this); }
    
    public void resume() { resumeSite(this); }
    
    /**
     * Left to subclasses; nothing in this class reads the start delay or the duration.
     */
    public abstract long getStartDelay();
    
    public abstract void setStartDelay(long startDelay);
    
    public abstract Animator setDuration(long duration);
    
    public abstract long getDuration();
    
    public abstract void setInterpolator(TimeInterpolator value);
    
    /**
     * The default linked target returns null.
     */
    public TimeInterpolator getInterpolator() { return getInterpolatorSite(this); }
    
    /**
     * The default isStarted target returns this value, so pause() only marks the animator paused
     * while a subclass reports it running.
     */
    public abstract boolean isRunning();
    
    public boolean isStarted() { return isStartedSite(this); }
    
    /**
     * With the default target this reports the mPaused field, which only pause and resume change
     * after construction.
     */
    public boolean isPaused() { return isPausedSite(this); }
    
    public void addListener(AnimatorListener listener) { addListenerSite(this, listener); }
    
    public void removeListener(AnimatorListener listener) { removeListenerSite(this, listener); }
    
    /**
     * The default target returns the mListeners field itself. That is null when no listener was
     * ever added, or after the last one was removed or removeAllListeners ran.
     */
    public ArrayList<AnimatorListener> getListeners() { return getListenersSite(this); }
    
    public void addPauseListener(AnimatorPauseListener listener) { addPauseListenerSite(this, listener); }
    
    public void removePauseListener(AnimatorPauseListener listener) { removePauseListenerSite(this, listener); }
    
    public void removeAllListeners() { removeAllListenersSite(this); }
    
    /**
     * The default target returns a shallow copy that gets its own listener lists; see the private
     * clone body below.
     */
    @Override
    public Animator clone() { return cloneSite(this); }
    
    /**
     * The default targets for this method, setupEndValues and setTarget have empty bodies, so
     * without another linked target these calls change nothing.
     */
    public void setupStartValues() { setupStartValuesSite(this); }
    
    public void setupEndValues() { setupEndValuesSite(this); }
    
    public void setTarget(Object target) { setTargetSite(this, target); }
    
    /**
     * Callbacks stored in mListeners; none of the code in this class calls them itself.
     */
    public interface AnimatorListener
    {
        
        void onAnimationStart(Animator animation);
        
        void onAnimationEnd(Animator animation);
        
        void onAnimationCancel(Animator animation);
        
        void onAnimationRepeat(Animator animation);
    }
    
    /**
     * Callbacks that the default pause and resume targets fire, each over a snapshot of
     * mPauseListeners taken at that moment.
     */
    public interface AnimatorPauseListener
    {
        
        void onAnimationPause(Animator animation);
        
        void onAnimationResume(Animator animation);
    }
    /**
     * Null means no listener is registered. addListener creates the list lazily and removeListener
     * sets it back to null once it is empty, so every reader must check for null.
     */
    ArrayList<AnimatorListener> mListeners;
    /**
     * Follows the same null-means-empty rule as mListeners, kept by addPauseListener,
     * removePauseListener and removeAllListeners.
     */
    ArrayList<AnimatorPauseListener> mPauseListeners;
    /**
     * True between a pause that took effect and the next resume. While it is false, resume returns
     * without notifying anyone.
     */
    boolean mPaused;
    /**
     * Target of the constructor call site. It resets both lists to null and the flag to false, so
     * anything stored in these fields before it runs is discarded.
     */
    private void $$robo$$android_animation_Animator$__constructor__() {
        mListeners = null;
        mPauseListeners = null;
        mPaused = false;
    }
    
    private final void $$robo$$android_animation_Animator$start() {
        
    }
    
    private final void $$robo$$android_animation_Animator$cancel() {
        
    }
    
    private final void $$robo$$android_animation_Animator$end() {
        
    }
    
    /**
     * Clones the list before the loop so a listener that adds or removes pause listeners inside
     * its callback cannot disturb the iteration. Example: with listeners A and B where A removes
     * itself, the snapshot still holds both, the loop runs over size 2, and B is still notified.
     */
    private final void $$robo$$android_animation_Animator$pause() {
        // A second pause() call in a row sees mPaused true and notifies nobody. An animator whose
        // isRunning() is false is not marked paused at all.
        if (isStarted() && !mPaused) {
            // The flag is set before the callbacks run, so a listener that calls isPaused()
            // already sees true.
            mPaused = true;
            if (mPauseListeners != null) {
                ArrayList<AnimatorPauseListener> tmpListeners =
                        (ArrayList<AnimatorPauseListener>) mPauseListeners.clone();
                // The size is read from the snapshot, which later changes to mPauseListeners
                // cannot affect.
                int numListeners = tmpListeners.size();
                for (int i = 0; i < numListeners; ++i) {
                    tmpListeners.get(i).onAnimationPause(this);
                }
            }
        }
    }
    
    /**
     * Mirrors pause but checks only mPaused, not isStarted. A paused animator can therefore
     * resume, and notify listeners, even after it has stopped running.
     */
    private final void $$robo$$android_animation_Animator$resume() {
        if (mPaused) {
            // The flag is cleared before notifying, so a listener that calls pause() from
            // onAnimationResume can pause again and fire onAnimationPause.
            mPaused = false;
            if (mPauseListeners != null) {
                ArrayList<AnimatorPauseListener> tmpListeners =
                        (ArrayList<AnimatorPauseListener>) mPauseListeners.clone();
                int numListeners = tmpListeners.size();
                for (int i = 0; i < numListeners; ++i) {
                    tmpListeners.get(i).onAnimationResume(this);
                }
            }
        }
    }
    
    private final boolean $$robo$$android_animation_Animator$isPaused() {
        return mPaused;
    }
    
    private final TimeInterpolator $$robo$$android_animation_Animator$getInterpolator() {
        return null;
    }
    
    /**
     * Keeps no started state of its own: the answer comes entirely from the subclass's
     * isRunning().
     */
    private final boolean $$robo$$android_animation_Animator$isStarted() {
        return isRunning();
    }
    
    /**
     * Duplicates are allowed. Adding the same listener twice stores it twice, and a single
     * removeListener then drops only the first copy.
     */
    private final void $$robo$$android_animation_Animator$addListener(AnimatorListener listener) {
        if (mListeners == null) {
            mListeners = new ArrayList<AnimatorListener>();
        }
        mListeners.add(listener);
    }
    
    /**
     * ArrayList.remove(Object) drops the first element equal to the argument. When the list
     * becomes empty it is replaced by null, which keeps the null-means-none rule that getListeners
     * exposes.
     */
    private final void $$robo$$android_animation_Animator$removeListener(AnimatorListener listener) {
        if (mListeners == null) {
            return;
        }
        mListeners.remove(listener);
        if (mListeners.size() == 0) {
            mListeners = null;
        }
    }
    
    /**
     * Hands out the field itself, so a caller that mutates the returned list changes this
     * animator's listeners.
     */
    private final ArrayList<AnimatorListener> $$robo$$android_animation_Animator$getListeners() {
        return mListeners;
    }
    
    /**
     * Lazily creates the pause list, like addListener does for mListeners; duplicates are stored
     * again.
     */
    private final void $$robo$$android_animation_Animator$addPauseListener(AnimatorPauseListener listener) {
        if (mPauseListeners == null) {
            mPauseListeners = new ArrayList<AnimatorPauseListener>();
        }
        mPauseListeners.add(listener);
    }
    
    /**
     * Same rules as removeListener: a null list means nothing to do, and an emptied list goes back
     * to null.
     */
    private final void $$robo$$android_animation_Animator$removePauseListener(AnimatorPauseListener listener) {
        if (mPauseListeners == null) {
            return;
        }
        mPauseListeners.remove(listener);
        if (mPauseListeners.size() == 0) {
            mPauseListeners = null;
        }
    }
    
    /**
     * Clears each list before dropping the reference. A caller still holding the list from
     * getListeners therefore sees it empty rather than stale.
     */
    private final void $$robo$$android_animation_Animator$removeAllListeners() {
        if (mListeners != null) {
            mListeners.clear();
            mListeners = null;
        }
        if (mPauseListeners != null) {
            mPauseListeners.clear();
            mPauseListeners = null;
        }
    }
    
    /**
     * Object.clone copies every field, including mPaused and __robo_data__. New lists are then
     * built so that the copy and the original can add or remove listeners independently, while the
     * listener objects themselves stay shared between them.
     */
    private final Animator $$robo$$android_animation_Animator$clone() {
        try {
            // Animator implements Cloneable, so Object.clone does not throw here; the catch only
            // turns the checked exception into an AssertionError.
            final Animator anim = (Animator) super.clone();
            if (mListeners != null) {
                ArrayList<AnimatorListener> oldListeners = mListeners;
                // Without a fresh list both animators would share one ArrayList, and a removal on
                // either would silently change the other.
                anim.mListeners = new ArrayList<AnimatorListener>();
                int numListeners = oldListeners.size();
                for (int i = 0; i < numListeners; ++i) {
                    anim.mListeners.add(oldListeners.get(i));
                }
            }
            if (mPauseListeners != null) {
                ArrayList<AnimatorPauseListener> oldListeners = mPauseListeners;
                // Same reasoning as for mListeners: the copy gets its own list holding the same
                // pause listener objects in the same order.
                anim.mPauseListeners = new ArrayList<AnimatorPauseListener>();
                int numListeners = oldListeners.size();
                for (int i = 0; i < numListeners; ++i) {
                    anim.mPauseListeners.add(oldListeners.get(i));
                }
            }
            return anim;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }
    }
    
    private final void $$robo$$android_animation_Animator$setupStartValues() {
        
    }
    
    private final void $$robo$$android_animation_Animator$setupEndValues() {
        
    }
    
    private final void $$robo$$android_animation_Animator$setTarget(Object target) {
        
    }
    
    /**
     * Runs the field-reset body directly, without going through the constructor call site.
     */
    private void __constructor__() { $$robo$$android_animation_Animator$__constructor__(); }
    /**
     * The null check makes repeated calls keep the first value, so the init site is linked and
     * invoked at most once per object unless it returned null.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    /**
     * Returns null if $$robo$init has not run yet or the init site produced null.
     */
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * One slot per helper below. Slot 0 and the odd slots 3 to 37 hold the method call sites, slot
     * 39 holds the init site, slots 1 and 40 hold the two bootstrap handles, and the even slots 2
     * to 38 hold the private target handles. A new helper needs a free index and a larger array.
     */
    private static final AtomicReferenceArray<Linkage>
            cells = new AtomicReferenceArray<Linkage>(41);

    // Linked call site or handle per cell, or the error that linking it raised.
    private static final class Linkage {
        /**
         * The keep calls shown pass either a value with a null error or a null value with an
         * error, so only one of the two carries meaning.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means the first result stored for a slot wins, and the get
         * returns whatever was stored. Example: two threads that link slot 3 at once each build a
         * CallSite, only one is kept, and both go on to invoke that one.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        /**
         * Rethrows the cached error on every call, so a slot whose linking failed throws the same
         * LinkageError instance each time instead of retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are lookup, name, type and then any extra bootstrap arguments, so args[2] is the
         * MethodType the caller will use. A site whose target type differs is rejected here, so
         * the later invokeExact cannot fail on a type mismatch.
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

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Uses a LinkageError that is already the cause if there is one; otherwise it picks the
         * error by exception type, starting from IncompatibleClassChangeError. Example: a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message
         * and that exception as its cause.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original cause when there is one, else the reflective exception
            // itself, so its detail stays in the stack trace.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The unchecked cast to an erased type variable lets a checked throwable leave a method
         * that does not declare it. The RuntimeException return type only lets callers write throw
         * pass(t); the method never returns, and the throwable reaches the caller of the public
         * method unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Every Site helper follows this pattern: read its slot, link only if the slot is empty, cache
     * a failure as well as a success, then invokeExact the site's current target. Building the
     * link also fetches the bootstrap handle and the private target's handle, and either of those
     * may throw its own cached error.
     */
    private static void constructorSite(final Animator receiver) {
        Linkage link = cells.get(0);
        if (link == null) {
            try {
                // These four arguments match bootstrapType: lookup, method name, the type callers
                // use, and the handle of the private target.
                link = Linkage.keep(0, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "__constructor__",
                        animatorVoidType(), constructorHandle()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the call's type to match the target exactly, here (Animator)void,
        // which site() already checked against animatorVoidType.
        try {
            ((CallSite) link.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Shared by every site except the init site and cached in slot 1. If
     * InvokeDynamicSupport.bootstrap cannot be found or accessed, that becomes a cached
     * LinkageError and every site that needs it fails the same way.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage link = cells.get(1);
        if (link == null) {
            try {
                link = Linkage.keep(1, MethodHandles.lookup().findStatic(
                            InvokeDynamicSupport.class,
                            "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                link = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * findStatic only succeeds when this type equals the bootstrap method's declared signature.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class,
                new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class,
                        MethodHandle.class });
    }

    /**
     * The type callers see: the receiver comes first as an explicit parameter.
     */
    private static MethodType animatorVoidType() {
        return MethodType.methodType(void.class, new Class<?>[] { Animator.class });
    }

    /**
     * findSpecial with Animator as the calling class binds to this class's own private method, so
     * no subclass override is chosen. The resulting handle takes the receiver as an added first
     * parameter, turning voidType into (Animator)void.
     */
    private static MethodHandle constructorHandle() {
        Linkage link = cells.get(2);
        if (link == null) {
            try {
                link = Linkage.keep(2, MethodHandles.lookup().findSpecial(
                            Animator.class, "$$robo$$android_animation_Animator$__constructor__",
                            voidType(), Animator.class), null);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError error) {
                link = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Type of the private method without its receiver; findSpecial adds the receiver in front.
     */
    private static MethodType voidType() {
        return MethodType.methodType(void.class, new Class<?>[] { });
    }

    /**
     * Uses slot 3 for the call site and slot 4, through startHandle, for the private target.
     */
    private static void startSite(final Animator receiver) {
        Linkage link = cells.get(3);
        if (link == null) {
            try {
                link = Linkage.keep(3, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "start",
                        animatorVoidType(), startHandle()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle startHandle() {
        Linkage link = cells.get(4);
        if (link == null) {
            try {
                link = Linkage.keep(4, MethodHandles.lookup().findSpecial(
                            Animator.class, "$$robo$$android_animation_Animator$start",
                            voidType(), Animator.class), null);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError error) {
                link = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Uses slot 5 for the site and slot 6 for the handle of the private cancel body.
     */
    private static void cancelSite(final Animator receiver) {
        Linkage link = cells.get(5);
        if (link == null) {
            try {
                link = Linkage.keep(5, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "cancel",
                        animatorVoidType(), cancelHandle()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle cancelHandle() {
        Linkage link = cells.get(6);
        if (link == null) {
            try {
                link = Linkage.keep(6, MethodHandles.lookup().findSpecial(
                            Animator.class, "$$robo$$android_animation_Animator$cancel",
                            voidType(), Animator.class), null);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError error) {
                link = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Uses slot 7 for the site and slot 8 for the handle of the private end body.
     */
    private static void endSite(final Animator receiver) {
        Linkage link = cells.get(7);
        if (link == null) {
            try {
                link = Linkage.keep(7, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "end",
                        animatorVoidType(), endHandle()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(7, null, error);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle endHandle() {
        Linkage link = cells.get(8);
        if (link == null) {
            try {
                link = Linkage.keep(8, MethodHandles.lookup().findSpecial(
                            Animator.class, "$$robo$$android_animation_Animator$end",
                            voidType(), Animator.class), null);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError error) {
                link = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Uses slot 9 for the site and slot 10 for the handle of the pause body, which notifies pause
     * listeners.
     */
    private static void pauseSite(final Animator receiver) {
        Linkage link = cells.get(9);
        if (link == null) {
            try {
                link = Linkage.keep(9, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "pause",
                        animatorVoidType(), pauseHandle()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(9, null, error);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle pauseHandle() {
        Linkage link = cells.get(10);
        if (link == null) {
            try {
                link = Linkage.keep(10, MethodHandles.lookup().findSpecial(
                            Animator.class, "$$robo$$android_animation_Animator$pause",
                            voidType(), Animator.class), null);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(10, null, Linkage.failure(e));
            } catch (LinkageError error) {
                link = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Uses slot 11 for the site and slot 12 for the handle of the resume body.
     */
    private static void resumeSite(final Animator receiver) {
        Linkage link = cells.get(11);
        if (link == null) {
            try {
                link = Linkage.keep(11, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "resume",
                        animatorVoidType(), resumeHandle()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(11, null, error);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle resumeHandle() {
        Linkage link = cells.get(12);
        if (link == null) {
            try {
                link = Linkage.keep(12, MethodHandles.lookup().findSpecial(
                            Animator.class, "$$robo$$android_animation_Animator$resume",
                            voidType(), Animator.class), null);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(12, null, Linkage.failure(e));
            } catch (LinkageError error) {
                link = Linkage.keep(12, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Uses slot 13 for the site and slot 14 for the handle; the call type is (Animator)boolean.
     */
    private static boolean isPausedSite(final Animator receiver) {
        Linkage link = cells.get(13);
        if (link == null) {
            try {
                link = Linkage.keep(13, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "isPaused",
                        animatorBooleanType(), isPausedHandle()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(13, null, error);
            }
        }
        try {
            // The primitive (boolean) cast gives invokeExact a boolean return type that matches
            // animatorBooleanType. A cast to Boolean would not match, and the call would throw
            // WrongMethodTypeException.
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType animatorBooleanType() {
        return MethodType.methodType(boolean.class, new Class<?>[] { Animator.class });
    }

    private static MethodHandle isPausedHandle() {
        Linkage link = cells.get(14);
        if (link == null) {
            try {
                link = Linkage.keep(14, MethodHandles.lookup().findSpecial(
                            Animator.class, "$$robo$$android_animation_Animator$isPaused",
                            booleanType(), Animator.class), null);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(14, null, Linkage.failure(e));
            } catch (LinkageError error) {
                link = Linkage.keep(14, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * The receiverless form that findSpecial widens into animatorBooleanType.
     */
    private static MethodType booleanType() {
        return MethodType.methodType(boolean.class, new Class<?>[] { });
    }

    /**
     * Uses slot 15 for the site and slot 16 for the handle; the call type is
     * (Animator)TimeInterpolator.
     */
    private static TimeInterpolator getInterpolatorSite(final Animator receiver) {
        Linkage link = cells.get(15);
        if (link == null) {
            try {
                link = Linkage.keep(15, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "getInterpolator",
                        animatorInterpolatorType(), getInterpolatorHandle()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(15, null, error);
            }
        }
        try {
            // The cast to TimeInterpolator makes the call's return type match the site's type
            // exactly, as invokeExact requires.
            return (TimeInterpolator) ((CallSite) link.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType animatorInterpolatorType() {
        return MethodType.methodType(TimeInterpolator.class, new Class<?>[] { Animator.class });
    }

    private static MethodHandle getInterpolatorHandle() {
        Linkage link = cells.get(16);
        if (link == null) {
            try {
                link = Linkage.keep(16, MethodHandles.lookup().findSpecial(
                            Animator.class, "$$robo$$android_animation_Animator$getInterpolator",
                            interpolatorType(), Animator.class), null);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(16, null, Linkage.failure(e));
            } catch (LinkageError error) {
                link = Linkage.keep(16, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType interpolatorType() {
        return MethodType.methodType(TimeInterpolator.class, new Class<?>[] { });
    }

    /**
     * Uses slot 17 for the site and slot 18 for the handle; the same boolean types as isPaused
     * apply.
     */
    private static boolean isStartedSite(final Animator receiver) {
        Linkage link = cells.get(17);
        if (link == null) {
            try {
                link = Linkage.keep(17, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "isStarted",
                        animatorBooleanType(), isStartedHandle()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(17, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle isStartedHandle() {
        Linkage link = cells.get(18);
        if (link == null) {
            try {
                link = Linkage.keep(18, MethodHandles.lookup().findSpecial(
                            Animator.class, "$$robo$$android_animation_Animator$isStarted",
                            booleanType(), Animator.class), null);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(18, null, Linkage.failure(e));
            } catch (LinkageError error) {
                link = Linkage.keep(18, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Uses slot 19 for the site and slot 20 for the handle. Both receiver and listener are passed,
     * so the call type is (Animator, AnimatorListener)void.
     */
    private static void addListenerSite(final Animator receiver,
            final AnimatorListener listener) {
        Linkage link = cells.get(19);
        if (link == null) {
            try {
                link = Linkage.keep(19, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "addListener",
                        animatorListenerVoidType(), addListenerHandle()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(19, null, error);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(receiver, listener);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * The listener parameter is the AnimatorListener interface type, not Object, so that it
     * matches the declared type of the arguments passed to invokeExact.
     */
    private static MethodType animatorListenerVoidType() {
        return MethodType.methodType(void.class, new Class<?>[] { Animator.class, AnimatorListener.class });
    }

    private static MethodHandle addListenerHandle() {
        Linkage link = cells.get(20);
        if (link == null) {
            try {
                link = Linkage.keep(20, MethodHandles.lookup().findSpecial(
                            Animator.class, "$$robo$$android_animation_Animator$addListener",
                            listenerVoidType(), Animator.class), null);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(20, null, Linkage.failure(e));
            } catch (LinkageError error) {
                link = Linkage.keep(20, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType listenerVoidType() {
        return MethodType.methodType(void.class, new Class<?>[] { AnimatorListener.class });
    }

    /**
     * Uses slot 21 for the site and slot 22 for the handle, with the same two-argument type as
     * addListener.
     */
    private static void removeListenerSite(final Animator receiver,
            final AnimatorListener listener) {
        Linkage link = cells.get(21);
        if (link == null) {
            try {
                link = Linkage.keep(21, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "removeListener",
                        animatorListenerVoidType(), removeListenerHandle()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(21, null, error);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(receiver, listener);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle removeListenerHandle() {
        Linkage link = cells.get(22);
        if (link == null) {
            try {
                link = Linkage.keep(22, MethodHandles.lookup().findSpecial(
                            Animator.class, "$$robo$$android_animation_Animator$removeListener",
                            listenerVoidType(), Animator.class), null);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(22, null, Linkage.failure(e));
            } catch (LinkageError error) {
                link = Linkage.keep(22, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Uses slot 23 for the site and slot 24 for the handle. The raw ArrayList return type matches
     * animatorListsType; the public getListeners then returns it as a typed list without checking.
     */
    private static ArrayList getListenersSite(final Animator receiver) {
        Linkage link = cells.get(23);
        if (link == null) {
            try {
                link = Linkage.keep(23, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "getListeners",
                        animatorListsType(), getListenersHandle()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(23, null, error);
            }
        }
        try {
            // Casting to the raw ArrayList keeps the invokeExact return type equal to the site's
            // declared ArrayList.
            return (ArrayList) ((CallSite) link.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType animatorListsType() {
        return MethodType.methodType(ArrayList.class, new Class<?>[] { Animator.class });
    }

    private static MethodHandle getListenersHandle() {
        Linkage link = cells.get(24);
        if (link == null) {
            try {
                link = Linkage.keep(24, MethodHandles.lookup().findSpecial(
                            Animator.class, "$$robo$$android_animation_Animator$getListeners",
                            listsType(), Animator.class), null);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(24, null, Linkage.failure(e));
            } catch (LinkageError error) {
                link = Linkage.keep(24, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType listsType() {
        return MethodType.methodType(ArrayList.class, new Class<?>[] { });
    }

    /**
     * Uses slot 25 for the site and slot 26 for the handle; the call type is (Animator,
     * AnimatorPauseListener)void.
     */
    private static void addPauseListenerSite(final Animator receiver,
            final AnimatorPauseListener listener) {
        Linkage link = cells.get(25);
        if (link == null) {
            try {
                link = Linkage.keep(25, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "addPauseListener",
                        animatorPauseListenerVoidType(), addPauseListenerHandle()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(25, null, error);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(receiver, listener);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType animatorPauseListenerVoidType() {
        return MethodType.methodType(void.class, new Class<?>[] { Animator.class, AnimatorPauseListener.class });
    }

    private static MethodHandle addPauseListenerHandle() {
        Linkage link = cells.get(26);
        if (link == null) {
            try {
                link = Linkage.keep(26, MethodHandles.lookup().findSpecial(
                            Animator.class, "$$robo$$android_animation_Animator$addPauseListener",
                            pauseListenerVoidType(), Animator.class), null);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(26, null, Linkage.failure(e));
            } catch (LinkageError error) {
                link = Linkage.keep(26, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType pauseListenerVoidType() {
        return MethodType.methodType(void.class, new Class<?>[] { AnimatorPauseListener.class });
    }

    /**
     * Uses slot 27 for the site and slot 28 for the handle, with the same type as
     * addPauseListener.
     */
    private static void removePauseListenerSite(final Animator receiver,
            final AnimatorPauseListener listener) {
        Linkage link = cells.get(27);
        if (link == null) {
            try {
                link = Linkage.keep(27, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "removePauseListener",
                        animatorPauseListenerVoidType(), removePauseListenerHandle()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(27, null, error);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(receiver, listener);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle removePauseListenerHandle() {
        Linkage link = cells.get(28);
        if (link == null) {
            try {
                link = Linkage.keep(28, MethodHandles.lookup().findSpecial(
                            Animator.class, "$$robo$$android_animation_Animator$removePauseListener",
                            pauseListenerVoidType(), Animator.class), null);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(28, null, Linkage.failure(e));
            } catch (LinkageError error) {
                link = Linkage.keep(28, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Uses slot 29 for the site and slot 30 for the handle of the body that clears both lists.
     */
    private static void removeAllListenersSite(final Animator receiver) {
        Linkage link = cells.get(29);
        if (link == null) {
            try {
                link = Linkage.keep(29, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "removeAllListeners",
                        animatorVoidType(), removeAllListenersHandle()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(29, null, error);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle removeAllListenersHandle() {
        Linkage link = cells.get(30);
        if (link == null) {
            try {
                link = Linkage.keep(30, MethodHandles.lookup().findSpecial(
                            Animator.class, "$$robo$$android_animation_Animator$removeAllListeners",
                            voidType(), Animator.class), null);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(30, null, Linkage.failure(e));
            } catch (LinkageError error) {
                link = Linkage.keep(30, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Uses slot 31 for the site and slot 32 for the handle. The site returns Animator, matching
     * the covariant clone() declared in this class.
     */
    private static Animator cloneSite(final Animator receiver) {
        Linkage link = cells.get(31);
        if (link == null) {
            try {
                link = Linkage.keep(31, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "clone",
                        animatorAnimatorType(), cloneHandle()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(31, null, error);
            }
        }
        try {
            return (Animator) ((CallSite) link.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType animatorAnimatorType() {
        return MethodType.methodType(Animator.class, new Class<?>[] { Animator.class });
    }

    private static MethodHandle cloneHandle() {
        Linkage link = cells.get(32);
        if (link == null) {
            try {
                link = Linkage.keep(32, MethodHandles.lookup().findSpecial(
                            Animator.class, "$$robo$$android_animation_Animator$clone",
                            animatorType(), Animator.class), null);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(32, null, Linkage.failure(e));
            } catch (LinkageError error) {
                link = Linkage.keep(32, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType animatorType() {
        return MethodType.methodType(Animator.class, new Class<?>[] { });
    }

    /**
     * Uses slot 33 for the site and slot 34 for the handle.
     */
    private static void setupStartValuesSite(final Animator receiver) {
        Linkage link = cells.get(33);
        if (link == null) {
            try {
                link = Linkage.keep(33, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "setupStartValues",
                        animatorVoidType(), setupStartValuesHandle()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(33, null, error);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle setupStartValuesHandle() {
        Linkage link = cells.get(34);
        if (link == null) {
            try {
                link = Linkage.keep(34, MethodHandles.lookup().findSpecial(
                            Animator.class, "$$robo$$android_animation_Animator$setupStartValues",
                            voidType(), Animator.class), null);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(34, null, Linkage.failure(e));
            } catch (LinkageError error) {
                link = Linkage.keep(34, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Uses slot 35 for the site and slot 36 for the handle.
     */
    private static void setupEndValuesSite(final Animator receiver) {
        Linkage link = cells.get(35);
        if (link == null) {
            try {
                link = Linkage.keep(35, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "setupEndValues",
                        animatorVoidType(), setupEndValuesHandle()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(35, null, error);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle setupEndValuesHandle() {
        Linkage link = cells.get(36);
        if (link == null) {
            try {
                link = Linkage.keep(36, MethodHandles.lookup().findSpecial(
                            Animator.class, "$$robo$$android_animation_Animator$setupEndValues",
                            voidType(), Animator.class), null);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(36, null, Linkage.failure(e));
            } catch (LinkageError error) {
                link = Linkage.keep(36, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Uses slot 37 for the site and slot 38 for the handle. The target parameter is typed Object,
     * so the call type is (Animator, Object)void.
     */
    private static void setTargetSite(final Animator receiver, final Object target) {
        Linkage link = cells.get(37);
        if (link == null) {
            try {
                link = Linkage.keep(37, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "setTarget",
                        animatorObjectVoidType(), setTargetHandle()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(37, null, error);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(receiver, target);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType animatorObjectVoidType() {
        return MethodType.methodType(void.class, new Class<?>[] { Animator.class, Object.class });
    }

    private static MethodHandle setTargetHandle() {
        Linkage link = cells.get(38);
        if (link == null) {
            try {
                link = Linkage.keep(38, MethodHandles.lookup().findSpecial(
                            Animator.class, "$$robo$$android_animation_Animator$setTarget",
                            objectVoidType(), Animator.class), null);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(38, null, Linkage.failure(e));
            } catch (LinkageError error) {
                link = Linkage.keep(38, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType objectVoidType() {
        return MethodType.methodType(void.class, new Class<?>[] { Object.class });
    }

    /**
     * Slot 39 holds a site built by a separate bootstrap that receives only lookup, name and type,
     * with no private target handle. Its result becomes __robo_data__ through $$robo$init.
     */
    private static Object initSite(final Animator receiver) {
        Linkage link = cells.get(39);
        if (link == null) {
            try {
                // Only three bootstrap arguments are passed here. site() still checks the linked
                // target against args[2], which here is (Animator)Object.
                link = Linkage.keep(39, Linkage.site(bootstrapInitHandle(),
                        MethodHandles.lookup(), "initializing", animatorObjectType()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(39, null, error);
            }
        }
        try {
            return (Object) ((CallSite) link.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cached in slot 40 and used only by initSite. A failed lookup is cached as a LinkageError
     * just as it is for the main bootstrap.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage link = cells.get(40);
        if (link == null) {
            try {
                link = Linkage.keep(40, MethodHandles.lookup().findStatic(
                            InvokeDynamicSupport.class,
                            "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(40, null, Linkage.failure(e));
            } catch (LinkageError error) {
                link = Linkage.keep(40, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Must equal the declared signature of InvokeDynamicSupport.bootstrapInit; it has no
     * MethodHandle parameter, unlike bootstrapType.
     */
    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class,
                new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    /**
     * The Object return type matches the (Object) cast in initSite and the type of __robo_data__.
     */
    private static MethodType animatorObjectType() {
        return MethodType.methodType(Object.class, new Class<?>[] { Animator.class });
    }

}
