/*
 * Stores values under a string name plus an int uid, as an ArrayMap from name to a SparseArray
 * keyed by uid. Each public operation (the constructor, get, put, remove and getMap) calls a
 * static link helper. That helper bootstraps a CallSite once through InvokeDynamicSupport, passing
 * a findSpecial handle on the matching private $$robo$$ body, and then invokes that site's target
 * with the caller's arguments. Built sites, handles and link errors are cached by cell number in
 * the nested Linkage class, so every instance shares them. The constructor runs $$robo$init before
 * linkConstructor, so __robo_data__ is filled before the constructor site is invoked.
 */
package com.android.internal.app;

import android.util.ArrayMap;
import android.util.SparseArray;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ProcessMap<E> implements ShadowedObject {

    /**
     * Outer map from name to per-uid values; it is assigned only in the private $$robo$$
     * constructor body, so it stays null until that body has run.
     */
    ArrayMap<String, SparseArray<E>> mMap;

    private final E $$robo$$com_android_internal_app_ProcessMap$get(String name, int uid) {
        // Two-step lookup: an unknown name returns null without touching uids, and a known name
        // with an unknown uid returns null from SparseArray.get's missing-key default.
        SparseArray<E> uids = mMap.get(name);
        if (uids == null) return null;
        return uids.get(uid);
    }

    private final E $$robo$$com_android_internal_app_ProcessMap$put(String name, int uid, E value) {
        SparseArray<E> uids = mMap.get(name);
        if (uids == null) {
            // The inner array is created lazily, with room for two uids, the first time a name is
            // put. A put on an existing (name, uid) pair replaces the old value, and the new value
            // is returned either way.
            uids = new SparseArray<E>(2);
            mMap.put(name, uids);
        }
        uids.put(uid, value);
        return value;
    }

    private final void $$robo$$com_android_internal_app_ProcessMap$remove(String name, int uid) {
        SparseArray<E> uids = mMap.get(name);
        if (uids != null) {
            uids.remove(uid);
            // The name is dropped once its last uid is removed, so remove leaves no empty inner
            // arrays behind, and a later get for that name stops at the first null check. Removing
            // an absent name or uid changes nothing.
            if (uids.size() == 0) {
                mMap.remove(name);
            }
        }
    }

    private final ArrayMap<String, SparseArray<E>> $$robo$$com_android_internal_app_ProcessMap$getMap() {
        // Returns the live outer map rather than a copy, so edits made through it are seen by
        // later get, put and remove calls.
        return mMap;
    }

    /**
     * Per-instance data returned by the init call site. It is written by $$robo$init only while
     * still null and is read back by $$robo$getData.
     */
    public Object __robo_data__;

    private void $$robo$$com_android_internal_app_ProcessMap$__constructor__() {
        mMap = new ArrayMap<String, SparseArray<E>>();
    }

    private void __constructor__() {
        $$robo$$com_android_internal_app_ProcessMap$__constructor__();
    }

    public ProcessMap() {
        // $$robo$init runs first so __robo_data__ is in place before linkConstructor invokes the
        // constructor call site.
        $$robo$init();
        linkConstructor(this);
    }

    public E get(String name, int uid) {
        // The call site is typed to return Object, and the cast to E is unchecked and erased, so
        // no type check happens on this line.
        return (E) linkGet(this, name, uid);
    }

    public E put(String name, int uid, E value) {
        return (E) linkPut(this, name, uid, value);
    }

    public void remove(String name, int uid) {
        linkRemove(this, name, uid);
    }

    public ArrayMap<String, SparseArray<E>> getMap() {
        return linkGetMap(this);
    }

    protected void $$robo$init() {
        // The null guard limits the init call site to one call per instance; a non-null value is
        // not replaced here.
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }


    private static void linkConstructor(ProcessMap robo) {
        // Cell 0 caches the constructor call site, bootstrapped with the name "__constructor__",
        // the type (ProcessMap)void and a handle on the private body. A LinkageError from
        // bootstrapping is stored in the cell instead, so each later construction rethrows it
        // without relinking.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact requires the static argument types to match the site type (ProcessMap)void
        // exactly; any Throwable from the target is rethrown unwrapped by Linkage.pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(robo);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the handle on InvokeDynamicSupport.bootstrap, which every link helper
        // except linkInit uses. A failed lookup is converted to a LinkageError and cached, so each
        // later caller gets that same error from linked.get().
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The bootstrap takes (Lookup, String, MethodType, MethodHandle) and returns a CallSite;
        // Linkage.site passes its arguments in this order, which is why arguments[2] is the
        // expected site type.
        return MethodType.methodType(java.lang.invoke.CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class);
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, ProcessMap.class);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial, with ProcessMap as the special caller, binds the private body
                // without virtual dispatch and prepends the receiver. The ()void type from
                // noArgVoidType therefore becomes (ProcessMap)void, which equals constructorType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ProcessMap.class, "$$robo$$com_android_internal_app_ProcessMap$__constructor__", noArgVoidType(), ProcessMap.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgVoidType() {
        return MethodType.methodType(void.class);
    }

    private static Object linkGet(ProcessMap robo, String name, int uid) {
        // This follows the linkConstructor pattern, with cell 3 caching the get call site and cell
        // 4 its body handle.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", getType(), getHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(robo, name, uid);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType getType() {
        return MethodType.methodType(Object.class, ProcessMap.class, String.class, int.class);
    }

    private static MethodHandle getHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // Worked type: getHandleType is (String,int)Object, and findSpecial adds the
                // receiver to make (ProcessMap,String,int)Object, equal to getType. E erases to
                // Object, so Object.class matches the private body's return type.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ProcessMap.class, "$$robo$$com_android_internal_app_ProcessMap$get", getHandleType(), ProcessMap.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType getHandleType() {
        return MethodType.methodType(Object.class, String.class, int.class);
    }

    private static Object linkPut(ProcessMap robo, String name, int uid, Object value) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "put", putType(), putHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // The put site takes (ProcessMap,String,int,Object) and returns Object, which put
            // casts back to E.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(robo, name, uid, value);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType putType() {
        return MethodType.methodType(Object.class, ProcessMap.class, String.class, int.class, Object.class);
    }

    private static MethodHandle putHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(ProcessMap.class, "$$robo$$com_android_internal_app_ProcessMap$put", putHandleType(), ProcessMap.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType putHandleType() {
        return MethodType.methodType(Object.class, String.class, int.class, Object.class);
    }

    private static void linkRemove(ProcessMap robo, String name, int uid) {
        // Cell 7 caches the remove call site and cell 8 the handle on its private body; the site
        // type is (ProcessMap,String,int)void.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "remove", removeType(), removeHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(robo, name, uid);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType removeType() {
        return MethodType.methodType(void.class, ProcessMap.class, String.class, int.class);
    }

    private static MethodHandle removeHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findSpecial(ProcessMap.class, "$$robo$$com_android_internal_app_ProcessMap$remove", removeHandleType(), ProcessMap.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType removeHandleType() {
        return MethodType.methodType(void.class, String.class, int.class);
    }

    private static ArrayMap linkGetMap(ProcessMap robo) {
        // Cells 9 and 10 hold the getMap site and handle. Both types use the raw ArrayMap class
        // because generic arguments are erased from MethodType.
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getMap", getMapType(), getMapHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (ArrayMap) ((CallSite) linked.get()).getTarget().invokeExact(robo);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType getMapType() {
        return MethodType.methodType(ArrayMap.class, ProcessMap.class);
    }

    private static MethodHandle getMapHandle() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, MethodHandles.lookup().findSpecial(ProcessMap.class, "$$robo$$com_android_internal_app_ProcessMap$getMap", getMapHandleType(), ProcessMap.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(10, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType getMapHandleType() {
        return MethodType.methodType(ArrayMap.class);
    }

    private static Object linkInit(ProcessMap robo) {
        // Cell 11 caches the init call site. It is bootstrapped through bootstrapInit with only
        // the name "initializing" and the type (ProcessMap)Object, with no body handle, and its
        // result becomes __robo_data__.
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(robo);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(12, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(java.lang.invoke.CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, ProcessMap.class);
    }

    // Holds each linked call site or method handle, or the error from linking it, in a numbered cell.
    private static final class Linkage {
        /**
         * Thirteen slots, indexed 0 to 12, one for each cached site or handle. A slot stays null
         * until its first link attempt, and after that it holds a Linkage that keep does not
         * overwrite.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;

        Linkage(Object result, LinkageError thrown) {
            value = result;
            error = thrown;
        }

        static Linkage keep(int cell, Object result, LinkageError thrown) {
            // compareAndSet only fills an empty cell, so if two threads link the same cell at
            // once, the first stored Linkage wins and both return it. Each cell therefore ends up
            // with a single shared site, handle or error.
            cells.compareAndSet(cell, null, new Linkage(result, thrown));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is thrown again on every call, so a cell that failed to link keeps
            // failing instead of retrying.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            // Bootstraps a call site and verifies that its target has the expected type.
            try {
                // arguments arrive as (Lookup, name, MethodType, handle) or, for init, without the
                // handle. The result must be a CallSite whose target type equals arguments[2], for
                // example (ProcessMap,String,int)Object for get.
                Object kept = bootstrap.invokeWithArguments(arguments);
                if (!(kept instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) kept).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return kept;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // Maps a reflective lookup failure to the matching LinkageError:
            // IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
            // NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else
            // becomes IncompatibleClassChangeError. A cause that is already a LinkageError is
            // returned as is.
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            // The chained cause is the exception's own cause when it has one, and otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast to T lets any Throwable, checked or not, be rethrown without
            // wrapping or a throws clause. The method always throws, and the RuntimeException
            // return type only lets callers write throw Linkage.pass(t).
            throw (T) thrown;
        }
    }

}
