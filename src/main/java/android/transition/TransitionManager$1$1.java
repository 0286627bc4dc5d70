/*
 * Removes a finished transition from the per-scene-root list of running transitions, acting as the
 * end listener that TransitionManager$1 attaches while starting that transition. Each public entry
 * point (the two-argument constructor and onTransitionEnd) first sets __robo_data__ through
 * initSite, then calls a CallSite that InvokeDynamicSupport bootstraps lazily from the matching
 * private $$robo$$ method handle. Linkage keeps each resolved handle, call site or LinkageError in
 * one of seven fixed cells, so each is linked at most once per class and a failed link keeps
 * failing with the same error.
 */
package android.transition;

import android.util.ArrayMap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TransitionManager$1$1 extends Transition.TransitionListenerAdapter implements ShadowedObject{
    /**
     * Per-instance data from initSite. $$robo$init fills it only while it is null, so a second
     * init call keeps the first value.
     */
    public Object __robo_data__;
/**
 * Map from scene root to its running transitions, shared with the pre-draw listener that creates
 * this object.
 */
ArrayMap runningTransitions;
/**
 * Creating listener; its sceneRoot is the key looked up when the transition ends.
 */
TransitionManager$1 outer;

private void $$robo$$android_transition_TransitionManager_1_1$__constructor__(TransitionManager$1 outer, ArrayMap runningTransitions) {
    this.outer = outer;
    this.runningTransitions = runningTransitions;
  }

/**
 * Relies on a list already existing for outer.sceneRoot, which the pre-draw listener puts in
 * before it registers this listener. remove uses equals; if the transition is absent, the list is
 * left unchanged.
 */
private final void $$robo$$android_transition_TransitionManager_1_1$onTransitionEnd(Transition transition) {
    ArrayList currentTransitions = (ArrayList)this.runningTransitions.get(this.outer.sceneRoot);
    currentTransitions.remove(transition);
  }

private void __constructor__(TransitionManager$1 outer, ArrayMap runningTransitions) {
  $$robo$$android_transition_TransitionManager_1_1$__constructor__(outer, runningTransitions);
}

/**
 * Data is initialized before any field is set; the call site then runs the bound constructor body
 * with outer and runningTransitions.
 */
public TransitionManager$1$1(TransitionManager$1 outer, ArrayMap runningTransitions) {
  $$robo$init();
  constructorSite(this, outer, runningTransitions);
}

@Override
public void onTransitionEnd(Transition transition) {
  // Dispatches through call-site cell 3, so the bound target decides what runs for this end event.
  transitionEndSite(this, transition);
}

/**
 * Only initializes __robo_data__ and leaves outer and runningTransitions null.
 */
public TransitionManager$1$1() {
  $$robo$init();
}

protected void $$robo$init() {
  if (this.__robo_data__ == null) this.__robo_data__ = initSite(this);
}

@Override
public Object $$robo$getData() {
  return this.__robo_data__;
}



/**
 * On first use, links cell 0. The bootstrap receives the lookup, the name "__constructor__", the
 * expected type and the private body handle, and site() rejects any result that is not a CallSite
 * of exactly that type. A LinkageError raised while linking is stored in its place, so later calls
 * rethrow it from get() without retrying.
 */
private static void constructorSite(TransitionManager$1$1 obj, TransitionManager$1 outer, ArrayMap runningTransitions) {
  Linkage linked = Linkage.cells.get(0);
  if (linked == null) {
     try {
      linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
    } catch (LinkageError ERROR) {
      linked = Linkage.keep(0, null, ERROR);
    }
  }
  // invokeExact needs the static argument types to match constructorType exactly. Any throwable
  // from the target is rethrown unchanged through pass.
  try {
    ((CallSite)linked.get()).getTarget().invokeExact(obj, outer, runningTransitions);     return;
  }
  catch (Throwable e) {
    throw Linkage.<RuntimeException>pass(e);
  } 
}

/**
 * Cell 1 holds the bootstrap handle shared by both call sites. A ReflectiveOperationException is
 * turned into the matching LinkageError by failure before it is stored.
 */
private static MethodHandle bootstrapHandle() {
  Linkage linked = Linkage.cells.get(1);
  if (linked == null) {
     try {
      linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
    } catch (java.lang.ReflectiveOperationException ROE) {
      linked = Linkage.keep(1, null, Linkage.failure(ROE));
    } catch (LinkageError ERROR) {
      linked = Linkage.keep(1, null, ERROR);
    }
  }
  return (java.lang.invoke.MethodHandle)linked.get();
}

private static MethodType bootstrapType() {
  return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class});
}

private static MethodType constructorType() {
  return MethodType.methodType(void.class, new Class<?>[]{TransitionManager$1$1.class, TransitionManager$1.class, ArrayMap.class});
}

/**
 * findSpecial with this class as caller prepends the receiver to the handle, so its type (this
 * class, outer, map) matches constructorType.
 */
private static MethodHandle constructorHandle() {
  Linkage linked = Linkage.cells.get(2);
  if (linked == null) {
     try {
      linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(TransitionManager$1$1.class, "$$robo$$android_transition_TransitionManager_1_1$__constructor__", constructorImplType(), TransitionManager$1$1.class), null);
    } catch (java.lang.ReflectiveOperationException ROE) {
      linked = Linkage.keep(2, null, Linkage.failure(ROE));
    } catch (LinkageError ERROR) {
      linked = Linkage.keep(2, null, ERROR);
    }
  }
  return (java.lang.invoke.MethodHandle)linked.get();
}

/**
 * Omits the receiver because findSpecial adds it.
 */
private static MethodType constructorImplType() {
  return MethodType.methodType(void.class, new Class<?>[]{TransitionManager$1.class, ArrayMap.class});
}

/**
 * Same link-once pattern on cell 3, with the body handle from cell 4 and the name
 * "onTransitionEnd".
 */
private static void transitionEndSite(TransitionManager$1$1 obj, Transition transition) {
  Linkage linked = Linkage.cells.get(3);
  if (linked == null) {
     try {
      linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onTransitionEnd", transitionEndType(), transitionEndHandle()), null);
    } catch (LinkageError ERROR) {
      linked = Linkage.keep(3, null, ERROR);
    }
  }
  try {
    ((CallSite)linked.get()).getTarget().invokeExact(obj, transition);     return;
  }
  catch (Throwable e) {
    throw Linkage.<RuntimeException>pass(e);
  } 
}

private static MethodType transitionEndType() {
  return MethodType.methodType(void.class, new Class<?>[]{TransitionManager$1$1.class, Transition.class});
}

private static MethodHandle transitionEndHandle() {
  Linkage linked = Linkage.cells.get(4);
  if (linked == null) {
     try {
      linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(TransitionManager$1$1.class, "$$robo$$android_transition_TransitionManager_1_1$onTransitionEnd", transitionEndImplType(), TransitionManager$1$1.class), null);
    } catch (java.lang.ReflectiveOperationException ROE) {
      linked = Linkage.keep(4, null, Linkage.failure(ROE));
    } catch (LinkageError ERROR) {
      linked = Linkage.keep(4, null, ERROR);
    }
  }
  return (java.lang.invoke.MethodHandle)linked.get();
}

private static MethodType transitionEndImplType() {
  return MethodType.methodType(void.class, new Class<?>[]{Transition.class});
}

/**
 * Bootstrapped through bootstrapInit with no body handle. The target's Object result becomes this
 * instance's data.
 */
private static Object initSite(TransitionManager$1$1 obj) {
  Linkage linked = Linkage.cells.get(5);
  if (linked == null) {
     try {
      linked = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
    } catch (LinkageError ERROR) {
      linked = Linkage.keep(5, null, ERROR);
    }
  }
  try {
    return (Object)((CallSite)linked.get()).getTarget().invokeExact(obj);
  }
  catch (Throwable e) {
    throw Linkage.<RuntimeException>pass(e);
  } 
}

private static MethodHandle initHandle() {
  Linkage linked = Linkage.cells.get(6);
  if (linked == null) {
     try {
      linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
    } catch (java.lang.ReflectiveOperationException ROE) {
      linked = Linkage.keep(6, null, Linkage.failure(ROE));
    } catch (LinkageError ERROR) {
      linked = Linkage.keep(6, null, ERROR);
    }
  }
  return (java.lang.invoke.MethodHandle)linked.get();
}

/**
 * Unlike bootstrapType, takes no fourth MethodHandle argument.
 */
private static MethodType initBootstrapType() {
  return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
}

private static MethodType initType() {
  return MethodType.methodType(Object.class, new Class<?>[]{TransitionManager$1$1.class});
}

// Lazily links call sites and method handles, caching each result (or its linkage error) in a fixed cell.
private final static class Linkage {

  /**
   * One cell per index used above: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3
   * end site, 4 end body, 5 init site, 6 init bootstrap handle.
   */
  final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

  final Object value;
  final LinkageError error;
  Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }
  

  /**
   * compareAndSet lets only the first store win. A racing thread drops its own result and returns
   * the stored one, so all callers share one Linkage per cell, and a stored error is never
   * replaced.
   */
  static Linkage keep(int i, Object value, LinkageError error) {
    cells.compareAndSet(i, null, new Linkage(value, error));
    return cells.get(i);
  }
  

  /**
   * A cached failure is thrown again on every call, so linking is never retried.
   */
  Object get() {
    if (error != null) throw error;
    return value;
  }
  
  
  /**
   * args[2] is the expected MethodType. Checking the target type here means invokeExact callers
   * fail at link time rather than at each call. Errors pass through as they are; other throwables
   * are wrapped in BootstrapMethodError.
   */
  static Object site(MethodHandle handle, Object... args) {
    try {
      Object o = handle.invokeWithArguments(args);
      if (!(o instanceof CallSite)) throw new java.lang.ClassCastException();
      if (!((CallSite)o).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
      return o;
    } catch (java.lang.Error ERROR) {
      throw ERROR;
    } catch (java.lang.Throwable t) {
      throw new java.lang.BootstrapMethodError(t);
    }
  }
  
  /**
   * Requires a handle taking a Lookup first and at least two parameters. It invokes the handle and
   * passes the result through identity on the Class in args[2], which casts it to that type.
   */
  static Object constant(MethodHandle handle, Object... args) {
    try {
      if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) throw new java.lang.BootstrapMethodError();
      return MethodHandles.identity((Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
    } catch (java.lang.Error ERROR) {
      throw ERROR;
    } catch (java.lang.Throwable t) {
      throw new java.lang.BootstrapMethodError(t);
    }
  }
  
  /**
   * Maps reflective failures to linkage errors. For example, a NoSuchMethodException with no cause
   * becomes a NoSuchMethodError with the same message, and that exception itself as its cause. A
   * cause that is already a LinkageError is returned as it is.
   */
  static LinkageError failure(java.lang.ReflectiveOperationException ROE) {
    if (ROE.getCause() instanceof LinkageError) return (LinkageError)ROE.getCause();
    LinkageError ERROR = new java.lang.IncompatibleClassChangeError(ROE.getMessage());
    if (ROE instanceof java.lang.IllegalAccessException) ERROR = new java.lang.IllegalAccessError(ROE.getMessage());
    if (ROE instanceof java.lang.NoSuchMethodException) ERROR = new java.lang.NoSuchMethodError(ROE.getMessage());
    if (ROE instanceof java.lang.NoSuchFieldException) ERROR = new java.lang.NoSuchFieldError(ROE.getMessage());
    ERROR.initCause(ROE.getCause() == null ? ROE : ROE.getCause());
    return ERROR;
  }
  

  // Rethrows any throwable unchecked.
  static <T extends Throwable>RuntimeException pass(Throwable t) throws T {
    // The cast to T is erased, so checked throwables escape undeclared. The RuntimeException
    // return type lets callers write throw pass(e).
    throw (T)t;
  }
}
}
