/*
 * Starts one transition on a scene root just before the next draw: the listener unregisters
 * itself, removes the root from TransitionManager's pending collection, records the transition in
 * the running-transitions map, resumes the transitions already running there and plays the new
 * one. TransitionManager's static state is reached through ReflectionHelpers by name. The
 * TransitionManager$1$1 listener it adds later removes the transition from the same map entry. The
 * public constructor and onPreDraw dispatch through lazily bootstrapped call sites, with Linkage
 * caching each handle, call site or LinkageError in a fixed cell.
 */
package android.transition;

import android.util.ArrayMap;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class TransitionManager$1 implements ViewTreeObserver.OnPreDrawListener, ShadowedObject{
    public Object __robo_data__;
/**
 * The observer's owner, the key removed from the pending collection and the key into the running
 * map.
 */
ViewGroup sceneRoot;
/**
 * Transition recorded and played by onPreDraw.
 */
Transition transition;

private void $$robo$$android_transition_TransitionManager_1$__constructor__(ViewGroup sceneRoot, Transition transition) {
    this.sceneRoot = sceneRoot;
    this.transition = transition;
  }

private final boolean $$robo$$android_transition_TransitionManager_1$onPreDraw() {
    // Unregistering first makes the setup run once per registration, even if more pre-draw passes
    // follow.
    this.sceneRoot.getViewTreeObserver().removeOnPreDrawListener(this);
    // The static field sPendingTransitions is read by name; its collection must hold ViewGroup
    // roots for remove to match.
    org.robolectric.util.ReflectionHelpers.<java.util.Collection<ViewGroup>>getStaticField(TransitionManager.class, "sPendingTransitions").remove(this.sceneRoot);
    // The map is shared and keyed by root, so several listeners on the same root append to one
    // list.
    ArrayMap<ViewGroup, ArrayList<Transition>> runningTransitions = org.robolectric.util.ReflectionHelpers.callStaticMethod(TransitionManager.class, "getRunningTransitions");
    ArrayList<Transition> currentTransitions = runningTransitions.get(this.sceneRoot);
    ArrayList<Transition> previousRunningTransitions = null;
    // If there is no list yet, one is created and stored, so the end listener always finds an
    // entry for this root. A non-empty list is copied before the add, so the copy holds only
    // earlier transitions: with [A] running, previous is [A] and current becomes [A, this].
    if (currentTransitions == null) {
      currentTransitions = new ArrayList<>();
      runningTransitions.put(this.sceneRoot, currentTransitions);
    } else if (currentTransitions.size() > 0) {
      previousRunningTransitions = new ArrayList<>(currentTransitions);
    }
    currentTransitions.add(this.transition);
    // Registered before play and given the same map, so the ending transition is removed from this
    // root's list.
    this.transition.addListener(new TransitionManager$1$1(this, runningTransitions));
    // Values are captured from the root before the earlier transitions resume and the new one
    // plays.
    this.transition.captureValues(this.sceneRoot, false);
    // Iterates the copy rather than the live list, so only transitions present before this one are
    // resumed; with no earlier transitions nothing is resumed.
    if (previousRunningTransitions != null) {
      Iterator<Transition> iterator = previousRunningTransitions.iterator();
      while (iterator.hasNext()) {
        Transition runningTransition = iterator.next();
        runningTransition.resume();
      }
    }
    this.transition.playTransition(this.sceneRoot);
    // true lets the pending draw go ahead.
    return true;
  }

private void __constructor__(ViewGroup sceneRoot, Transition transition) {
  $$robo$$android_transition_TransitionManager_1$__constructor__(sceneRoot, transition);
}

/**
 * Data is set up first; then call-site cell 0 runs the bound constructor body with sceneRoot and
 * transition.
 */
public TransitionManager$1(ViewGroup sceneRoot, Transition transition) {
  $$robo$init();
  constructorSite(this, sceneRoot, transition);
}

@Override
public boolean onPreDraw() {
  // Routes through call-site cell 3, whose target returns the boolean.
  return preDrawSite(this);
}

/**
 * Leaves sceneRoot and transition null and only initializes __robo_data__.
 */
public TransitionManager$1() {
  $$robo$init();
}

protected void $$robo$init() {
  if (this.__robo_data__ == null) this.__robo_data__ = initSite(this);
}

public Object $$robo$getData() {
  return this.__robo_data__;
}



/**
 * Links cell 0 once, using the bootstrap handle from cell 1 and the body handle from cell 2. A
 * LinkageError is cached instead, so every later construction rethrows it.
 */
private static void constructorSite(TransitionManager$1 obj, ViewGroup sceneRoot, Transition transition) {
  Linkage linked = Linkage.cells.get(0);
  if (linked == null) {
     try {
      linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
    } catch (LinkageError ERROR) {
      linked = Linkage.keep(0, null, ERROR);
    }
  }
  try {
    ((CallSite)linked.get()).getTarget().invokeExact(obj, sceneRoot, transition);     return;
  }
  catch (Throwable e) {
    throw Linkage.<RuntimeException>pass(e);
  } 
}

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
  return MethodType.methodType(void.class, new Class<?>[]{TransitionManager$1.class, ViewGroup.class, Transition.class});
}

/**
 * findSpecial prepends the receiver, so the handle's type (this class, ViewGroup, Transition)
 * equals constructorType.
 */
private static MethodHandle constructorHandle() {
  Linkage linked = Linkage.cells.get(2);
  if (linked == null) {
     try {
      linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(TransitionManager$1.class, "$$robo$$android_transition_TransitionManager_1$__constructor__", constructorImplType(), TransitionManager$1.class), null);
    } catch (java.lang.ReflectiveOperationException ROE) {
      linked = Linkage.keep(2, null, Linkage.failure(ROE));
    } catch (LinkageError ERROR) {
      linked = Linkage.keep(2, null, ERROR);
    }
  }
  return (java.lang.invoke.MethodHandle)linked.get();
}

private static MethodType constructorImplType() {
  return MethodType.methodType(void.class, new Class<?>[]{ViewGroup.class, Transition.class});
}

/**
 * The (boolean) cast is part of invokeExact's call type, so the target must return exactly
 * boolean, which site() checks against preDrawType when linking.
 */
private static boolean preDrawSite(TransitionManager$1 obj) {
  Linkage linked = Linkage.cells.get(3);
  if (linked == null) {
     try {
      linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onPreDraw", preDrawType(), preDrawHandle()), null);
    } catch (LinkageError ERROR) {
      linked = Linkage.keep(3, null, ERROR);
    }
  }
  try {
    return (boolean)((CallSite)linked.get()).getTarget().invokeExact(obj);
  }
  catch (Throwable e) {
    throw Linkage.<RuntimeException>pass(e);
  } 
}

private static MethodType preDrawType() {
  return MethodType.methodType(boolean.class, new Class<?>[]{TransitionManager$1.class});
}

private static MethodHandle preDrawHandle() {
  Linkage linked = Linkage.cells.get(4);
  if (linked == null) {
     try {
      linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(TransitionManager$1.class, "$$robo$$android_transition_TransitionManager_1$onPreDraw", preDrawImplType(), TransitionManager$1.class), null);
    } catch (java.lang.ReflectiveOperationException ROE) {
      linked = Linkage.keep(4, null, Linkage.failure(ROE));
    } catch (LinkageError ERROR) {
      linked = Linkage.keep(4, null, ERROR);
    }
  }
  return (java.lang.invoke.MethodHandle)linked.get();
}

/**
 * No parameters, because the receiver is supplied by findSpecial.
 */
private static MethodType preDrawImplType() {
  return MethodType.methodType(boolean.class, new Class<?>[]{});
}

/**
 * Cell 5, bootstrapped through bootstrapInit from cell 6. The target's Object result becomes
 * __robo_data__.
 */
private static Object initSite(TransitionManager$1 obj) {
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

private static MethodType initBootstrapType() {
  return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
}

private static MethodType initType() {
  return MethodType.methodType(Object.class, new Class<?>[]{TransitionManager$1.class});
}

// Lazily links call sites and method handles, caching each result (or its linkage error) in a fixed cell.
private final static class Linkage {

  /**
   * Seven cells, indexed 0 to 6 by the sites and handles above; a cell stays null until its first
   * link attempt.
   */
  final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

  final Object value;
  final LinkageError error;
  Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }
  

  /**
   * Only the first stored value survives, so concurrent linkers end up sharing one result.
   */
  static Linkage keep(int i, Object value, LinkageError error) {
    cells.compareAndSet(i, null, new Linkage(value, error));
    return cells.get(i);
  }
  

  /**
   * Rethrows the cached LinkageError, so a failed link is never retried.
   */
  Object get() {
    if (error != null) throw error;
    return value;
  }
  
  
  /**
   * The result must be a CallSite whose target type equals args[2]. Non-Error throwables come back
   * as BootstrapMethodError.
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
   * An IllegalAccessException with no cause, for example, becomes an IllegalAccessError carrying
   * its message, with that exception as the cause. Other reflective exceptions fall back to
   * IncompatibleClassChangeError.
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
    throw (T)t;
  }
}
}
