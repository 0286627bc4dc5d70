/*
 * Represents an array type whose component is a generic Type, answering getGenericComponentType
 * and toString from one stored component type. The constructor and public methods do not run their
 * logic themselves. Each passes through a lazily linked call site built by InvokeDynamicSupport's
 * bootstrap method, which is handed a handle to the matching private $$robo$$ method holding the
 * real body. Linked call sites, method handles and any linking errors are cached by fixed index in
 * the nested Linkage cells, so later calls reuse the first stored result. Both constructors first
 * fill __robo_data__ through a separate initializing call site.
 */
package libcore.reflect;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements a generic array Type.
 */
@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class GenericArrayTypeImpl implements GenericArrayType, ShadowedObject {
	/**
	 * Real constructor body, reached only through the call site in invokeConstructor, which binds
	 * it with findSpecial; it stores the argument as given, with no null check.
	 */
	private void $$robo$$libcore_reflect_GenericArrayTypeImpl$__constructor__(Type componentType) {
        this.componentType = componentType;
    }

    /**
     * Element type of the array, read by both getGenericComponentType and toString; the
     * no-argument constructor leaves it null.
     */
    private Type componentType;

    /**
     * Returns the resolved type for a parameterized component type, otherwise the component type itself.
     */
    private final Type $$robo$$libcore_reflect_GenericArrayTypeImpl$getGenericComponentType() {
        // The case is chosen by attempting the cast rather than testing instanceof: a
        // ClassCastException means the component is some other Type, such as a Class, and it is
        // returned exactly as stored.
        try {
            return ((ParameterizedTypeImpl) componentType).getResolvedType();
        } catch (ClassCastException e) {
            return componentType;
        }
    }

    private final String $$robo$$libcore_reflect_GenericArrayTypeImpl$toString() {
        // Appends one pair of brackets to the component's own text, so a component whose toString
        // is "T" gives "T[]"; componentType must be non-null here or the call throws
        // NullPointerException.
        return componentType.toString() + "[]";
    }

    /**
     * Named entry point for the constructor body; it only forwards to the $$robo$$ method.
     */
    private void __constructor__(Type type) {
		$$robo$$libcore_reflect_GenericArrayTypeImpl$__constructor__(type);
	}

	/**
	 * Sets up __robo_data__ first, then hands this and the type to invokeConstructor, whose call
	 * site was linked with the private constructor body as its implementation handle.
	 */
	public GenericArrayTypeImpl(Type type) {
		$$robo$init();
		invokeConstructor(this, type);
	}

	/**
	 * Dispatches through the call site in cell 3 rather than computing the result here.
	 */
	public java.lang.reflect.Type getGenericComponentType() {
		return invokeGetGenericComponentType(this);
	}

	public java.lang.String toString() {
		return invokeToString(this);
	}

	/**
	 * Per-instance data slot obtained from the initializing call site; $$robo$init fills it only
	 * while it is null, so repeated calls keep the first value.
	 */
	public Object __robo_data__;
	/**
	 * Only fills __robo_data__; componentType is not assigned and stays null.
	 */
	public GenericArrayTypeImpl() {
		$$robo$init();
	}
	protected void $$robo$init() {
		if (__robo_data__ == null) {
			__robo_data__ = initializeData(this);
		}
	}
	public Object $$robo$getData() {
		return __robo_data__;
	}
	/**
	 * Cell 0 holds one of three things: a CallSite to reuse, a cached LinkageError that is
	 * rethrown on every call, or nothing. When empty, the site is built by Linkage.site from
	 * (lookup, "__constructor__", constructorType, constructorHandle). A LinkageError raised while
	 * building is stored as well, so linking is never retried. invokeExact then requires the
	 * argument types to match constructorType exactly: (GenericArrayTypeImpl, Type)void.
	 */
	private static void invokeConstructor(GenericArrayTypeImpl target, java.lang.reflect.Type type) {
		java.lang.invoke.CallSite linked;
		Linkage linkage = Linkage.cells.get(0);
		if (linkage != null) {java.lang.Error failure=linkage.error; if (failure != null) {throw failure;}Object value = linkage.value; linked = (java.lang.invoke.CallSite) value;}
		else {
			try {
				linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null); linked = (java.lang.invoke.CallSite) linkage.get();
			} catch (java.lang.LinkageError failure) {
				linkage = Linkage.keep(0, null, failure); linked = (java.lang.invoke.CallSite) linkage.get();
			}
		}
		// Any throwable from the target, checked or not, is rethrown unchanged through
		// Linkage.pass.
		try {
			linked.getTarget().invokeExact(target, type);
		} catch (java.lang.Throwable throwable) {throw Linkage.pass(throwable);}
	}
	/**
	 * Resolves InvokeDynamicSupport.bootstrap once and caches it in cell 1. A reflective lookup
	 * failure is converted to the matching LinkageError by Linkage.failure and cached like any
	 * other linking error.
	 */
	private static java.lang.invoke.MethodHandle bootstrapHandle() {
		java.lang.invoke.MethodHandle linked;
		Linkage linkage = Linkage.cells.get(1);
		if (linkage != null) {java.lang.Error failure=linkage.error; if (failure != null) {throw failure;}Object value = linkage.value; linked = (java.lang.invoke.MethodHandle) value;}
		else {
			try {
				linkage = Linkage.keep(1
			, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); linked = (java.lang.invoke.MethodHandle) linkage.get();
			} catch (java.lang.ReflectiveOperationException failure) {
				linkage = Linkage.keep(1, null, Linkage.failure(failure)); linked = (java.lang.invoke.MethodHandle) linkage.get();
			} catch (java.lang.LinkageError failure) {
				linkage = Linkage.keep(1, null, failure); linked = (java.lang.invoke.MethodHandle) linkage.get();
			}
		}
		return linked;
	}
	/**
	 * Bootstrap signature is (Lookup, String name, MethodType, MethodHandle implementation)
	 * returning CallSite; the four values passed to Linkage.site line up with these parameters in
	 * this order.
	 */
	private static java.lang.invoke.MethodType bootstrapType() {
		java.lang.Class<?>[] args =
		new java.lang.Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class};
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, args);
	}
	/**
	 * Call-site type with the receiver as an explicit first parameter; Linkage.site checks that
	 * the bootstrapped target has exactly this type.
	 */
	private static java.lang.invoke.MethodType constructorType() {
		java.lang.Class<?>[] args =
		new java.lang.Class<?>[]{GenericArrayTypeImpl.class, Type.class};
		return java.lang.invoke.MethodType.methodType(void.class, args);
	}
	/**
	 * findSpecial with this class as the special caller gives non-virtual access to the private
	 * constructor body. The resulting handle prepends the receiver, so the (Type)void shape from
	 * constructorImplType becomes (GenericArrayTypeImpl, Type)void, matching constructorType.
	 */
	private static java.lang.invoke.MethodHandle constructorHandle() {
		java.lang.invoke.MethodHandle linked;
		Linkage linkage = Linkage.cells.get(2);
		if (linkage != null) {java.lang.Error failure=linkage.error; if (failure != null) {throw failure;}Object value = linkage.value; linked = (java.lang.invoke.MethodHandle) value;}
		else {
			try {
				linkage = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(GenericArrayTypeImpl.class, "$$robo$$libcore_reflect_GenericArrayTypeImpl$__constructor__", constructorImplType(), GenericArrayTypeImpl.class)
			, null); linked = (java.lang.invoke.MethodHandle) linkage.get();
			} catch (java.lang.ReflectiveOperationException failure) {
				linkage = Linkage.keep(2, null, Linkage.failure(failure)); linked = (java.lang.invoke.MethodHandle) linkage.get();
			} catch (java.lang.LinkageError failure) {
				linkage = Linkage.keep(2, null, failure); linked = (java.lang.invoke.MethodHandle) linkage.get();
			}
		}
		return linked;
	}
	private static java.lang.invoke.MethodType constructorImplType() {
		java.lang.Class<?>[] args =
		new java.lang.Class<?>[]{Type.class};
		return java.lang.invoke.MethodType.methodType(void.class, args);
	}
	/**
	 * Same lazy pattern on cell 3, with site type (GenericArrayTypeImpl)Type. The cast on the
	 * invokeExact result is needed so the call's symbolic return type is exactly Type.
	 */
	private static java.lang.reflect.Type invokeGetGenericComponentType(GenericArrayTypeImpl target) {
		java.lang.invoke.CallSite linked;
		Linkage linkage = Linkage.cells.get(3);
		if (linkage != null) {java.lang.Error failure=linkage.error; if (failure != null) {throw failure;}Object value = linkage.value; linked = (java.lang.invoke.CallSite) value;}
		else {
			try {
				linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "getGenericComponentType", getGenericComponentTypeSiteType(), getGenericComponentTypeHandle()), null); linked = (java.lang.invoke.CallSite) linkage.get();
			} catch (java.lang.LinkageError failure) {
				linkage = Linkage.keep(3, null, failure); linked = (java.lang.invoke.CallSite) linkage.get();
			}
		}
		try {
			return (java.lang.reflect.Type) linked.getTarget().invokeExact(target);
		} catch (java.lang.Throwable throwable) {throw Linkage.pass(throwable);}
	}
	private static java.lang.invoke.MethodType getGenericComponentTypeSiteType() {
		java.lang.Class<?>[] args =
		new java.lang.Class<?>[]{GenericArrayTypeImpl.class};
		return java.lang.invoke.MethodType.methodType(java.lang.reflect.Type.class, args);
	}
	/**
	 * Cell 4 caches the handle to the private getGenericComponentType body; noArgsTypeType is
	 * ()Type because findSpecial adds the receiver itself.
	 */
	private static java.lang.invoke.MethodHandle getGenericComponentTypeHandle() {
		java.lang.invoke.MethodHandle linked;
		Linkage linkage = Linkage.cells.get(4);
		if (linkage != null) {java.lang.Error failure=linkage.error; if (failure != null) {throw failure;}Object value = linkage.value; linked = (java.lang.invoke.MethodHandle) value;}
		else {
			try {
				linkage = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(GenericArrayTypeImpl.class, "$$robo$$libcore_reflect_GenericArrayTypeImpl$getGenericComponentType", noArgsTypeType(), GenericArrayTypeImpl.class)
			, null); linked = (java.lang.invoke.MethodHandle) linkage.get();
			} catch (java.lang.ReflectiveOperationException failure) {
				linkage = Linkage.keep(4, null, Linkage.failure(failure)); linked = (java.lang.invoke.MethodHandle) linkage.get();
			} catch (java.lang.LinkageError failure) {
				linkage = Linkage.keep(4, null, failure); linked = (java.lang.invoke.MethodHandle) linkage.get();
			}
		}
		return linked;
	}
	private static java.lang.invoke.MethodType noArgsTypeType() {
		java.lang.Class<?>[] args =
		new java.lang.Class<?>[]{};
		return java.lang.invoke.MethodType.methodType(java.lang.reflect.Type.class, args);
	}
	/**
	 * Cell 5 holds the toString call site, built the same way with site type
	 * (GenericArrayTypeImpl)String and the implementation handle from toStringHandle in cell 6.
	 */
	private static java.lang.String invokeToString(GenericArrayTypeImpl target) {
		java.lang.invoke.CallSite linked;
		Linkage linkage = Linkage.cells.get(5);
		if (linkage != null) {java.lang.Error failure=linkage.error; if (failure != null) {throw failure;}Object value = linkage.value; linked = (java.lang.invoke.CallSite) value;}
		else {
			try {
				linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "toString", toStringSiteType(), toStringHandle()), null); linked = (java.lang.invoke.CallSite) linkage.get();
			} catch (java.lang.LinkageError failure) {
				linkage = Linkage.keep(5, null, failure); linked = (java.lang.invoke.CallSite) linkage.get();
			}
		}
		try {
			return (java.lang.String) linked.getTarget().invokeExact(target);
		} catch (java.lang.Throwable throwable) {throw Linkage.pass(throwable);}
	}
	private static java.lang.invoke.MethodType toStringSiteType() {
		java.lang.Class<?>[] args =
		new java.lang.Class<?>[]{GenericArrayTypeImpl.class};
		return java.lang.invoke.MethodType.methodType(java.lang.String.class, args);
	}
	/**
	 * Cell 6 caches the non-virtual handle to the private toString body, whose ()String type comes
	 * from toStringImplType.
	 */
	private static java.lang.invoke.MethodHandle toStringHandle() {
		java.lang.invoke.MethodHandle linked;
		Linkage linkage = Linkage.cells.get(6);
		if (linkage != null) {java.lang.Error failure=linkage.error; if (failure != null) {throw failure;}Object value = linkage.value; linked = (java.lang.invoke.MethodHandle) value;}
		else {
			try {
				linkage = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(GenericArrayTypeImpl.class, "$$robo$$libcore_reflect_GenericArrayTypeImpl$toString", toStringImplType(), GenericArrayTypeImpl.class)
			, null); linked = (java.lang.invoke.MethodHandle) linkage.get();
			} catch (java.lang.ReflectiveOperationException failure) {
				linkage = Linkage.keep(6, null, Linkage.failure(failure)); linked = (java.lang.invoke.MethodHandle) linkage.get();
			} catch (java.lang.LinkageError failure) {
				linkage = Linkage.keep(6, null, failure); linked = (java.lang.invoke.MethodHandle) linkage.get();
			}
		}
		return linked;
	}
	private static java.lang.invoke.MethodType toStringImplType() {
		java.lang.Class<?>[] args =
		new java.lang.Class<?>[]{};
		return java.lang.invoke.MethodType.methodType(java.lang.String.class, args);
	}
	/**
	 * Cell 7 holds the data-initializing site. Unlike the method sites it is bootstrapped by
	 * bootstrapInit with only (lookup, "initializing", type), so the arguments[2] that
	 * Linkage.site checks is initializeSiteType, (GenericArrayTypeImpl)Object.
	 */
	private static java.lang.Object initializeData(GenericArrayTypeImpl target) {
		java.lang.invoke.CallSite linked;
		Linkage linkage = Linkage.cells.get(7);
		if (linkage != null) {java.lang.Error failure=linkage.error; if (failure != null) {throw failure;}Object value = linkage.value; linked = (java.lang.invoke.CallSite) value;}
		else {
			try {
				linkage = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initializeSiteType()), null); linked = (java.lang.invoke.CallSite) linkage.get();
			} catch (java.lang.LinkageError failure) {
				linkage = Linkage.keep(7, null, failure); linked = (java.lang.invoke.CallSite) linkage.get();
			}
		}
		try {
			return (java.lang.Object) linked.getTarget().invokeExact(target);
		} catch (java.lang.Throwable throwable) {throw Linkage.pass(throwable);}
	}
	/**
	 * Cell 8 caches InvokeDynamicSupport.bootstrapInit, whose three-parameter signature comes from
	 * bootstrapInitType.
	 */
	private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
		java.lang.invoke.MethodHandle linked;
		Linkage linkage = Linkage.cells.get(8);
		if (linkage != null) {java.lang.Error failure=linkage.error; if (failure != null) {throw failure;}Object value = linkage.value; linked = (java.lang.invoke.MethodHandle) value;}
		else {
			try {
				linkage = Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType())
			, null); linked = (java.lang.invoke.MethodHandle) linkage.get();
			} catch (java.lang.ReflectiveOperationException failure) {
				linkage = Linkage.keep(8, null, Linkage.failure(failure)); linked = (java.lang.invoke.MethodHandle) linkage.get();
			} catch (java.lang.LinkageError failure) {
				linkage = Linkage.keep(8, null, failure); linked = (java.lang.invoke.MethodHandle) linkage.get();
			}
		}
		return linked;
	}
	private static java.lang.invoke.MethodType bootstrapInitType() {
		java.lang.Class<?>[] args =
		new java.lang.Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, args);
	}
	private static java.lang.invoke.MethodType initializeSiteType() {
		java.lang.Class<?>[] args =
		new java.lang.Class<?>[]{GenericArrayTypeImpl.class};
		return java.lang.invoke.MethodType.methodType(java.lang.Object.class, args);
	}

	/**
	 * Holds one resolved value or one LinkageError per cell; instances are immutable, and the
	 * shared cells array is written only through keep.
	 */
	private static final class Linkage {
		/**
		 * Nine cells, one for each index 0 to 8 used above; an index outside this range throws
		 * IndexOutOfBoundsException.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(9);
		final Object value;
		final java.lang.LinkageError error;
		Linkage(Object value, java.lang.LinkageError error) {
			this.value = value;
			this.error = error;
		}
		/**
		 * compareAndSet from null lets the first thread that finishes linking win. A thread that
		 * loses the race discards its own result and returns what was stored, so every caller sees
		 * one CallSite, handle or error per cell.
		 */
		static Linkage keep(int cell, Object value, java.lang.LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}
		/**
		 * Rethrows the cached linking error, so a cell that failed once keeps failing with the
		 * same error object.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}
		/**
		 * The arguments are (lookup, name, site type[, implementation handle]) in the bootstrap's
		 * parameter order, which is why arguments[2] is the expected MethodType. A result that is
		 * not a CallSite, or whose target type differs, is rejected. Those exceptions and any
		 * other non-Error are wrapped in BootstrapMethodError, a LinkageError, so the callers'
		 * catch blocks cache them in the cell.
		 */
		static Object site(
				java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof java.lang.invoke.CallSite)) {
					throw new java.lang.ClassCastException();
				}
				if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new java.lang.invoke.WrongMethodTypeException();
				}
				return made;
			} catch (java.lang.Error error) {
				throw error;
			} catch (java.lang.Throwable throwable) {
				throw new java.lang.BootstrapMethodError(throwable);
			}
		}
		static Object constant(
				java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0)
								!= java.lang.invoke.MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return java.lang.invoke.MethodHandles.identity(
								(java.lang.Class<?>) arguments[2])
						.invoke(bootstrap.invokeWithArguments(arguments));
			} catch (java.lang.Error error) {
				throw error;
			} catch (java.lang.Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}
		/**
		 * Maps a reflective lookup failure to an error. A LinkageError cause is returned as is.
		 * Otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
		 * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything
		 * else becomes IncompatibleClassChangeError, each keeping the message.
		 */
		static java.lang.LinkageError failure(java.lang.ReflectiveOperationException failure) {
			if (failure.getCause() instanceof java.lang.LinkageError) {
				return (java.lang.LinkageError) failure.getCause();
			}
			java.lang.LinkageError result = new java.lang.IncompatibleClassChangeError(failure.getMessage());
			if (failure instanceof java.lang.IllegalAccessException) {
				result = new java.lang.IllegalAccessError(failure.getMessage());
			}
			if (failure instanceof java.lang.NoSuchMethodException) {
				result = new java.lang.NoSuchMethodError(failure.getMessage());
			}
			if (failure instanceof java.lang.NoSuchFieldException) {
				result = new java.lang.NoSuchFieldError(failure.getMessage());
			}
			// The new error's cause is the original cause when present, else the reflective
			// exception itself, so the trace still shows the lookup failure.
			result.initCause(failure.getCause() == null ? failure : failure.getCause());
			return result;
		}
		/**
		 * Throws any throwable without wrapping, because the unchecked cast to T is erased;
		 * checked exceptions therefore escape methods that don't declare them. The declared
		 * RuntimeException return only lets callers write throw Linkage.pass(...); it never
		 * returns.
		 */
		static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable throwable) throws T {
			throw (T) throwable;
		}
	}
}
