/*
 * Opens a Spinner's private mPopup once touch forwarding starts, showing it with the spinner's
 * text direction and alignment unless it is already showing. Each public constructor and override
 * does no work itself. It calls a static ...Site helper that lazily links a call site through
 * Robolectric's InvokeDynamicSupport bootstrap, passes it a handle to the matching private
 * $$robo$$ method, and then invokes the site's target exactly. Linked sites and handles, or the
 * linkage error met while resolving them, are cached per class in Linkage.cells, and only the
 * first result stored for a cell is kept. A separate initialization site fills __robo_data__
 * before the constructor body site runs.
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
import org.robolectric.util.ReflectionHelpers;

@SuppressWarnings({"UnusedDeclaration"})
public class SpinnerClosure extends ListPopupWindow.ForwardingListener implements ShadowedObject {
    // Per-instance data produced by the initialization call site; $$robo$init fills it only while
    // it is still null, and $$robo$getData hands it out.
    public java.lang.Object __robo_data__;
    // Both fields stay null after the no-argument constructor, which never reaches the constructor
    // site; only the three-argument constructor fills them, through that site.
    ListPopupWindow popup;
    Spinner spinner;

    // Constructor body reached through the constructor call site; the view argument goes only to
    // the superclass constructor and is not kept here.
    private void $$robo$$android_widget_Spinner_1$__constructor__(Spinner spinner, View view, ListPopupWindow popup) {
        this.spinner = spinner;
        this.popup = popup;
    }

    // Body behind getPopup; returns the popup the constructor site stored, so null for an instance
    // built with no arguments.
    private final ListPopupWindow $$robo$$android_widget_Spinner_1$getPopup() {
        return popup;
    }

    // Body behind onForwardingStarted. It reads the spinner's private mPopup field reflectively,
    // once to ask isShowing and once to call show with the spinner's current text direction and
    // alignment as int arguments, and returns true whether or not it had to show the popup.
    private final boolean $$robo$$android_widget_Spinner_1$onForwardingStarted() {
        if (!(ReflectionHelpers.<Boolean>callInstanceMethod(ReflectionHelpers.getField(spinner, "mPopup"), "isShowing"))) {
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(spinner, "mPopup"), "show", ReflectionHelpers.ClassParameter.from(int.class, spinner.getTextDirection()), ReflectionHelpers.ClassParameter.from(int.class, spinner.getTextAlignment()));
        }
        return true;
    }

    private void __constructor__(Spinner spinner, View view, ListPopupWindow popup) {
        $$robo$$android_widget_Spinner_1$__constructor__(spinner, view, popup);
    }

    // Runs the superclass constructor with the view, fills __robo_data__, and only then links and
    // runs the constructor body, so spinner and popup are set after the data slot exists.
    public SpinnerClosure(Spinner spinner, View view, ListPopupWindow popup) {
        super(view);
        $$robo$init();
        constructorSite(this, spinner, view, popup);
    }

    // Dispatches through the call site in cell 3; the first call links it and later calls reuse
    // it.
    @Override
    public ListPopupWindow getPopup() {
        return getPopupSite(this);
    }

    @Override
    public boolean onForwardingStarted() {
        return onForwardingStartedSite(this);
    }

    // Passes a null view to the superclass and skips the constructor site; only the data slot is
    // initialized.
    public SpinnerClosure() {
        super(null);
        $$robo$init();
    }

    // The null check makes repeated calls harmless: only the first call stores a value, and later
    // calls keep the existing data.
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    @Override
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    // Cell 0 holds the constructor call site. On first use it bootstraps with the name
    // __constructor__, the site type (SpinnerClosure, Spinner, View, ListPopupWindow)void and the
    // handle from constructorHandle. A LinkageError from linking, including one cached by
    // bootstrapHandle, is stored so that every later call throws it again.
    private static void constructorSite(SpinnerClosure closure, Spinner spinner, View view, ListPopupWindow popup) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(),
                        constructorHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // Any throwable from the target, checked or not, is rethrown unchanged through pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(closure, spinner, view, popup);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Cell 1 caches the static InvokeDynamicSupport.bootstrap handle that all three body sites
    // share; a failed lookup is turned into a LinkageError and cached in its place.
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Describes the bootstrap shape (Lookup, String, MethodType, MethodHandle)CallSite; findStatic
    // fails if the target method's signature differs from it.
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {SpinnerClosure.class, Spinner.class, View.class, ListPopupWindow.class};
        return MethodType.methodType(void.class, parameters);
    }

    // Cell 2 caches a findSpecial handle to the private constructor body. Using SpinnerClosure as
    // the special caller binds that exact method without virtual dispatch and prepends the
    // receiver, so the handle's type is (SpinnerClosure, Spinner, View, ListPopupWindow)void, the
    // same as constructorSiteType.
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(SpinnerClosure.class, "$$robo$$android_widget_Spinner_1$__constructor__",
                        constructorType(), SpinnerClosure.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {Spinner.class, View.class, ListPopupWindow.class};
        return MethodType.methodType(void.class, parameters);
    }

    // Cells 3 and 4 do for getPopup what cells 0 and 2 do for the constructor; the site type
    // (SpinnerClosure)ListPopupWindow is why invokeExact needs the ListPopupWindow cast on its
    // result.
    private static ListPopupWindow getPopupSite(SpinnerClosure closure) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getPopup", getPopupSiteType(),
                        getPopupHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (ListPopupWindow) ((CallSite) linked.get()).getTarget().invokeExact(closure);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType getPopupSiteType() {
        Class<?>[] parameters = {SpinnerClosure.class};
        return MethodType.methodType(ListPopupWindow.class, parameters);
    }

    private static MethodHandle getPopupHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(SpinnerClosure.class, "$$robo$$android_widget_Spinner_1$getPopup", getPopupType(),
                        SpinnerClosure.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType getPopupType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(ListPopupWindow.class, parameters);
    }

    // Cells 5 and 6 serve onForwardingStarted; the (boolean) cast makes the call's type match the
    // site type (SpinnerClosure)boolean exactly, as invokeExact demands.
    private static boolean onForwardingStartedSite(SpinnerClosure closure) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onForwardingStarted",
                        onForwardingStartedSiteType(), onForwardingStartedHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(closure);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onForwardingStartedSiteType() {
        Class<?>[] parameters = {SpinnerClosure.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static MethodHandle onForwardingStartedHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(SpinnerClosure.class, "$$robo$$android_widget_Spinner_1$onForwardingStarted",
                        onForwardingStartedType(), SpinnerClosure.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onForwardingStartedType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(boolean.class, parameters);
    }

    // Cell 7 holds the initialization site, linked by bootstrapInit with only a lookup, the name
    // initializing and the type (SpinnerClosure)Object, and with no implementation handle.
    private static java.lang.Object initSite(SpinnerClosure closure) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(closure);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Cell 8 caches the bootstrapInit handle, whose shape takes three parameters instead of the
    // four that bootstrap takes.
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initSiteType() {
        Class<?>[] parameters = {SpinnerClosure.class};
        return MethodType.methodType(java.lang.Object.class, parameters);
    }

    // Holds each resolved call site or method handle, or the linkage error met while resolving it.
    private static final class Linkage {

        /**
         * Nine cells, indexed 0 to 8 by the helpers above; each starts null and is written at most
         * once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final java.lang.Object value;
        final LinkageError error;

        Linkage(java.lang.Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores a new entry only if the cell is still null, then returns whatever the cell holds.
         * When two threads link at once, both use the first entry stored and the other thread's
         * result is dropped.
         */
        static Linkage keep(int cell, java.lang.Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error, the same instance each time, instead of retrying the link.
         */
        java.lang.Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with arguments laid out as lookup, name, type and an optional
         * handle, so arguments[2] is the requested MethodType. The result must be a CallSite whose
         * target type equals that type; otherwise a ClassCastException or WrongMethodTypeException
         * is raised and wrapped. Errors pass through unchanged, and every other throwable becomes
         * a BootstrapMethodError.
         */
        static java.lang.Object site(MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                java.lang.Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static java.lang.Object constant(MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a failed lookup to a LinkageError. A LinkageError cause is returned as is;
         * otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException become
         * their Error counterparts, and any other kind becomes an IncompatibleClassChangeError.
         * For example, a NoSuchMethodException with no cause yields a NoSuchMethodError with the
         * same message whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws e as is. The unchecked generic cast lets a checked throwable leave methods that
         * declare none, and the RuntimeException return type only lets callers write throw
         * pass(...).
         */
        static <T extends Throwable> RuntimeException pass(java.lang.Throwable e) throws T {
            throw (T) e;
        }
    }
}
