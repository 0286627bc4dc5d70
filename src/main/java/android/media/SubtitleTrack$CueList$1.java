/*
 * Provides an Iterable over the cues of a CueList whose time keys lie after lastTimeMs and up to
 * timeMs, wrapping a subMap view of the owner's mCues in the owner's EntryIterator. The public
 * constructor and iterator only dispatch through call sites produced by Robolectric's
 * InvokeDynamicSupport bootstrap methods, whose targets are the private $$robo$$ bodies. Call
 * sites and handles are resolved on first use and cached with any linkage error in seven Linkage
 * slots, so a failed link fails identically on later calls. Construction sets __robo_data__
 * through the "initializing" call site before the constructor call site assigns the fields.
 */
package android.media;

import android.util.Log;
import android.util.Pair;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;
import org.robolectric.util.ReflectionHelpers;

public class SubtitleTrack$CueList$1 implements Iterable<Pair<Long, SubtitleTrack.Cue>>, ShadowedObject {

  /**
   * Set once by $$robo$init from the bootstrapInit call site; $$robo$getData returns it.
   */
  public Object __robo_data__;

  /**
   * CueList whose mCues map and EntryIterator the iterator body uses, and whose DEBUG flag
   * controls logging.
   */
  SubtitleTrack.CueList outer;

  /**
   * Exclusive lower bound of the time slice, in milliseconds.
   */
  long lastTimeMs;

  /**
   * Inclusive upper bound of the time slice, in milliseconds.
   */
  long timeMs;

  /**
   * Real body of iterator, reached only through the call site in slot 3 with the handle in slot 4
   * as target.
   */
  private final Iterator<Pair<Long, SubtitleTrack.Cue>> $$robo$$android_media_SubtitleTrack_CueList_1$iterator() {
    if (outer.DEBUG) {
      // The log uses half-open notation, matching the bounds the subMap call below applies.
      Log.d("CueList", "slice (" + lastTimeMs + ", " + timeMs + "]=");
    }

    // Adding 1 to both ends turns subMap's [from, to) into (lastTimeMs, timeMs]: with lastTimeMs
    // 100 and timeMs 250 the view is subMap(101, 251), holding keys 101 through 250, and equal
    // bounds give an empty view. The view is backed by mCues, so it reflects later changes to that
    // map.
    try {
      return outer
          .new EntryIterator(
              ReflectionHelpers.<java.util.SortedMap<Long, java.util.Vector<SubtitleTrack.Cue>>>getField(outer, "mCues")
                  .subMap(Long.valueOf(lastTimeMs + 1L), Long.valueOf(timeMs + 1L)));
    } catch (IllegalArgumentException e) {
      // A SortedMap rejects a from key above the to key with IllegalArgumentException; lastTimeMs
      // 300 and timeMs 250 give subMap(301, 251) and land here, as does a timeMs of
      // Long.MAX_VALUE, whose +1 wraps to Long.MIN_VALUE. This path passes null to EntryIterator
      // instead of a map.
      return outer.new EntryIterator(null);
    }
  }

  /**
   * Target of the constructor call site; stores the owner and both slice bounds.
   */
  private void $$robo$$android_media_SubtitleTrack_CueList_1$__constructor__(SubtitleTrack.CueList owner, long fromMs, long toMs) {
    outer = owner;
    lastTimeMs = fromMs;
    timeMs = toMs;
  }

  private void __constructor__(SubtitleTrack.CueList owner, long fromMs, long toMs) {
    $$robo$$android_media_SubtitleTrack_CueList_1$__constructor__(owner, fromMs, toMs);
  }

  /**
   * Runs initialization first so __robo_data__ exists before linkConstructor assigns the fields.
   */
  public SubtitleTrack$CueList$1(SubtitleTrack.CueList owner, long fromMs, long toMs) {
    $$robo$init();
    linkConstructor(this, owner, fromMs, toMs);
  }

  /**
   * Only initializes __robo_data__; outer stays null and both bounds stay 0.
   */
  public SubtitleTrack$CueList$1() {
    $$robo$init();
  }

  /**
   * Returns whatever iterator the slot-3 call site produces.
   */
  public Iterator<Pair<Long, SubtitleTrack.Cue>> iterator() {
    return linkIterator(this);
  }

  /**
   * Guarded so repeated calls keep the first data object.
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
   * Slot 0 caches the constructor call site, built on first use from the bootstrap handle,
   * "__constructor__", constructorType and the body handle; if building it throws a LinkageError,
   * that error is cached and rethrown on every later call.
   */
  private static void linkConstructor(SubtitleTrack$CueList$1 self, SubtitleTrack.CueList owner, long fromMs, long toMs) {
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
    // As a statement, the invokeExact call expects (SubtitleTrack$CueList$1, CueList, long,
    // long)void, which the target must match exactly.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, owner, fromMs, toMs);
    } catch (Throwable thrown) {
      // Rethrows the original throwable, checked or not, without wrapping.
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Slot 1 caches InvokeDynamicSupport.bootstrap; reflective lookup failures become LinkageErrors
   * through failure.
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
   * Matches the four arguments site passes after the handle: lookup, name, type and target handle.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters =
        new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  /**
   * Equals constructorImplType with the receiver prepended, which is the type findSpecial gives
   * the body handle, so the type check in site passes.
   */
  private static MethodType constructorType() {
    Class<?>[] parameters =
        new Class[] {
          SubtitleTrack$CueList$1.class, SubtitleTrack.CueList.class, long.class, long.class
        };
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * Slot 2 caches a findSpecial handle to the private constructor body, bound to this class
   * without virtual dispatch.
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
                        SubtitleTrack$CueList$1.class,
                        "$$robo$$android_media_SubtitleTrack_CueList_1$__constructor__",
                        constructorImplType(),
                        SubtitleTrack$CueList$1.class),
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
    Class<?>[] parameters = new Class[] {SubtitleTrack.CueList.class, long.class, long.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * Slot 3 caches the "iterator" call site whose target is the slot-4 handle; link failures are
   * cached as in linkConstructor.
   */
  private static Iterator linkIterator(SubtitleTrack$CueList$1 self) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                3,
                Linkage.site(
                    bootstrapHandle(), MethodHandles.lookup(), "iterator", iteratorType(), iteratorHandle()),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      // The cast sets the expected return type to Iterator; without it the call would expect
      // Object and fail the exact type match against iteratorType.
      return (Iterator) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  /**
   * (SubtitleTrack$CueList$1)Iterator, which is iteratorImplType ()Iterator with the receiver that
   * findSpecial adds.
   */
  private static MethodType iteratorType() {
    Class<?>[] parameters = new Class[] {SubtitleTrack$CueList$1.class};
    return MethodType.methodType(Iterator.class, parameters);
  }

  /**
   * Slot 4 caches the handle to the private iterator body.
   */
  private static MethodHandle iteratorHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        SubtitleTrack$CueList$1.class,
                        "$$robo$$android_media_SubtitleTrack_CueList_1$iterator",
                        iteratorImplType(),
                        SubtitleTrack$CueList$1.class),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType iteratorImplType() {
    Class<?>[] parameters = new Class[0];
    return MethodType.methodType(Iterator.class, parameters);
  }

  /**
   * Slot 5 holds the "initializing" call site from bootstrapInit, which gets only lookup, name and
   * type and no target handle from this class.
   */
  private static Object linkInit(SubtitleTrack$CueList$1 self) {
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
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Slot 6 caches the handle to InvokeDynamicSupport.bootstrapInit.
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

  /**
   * The check in site requires the bootstrapInit target to have exactly this type.
   */
  private static MethodType initType() {
    Class<?>[] parameters = new Class[]{SubtitleTrack$CueList$1.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Lazily resolved call sites and method handles, cached per slot together with any linkage failure.
  private static final class Linkage {
    /**
     * Slot indexes: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 iterator site, 4
     * iterator body, 5 init site, 6 bootstrapInit handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    /**
     * Linked result; null when error is set.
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
     * compareAndSet installs an entry only into an empty slot, so when threads race every caller
     * returns the first stored entry and the others are dropped.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A failed slot throws its cached error on each call instead of retrying the link.
     */
    Object get() {
      if (error != null) {
        throw error;
      } else {
        return value;
      }
    }

    /**
     * arguments[2] is the call-site type, and the made site must have a target of exactly that
     * type. WrongMethodTypeException and ClassCastException are not Errors, so they are wrapped in
     * BootstrapMethodError, while Errors propagate unchanged.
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
     * Accepts only a bootstrap taking at least two parameters with a Lookup first; its result goes
     * through an identity handle of type arguments[2], so the value is converted to that type or
     * rejected.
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
     * A LinkageError cause is returned directly; otherwise the error type follows the exception
     * type, with IncompatibleClassChangeError as the default. An IllegalAccessException without a
     * cause becomes an IllegalAccessError with its message and the exception itself as cause.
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
      // T erases to Throwable, so the cast is unchecked and the throwable leaves as it is.
      throw (T) thrown;
    }
  }
}
