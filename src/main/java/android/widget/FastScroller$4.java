/*
 * Exposes a View's left edge as an int property named by the constructor argument, routing the
 * constructor, setValue and get each to the target of a call site built by Robolectric's
 * InvokeDynamicSupport. Each site's bootstrap receives a handle to the matching private $$robo$$
 * method, which writes the value with View.setLeft or reads it back boxed from View.getLeft. Each
 * public constructor first hands the name to the IntProperty superclass, then fills __robo_data__
 * from the "initializing" site. Linkage keeps nine cells shared by every instance, each filled
 * once on first use with a site, a handle or the error from linking it.
 */
package android.widget;

import android.util.IntProperty;
import android.view.View;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class FastScroller$4 extends IntProperty<View> implements ShadowedObject
{

    /**
     * Per-instance data from the "initializing" call site, stored by $$robo$init and returned by
     * $$robo$getData.
     */
    public Object __robo_data__;

    /**
     * Constructor body; the name has already gone to the superclass, so the body does nothing with
     * it.
     */
    private void $$robo$$android_widget_FastScroller_4$__constructor__(String name) {
    }

    private final void $$robo$$android_widget_FastScroller_4$setValue(View object, int value) {
        // Moves the view's left edge to the given pixel position.
        object.setLeft(value);
    }

    private final Integer $$robo$$android_widget_FastScroller_4$get(View object) {
        // The int from getLeft is boxed to Integer, matching the Integer return type of get.
        return object.getLeft();
    }

    private void __constructor__(String name) {
        // Calls the constructor body directly, without going through the call site.
        $$robo$$android_widget_FastScroller_4$__constructor__(name);
    }

    public FastScroller$4(String name) {
        // Java requires super first, so the name reaches IntProperty before the data slot or the
        // constructor site exist.
        super(name);
        $$robo$init();
        invokeConstructor(this,name);
    }

    @Override
    public void setValue(View object, int value) {
        // The int value stays primitive here; setValueType declares int.class, so invokeExact
        // needs no boxing.
        invokeSetValue(this,object,value);
    }

    @Override
    public Integer get(View object) {
        // Reads go through the call site in cell 5, which returns Integer.
        return invokeGet(this,object);
    }

    public FastScroller$4() {
        // Fixes the property name to "left" and runs no constructor site.
        super("left");
        $$robo$init();
    }

    protected void $$robo$init() {
        // Once a non-null result is stored, later calls do nothing.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links cell 0 on first use, then invokes its target with exactly a FastScroller$4 and a
     * String, as constructorType declares.
     */
    private static void invokeConstructor(FastScroller$4 instance, String name) {
        Linkage linkage;
        linkage = Linkage.cells.get(0);
        // Two threads may both build a site here, but keep stores only the first, and both callers
        // use that stored entry.
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError linkageError) {
                // The error is cached, so each later construction rethrows it from linkage.get()
                // without relinking.
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, name);
        } catch (Throwable throwable) {
            // The target's exception reaches the caller unwrapped; the throw keyword only
            // satisfies the compiler.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Handle to InvokeDynamicSupport.bootstrap, cached in cell 1 and shared by the constructor,
     * setValue and get sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage;
        linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // Turns the reflective failure into a LinkageError, so a cell only ever stores
                // errors of that type.
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        final Class<?>[] parameters = {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
            MethodHandle.class,
        };
        // Lookup, name, call site type and implementation handle, in the order site passes them.
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        // The receiver is listed first because the site takes the instance as an explicit
        // argument.
        final Class<?>[] parameters = {
            FastScroller$4.class, String.class,
        };
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage;
        linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial prepends the receiver to constructorImplType, giving
                // (FastScroller$4, String)void, the same shape as constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(FastScroller$4.class, "$$robo$$android_widget_FastScroller_4$__constructor__", constructorImplType(), FastScroller$4.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorImplType() {
        final Class<?>[] parameters = {
            String.class,
        };
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Uses cell 3 for the setValue site and cell 4 for its implementation handle, in the same way
     * as invokeConstructor.
     */
    private static void invokeSetValue(FastScroller$4 instance, View object, int value) {
        Linkage linkage;
        linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setValue", setValueType(), setValueHandle()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, object, value);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType setValueType() {
        final Class<?>[] parameters = {
            FastScroller$4.class, View.class, int.class,
        };
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle setValueHandle() {
        Linkage linkage;
        linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                // The handle takes the receiver first, then the View and int, matching
                // setValueType.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(FastScroller$4.class, "$$robo$$android_widget_FastScroller_4$setValue", setValueImplType(), FastScroller$4.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType setValueImplType() {
        final Class<?>[] parameters = {
            View.class, int.class,
        };
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Uses cell 5 for the get site and cell 6 for its implementation handle.
     */
    private static Integer invokeGet(FastScroller$4 instance, View object) {
        Linkage linkage;
        linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                // Cell 5 holds the get call site; its type returns Integer, not int, matching
                // getSiteType.
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", getSiteType(), getHandle()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            // The (Integer) cast gives the call the exact return type declared by getSiteType,
            // which invokeExact requires.
            return (Integer) ((CallSite) linkage.get()).getTarget().invokeExact(instance, object);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType getSiteType() {
        final Class<?>[] parameters = {
            FastScroller$4.class, View.class,
        };
        // The return type is Integer rather than int, matching the boxed return of the get body.
        return MethodType.methodType(Integer.class, parameters);
    }

    private static MethodHandle getHandle() {
        Linkage linkage;
        linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                // The handle has type (FastScroller$4, View)Integer, the same as getSiteType.
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(FastScroller$4.class, "$$robo$$android_widget_FastScroller_4$get", getImplType(), FastScroller$4.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType getImplType() {
        final Class<?>[] parameters = {
            View.class,
        };
        // Integer, not int, so that this type together with the receiver lines up with
        // getSiteType.
        return MethodType.methodType(Integer.class, parameters);
    }

    private static Object invokeInitializing(FastScroller$4 instance) {
        Linkage linkage;
        linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                // Uses bootstrapInit without an implementation handle, so site gets three
                // arguments, and arguments[2] is still the requested type.
                linkage = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            // The (Object) cast matches initializingType's Object return exactly, as invokeExact
            // requires.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage;
        linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                // Cell 8 caches the bootstrapInit handle used only by the initializing site.
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(8, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(8, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * One parameter fewer than bootstrapType, because no implementation handle is passed.
     */
    private static MethodType initBootstrapType() {
        final Class<?>[] parameters = {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
        };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        final Class<?>[] parameters = {
            FastScroller$4.class,
        };
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle, or the error from linking it, in its own cell.
    private static final class Linkage {

        /**
         * One cell per index 0 to 8 as used above; null means not linked yet.
         */
        final static AtomicReferenceArray<Linkage> cells;

        /**
         * Each Linkage built here holds either a value with no error or a null value with an
         * error.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError linkageError) {
            // Only an empty cell accepts a new entry; a caller that loses the race gets the entry
            // already stored.
            cells.compareAndSet(index, null, new Linkage(value, linkageError));
            return cells.get(index);
        }

        Object get() {
            // A cached failure is thrown again on every use.
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[2] is the requested MethodType; the optional fourth argument is the
                // implementation handle.
                Object result = bootstrap.invokeWithArguments(arguments);
                // Both exceptions thrown in this block are caught below and wrapped in
                // BootstrapMethodError; for example, a target typed (FastScroller$4, View)int
                // requested as (FastScroller$4, View)Integer fails the equals check.
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                // Errors, including LinkageErrors from the bootstrap, pass through as they are.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap needs at least two parameters with a Lookup first, or a bare
                // BootstrapMethodError is raised.
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // arguments[2] is a Class here; its identity handle converts the bootstrap result
                // to that type, and a conversion failure becomes a BootstrapMethodError.
                return
                        MethodHandles.identity((Class<?>) arguments[2])
                                .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError cause is returned as it is, without wrapping.
            if (reflectiveOperationException.getCause() instanceof LinkageError)
                return (LinkageError) reflectiveOperationException.getCause();
            // IncompatibleClassChangeError is the default; for example IllegalAccessException "x"
            // becomes IllegalAccessError "x", and only one of the three checks can match.
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException)
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof NoSuchMethodException)
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof NoSuchFieldException)
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            // The cause is the underlying cause if present, otherwise the reflective exception
            // itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        // Rethrows any throwable unchanged, checked or not.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }

        static {
            // Nine cells, one for each index 0 through 8.
            cells = new AtomicReferenceArray<>(9);
        }

    }

}
