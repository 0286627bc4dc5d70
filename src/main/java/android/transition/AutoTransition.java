/*
 * Builds a transition set that fades views out, then moves and resizes them, then fades views in,
 * with construction routed through Robolectric's InvokeDynamicSupport. The public constructor
 * first attaches per-instance data from the init bootstrap, then runs the constructor body through
 * a call site that the other bootstrap links. Method handles and call sites are resolved lazily
 * and cached in the five slots of Linkage.cells. Each slot is written at most once, and a failed
 * resolution is cached as an error and rethrown on every later use.
 */
package android.transition;

import java.util.concurrent.atomic.AtomicReferenceArray;

public class AutoTransition extends TransitionSet implements org.robolectric.internal.bytecode.ShadowedObject {
	/**
	 * Sequential ordering makes each child start only after the previous one ends, so outgoing
	 * views finish fading before bounds change and incoming views fade in last.
	 */
	private void $$robo$$android_transition_AutoTransition$__constructor__() {
		setOrdering(ORDERING_SEQUENTIAL);
		addTransition(new Fade(Fade.OUT))
				.addTransition(new ChangeBounds())
				.addTransition(new Fade(Fade.IN));
	}

	private void __constructor__() {
		$$robo$$android_transition_AutoTransition$__constructor__();
	}

	/**
	 * The null check means initData is called at most once per instance, even if this method runs
	 * again.
	 */
	protected void $$robo$init() {
		if (this.__robo_data__ == null) {
			this.__robo_data__ = initData(this);
		}
	}
	@Override
	public java.lang.Object $$robo$getData() {
		return this.__robo_data__;
	}
	public java.lang.Object __robo_data__;
	/**
	 * Data is attached before the body runs, and the body is reached only through the call site in
	 * invokeConstructor, never called directly here.
	 */
	public AutoTransition() {
		$$robo$init();
		invokeConstructor(this);
	}

  /**
   * Holds either a resolved value or the LinkageError raised while resolving it, so success and
   * failure are cached alike.
   */
  private static final class Linkage {
    /**
     * Slots are 0 constructor call site, 1 constructor bootstrap handle, 2 constructor body
     * handle, 3 init call site, 4 init bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(5);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    static Linkage keep(int index, Object value, LinkageError error) {
      // compareAndSet fills only an empty slot, so when threads race, the first stored Linkage
      // wins and every caller gets that one back; a loser's new object is dropped.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    /**
     * args are lookup, name, type and any extras, so args[2] is the expected MethodType, for
     * example (AutoTransition)void for the constructor. Errors pass through unchanged; anything
     * else, including the two checks' exceptions, becomes a BootstrapMethodError.
     */
    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return result;
      } catch (Error exception) {
        throw exception;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }
    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        java.lang.invoke.MethodType type = bootstrap.type();
        if (type.parameterCount() >= 2 && type.parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class) {
          return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
        }
      } catch (Error exception) {
        throw exception;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
      throw new BootstrapMethodError();
    }
    /**
     * If the cause is already a LinkageError it is reused as is. Otherwise, for example, a
     * NoSuchMethodException with no cause yields a NoSuchMethodError whose cause is that
     * exception; unmatched kinds fall back to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        error = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(exception.getMessage());
      }
      return (LinkageError) error.initCause(exception.getCause() == null ? exception : exception.getCause());
    }
    /**
     * The unchecked cast lets any Throwable, checked or not, escape unwrapped; the return type
     * lets callers write throw pass(t), though it never returns.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
  private static void invokeConstructor(android.transition.AutoTransition receiver) {
    java.lang.invoke.MethodHandle target;
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        // Only LinkageError is cached: site turns non-Error failures into BootstrapMethodError,
        // and a cached bootstrap failure from bootstrapHandle also lands here.
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(0, null, linkageError);
      }
    }
    try {
      target = ((java.lang.invoke.CallSite) linkage.get()).getTarget();
      // invokeExact needs the target type to be exactly (AutoTransition)void, which site checked
      // when linking.
      target.invokeExact(receiver);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(1, null, linkageError);
      }
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }
  private static java.lang.invoke.MethodType bootstrapType() {
    Class<?>[] p = new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class };
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, p);
  }
  private static java.lang.invoke.MethodType constructorType() {
    Class<?>[] p = new Class<?>[] { android.transition.AutoTransition.class };
    return java.lang.invoke.MethodType.methodType(void.class, p);
  }
  private static java.lang.invoke.MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial with this class as caller binds the private body without virtual dispatch.
        // The receiver becomes the first parameter, giving (AutoTransition)void to match
        // constructorType.
        linkage = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(android.transition.AutoTransition.class, "$$robo$$android_transition_AutoTransition$__constructor__", noArgsVoidType(), android.transition.AutoTransition.class), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(2, null, linkageError);
      }
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }
  private static java.lang.invoke.MethodType noArgsVoidType() {
    Class<?>[] p = new Class<?>[] {  };
    return java.lang.invoke.MethodType.methodType(void.class, p);
  }
  private static Object initData(android.transition.AutoTransition receiver) {
    java.lang.invoke.MethodHandle target;
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        // No extra handle is passed, matching the three parameters of initBootstrapType; the
        // linked target must be (AutoTransition)Object.
        linkage = Linkage.keep(3, Linkage.site(initBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(3, null, linkageError);
      }
    }
    try {
      target = ((java.lang.invoke.CallSite) linkage.get()).getTarget();
      // The cast keeps the invokeExact call type equal to initType, so the exact match succeeds.
      return (Object) target.invokeExact(receiver);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }
  private static java.lang.invoke.MethodHandle initBootstrapHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(4, null, linkageError);
      }
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }
  private static java.lang.invoke.MethodType initBootstrapType() {
    Class<?>[] p = new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class };
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, p);
  }
  private static java.lang.invoke.MethodType initType() {
    Class<?>[] p = new Class<?>[] { android.transition.AutoTransition.class };
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, p);
  }
}
