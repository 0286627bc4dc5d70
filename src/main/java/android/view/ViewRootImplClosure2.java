/*
 * Builds a Runnable that, when run, logs a warning for each View in a stored list and calls
 * requestLayout on it. The pairing of a ViewRootImpl with that list is stored by a private body
 * method. The public constructor and run() reach their body methods only through call sites linked
 * once by InvokeDynamicSupport.bootstrap and cached in the static Linkage.cells array. Every
 * constructor first calls $$robo$init, which sets __robo_data__ through a site linked by
 * bootstrapInit. Each slot caches either a linked item or the LinkageError from linking it, and a
 * cached error is rethrown on every later use.
 */
package android.view;

import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ViewRootImplClosure2 implements Runnable, ShadowedObject {
	/**
	 * Filled once by $$robo$init and returned by $$robo$getData.
	 */
	public Object __robo_data__;
	/**
	 * Raw list read by the run body. Each element must be a View, or the cast there throws
	 * ClassCastException.
	 */
	ArrayList finalRequesters;
	ViewRootImpl viewRoot;

	/**
	 * Reached only through constructSite. It keeps the given list reference rather than a copy, so
	 * changes made to the list before run() are seen by the loop.
	 */
	private void $$robo$$android_view_ViewRootImpl_2$__constructor__(ViewRootImpl impl, ArrayList list) {
		this.viewRoot = impl;
		this.finalRequesters = list;
	}

	/**
	 * The size is read once before the loop. Entries added to the list during the loop are not
	 * visited, and removing entries can push an index past the end. A null list throws
	 * NullPointerException here.
	 */
	private final void $$robo$$android_view_ViewRootImpl_2$run() {
		int numValidRequests = this.finalRequesters.size();
		for (int i = 0; i < numValidRequests; i++) {
			View view = (View) this.finalRequesters.get(i);
			// The message includes the View's toString and is logged under the tag "View" at
			// warning level, once per element.
			Log.w("View", "requestLayout() improperly called by " + view + " during second layout pass: posting in next frame");

			view.requestLayout();
		}
	}

	private void __constructor__(ViewRootImpl impl, ArrayList list) {
		$$robo$$android_view_ViewRootImpl_2$__constructor__(impl, list);
	}

	/**
	 * $$robo$init comes first, so __robo_data__ exists before the fields are set through the site.
	 */
	public ViewRootImplClosure2(ViewRootImpl impl, ArrayList list) {
		$$robo$init();
		constructSite(this, impl, list);
	}

	public void run() {
		runSite(this);
	}

	/**
	 * Sets only __robo_data__; finalRequesters and viewRoot stay null.
	 */
	public ViewRootImplClosure2() {
		$$robo$init();
	}

	/**
	 * Repeated calls leave the first value in place and do not touch the init site again.
	 */
	protected void $$robo$init() {
		if (this.__robo_data__ == null)
		this.__robo_data__ = initSite(this);
	}

	public Object $$robo$getData() {
		return this.__robo_data__;
	}

	/**
	 * Uses slot 0. On first use it links a site named "__constructor__" with type
	 * (ViewRootImplClosure2, ViewRootImpl, ArrayList)void, backed by the private body handle. A
	 * LinkageError is cached so that later constructions fail the same way. invokeExact needs
	 * exactly these three static argument types.
	 */
	private static void constructSite(ViewRootImplClosure2 self, ViewRootImpl impl, ArrayList list) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		// Any throwable from the body, checked or not, reaches the caller unchanged through pass.
		try {
			((CallSite) linked.get()).getTarget().invokeExact(self, impl, list);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Looks up InvokeDynamicSupport.bootstrap once and caches it in slot 1. Both constructSite and
	 * runSite share this handle.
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
		return (MethodHandle) linked.get();
	}

	/**
	 * Four parameters, because the bootstrap receives the body handle as a fourth argument after
	 * lookup, name and type.
	 */
	private static MethodType bootstrapType() {
		Class[] parameters = new Class[4];
		parameters[0] = MethodHandles.Lookup.class;
		parameters[1] = String.class;
		parameters[2] = MethodType.class;
		parameters[3] = MethodHandle.class;
		return MethodType.methodType(CallSite.class, parameters);
	}

	/**
	 * The site type carries the receiver first, matching the handle that findSpecial returns for
	 * the instance body.
	 */
	private static MethodType constructorType() {
		Class[] parameters = new Class[3];
		parameters[0] = ViewRootImplClosure2.class;
		parameters[1] = ViewRootImpl.class;
		parameters[2] = ArrayList.class;
		return MethodType.methodType(Void.TYPE, parameters);
	}

	/**
	 * Caches in slot 2 a non-virtual handle to the private constructor body. Lookup failures
	 * become the matching LinkageError through failure.
	 */
	private static MethodHandle constructorHandle() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ViewRootImplClosure2.class, "$$robo$$android_view_ViewRootImpl_2$__constructor__", constructorImplType(), ViewRootImplClosure2.class), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(2, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Receiver excluded, since findSpecial prepends ViewRootImplClosure2 to these two parameters.
	 */
	private static MethodType constructorImplType() {
		Class[] parameters = new Class[2];
		parameters[0] = ViewRootImpl.class;
		parameters[1] = ArrayList.class;
		return MethodType.methodType(Void.TYPE, parameters);
	}

	/**
	 * Slot 3 holds the run site and slot 4 holds its body handle. Linking errors are cached like
	 * those in constructSite.
	 */
	private static void runSite(ViewRootImplClosure2 self) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(self);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType runType() {
		Class[] parameters = new Class[1];
		parameters[0] = ViewRootImplClosure2.class;
		return MethodType.methodType(Void.TYPE, parameters);
	}

	private static MethodHandle runHandle() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ViewRootImplClosure2.class, "$$robo$$android_view_ViewRootImpl_2$run", runImplType(), ViewRootImplClosure2.class), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(4, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType runImplType() {
		Class[] parameters = new Class[0];
		return MethodType.methodType(Void.TYPE, parameters);
	}

	/**
	 * Uses slots 5 and 6. The init bootstrap takes no body handle, and the target returns the
	 * Object stored in __robo_data__.
	 */
	private static Object initSite(ViewRootImplClosure2 self) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Resolves InvokeDynamicSupport.bootstrapInit with a three-parameter type, unlike the
	 * four-parameter bootstrap.
	 */
	private static MethodHandle initBootstrapHandle() {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(6, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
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
		parameters[0] = ViewRootImplClosure2.class;
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Pairs a linked value with the error from linking it; get() returns the value or throws the
	 * error.
	 */
	private static final class Linkage {
		final Object value;
		final LinkageError error;
		/**
		 * Seven slots, indexed 0 to 6 by the helpers above, static so that every instance shares
		 * one set of links.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Only the first store into an empty slot wins. Callers always get the stored entry back,
		 * even when their own was discarded in a race.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * Checks that the bootstrap result is a CallSite whose target type equals arguments[2],
		 * the requested MethodType. Any non-Error failure is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * The later instanceof checks overwrite the default, so the most specific of the three
		 * mappings applies. The cause is the original cause when there is one, otherwise the
		 * exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if ((thrown.getCause() instanceof LinkageError)) {
				return (LinkageError) thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if ((thrown instanceof IllegalAccessException)) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if ((thrown instanceof NoSuchMethodException)) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if ((thrown instanceof NoSuchFieldException)) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		// Rethrows any throwable without declaring it as checked.
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// Unchecked cast of the type variable; it never returns, and the return type exists
			// only so callers can write throw.
			throw (T) thrown;
		}
	}
}
