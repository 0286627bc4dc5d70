/*
 * An IOException subclass whose construction goes through Robolectric's InvokeDynamicSupport. The
 * message constructor first hands s to IOException, then fills __robo_data__ through the init call
 * site, and then invokes the constructor call site, whose bootstrap receives a handle to the
 * private $$robo$$ body that takes the message. The no-argument constructor only fills the data.
 * Call sites and handles are linked on first use and stored in five Linkage.cells slots, and
 * failures are cached and rethrown in the same way as successful links.
 */
package org.apache.http;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Signals a premature I/O connection close.
 */
public class ConnectionClosedException extends IOException implements ShadowedObject {

	/**
	 * Per-instance data from the init call site, set once by $$robo$init.
	 */
	public Object __robo_data__;

	private static long serialVersionUID = 617550366255636674L;

	private void $$robo$$org_apache_http_ConnectionClosedException$__constructor__(String message) {
	}

	private void __constructor__(String s) {
		$$robo$$org_apache_http_ConnectionClosedException$__constructor__(s);
	}

	public ConnectionClosedException(String s) {
		// Java requires super(s) first, so the detail message is already set before data
		// initialization and constructor dispatch.
		super(s);
		$$robo$init();
		invokeConstructor(this, s);
	}

	/**
	 * Creates a new IOException with {@code null} as its detail message.
	 * The cause is not initialized, and may subsequently be initialized by a call to {@link
	 * #initCause}.
	 */
	public ConnectionClosedException() {
		// Only the data is initialized on this path; no constructor call site is invoked, and the
		// message stays null.
		$$robo$init();
	}

	protected void $$robo$init() {
		if (__robo_data__ == null) {
			__robo_data__ = initializeTarget(this);
		}
	}

	@Override
	public Object $$robo$getData() {
		return __robo_data__;
	}

	private static void invokeConstructor(ConnectionClosedException target, String message) {
		// Cell 0 holds the site of type (ConnectionClosedException, String)void, which matches
		// invokeExact(target, message) exactly.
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
				// The failure is cached, so linked.get() rethrows this LinkageError on every call.
				linked = Linkage.keep(0, null, e);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(target, message);
		} catch (Throwable thrown) {
			// Rethrows the target's throwable unwrapped, even though this method declares no
			// checked exceptions.
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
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
		Class<?>[] parameters = { ConnectionClosedException.class, String.class };
		return MethodType.methodType(void.class, parameters);
	}

	private static MethodHandle constructorHandle() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				// The handle type is the receiver followed by messageType's String, giving
				// (ConnectionClosedException, String)void, the same as constructorType.
				linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(
					ConnectionClosedException.class,
					"$$robo$$org_apache_http_ConnectionClosedException$__constructor__",
					messageType(),
					ConnectionClosedException.class),
				null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(2, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linked = Linkage.keep(2, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType messageType() {
		Class<?>[] parameters = { String.class };
		return MethodType.methodType(void.class, parameters);
	}

	private static Object initializeTarget(ConnectionClosedException target) {
		// Cell 3 holds the init site; passing no implementation handle matches the three-parameter
		// initBootstrapType.
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(
					initBootstrapHandle(),
					MethodHandles.lookup(),
					"initializing",
					initType()),
				null);
			} catch (LinkageError e) {
				linked = Linkage.keep(3, null, e);
			}
		}
		try {
			// The Object cast keeps invokeExact's return type equal to initType's Object.
			return ((Object) ((CallSite) linked.get()).getTarget().invokeExact(target));
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle initBootstrapHandle() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(4, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linked = Linkage.keep(4, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType initBootstrapType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType initType() {
		Class<?>[] parameters = { ConnectionClosedException.class };
		return MethodType.methodType(Object.class, parameters);
	}

	private static final class Linkage {

		/**
		 * Slot map: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 init site, 4 init
		 * bootstrap; null means not linked yet.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(5);

		final Object value;

		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// Only the first entry stored in a slot survives; later racers get that entry back.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			// A cached link failure is thrown on every use of the slot.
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
				// arguments[2] is the requested type; a target of another type is rejected before
				// any invokeExact call.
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
			// A LinkageError already carried as the cause is reused directly.
			if (reflectiveOperationException.getCause() instanceof LinkageError) {
				return (LinkageError) reflectiveOperationException.getCause();
			}
			LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
			if (reflectiveOperationException instanceof IllegalAccessException) {
				linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
			}
			if (reflectiveOperationException instanceof NoSuchMethodException) {
				linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
			}
			if (reflectiveOperationException instanceof NoSuchFieldException) {
				linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
			}
			// The cause is the original cause when present, otherwise the reflective exception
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
			// Always throws; the return type only lets callers write throw pass(t).
			throw (T) t;
		}
	}
}
