/*
 * Provides null-tolerant equality, varargs hashing and an empty instance constructor, each reached
 * through a cached call site rather than run directly. equal and hashCode are static, so their
 * sites come from InvokeDynamicSupport.bootstrapStatic with findStatic handles whose types already
 * equal the site types, while the constructor uses bootstrap with a findSpecial handle that gains
 * the receiver as its first parameter. The nested Linkage keeps ten cells, indices 0 to 9, holding
 * linked sites, body handles or cached link errors; the first value stored in a cell is the one
 * every thread uses afterwards.
 */
package com.android.internal.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Objects extends Object implements ShadowedObject {

    /**
     * Per-instance object from initData, set at most once by $$robo$init and returned by
     * $$robo$getData.
     */
    public Object __robo_data__;

    /**
     * Body of the public constructor, reached only through the call site in cell 0; it does
     * nothing.
     */
    private void $$robo$$com_android_internal_util_Objects$__constructor__() {}

    /**
     * True when both are the same reference, including both null; otherwise false if a is null,
     * else a.equals(b). So equal(null, null) is true, equal(null, "x") is false, and equal("x",
     * null) depends on how a.equals handles null.
     */
    private static final boolean $$robo$$com_android_internal_util_Objects$equal(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    /**
     * Arrays.hashCode gives 0 for a null array and 1 for an empty one, and folds each element as
     * 31 * result + element hash, counting null elements as 0; for example hashCode("a") is 31 * 1
     * + 97 = 128.
     */
    private static final int $$robo$$com_android_internal_util_Objects$hashCode(Object... objects) {
        return Arrays.hashCode(objects);
    }

    private void __constructor__() {
        this.$$robo$$com_android_internal_util_Objects$__constructor__();
    }

    /**
     * $$robo$init runs first so the per-instance data exists before the constructor body is
     * dispatched.
     */
    public Objects() {
        $$robo$init();
        Objects.invokeConstructor(this);
    }

    public static boolean equal(Object a, Object b) {
        return Objects.invokeEqual(a, b);
    }

    /**
     * A call with no arguments passes an empty array, giving 1; a call with an explicit null array
     * gives 0.
     */
    public static int hashCode(Object... objects) {
        return Objects.invokeHashCode(objects);
    }

    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initData(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 0 holds the constructor site; once filled, later constructions skip linking entirely.
     */
    private static void invokeConstructor(Objects o) {
        final int idx = 0;
        Linkage site = Linkage.cells.get(idx);
        if (site == null) {
            try {
                site = Linkage.keep(idx,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                            constructorType(), constructorHandle()),
                    null/*no error*/);
            } catch (LinkageError e) {
                // A link failure is cached here, so each later construction rethrows the same
                // error.
                site = Linkage.keep(idx, null/*no value*/, e);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(o);
        }
        catch (Throwable thr) {
            throw Linkage.<RuntimeException>pass(thr);
        }
    }

    /**
     * Cell 1 holds the instance bootstrap, used only by the constructor site; the static methods
     * use the handle in cell 4.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage site = Linkage.cells.get(1);
        if (site == null) {
            try {
                site = Linkage.keep(1,
                    MethodHandles.lookup()
                        .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                    null/*no error*/);
            } catch (ReflectiveOperationException e) {
                site = Linkage.keep(1, null/*no value*/, Linkage.failure(e));
            } catch (LinkageError e) {
                site = Linkage.keep(1, null/*no value*/, e);
            }
        }
        return (MethodHandle) site.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class);
    }

    /**
     * Matches the findSpecial handle below, whose type noArgVoidType becomes (Objects)void once
     * the receiver is prepended; Linkage.site requires this equality.
     */
    private static MethodType constructorType() {
        return MethodType.methodType(void.class, Objects.class);
    }

    private static MethodHandle constructorHandle() {
        Linkage site = Linkage.cells.get(2);
        if (site == null) {
            try {
                site = Linkage.keep(2,
                    MethodHandles.lookup()
                        .findSpecial(Objects.class,
                                     "$$robo$$com_android_internal_util_Objects$__constructor__",
                                     noArgVoidType(),
                                     Objects.class),
                    null/*no error*/);
            } catch (ReflectiveOperationException e) {
                site = Linkage.keep(2, null/*no value*/, Linkage.failure(e));
            } catch (LinkageError e) {
                site = Linkage.keep(2, null/*no value*/, e);
            }
        }
        return (MethodHandle) site.get();
    }

    private static MethodType noArgVoidType() {
        return MethodType.methodType(void.class);
    }

    /**
     * Cell 3 holds the equal site, linked through bootstrapStatic with the body handle from cell
     * 5.
     */
    private static boolean invokeEqual(Object a, Object b) {
        final int idx = 3;
        Linkage site = Linkage.cells.get(idx);
        if (site == null) {
            try {
                site = Linkage.keep(idx,
                    Linkage.site(staticBootstrapHandle(), MethodHandles.lookup(), "equal", equalType(), equalHandle()),
                    null/*no error*/);
            } catch (LinkageError e) {
                site = Linkage.keep(idx, null/*no value*/, e);
            }
        }
        try {
            // The (boolean) cast sets the invokeExact call type to (Object,Object)boolean, which
            // must equal equalType or the call throws WrongMethodTypeException.
            return (boolean) ((CallSite) site.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable thr) {
            throw Linkage.<RuntimeException>pass(thr);
        }
    }

    /**
     * Lookup of InvokeDynamicSupport.bootstrapStatic with the same four-parameter type as the
     * instance bootstrap, cached in cell 4 and shared by the equal and hashCode sites.
     */
    private static MethodHandle staticBootstrapHandle() {
        Linkage site = Linkage.cells.get(4);
        if (site == null) {
            try {
                site = Linkage.keep(4,
                    MethodHandles.lookup()
                        .findStatic(InvokeDynamicSupport.class, "bootstrapStatic", bootstrapType()),
                    null/*no error*/);
            } catch (ReflectiveOperationException e) {
                site = Linkage.keep(4, null/*no value*/, Linkage.failure(e));
            } catch (LinkageError e) {
                site = Linkage.keep(4, null/*no value*/, e);
            }
        }
        return (MethodHandle) site.get();
    }

    private static MethodType equalType() {
        return MethodType.methodType(boolean.class, Object.class, Object.class);
    }

    /**
     * findStatic needs no receiver, so the handle's type is exactly equalType and passes the check
     * in Linkage.site.
     */
    private static MethodHandle equalHandle() {
        Linkage site = Linkage.cells.get(5);
        if (site == null) {
            try {
                site = Linkage.keep(5,
                    MethodHandles.lookup()
                        .findStatic(Objects.class,
                                    "$$robo$$com_android_internal_util_Objects$equal",
                                    equalType()),
                    null/*no error*/);
            } catch (ReflectiveOperationException e) {
                site = Linkage.keep(5, null/*no value*/, Linkage.failure(e));
            } catch (LinkageError e) {
                site = Linkage.keep(5, null/*no value*/, e);
            }
        }
        return (MethodHandle) site.get();
    }

    /**
     * Takes the varargs array as one Object[] value; cell 6 holds the site and cell 7 the body
     * handle.
     */
    private static int invokeHashCode(Object[] objects) {
        final int idx = 6;
        Linkage site = Linkage.cells.get(idx);
        if (site == null) {
            try {
                site = Linkage.keep(idx,
                    Linkage.site(staticBootstrapHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(),
                            hashCodeHandle()),
                    null/*no error*/);
            } catch (LinkageError e) {
                site = Linkage.keep(idx, null/*no value*/, e);
            }
        }
        try {
            // invokeExact with type (Object[])int passes the array as a single argument rather
            // than spreading it, so a null array reaches Arrays.hashCode as null.
            return (int) ((CallSite) site.get()).getTarget().invokeExact(objects);
        }
        catch (Throwable thr) {
            throw Linkage.<RuntimeException>pass(thr);
        }
    }

    private static MethodType hashCodeType() {
        return MethodType.methodType(int.class, Object[].class);
    }

    private static MethodHandle hashCodeHandle() {
        Linkage site = Linkage.cells.get(7);
        if (site == null) {
            try {
                site = Linkage.keep(7,
                    MethodHandles.lookup()
                        .findStatic(Objects.class,
                                    "$$robo$$com_android_internal_util_Objects$hashCode",
                                    hashCodeType()),
                    null/*no error*/);
            } catch (ReflectiveOperationException e) {
                site = Linkage.keep(7, null/*no value*/, Linkage.failure(e));
            } catch (LinkageError e) {
                site = Linkage.keep(7, null/*no value*/, e);
            }
        }
        return (MethodHandle) site.get();
    }

    /**
     * Cell 8 holds the site linked through bootstrapInit with no body handle; its target alone
     * builds the per-instance data.
     */
    private static Object initData(Objects o) {
        final int idx = 8;
        Linkage site = Linkage.cells.get(idx);
        if (site == null) {
            try {
                site = Linkage.keep(idx,
                    Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()),
                    null/*no error*/);
            } catch (LinkageError e) {
                site = Linkage.keep(idx, null/*no value*/, e);
            }
        }
        try {
            return (Object) ((CallSite) site.get()).getTarget().invokeExact(o);
        }
        catch (Throwable thr) {
            throw Linkage.<RuntimeException>pass(thr);
        }
    }

    /**
     * Cell 9 holds the handle to InvokeDynamicSupport.bootstrapInit, whose type has no trailing
     * MethodHandle parameter.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage site = Linkage.cells.get(9);
        if (site == null) {
            try {
                site = Linkage.keep(9,
                    MethodHandles.lookup()
                        .findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                    null/*no error*/);
            } catch (ReflectiveOperationException e) {
                site = Linkage.keep(9, null/*no value*/, Linkage.failure(e));
            } catch (LinkageError e) {
                site = Linkage.keep(9, null/*no value*/, e);
            }
        }
        return (MethodHandle) site.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, Objects.class);
    }

    // caches linked call sites and handles, or the error met while linking them
    private static final class Linkage {
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        final Object value;
        final LinkageError error;

        // the cached value, or the cached error rethrown
        Object get() {
            // The error wins over the value, so a cell that recorded a failure always throws.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Ten cells for indices 0 to 9; each cached item needs a distinct index below the array
         * length.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);

        // cache a value or a failure
        static Linkage keep(int idx, Object value, LinkageError error) {
            Linkage linkage = new Linkage(value, error);
            // only the first write to a cell wins
            cells.compareAndSet(idx, null, linkage);
            // return whichever linkage is now in the cell
            return cells.get(idx);
        }

        /**
         * args[2] is the expected MethodType; a result that is not a CallSite, or whose target
         * type differs, fails here before it is cached.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            Object ret;
            try {
                ret = bootstrap.invokeWithArguments(args);
                if (! (ret instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (! ((CallSite) ret).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                // Errors pass through unchanged, while checked and runtime exceptions become
                // BootstrapMethodError, so the callers' LinkageError catch records every failure.
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
            return ret;
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, then converts its
         * result to the class in args[2] through an identity handle, so a value of the wrong class
         * raises an error.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            Object ret;
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                ret = MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
            return ret;
        }

        // maps a reflective failure to the matching LinkageError
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // Default for reflective failures other than the three checked below; each later match
            // replaces it.
            LinkageError t = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                t = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                t = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                t = new NoSuchFieldError(e.getMessage());
            }
            // Keeps the underlying cause, or the reflective exception itself when there is none,
            // so the stack trace shows why the lookup failed.
            t.initCause(e.getCause() == null ? e : e.getCause());
            return t;
        }

        // rethrows any throwable without declaring it
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            // Never returns normally; the RuntimeException return type only lets callers write
            // throw pass(e) so the compiler sees the path end.
            throw (T) e;
        }
    }
}
