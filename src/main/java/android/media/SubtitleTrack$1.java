/*
 * Provides a Runnable that, under the monitor of one SubtitleTrack, clears the owner's mRunnable
 * field, recomputes its active cues for a stored time and hands the resulting mActiveCues to
 * updateView. The public constructor and run do no work themselves: each goes through a call site
 * produced by Robolectric's InvokeDynamicSupport bootstrap methods, whose target is a private
 * $$robo$$ method holding the real body. Every call site, bootstrap handle and target handle is
 * resolved on first use and cached in one of seven Linkage slots, together with any linkage error,
 * so later calls fail the same way. A new instance first gets its __robo_data__ from the
 * "initializing" call site and only then has its fields set.
 */
package android.media;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;
import org.robolectric.util.ReflectionHelpers;

public class SubtitleTrack$1 implements Runnable, ShadowedObject {

  /**
   * Set once by $$robo$init from the bootstrapInit call site and handed out unchanged by
   * $$robo$getData.
   */
  public Object __robo_data__;

  /**
   * Track whose mRunnable field, active cues and view the run body updates.
   */
  SubtitleTrack outer;

  /**
   * Object whose monitor the run body holds; the constructor sets it separately from outer, so the
   * two may be different tracks.
   */
  SubtitleTrack track;

  /**
   * Time in milliseconds passed to updateActiveCues.
   */
  long thenMs;

  /**
   * Real body of run, reached only through the call site in slot 3, whose target is the handle in
   * slot 4.
   */
  private final void $$robo$$android_media_SubtitleTrack_1$run() {
    // All three steps sit in one synchronized block, so code that also synchronizes on this track
    // observes them as a single step rather than part-way through.
    synchronized (track) {
      // Cleared before the update, so once this body has run the owner no longer holds this
      // runnable in mRunnable.
      ReflectionHelpers.setField(outer, "mRunnable", null);
      outer.updateActiveCues(true, thenMs);
      // Reads mActiveCues only after updateActiveCues has run, so the view gets the cue set
      // computed for thenMs.
      outer.updateView(outer.mActiveCues);
    }
  }

  /**
   * Target of the constructor call site; stores the three arguments in the fields used by the run
   * body.
   */
  private void $$robo$$android_media_SubtitleTrack_1$__constructor__(SubtitleTrack owner, SubtitleTrack lockTrack, long time) {
    outer = owner;
    track = lockTrack;
    thenMs = time;
  }

  private void __constructor__(SubtitleTrack owner, SubtitleTrack lockTrack, long time) {
    $$robo$$android_media_SubtitleTrack_1$__constructor__(owner, lockTrack, time);
  }

  /**
   * Initialization runs before linkConstructor, so __robo_data__ is already set when the fields
   * are assigned.
   */
  public SubtitleTrack$1(SubtitleTrack owner, SubtitleTrack lockTrack, long time) {
    $$robo$init();
    linkConstructor(this, owner, lockTrack, time);
  }

  /**
   * Only initializes __robo_data__; outer and track stay null and thenMs stays 0.
   */
  public SubtitleTrack$1() {
    $$robo$init();
  }

  /**
   * Dispatches through the cached call site in slot 3 rather than calling the body directly.
   */
  public void run() {
    linkRun(this);
  }

  /**
   * The null check keeps the first data object if this runs more than once.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Slot 0 holds the constructor call site: on first use it is built from the bootstrap handle,
   * the name "__constructor__", constructorType and the body handle, and a LinkageError from
   * building it is stored instead, so every later call rethrows that same error through get.
   */
  private static void linkConstructor(SubtitleTrack$1 self, SubtitleTrack owner, SubtitleTrack lockTrack, long time) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(
            0,
            Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "__constructor__",
                constructorType(),
                constructorHandle()),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    // Because the invokeExact call is a plain statement, its expected type is (SubtitleTrack$1,
    // SubtitleTrack, SubtitleTrack, long)void, which must match constructorType exactly or a
    // WrongMethodTypeException is thrown.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, owner, lockTrack, time);
    } catch (Throwable thrown) {
      // pass rethrows the caught throwable unchanged, checked or not; the throw keyword only
      // satisfies the compiler, as pass never returns.
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Slot 1 caches the handle to InvokeDynamicSupport.bootstrap; a reflective lookup failure is
   * converted to the matching LinkageError by failure before being stored.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                1,
                MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * The four parameter types line up with the four arguments site passes after the handle: lookup,
   * name, call-site type and target handle.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters =
        new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  /**
   * Carries the receiver as its first parameter: findSpecial prepends SubtitleTrack$1 to
   * constructorImplType (SubtitleTrack, SubtitleTrack, long)void, giving exactly this type, which
   * site then checks against the call-site target.
   */
  private static MethodType constructorType() {
    Class<?>[] parameters =
        new Class[] {
          SubtitleTrack$1.class, SubtitleTrack.class, SubtitleTrack.class, long.class
        };
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * Slot 2 caches a findSpecial handle to the private constructor body; naming this class as
   * special caller binds it without virtual dispatch.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        SubtitleTrack$1.class,
                        "$$robo$$android_media_SubtitleTrack_1$__constructor__",
                        constructorImplType(),
                        SubtitleTrack$1.class),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorImplType() {
    Class<?>[] parameters = new Class[] {SubtitleTrack.class, SubtitleTrack.class, long.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * Same scheme as linkConstructor, using slot 3 for the call site named "run" and slot 4 for its
   * target.
   */
  private static void linkRun(SubtitleTrack$1 self) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                3,
                Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Receiver-only type (SubtitleTrack$1)void, which equals runImplType ()void once findSpecial
   * adds the receiver.
   */
  private static MethodType runType() {
    Class<?>[] parameters = new Class[] {SubtitleTrack$1.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static MethodHandle runHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        SubtitleTrack$1.class,
                        "$$robo$$android_media_SubtitleTrack_1$run",
                        runImplType(),
                        SubtitleTrack$1.class),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType runImplType() {
    Class<?>[] parameters = new Class[0];
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * Slot 5 holds the "initializing" call site, built from bootstrapInit with only a lookup, name
   * and type, so no target handle from this class is passed.
   */
  private static Object linkInit(SubtitleTrack$1 self) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                5,
                Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      // The cast fixes the expected return type at Object, matching initType as invokeExact
      // requires.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Slot 6 caches the handle to InvokeDynamicSupport.bootstrapInit, with lookup failures mapped as
   * in the other handle slots.
   */
  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] parameters = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initType() {
    Class<?>[] parameters = new Class[]{SubtitleTrack$1.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Lazily resolved call sites and method handles, cached per slot together with any linkage failure.
  private static final class Linkage {
    /**
     * Slot indexes: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 run site,
     * 4 run body handle, 5 init site, 6 bootstrapInit handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    /**
     * Set on success; null when error is set.
     */
    final Object value;

    /**
     * Non-null only when linking this slot failed.
     */
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first entry stored in a slot sticks: if two threads race, compareAndSet drops the
     * loser's entry and both return the winner's, so every caller sees one handle or one error.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrows the cached error on each call rather than relinking.
     */
    Object get() {
      if (error != null) {
        throw error;
      } else {
        return value;
      }
    }

    /**
     * Invokes the bootstrap with the given arguments, where arguments[2] is the call-site type;
     * for linkRun these are (lookup, "run", runType, runHandle), so the returned site's target
     * must have type runType. A WrongMethodTypeException or ClassCastException thrown here is not
     * an Error, so it leaves wrapped in BootstrapMethodError, while Errors pass through as they
     * are.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (made instanceof CallSite) {
          if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
            throw new WrongMethodTypeException();
          } else {
            return made;
          }
        } else {
          throw new ClassCastException();
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
     * parameters; its result is passed through an identity handle of type arguments[2], which
     * converts or rejects the value for that type.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
          return MethodHandles
              .identity((Class<?>) arguments[2])
              .invoke(bootstrap.invokeWithArguments(arguments));
        } else {
          throw new BootstrapMethodError();
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Keeps a LinkageError cause as is; otherwise picks IllegalAccessError, NoSuchMethodError or
     * NoSuchFieldError by exception type, falling back to IncompatibleClassChangeError. For a
     * NoSuchMethodException with no cause, the result is a NoSuchMethodError with the same message
     * whose cause is that exception.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      } else {
        LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
        if (thrown instanceof IllegalAccessException) {
          error = new IllegalAccessError(thrown.getMessage());
        }

        if (thrown instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(thrown.getMessage());
        }

        if (thrown instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(thrown.getMessage());
        }

        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
      }
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // T erases to Throwable, so the cast checks nothing at run time and the throwable propagates
      // as it is.
      throw (T) thrown;
    }
  }
}
