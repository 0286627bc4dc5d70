/*
 * ListPopupWindowClosure is a ForwardingListener that holds a ListPopupWindow and returns it from
 * getPopup. Both its constructor body and getPopup are reached through method handles rather than
 * direct calls. Each entry point calls a static site method, which on first use asks
 * InvokeDynamicSupport.bootstrap for a CallSite around a private target method, checks the
 * target's type, and caches the result in a shared seven-cell AtomicReferenceArray. A separate
 * site, linked through bootstrapInit, fills __robo_data__ before the constructor site runs.
 * Linking failures are cached as LinkageErrors and rethrown by each later use of the same cell.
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
 * Keeps the popup window in a package-visible field and the per-instance shadow data in
 * __robo_data__, which $$robo$getData exposes for ShadowedObject.
 */
public class ListPopupWindowClosure
extends ListPopupWindow.ForwardingListener
implements ShadowedObject {

    /**
     * Target body of the constructor call site. It stores only the window, because the view has
     * already gone to the ForwardingListener constructor through super(view). constructorHandle
     * finds this private method by exact name and type with findSpecial, so renaming it or
     * changing its parameters makes that lookup fail with NoSuchMethodError through
     * Linkage.failure.
     */
    private void $$robo$$android_widget_ListPopupWindow_1$__constructor__(ListPopupWindow window, View view) {
        this.popupWindow = window;
    }


    /**
     * Target body of the getPopup call site. It returns the field as the constructor target left
     * it, which is null if that target has not run. getPopupHandle looks it up by this exact name
     * and the type with no parameters and a ListPopupWindow result.
     */
    private final ListPopupWindow $$robo$$android_widget_ListPopupWindow_1$getPopup() {
        return this.popupWindow;
    }


    /**
     * Written by the constructor target body and read by the getPopup target.
     */
    ListPopupWindow popupWindow;
    /**
     * Shadow data for this instance. It stays null until $$robo$init stores a non-null result from
     * the initializer site.
     */
    public Object __robo_data__;


    /**
     * Forwards to the same body that constructorHandle resolves, under the name that the
     * constructor call site is linked with.
     */
    private void __constructor__(ListPopupWindow window, View view) {
        $$robo$$android_widget_ListPopupWindow_1$__constructor__(window, view);
    }


    /**
     * Java requires super(view) to come first. $$robo$init then fills __robo_data__ before
     * siteConstructor runs the linked body that stores the window.
     */
    public ListPopupWindowClosure(ListPopupWindow window, View view) {
        super(view);
        $$robo$init();
        siteConstructor(this, window, view);
    }


    /**
     * Returns the window through the cached getPopup call site instead of reading popupWindow
     * directly, so the returned window comes from whatever target that site holds.
     */
    @Override
    public ListPopupWindow getPopup() {
        return siteGetPopup(this);
    }


    /**
     * Never builds: super(null) throws NullPointerException, as ForwardingListener reads the view.
     */
    public ListPopupWindowClosure() {
        super(null);
        $$robo$init();
    }


    /**
     * The null check keeps the first data object on a repeated call. If siteInit returns null, the
     * field stays null, and the next call invokes the already linked site again.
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
    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }


    // Links the constructor call site on first use and caches it in its cell.
    private static void siteConstructor(ListPopupWindowClosure instance, ListPopupWindow window, View view) {
        final AtomicReferenceArray<Linkage> linkageCells = Linkage.cells;
        // Cell 0 holds the constructor CallSite. The site, handle and bootstrap methods in this
        // class use cells 0 to 6, which matches the length of 7 given to Linkage.cells.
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
                // The arguments passed to bootstrap are the lookup, the call name, the site type
                // and the target handle. Linkage.site compares the third, (ListPopupWindowClosure,
                // ListPopupWindow, View)void, against the returned target's type.
                linkageData = Linkage.site(linkageBootstrap, linkageLookup, "__constructor__", linkageType, linkageHandle);
            } catch (LinkageError linkageBootstrapError) {
                linkageError = linkageBootstrapError;
            }
            // If another thread stored a Linkage first, keep returns that one and this thread's
            // result is dropped.
            linkage = Linkage.keep(linkageKey, linkageData, linkageError);
        }
        try {
            // get throws a cached LinkageError here, inside the try, so it leaves unchanged
            // through Linkage.pass.
            final CallSite linkageTargetSite = (CallSite) linkage.get();
            final MethodHandle linkageTarget = linkageTargetSite.getTarget();
            // invokeExact needs the call's exact static type. Receiver, window and view with no
            // result match (ListPopupWindowClosure, ListPopupWindow, View)void; adding a cast or
            // using a result would throw WrongMethodTypeException.
            linkageTarget.invokeExact(instance, window, view);
        } catch (Throwable linkageThrowable) {
            // pass rethrows the throwable as it is, checked or not. Its RuntimeException return
            // type is what lets this line be written as a throw.
            throw Linkage.pass(linkageThrowable);
        }
    }


    /**
     * Looks up InvokeDynamicSupport.bootstrap once and caches either the handle or the mapped
     * error in cell 1. Both call sites that carry a target handle share this cell.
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
     * Signature the bootstrap method must have: lookup, call name, call type and target handle,
     * returning a CallSite. findStatic fails if the real method differs.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] linkageParameters = new Class<?> []{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, linkageParameters);
    }


    /**
     * Site type with the receiver first. It must equal the type of the handle from
     * constructorHandle, which findSpecial forms by putting the receiver in front of
     * robolectricConstructorType.
     */
    private static MethodType constructorType() {
        final Class<?>[] linkageParameters = new Class<?> []{ListPopupWindowClosure.class, ListPopupWindow.class, View.class};
        return MethodType.methodType(void.class, linkageParameters);
    }


    /**
     * Resolves the private constructor body with findSpecial, using this class as both owner and
     * special caller, and caches the handle or error in cell 2.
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
                final Class<?> linkageOwner = ListPopupWindowClosure.class;
                linkageData = linkageLookup.findSpecial(linkageOwner, "$$robo$$android_widget_ListPopupWindow_1$__constructor__", linkageType, linkageOwner);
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
     * Type of the target body without its receiver: (ListPopupWindow, View)void.
     */
    private static MethodType robolectricConstructorType() {
        final Class<?>[] linkageParameters = new Class<?> []{ListPopupWindow.class, View.class};
        return MethodType.methodType(void.class, linkageParameters);
    }


    /**
     * Follows the same link-and-cache steps as siteConstructor, using cell 3 for getPopup, and
     * returns the target's result to the caller.
     */
    private static ListPopupWindow siteGetPopup(ListPopupWindowClosure instance) {
        final AtomicReferenceArray<Linkage> linkageCells = Linkage.cells;
        final int linkageKey = 3;
        Linkage linkage = linkageCells.get(linkageKey);
        if(linkage == null) {
            Object linkageData = null;
            LinkageError linkageError = null;
            try {
                final MethodHandle linkageBootstrap = bootstrapHandle();
                final Lookup linkageLookup = MethodHandles.lookup();
                final MethodType linkageType = getPopupSiteType();
                final MethodHandle linkageHandle = getPopupHandle();
                linkageData = Linkage.site(linkageBootstrap, linkageLookup, "getPopup", linkageType, linkageHandle);
            } catch (LinkageError linkageBootstrapError) {
                linkageError = linkageBootstrapError;
            }
            linkage = Linkage.keep(linkageKey, linkageData, linkageError);
        }
        final ListPopupWindow linkageResult;
        try {
            final CallSite linkageTargetSite = (CallSite) linkage.get();
            final MethodHandle linkageTarget = linkageTargetSite.getTarget();
            // The cast gives the call the return type ListPopupWindow, so invokeExact matches the
            // site type (ListPopupWindowClosure)ListPopupWindow.
            linkageResult = (ListPopupWindow) linkageTarget.invokeExact(instance);
        } catch (Throwable linkageThrowable) {
            throw Linkage.pass(linkageThrowable);
        }
        return linkageResult;
    }


    /**
     * Site type for getPopup: the receiver goes in and the window comes out. It equals the type of
     * the findSpecial handle from getPopupHandle.
     */
    private static MethodType getPopupSiteType() {
        final Class<?>[] linkageParameters = new Class<?> []{ListPopupWindowClosure.class};
        return MethodType.methodType(ListPopupWindow.class, linkageParameters);
    }


    /**
     * Resolves the private getPopup body by exact name and type, and caches the handle or error in
     * cell 4.
     */
    private static MethodHandle getPopupHandle() {
        final AtomicReferenceArray<Linkage> linkageCells = Linkage.cells;
        final int linkageKey = 4;
        Linkage linkage = linkageCells.get(linkageKey);
        if(linkage == null) {
            Object linkageData = null;
            LinkageError linkageError = null;
            try {
                final Lookup linkageLookup = MethodHandles.lookup();
                final MethodType linkageType = getPopupType();
                final Class<?> linkageOwner = ListPopupWindowClosure.class;
                linkageData = linkageLookup.findSpecial(linkageOwner, "$$robo$$android_widget_ListPopupWindow_1$getPopup", linkageType, linkageOwner);
            } catch (ReflectiveOperationException linkageBootstrapError) {
                linkageError = Linkage.failure(linkageBootstrapError);
            } catch (LinkageError linkageBootstrapError) {
                linkageError = linkageBootstrapError;
            }
            linkage = Linkage.keep(linkageKey, linkageData, linkageError);
        }
        return (MethodHandle) linkage.get();
    }


    private static MethodType getPopupType() {
        final Class<?>[] linkageParameters = new Class<?> []{};
        return MethodType.methodType(ListPopupWindow.class, linkageParameters);
    }


    // Links the shadow-data initializer through bootstrapInit, which takes no target handle.
    private static Object siteInit(ListPopupWindowClosure instance) {
        final AtomicReferenceArray<Linkage> linkageCells = Linkage.cells;
        // Cell 5 holds the initializer CallSite. Only lookup, name and type are passed here, so
        // the site type still sits at index 2, where Linkage.site checks it.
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
            // The result is typed Object to match (ListPopupWindowClosure)Object. A null from the
            // target is returned as it is and leaves __robo_data__ unset in $$robo$init.
            linkageResult = linkageTarget.invokeExact(instance);
        } catch (Throwable linkageThrowable) {
            throw Linkage.pass(linkageThrowable);
        }
        return linkageResult;
    }


    /**
     * Looks up InvokeDynamicSupport.bootstrapInit, whose three-parameter signature has no target
     * handle, and caches it in cell 6.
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


    /**
     * Initializer site type: the receiver goes in and an Object comes out.
     */
    private static MethodType initSiteType() {
        final Class<?>[] linkageParameters = new Class<?> []{ListPopupWindowClosure.class};
        return MethodType.methodType(Object.class, linkageParameters);
    }


    // Holds a linked value or the error from linking it, one per cell.
    private static final class Linkage
    {
        /**
         * Holds one cell per cached value, indexed 0 to 6. A cell changes from null to a Linkage
         * once and is not replaced afterward, because keep sets it only while it is null.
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
         * compareAndSet stores the new Linkage only if the cell is still null. Reading the cell
         * afterwards returns the stored Linkage whether or not this call stored it, so racing
         * threads end up using one result.
         */
        static Linkage keep(int cell, Object value, LinkageError cause) {
            cells.compareAndSet(cell, null, new Linkage(value, cause));
            return cells.get(cell);
        }


        /**
         * Throws the cached error when there is one, so a failed link is rethrown on every read;
         * otherwise returns the linked value.
         */
        Object get() {
            if(error != null) {
                throw error;
            }
            return value;
        }


        /**
         * Invokes the bootstrap with the arguments spread into its parameters. It accepts the
         * result only if it is a CallSite whose target type equals arguments[2], the expected site
         * type. For the constructor, the arguments are the lookup, "__constructor__", the site
         * type and the target handle.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                final Object value = bootstrap.invokeWithArguments(arguments);
                // A result that is not a CallSite becomes a ClassCastException, and a type
                // mismatch becomes a WrongMethodTypeException. The catch below wraps both in
                // BootstrapMethodError.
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
         * Converts a checked lookup failure into a LinkageError. A LinkageError cause is returned
         * directly. Otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to IllegalAccessError, NoSuchMethodError and NoSuchFieldError,
         * and any other kind maps to IncompatibleClassChangeError.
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
            // Chains the underlying cause if there is one, and otherwise the exception itself, so
            // the lookup failure stays visible in the stack trace.
            if(reflective.getCause() == null) {
                error.initCause(reflective);
            } else {
                error.initCause(reflective.getCause());
            }
            return error;
        }


        // Rethrows any throwable without declaring it.
        static <T extends Throwable>RuntimeException pass(Throwable cause)throws T{
            // The cast to T is unchecked and erased, so no cast happens at run time and the
            // throwable leaves unchanged.
            throw (T) cause;
        }

    }


}
