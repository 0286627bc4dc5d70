/*
 * Shows a Spinner's private mPopup when a global layout pass is reported, unless it is already
 * showing, using the spinner's text direction and alignment. After that it removes itself from the
 * spinner's ViewTreeObserver. The constructor and onGlobalLayout delegate to static ...Site
 * helpers. These lazily link call sites through Robolectric's InvokeDynamicSupport bootstrap, pass
 * it a findSpecial handle to the matching private $$robo$$ method, and invoke the targets exactly.
 * Linked sites, handles and linkage errors live in this class's own seven-cell Linkage.cells, so a
 * failed link is rethrown on later calls rather than retried.
 */
package android.widget;

import android.view.ViewTreeObserver;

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
public class SpinnerClosure2 implements ViewTreeObserver.OnGlobalLayoutListener, ShadowedObject {
    // Per-instance data from the initialization site; filled only while still null and returned by
    // $$robo$getData.
    public java.lang.Object __robo_data__;
    // Set only through the constructor site, so it stays null after the no-argument constructor.
    Spinner spinner;

    // Constructor body reached through the call site in cell 0.
    private void $$robo$$android_widget_Spinner_2$__constructor__(Spinner spinner) {
        this.spinner = spinner;
    }

    // Body behind onGlobalLayout. After the show check it unregisters this listener from the
    // spinner's current ViewTreeObserver, so later layout passes reported there no longer reach
    // it; if getViewTreeObserver returns null, the listener stays registered.
    private final void $$robo$$android_widget_Spinner_2$onGlobalLayout() {
        if (!(ReflectionHelpers.<Boolean>callInstanceMethod(ReflectionHelpers.getField(spinner, "mPopup"), "isShowing"))) {
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(spinner, "mPopup"), "show", ReflectionHelpers.ClassParameter.from(int.class, spinner.getTextDirection()), ReflectionHelpers.ClassParameter.from(int.class, spinner.getTextAlignment()));
        }
        android.view.ViewTreeObserver vto = spinner.getViewTreeObserver();
        if (vto != null) {
            vto.removeOnGlobalLayoutListener(this);
        }
    }

    private void __constructor__(Spinner spinner) {
        $$robo$$android_widget_Spinner_2$__constructor__(spinner);
    }

    // Fills __robo_data__ first, then links and runs the constructor body, which stores the
    // spinner.
    public SpinnerClosure2(Spinner spinner) {
        $$robo$init();
        constructorSite(this, spinner);
    }

    @Override
    public void onGlobalLayout() {
        onGlobalLayoutSite(this);
    }

    // Skips the constructor site, so only the data slot is initialized.
    public SpinnerClosure2() {
        $$robo$init();
    }

    // The null check means only the first call stores data; later calls keep what is already
    // there.
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    // Cell 0 holds the constructor site, bootstrapped with the name __constructor__, the type
    // (SpinnerClosure2, Spinner)void and the handle from constructorHandle. A LinkageError from
    // linking is cached so that each later call rethrows it.
    private static void constructorSite(SpinnerClosure2 closure, Spinner spinner) {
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
        // Checked or unchecked, a throwable from the target is rethrown unchanged through pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(closure, spinner);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Cell 1 caches the static bootstrap handle shared by both body sites; a failed lookup is
    // converted by failure and cached instead.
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

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {SpinnerClosure2.class, Spinner.class};
        return MethodType.methodType(void.class, parameters);
    }

    // Cell 2 caches a findSpecial handle to the private constructor body. The prepended receiver
    // gives it the type (SpinnerClosure2, Spinner)void, matching constructorSiteType.
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(SpinnerClosure2.class, "$$robo$$android_widget_Spinner_2$__constructor__",
                        constructorType(), SpinnerClosure2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {Spinner.class};
        return MethodType.methodType(void.class, parameters);
    }

    // Cells 3 and 4 serve onGlobalLayout; its site type (SpinnerClosure2)void means invokeExact is
    // called with no result to cast.
    private static void onGlobalLayoutSite(SpinnerClosure2 closure) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onGlobalLayout", onGlobalLayoutSiteType(),
                        onGlobalLayoutHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(closure);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onGlobalLayoutSiteType() {
        Class<?>[] parameters = {SpinnerClosure2.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle onGlobalLayoutHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(SpinnerClosure2.class, "$$robo$$android_widget_Spinner_2$onGlobalLayout",
                        onGlobalLayoutType(), SpinnerClosure2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onGlobalLayoutType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    // Cell 5 holds the initialization site, linked by bootstrapInit from a lookup, the name
    // initializing and the type (SpinnerClosure2)Object, without any implementation handle.
    private static java.lang.Object initSite(SpinnerClosure2 closure) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(closure);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Cell 6 caches the three-parameter bootstrapInit handle.
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initSiteType() {
        Class<?>[] parameters = {SpinnerClosure2.class};
        return MethodType.methodType(java.lang.Object.class, parameters);
    }

    // Holds each resolved call site or method handle, or the linkage error met while resolving it.
    private static final class Linkage {

        /**
         * Seven cells, indexed 0 to 6 by the helpers above; each starts null and is written at
         * most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final java.lang.Object value;
        final LinkageError error;

        Linkage(java.lang.Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Writes only into a null cell, then returns the cell's content, so threads racing to link
         * all end up with the first entry stored.
         */
        static Linkage keep(int cell, java.lang.Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the same cached error instance on every call rather than relinking.
         */
        java.lang.Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Arguments run lookup, name, type and an optional handle, so arguments[2] is the
         * requested MethodType. A result that is not a CallSite, or whose target type differs from
         * that type, fails, and the failure is wrapped in a BootstrapMethodError. Errors pass
         * through unchanged.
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
         * Returns a LinkageError cause as is; otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, falling back to
         * IncompatibleClassChangeError. The cause is the original cause, or the exception itself
         * when there is none.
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
         * Throws e unchanged through an unchecked generic cast; the RuntimeException return type
         * only lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(java.lang.Throwable e) throws T {
            throw (T) e;
        }
    }
}
