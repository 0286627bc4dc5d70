package libcore.reflect;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.reflect.Array;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Converts between classes and the internal names used in the Java VM.
 */
@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class InternalNames implements ShadowedObject {
	/**
	 * Tests for the [ prefix before the single-letter codes, then falls through to the reference
	 * case. For example, "[[I" strips one [ and recurses on "[I", which strips another and reaches
	 * "I", giving int.class. Each level on the way back builds a zero-length array of its
	 * component and takes that array's class, giving int[] and then int[][].
	 */
	private static final Class<?> $$robo$$libcore_reflect_InternalNames$getClass(ClassLoader classLoader,
            String internalName) {
        if (internalName.startsWith("[")) {
            Class<?> componentClass = getClass(classLoader, internalName.substring(1));
            return Array.newInstance(componentClass, 0).getClass();
        }
        else if (internalName.equals("Z")) {
            return boolean.class;
        }
        else if (internalName.equals("B")) {
            return byte.class;
        }
        else if (internalName.equals("S")) {
            return short.class;
        }
        else if (internalName.equals("I")) {
            return int.class;
        }
        else if (internalName.equals("J")) {
            return long.class;
        }
        else if (internalName.equals("F")) {
            return float.class;
        }
        else if (internalName.equals("D")) {
            return double.class;
        }
        else if (internalName.equals("C")) {
            return char.class;
        }
        else if (internalName.equals("V")) {
            return void.class;
        }
        // Everything not matched above is treated as the L...; form, and its first and last
        // characters are dropped unchecked. "Ljava/util/List;" becomes "java/util/List" and then
        // java.util.List. An empty string or a single unknown letter makes substring throw
        // StringIndexOutOfBoundsException.
        String name = internalName.substring(1, internalName.length() - 1).replace('/', '.');
        // The loader is used only on this path, so primitive and primitive-array descriptors never
        // touch it.
        try {
            return classLoader.loadClass(name);
        } catch (ClassNotFoundException e) {
            NoClassDefFoundError error = new NoClassDefFoundError(name);
            error.initCause(e);
            throw error;
        }
    }

    /**
     * Arrays are handled first by prefixing [ to the component's descriptor: String[][] yields "["
     * + "[" + "Ljava/lang/String;", that is "[[Ljava/lang/String;".
     */
    private static final String $$robo$$libcore_reflect_InternalNames$getInternalName(Class<?> c) {
        if (c.isArray()) {
            return '[' + getInternalName(c.getComponentType());
        }

        if (c == boolean.class) {
            return "Z";
        } else if (c == byte.class) {
            return "B";
        } else if (c == short.class) {
            return "S";
        } else if (c == int.class) {
            return "I";
        } else if (c == long.class) {
            return "J";
        } else if (c == float.class) {
            return "F";
        } else if (c == double.class) {
            return "D";
        } else if (c == char.class) {
            return "C";
        } else if (c == void.class) {
            return "V";
        }

        // Reference types use the binary name from getName with dots turned into slashes, so a
        // nested class keeps its $, as in La/b/Outer$Inner;. Because one operand is a String, the
        // char operands concatenate as text rather than adding numerically.
        return 'L' + c.getName().replace('.', '/') + ';';
    }

	/**
	 * The constructor body is empty; instances carry only the __robo_data__ slot.
	 */
	private void $$robo$$libcore_reflect_InternalNames$__constructor__() {
	}

	private void __constructor__() {
		$$robo$$libcore_reflect_InternalNames$__constructor__();
	}

	/**
	 * Fills __robo_data__ before dispatching the empty constructor body through the call site in
	 * cell 0.
	 */
	public InternalNames() {
		$$robo$init();
		invokeConstructor(this);
	}

	public static java.lang.Class<?> getClass(java.lang.ClassLoader classLoader,
			java.lang.String internalName) {
		return invokeGetClass(classLoader, internalName);
	}

	public static java.lang.String getInternalName(java.lang.Class<?> c) {
		return invokeGetInternalName(c);
	}

	/**
	 * Per-instance data from the initializing call site in cell 8, set once while the slot is
	 * null.
	 */
	public Object __robo_data__;
	protected void $$robo$init() {
		if (__robo_data__ == null) {
			__robo_data__ = initializeData(this);
		}
	}
	public Object $$robo$getData() {
		return __robo_data__;
	}
	/**
	 * Same lazy linking as the other invoke methods: a stored CallSite is reused, a stored
	 * LinkageError is rethrown without retrying, and an empty cell is built and kept via
	 * Linkage.keep. The site type here is (InternalNames)void.
	 */
	private static void invokeConstructor(InternalNames target) {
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
		try {
			linked.getTarget().invokeExact(target);
		} catch (java.lang.Throwable throwable) {throw Linkage.pass(throwable);}
	}
	/**
	 * Cell 1 caches InvokeDynamicSupport.bootstrap, used only for the constructor site; the static
	 * methods use bootstrapStatic from cell 4, though both share bootstrapType.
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
	private static java.lang.invoke.MethodType bootstrapType() {
		java.lang.Class<?>[] args =
		new java.lang.Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class};
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, args);
	}
	private static java.lang.invoke.MethodType constructorType() {
		java.lang.Class<?>[] args =
		new java.lang.Class<?>[]{InternalNames.class};
		return java.lang.invoke.MethodType.methodType(void.class, args);
	}
	/**
	 * findSpecial binds the private constructor body non-virtually. The ()void shape from
	 * noArgsVoidType gains the receiver and becomes (InternalNames)void, as constructorType
	 * requires.
	 */
	private static java.lang.invoke.MethodHandle constructorHandle() {
		java.lang.invoke.MethodHandle linked;
		Linkage linkage = Linkage.cells.get(2);
		if (linkage != null) {java.lang.Error failure=linkage.error; if (failure != null) {throw failure;}Object value = linkage.value; linked = (java.lang.invoke.MethodHandle) value;}
		else {
			try {
				linkage = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(InternalNames.class, "$$robo$$libcore_reflect_InternalNames$__constructor__", noArgsVoidType(), InternalNames.class)
			, null); linked = (java.lang.invoke.MethodHandle) linkage.get();
			} catch (java.lang.ReflectiveOperationException failure) {
				linkage = Linkage.keep(2, null, Linkage.failure(failure)); linked = (java.lang.invoke.MethodHandle) linkage.get();
			} catch (java.lang.LinkageError failure) {
				linkage = Linkage.keep(2, null, failure); linked = (java.lang.invoke.MethodHandle) linkage.get();
			}
		}
		return linked;
	}
	private static java.lang.invoke.MethodType noArgsVoidType() {
		java.lang.Class<?>[] args =
		new java.lang.Class<?>[]{};
		return java.lang.invoke.MethodType.methodType(void.class, args);
	}
	/**
	 * Cell 3 holds the getClass site. A static target has no receiver, so one (ClassLoader,
	 * String)Class type serves both as the site type and as the findStatic type in getClassHandle.
	 * The (Class) cast on the invokeExact result fixes the call's return type so it matches
	 * exactly.
	 */
	private static java.lang.Class invokeGetClass(java.lang.ClassLoader classLoader,
			java.lang.String internalName) {
		java.lang.invoke.CallSite linked;
		Linkage linkage = Linkage.cells.get(3);
		if (linkage != null) {java.lang.Error failure=linkage.error; if (failure != null) {throw failure;}Object value = linkage.value; linked = (java.lang.invoke.CallSite) value;}
		else {
			try {
				linkage = Linkage.keep(3, Linkage.site(bootstrapStaticHandle(), java.lang.invoke.MethodHandles.lookup(), "getClass", classLoaderStringType(), getClassHandle()), null); linked = (java.lang.invoke.CallSite) linkage.get();
			} catch (java.lang.LinkageError failure) {
				linkage = Linkage.keep(3, null, failure); linked = (java.lang.invoke.CallSite) linkage.get();
			}
		}
		try {
			return (java.lang.Class) linked.getTarget().invokeExact(classLoader, internalName);
		} catch (java.lang.Throwable throwable) {throw Linkage.pass(throwable);}
	}
	/**
	 * Cell 4 caches InvokeDynamicSupport.bootstrapStatic, the bootstrap shared by the getClass and
	 * getInternalName sites.
	 */
	private static java.lang.invoke.MethodHandle bootstrapStaticHandle() {
		java.lang.invoke.MethodHandle linked;
		Linkage linkage = Linkage.cells.get(4);
		if (linkage != null) {java.lang.Error failure=linkage.error; if (failure != null) {throw failure;}Object value = linkage.value; linked = (java.lang.invoke.MethodHandle) value;}
		else {
			try {
				linkage = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapStatic", bootstrapType())
			, null); linked = (java.lang.invoke.MethodHandle) linkage.get();
			} catch (java.lang.ReflectiveOperationException failure) {
				linkage = Linkage.keep(4, null, Linkage.failure(failure)); linked = (java.lang.invoke.MethodHandle) linkage.get();
			} catch (java.lang.LinkageError failure) {
				linkage = Linkage.keep(4, null, failure); linked = (java.lang.invoke.MethodHandle) linkage.get();
			}
		}
		return linked;
	}
	private static java.lang.invoke.MethodType classLoaderStringType() {
		java.lang.Class<?>[] args =
		new java.lang.Class<?>[]{java.lang.ClassLoader.class, java.lang.String.class};
		return java.lang.invoke.MethodType.methodType(java.lang.Class.class, args);
	}
	/**
	 * Cell 5 caches the handle to the private getClass body; findStatic can reach a private method
	 * because the lookup is created inside this class.
	 */
	private static java.lang.invoke.MethodHandle getClassHandle() {
		java.lang.invoke.MethodHandle linked;
		Linkage linkage = Linkage.cells.get(5);
		if (linkage != null) {java.lang.Error failure=linkage.error; if (failure != null) {throw failure;}Object value = linkage.value; linked = (java.lang.invoke.MethodHandle) value;}
		else {
			try {
				linkage = Linkage.keep(5, java.lang.invoke.MethodHandles.lookup().findStatic(InternalNames.class, "$$robo$$libcore_reflect_InternalNames$getClass", classLoaderStringType())
			, null); linked = (java.lang.invoke.MethodHandle) linkage.get();
			} catch (java.lang.ReflectiveOperationException failure) {
				linkage = Linkage.keep(5, null, Linkage.failure(failure)); linked = (java.lang.invoke.MethodHandle) linkage.get();
			} catch (java.lang.LinkageError failure) {
				linkage = Linkage.keep(5, null, failure); linked = (java.lang.invoke.MethodHandle) linkage.get();
			}
		}
		return linked;
	}
	/**
	 * Cell 6 links getInternalName with site type (Class)String from classToStringType, which also
	 * describes the private body found in cell 7.
	 */
	private static java.lang.String invokeGetInternalName(java.lang.Class c) {
		java.lang.invoke.CallSite linked;
		Linkage linkage = Linkage.cells.get(6);
		if (linkage != null) {java.lang.Error failure=linkage.error; if (failure != null) {throw failure;}Object value = linkage.value; linked = (java.lang.invoke.CallSite) value;}
		else {
			try {
				linkage = Linkage.keep(6, Linkage.site(bootstrapStaticHandle(), java.lang.invoke.MethodHandles.lookup(), "getInternalName", classToStringType(), getInternalNameHandle()), null); linked = (java.lang.invoke.CallSite) linkage.get();
			} catch (java.lang.LinkageError failure) {
				linkage = Linkage.keep(6, null, failure); linked = (java.lang.invoke.CallSite) linkage.get();
			}
		}
		try {
			return (java.lang.String) linked.getTarget().invokeExact(c);
		} catch (java.lang.Throwable throwable) {throw Linkage.pass(throwable);}
	}
	private static java.lang.invoke.MethodType classToStringType() {
		java.lang.Class<?>[] args =
		new java.lang.Class<?>[]{java.lang.Class.class};
		return java.lang.invoke.MethodType.methodType(java.lang.String.class, args);
	}
	private static java.lang.invoke.MethodHandle getInternalNameHandle() {
		java.lang.invoke.MethodHandle linked;
		Linkage linkage = Linkage.cells.get(7);
		if (linkage != null) {java.lang.Error failure=linkage.error; if (failure != null) {throw failure;}Object value = linkage.value; linked = (java.lang.invoke.MethodHandle) value;}
		else {
			try {
				linkage = Linkage.keep(7, java.lang.invoke.MethodHandles.lookup().findStatic(InternalNames.class, "$$robo$$libcore_reflect_InternalNames$getInternalName", classToStringType())
			, null); linked = (java.lang.invoke.MethodHandle) linkage.get();
			} catch (java.lang.ReflectiveOperationException failure) {
				linkage = Linkage.keep(7, null, Linkage.failure(failure)); linked = (java.lang.invoke.MethodHandle) linkage.get();
			} catch (java.lang.LinkageError failure) {
				linkage = Linkage.keep(7, null, failure); linked = (java.lang.invoke.MethodHandle) linkage.get();
			}
		}
		return linked;
	}
	/**
	 * Cell 8 holds the initializing site, bootstrapped with only lookup, name and type, so
	 * Linkage.site compares the target against initializeSiteType, (InternalNames)Object.
	 */
	private static java.lang.Object initializeData(InternalNames target) {
		java.lang.invoke.CallSite linked;
		Linkage linkage = Linkage.cells.get(8);
		if (linkage != null) {java.lang.Error failure=linkage.error; if (failure != null) {throw failure;}Object value = linkage.value; linked = (java.lang.invoke.CallSite) value;}
		else {
			try {
				linkage = Linkage.keep(8, Linkage.site(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initializeSiteType()), null); linked = (java.lang.invoke.CallSite) linkage.get();
			} catch (java.lang.LinkageError failure) {
				linkage = Linkage.keep(8, null, failure); linked = (java.lang.invoke.CallSite) linkage.get();
			}
		}
		try {
			return (java.lang.Object) linked.getTarget().invokeExact(target);
		} catch (java.lang.Throwable throwable) {throw Linkage.pass(throwable);}
	}
	/**
	 * Cell 9 caches InvokeDynamicSupport.bootstrapInit, with the three-parameter signature from
	 * bootstrapInitType.
	 */
	private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
		java.lang.invoke.MethodHandle linked;
		Linkage linkage = Linkage.cells.get(9);
		if (linkage != null) {java.lang.Error failure=linkage.error; if (failure != null) {throw failure;}Object value = linkage.value; linked = (java.lang.invoke.MethodHandle) value;}
		else {
			try {
				linkage = Linkage.keep(9, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType())
			, null); linked = (java.lang.invoke.MethodHandle) linkage.get();
			} catch (java.lang.ReflectiveOperationException failure) {
				linkage = Linkage.keep(9, null, Linkage.failure(failure)); linked = (java.lang.invoke.MethodHandle) linkage.get();
			} catch (java.lang.LinkageError failure) {
				linkage = Linkage.keep(9, null, failure); linked = (java.lang.invoke.MethodHandle) linkage.get();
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
		new java.lang.Class<?>[]{InternalNames.class};
		return java.lang.invoke.MethodType.methodType(java.lang.Object.class, args);
	}

	/**
	 * Per-class cache in which each slot holds either a linked object or the LinkageError that
	 * stopped linking, and is never replaced once set.
	 */
	private static final class Linkage {
		/**
		 * Ten cells, one for each index 0 to 9 used above; any new call site needs its own index
		 * within this size.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(10);
		final Object value;
		final java.lang.LinkageError error;
		Linkage(Object value, java.lang.LinkageError error) {
			this.value = value;
			this.error = error;
		}
		/**
		 * compareAndSet from null keeps only the first result per cell. A thread that lost the
		 * race returns the winner's Linkage, so every caller sees the same CallSite, handle or
		 * error.
		 */
		static Linkage keep(int cell, Object value, java.lang.LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}
		/**
		 * A cached error is rethrown as the same object on each call.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}
		/**
		 * Runs the bootstrap with (lookup, name, type[, handle]), so arguments[2] is the site type
		 * the target must equal. Errors pass through unchanged. Every other throwable, including
		 * the ClassCastException and WrongMethodTypeException raised here, becomes a
		 * BootstrapMethodError so the caller's LinkageError catch records it.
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
		 * Turns a ReflectiveOperationException from findStatic or findSpecial into a LinkageError.
		 * A LinkageError cause is reused directly. Otherwise IllegalAccessException maps to
		 * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
		 * NoSuchFieldError, and the rest to IncompatibleClassChangeError.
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
			// Cause chaining prefers the exception's own cause and falls back to the exception, so
			// the reflective detail stays on the cached error.
			result.initCause(failure.getCause() == null ? failure : failure.getCause());
			return result;
		}
		/**
		 * Rethrows any throwable, checked or not, unchanged, since the cast to T is erased at run
		 * time. It is declared as returning RuntimeException only so call sites can write throw
		 * Linkage.pass(...).
		 */
		static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable throwable) throws T {
			throw (T) throwable;
		}
	}
}
