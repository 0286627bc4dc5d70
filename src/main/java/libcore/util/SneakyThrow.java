/*
 * Lets callers throw any Throwable, checked or not, without declaring it, by casting it to an
 * erased type parameter T. Each public entry point, the constructor, sneakyThrow and sneakyThrow2,
 * does not run its body directly: it calls through a CallSite built by a bootstrap method in
 * Robolectric's InvokeDynamicSupport, which receives a handle to the matching private $$robo$$
 * body. Call sites and the handles used to build them are linked on first use and cached in the
 * ten slots of Linkage.cells, so later calls reuse the stored result. Concurrent first calls may
 * each link, but all of them end up using the one Linkage that was stored first. A linking failure
 * is cached the same way and rethrown on every later use.
 */
package libcore.util;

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
 * A helper class to throw checked exceptions from methods without declaring
 * them as thrown.
 */
@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric"
        + " shadow for it.")
@SuppressWarnings({"unchecked", "unused"})
public class SneakyThrow implements ShadowedObject {

	// Per-instance data returned by the initializing call site; set once by $$robo$init and handed
	// out by $$robo$getData.
	public Object __robo_data__;

	private void $$robo$$libcore_util_SneakyThrow$__constructor__() {
	}

	// Body behind the sneakyThrow call site; it calls the public sneakyThrow2, so the throw goes
	// through a second call site before reaching the cast.
	private static final void $$robo$$libcore_util_SneakyThrow$sneakyThrow(Throwable t) {
		sneakyThrow2(t);
	}

	private static final <T extends Throwable> void $$robo$$libcore_util_SneakyThrow$sneakyThrow2(Throwable t) throws T {
		// The unchecked cast erases to Throwable, so it never fails at run time, and the compiler
		// accepts the throw with only T declared; with T inferred as RuntimeException, callers
		// need no throws clause.
		throw (T) t;
	}

	private void __constructor__() {
		$$robo$$libcore_util_SneakyThrow$__constructor__();
	}

	public SneakyThrow() {
		// Data initialization must come before invokeConstructor so __robo_data__ is already set
		// when the constructor call site runs on this object.
		$$robo$init();
		invokeConstructor(this);
	}

	public static void sneakyThrow(Throwable e) {
		invokeSneakyThrow(e);
	}

	private static <T extends Throwable> void sneakyThrow2(Throwable e) throws T {
		invokeSneakyThrow2(e);
	}

	protected void $$robo$init() {
		// The null check keeps the first value if this runs more than once for the same object.
		if (__robo_data__ == null) {
			__robo_data__ = initializeTarget(this);
		}
	}

	@Override
	public Object $$robo$getData() {
		return __robo_data__;
	}

	private static void invokeConstructor(SneakyThrow target) {
		// Cell 0 holds the constructor call site of type (SneakyThrow)void, which matches the
		// invokeExact call below with one SneakyThrow argument and no result.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"__constructor__",
					constructorType(),
					constructorHandle()),
				null);
			} catch (LinkageError e) {
				// Storing the failure means linked.get() throws this same LinkageError now and on
				// every later call, with no relinking.
				linked = Linkage.keep(0, null, e);
			}
		}
		// invokeExact needs the static argument and return types here to equal the site type
		// exactly; Linkage.site has already rejected targets of any other type.
		try {
			((CallSite) linked.get()).getTarget().invokeExact(target);
		} catch (Throwable thrown) {
			// Rethrows whatever the target threw, checked or not, without wrapping it.
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				// findStatic needs the exact type (Lookup, String, MethodType,
				// MethodHandle)CallSite; a mismatch raises NoSuchMethodException, which failure
				// turns into NoSuchMethodError.
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(1, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linked = Linkage.keep(1, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType constructorType() {
		Class<?>[] parameters = { SneakyThrow.class };
		return MethodType.methodType(void.class, parameters);
	}

	private static MethodHandle constructorHandle() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				// findSpecial with SneakyThrow as the special caller binds the private instance
				// body with no virtual dispatch, giving a handle of type (SneakyThrow)void: the
				// receiver is placed before emptyType's empty parameter list.
				linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(
					SneakyThrow.class,
					"$$robo$$libcore_util_SneakyThrow$__constructor__",
					emptyType(),
					SneakyThrow.class),
				null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(2, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linked = Linkage.keep(2, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType emptyType() {
		Class<?>[] parameters = { };
		return MethodType.methodType(void.class, parameters);
	}

	private static void invokeSneakyThrow(Throwable t) {
		// Cell 3 holds the sneakyThrow site; it uses the static bootstrap because there is no
		// receiver to pass.
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(
					staticBootstrapHandle(),
					MethodHandles.lookup(),
					"sneakyThrow",
					throwableType(),
					sneakyThrowHandle()),
				null);
			} catch (LinkageError e) {
				linked = Linkage.keep(3, null, e);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(t);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle staticBootstrapHandle() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				// bootstrapStatic is looked up with the same bootstrapType as bootstrap; the two
				// differ only by name.
				linked = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapStatic", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(4, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linked = Linkage.keep(4, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType throwableType() {
		Class<?>[] parameters = { Throwable.class };
		return MethodType.methodType(void.class, parameters);
	}

	private static MethodHandle sneakyThrowHandle() {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5, MethodHandles.lookup().findStatic(
					SneakyThrow.class,
					"$$robo$$libcore_util_SneakyThrow$sneakyThrow",
					throwableType()),
				null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(5, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linked = Linkage.keep(5, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static void invokeSneakyThrow2(Throwable t) {
		// Same linking as invokeSneakyThrow, but in cell 6, with the sneakyThrow2 body as the
		// target.
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6, Linkage.site(
					staticBootstrapHandle(),
					MethodHandles.lookup(),
					"sneakyThrow2",
					throwableType(),
					sneakyThrow2Handle()),
				null);
			} catch (LinkageError e) {
				linked = Linkage.keep(6, null, e);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(t);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle sneakyThrow2Handle() {
		Linkage linked = Linkage.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage.keep(7, MethodHandles.lookup().findStatic(
					SneakyThrow.class,
					"$$robo$$libcore_util_SneakyThrow$sneakyThrow2",
					throwableType()),
				null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(7, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linked = Linkage.keep(7, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static Object initializeTarget(SneakyThrow target) {
		Linkage linked = Linkage.cells.get(8);
		if (linked == null) {
			try {
				// This site gets no implementation handle, which is why initBootstrapType lists
				// only three parameters.
				linked = Linkage.keep(8, Linkage.site(
					initBootstrapHandle(),
					MethodHandles.lookup(),
					"initializing",
					initType()),
				null);
			} catch (LinkageError e) {
				linked = Linkage.keep(8, null, e);
			}
		}
		try {
			// The Object cast makes invokeExact's symbolic return type Object, matching initType's
			// (SneakyThrow)Object.
			return ((Object) ((CallSite) linked.get()).getTarget().invokeExact(target));
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle initBootstrapHandle() {
		Linkage linked = Linkage.cells.get(9);
		if (linked == null) {
			try {
				linked = Linkage.keep(9, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(9, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linked = Linkage.keep(9, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType initBootstrapType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType initType() {
		Class<?>[] parameters = { SneakyThrow.class };
		return MethodType.methodType(Object.class, parameters);
	}

	private static final class Linkage {

		/**
		 * Slot map: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 sneakyThrow site, 4
		 * static bootstrap, 5 sneakyThrow handle, 6 sneakyThrow2 site, 7 sneakyThrow2 handle, 8
		 * init site, 9 init bootstrap; null means not linked yet.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(10);

		final Object value;

		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet installs the new entry only into an empty slot; a losing racer's entry
			// is dropped and the winner's is returned, so all callers share one Linkage.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				// arguments[2] is the requested MethodType; a target of any other type would fail
				// at invokeExact, so it is rejected here.
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				// Requires a bootstrap whose first parameter is Lookup, then converts its result
				// through identity on the class in arguments[2].
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
			// A LinkageError already carried as the cause is returned as is.
			if (reflectiveOperationException.getCause() instanceof LinkageError) {
				return (LinkageError) reflectiveOperationException.getCause();
			}
			LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
			// The three exception types are disjoint, so at most one of these checks replaces the
			// default; for example, ClassNotFoundException keeps IncompatibleClassChangeError.
			if (reflectiveOperationException instanceof IllegalAccessException) {
				linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
			}
			if (reflectiveOperationException instanceof NoSuchMethodException) {
				linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
			}
			if (reflectiveOperationException instanceof NoSuchFieldException) {
				linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
			}
			// The cause becomes the exception's own cause if it has one, otherwise the exception
			// itself.
			linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
			return linkageError;
		}

		/**
		 * Use this declaration to pass any throwable:
		 * {@code throw Linkage.<RuntimeException>pass(throwable);}
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			// The RuntimeException return type lets callers write throw pass(t), which satisfies
			// flow analysis; the method always throws and never returns.
			throw (T) t;
		}
	}
}
