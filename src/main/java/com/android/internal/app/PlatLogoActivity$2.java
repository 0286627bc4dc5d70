/*
 * Keeps the activity and four views it is given and, on a long click, raises the background to
 * full opacity and makes the logo and caption visible, returning true. Both the constructor and
 * onLongClick pass their arguments to call sites that InvokeDynamicSupport.bootstrap builds once
 * from the private $$robo$$ bodies. $$robo$init first fills __robo_data__ through a separate
 * bootstrapInit site, and only then does the constructor's site set the fields. All seven sites
 * and handles live in the static Linkage.cells array, which is filled on first need and shared by
 * every instance. A failed lookup stays cached and is rethrown on every later use.
 */
package com.android.internal.app;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Long-click listener for the content. It reveals what onCreate left hidden: the background at
 * full alpha, the logo image and the caption. Its bodies run through call sites linked on first
 * use, like those of PlatLogoActivity$1.
 */
public class PlatLogoActivity$2 implements View.OnLongClickListener, ShadowedObject {

	/**
	 * Filled by the constructor body through its call site, so all five are null until
	 * linkConstructor returns. The onLongClick body reads background, logo and caption.
	 */
	PlatLogoActivity activity;
	ImageView logo;
	View background;
	TextView letter;
	TextView caption;

	private void $$robo$$com_android_internal_app_PlatLogoActivity_2$__constructor__(
			PlatLogoActivity activity, ImageView logo, View background, TextView letter, TextView caption) {
		this.activity = activity;
		this.logo = logo;
		this.background = background;
		this.letter = letter;
		this.caption = caption;
	}

	/**
	 * Body of onLongClick. The letter stays; the logo image is drawn over it.
	 */
	private final boolean $$robo$$com_android_internal_app_PlatLogoActivity_2$onLongClick(
			View v) {
		// The three view changes do not depend on each other. Returning true reports the long
		// click as consumed.
		background.setAlpha(1f);
		logo.setVisibility(View.VISIBLE);
		caption.setVisibility(View.VISIBLE);
		return true;
	}

	private void __constructor__(PlatLogoActivity activity, ImageView logo, View background, TextView letter,
			TextView caption) {
		$$robo$$com_android_internal_app_PlatLogoActivity_2$__constructor__(activity, logo, background, letter, caption);
	}

	/**
	 * $$robo$init runs before linkConstructor, so __robo_data__ is set before any field.
	 */
	public PlatLogoActivity$2(PlatLogoActivity activity, ImageView logo, View background, TextView letter,
			TextView caption) {
		super();
		$$robo$init();
		linkConstructor(this, activity, logo, background, letter, caption);
	}

	/**
	 * Forwards through slot 2's call site. The cast to boolean on the result must match
	 * onLongClickType for invokeExact to accept the call.
	 */
	public boolean onLongClick(View v) {
		return linkOnLongClick(this, v);
	}

	public Object __robo_data__;

	protected void $$robo$init() {
		// Only the first call per object reaches the init call site.
		if (__robo_data__ == null) {
			__robo_data__ = linkInitializing(this);
		}
	}

	public Object $$robo$getData() {
		return this.__robo_data__;
	}

	private static void linkConstructor(PlatLogoActivity$2 self, PlatLogoActivity activity,
			ImageView logo, View background, TextView letter, TextView caption) {
		// Slot 0's site is built on the first construction only. Later constructions reuse it, or
		// rethrow the cached LinkageError if building it failed.
		var _site = Linkage.cells.get(0);
		if (_site == null) {
			try {
				_site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
						"__constructor__", constructorType(), constructorHandle()), null);
			} catch (LinkageError _error) {
				_site = Linkage.keep(0, null, _error);
			}
		}
		// The six arguments' static types equal constructorType, as invokeExact requires.
		// Linkage.pass rethrows anything from the body without wrapping.
		try {
			((CallSite) _site.get()).getTarget().invokeExact(self, activity, logo, background, letter, caption);
		} catch (Throwable exc) {
			throw Linkage.<RuntimeException> pass(exc);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Slot 6 here; the constructor site and the onLongClick site share it.
		var _handle = Linkage.cells.get(6);
		if (_handle == null) {
			try {
				_handle = Linkage.keep(6, MethodHandles.lookup().findStatic(
						InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException exc) {
				_handle = Linkage.keep(6, null, Linkage.failure(exc));
			} catch (LinkageError exc) {
				_handle = Linkage.keep(6, null, exc);
			}
		}
		return (MethodHandle) _handle.get();
	}

	private static MethodType bootstrapType() {
		var _parameters = new Class<?>[] { MethodHandles.Lookup.class,
				String.class, MethodType.class, MethodHandle.class };
		return MethodType.methodType(CallSite.class, _parameters);
	}

	private static MethodType constructorType() {
		// Puts the receiver first, so (PlatLogoActivity, ImageView, View, TextView, TextView)void
		// becomes (PlatLogoActivity$2, PlatLogoActivity, ImageView, View, TextView, TextView)void,
		// the type that site checks the target against.
		return constructorImplType().insertParameterTypes(0, PlatLogoActivity$2.class);
	}

	private static MethodHandle constructorHandle() {
		var _handle = Linkage.cells.get(1);
		if (_handle == null) {
			try {
				// findSpecial is given the type without the receiver and adds the receiver itself,
				// which is why it takes constructorImplType while the site takes constructorType.
				_handle = Linkage.keep(1, MethodHandles.lookup().findSpecial(
						PlatLogoActivity$2.class,
						"$$robo$$com_android_internal_app_PlatLogoActivity_2$__constructor__",
						constructorImplType(), PlatLogoActivity$2.class), null);
			} catch (ReflectiveOperationException exc) {
				_handle = Linkage.keep(1, null, Linkage.failure(exc));
			} catch (LinkageError exc) {
				_handle = Linkage.keep(1, null, exc);
			}
		}
		return (MethodHandle) _handle.get();
	}

	private static MethodType constructorImplType() {
		var _types = new Class<?>[] { PlatLogoActivity.class, ImageView.class, View.class,
				TextView.class, TextView.class };
		return MethodType.methodType(void.class, _types);
	}

	private static boolean linkOnLongClick(PlatLogoActivity$2 self, View v) {
		// Slot 2 holds this site and slot 3 the handle to the body it is built from.
		var _site = Linkage.cells.get(2);
		if (_site == null) {
			try {
				_site = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
						"onLongClick", onLongClickType(), onLongClickHandle()), null);
			} catch (LinkageError _error) {
				_site = Linkage.keep(2, null, _error);
			}
		}
		try {
			return (boolean) ((CallSite) _site.get()).getTarget().invokeExact(self, v);
		} catch (Throwable exc) {
			throw Linkage.<RuntimeException> pass(exc);
		}
	}

	private static MethodType onLongClickType() {
		return MethodType.methodType(boolean.class, PlatLogoActivity$2.class, View.class);
	}

	private static MethodHandle onLongClickHandle() {
		var _handle = Linkage.cells.get(3);
		if (_handle == null) {
			try {
				// Found with type (View)boolean; findSpecial prepends the receiver, which gives
				// onLongClickType.
				_handle = Linkage.keep(3, MethodHandles.lookup().findSpecial(
						PlatLogoActivity$2.class,
						"$$robo$$com_android_internal_app_PlatLogoActivity_2$onLongClick",
						MethodType.methodType(boolean.class, View.class),
						PlatLogoActivity$2.class), null);
			} catch (ReflectiveOperationException exc) {
				_handle = Linkage.keep(3, null, Linkage.failure(exc));
			} catch (LinkageError exc) {
				_handle = Linkage.keep(3, null, exc);
			}
		}
		return (MethodHandle) _handle.get();
	}

	private static Object linkInitializing(PlatLogoActivity$2 obj) {
		var _site = Linkage.cells.get(4);
		if (_site == null) {
			try {
				// bootstrapInit takes no method handle, so site gets three arguments and checks
				// the target against (PlatLogoActivity$2)Object.
				_site = Linkage.keep(4, Linkage.site(initBootstrapHandle(),
						MethodHandles.lookup(), "initializing",
						MethodType.methodType(Object.class, PlatLogoActivity$2.class)), null);
			} catch (LinkageError _error) {
				_site = Linkage.keep(4, null, _error);
			}
		}
		try {
			return (Object) ((CallSite) _site.get()).getTarget().invokeExact(obj);
		} catch (Throwable exc) {
			throw Linkage.<RuntimeException> pass(exc);
		}
	}

	private static MethodHandle initBootstrapHandle() {
		var _handle = Linkage.cells.get(5);
		if (_handle == null) {
			try {
				_handle = Linkage.keep(5, MethodHandles.lookup().findStatic(
						InvokeDynamicSupport.class, "bootstrapInit",
						MethodType.methodType(CallSite.class, MethodHandles.Lookup.class,
								String.class, MethodType.class)), null);
			} catch (ReflectiveOperationException exc) {
				_handle = Linkage.keep(5, null, Linkage.failure(exc));
			} catch (LinkageError exc) {
				_handle = Linkage.keep(5, null, exc);
			}
		}
		return (MethodHandle) _handle.get();
	}

	// Caches each resolved call site or handle once; a linkage failure is cached and rethrown.
	private static class Linkage {

		/** Slots as in PlatLogoActivity$1, with 2/3 for onLongClick. */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

		/**
		 * Each keep call passes a null for one of the two: the value on success, or only the error
		 * on failure.
		 */
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Only the first compareAndSet into an empty slot wins. A racing thread's result is
		 * dropped, and it gets back the stored entry.
		 */
		static Linkage keep(int slot, Object value, LinkageError error) {
			cells.compareAndSet(slot, null, new Linkage(value, error));
			return cells.get(slot);
		}

		/**
		 * Throws the same cached error instance on every call, so a failed slot is never looked up
		 * again.
		 */
		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * parameters[2] is always the expected MethodType, since callers pass (lookup, name, type,
		 * ...). A non-CallSite result or a wrong target type is wrapped in BootstrapMethodError,
		 * while an Error from the bootstrap passes through unchanged.
		 */
		static Object site(MethodHandle handle, Object... parameters) {
			try {
				Object made = handle.invokeWithArguments(parameters);
				if (!(made instanceof CallSite))
					throw new ClassCastException();
				CallSite site = (CallSite) made;
				if (!site.getTarget().type().equals(parameters[2]))
					throw new WrongMethodTypeException();
				return site;
			} catch (Error exc) {
				throw exc;
			} catch (Throwable _exc) {
				throw new BootstrapMethodError(_exc);
			}
		}

		/**
		 * A LinkageError cause is returned as it is. Otherwise the exception is mapped by type:
		 * for example, an IllegalAccessException becomes an IllegalAccessError with the same
		 * message, and its cause is the exception's own cause, or the exception itself when that
		 * is null.
		 */
		static LinkageError failure(ReflectiveOperationException exc) {
			if (exc.getCause() instanceof LinkageError) {
				return (LinkageError) exc.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(exc.getMessage());
			if (exc instanceof IllegalAccessException) {
				error = new IllegalAccessError(exc.getMessage());
			}
			if (exc instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(exc.getMessage());
			}
			error.initCause(exc.getCause() != null ? exc.getCause() : exc);
			return error;
		}

		/**
		 * Rethrows exc unchanged, checked or not. T is inferred as RuntimeException and the cast
		 * is erased.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable exc) throws T {
			throw (T) exc;
		}
	}
}
