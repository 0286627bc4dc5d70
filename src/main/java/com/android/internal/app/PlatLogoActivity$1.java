/*
 * Handles taps on the logo screen's large letter under Robolectric instrumentation. Both the
 * constructor and onClick call a static link method that lazily builds a CallSite through
 * InvokeDynamicSupport.bootstrap, hands it a direct handle to the matching $$robo$$ body, and
 * invokes the site's target. The nested Linkage class caches each built site or looked-up handle
 * in a seven-slot array shared by all instances. If building one fails, it caches the LinkageError
 * instead. The onClick body counts taps: taps one to five spin the letter to a whole turn, and
 * from the sixth on it fires a long click on the activity's content view.
 */
package com.android.internal.app;

import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PlatLogoActivity$1 implements View.OnClickListener, ShadowedObject {

	/**
	 * Tap count for this listener. It is never reset, so once it reaches 6, every later tap also
	 * takes the long-click branch.
	 */
	int clicks;
	TextView letter;
	/**
	 * Owning activity, read only for its mContent view.
	 */
	PlatLogoActivity activity;

	/**
	 * Real constructor body. It is reached only through the call site built in linkConstructor,
	 * never called directly by the public constructor.
	 */
	private void $$robo$$com_android_internal_app_PlatLogoActivity_1$__constructor__(
			PlatLogoActivity activity, TextView letter) {
		this.activity = activity;
		this.letter = letter;

	}

	private final void $$robo$$com_android_internal_app_PlatLogoActivity_1$onClick(
			View v) {
		clicks++;

		// Taps one to five spin the letter. The sixth tap and every later one call
		// performLongClick on activity.mContent, which runs whatever long-click listener that view
		// holds.
		if (clicks >= 6) {
			activity.mContent.performLongClick();
		} else {
			// Cancelling first stops a running spin, so the new rotationBy starts from the current
			// rotation, which may be mid-turn.
			letter.animate().cancel();
			// dy is the rotation past the last whole turn, truncated to an int. For example,
			// rotation 370 gives dy 10, so the letter rotates by 350 or -370 and ends at 720 or 0.
			// Rotation -30 gives dy -30, so it rotates by 390 or -330 and ends at 360 or -360.
			float dy = ((int) letter.getRotation()) % 360;
			letter.animate()
					.rotationBy(((Math.random() > 0.5) ? 360 : -360) - dy)
					.setInterpolator(new DecelerateInterpolator())
					.setDuration(700).start();
		}
	}

	private void __constructor__(PlatLogoActivity activity, TextView letter) {
		$$robo$$com_android_internal_app_PlatLogoActivity_1$__constructor__(activity,
				letter);
	}

	/**
	 * $$robo$init must run first so that __robo_data__ is set before linkConstructor passes this
	 * instance to the constructor call site.
	 */
	public PlatLogoActivity$1(PlatLogoActivity activity, TextView letter) {
		super();
		$$robo$init();
		linkConstructor(this, activity, letter);
	}

	public void onClick(View v) {
		linkOnClick(this, v);
	}

	public Object __robo_data__;

	/**
	 * Runs only the data initialisation, so activity, letter and clicks keep their default values.
	 */
	public PlatLogoActivity$1() {
		$$robo$init();
	}

	/**
	 * Fills __robo_data__ once per instance; a repeat call keeps the existing value.
	 */
	protected void $$robo$init() {
		if (__robo_data__ == null) {
			__robo_data__ = linkInitializing(this);
		}
	}

	public Object $$robo$getData() {
		return this.__robo_data__;
	}

	/**
	 * Builds the slot-0 call site on first use, then invokes its target with the receiver first,
	 * matching constructorType exactly as invokeExact requires. A failed build is stored as an
	 * error, so every later construction rethrows that same LinkageError instead of retrying.
	 */
	private static void linkConstructor(PlatLogoActivity$1 plat, PlatLogoActivity activity, TextView letter) {
		var _site = Linkage.cells.get(0);

		if (_site == null) {
			try {
				_site = Linkage.keep(
						0,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
								"__constructor__", constructorType(),
								constructorHandle()), null);
			} catch (LinkageError _error) {
				_site = Linkage.keep(0, null, _error);
			}
		}

		try {
			((CallSite) _site.get()).getTarget().invokeExact(plat, activity, letter);
		} catch (Throwable exc) {
			// pass rethrows the original Throwable unchanged, checked or not. The throw keyword
			// only satisfies the compiler, since pass never returns.
			throw Linkage.<RuntimeException> pass(exc);
		}

	}

	/**
	 * Looks up InvokeDynamicSupport.bootstrap once and caches it in slot 6. A reflective failure
	 * is mapped by failure to the matching LinkageError and cached, so it is rethrown on every
	 * later call.
	 */
	private static MethodHandle bootstrapHandle() {
		var _handle = Linkage.cells.get(6);
		if (_handle == null) {
			try {
				_handle = Linkage.keep(
						6,
						MethodHandles.lookup().findStatic(
								InvokeDynamicSupport.class, "bootstrap",
								bootstrapType()), null);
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

	/**
	 * The site type has the receiver as its first parameter; Linkage.site rejects a site whose
	 * target type differs from it.
	 */
	private static MethodType constructorType() {
		var _types = new Class<?>[] { PlatLogoActivity$1.class, PlatLogoActivity.class, TextView.class };
		return MethodType.methodType(void.class, _types);
	}

	/**
	 * findSpecial binds the private body without virtual dispatch and adds the receiver as a
	 * leading parameter. That is why constructorImplType lists only the two real arguments.
	 */
	private static MethodHandle constructorHandle() {
		var _handle = Linkage.cells.get(1);
		if (_handle == null) {
			try {
				_handle = Linkage.keep(
						1,
						MethodHandles.lookup().findSpecial(
								PlatLogoActivity$1.class,
								"$$robo$$com_android_internal_app_PlatLogoActivity_1$__constructor__",
								constructorImplType(), PlatLogoActivity$1.class), null);
			} catch (ReflectiveOperationException exc) {
				_handle = Linkage.keep(1, null, Linkage.failure(exc));
			} catch (LinkageError exc) {
				_handle = Linkage.keep(1, null, exc);
			}
		}
		return (MethodHandle) _handle.get();
	}

	private static MethodType constructorImplType() {
		var _types = new Class<?>[] { PlatLogoActivity.class , TextView.class };
		return MethodType.methodType(void.class, _types);
	}

	/**
	 * Same build-then-invoke pattern on slot 2, using slot 3's body handle. The target must be
	 * exactly (PlatLogoActivity$1, View)void for invokeExact to accept it.
	 */
	private static void linkOnClick(PlatLogoActivity$1 plat, View v) {
		var _site = Linkage.cells.get(2);

		if (_site == null) {
			try {
				_site = Linkage.keep(
						2,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
								"onClick", onClickType(), onClickHandle()), null);
			} catch (LinkageError _error) {
				_site = Linkage.keep(2, null, _error);
			}
		}

		try {
			((CallSite) _site.get()).getTarget().invokeExact(plat, v);
		} catch (Throwable exc) {
			throw Linkage.<RuntimeException> pass(exc);
		}

	}

	private static MethodType onClickType() {
		var _types = new Class<?>[] { PlatLogoActivity$1.class, View.class };
		return MethodType.methodType(void.class, _types);
	}

	private static MethodHandle onClickHandle() {
		var _handle = Linkage.cells.get(3);
		if (_handle == null) {
			try {
				_handle = Linkage.keep(
						3,
						MethodHandles.lookup().findSpecial(
								PlatLogoActivity$1.class,
								"$$robo$$com_android_internal_app_PlatLogoActivity_1$onClick",
								onClickImplType(), PlatLogoActivity$1.class), null);
			} catch (ReflectiveOperationException exc) {
				_handle = Linkage.keep(3, null, Linkage.failure(exc));
			} catch (LinkageError exc) {
				_handle = Linkage.keep(3, null, exc);
			}
		}
		return (MethodHandle) _handle.get();
	}

	private static MethodType onClickImplType() {
		var _types = new Class<?>[] {  View.class };
		return MethodType.methodType(void.class, _types);
	}

	/**
	 * Builds slot 4 through bootstrapInit, which takes no body handle. It returns whatever object
	 * that site's target yields for this instance, and $$robo$init stores the result in
	 * __robo_data__.
	 */
	private static Object linkInitializing(PlatLogoActivity$1 obj) {
		var _site = Linkage.cells.get(4);

		if (_site == null) {
			try {
				_site = Linkage.keep(
						4,
						Linkage.site(initBootstrapHandle(),
								MethodHandles.lookup(), "initializing",
								initializingType()), null);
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
				_handle = Linkage.keep(
						5,
						MethodHandles.lookup().findStatic(
								InvokeDynamicSupport.class, "bootstrapInit",
								initBootstrapType()), null);
			} catch (ReflectiveOperationException exc) {
				_handle = Linkage.keep(5, null, Linkage.failure(exc));
			} catch (LinkageError exc) {
				_handle = Linkage.keep(5, null, exc);
			}
		}
		return (MethodHandle) _handle.get();
	}

	private static MethodType initBootstrapType() {
		var _parameters = new Class<?>[] { MethodHandles.Lookup.class,
				String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, _parameters);
	}

	private static MethodType initializingType() {
		var _types = new Class<?>[] { PlatLogoActivity$1.class };
		return MethodType.methodType(Object.class, _types);
	}

	// Caches each resolved call site or handle once; a linkage failure is cached and rethrown.
	private static class Linkage {

		/**
		 * Slot layout: 0 constructor site, 1 constructor body handle, 2 onClick site, 3 onClick
		 * body handle, 4 initializing site, 5 bootstrapInit handle, 6 bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(
				7);

		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet lets only the first writer fill a slot. A thread that loses the race gets
		 * back the stored entry, so all callers share one site or one error.
		 */
		static Linkage keep(int slot, Object value, LinkageError error) {
			cells.compareAndSet(slot, null, new Linkage(value, error));
			return cells.get(slot);
		}

		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * parameters go straight to the bootstrap, so parameters[2] is the expected MethodType. A
		 * result that is not a CallSite, or whose target has another type, becomes a
		 * BootstrapMethodError. Errors pass through unchanged.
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

		static Object constant(MethodHandle handle, Object... parameters) {
			try {
				if (handle.type().parameterCount() >= 2
						&& handle.type().parameterType(0) == MethodHandles.Lookup.class) {
					return MethodHandles.identity((Class<?>) parameters[2])
							.invoke(handle.invokeWithArguments(parameters));
				}
				throw new BootstrapMethodError();
			} catch (Error exc) {
				throw exc;
			} catch (Throwable _exc) {
				throw new BootstrapMethodError(_exc);
			}
		}

		/**
		 * Maps each reflective exception to its LinkageError counterpart. For example,
		 * NoSuchMethodException becomes NoSuchMethodError with the same message, and its cause, or
		 * the exception itself, becomes the cause. A cause that is already a LinkageError is
		 * returned as is, and any other reflective exception becomes IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException exc) {
			if (exc.getCause() instanceof LinkageError) {
				return (LinkageError) exc.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(exc
					.getMessage());
			if (exc instanceof IllegalAccessException) {
				error = new IllegalAccessError(exc.getMessage());
			}
			if (exc instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(exc.getMessage());
			}
			if (exc instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(exc.getMessage());
			}
			error.initCause(exc.getCause() != null ? exc.getCause() : exc);
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable exc)
				throws T {
			throw (T) exc;
		}

	}

}
