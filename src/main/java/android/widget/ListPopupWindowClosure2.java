/*
 * ListPopupWindowClosure2 is a Runnable holding a ListPopupWindow, and its run shows that popup
 * when the popup's anchor view is attached to a window. Its constructor body and run are reached
 * through CallSites that InvokeDynamicSupport.bootstrap builds around private target methods. Each
 * site is linked on first use, type-checked, and cached in a shared seven-cell
 * AtomicReferenceArray. A separate site, linked through bootstrapInit, supplies __robo_data__,
 * which the constructors fill before the constructor site runs. Lookup and bootstrap failures are
 * cached as LinkageErrors and rethrown by each later use of the same cell.
 */
package android.widget;

import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Has no superclass constructor argument to supply. The window and the shadow data are its only
 * instance state.
 */
public class ListPopupWindowClosure2
implements Runnable,
ShadowedObject {

    /**
     * Target body of the constructor site. It stores the window that run later reads.
     * constructorHandle locates it by this exact name and the type (ListPopupWindow)void.
     */
    private void $$robo$$android_widget_ListPopupWindow_2$__constructor__(ListPopupWindow window) {
        this.popupWindow = window;
    }


    /**
     * Target body of run. It shows the popup only when an anchor view is set and has a window
     * token, which Android gives a view only while it is attached to a window. With no anchor, or
     * with an anchor that is set but detached, showValue is false or never computed, and nothing
     * happens.
     */
    private final void $$robo$$android_widget_ListPopupWindow_2$run() {
        View anchorView = this.popupWindow.getAnchorView();
        if(anchorView != null) {
            boolean showValue = anchorView.getWindowToken() != null;
            if(showValue != false) {
                this.popupWindow.show();
            }
        }
    }


    /**
     * Written by the constructor target body and read by the run target.
     */
    ListPopupWindow popupWindow;
    /**
     * Per-instance shadow data. It stays null until $$robo$init stores a non-null initializer
     * result.
     */
    public Object __robo_data__;


    /**
     * Forwards to the body that constructorHandle resolves, under the name that the constructor
     * site is linked with.
     */
    private void __constructor__(ListPopupWindow window) {
        $$robo$$android_widget_ListPopupWindow_2$__constructor__(window);
    }


    /**
     * Fills the shadow data first, then runs the linked constructor body that stores the window.
     */
    public ListPopupWindowClosure2(ListPopupWindow window) {
        $$robo$init();
        siteConstructor(this, window);
    }


    /**
     * Runs through the cached run call site, so the popup is shown by whatever target that site
     * holds.
     */
    @Override
    public void run() {
        siteRun(this);
    }


    public ListPopupWindowClosure2() {
        $$robo$init();
    }


    /**
     * The null check keeps the first data object on a repeated call. A null result from siteInit
     * leaves the field null, so the next call invokes the linked site again.
     */
    protected void $$robo$init() {
        if(__robo_data__ == null) {
            __robo_data__ = siteInit(this);
        }
    }


    /**
     * Reads the field without triggering initialization, so it returns null if $$robo$init has not
     * stored anything.
     */
    public Object $$robo$getData() {
        return __robo_data__;
    }


    // Links the constructor call site on first use and caches it in its cell.
    private static void siteConstructor(ListPopupWindowClosure2 instance, ListPopupWindow window) {
        final AtomicReferenceArray<Linkage> linkageCells = Linkage.cells;
        // Cell 0 holds the constructor CallSite. The methods here use cells 0 to 6, which fill
        // Linkage.cells exactly.
        final int linkageKey = 0;
        Linkage linkage = linkageCells.get(linkageKey);
        if(linkage == null) {
            Object linkageData = null;
            LinkageError linkageError = null;
            try {
                final MethodHandle linkageBootstrap = bootstrapHandle();
                final Lookup linkageLookup = MethodHandles.lookup();
                final MethodType linkageType = constructorType();
                final MethodHandle linkageHandle = constructorHandle();
                // The bootstrap arguments are the lookup, the name, the site type and the target
                // handle. Linkage.site compares the site type (ListPopupWindowClosure2,
                // ListPopupWindow)void against the returned target's type.
                linkageData = Linkage.site(linkageBootstrap, linkageLookup, "__constructor__", linkageType, linkageHandle);
            } catch (LinkageError linkageBootstrapError) {
                linkageError = linkageBootstrapError;
            }
            // If another thread stored first, keep returns that thread's Linkage.
            linkage = Linkage.keep(linkageKey, linkageData, linkageError);
        }
        try {
            final CallSite linkageTargetSite = (CallSite) linkage.get();
            final MethodHandle linkageTarget = linkageTargetSite.getTarget();
            // The receiver and the window with no result match (ListPopupWindowClosure2,
            // ListPopupWindow)void exactly, as invokeExact requires.
            linkageTarget.invokeExact(instance, window);
        } catch (Throwable linkageThrowable) {
            // pass rethrows the throwable unchanged, including a LinkageError thrown by get.
            throw Linkage.pass(linkageThrowable);
        }
    }


    /**
     * Caches the InvokeDynamicSupport.bootstrap handle, or the mapped lookup error, in cell 1. The
     * constructor site and the run site share it.
     */
    private static MethodHandle bootstrapHandle() {
        final AtomicReferenceArray<Linkage> linkageCells = Linkage.cells;
        final int linkageKey = 1;
        Linkage linkage = linkageCells.get(linkageKey);
        if(linkage == null) {
            Object linkageData = null;
            LinkageError linkageError = null;
            try {
                final Lookup linkageLookup = MethodHandles.lookup();
                final MethodType linkageType = bootstrapType();
                linkageData = linkageLookup.findStatic(InvokeDynamicSupport.class, "bootstrap", linkageType);
            } catch (ReflectiveOperationException linkageBootstrapError) {
                linkageError = Linkage.failure(linkageBootstrapError);
            } catch (LinkageError linkageBootstrapError) {
                linkageError = linkageBootstrapError;
            }
            linkage = Linkage.keep(linkageKey, linkageData, linkageError);
        }
        return (MethodHandle) linkage.get();
    }


    /**
     * Required bootstrap signature: lookup, call name, call type and target handle, returning a
     * CallSite.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] linkageParameters = new Class<?> []{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, linkageParameters);
    }


    /**
     * Site type with the receiver first. It equals the findSpecial handle type, which puts
     * ListPopupWindowClosure2 in front of (ListPopupWindow)void.
     */
    private static MethodType constructorType() {
        final Class<?>[] linkageParameters = new Class<?> []{ListPopupWindowClosure2.class, ListPopupWindow.class};
        return MethodType.methodType(void.class, linkageParameters);
    }


    /**
     * Resolves the private constructor body with findSpecial, using this class as owner and
     * special caller, and caches it in cell 2.
     */
    private static MethodHandle constructorHandle() {
        final AtomicReferenceArray<Linkage> linkageCells = Linkage.cells;
        final int linkageKey = 2;
        Linkage linkage = linkageCells.get(linkageKey);
        if(linkage == null) {
            Object linkageData = null;
            LinkageError linkageError = null;
            try {
                final Lookup linkageLookup = MethodHandles.lookup();
                final MethodType linkageType = robolectricConstructorType();
                final Class<?> linkageOwner = ListPopupWindowClosure2.class;
                linkageData = linkageLookup.findSpecial(linkageOwner, "$$robo$$android_widget_ListPopupWindow_2$__constructor__", linkageType, linkageOwner);
            } catch (ReflectiveOperationException linkageBootstrapError) {
                linkageError = Linkage.failure(linkageBootstrapError);
            } catch (LinkageError linkageBootstrapError) {
                linkageError = linkageBootstrapError;
            }
            linkage = Linkage.keep(linkageKey, linkageData, linkageError);
        }
        return (MethodHandle) linkage.get();
    }


    /**
     * Type of the constructor body without its receiver: (ListPopupWindow)void.
     */
    private static MethodType robolectricConstructorType() {
        final Class<?>[] linkageParameters = new Class<?> []{ListPopupWindow.class};
        return MethodType.methodType(void.class, linkageParameters);
    }


    /**
     * Follows the same link-and-cache steps as siteConstructor, using cell 3 for run.
     */
    private static void siteRun(ListPopupWindowClosure2 instance) {
        final AtomicReferenceArray<Linkage> linkageCells = Linkage.cells;
        final int linkageKey = 3;
        Linkage linkage = linkageCells.get(linkageKey);
        if(linkage == null) {
            Object linkageData = null;
            LinkageError linkageError = null;
            try {
                final MethodHandle linkageBootstrap = bootstrapHandle();
                final Lookup linkageLookup = MethodHandles.lookup();
                final MethodType linkageType = runSiteType();
                final MethodHandle linkageHandle = runHandle();
                linkageData = Linkage.site(linkageBootstrap, linkageLookup, "run", linkageType, linkageHandle);
            } catch (LinkageError linkageBootstrapError) {
                linkageError = linkageBootstrapError;
            }
            linkage = Linkage.keep(linkageKey, linkageData, linkageError);
        }
        try {
            final CallSite linkageTargetSite = (CallSite) linkage.get();
            final MethodHandle linkageTarget = linkageTargetSite.getTarget();
            // A bare statement call has no result, which matches the void site type
            // (ListPopupWindowClosure2)void.
            linkageTarget.invokeExact(instance);
        } catch (Throwable linkageThrowable) {
            throw Linkage.pass(linkageThrowable);
        }
    }


    /**
     * Site type for run. It equals the handle from runHandle once findSpecial adds the receiver.
     */
    private static MethodType runSiteType() {
        final Class<?>[] linkageParameters = new Class<?> []{ListPopupWindowClosure2.class};
        return MethodType.methodType(void.class, linkageParameters);
    }


    /**
     * Resolves the private run body by exact name and type, and caches the handle or error in cell
     * 4.
     */
    private static MethodHandle runHandle() {
        final AtomicReferenceArray<Linkage> linkageCells = Linkage.cells;
        final int linkageKey = 4;
        Linkage linkage = linkageCells.get(linkageKey);
        if(linkage == null) {
            Object linkageData = null;
            LinkageError linkageError = null;
            try {
                final Lookup linkageLookup = MethodHandles.lookup();
                final MethodType linkageType = runType();
                final Class<?> linkageOwner = ListPopupWindowClosure2.class;
                linkageData = linkageLookup.findSpecial(linkageOwner, "$$robo$$android_widget_ListPopupWindow_2$run", linkageType, linkageOwner);
            } catch (ReflectiveOperationException linkageBootstrapError) {
                linkageError = Linkage.failure(linkageBootstrapError);
            } catch (LinkageError linkageBootstrapError) {
                linkageError = linkageBootstrapError;
            }
            linkage = Linkage.keep(linkageKey, linkageData, linkageError);
        }
        return (MethodHandle) linkage.get();
    }


    private static MethodType runType() {
        final Class<?>[] linkageParameters = new Class<?> []{};
        return MethodType.methodType(void.class, linkageParameters);
    }


    // Links the shadow-data initializer through bootstrapInit, which takes no target handle.
    private static Object siteInit(ListPopupWindowClosure2 instance) {
        // Cell 5 holds the initializer CallSite. With no target handle passed, the site type is
        // still at index 2 for Linkage.site.
        final AtomicReferenceArray<Linkage> linkageCells = Linkage.cells;
        final int linkageKey = 5;
        Linkage linkage = linkageCells.get(linkageKey);
        if(linkage == null) {
            Object linkageData = null;
            LinkageError linkageError = null;
            try {
                final MethodHandle linkageBootstrap = initBootstrapHandle();
                final Lookup linkageLookup = MethodHandles.lookup();
                final MethodType linkageType = initSiteType();
                linkageData = Linkage.site(linkageBootstrap, linkageLookup, "initializing", linkageType);
            } catch (LinkageError linkageBootstrapError) {
                linkageError = linkageBootstrapError;
            }
            linkage = Linkage.keep(linkageKey, linkageData, linkageError);
        }
        final Object linkageResult;
        try {
            final CallSite linkageTargetSite = (CallSite) linkage.get();
            final MethodHandle linkageTarget = linkageTargetSite.getTarget();
            // Typed Object to match (ListPopupWindowClosure2)Object. A null result is returned
            // unchanged.
            linkageResult = linkageTarget.invokeExact(instance);
        } catch (Throwable linkageThrowable) {
            throw Linkage.pass(linkageThrowable);
        }
        return linkageResult;
    }


    /**
     * Caches the InvokeDynamicSupport.bootstrapInit handle in cell 6. Its three-parameter
     * signature takes no target handle.
     */
    private static MethodHandle initBootstrapHandle() {
        final AtomicReferenceArray<Linkage> linkageCells = Linkage.cells;
        final int linkageKey = 6;
        Linkage linkage = linkageCells.get(linkageKey);
        if(linkage == null) {
            Object linkageData = null;
            LinkageError linkageError = null;
            try {
                final Lookup linkageLookup = MethodHandles.lookup();
                final MethodType linkageType = initBootstrapType();
                linkageData = linkageLookup.findStatic(InvokeDynamicSupport.class, "bootstrapInit", linkageType);
            } catch (ReflectiveOperationException linkageBootstrapError) {
                linkageError = Linkage.failure(linkageBootstrapError);
            } catch (LinkageError linkageBootstrapError) {
                linkageError = linkageBootstrapError;
            }
            linkage = Linkage.keep(linkageKey, linkageData, linkageError);
        }
        return (MethodHandle) linkage.get();
    }


    private static MethodType initBootstrapType() {
        final Class<?>[] linkageParameters = new Class<?> []{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, linkageParameters);
    }


    private static MethodType initSiteType() {
        final Class<?>[] linkageParameters = new Class<?> []{ListPopupWindowClosure2.class};
        return MethodType.methodType(Object.class, linkageParameters);
    }


    // Holds a linked value or the error from linking it, one per cell.
    private static final class Linkage
    {
        /**
         * A cell is set once, from null to a Linkage, by keep, and is read by every later call for
         * that index.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
        final Object value;
        final LinkageError error;


        Linkage(Object value, LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }


        /**
         * Only the first compareAndSet on a null cell succeeds. The read that follows returns the
         * stored Linkage to every racing thread.
         */
        static Linkage keep(int cell, Object value, LinkageError cause) {
            cells.compareAndSet(cell, null, new Linkage(value, cause));
            return cells.get(cell);
        }


        /**
         * Rethrows a cached link failure on each read, and otherwise returns the linked value.
         */
        Object get() {
            if(error != null) {
                throw error;
            }
            return value;
        }


        /**
         * Accepts the bootstrap result only if it is a CallSite whose target type equals
         * arguments[2]. For run, that is (ListPopupWindowClosure2)void.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                final Object value = bootstrap.invokeWithArguments(arguments);
                // A result that is not a CallSite, or a target type that does not match, raises an
                // exception that the catch below wraps in BootstrapMethodError.
                if(value instanceof CallSite != false) {
                    final CallSite callSite = (CallSite) value;
                    final MethodHandle target = callSite.getTarget();
                    final MethodType type = target.type();
                    final Object expectedType = arguments[2];
                    if(type.equals(expectedType) != false)
                    return value;
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }


        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                final MethodType bootstrapType = bootstrap.type();
                final int parameterCount = bootstrapType.parameterCount();
                if(parameterCount >= 2) {
                    final MethodType type = bootstrap.type();
                    final Class<?> parameterType = type.parameterType(0);
                    if(parameterType == MethodHandles.Lookup.class) {
                        final Object expectedType = arguments[2];
                        final MethodHandle identity = MethodHandles.identity((Class<?>) expectedType);
                        final Object value = bootstrap.invokeWithArguments(arguments);
                        return identity.invoke(value);
                    }
                    throw new BootstrapMethodError();
                }
                throw new BootstrapMethodError();
            } catch (Error generalError) {
                throw generalError;
            } catch (Throwable exception) {
                throw new BootstrapMethodError(exception);
            }
        }


        /**
         * Returns a LinkageError cause directly. Otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to the matching Error, and any other kind
         * to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflective) {
            final Throwable cause = reflective.getCause();
            if(cause instanceof LinkageError != false) {
                return (LinkageError) reflective.getCause();
            }
            final String message = reflective.getMessage();
            LinkageError error = new IncompatibleClassChangeError(message);
            if(reflective instanceof IllegalAccessException != false) {
                error = new IllegalAccessError(reflective.getMessage());
            }
            if(reflective instanceof NoSuchMethodException != false) {
                error = new NoSuchMethodError(reflective.getMessage());
            }
            if(reflective instanceof NoSuchFieldException != false) {
                error = new NoSuchFieldError(reflective.getMessage());
            }
            // Chains the underlying cause if present, and otherwise the exception itself.
            if(reflective.getCause() == null) {
                error.initCause(reflective);
            } else {
                error.initCause(reflective.getCause());
            }
            return error;
        }


        // Rethrows any throwable without declaring it.
        static <T extends Throwable>RuntimeException pass(Throwable cause)throws T{
            // The erased, unchecked cast performs no runtime check, so any throwable, checked or
            // not, is rethrown unchanged.
            throw (T) cause;
        }

    }


}
