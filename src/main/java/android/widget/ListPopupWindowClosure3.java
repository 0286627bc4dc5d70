/*
 * Listens for item selection in a ListPopupWindow and, when a real item is chosen, clears the
 * hidden-selection flag on that popup's drop-down list. Each public constructor and listener
 * callback calls a static helper. That helper links a CallSite once through Robolectric's
 * InvokeDynamicSupport bootstrap methods and then invokes the site's target. For the constructor
 * and the two callbacks, the bootstrap is also given a handle to the matching private $$robo$$
 * body. The nested Linkage class keeps each linked site or handle in one slot of a nine-cell
 * static array, so linking happens once for the whole class and a failed link is rethrown on every
 * later call. The one-argument constructor sets the per-instance data before it runs the body.
 */
package android.widget;

import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ListPopupWindowClosure3 implements AdapterView.OnItemSelectedListener, ShadowedObject {
    /**
     * Per-instance value returned by the initializing call site; $$robo$init fills it once and
     * $$robo$getData hands it out.
     */
    public Object __robo_data__;
    /**
     * Popup whose list gets updated; only the one-argument constructor path assigns it, so it
     * stays null after the no-argument constructor.
     */
    ListPopupWindow outer;

    /**
     * Body of the one-argument constructor, reached through the call site that invokeConstructor
     * links, with the handle that constructorHandle finds.
     */
    private void $$robo$$android_widget_ListPopupWindow_3$__constructor__(ListPopupWindow listPopupWindow) {
        this.outer = listPopupWindow;
    }

    // Shows the list selection again once a real item is selected.
    private final void $$robo$$android_widget_ListPopupWindow_3$onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Receives the popup's private mDropDownList field, which the condition below reads by
        // reflection.
        ListView dropDownListView;
        // Position -1 is AdapterView.INVALID_POSITION, so that case leaves the list untouched, and
        // so does a popup with no list yet; for position 3 with a list present, the flag below is
        // cleared.
        if (position != -1 && (dropDownListView = org.robolectric.util.ReflectionHelpers.getField(this.outer, "mDropDownList")) != null) {
            // Writes false into the list's private mListSelectionHidden field by reflection.
            org.robolectric.util.ReflectionHelpers.setField(dropDownListView, "mListSelectionHidden", false);
        }
    }

    /**
     * Empty body, so clearing the selection leaves the list flag as it was.
     */
    private final void $$robo$$android_widget_ListPopupWindow_3$onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Calls the $$robo$$ constructor body directly, without going through a call site.
     */
    private void __constructor__(ListPopupWindow listPopupWindow) {
        $$robo$$android_widget_ListPopupWindow_3$__constructor__(listPopupWindow);
    }

    /**
     * Runs $$robo$init first so __robo_data__ exists before the body runs, then dispatches the
     * body through the linked constructor call site instead of calling it directly.
     */
    public ListPopupWindowClosure3(ListPopupWindow listPopupWindow) {
        $$robo$init();
        invokeConstructor(this, listPopupWindow);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Dispatches through the call site in cell 3, so the target the bootstrap returned decides
        // what runs, not a direct call to the private body.
        invokeOnItemSelected(this, adapterView, view, position, id);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // Same dispatch pattern, through the site in cell 5.
        invokeOnNothingSelected(this, adapterView);
    }

    /**
     * Only initializes __robo_data__; no constructor body runs and outer is left null.
     */
    public ListPopupWindowClosure3() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check keeps the first value, so a second call does not replace the data.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * On first use, links cell 0 by passing the bootstrap this class's lookup, the name
     * __constructor__, the site type (ListPopupWindowClosure3, ListPopupWindow)void and a handle
     * to the private body. A LinkageError from linking is stored in the cell, so later calls
     * rethrow it instead of retrying.
     */
    private static void invokeConstructor(ListPopupWindowClosure3 target, ListPopupWindow listPopupWindow) {
        Linkage linkage = (Linkage) Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()), null);
            }
            catch (LinkageError thrown) {
                linkage = Linkage.keep(0, null, thrown);
            }
        }
        // invokeExact requires the call's static argument and return types to match the site type
        // exactly, which these two arguments and the void result do; anything thrown, checked or
        // not, leaves unchanged through Linkage.pass.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(target, listPopupWindow);
        }
        catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap once and caches it in cell 1; the constructor and
     * both callback sites share it, while the initializing site uses a different bootstrap.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = (Linkage) Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException x) {
                // A reflective lookup failure becomes the matching LinkageError
                // (NoSuchMethodException becomes NoSuchMethodError, for example) and is stored
                // like any other link error.
                linkage = Linkage.keep(1, null, Linkage.failure(x));
            }
            catch (LinkageError thrown) {
                linkage = Linkage.keep(1, null, thrown);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Shape of the bootstrap: a lookup, a name, a site type and a target handle go in, and a
     * CallSite comes out; findStatic fails unless the static method has exactly this type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The receiver comes first because a findSpecial handle takes the instance as its leading
     * argument; Linkage.site rejects the site unless its target has exactly this type.
     */
    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {ListPopupWindowClosure3.class, ListPopupWindow.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as the special caller binds to the private body without virtual
     * dispatch; the handle's type, receiver included, is (ListPopupWindowClosure3,
     * ListPopupWindow)void, and it is cached in cell 2.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = (Linkage) Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(ListPopupWindowClosure3.class, "$$robo$$android_widget_ListPopupWindow_3$__constructor__", constructorType(), ListPopupWindowClosure3.class), null);
            }
            catch (ReflectiveOperationException x) {
                linkage = Linkage.keep(2, null, Linkage.failure(x));
            }
            catch (LinkageError thrown) {
                linkage = Linkage.keep(2, null, thrown);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The type leaves out the receiver, as findSpecial expects; the lookup adds the receiver to
     * the handle's type.
     */
    private static MethodType constructorType() {
        Class<?>[] parameters = {ListPopupWindow.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Uses the same link-then-invoke steps as invokeConstructor, with cell 3 for the site and cell
     * 4 for the body handle; the raw AdapterView, int and long parameters give exactly the site
     * type that invokeExact needs.
     */
    private static void invokeOnItemSelected(ListPopupWindowClosure3 target, AdapterView adapterView, View view, int position, long id) {
        Linkage linkage = (Linkage) Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onItemSelected", onItemSelectedSiteType(), onItemSelectedHandle()), null);
            }
            catch (LinkageError thrown) {
                linkage = Linkage.keep(3, null, thrown);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(target, adapterView, view, position, id);
        }
        catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType onItemSelectedSiteType() {
        Class<?>[] parameters = {ListPopupWindowClosure3.class, AdapterView.class, View.class, int.class, long.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 4 holds the handle to the private onItemSelected body.
     */
    private static MethodHandle onItemSelectedHandle() {
        Linkage linkage = (Linkage) Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(ListPopupWindowClosure3.class, "$$robo$$android_widget_ListPopupWindow_3$onItemSelected", onItemSelectedType(), ListPopupWindowClosure3.class), null);
            }
            catch (ReflectiveOperationException x) {
                linkage = Linkage.keep(4, null, Linkage.failure(x));
            }
            catch (LinkageError thrown) {
                linkage = Linkage.keep(4, null, thrown);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType onItemSelectedType() {
        Class<?>[] parameters = {AdapterView.class, View.class, int.class, long.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Links cell 5 with the handle from cell 6 and the site type (ListPopupWindowClosure3,
     * AdapterView)void.
     */
    private static void invokeOnNothingSelected(ListPopupWindowClosure3 target, AdapterView adapterView) {
        Linkage linkage = (Linkage) Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onNothingSelected", onNothingSelectedSiteType(), onNothingSelectedHandle()), null);
            }
            catch (LinkageError thrown) {
                linkage = Linkage.keep(5, null, thrown);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(target, adapterView);
        }
        catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType onNothingSelectedSiteType() {
        Class<?>[] parameters = {ListPopupWindowClosure3.class, AdapterView.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle onNothingSelectedHandle() {
        Linkage linkage = (Linkage) Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(ListPopupWindowClosure3.class, "$$robo$$android_widget_ListPopupWindow_3$onNothingSelected", onNothingSelectedType(), ListPopupWindowClosure3.class), null);
            }
            catch (ReflectiveOperationException x) {
                linkage = Linkage.keep(6, null, Linkage.failure(x));
            }
            catch (LinkageError thrown) {
                linkage = Linkage.keep(6, null, thrown);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType onNothingSelectedType() {
        Class<?>[] parameters = {AdapterView.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Uses the separate bootstrapInit from cell 8, which takes no target handle, so the site is
     * built from lookup, name and type alone and kept in cell 7.
     */
    private static Object invokeInitializing(ListPopupWindowClosure3 target) {
        Linkage linkage = (Linkage) Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()), null);
            }
            catch (LinkageError thrown) {
                linkage = Linkage.keep(7, null, thrown);
            }
        }
        try {
            // The cast to Object gives the call the Object return type of the site, which
            // invokeExact requires.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(target);
        }
        catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Cached in cell 8 and handles failures the same way as bootstrapHandle.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = (Linkage) Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            }
            catch (ReflectiveOperationException x) {
                linkage = Linkage.keep(8, null, Linkage.failure(x));
            }
            catch (LinkageError thrown) {
                linkage = Linkage.keep(8, null, thrown);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() {
        // Has one parameter fewer than bootstrapType, matching an init site that passes no target
        // handle.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingSiteType() {
        Class<?>[] parameters = {ListPopupWindowClosure3.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and method handles, one cell per site; a failed link is kept and rethrown.
    private static final class Linkage {

        /**
         * Nine cells, indexed 0 to 8 by the helpers above; because the array is static, one set of
         * links serves every instance of the enclosing class.
         */
        static final AtomicReferenceArray cells = new AtomicReferenceArray(9);

        /**
         * The linked CallSite or MethodHandle; null when error is set.
         */
        final Object value;

        /**
         * The link failure to rethrow; null after a successful link.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only the first linkage for a cell; if two threads link at once,
            // the loser's result is dropped and both return the stored one, so every caller sees
            // the same site or error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return (Linkage) cells.get(cell);
        }

        Object get() {
            LinkageError linkageError = this.error;
            // Throws the stored error on every call, so a failed link is never retried.
            if (linkageError != null) {
                throw linkageError;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Runs the bootstrap on all the arguments; arguments[2] is the site type, so for
                // the constructor site the target must have the type (ListPopupWindowClosure3,
                // ListPopupWindow)void.
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // If the reflective exception wraps a LinkageError, that error is returned as it is;
            // otherwise the error kind follows the exception type, IncompatibleClassChangeError by
            // default, and its cause is the wrapped cause or else the exception itself.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            // The cast to T is erased, so the throwable is thrown as it is even when checked; the
            // RuntimeException return type lets callers write throw Linkage.pass(th).
            throw (T) th;
        }
    }
}
