/*
 * Acts as the Parcelable creator for Editor.TextModifyOperation: createFromParcel builds an
 * operation from a parcel with either a null or a given class loader, and newArray allocates a
 * typed array. The constructor and each of the three creator methods go through a static link
 * method that, on first use, builds a CallSite with InvokeDynamicSupport.bootstrap from the name,
 * type and a handle to the matching private $$robo$$ method, then invokes the site's target. The
 * shared Linkage.cells array holds eleven slots for these sites, their handles and any linking
 * errors. Both createFromParcel overloads link under the same name but use separate slots and
 * method types.
 */
package android.widget;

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
public class EditorTextModifyOperationClosure implements Parcelable.ClassLoaderCreator<Editor.TextModifyOperation>, ShadowedObject {
	/**
	 * Per-instance data returned by the "initializing" call site; $$robo$getData returns it.
	 */
	public Object __robo_data__;
	/**
	 * Fills the data only while it is still null, so it is set once per instance.
	 */
	protected void $$robo$init() {
		if (this.__robo_data__ == null) {
			this.__robo_data__ = linkInitializing(this);
		}
	}

	private void $$robo$$android_widget_Editor_TextModifyOperation_1$__constructor__() {
	}

	/**
	 * Passes a null loader, leaving class loader choice to the TextModifyOperation constructor.
	 */
	private final Editor.TextModifyOperation $$robo$$android_widget_Editor_TextModifyOperation_1$createFromParcel(Parcel in) {
		return new Editor.TextModifyOperation(in, null);
	}

	private final Editor.TextModifyOperation $$robo$$android_widget_Editor_TextModifyOperation_1$createFromParcel(Parcel in, ClassLoader loader) {
		return new Editor.TextModifyOperation(in, loader);
	}

	/**
	 * A size of 0 gives an empty array, a negative size throws NegativeArraySizeException, and
	 * every element starts as null.
	 */
	private final Editor.TextModifyOperation[] $$robo$$android_widget_Editor_TextModifyOperation_1$newArray(int size) {
		return new Editor.TextModifyOperation[size];
	}

	private void __constructor__() {
		this.$$robo$$android_widget_Editor_TextModifyOperation_1$__constructor__();
	}

	/**
	 * Initialises __robo_data__ before the constructor site is linked, since linking and invoking
	 * that site come next.
	 */
	public EditorTextModifyOperationClosure() {
		this.$$robo$init();
		linkConstructor(this);
	}

	public Editor.TextModifyOperation createFromParcel(Parcel parcel) {
		return linkCreateFromParcel(this, parcel);
	}

	public Editor.TextModifyOperation createFromParcel(Parcel parcel, ClassLoader loader) {
		return linkCreateFromParcelWithLoader(this, parcel, loader);
	}

	public Editor.TextModifyOperation[] newArray(int size) {
		return linkNewArray(this, size);
	}

	public Object $$robo$getData() {
		return this.__robo_data__;
	}

	/**
	 * Slot 0 holds the constructor site, typed (EditorTextModifyOperationClosure)void. A
	 * LinkageError raised while building it is stored, so each later construction rethrows it.
	 */
	private static void linkConstructor(EditorTextModifyOperationClosure self) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}

		try {
			((CallSite)linked.get()).getTarget().invokeExact(self);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 1 caches the static bootstrap handle; failure converts a reflective lookup error into a
	 * LinkageError before it is stored.
	 */
	private static MethodHandle bootstrapHandle() {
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

		return (MethodHandle)linked.get();
	}

	/**
	 * Lists the four values site passes to the bootstrap: lookup, name, method type and target
	 * handle.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType constructorType() {
		Class<?>[] parameters = new Class[]{EditorTextModifyOperationClosure.class};
		return MethodType.methodType(Void.TYPE, parameters);
	}

	/**
	 * Slot 2 caches the handle. findSpecial adds the receiver as a leading parameter, so
	 * noArgType's ()void becomes (EditorTextModifyOperationClosure)void, matching constructorType.
	 */
	private static MethodHandle constructorHandle() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(EditorTextModifyOperationClosure.class, "$$robo$$android_widget_Editor_TextModifyOperation_1$__constructor__", noArgType(), EditorTextModifyOperationClosure.class), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(2, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}

		return (MethodHandle)linked.get();
	}

	private static MethodType noArgType() {
		Class<?>[] parameters = new Class[0];
		return MethodType.methodType(Void.TYPE, parameters);
	}

	/**
	 * Slots 3 and 4 serve the one-argument overload, typed (EditorTextModifyOperationClosure,
	 * Parcel)TextModifyOperation.
	 */
	private static Editor.TextModifyOperation linkCreateFromParcel(EditorTextModifyOperationClosure self, Parcel parcel) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}

		// The cast sets the call's return type to TextModifyOperation, which invokeExact needs in
		// order to match createFromParcelType exactly.
		try {
			return (Editor.TextModifyOperation)((CallSite)linked.get()).getTarget().invokeExact(self, parcel);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType createFromParcelType() {
		Class<?>[] parameters = new Class[]{EditorTextModifyOperationClosure.class, Parcel.class};
		return MethodType.methodType(Editor.TextModifyOperation.class, parameters);
	}

	/**
	 * The name alone matches both overloads; createFromParcelHandleType's single Parcel parameter
	 * selects the one that passes a null loader.
	 */
	private static MethodHandle createFromParcelHandle() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(EditorTextModifyOperationClosure.class, "$$robo$$android_widget_Editor_TextModifyOperation_1$createFromParcel", createFromParcelHandleType(), EditorTextModifyOperationClosure.class), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(4, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}

		return (MethodHandle)linked.get();
	}

	private static MethodType createFromParcelHandleType() {
		Class<?>[] parameters = new Class[]{Parcel.class};
		return MethodType.methodType(Editor.TextModifyOperation.class, parameters);
	}

	/**
	 * Slots 5 and 6 serve the overload with a ClassLoader. It shares the name "createFromParcel"
	 * with slot 3, but its third parameter gives it a distinct site type and handle.
	 */
	private static Editor.TextModifyOperation linkCreateFromParcelWithLoader(EditorTextModifyOperationClosure self, Parcel parcel, ClassLoader loader) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelWithLoaderType(), createFromParcelWithLoaderHandle()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}

		try {
			return (Editor.TextModifyOperation)((CallSite)linked.get()).getTarget().invokeExact(self, parcel, loader);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType createFromParcelWithLoaderType() {
		Class<?>[] parameters = new Class[]{EditorTextModifyOperationClosure.class, Parcel.class, ClassLoader.class};
		return MethodType.methodType(Editor.TextModifyOperation.class, parameters);
	}

	private static MethodHandle createFromParcelWithLoaderHandle() {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(EditorTextModifyOperationClosure.class, "$$robo$$android_widget_Editor_TextModifyOperation_1$createFromParcel", createFromParcelWithLoaderHandleType(), EditorTextModifyOperationClosure.class), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(6, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}

		return (MethodHandle)linked.get();
	}

	private static MethodType createFromParcelWithLoaderHandleType() {
		Class<?>[] parameters = new Class[]{Parcel.class, ClassLoader.class};
		return MethodType.methodType(Editor.TextModifyOperation.class, parameters);
	}

	/**
	 * Slots 7 and 8 serve newArray. The primitive int, given as Integer.TYPE, lets invokeExact
	 * pass size without boxing.
	 */
	private static Editor.TextModifyOperation[] linkNewArray(EditorTextModifyOperationClosure self, int size) {
		Linkage linked = Linkage.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(7, null, error);
			}
		}

		try {
			return (Editor.TextModifyOperation[])((CallSite)linked.get()).getTarget().invokeExact(self, size);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType newArrayType() {
		Class<?>[] parameters = new Class[]{EditorTextModifyOperationClosure.class, Integer.TYPE};
		return MethodType.methodType(Editor.TextModifyOperation[].class, parameters);
	}

	private static MethodHandle newArrayHandle() {
		Linkage linked = Linkage.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage.keep(8, MethodHandles.lookup().findSpecial(EditorTextModifyOperationClosure.class, "$$robo$$android_widget_Editor_TextModifyOperation_1$newArray", newArrayHandleType(), EditorTextModifyOperationClosure.class), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(8, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(8, null, error);
			}
		}

		return (MethodHandle)linked.get();
	}

	private static MethodType newArrayHandleType() {
		Class<?>[] parameters = new Class[]{Integer.TYPE};
		return MethodType.methodType(Editor.TextModifyOperation[].class, parameters);
	}

	/**
	 * Slot 9 holds the "initializing" site. It is built by bootstrapInit with only lookup, name
	 * and type, and its target returns the object kept in __robo_data__.
	 */
	private static Object linkInitializing(EditorTextModifyOperationClosure self) {
		Linkage linked = Linkage.cells.get(9);
		if (linked == null) {
			try {
				linked = Linkage.keep(9, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(9, null, error);
			}
		}

		try {
			return (Object)((CallSite)linked.get()).getTarget().invokeExact(self);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 10 caches the three-argument bootstrapInit handle.
	 */
	private static MethodHandle bootstrapInitHandle() {
		Linkage linked = Linkage.cells.get(10);
		if (linked == null) {
			try {
				linked = Linkage.keep(10, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(10, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(10, null, error);
			}
		}

		return (MethodHandle)linked.get();
	}

	private static MethodType bootstrapInitType() {
		Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType initializingType() {
		Class<?>[] parameters = new Class[]{EditorTextModifyOperationClosure.class};
		return MethodType.methodType(Object.class, parameters);
	}

	// Caches each linked call site or handle, or the error hit while linking it, by slot.
	private static final class Linkage {
		/**
		 * The cached CallSite or MethodHandle; null whenever error is set.
		 */
		final Object value;
		final LinkageError error;
		/**
		 * Eleven slots, indexed 0 to 10 by the link methods; null means not yet linked.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Only an empty slot accepts a store, and the slot is re-read afterwards, so racing first
		 * calls all end up with the same Linkage, whether it holds a value or an error.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		/**
		 * Throws the stored error on each call instead of retrying the link.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		/**
		 * Callers pass lookup, name and type first, so arguments[2] is the expected MethodType. A
		 * non-CallSite result or a target of another type is rejected. Checked or runtime
		 * throwables become BootstrapMethodError, a LinkageError, which the link methods catch and
		 * store.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				} else {
					return made;
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				} else {
					return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Maps reflective exceptions to the matching LinkageError. Because the three exception
		 * types are distinct classes, at most one check applies, and any other type stays an
		 * IncompatibleClassChangeError. An existing cause becomes the error's cause, so the chain
		 * skips the wrapper.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError)thrown.getCause();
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

		// Rethrows any throwable without the compiler requiring it to be declared.
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// The RuntimeException return type lets callers write throw pass(...), so the compiler
			// sees the branch end, though the method itself never returns.
			throw (T)thrown;
		}
	}
}
