/*
 * Recolors a view's ColorDrawable on each animation frame, but both the constructor body and the
 * onAnimationUpdate body are reached indirectly through call sites bootstrapped by Robolectric's
 * InvokeDynamicSupport. Each public entry first fills the per-object data in __robo_data__ through
 * the initializing site. It then calls a static site method that links its call site on first use
 * and invokes the target with invokeExact. The real bodies live in private $$robo$$ methods, which
 * are handed to the bootstrap as direct handles. Linked sites, handles and linkage errors are kept
 * in seven shared atomic cells in Linkage$, so the first stored result per cell is reused by all
 * instances and threads.
 */
package com.android.internal.policy.impl;

import android.animation.ValueAnimator;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ImmersiveModeConfirmation$ClingWindowView$4 implements ValueAnimator.AnimatorUpdateListener, ShadowedObject{

    /**
     * Holds the per-object data returned by the initializing site; $$robo$init fills it only while
     * it is still null, and $$robo$getData exposes it for the ShadowedObject interface.
     */
    public Object __robo_data__;
    /**
     * This is the view whose ColorDrawable field each frame recolors; it is assigned by the
     * constructor body reached through the constructor site.
     */
    android.widget.FrameLayout view;

    private void $$robo$$com_android_internal_policy_impl_ImmersiveModeConfirmation_ClingWindowView_4$__constructor__(android.widget.FrameLayout clingView)
    {
        view = clingView ;
    }

    private final void $$robo$$com_android_internal_policy_impl_ImmersiveModeConfirmation_ClingWindowView_4$onAnimationUpdate(android.animation.ValueAnimator animation)
    {
        int c;
        // The animator must yield Integer values; any other animated value type fails this cast
        // with ClassCastException.
        c = ((Integer)animation.getAnimatedValue ()).intValue();
        // Reads the view's field named mColor by reflection as a ColorDrawable and sets its color
        // to the current frame value, so each frame replaces the previous color.
        org.robolectric.util.ReflectionHelpers.<android.graphics.drawable.ColorDrawable>getField(view, "mColor").setColor(c);
    }

    private void __constructor__(android.widget.FrameLayout clingView)
    {
        $$robo$$com_android_internal_policy_impl_ImmersiveModeConfirmation_ClingWindowView_4$__constructor__(clingView);
        return;
    }

    public ImmersiveModeConfirmation$ClingWindowView$4(android.widget.FrameLayout clingView)
    {
        // Data is set up before the constructor body runs through constructorSite, so that body can already
        // see __robo_data__.
        $$robo$init();
        // Runs the constructor body through call site 0 with this object and the view. invokeExact
        // needs exactly the (this class, FrameLayout)void shape, which Linkage$.site checks when
        // linking.
        constructorSite(this, clingView);
    }

    @Override
    public void onAnimationUpdate(android.animation.ValueAnimator animation)
    {
        // Every frame is routed through call site 3 rather than calling the private body directly.
        updateSite(this, animation);
    }

    public ImmersiveModeConfirmation$ClingWindowView$4()
    {
        // The view field stays null here; only the per-object data is set up.
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check makes repeated calls harmless, because existing data is kept instead of
        // running the initializing site again.
        if (__robo_data__ == null) {
            __robo_data__ = initializingSite(this);
        }

    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void constructorSite(ImmersiveModeConfirmation$ClingWindowView$4 obj, android.widget.FrameLayout clingView)
    {
        // Cell 0 holds the linked constructor site. Once filled, whether with a site or an error,
        // later calls reuse it without relinking.
        Linkage$ l = Linkage$.cells.get(0);
        if (l == null)
        {
            try {
                l = Linkage$.keep(0, Linkage$.site(
                    bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                    constructorSiteType(),
                    constructorHandle()), null);
            } catch (LinkageError e) {
               // A linkage failure is stored so every later construction rethrows the same error.
               // This includes a failure thrown while fetching the bootstrap or target handle.
               l = Linkage$.keep(0, null, e);
            }
        }
        try {
            ((CallSite) l.get()).getTarget().invokeExact(obj, clingView);
        } catch(Throwable t) {
            // pass rethrows whatever the target throws, checked or not, unchanged instead of
            // wrapping it.
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static MethodHandle bootstrapHandle()
    {
        Linkage$ l = Linkage$.cells.get(1);
        if (l == null)
        {
            try {
                // The bootstrap takes lookup, name, type and target handle, as Linkage$.sig
                // describes. A missing or inaccessible method becomes a stored LinkageError
                // through failure.
                l = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", Linkage$.sig()), null);
            } catch (LinkageError e) {
                l = Linkage$.keep(1, null, e);
            } catch (ReflectiveOperationException e) {
                l = Linkage$.keep(1, null, Linkage$.failure(e));
            }
        }
        return (MethodHandle) l.get();
    }

    private static MethodType constructorSiteType()
    {
        return MethodType.methodType(void.class, new Class<?>[] {
            ImmersiveModeConfirmation$ClingWindowView$4.class,
            android.widget.FrameLayout.class,
            });
    }

    private static MethodHandle constructorHandle()
    {
        Linkage$ l = Linkage$.cells.get(2);
        if (l == null)
        {
            try {
                // findSpecial with this class as caller binds the private body directly, without
                // virtual dispatch. The lookup is created inside this class, which is what grants
                // access to the private method.
                l = Linkage$.keep(2, MethodHandles.lookup().findSpecial(ImmersiveModeConfirmation$ClingWindowView$4.class,
                    "$$robo$$com_android_internal_policy_impl_ImmersiveModeConfirmation_ClingWindowView_4$__constructor__",
                    MethodType.methodType(void.class, android.widget.FrameLayout.class),
                    ImmersiveModeConfirmation$ClingWindowView$4.class), null);
            } catch (LinkageError e) {
                l = Linkage$.keep(2, null, e);
            } catch (ReflectiveOperationException e) {
                l = Linkage$.keep(2, null, Linkage$.failure(e));
            }
        }
        return (MethodHandle) l.get();
    }

    private static void updateSite(ImmersiveModeConfirmation$ClingWindowView$4 obj, android.animation.ValueAnimator animation)
    {
        Linkage$ l = Linkage$.cells.get(3);
        if (l == null)
        {
            try {
                // Uses the same scheme as the constructor site, in cell 3. The args are lookup,
                // name, type and target, so args[2] inside site is updateSiteType.
                l = Linkage$.keep(3, Linkage$.site(
                    bootstrapHandle(), MethodHandles.lookup(), "onAnimationUpdate",
                    updateSiteType(),
                    updateHandle()), null);
            } catch (LinkageError e) {
               l = Linkage$.keep(3, null, e);
            }
        }
        try {
            ((CallSite) l.get()).getTarget().invokeExact(obj, animation);
        } catch(Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static MethodType updateSiteType()
    {
        return MethodType.methodType(void.class, new Class<?>[] {
            ImmersiveModeConfirmation$ClingWindowView$4.class,
            android.animation.ValueAnimator.class,
            });
    }

    private static MethodHandle updateHandle()
    {
        Linkage$ l = Linkage$.cells.get(4);
        if (l == null)
        {
            try {
                l = Linkage$.keep(4, MethodHandles.lookup().findSpecial(ImmersiveModeConfirmation$ClingWindowView$4.class,
                    "$$robo$$com_android_internal_policy_impl_ImmersiveModeConfirmation_ClingWindowView_4$onAnimationUpdate",
                    MethodType.methodType(void.class, android.animation.ValueAnimator.class),
                    ImmersiveModeConfirmation$ClingWindowView$4.class), null);
            } catch (LinkageError e) {
                l = Linkage$.keep(4, null, e);
            } catch (ReflectiveOperationException e) {
                l = Linkage$.keep(4, null, Linkage$.failure(e));
            }
        }
        return (MethodHandle) l.get();
    }

    private static Object initializingSite(ImmersiveModeConfirmation$ClingWindowView$4 obj)
    {
        Linkage$ l = Linkage$.cells.get(5);
        if (l == null)
        {
            try {
                // Uses the three-argument init bootstrap with no target handle; the linked target
                // maps this object to the data stored in __robo_data__.
                l = Linkage$.keep(5, Linkage$.site(
                    initBootstrapHandle(), MethodHandles.lookup(), "initializing",
                    initializingSiteType()), null);
            } catch (LinkageError e) {
               l = Linkage$.keep(5, null, e);
            }
        }
        try {
            return (Object) ((CallSite) l.get()).getTarget().invokeExact(obj);
        } catch(Throwable t) {
            throw Linkage$.<RuntimeException>pass(t);
        }
    }

    private static MethodHandle initBootstrapHandle()
    {
        Linkage$ l = Linkage$.cells.get(6);
        if (l == null)
        {
            try {
                l = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", Linkage$.initSig()), null);
            } catch (LinkageError e) {
                l = Linkage$.keep(6, null, e);
            } catch (ReflectiveOperationException e) {
                l = Linkage$.keep(6, null, Linkage$.failure(e));
            }
        }
        return (MethodHandle) l.get();
    }

    private static MethodType initializingSiteType()
    {
        return MethodType.methodType(Object.class, new Class<?>[] {
            ImmersiveModeConfirmation$ClingWindowView$4.class,
            });
    }

    // Lazily linked call sites and method handles, one cell each; a linkage failure is kept and rethrown.
    private static final class Linkage$
    {
        final Object value;
        final LinkageError error;
        /**
         * The seven cells are: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3
         * update site, 4 update handle, 5 initializing site, 6 init bootstrap handle. Adding a
         * site needs a larger array and a fresh index.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(7);

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int idx, Object value, LinkageError error) {
            // Only the first entry stored for a cell survives. If two threads link cell 3 at once,
            // the loser's compareAndSet fails and both return the winner's entry, so all callers
            // share one call site.
            cells.compareAndSet(idx, null, new Linkage$(value, error));
            return cells.get(idx);
        }

        Object get() {
            if (error != null) {
                // Replays the stored linkage error on every access instead of retrying the link.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bsm, Object... args) {
            try {
                // args[0] is the Lookup, args[1] the name, args[2] the MethodType, and any further
                // entry is the target handle, matching sig or initSig.
                Object obj = bsm.invokeWithArguments(args);
                if (!(obj instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a site whose target type differs from the requested type; otherwise the
                // later invokeExact would fail at every call rather than once at link time.
                if (!(((CallSite)obj).getTarget().type().equals(args[2]))) {
                    throw new WrongMethodTypeException();
                }
                return obj;
            } catch (Error t) {
                // Errors pass through as they are. Any other throwable from the bootstrap is
                // wrapped in BootstrapMethodError, which is a LinkageError, so the callers cache
                // it.
                throw t;
            } catch (Throwable t) {
               throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
               throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
            // cause is that exception. An exception whose cause is already a LinkageError yields
            // that cause directly, and unmatched types fall back to IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError res = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                res = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                res = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                res = new NoSuchFieldError(e.getMessage());
            }
            res.initCause((e.getCause() == null) ? e : e.getCause());
            return res;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable obj) throws T {
            // The unchecked cast to T lets a checked throwable escape without a throws clause. The
            // method never returns; its RuntimeException return type only lets callers write throw
            // pass(t).
            throw (T) obj;
        }

        static MethodType sig() {
            return MethodType.methodType(CallSite.class, new Class<?>[] {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                MethodHandle.class
            });
        }

        static MethodType initSig() {
            return MethodType.methodType(CallSite.class, new Class<?>[] {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
            });
        }
    }


}
