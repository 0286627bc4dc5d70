/*
 * Serves as the Parcelable.Creator for InputBindResult, routing its constructor, createFromParcel
 * and newArray through call sites that InvokeDynamicSupport.bootstrap builds on first use. The
 * real bodies are private methods reached through findSpecial handles, and bootstrap receives each
 * handle along with a name and a type. The nested Linkage class caches every call site, handle or
 * linking error in one nine-slot atomic array keyed by fixed slot numbers, which all instances
 * share. Construction runs $$robo$init first, which fills __robo_data__ from a separate
 * "initializing" call site. Only after that does it run the constructor call site.
 */
package com.android.internal.view;

import android.os.Parcel;
import android.os.Parcelable;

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
public class InputBindResultClosure
    implements Parcelable.Creator<InputBindResult>,
        ShadowedObject
{
    /**
     * Holds whatever the initializing call site returned for this instance, and $$robo$getData
     * hands it out unchanged.
     */
    public Object __robo_data__;
    
    private void __constructor__()
    {
        $$robo$$com_android_internal_view_InputBindResult_1$__constructor__();
    }
    
    public InputBindResultClosure()
    {
        // Runs before callConstructor so that __robo_data__ is already set when the constructor
        // call site's target is invoked.
        $$robo$init();
        callConstructor(this);
    }
    
    @Override
    public InputBindResult createFromParcel(Parcel source)
    {
        return callCreateFromParcel(this, source);
    }
    
    @Override
    public InputBindResult[] newArray(int size)
    {
        return callNewArray(this, size);
    }
    
    protected void $$robo$init()
    {
        // The null check keeps the first stored value if $$robo$init is called again on the same
        // instance.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = callInitializing(this);
        }
    }
    
    public Object $$robo$getData()
    {
        return this.__robo_data__;
    }
    
    private static void callConstructor(InputBindResultClosure instance)
    {
        try {
            // Slot 0 caches the constructor call site, so bootstrap runs at most once per slot
            // unless threads race to link it first.
            Linkage linked = Linkage.cells.get(0);
            if (linked == null) {
                try {
                    // The arguments reach bootstrap in order as lookup, name, type and
                    // implementation handle, and Linkage.site checks the returned target against
                    // the type at index 2.
                    linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "__constructor__", constructorType(),
                        constructorHandle()), null);
                } catch (LinkageError error) {
                    // A linking failure is stored in the slot in place of a call site, so
                    // linked.get() below rethrows it now and on every later call.
                    linked = Linkage.keep(0, null, error);
                }
            }
            ((CallSite)linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable error) {
            // Rethrows anything from linking or from the target unchanged, checked exceptions
            // included, without wrapping.
            throw Linkage.pass(error);
        }
    }
    
    private static MethodHandle bootstrapHandle()
    {
        // Slot 1 holds the bootstrap handle, which the three call-site slots 0, 3 and 5 share.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException reflective) {
                // Converts the reflective exception into a LinkageError so it can be cached and
                // thrown like the other linking errors.
                linked = Linkage.keep(1, null, Linkage.failure(reflective));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType bootstrapType()
    {
        // Describes bootstrap as (Lookup, String, MethodType, MethodHandle) returning CallSite,
        // and findStatic fails if the real signature differs.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,
            MethodType.class, MethodHandle.class);
    }
    
    private static MethodType constructorType()
    {
        return MethodType.methodType(void.class, InputBindResultClosure.class);
    }
    
    private static MethodHandle constructorHandle()
    {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as the special caller gives a non-virtual handle to
                // the private method that bootstrap receives as its implementation.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(
                    InputBindResultClosure.class, "$$robo$$com_android_internal_view_InputBindResult_1$__constructor__",
                    noArgsType(), InputBindResultClosure.class), null);
            } catch (ReflectiveOperationException reflective) {
                linked = Linkage.keep(2, null, Linkage.failure(reflective));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType noArgsType()
    {
        return MethodType.methodType(void.class);
    }
    
    private void $$robo$$com_android_internal_view_InputBindResult_1$__constructor__()
    {}
    
    private static InputBindResult callCreateFromParcel(InputBindResultClosure instance, Parcel source)
    {
        try {
            // Slot 3 caches the createFromParcel call site, and slot 4 holds the handle passed to
            // bootstrap when building it.
            Linkage linked = Linkage.cells.get(3);
            if (linked == null) {
                try {
                    linked = Linkage.keep(3, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(),
                        createFromParcelHandle()), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(3, null, error);
                }
            }
            // The cast fixes the symbolic return type of invokeExact to InputBindResult; without
            // it the call would be typed as returning Object and would not match the target.
            return (InputBindResult)
                ((CallSite)linked.get()).getTarget().invokeExact(instance, source);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }
    
    private static MethodType createFromParcelSiteType()
    {
        return MethodType.methodType(InputBindResult.class, InputBindResultClosure.class,
            Parcel.class);
    }
    
    private static MethodHandle createFromParcelHandle()
    {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(
                    InputBindResultClosure.class, "$$robo$$com_android_internal_view_InputBindResult_1$createFromParcel",
                    createFromParcelType(), InputBindResultClosure.class), null);
            } catch (ReflectiveOperationException reflective) {
                linked = Linkage.keep(4, null, Linkage.failure(reflective));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType createFromParcelType()
    {
        return MethodType.methodType(InputBindResult.class, Parcel.class);
    }
    
    private final InputBindResult $$robo$$com_android_internal_view_InputBindResult_1$createFromParcel(
        Parcel source)
    {
        // Builds the result from the parcel through InputBindResult's Parcel constructor, so the
        // parcel's read position depends on what that constructor consumes.
        return new InputBindResult(source);
    }
    
    private static InputBindResult[] callNewArray(InputBindResultClosure instance, int size)
    {
        try {
            // Slot 5 caches the newArray call site, and slot 6 holds its implementation handle.
            Linkage linked = Linkage.cells.get(5);
            if (linked == null) {
                try {
                    linked = Linkage.keep(5, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "newArray", newArraySiteType(),
                        newArrayHandle()), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(5, null, error);
                }
            }
            // The size stays an int in the invokeExact signature so that it matches
            // (InputBindResultClosure, int)InputBindResult[] exactly.
            return (InputBindResult[]) ((CallSite) linked.get()).getTarget().invokeExact(
                instance, size);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }
    
    private static MethodType newArraySiteType()
    {
        return MethodType.methodType(InputBindResult[].class, InputBindResultClosure.class, int.class);
    }
    
    private static MethodHandle newArrayHandle()
    {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(
                    InputBindResultClosure.class, "$$robo$$com_android_internal_view_InputBindResult_1$newArray",
                    newArrayType(), InputBindResultClosure.class), null);
            } catch (ReflectiveOperationException reflective) {
                linked = Linkage.keep(6, null, Linkage.failure(reflective));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType newArrayType()
    {
        return MethodType.methodType(InputBindResult[].class, int.class);
    }
    
    private final InputBindResult[] $$robo$$com_android_internal_view_InputBindResult_1$newArray(int size)
    {
        // A negative size raises NegativeArraySizeException here, which passes back out through
        // Linkage.pass unchanged.
        return new InputBindResult[size];
    }
    
    private static Object callInitializing(InputBindResultClosure instance)
    {
        try {
            // Slot 7 caches the initializing call site, and slot 8 holds the bootstrapInit handle
            // used to build it.
            Linkage linked = Linkage.cells.get(7);
            if (linked == null) {
                try {
                    // Only three arguments are passed here with no implementation handle, matching
                    // bootstrapInitType, and index 2 is still the type that Linkage.site checks.
                    linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(),
                        MethodHandles.lookup(), "initializing", initializingType()), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(7, null, error);
                }
            }
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }
    
    private static MethodHandle bootstrapInitHandle()
    {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException reflective) {
                linked = Linkage.keep(8, null, Linkage.failure(reflective));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType bootstrapInitType()
    {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,
            MethodType.class);
    }
    
    private static MethodType initializingType()
    {
        return MethodType.methodType(Object.class, InputBindResultClosure.class);
    }
    
    /**
     * Caches each linked call site or method handle, or the error from linking it, by slot.
     */
    private static final class Linkage
    {
        /**
         * Slots 0 to 8 are each written at most once, because keep only stores into an empty slot.
         */
        static final AtomicReferenceArray<Linkage> cells =
             new AtomicReferenceArray<>(9 );
        
        /**
         * Holds the linked call site or method handle; every keep call in this class passes either
         * this or error.
         */
        final Object value;
        
        /**
         * Non-null only when linking failed, and get then throws it in place of returning value.
         */
        final LinkageError error;
        
        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(int slot, Object value, LinkageError error)
        {
            // compareAndSet succeeds only on an empty slot, so a thread that loses a race drops
            // its own result and returns the winner's. Every caller therefore sees the first
            // stored outcome, including a stored error.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }
        
        Object get()
        {
            if (this.error != null) {
                // Rethrows the same cached error object on each call, so a failed link is never
                // retried.
                throw this.error;
            }
            return this.value;
        }
        
        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try {
                // bootstrap.invokeWithArguments spreads the array into bootstrap's parameters, for
                // example lookup, name, type and handle for the four-parameter bootstrap.
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType the caller expects, so a call site whose target
                // has any other type is rejected here before being cached.
                if (!((CallSite)(result)).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error err) {
                throw err;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }
        
        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(
                    bootstrap.invokeWithArguments(arguments));
            } catch (Error err) {
                throw err;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }
        
        static LinkageError failure(ReflectiveOperationException cause)
        {
            // A LinkageError that is already the cause is returned directly in place of being
            // wrapped again.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            // IncompatibleClassChangeError is the default, and each matching check below overrides
            // it. For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError
            // whose cause is that exception.
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // Chains the underlying cause when there is one, and otherwise the reflective
            // exception itself, so the original stack trace is kept.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }
        
        static <T extends Throwable> RuntimeException pass(Throwable thrown)
            throws T
        {
            // The unchecked cast to T lets a checked exception escape without a throws clause, so
            // the method never returns. Its RuntimeException return type lets callers write "throw
            // Linkage.pass(error)" so the compiler treats the path as ended.
            throw (T)thrown;
        }
    }

}
