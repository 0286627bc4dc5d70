/*
 * Listens to a transition and restores a view's transition alpha: cancel and end set it back to 1,
 * and pause saves the current alpha, forces 1 and hands the saved value back on resume. Each
 * public callback and the main constructor do not run their bodies directly; they call a CallSite
 * built lazily by InvokeDynamicSupport.bootstrap, which is given the matching private body as a
 * MethodHandle. The call site's target decides what finally runs. All linked sites, handles and
 * linkage failures are kept in the static Linkage.cells array, so every instance shares them and
 * each is built at most once per slot.
 */
package android.transition;

import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Fade$1 extends Transition.TransitionListenerAdapter implements ShadowedObject {

  /**
   * Set by the linked constructor body; not read by any callback here.
   */
  Fade fade;
  /**
   * The view whose transition alpha every callback changes; stays null if only the no-argument
   * constructor runs.
   */
  View endView;
  /**
   * Set by cancel so that a later end leaves the alpha alone; cancel has already restored it to 1.
   */
  boolean mCanceled;
  /**
   * Alpha saved at pause for resume to put back; if resume comes without an earlier pause it holds
   * the default 0, and the view becomes fully transparent.
   */
  float mPausedAlpha;

  private void $$robo$$android_transition_Fade_1$__constructor__(
      Fade fade, View view) {
    this.fade = fade;
    endView = view;
    mCanceled = false;
  }

  private final void $$robo$$android_transition_Fade_1$onTransitionCancel(
      Transition transition) {
    endView.setTransitionAlpha(1);
    mCanceled = true;
  }

  private final void $$robo$$android_transition_Fade_1$onTransitionEnd(
      Transition transition) {
    if (!mCanceled) {
      endView.setTransitionAlpha(1);
    }
  }

  private final void $$robo$$android_transition_Fade_1$onTransitionPause(
      Transition transition) {
    // The order matters: the alpha must be read before it is forced to 1, or resume would only
    // ever restore 1.
    mPausedAlpha = endView.getTransitionAlpha();
    endView.setTransitionAlpha(1);
  }

  private final void $$robo$$android_transition_Fade_1$onTransitionResume(
      Transition transition) {
    endView.setTransitionAlpha(mPausedAlpha);
  }

  private void __constructor__(Fade fade, View view) {
    $$robo$$android_transition_Fade_1$__constructor__(fade, view);
  }

  public Fade$1(Fade fade, View view) {
    // Runs before the linked body so that the shadow data exists when the body, or whatever the
    // call site targets, runs.
    $$robo$init();
    linkConstructor(this, fade, view);
  }

  @Override
  public void onTransitionCancel(Transition transition) {
    linkTransitionCancel(this, transition);
  }

  @Override
  public void onTransitionEnd(Transition transition) {
    linkTransitionEnd(this, transition);
  }

  @Override
  public void onTransitionPause(Transition transition) {
    linkTransitionPause(this, transition);
  }

  @Override
  public void onTransitionResume(Transition transition) {
    linkTransitionResume(this, transition);
  }

  public Fade$1() { $$robo$init(); }

  public Object __robo_data__;

  protected void $$robo$init() {
    // The null check lets both constructors call this, with only the first call storing data.
    if (__robo_data__ == null) {
      __robo_data__ = linkInitializing(this);
    }
  }

  @Override
  public Object $$robo$getData() { return __robo_data__; }

  /**
   * Slot 0 holds the constructor's call site, and slot 2 holds the private body it is given. The
   * bootstrap handle is fetched inside the try, so a failure cached in slot 1 is cached again
   * here. BootstrapMethodError, thrown by Linkage.site, is a LinkageError and is kept; other
   * Errors pass without being stored, so a later call tries again.
   */
  private static void linkConstructor(Fade$1 self, Fade fade, View view) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()),
            null);
      } catch (LinkageError e$) {
        linked = Linkage.keep(0, null, e$);
      }
    }
    // invokeExact requires the exact type (Fade$1, Fade, View)void, which constructorType
    // describes; any Throwable from the target is rethrown unchanged by Linkage.pass.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, fade, view);
    } catch (Throwable e$) {
      throw Linkage.pass(e$);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 is shared by every call site in this class except the initializing one, which uses
    // slot 12.
    Linkage bootstrap = Linkage.cells.get(1);
    if (bootstrap == null) {
      try {
        bootstrap = Linkage.keep(
            1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
            null);
      } catch (ReflectiveOperationException e$) {
        // A failed lookup is turned into a LinkageError and stored, so each later call throws the
        // same error instead of looking the method up again.
        bootstrap = Linkage.keep(1, null, Linkage.failure(e$));
      } catch (LinkageError e$) {
        bootstrap = Linkage.keep(1, null, e$);
      }
    }
    return (MethodHandle) bootstrap.get();
  }

  private static MethodType bootstrapType() {
    // The method must be InvokeDynamicSupport.bootstrap(Lookup, String, MethodType, MethodHandle)
    // returning CallSite; any other signature makes findStatic throw NoSuchMethodException, which
    // becomes a NoSuchMethodError.
    Class<?>[] parameters = new Class[4];
    parameters[0] = java.lang.invoke.MethodHandles.Lookup.class;
    parameters[1] = java.lang.String.class;
    parameters[2] = java.lang.invoke.MethodType.class;
    parameters[3] = java.lang.invoke.MethodHandle.class;
    return MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = new Class[3];
    parameters[0] = android.transition.Fade$1.class;
    parameters[1] = android.transition.Fade.class;
    parameters[2] = android.view.View.class;
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorHandle() {
    Linkage direct = Linkage.cells.get(2);
    if (direct == null) {
      try {
        // findSpecial with Fade$1 as the caller binds the private body without virtual dispatch
        // and puts the receiver first, so (Fade, View)void becomes (Fade$1, Fade, View)void.
        direct = Linkage.keep(
            2,
            MethodHandles.lookup().findSpecial(Fade$1.class, "$$robo$$android_transition_Fade_1$__constructor__", constructorTargetType(), Fade$1.class),
            null);
      } catch (ReflectiveOperationException e$) {
        direct = Linkage.keep(2, null, Linkage.failure(e$));
      } catch (LinkageError e$) {
        direct = Linkage.keep(2, null, e$);
      }
    }
    return (MethodHandle) direct.get();
  }

  private static MethodType constructorTargetType() {
    Class<?>[] parameters = new Class[2];
    parameters[0] = android.transition.Fade.class;
    parameters[1] = android.view.View.class;
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Same scheme as linkConstructor, using slot 3 for the site and slot 4 for the cancel body; the
   * end, pause and resume linkers below repeat it with slots 5 to 10.
   */
  private static void linkTransitionCancel(Fade$1 self, Transition transition) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onTransitionCancel", transitionListenerType(), transitionCancelHandle()),
            null);
      } catch (LinkageError e$) {
        linked = Linkage.keep(3, null, e$);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, transition);
    } catch (Throwable e$) {
      throw Linkage.pass(e$);
    }
  }

  /**
   * The type of the call site that all four callbacks share; Linkage.site checks each site's
   * target against it.
   */
  private static MethodType transitionListenerType() {
    Class<?>[] parameters = new Class[2];
    parameters[0] = android.transition.Fade$1.class;
    parameters[1] = android.transition.Transition.class;
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle transitionCancelHandle() {
    Linkage direct = Linkage.cells.get(4);
    if (direct == null) {
      try {
        direct = Linkage.keep(
            4,
            MethodHandles.lookup().findSpecial(Fade$1.class, "$$robo$$android_transition_Fade_1$onTransitionCancel", transitionType(), Fade$1.class),
            null);
      } catch (ReflectiveOperationException e$) {
        direct = Linkage.keep(4, null, Linkage.failure(e$));
      } catch (LinkageError e$) {
        direct = Linkage.keep(4, null, e$);
      }
    }
    return (MethodHandle) direct.get();
  }

  /**
   * The type of each callback body before findSpecial adds the Fade$1 receiver.
   */
  private static MethodType transitionType() {
    Class<?>[] parameters = new Class[1];
    parameters[0] = android.transition.Transition.class;
    return MethodType.methodType(void.class, parameters);
  }

  private static void linkTransitionEnd(Fade$1 self, Transition transition) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onTransitionEnd", transitionListenerType(), transitionEndHandle()),
            null);
      } catch (LinkageError e$) {
        linked = Linkage.keep(5, null, e$);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, transition);
    } catch (Throwable e$) {
      throw Linkage.pass(e$);
    }
  }

  private static MethodHandle transitionEndHandle() {
    Linkage direct = Linkage.cells.get(6);
    if (direct == null) {
      try {
        direct = Linkage.keep(
            6,
            MethodHandles.lookup().findSpecial(Fade$1.class, "$$robo$$android_transition_Fade_1$onTransitionEnd", transitionType(), Fade$1.class),
            null);
      } catch (ReflectiveOperationException e$) {
        direct = Linkage.keep(6, null, Linkage.failure(e$));
      } catch (LinkageError e$) {
        direct = Linkage.keep(6, null, e$);
      }
    }
    return (MethodHandle) direct.get();
  }

  private static void linkTransitionPause(Fade$1 self, Transition transition) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onTransitionPause", transitionListenerType(), transitionPauseHandle()),
            null);
      } catch (LinkageError e$) {
        linked = Linkage.keep(7, null, e$);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, transition);
    } catch (Throwable e$) {
      throw Linkage.pass(e$);
    }
  }

  private static MethodHandle transitionPauseHandle() {
    Linkage direct = Linkage.cells.get(8);
    if (direct == null) {
      try {
        direct = Linkage.keep(
            8,
            MethodHandles.lookup().findSpecial(Fade$1.class, "$$robo$$android_transition_Fade_1$onTransitionPause", transitionType(), Fade$1.class),
            null);
      } catch (ReflectiveOperationException e$) {
        direct = Linkage.keep(8, null, Linkage.failure(e$));
      } catch (LinkageError e$) {
        direct = Linkage.keep(8, null, e$);
      }
    }
    return (MethodHandle) direct.get();
  }

  private static void linkTransitionResume(Fade$1 self, Transition transition) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onTransitionResume", transitionListenerType(), transitionResumeHandle()),
            null);
      } catch (LinkageError e$) {
        linked = Linkage.keep(9, null, e$);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, transition);
    } catch (Throwable e$) {
      throw Linkage.pass(e$);
    }
  }

  private static MethodHandle transitionResumeHandle() {
    Linkage direct = Linkage.cells.get(10);
    if (direct == null) {
      try {
        direct = Linkage.keep(
            10,
            MethodHandles.lookup().findSpecial(Fade$1.class, "$$robo$$android_transition_Fade_1$onTransitionResume", transitionType(), Fade$1.class),
            null);
      } catch (ReflectiveOperationException e$) {
        direct = Linkage.keep(10, null, Linkage.failure(e$));
      } catch (LinkageError e$) {
        direct = Linkage.keep(10, null, e$);
      }
    }
    return (MethodHandle) direct.get();
  }

  /**
   * Slot 11 holds a site made by bootstrapInit from just a lookup, a name and a type, with no body
   * handle; its target returns the object that $$robo$init stores.
   */
  private static Object linkInitializing(Fade$1 self) {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.keep(11,
            Linkage.site(initializingBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()),
            null);
      } catch (LinkageError e$) {
        linked = Linkage.keep(11, null, e$);
      }
    }
    try {
      // The (Object) cast keeps the call's return type exactly Object, matching initializingType,
      // as invokeExact requires.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable e$) {
      throw Linkage.pass(e$);
    }
  }

  private static MethodHandle initializingBootstrapHandle() {
    Linkage init = Linkage.cells.get(12);
    if (init == null) {
      try {
        init = Linkage.keep(
            12,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
            null);
      } catch (ReflectiveOperationException e$) {
        init = Linkage.keep(12, null, Linkage.failure(e$));
      } catch (LinkageError e$) {
        init = Linkage.keep(12, null, e$);
      }
    }
    return (MethodHandle) init.get();
  }

  /**
   * Same as bootstrapType but without the trailing MethodHandle, matching bootstrapInit.
   */
  private static MethodType initBootstrapType() {
    Class<?>[] parameters = new Class[3];
    parameters[0] = java.lang.invoke.MethodHandles.Lookup.class;
    parameters[1] = java.lang.String.class;
    parameters[2] = java.lang.invoke.MethodType.class;
    return MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }

  private static MethodType initializingType() {
    Class<?>[] parameters = new Class[1];
    parameters[0] = android.transition.Fade$1.class;
    return MethodType.methodType(java.lang.Object.class, parameters);
  }

  // Lazily linked call sites and method handles, one slot each; a linkage failure is kept and rethrown.
  private static final class Linkage {
    /**
     * There are 13 slots, numbered 0 to 12, each written once. An empty slot means it has not been
     * linked yet.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first Linkage stored in a slot wins; when threads race, each one gets back that
     * stored entry and not its own. A stored failure therefore stays even if a later attempt would
     * succeed.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      // A failed slot throws the same error object on every use.
      if (error != null) throw error;
      return value;
    }

    /**
     * args are the lookup, the name, the type and optional extras, so args[2] is always the
     * expected type. For example, the end site must have a target of type (Fade$1,
     * Transition)void, or the call throws WrongMethodTypeException. Errors pass through unchanged;
     * any other Throwable is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Requires the bootstrap to take at least two parameters with a Lookup first. It then passes
     * the bootstrap's result through an identity handle of type args[2], which casts it to that
     * class.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * If the cause is already a LinkageError, that cause is returned. Otherwise the exception is
     * mapped by type, and anything not listed, such as ClassNotFoundException, becomes
     * IncompatibleClassChangeError. The new error keeps the original cause, or the exception
     * itself if there is none.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
      LinkageError result = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) result = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) result = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) result = new NoSuchFieldError(e.getMessage());
      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T) e; }
  }
}
