/*
 * Adapts layout-transition callbacks for a view group. Children that are disappearing stay tracked
 * until their animation ends, and a layout request held back during the transition is issued
 * afterwards. The constructor, startTransition and endTransition do not run their bodies directly.
 * On first use each one links a call site through Robolectric's InvokeDynamicSupport, then invokes
 * that site's target with the receiver and the arguments. The private $$robo$$ methods hold the
 * real bodies and are handed to the bootstrap as target handles. Linked sites, handles and link
 * failures live in the static Linkage cells, one index each, so later calls reuse the first stored
 * result.
 */
package android.view;

public class ViewGroupClosure3 extends java.lang.Object implements android.animation.LayoutTransition.TransitionListener, org.robolectric.internal.bytecode.ShadowedObject {
    /**
     * Set by $$robo$init from the initializing call site and returned by $$robo$getData; null
     * means that initialization has not run yet for this object.
     */
    public java.lang.Object __robo_data__;
/**
 * The group whose view-transition bookkeeping both callbacks update; the no-argument constructor
 * leaves it null.
 */
android.view.ViewGroup viewGroup = null;

    /**
     * Body of the one-argument constructor, reached through the call site in cell 0 rather than
     * called directly.
     */
    private void $$robo$$android_view_ViewGroup_3$__constructor__(android.view.ViewGroup group) {
this.viewGroup = group;
return;
    }

    /**
     * Body of startTransition. Only a DISAPPEARING transition is acted on, and the view is
     * registered on the stored viewGroup, not on the container argument, so it stays tracked while
     * it animates out. Any other transition type returns with no effect.
     */
    private final void $$robo$$android_view_ViewGroup_3$startTransition(android.animation.LayoutTransition transition, android.view.ViewGroup container, android.view.View view, int transitionType) {
if(transitionType == android.animation.LayoutTransition.DISAPPEARING) {
this.viewGroup.startViewTransition(view);
}
return;
    }

    /**
     * Body of endTransition, in two independent steps: first a deferred layout request, then the
     * release of a disappearing view.
     */
    private final void $$robo$$android_view_ViewGroup_3$endTransition(android.animation.LayoutTransition transition, android.view.ViewGroup container, android.view.View view, int transitionType) {
// The private flag is read by reflection. Layout is requested only when the flag is set and the
// transition is no longer changing layout, so a request made while layout was suppressed is
// replayed once layout-changing work is over.
if(((boolean) org.robolectric.util.ReflectionHelpers.getField(this.viewGroup, "mLayoutCalledWhileSuppressed")) && (!(transition.isChangingLayout()))) {
this.viewGroup.requestLayout();
// Clearing the flag after the request keeps a later end callback from requesting layout again for
// the same suppressed call.
org.robolectric.util.ReflectionHelpers.setField(this.viewGroup, "mLayoutCalledWhileSuppressed", false);
}
// Releases the view only for a DISAPPEARING transition and only while the group's
// mTransitioningViews exists, pairing with the startViewTransition call in startTransition.
if(((transitionType == android.animation.LayoutTransition.DISAPPEARING)) && ((org.robolectric.util.ReflectionHelpers.getField(this.viewGroup, "mTransitioningViews") != null))) {
this.viewGroup.endViewTransition(view);
}
return;
    }

    /**
     * Named to match the __constructor__ name given to the bootstrap for cell 0; forwards to the
     * real body.
     */
    private void __constructor__(android.view.ViewGroup group) {
        $$robo$$android_view_ViewGroup_3$__constructor__(group);
    }

    /**
     * $$robo$init runs before construct, so the object's data is in place before the constructor
     * body is dispatched through its call site.
     */
    public ViewGroupClosure3(android.view.ViewGroup group) {
        $$robo$init();
        construct(this, group);
    }

    /**
     * Dispatches through cell 3, whose target is the private startTransition body.
     */
    public void startTransition(android.animation.LayoutTransition transition, android.view.ViewGroup container, android.view.View view, int transitionType) {
        callStartTransition(this, transition, container, view, transitionType);
    }

    /**
     * Dispatches through cell 5, whose target is the private endTransition body.
     */
    public void endTransition(android.animation.LayoutTransition transition, android.view.ViewGroup container, android.view.View view, int transitionType) {
        callEndTransition(this, transition, container, view, transitionType);
    }

    /**
     * Only initializes the object's data; viewGroup stays null.
     */
    public ViewGroupClosure3() {
        this.$$robo$init();
    }

    /**
     * A non-null __robo_data__ skips the call, so a second invocation does nothing.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = callInitializing(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * On first use, links cell 0 by handing the bootstrap the lookup, the name __constructor__,
     * the expected type (receiver, ViewGroup)void and the handle of the private body, then invokes
     * the target. invokeExact needs the static argument types to equal that type exactly, so
     * changing the parameter list means changing constructorType and constructorHandleType
     * together.
     */
    private static void construct(android.view.ViewGroupClosure3 receiver, android.view.ViewGroup group) {
        try {
            ViewGroupClosure3.Linkage cell = ViewGroupClosure3.Linkage.cells.get(0);
            if (cell == null) {
                try {
                    // If two threads race here, keep stores only the first result and both
                    // continue with it.
                    cell = ViewGroupClosure3.Linkage.keep(0, ViewGroupClosure3.Linkage.site(ViewGroupClosure3.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", ViewGroupClosure3.constructorType(), ViewGroupClosure3.constructorHandle()), null);
                } catch (java.lang.LinkageError error) {
                    // The failure is stored in the cell, so every later call rethrows the same
                    // error without trying to link again.
                    cell = ViewGroupClosure3.Linkage.keep(0, null, error);
                }
            }
            ((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(receiver, group);
        } catch (java.lang.Throwable error) {
            // pass rethrows the caught throwable as it is, checked or not, instead of wrapping it.
            throw ViewGroupClosure3.Linkage.<java.lang.RuntimeException>pass(error);
        }
    }

    /**
     * Looks up the static four-argument bootstrap method of InvokeDynamicSupport and caches it in
     * cell 1; the sites in cells 0, 3 and 5 all use this handle.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        ViewGroupClosure3.Linkage cell = ViewGroupClosure3.Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = ViewGroupClosure3.Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", ViewGroupClosure3.bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException exception) {
                // Reflective lookup failures are mapped to the matching LinkageError, so a cell
                // only ever stores errors of that kind.
                cell = ViewGroupClosure3.Linkage.keep(1, null, ViewGroupClosure3.Linkage.failure(exception));
            } catch (java.lang.LinkageError error) {
                cell = ViewGroupClosure3.Linkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle)cell.get();
    }

    /**
     * Signature the bootstrap must have: lookup, name, call-site type and target handle, returning
     * a CallSite.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        java.lang.Class<?>[] parameters = new java.lang.Class[] {
            java.lang.invoke.MethodHandles.Lookup.class,
            java.lang.String.class,
            java.lang.invoke.MethodType.class,
            java.lang.invoke.MethodHandle.class
        };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    /**
     * Constructor call-site type, with the receiver as an explicit first parameter.
     */
    private static java.lang.invoke.MethodType constructorType() {
        java.lang.Class<?>[] parameters = new java.lang.Class[] {
            ViewGroupClosure3.class,
            android.view.ViewGroup.class
        };
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial, with this class as caller, binds the private body without virtual dispatch. The
     * handle it returns takes the receiver first, which is why its full type equals
     * constructorType.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        ViewGroupClosure3.Linkage cell = ViewGroupClosure3.Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = ViewGroupClosure3.Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(ViewGroupClosure3.class, "$$robo$$android_view_ViewGroup_3$__constructor__", ViewGroupClosure3.constructorHandleType(), ViewGroupClosure3.class), null);
            } catch (java.lang.ReflectiveOperationException exception) {
                cell = ViewGroupClosure3.Linkage.keep(2, null, ViewGroupClosure3.Linkage.failure(exception));
            } catch (java.lang.LinkageError error) {
                cell = ViewGroupClosure3.Linkage.keep(2, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle)cell.get();
    }

    /**
     * Type of the constructor body without the receiver, as findSpecial expects it.
     */
    private static java.lang.invoke.MethodType constructorHandleType() {
        java.lang.Class<?>[] parameters = new java.lang.Class[] {
            android.view.ViewGroup.class
        };
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    /**
     * Same linking scheme as construct, here for cell 3 with the startTransition name and
     * callSiteType.
     */
    private static void callStartTransition(android.view.ViewGroupClosure3 receiver, android.animation.LayoutTransition transition, android.view.ViewGroup container, android.view.View view, int transitionType) {
        try {
            ViewGroupClosure3.Linkage cell = ViewGroupClosure3.Linkage.cells.get(3);
            if (cell == null) {
                try {
                    cell = ViewGroupClosure3.Linkage.keep(3, ViewGroupClosure3.Linkage.site(ViewGroupClosure3.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "startTransition", ViewGroupClosure3.callSiteType(), ViewGroupClosure3.startTransitionHandle()), null);
                } catch (java.lang.LinkageError error) {
                    cell = ViewGroupClosure3.Linkage.keep(3, null, error);
                }
            }
            ((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(receiver, transition, container, view, transitionType);
        } catch (java.lang.Throwable error) {
            throw ViewGroupClosure3.Linkage.<java.lang.RuntimeException>pass(error);
        }
    }

    /**
     * Shared by both transition call sites: the receiver followed by the four listener arguments.
     */
    private static java.lang.invoke.MethodType callSiteType() {
        java.lang.Class<?>[] parameters = new java.lang.Class[] {
            ViewGroupClosure3.class,
            android.animation.LayoutTransition.class,
            android.view.ViewGroup.class,
            android.view.View.class,
            int.class
        };
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    /**
     * Caches the handle of the private startTransition body in cell 4.
     */
    private static java.lang.invoke.MethodHandle startTransitionHandle() {
        ViewGroupClosure3.Linkage cell = ViewGroupClosure3.Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = ViewGroupClosure3.Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(ViewGroupClosure3.class, "$$robo$$android_view_ViewGroup_3$startTransition", ViewGroupClosure3.hookType(), ViewGroupClosure3.class), null);
            } catch (java.lang.ReflectiveOperationException exception) {
                cell = ViewGroupClosure3.Linkage.keep(4, null, ViewGroupClosure3.Linkage.failure(exception));
            } catch (java.lang.LinkageError error) {
                cell = ViewGroupClosure3.Linkage.keep(4, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle)cell.get();
    }

    /**
     * Type of both transition bodies without the receiver; findSpecial adds the receiver to give
     * callSiteType.
     */
    private static java.lang.invoke.MethodType hookType() {
        java.lang.Class<?>[] parameters = new java.lang.Class[] {
            android.animation.LayoutTransition.class,
            android.view.ViewGroup.class,
            android.view.View.class,
            int.class
        };
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    /**
     * Links cell 5 the same way for endTransition, reusing callSiteType.
     */
    private static void callEndTransition(android.view.ViewGroupClosure3 receiver, android.animation.LayoutTransition transition, android.view.ViewGroup container, android.view.View view, int transitionType) {
        try {
            ViewGroupClosure3.Linkage cell = ViewGroupClosure3.Linkage.cells.get(5);
            if (cell == null) {
                try {
                    cell = ViewGroupClosure3.Linkage.keep(5, ViewGroupClosure3.Linkage.site(ViewGroupClosure3.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "endTransition", ViewGroupClosure3.callSiteType(), ViewGroupClosure3.endTransitionHandle()), null);
                } catch (java.lang.LinkageError error) {
                    cell = ViewGroupClosure3.Linkage.keep(5, null, error);
                }
            }
            ((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(receiver, transition, container, view, transitionType);
        } catch (java.lang.Throwable error) {
            throw ViewGroupClosure3.Linkage.<java.lang.RuntimeException>pass(error);
        }
    }

    /**
     * Caches the handle of the private endTransition body in cell 6.
     */
    private static java.lang.invoke.MethodHandle endTransitionHandle() {
        ViewGroupClosure3.Linkage cell = ViewGroupClosure3.Linkage.cells.get(6);
        if (cell == null) {
            try {
                cell = ViewGroupClosure3.Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(ViewGroupClosure3.class, "$$robo$$android_view_ViewGroup_3$endTransition", ViewGroupClosure3.hookType(), ViewGroupClosure3.class), null);
            } catch (java.lang.ReflectiveOperationException exception) {
                cell = ViewGroupClosure3.Linkage.keep(6, null, ViewGroupClosure3.Linkage.failure(exception));
            } catch (java.lang.LinkageError error) {
                cell = ViewGroupClosure3.Linkage.keep(6, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle)cell.get();
    }

    /**
     * Links cell 7 through the separate three-argument bootstrapInit, with no target handle.
     * Returns whatever Object the target yields for the receiver, which $$robo$init stores in
     * __robo_data__.
     */
    private static java.lang.Object callInitializing(android.view.ViewGroupClosure3 receiver) {
        try {
            ViewGroupClosure3.Linkage cell = ViewGroupClosure3.Linkage.cells.get(7);
            if (cell == null) {
                try {
                    cell = ViewGroupClosure3.Linkage.keep(7, ViewGroupClosure3.Linkage.site(ViewGroupClosure3.initHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", ViewGroupClosure3.initType()), null);
                } catch (java.lang.LinkageError error) {
                    cell = ViewGroupClosure3.Linkage.keep(7, null, error);
                }
            }
            return (java.lang.Object)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(receiver);
        } catch (java.lang.Throwable error) {
            throw ViewGroupClosure3.Linkage.<java.lang.RuntimeException>pass(error);
        }
    }

    /**
     * Caches the bootstrapInit handle in cell 8.
     */
    private static java.lang.invoke.MethodHandle initHandle() {
        ViewGroupClosure3.Linkage cell = ViewGroupClosure3.Linkage.cells.get(8);
        if (cell == null) {
            try {
                cell = ViewGroupClosure3.Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", ViewGroupClosure3.initBootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException exception) {
                cell = ViewGroupClosure3.Linkage.keep(8, null, ViewGroupClosure3.Linkage.failure(exception));
            } catch (java.lang.LinkageError error) {
                cell = ViewGroupClosure3.Linkage.keep(8, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle)cell.get();
    }

    /**
     * One parameter fewer than bootstrapType, because no target handle is passed.
     */
    private static java.lang.invoke.MethodType initBootstrapType() {
        java.lang.Class<?>[] parameters = new java.lang.Class[] {
            java.lang.invoke.MethodHandles.Lookup.class,
            java.lang.String.class,
            java.lang.invoke.MethodType.class
        };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    /**
     * The initializing site takes the receiver and returns an Object.
     */
    private static java.lang.invoke.MethodType initType() {
        java.lang.Class<?>[] parameters = new java.lang.Class[] {
            ViewGroupClosure3.class
        };
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }

    // Caches each resolved call site or handle, or the linkage error it failed with, per cell.
    private static final class Linkage {
        /**
         * Nine cells, indexed 0 to 8 by the methods above; an empty cell means that site or handle
         * has not been linked yet.
         */
        private static final java.util.concurrent.atomic.AtomicReferenceArray<ViewGroupClosure3.Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<ViewGroupClosure3.Linkage>(9);

        /**
         * The linked CallSite or MethodHandle; null when error is set.
         */
        private final java.lang.Object value;

        /**
         * The failure recorded for this cell; when it is non-null, get always throws it.
         */
        private final java.lang.LinkageError error;

        private Linkage(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty cell, and the return reads the cell back. A caller
         * that loses a race therefore gets the winner's entry, value or error, and drops its own.
         */
        private static ViewGroupClosure3.Linkage keep(
                int cacheIndex, java.lang.Object value, java.lang.LinkageError error) {
            ViewGroupClosure3.Linkage.cells.compareAndSet(cacheIndex, null, new ViewGroupClosure3.Linkage(value, error));
            return ViewGroupClosure3.Linkage.cells.get(cacheIndex);
        }

        /**
         * Rethrows a stored error on every call, so a failed link never succeeds later.
         */
        private java.lang.Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap, where argument index 2 is the expected MethodType. For cell 3,
         * for example, the target must have type (ViewGroupClosure3, LayoutTransition, ViewGroup,
         * View, int)void, or a WrongMethodTypeException is raised. Errors pass through unchanged;
         * any other throwable, including those two checks, becomes a BootstrapMethodError.
         */
        private static java.lang.Object site(
                java.lang.invoke.MethodHandle bootstrapHandle, java.lang.Object... bootstrapArguments) {
            try {
                java.lang.Object callSite = bootstrapHandle.invokeWithArguments(bootstrapArguments);
                if (!(callSite instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite)callSite)
                        .getTarget().type().equals(bootstrapArguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return callSite;
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable error) {
                throw new java.lang.BootstrapMethodError(error);
            }
        }

        private static java.lang.Object constant(
                java.lang.invoke.MethodHandle bootstrapHandle, java.lang.Object... bootstrapArguments) {
            try {
                if (bootstrapHandle.type().parameterCount() < 2
                        || bootstrapHandle.type().parameterType(0)
                                != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>)bootstrapArguments[2])
                        .invoke(bootstrapHandle.invokeWithArguments(bootstrapArguments));
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable error) {
                throw new java.lang.BootstrapMethodError(error);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError. A cause that is already a
         * LinkageError is returned as it is. Otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError, keeping the message.
         */
        private static java.lang.LinkageError failure(java.lang.ReflectiveOperationException exception) {
            if (exception.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError)exception.getCause();
            }
            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof java.lang.IllegalAccessException) {
                error = new java.lang.IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof java.lang.NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof java.lang.NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(exception.getMessage());
            }
            // The new error's cause is the exception's own cause when it has one, otherwise the
            // exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so the throwable is thrown unchanged and needs no
         * checked-exception declaration. The RuntimeException return type only lets callers write
         * throw pass(...).
         */
        private static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
