/*
 * Lets a caller throw any Exception, checked or not, without declaring it, by casting it to a type
 * parameter whose erasure is Exception. Each public or private entry point forwards to a call site
 * that Robolectric's InvokeDynamicSupport bootstrap methods return for a handle to the matching
 * $$robo$$ body. Call sites and handles are built lazily, and each is cached, failure included, in
 * its own slot of Linkage.cells. The constructor first fills __robo_data__ through the init call
 * site and only then runs the constructor body through its own call site.
 */
package android.hardware.camera2.utils;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class UncheckedThrow implements ShadowedObject{
/**
 * Holds the object returned by the init call site; it stays null until $$robo$init runs and is
 * exposed through $$robo$getData.
 */
public Object __robo_data__;
private void $$robo$$android_hardware_camera2_utils_UncheckedThrow$__constructor__(){
   }
private static final void $$robo$$android_hardware_camera2_utils_UncheckedThrow$throwAnyException(Exception exception){
       throwAnyImpl(exception);
   }
private static final <T extends Exception> void $$robo$$android_hardware_camera2_utils_UncheckedThrow$throwAnyImpl(Exception exception)
            throws T {

        // T erases to its bound Exception, so the cast can never fail at run time, while a caller
        // that infers T as an unchecked type is not forced to catch or declare the checked
        // exception.
        throw (T) exception;
    }
private void __constructor__(){
$$robo$$android_hardware_camera2_utils_UncheckedThrow$__constructor__();
}

    protected void $$robo$init() {
        // The null check makes the init call site run at most once per instance, so a later call
        // keeps the existing data.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    public UncheckedThrow() {
        // Init has to run before the constructor body so that __robo_data__ is already set when
        // that body's call site is invoked.
        $$robo$init();
    invokeConstructor(this);
    }
    private static void invokeConstructor(UncheckedThrow instance) {
        Linkage o = Linkage.cells.get(0);
        if (o == null) {
            try {
                // Arguments are evaluated left to right, so slot 1 is filled before slot 2; a
                // LinkageError cached in either slot is rethrown from get() and then cached in
                // slot 0 as well.
                o = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError linkageError) {
                o = Linkage.keep(0, null, linkageError);
            }
        }
        // The target type was checked in Linkage.site to equal (UncheckedThrow)void, which is what
        // lets invokeExact with exactly this argument shape succeed.
        try {
            ((CallSite) o.get()).getTarget().invokeExact(instance);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    private static MethodHandle bootstrapHandle() {
        Linkage o = Linkage.cells.get(1);
        if (o == null) {
            try {
                o = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                o = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                o = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) o.get();
    }
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class);
    }
    private static MethodType constructorType() {
        return MethodType.methodType(void.class, UncheckedThrow.class);
    }
    private static MethodHandle constructorHandle() {
        Linkage o = Linkage.cells.get(2);
        if (o == null) {
            try {
                // findSpecial with UncheckedThrow as the special caller binds the private body
                // directly without virtual dispatch, and the receiver is prepended, which gives
                // type (UncheckedThrow)void to match constructorType.
                o = Linkage.keep(2, MethodHandles.lookup().findSpecial(UncheckedThrow.class, "$$robo$$android_hardware_camera2_utils_UncheckedThrow$__constructor__", MethodType.methodType(void.class), UncheckedThrow.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                o = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                o = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle) o.get();
    }
    public static void throwAnyException(java.lang.Exception exception) {
        // Anything thrown by the target, checked exceptions included, leaves this method unchanged
        // through Linkage.pass.
        invokeThrowAnyException(exception);
    }
    private static void invokeThrowAnyException(java.lang.Exception exception) {
        Linkage o = Linkage.cells.get(3);
        if (o == null) {
            try {
                // bootstrapStatic is used rather than bootstrap because the target takes no
                // receiver; its handle is cached in slot 4 and shared with the throwAnyImpl site
                // in slot 6.
                o = Linkage.keep(3, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "throwAnyException", exceptionVoidType(), throwAnyExceptionHandle()), null);
            } catch (LinkageError linkageError) {
                o = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            ((CallSite) o.get()).getTarget().invokeExact(exception);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    private static MethodHandle bootstrapStaticHandle() {
        Linkage o = Linkage.cells.get(4);
        if (o == null) {
            try {
                o = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapStatic", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                o = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                o = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle) o.get();
    }
    private static MethodType exceptionVoidType() {
        return MethodType.methodType(void.class, java.lang.Exception.class);
    }
    private static MethodHandle throwAnyExceptionHandle() {
        Linkage o = Linkage.cells.get(5);
        if (o == null) {
            try {
                o = Linkage.keep(5, MethodHandles.lookup().findStatic(UncheckedThrow.class, "$$robo$$android_hardware_camera2_utils_UncheckedThrow$throwAnyException", exceptionVoidType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                o = Linkage.keep(5, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                o = Linkage.keep(5, null, linkageError);
            }
        }
        return (MethodHandle) o.get();
    }
    private static <T extends java.lang.Exception> void throwAnyImpl(java.lang.Exception exception) throws T {
        // Throws the given exception through call site 6; callers such as the throwAnyException
        // body rely on this never returning normally.
        invokeThrowAnyImpl(exception);
    }
    private static void invokeThrowAnyImpl(java.lang.Exception exception) {
        Linkage o = Linkage.cells.get(6);
        if (o == null) {
            try {
                o = Linkage.keep(6, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "throwAnyImpl", exceptionVoidType(), throwAnyImplHandle()), null);
            } catch (LinkageError linkageError) {
                o = Linkage.keep(6, null, linkageError);
            }
        }
        try {
            ((CallSite) o.get()).getTarget().invokeExact(exception);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    private static MethodHandle throwAnyImplHandle() {
        Linkage o = Linkage.cells.get(7);
        if (o == null) {
            try {
                o = Linkage.keep(7, MethodHandles.lookup().findStatic(UncheckedThrow.class, "$$robo$$android_hardware_camera2_utils_UncheckedThrow$throwAnyImpl", exceptionVoidType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                o = Linkage.keep(7, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                o = Linkage.keep(7, null, linkageError);
            }
        }
        return (MethodHandle) o.get();
    }
    private static Object invokeInit(UncheckedThrow instance) {
        Linkage o = Linkage.cells.get(8);
        if (o == null) {
            try {
                // This site takes no target handle, so only three bootstrap arguments are passed,
                // matching initBootstrapType.
                o = Linkage.keep(8, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError linkageError) {
                o = Linkage.keep(8, null, linkageError);
            }
        }
        try {
            return (Object) ((CallSite) o.get()).getTarget().invokeExact(instance);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    private static MethodHandle initBootstrapHandle() {
        Linkage o = Linkage.cells.get(9);
        if (o == null) {
            try {
                o = Linkage.keep(9, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                o = Linkage.keep(9, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                o = Linkage.keep(9, null, linkageError);
            }
        }
        return (MethodHandle) o.get();
    }
    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    private static MethodType initType() {
        return MethodType.methodType(Object.class, UncheckedThrow.class);
    }
    /**
     * Holds either a resolved value or the LinkageError from trying to resolve it, so a failed
     * lookup is rethrown on each use instead of being retried.
     */
    private static final class Linkage {
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * The ten slots are: 0 constructor site, 1 bootstrap, 2 constructor body, 3
         * throwAnyException site, 4 bootstrapStatic, 5 its body, 6 throwAnyImpl site, 7 its body,
         * 8 init site, 9 bootstrapInit.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        static Linkage keep(int i, Object value, LinkageError error) {
            // compareAndSet lets only the first writer win, so threads racing to fill slot i all
            // get back the same stored Linkage, even if they each built their own.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object o = bootstrap.invokeWithArguments(args);
                if (!(o instanceof CallSite))
                    throw new ClassCastException();
                // args[2] is the MethodType that the caller passes after the lookup and the name;
                // checking it here means a bootstrap returning a target of the wrong shape fails
                // at link time rather than at invokeExact.
                if (!((CallSite) o).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return o;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Rejects a bootstrap that does not take a Lookup first and at least two
                // parameters, before invoking it.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object o = bootstrap.invokeWithArguments(args);
                Class<?> type = (Class<?>) args[2];
                MethodHandle filter = MethodHandles.identity(type);
                // Invoking an identity handle for args[2] as a Class converts the bootstrap result
                // to that type, for example unboxing an Integer when args[2] is int.
                return filter.invoke(o);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError cause is returned as it is; otherwise a NoSuchMethodException, for
            // example, becomes a NoSuchMethodError with the same message, and any other kind falls
            // back to IncompatibleClassChangeError.
            if (reflectiveOperationException.getCause() instanceof LinkageError)
                return (LinkageError) reflectiveOperationException.getCause();
            LinkageError error = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException)
                error = new IllegalAccessError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof NoSuchMethodException)
                error = new NoSuchMethodError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof NoSuchFieldException)
                error = new NoSuchFieldError(reflectiveOperationException.getMessage());
            // The cause is the reflective exception's own cause when it has one, and otherwise the
            // exception itself.
            error.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return error;
        }
        /**
         * The declared RuntimeException return lets callers write throw Linkage.pass(t) to satisfy
         * flow analysis, while the unchecked cast rethrows t unchanged, so the method never
         * returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
