/*
 * Builds BaseSavedState instances from a Parcel. createFromParcel loads the class named by the
 * string constant through this class's loader and calls its Parcel constructor reflectively;
 * newArray builds an array of that class. The constructor and both creator methods go through call
 * sites linked on first use by Robolectric's InvokeDynamicSupport bootstrap methods, each given a
 * handle to the matching private body. The constructor runs $$robo$init first, so the per-instance
 * data is fetched before the empty constructor body is dispatched. Sites, handles and linking
 * errors are cached in the static Linkage cells, shared by all instances.
 */
package com.android.internal.preference;

import android.os.Parcel;
import android.os.Parcelable;

import android.preference.Preference.BaseSavedState;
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
public class YesNoPreferenceSavedStateClosure implements Parcelable.Creator<BaseSavedState>, ShadowedObject {
    /**
     * Empty body, yet the first construction still links cells 0 to 2 through siteConstructor.
     */
    private void $$robo$$com_android_internal_preference_YesNoPreference_SavedState_1$__constructor__() {
    }
    private final BaseSavedState $$robo$$com_android_internal_preference_YesNoPreference_SavedState_1$createFromParcel(Parcel in) {
        // The class is loaded on each call, and the constructor looked up must take exactly one
        // Parcel. The cast to BaseSavedState succeeds only if that class is a subtype of it.
        return (BaseSavedState) org.robolectric.util.ReflectionHelpers.callConstructor(org.robolectric.util.ReflectionHelpers.loadClass(YesNoPreferenceSavedStateClosure.class.getClassLoader(), "com.android.internal.preference.YesNoPreference$SavedState"), org.robolectric.util.ReflectionHelpers.ClassParameter.from(Parcel.class, in));
    }
    private final BaseSavedState[] $$robo$$com_android_internal_preference_YesNoPreference_SavedState_1$newArray(int size) {
        // Array.newInstance throws NegativeArraySizeException for a negative size and returns an
        // empty array for 0. Through array covariance, the cast to BaseSavedState[] holds only if
        // the loaded class is a subtype of BaseSavedState.
        return (BaseSavedState[]) java.lang.reflect.Array.newInstance(org.robolectric.util.ReflectionHelpers.loadClass(YesNoPreferenceSavedStateClosure.class.getClassLoader(), "com.android.internal.preference.YesNoPreference$SavedState"), size);
    }
    private void __constructor__() {
        $$robo$$com_android_internal_preference_YesNoPreference_SavedState_1$__constructor__();
    }
    /**
     * This is the only constructor, so every instance has its data fetched before its constructor
     * site is invoked.
     */
    public YesNoPreferenceSavedStateClosure() {
        $$robo$init();
        siteConstructor(this);
    }
    /**
     * Dispatches through the call site in cell 3; the result is whatever the site target returns.
     */
    public BaseSavedState createFromParcel(Parcel in) {
        return siteCreateFromParcel(this, in);
    }
    /**
     * Dispatches through the call site in cell 5, passing size unchanged.
     */
    public BaseSavedState[] newArray(int size) {
        return siteNewArray(this, size);
    }
    public Object
            __robo_data__;

    protected void $$robo$init() {
        // The null check keeps the first data object, so repeated calls neither link nor fetch
        // again.
        if(__robo_data__ == null) {
            __robo_data__ = siteInitializing(this);
        }
    }

    /**
     * Returns the object stored by $$robo$init, or null if that has not run.
     */
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links cell 0 on first use with the site type (Closure)void and the empty body handle. A
     * LinkageError is cached, so every later construction rethrows that same error.
     */
    private static void siteConstructor(YesNoPreferenceSavedStateClosure target) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) try {
            linked = Linkage.keep(0, (CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
        } catch (LinkageError ex) {
            linked = Linkage.keep(0, null, ex);
        }
        // Any Throwable from the target is rethrown unwrapped by pass.
        try { ((CallSite) linked.get()).getTarget().invokeExact(target); } catch (Throwable t) { throw Linkage.pass(t); }
    }
    /**
     * Finds the static bootstrap method with the four-parameter type from bootstrapType and caches
     * it in cell 1. It is shared by the constructor, createFromParcel and newArray sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) try {
            linked = Linkage.keep(1, (MethodHandle) MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
        } catch (ReflectiveOperationException ex) {
            linked = Linkage.keep(1, null, Linkage.failure(ex));
        } catch (LinkageError ex) {
            linked = Linkage.keep(1, null, ex);
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        return MethodType.methodType(CallSite.class, parameters);
    }
    private static MethodType constructorType() {
        Class[] parameters = new Class[1];
        parameters[0] = YesNoPreferenceSavedStateClosure.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) try {
            // findSpecial on this class's own lookup binds the private body without virtual
            // dispatch and prepends the receiver, so ()void from constructorHandleType becomes
            // (Closure)void, matching constructorType.
            linked = Linkage.keep(2, (MethodHandle) MethodHandles.lookup().findSpecial(YesNoPreferenceSavedStateClosure.class, "$$robo$$com_android_internal_preference_YesNoPreference_SavedState_1$__constructor__", constructorHandleType(), YesNoPreferenceSavedStateClosure.class), null);
        } catch (ReflectiveOperationException ex) {
            linked = Linkage.keep(2, null, Linkage.failure(ex));
        } catch (LinkageError ex) {
            linked = Linkage.keep(2, null, ex);
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType constructorHandleType() {
        Class[] parameters = new Class[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }
    /**
     * Links cell 3 on first use. createFromParcelHandle's (Parcel)BaseSavedState gains the
     * receiver and becomes (Closure, Parcel)BaseSavedState, which site checks against
     * createFromParcelType.
     */
    private static BaseSavedState siteCreateFromParcel(YesNoPreferenceSavedStateClosure target, Parcel parcel) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) try {
            linked = Linkage.keep(3, (CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle()), null);
        } catch (LinkageError ex) {
            linked = Linkage.keep(3, null, ex);
        }
        // The cast must name BaseSavedState exactly, because invokeExact checks the return type
        // against the site type (Closure, Parcel)BaseSavedState.
        try { return (BaseSavedState) ((CallSite) linked.get()).getTarget().invokeExact(target, parcel); } catch (Throwable t) { throw Linkage.pass(t); }
    }
    private static MethodType createFromParcelType() {
        Class[] parameters = new Class[2];
        parameters[0] = YesNoPreferenceSavedStateClosure.class;
        parameters[1] = Parcel.class;
        return MethodType.methodType(BaseSavedState.class, parameters);
    }
    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) try {
            linked = Linkage.keep(4, (MethodHandle) MethodHandles.lookup().findSpecial(YesNoPreferenceSavedStateClosure.class, "$$robo$$com_android_internal_preference_YesNoPreference_SavedState_1$createFromParcel", createFromParcelHandleType(), YesNoPreferenceSavedStateClosure.class), null);
        } catch (ReflectiveOperationException ex) {
            linked = Linkage.keep(4, null, Linkage.failure(ex));
        } catch (LinkageError ex) {
            linked = Linkage.keep(4, null, ex);
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType createFromParcelHandleType() {
        Class[] parameters = new Class[1];
        parameters[0] = Parcel.class;
        return MethodType.methodType(BaseSavedState.class, parameters);
    }
    /**
     * Links cell 5 on first use. newArrayHandle's (int)BaseSavedState[] becomes (Closure,
     * int)BaseSavedState[] once the receiver is prepended, equal to newArrayType.
     */
    private static BaseSavedState[] siteNewArray(YesNoPreferenceSavedStateClosure target, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) try {
            linked = Linkage.keep(5, (CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle()), null);
        } catch (LinkageError ex) {
            linked = Linkage.keep(5, null, ex);
        }
        // The int size is passed unboxed so the call matches (Closure, int)BaseSavedState[]
        // exactly.
        try { return (BaseSavedState[]) ((CallSite) linked.get()).getTarget().invokeExact(target, size); } catch (Throwable t) { throw Linkage.pass(t); }
    }
    private static MethodType newArrayType() {
        Class[] parameters = new Class[2];
        parameters[0] = YesNoPreferenceSavedStateClosure.class;
        parameters[1] = int.class;
        return MethodType.methodType(BaseSavedState[].class, parameters);
    }
    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) try {
            linked = Linkage.keep(6, (MethodHandle) MethodHandles.lookup().findSpecial(YesNoPreferenceSavedStateClosure.class, "$$robo$$com_android_internal_preference_YesNoPreference_SavedState_1$newArray", newArrayHandleType(), YesNoPreferenceSavedStateClosure.class), null);
        } catch (ReflectiveOperationException ex) {
            linked = Linkage.keep(6, null, Linkage.failure(ex));
        } catch (LinkageError ex) {
            linked = Linkage.keep(6, null, ex);
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType newArrayHandleType() {
        Class[] parameters = new Class[1];
        parameters[0] = int.class;
        return MethodType.methodType(BaseSavedState[].class, parameters);
    }
    /**
     * Links cell 7 through bootstrapInit, which gets no body handle, and returns whatever object
     * the site target produces for this instance.
     */
    private static Object siteInitializing(YesNoPreferenceSavedStateClosure target) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) try {
            linked = Linkage.keep(7, (CallSite) Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
        } catch (LinkageError ex) {
            linked = Linkage.keep(7, null, ex);
        }
        try { return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target); } catch (Throwable t) { throw Linkage.pass(t); }
    }
    /**
     * The bootstrapInit lookup uses the three-parameter type from initBootstrapType, one fewer
     * than bootstrap, because no body handle is passed.
     */
    private static MethodHandle initHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) try {
            linked = Linkage.keep(8, (MethodHandle) MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
        } catch (ReflectiveOperationException ex) {
            linked = Linkage.keep(8, null, Linkage.failure(ex));
        } catch (LinkageError ex) {
            linked = Linkage.keep(8, null, ex);
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType initBootstrapType() {
        Class[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }
    private static MethodType initType() {
        Class[] parameters = new Class[1];
        parameters[0] = YesNoPreferenceSavedStateClosure.class;
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * One cell per link: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3
         * createFromParcel site, 4 its handle, 5 newArray site, 6 its handle, 7 init site, 8 init
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet keeps whichever Linkage reached the cell first, so racing threads all get
         * the same stored value or error rather than their own fresh one.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            Linkage fresh = new Linkage(value, error);
            Linkage.cells.compareAndSet(cell, null, fresh);
            return Linkage.cells.get(cell);
        }
        Object get() {
            // The cached error is thrown on every call, so a failed link is never retried.
            if (this.error != null) throw this.error;
            return this.value;
        }
        /**
         * arguments[0] is the lookup, [1] the name and [2] the expected MethodType. The result
         * must be a CallSite whose target type equals that type; otherwise ClassCastException or
         * WrongMethodTypeException is thrown, and like any non-Error it is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ...arguments) {
            try {
              Object made = bootstrap.invokeWithArguments(arguments);
              if (made instanceof CallSite == false) throw new ClassCastException();
              if (((CallSite)made).getTarget().type().equals(arguments[2]) == false) throw new WrongMethodTypeException();
              return made;
            } catch (Error error) {
              throw error;
            } catch (Throwable throwable) {
              throw new BootstrapMethodError(throwable);
            }
        }
        static Object constant(MethodHandle bootstrap, Object ...arguments) {
            try {
              if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
              MethodHandle identity = MethodHandles.identity((Class)arguments[2]);
              Object result = bootstrap.invokeWithArguments(arguments);
              return identity.invoke(result);
            } catch (Error error) {
              throw error;
            } catch (Throwable throwable) {
              throw new BootstrapMethodError(throwable);
            }
        }
        /**
         * Maps a lookup failure to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise the three named exceptions become their Error counterparts, all subclasses of
         * IncompatibleClassChangeError, and anything else stays IncompatibleClassChangeError. The
         * cause is the inner cause, or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();

            IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());

            error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
            return error;
        }
        /**
         * Always throws. With T inferred as RuntimeException, a checked Throwable passes through
         * without wrapping, and the return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T { throw (T) throwable; }
    }
}
