/*
 * Exposes a Drawable's alpha as an IntProperty: setValue stores the int through setAlpha, and get
 * returns getAlpha boxed as an Integer. Each public constructor and method calls a static helper.
 * That helper links a CallSite once through Robolectric's InvokeDynamicSupport bootstrap and then
 * invokes the site's target. For the constructor and the two property methods, the bootstrap is
 * also given a handle to the matching private $$robo$$ body. The nested Linkage class caches these
 * sites and handles in a nine-cell static array shared by all instances and remembers any link
 * failure so that it is rethrown.
 */
package android.widget;

import android.graphics.drawable.Drawable;
import android.util.IntProperty;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * This Error Prone annotation's message tells tests to use the real object or a Robolectric shadow
 * rather than a mock.
 */
@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class ListPopupWindowDropDownListViewClosure extends IntProperty<Drawable> implements ShadowedObject {
    /**
     * Per-instance value returned by the initializing call site; it is set once and returned by
     * $$robo$getData.
     */
    public Object __robo_data__;

    /**
     * The body is empty because the name has already reached IntProperty through super(name).
     */
    private void $$robo$$android_widget_ListPopupWindow_DropDownListView_1$__constructor__(String name) {
    }

    private final void $$robo$$android_widget_ListPopupWindow_DropDownListView_1$setValue(Drawable drawable, int alpha) {
        // Passes the value on as it is, with no range check; a null drawable throws
        // NullPointerException.
        drawable.setAlpha(alpha);
    }

    private final Integer $$robo$$android_widget_ListPopupWindow_DropDownListView_1$get(Drawable drawable) {
        // Boxes the drawable's current alpha so that the result fits the Integer return type of
        // IntProperty.get.
        return Integer.valueOf(drawable.getAlpha());
    }

    private void __constructor__(String name) {
        $$robo$$android_widget_ListPopupWindow_DropDownListView_1$__constructor__(name);
    }

    public ListPopupWindowDropDownListViewClosure(String name) {
        // Java requires super(name) first, so the property name is set before $$robo$init and
        // before the linked constructor body runs.
        super(name);
        $$robo$init();
        invokeConstructor(this, name);
    }

    @Override
    public void setValue(Drawable drawable, int alpha) {
        // Dispatches through the call site in cell 3 instead of calling the private body directly.
        invokeSetValue(this, drawable, alpha);
    }

    @Override
    public Integer get(Drawable drawable) {
        // Dispatches through the call site in cell 5, which returns the boxed alpha.
        return invokeGet(this, drawable);
    }

    /**
     * Passes the property name itself; only initialization runs.
     */
    public ListPopupWindowDropDownListViewClosure() {
        // The fixed name "alpha" goes to IntProperty; the constructor call site in cell 0 is not
        // used on this path.
        super("alpha");
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check keeps the first value, so repeated calls do not replace the data.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * On first use, links cell 0 by passing the bootstrap this class's lookup, the name
     * __constructor__, the site type (ListPopupWindowDropDownListViewClosure, String)void and a
     * handle to the private body; a LinkageError is stored in the cell and rethrown on later
     * calls.
     */
    private static void invokeConstructor(ListPopupWindowDropDownListViewClosure target, String name) {
        Linkage linkage = (Linkage) Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()), null);
            }
            catch (LinkageError thrown) {
                linkage = Linkage.keep(0, null, thrown);
            }
        }
        // The static types here (this class, String, void) match the site type exactly, as
        // invokeExact requires; any throwable leaves unchanged through Linkage.pass.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(target, name);
        }
        catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Finds InvokeDynamicSupport.bootstrap once and caches it in cell 1 for the constructor,
     * setValue and get sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = (Linkage) Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException x) {
                // Turns the reflective failure into the matching LinkageError so that the cell
                // stores the same kind of error it would store for a link failure.
                linkage = Linkage.keep(1, null, Linkage.failure(x));
            }
            catch (LinkageError thrown) {
                linkage = Linkage.keep(1, null, thrown);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The receiver leads because a handle from findSpecial takes the instance first; Linkage.site
     * compares this type with the target's type.
     */
    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {ListPopupWindowDropDownListViewClosure.class, String.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as the caller binds to the private body without virtual
     * dispatch; the result, (ListPopupWindowDropDownListViewClosure, String)void, is kept in cell
     * 2.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = (Linkage) Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(ListPopupWindowDropDownListViewClosure.class, "$$robo$$android_widget_ListPopupWindow_DropDownListView_1$__constructor__", constructorType(), ListPopupWindowDropDownListViewClosure.class), null);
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

    private static MethodType constructorType() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Links cell 3 with the body handle from cell 4; the primitive int alpha keeps the call's type
     * at (ListPopupWindowDropDownListViewClosure, Drawable, int)void, as the site needs.
     */
    private static void invokeSetValue(ListPopupWindowDropDownListViewClosure target, Drawable drawable, int alpha) {
        Linkage linkage = (Linkage) Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setValue", setValueSiteType(), setValueHandle()), null);
            }
            catch (LinkageError thrown) {
                linkage = Linkage.keep(3, null, thrown);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(target, drawable, alpha);
        }
        catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType setValueSiteType() {
        Class<?>[] parameters = {ListPopupWindowDropDownListViewClosure.class, Drawable.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 4 holds the handle to the private setValue body, found with the receiver-free type from
     * setValueType.
     */
    private static MethodHandle setValueHandle() {
        Linkage linkage = (Linkage) Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(ListPopupWindowDropDownListViewClosure.class, "$$robo$$android_widget_ListPopupWindow_DropDownListView_1$setValue", setValueType(), ListPopupWindowDropDownListViewClosure.class), null);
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

    private static MethodType setValueType() {
        Class<?>[] parameters = {Drawable.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Links cell 5 with the body handle from cell 6, using the same steps as the other helpers.
     */
    private static Integer invokeGet(ListPopupWindowDropDownListViewClosure target, Drawable drawable) {
        Linkage linkage = (Linkage) Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", getSiteType(), getHandle()), null);
            }
            catch (LinkageError thrown) {
                linkage = Linkage.keep(5, null, thrown);
            }
        }
        try {
            // The cast to Integer gives the call the Integer return type of the site; casting to
            // Object or int would make invokeExact throw WrongMethodTypeException.
            return (Integer) ((CallSite) linkage.get()).getTarget().invokeExact(target, drawable);
        }
        catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType getSiteType() {
        Class<?>[] parameters = {ListPopupWindowDropDownListViewClosure.class, Drawable.class};
        // Returns Integer rather than int, matching the boxed result of the private get body.
        return MethodType.methodType(Integer.class, parameters);
    }

    /**
     * Cell 6 holds the handle to the private get body, of type
     * (ListPopupWindowDropDownListViewClosure, Drawable)Integer once the receiver is added.
     */
    private static MethodHandle getHandle() {
        Linkage linkage = (Linkage) Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(ListPopupWindowDropDownListViewClosure.class, "$$robo$$android_widget_ListPopupWindow_DropDownListView_1$get", getterType(), ListPopupWindowDropDownListViewClosure.class), null);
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

    private static MethodType getterType() {
        Class<?>[] parameters = {Drawable.class};
        return MethodType.methodType(Integer.class, parameters);
    }

    /**
     * Links cell 7 through bootstrapInit from cell 8, passing no target handle; the site returns
     * the object that $$robo$init stores.
     */
    private static Object invokeInitializing(ListPopupWindowDropDownListViewClosure target) {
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
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(target);
        }
        catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = (Linkage) Linkage.cells.get(8);
        if (linkage == null) {
            try {
                // Caches bootstrapInit in cell 8 and handles failures the same way as
                // bootstrapHandle.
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
        // Has one parameter fewer than bootstrapType because the init site has no target handle.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingSiteType() {
        Class<?>[] parameters = {ListPopupWindowDropDownListViewClosure.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and method handles, one cell per site; a failed link is kept and rethrown.
    private static final class Linkage {

        /**
         * Nine cells, indexed 0 to 8 by the helpers above; the array is static, so all instances
         * share one set of links.
         */
        static final AtomicReferenceArray cells = new AtomicReferenceArray(9);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first linkage stored for a cell survives; a racing thread's result is
            // dropped, and both threads return the stored entry.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return (Linkage) cells.get(cell);
        }

        Object get() {
            LinkageError linkageError = this.error;
            // The stored error is thrown on every later call, so a failed link is never retried.
            if (linkageError != null) {
                throw linkageError;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[2] is the site type, so the check below requires the bootstrap's
                // target to have exactly the type the caller will use with invokeExact.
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
            // A wrapped LinkageError is returned as it is; otherwise the error type follows the
            // exception (IllegalAccessException becomes IllegalAccessError, for example, with
            // IncompatibleClassChangeError as the fallback), and the cause is set to the wrapped
            // cause or the exception.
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
            // The erased cast lets checked exceptions escape unwrapped; the RuntimeException
            // return type lets callers end with throw.
            throw (T) th;
        }
    }
}
