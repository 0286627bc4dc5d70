/*
 * Provides a Parcelable.Creator for Item whose constructor, createFromParcel and newArray do no
 * work themselves. Each forwards to a call site that Robolectric's InvokeDynamicSupport
 * bootstraps, and the private $$robo$$ method holding the real body is passed to that bootstrap.
 * Every siteX helper reads its slot in Linkage.cells, links the site on first use and calls its
 * target with invokeExact, so the static types at each call must match the MethodType from the
 * paired xType helper. Linked sites and link failures are both cached per slot, so a failed link
 * rethrows the same error instead of retrying. The constructor fills __robo_data__ through the
 * initializing site before it invokes the constructor site.
 */
package com.android.internal.telephony.cat;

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

/**
 * Each instance keeps its own data in __robo_data__ and exposes it through $$robo$getData; the
 * public methods run only through the call sites below.
 */
@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class ItemClosure implements Parcelable.Creator<Item>, ShadowedObject {

    /**
     * Holds what the initializing call site returned for this instance; if that site returns null
     * the field stays null, and the next $$robo$init call invokes the site again.
     */
    public Object __robo_data__;

    /**
     * The constructor call site is linked with a handle to this empty body through
     * constructorImplHandle.
     */
    private void $$robo$$com_android_internal_telephony_cat_Item_1$__constructor__() {}

    /**
     * Real createFromParcel body, bound by createFromParcelImplHandle; it builds a new Item with
     * Item's Parcel constructor.
     */
    private final Item $$robo$$com_android_internal_telephony_cat_Item_1$createFromParcel(Parcel in) {
        return new Item(in);
    }

    /**
     * Real newArray body: a size of 0 gives an empty array, a negative size throws
     * NegativeArraySizeException, and every element starts null.
     */
    private final Item[] $$robo$$com_android_internal_telephony_cat_Item_1$newArray(int size) {
        return new Item[size];
    }

    /**
     * Forwards to the $$robo$$ constructor body under the plain __constructor__ name, the same
     * name passed to the constructor call site.
     */
    private void __constructor__() {
        $$robo$$com_android_internal_telephony_cat_Item_1$__constructor__();
    }

    /**
     * Order matters here: $$robo$init sets __robo_data__ through the initializing site before
     * siteConstructor invokes the constructor site, so the instance data already exists when that
     * site's target runs.
     */
    public ItemClosure() {
        $$robo$init();
        siteConstructor(this);
    }

    @Override
    public Item createFromParcel(Parcel parcel) {
        // Goes through the createFromParcel call site rather than calling the $$robo$$ body
        // directly, so the target installed by the bootstrap decides the result.
        return siteCreateFromParcel(this, parcel);
    }

    @Override
    public Item[] newArray(int size) {
        // Same dispatch as createFromParcel, through slot 5, with size passed on unchanged.
        return siteNewArray(this, size);
    }

    /**
     * The null check keeps a repeated call from replacing data that is already set.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = siteInitializing(this);
        }
    }
    public Object $$robo$getData() {
        return __robo_data__;
    }
    /**
     * Slot 0 caches the constructor call site; on first use it bootstraps with the lookup, the
     * name "__constructor__", the (ItemClosure)void site type and the handle to the real body. A
     * LinkageError from linking is stored in the slot instead, so every later construction
     * rethrows it from linked.get().
     */
    private static void siteConstructor(ItemClosure self) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorImplHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            // Linkage.pass rethrows whatever the target threw, checked or not, without wrapping,
            // so callers see the body's own exception.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches a static handle to InvokeDynamicSupport.bootstrap, shared by the constructor,
     * createFromParcel and newArray sites; a reflective lookup failure becomes the matching
     * LinkageError through Linkage.failure before it is cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch(ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Signature the bootstrap must have: a lookup, a name, the requested type and an
     * implementation handle in, a CallSite out; findStatic fails with NoSuchMethodException if the
     * method differs.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The receiver is an explicit first parameter because the site is invoked statically with
     * self.
     */
    private static MethodType constructorType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = ItemClosure.class;
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with ItemClosure as the special caller binds the private body without virtual
     * dispatch and prepends the receiver, so the ()void type from constructorImplType becomes
     * (ItemClosure)void, which matches constructorType and passes the type check in Linkage.site.
     */
    private static MethodHandle constructorImplHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ItemClosure.class, "$$robo$$com_android_internal_telephony_cat_Item_1$__constructor__", constructorImplType(), ItemClosure.class), null);
            } catch(ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorImplType() {
        Class<?>[] parameters = new Class<?>[0];
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 3 caches the createFromParcel site; invokeExact demands the exact (ItemClosure,
     * Parcel)Item type, which is why the result is cast to Item right at the call.
     */
    private static Item siteCreateFromParcel(ItemClosure self, Parcel parcel) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelImplHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (Item) ((CallSite) linked.get()).getTarget().invokeExact(self, parcel);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType createFromParcelSiteType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = ItemClosure.class;
        parameters[1] = Parcel.class;
        return MethodType.methodType(Item.class, parameters);
    }

    /**
     * Slot 4; as with the constructor, findSpecial prepends the receiver, so (Parcel)Item becomes
     * (ItemClosure, Parcel)Item.
     */
    private static MethodHandle createFromParcelImplHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ItemClosure.class, "$$robo$$com_android_internal_telephony_cat_Item_1$createFromParcel", createFromParcelImplType(), ItemClosure.class), null);
            } catch(ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType createFromParcelImplType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = Parcel.class;
        return MethodType.methodType(Item.class, parameters);
    }

    /**
     * Slot 5 caches the newArray site; size must stay a primitive int so the call matches
     * (ItemClosure, int)Item[] exactly.
     */
    private static Item[] siteNewArray(ItemClosure self, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayImplHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Item[]) ((CallSite) linked.get()).getTarget().invokeExact(self, size);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType newArraySiteType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = ItemClosure.class;
        parameters[1] = Integer.TYPE;
        return MethodType.methodType(Item[].class, parameters);
    }

    /**
     * Slot 6 binds the real newArray body; its (int)Item[] type gains the ItemClosure receiver.
     */
    private static MethodHandle newArrayImplHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(ItemClosure.class, "$$robo$$com_android_internal_telephony_cat_Item_1$newArray", newArrayImplType(), ItemClosure.class), null);
            } catch(ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType newArrayImplType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = Integer.TYPE;
        return MethodType.methodType(Item[].class, parameters);
    }

    /**
     * Slot 7 caches the initializing site, which is linked through bootstrapInit with only the
     * lookup, the name and the type and no implementation handle; its target maps the instance to
     * the object stored in __robo_data__.
     */
    private static Object siteInitializing(ItemClosure self) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 8 holds a separate handle because bootstrapInit takes three arguments where bootstrap
     * takes four.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch(ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = ItemClosure.class;
        return MethodType.methodType(Object.class, parameters);
    }


    // Caches each linked call site or handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Nine slots, indexes 0 to 8, one per site or handle helper above; keep fills each slot at
         * most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;
        /**
         * Callers pass either a value with a null error or a null value with an error.
         */
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet lets only the first writer fill a slot; a thread that loses a race gets
         * the winner's entry back, so all threads share one linked result per slot even if two
         * threads linked at the same time.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        /**
         * Rethrows the cached error on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }
        /**
         * arguments are the lookup, the name, the MethodType and, optionally, an implementation
         * handle, so arguments[2] is the requested type; a result that is not a CallSite, or whose
         * target type differs, is rejected. Errors pass through unchanged and any other Throwable
         * is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only a bootstrap that takes at least two parameters with a Lookup first; its
         * result goes through an identity handle of the Class in arguments[2], which checks or
         * converts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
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
         * Maps a lookup failure to a LinkageError: a LinkageError cause is returned as is;
         * otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
         * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything
         * else becomes IncompatibleClassChangeError. For example, a NoSuchMethodException with no
         * cause yields a NoSuchMethodError with the same message whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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
        }
        /**
         * Throws any Throwable unchecked by casting it to an inferred type parameter; the
         * RuntimeException return type only lets callers write throw Linkage.pass(...), since the
         * method never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
