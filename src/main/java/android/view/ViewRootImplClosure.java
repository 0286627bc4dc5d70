/*
 * Builds a Runnable that, when run, destroys the given ViewRootImpl's resize buffer and clears
 * that field. The public constructor and run() do not act directly. Each calls a static helper
 * that links a CallSite once through InvokeDynamicSupport.bootstrap, giving it a direct handle to
 * a private body method, and then invokes the site's target. Every constructor first calls
 * $$robo$init, which fills __robo_data__ through a second site linked by bootstrapInit. The seven
 * slots of Linkage.cells each cache one linked value, or the LinkageError met while linking it, so
 * later calls reuse that value or rethrow that error.
 */
package android.view;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ViewRootImplClosure implements Runnable, ShadowedObject {
	/**
	 * Set by $$robo$init from the init call site and handed out by $$robo$getData.
	 */
	public Object __robo_data__;
	ViewRootImpl viewRoot;

	/**
	 * Reached only through the site linked in constructSite; it stores the root that run() later
	 * acts on.
	 */
	private void $$robo$$android_view_ViewRootImpl_1$__constructor__(ViewRootImpl impl) {
		this.viewRoot = impl;
	}

	/**
	 * Reached only through runSite. Precondition: viewRoot and its mResizeBuffer must be non-null,
	 * since both are dereferenced without a check.
	 */
	private final void $$robo$$android_view_ViewRootImpl_1$run() {
		this.viewRoot.mResizeBuffer.destroy();
		this.viewRoot.mResizeBuffer = null;
	}

	private void __constructor__(ViewRootImpl impl) {
		$$robo$$android_view_ViewRootImpl_1$__constructor__(impl);
	}

	/**
	 * $$robo$init runs before the body, so __robo_data__ is already set when viewRoot is assigned.
	 */
	public ViewRootImplClosure(ViewRootImpl impl) {
		$$robo$init();
		constructSite(this, impl);
	}

	public void run() {
		runSite(this);
	}

	/**
	 * Only fills __robo_data__; viewRoot stays null.
	 */
	public ViewRootImplClosure() {
		$$robo$init();
	}

	/**
	 * The null check keeps the first value, so a second call does not link or invoke the init site
	 * again.
	 */
	protected void $$robo$init() {
		if (this.__robo_data__ == null)
		this.__robo_data__ = initSite(this);
	}

	public Object $$robo$getData() {
		return this.__robo_data__;
	}

	/**
	 * Reads slot 0 and links only when it is empty. It passes the bootstrap handle, this class's
	 * lookup, the name "__constructor__", the site type (ViewRootImplClosure, ViewRootImpl)void
	 * and the body handle. A LinkageError raised while linking is cached in the slot in place of
	 * the site, so every later construction rethrows that same error.
	 */
	private static void constructSite(ViewRootImplClosure self, ViewRootImpl impl) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		// invokeExact needs the call shape (self, impl) returning void to match constructorType
		// exactly. Anything the target throws is rethrown as is by pass, with no wrapping.
		try {
			((CallSite) linked.get()).getTarget().invokeExact(self, impl);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Resolves InvokeDynamicSupport.bootstrap into slot 1. A failed lookup is turned into the
	 * matching LinkageError and cached, so linked.get() throws it on this call and on every later
	 * one.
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
	 * Must match bootstrap's declared parameters and return type exactly, or findStatic fails with
	 * NoSuchMethodException.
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
	 * The receiver comes first because the site target is invoked with self as an explicit
	 * argument.
	 */
	private static MethodType constructorType() {
		Class[] parameters = new Class[2];
		parameters[0] = ViewRootImplClosure.class;
		parameters[1] = ViewRootImpl.class;
		return MethodType.methodType(Void.TYPE, parameters);
	}

	/**
	 * findSpecial, with this class as the caller, gives a handle to the private body that skips
	 * virtual dispatch. Its type is (ViewRootImplClosure, ViewRootImpl)void, which matches
	 * constructorType as Linkage.site requires.
	 */
	private static MethodHandle constructorHandle() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ViewRootImplClosure.class, "$$robo$$android_view_ViewRootImpl_1$__constructor__", constructorImplType(), ViewRootImplClosure.class), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(2, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Leaves out the receiver because findSpecial adds it as the first parameter.
	 */
	private static MethodType constructorImplType() {
		Class[] parameters = new Class[1];
		parameters[0] = ViewRootImpl.class;
		return MethodType.methodType(Void.TYPE, parameters);
	}

	/**
	 * Same steps as constructSite, using slot 3 for the site and slot 4 for the body handle.
	 */
	private static void runSite(ViewRootImplClosure self) {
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
		parameters[0] = ViewRootImplClosure.class;
		return MethodType.methodType(Void.TYPE, parameters);
	}

	private static MethodHandle runHandle() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ViewRootImplClosure.class, "$$robo$$android_view_ViewRootImpl_1$run", runImplType(), ViewRootImplClosure.class), null);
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
	 * Bootstrapped with only a lookup, a name and a type, and no body handle. The target maps self
	 * to an Object, which becomes __robo_data__.
	 */
	private static Object initSite(ViewRootImplClosure self) {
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
		parameters[0] = ViewRootImplClosure.class;
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Holds either a linked value or the error that linking raised, never used as both.
	 */
	private static final class Linkage {
		final Object value;
		final LinkageError error;
		/**
		 * One slot per linked item (0 to 6), shared by all instances, so linking happens once for
		 * the class rather than once per object.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * If two threads link the same slot, compareAndSet keeps the first result and both re-read
		 * it. For example, if A and B both build a run site, A stores first and B discards its own
		 * and gets A's.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		/**
		 * Rethrows the same cached error object on each call.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * arguments[2] is the MethodType that follows the lookup and the name. The returned
		 * CallSite's target must equal it exactly. Errors pass through, and any other throwable is
		 * wrapped in BootstrapMethodError.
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
		 * A LinkageError cause is returned unchanged. Otherwise the result starts as
		 * IncompatibleClassChangeError and is replaced by a narrower type. For example, a
		 * NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause is that
		 * exception.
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
			// Never returns normally. The RuntimeException return type only lets callers write
			// throw pass(...), so the compiler sees the catch block end.
			throw (T) thrown;
		}
	}
}
