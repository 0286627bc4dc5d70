/*
 * Runs one step of a fling of synthetic key events, driving private state of a
 * ViewRootImpl.SyntheticTouchNavigationHandler by reflection. Construction and run do not execute
 * their bodies directly. On first use each one links a call site through Robolectric's
 * InvokeDynamicSupport and invokes its target, which is a handle on the matching private $$robo$$
 * method. Link results, successful or failed, are kept by index in the static Linkage cells. Each
 * constructor fills __robo_data__ before anything else runs.
 */
package android.view;

public class ViewRootImplSyntheticTouchNavigationHandlerClosure extends java.lang.Object implements java.lang.Runnable, org.robolectric.internal.bytecode.ShadowedObject {
    /**
     * Filled by $$robo$init from the initializing call site and exposed through $$robo$getData;
     * null until that has run.
     */
    public java.lang.Object __robo_data__;
/**
 * The handler whose private fields and methods run reads and calls; the no-argument constructor
 * leaves it null.
 */
android.view.ViewRootImpl.SyntheticTouchNavigationHandler handler = null;

    /**
     * Body of the one-argument constructor, reached only through the call site in cell 0.
     */
    private void $$robo$$android_view_ViewRootImpl_SyntheticTouchNavigationHandler_1$__constructor__(android.view.ViewRootImpl.SyntheticTouchNavigationHandler handler) {
this.handler = handler;
return;
    }

    /**
     * Body of run. One timestamp is taken and used for every call below, so the key event, the
     * next fling step and any final key release share the same time.
     */
    private final void $$robo$$android_view_ViewRootImpl_SyntheticTouchNavigationHandler_1$run() {
long now = android.os.SystemClock.uptimeMillis();
// Sends a key-down or repeat for the key code and meta state the handler has pending, both read
// from its private fields.
org.robolectric.util.ReflectionHelpers.callInstanceMethod(this.handler, "sendKeyDownOrRepeat", org.robolectric.util.ReflectionHelpers.ClassParameter.from(long.class, now), org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, org.robolectric.util.ReflectionHelpers.getField(handler, "mPendingKeyCode")), org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, org.robolectric.util.ReflectionHelpers.getField(handler, "mPendingKeyMetaState")));
// Shrinks the fling velocity to 80 percent on each run: 100 becomes 80, then 64, then 51.2.
org.robolectric.util.ReflectionHelpers.setField(handler, "mFlingVelocity", (float) org.robolectric.util.ReflectionHelpers.getField(handler, "mFlingVelocity") * 0.8F);
// When postFling returns false, the flinging flag is cleared and finishKeys runs with the same
// timestamp; when it returns true, this run ends without touching them.
if((!((boolean) org.robolectric.util.ReflectionHelpers.callInstanceMethod(handler, "postFling", org.robolectric.util.ReflectionHelpers.ClassParameter.from(long.class, now))))) {
org.robolectric.util.ReflectionHelpers.setField(handler, "mFlinging", false);
org.robolectric.util.ReflectionHelpers.callInstanceMethod(handler, "finishKeys", org.robolectric.util.ReflectionHelpers.ClassParameter.from(long.class, now));
}
return;
    }

    /**
     * Named to match the __constructor__ name given to the bootstrap for cell 0; forwards to the
     * real body.
     */
    private void __constructor__(android.view.ViewRootImpl.SyntheticTouchNavigationHandler handler) {
        $$robo$$android_view_ViewRootImpl_SyntheticTouchNavigationHandler_1$__constructor__(handler);
    }

    /**
     * $$robo$init comes before construct, so the object's data exists before the constructor body
     * is dispatched.
     */
    public ViewRootImplSyntheticTouchNavigationHandlerClosure(android.view.ViewRootImpl.SyntheticTouchNavigationHandler handler) {
        $$robo$init();
        construct(this, handler);
    }

    /**
     * Dispatches through the call site in cell 3, whose target is the private run body.
     */
    public void run() {
        callRun(this);
    }

    /**
     * Only initializes the object's data; handler stays null.
     */
    public ViewRootImplSyntheticTouchNavigationHandlerClosure() {
        this.$$robo$init();
    }

    /**
     * Checks __robo_data__ first, so calling this twice initializes only once.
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
     * On first use, links cell 0 by passing the bootstrap the lookup, the name __constructor__,
     * the type (receiver, handler)void and the handle of the private body, then invokes the
     * target. invokeExact requires the argument types here to equal constructorType exactly, so
     * both must change together.
     */
    private static void construct(android.view.ViewRootImplSyntheticTouchNavigationHandlerClosure receiver, android.view.ViewRootImpl.SyntheticTouchNavigationHandler handler) {
        try {
            ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage cell = ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.cells.get(0);
            if (cell == null) {
                try {
                    // When threads race, keep keeps only the first stored entry and returns it to
                    // all of them.
                    cell = ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.keep(0, ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.site(ViewRootImplSyntheticTouchNavigationHandlerClosure.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", ViewRootImplSyntheticTouchNavigationHandlerClosure.constructorType(), ViewRootImplSyntheticTouchNavigationHandlerClosure.constructorHandle()), null);
                } catch (java.lang.LinkageError error) {
                    // A link failure is stored, so every later construction rethrows the same
                    // error without retrying.
                    cell = ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.keep(0, null, error);
                }
            }
            ((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(receiver, handler);
        } catch (java.lang.Throwable error) {
            // pass throws the caught throwable unchanged, checked or not.
            throw ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.<java.lang.RuntimeException>pass(error);
        }
    }

    /**
     * Looks up the static four-argument bootstrap method of InvokeDynamicSupport and caches it in
     * cell 1; the sites in cells 0 and 3 both use it.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage cell = ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", ViewRootImplSyntheticTouchNavigationHandlerClosure.bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException exception) {
                // Reflective failures are converted to the matching LinkageError so that the cell
                // stores a single error kind.
                cell = ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.keep(1, null, ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.failure(exception));
            } catch (java.lang.LinkageError error) {
                cell = ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle)cell.get();
    }

    /**
     * Required bootstrap signature: lookup, name, call-site type and target handle, returning a
     * CallSite.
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
            ViewRootImplSyntheticTouchNavigationHandlerClosure.class,
            android.view.ViewRootImpl.SyntheticTouchNavigationHandler.class
        };
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial, with this class as caller, binds the private body directly. Its returned handle
     * takes the receiver first, so its full type equals constructorType.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage cell = ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(ViewRootImplSyntheticTouchNavigationHandlerClosure.class, "$$robo$$android_view_ViewRootImpl_SyntheticTouchNavigationHandler_1$__constructor__", ViewRootImplSyntheticTouchNavigationHandlerClosure.constructorHandleType(), ViewRootImplSyntheticTouchNavigationHandlerClosure.class), null);
            } catch (java.lang.ReflectiveOperationException exception) {
                cell = ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.keep(2, null, ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.failure(exception));
            } catch (java.lang.LinkageError error) {
                cell = ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.keep(2, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle)cell.get();
    }

    /**
     * Type of the constructor body without the receiver, as findSpecial expects it.
     */
    private static java.lang.invoke.MethodType constructorHandleType() {
        java.lang.Class<?>[] parameters = new java.lang.Class[] {
            android.view.ViewRootImpl.SyntheticTouchNavigationHandler.class
        };
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    /**
     * Same linking scheme as construct, here for cell 3 with the name run and runCallSiteType.
     */
    private static void callRun(android.view.ViewRootImplSyntheticTouchNavigationHandlerClosure receiver) {
        try {
            ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage cell = ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.cells.get(3);
            if (cell == null) {
                try {
                    cell = ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.keep(3, ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.site(ViewRootImplSyntheticTouchNavigationHandlerClosure.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "run", ViewRootImplSyntheticTouchNavigationHandlerClosure.runCallSiteType(), ViewRootImplSyntheticTouchNavigationHandlerClosure.runHandle()), null);
                } catch (java.lang.LinkageError error) {
                    cell = ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.keep(3, null, error);
                }
            }
            ((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(receiver);
        } catch (java.lang.Throwable error) {
            throw ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.<java.lang.RuntimeException>pass(error);
        }
    }

    /**
     * The run site takes only the receiver and returns nothing.
     */
    private static java.lang.invoke.MethodType runCallSiteType() {
        java.lang.Class<?>[] parameters = new java.lang.Class[] {
            ViewRootImplSyntheticTouchNavigationHandlerClosure.class
        };
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    /**
     * Caches the handle of the private run body in cell 4.
     */
    private static java.lang.invoke.MethodHandle runHandle() {
        ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage cell = ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(ViewRootImplSyntheticTouchNavigationHandlerClosure.class, "$$robo$$android_view_ViewRootImpl_SyntheticTouchNavigationHandler_1$run", ViewRootImplSyntheticTouchNavigationHandlerClosure.runHandleType(), ViewRootImplSyntheticTouchNavigationHandlerClosure.class), null);
            } catch (java.lang.ReflectiveOperationException exception) {
                cell = ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.keep(4, null, ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.failure(exception));
            } catch (java.lang.LinkageError error) {
                cell = ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.keep(4, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle)cell.get();
    }

    /**
     * The list is empty because the run body takes no arguments; findSpecial adds the receiver in
     * front, giving (receiver)void to match runCallSiteType.
     */
    private static java.lang.invoke.MethodType runHandleType() {
        java.lang.Class<?>[] parameters = new java.lang.Class[] {

        };
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    /**
     * Links cell 5 through the three-argument bootstrapInit, which gets no target handle. Returns
     * the Object its target produces for the receiver, which becomes __robo_data__.
     */
    private static java.lang.Object callInitializing(android.view.ViewRootImplSyntheticTouchNavigationHandlerClosure receiver) {
        try {
            ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage cell = ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.cells.get(5);
            if (cell == null) {
                try {
                    cell = ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.keep(5, ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.site(ViewRootImplSyntheticTouchNavigationHandlerClosure.initHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", ViewRootImplSyntheticTouchNavigationHandlerClosure.initType()), null);
                } catch (java.lang.LinkageError error) {
                    cell = ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.keep(5, null, error);
                }
            }
            return (java.lang.Object)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(receiver);
        } catch (java.lang.Throwable error) {
            throw ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.<java.lang.RuntimeException>pass(error);
        }
    }

    /**
     * Caches the bootstrapInit handle in cell 6.
     */
    private static java.lang.invoke.MethodHandle initHandle() {
        ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage cell = ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.cells.get(6);
        if (cell == null) {
            try {
                cell = ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", ViewRootImplSyntheticTouchNavigationHandlerClosure.initBootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException exception) {
                cell = ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.keep(6, null, ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.failure(exception));
            } catch (java.lang.LinkageError error) {
                cell = ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.keep(6, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle)cell.get();
    }

    /**
     * One parameter fewer than bootstrapType, since no target handle is passed.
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
            ViewRootImplSyntheticTouchNavigationHandlerClosure.class
        };
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }

    // Caches each resolved call site or handle, or the linkage error it failed with, per cell.
    private static final class Linkage {
        /**
         * Seven cells, indexed 0 to 6 by the methods above; an empty cell means that entry is not
         * linked yet.
         */
        private static final java.util.concurrent.atomic.AtomicReferenceArray<ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage>(7);

        /**
         * The linked CallSite or MethodHandle; null when error is set.
         */
        private final java.lang.Object value;

        /**
         * The recorded linking failure; when it is non-null, get always throws it.
         */
        private final java.lang.LinkageError error;

        private Linkage(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty cell, and the cell is then read back. A thread
         * that lost the race receives the first entry, whether value or error, and discards its
         * own.
         */
        private static ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage keep(
                int cacheIndex, java.lang.Object value, java.lang.LinkageError error) {
            ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.cells.compareAndSet(cacheIndex, null, new ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage(value, error));
            return ViewRootImplSyntheticTouchNavigationHandlerClosure.Linkage.cells.get(cacheIndex);
        }

        /**
         * Throws the stored error on every call, so a cell that failed once keeps failing.
         */
        private java.lang.Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap, where argument index 2 is the expected MethodType. For cell 3 the
         * target must be exactly (ViewRootImplSyntheticTouchNavigationHandlerClosure)void, or a
         * WrongMethodTypeException is raised. Errors are rethrown as they are; every other
         * throwable, including these checks, is wrapped in BootstrapMethodError.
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
         * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned
         * directly. Otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and any other exception becomes IncompatibleClassChangeError, keeping
         * the message.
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
            // Uses the exception's own cause when there is one, otherwise the exception itself, as
            // the cause of the new error.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * T is erased, so the throwable leaves unwrapped and undeclared; the RuntimeException
         * return type only lets callers write throw pass(...).
         */
        private static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
