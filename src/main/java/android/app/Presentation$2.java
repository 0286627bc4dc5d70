/*
 * Listens for display events on behalf of one Presentation and forwards removal or change of that
 * presentation's own display to it. Events for other displays, and all additions, are ignored. The
 * constructor and the three listener methods each forward through a CallSite that
 * InvokeDynamicSupport links on first use, targeting a private body. Linkage cells 0 to 10 cache
 * those sites, their handles and any linkage failure, and every instance shares them. The bodies
 * read the presentation's mDisplay field and call its handler methods by name through
 * ReflectionHelpers. They therefore depend on those members existing on the Presentation given to
 * the constructor.
 */
package android.app;

import android.hardware.display.DisplayManager;
import android.view.Display;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;
import org.robolectric.util.ReflectionHelpers;

public class Presentation$2 implements DisplayManager.DisplayListener, ShadowedObject {
  /**
   * Per-instance data from the init call site. It is filled by $$robo$init only while still null.
   */
  public Object __robo_data__;

  public Presentation$2(final Presentation presentation) {
    // Filled before linkConstructor, so the data exists before the constructor body runs through
    // its call site.
    $$robo$init();
    linkConstructor(this, presentation);
  }

  @Override
  public void onDisplayAdded(int displayId) {
    linkOnDisplayAdded(this, displayId);
  }

  @Override
  public void onDisplayRemoved(int displayId) {
    linkOnDisplayRemoved(this, displayId);
  }

  @Override
  public void onDisplayChanged(int displayId) {
    linkOnDisplayChanged(this, displayId);
  }

  /**
   * The presentation whose display is watched. It is set only by the constructor body, and the
   * removal and change bodies read it on every event.
   */
  Presentation outer;

  private void $$robo$$android_app_Presentation_2$__constructor__(Presentation presentation) {
    outer = presentation;
  }

  /**
   * Added displays never affect the presentation, so this body does nothing.
   */
  private final void $$robo$$android_app_Presentation_2$onDisplayAdded(int displayId) {
    /* do nothing */
  }

  /**
   * mDisplay is read afresh on each event rather than cached, so a later change to that field is
   * honoured.
   */
  private final void $$robo$$android_app_Presentation_2$onDisplayRemoved(int displayId) {
    // For example, if mDisplay has id 2, an event for id 2 calls handleDisplayRemoved, while an
    // event for id 0 does nothing.
    if (displayId == ((Display) ReflectionHelpers.getField(outer, "mDisplay")).getDisplayId()) {
      ReflectionHelpers.callInstanceMethod(outer, "handleDisplayRemoved");
    }
  }

  private final void $$robo$$android_app_Presentation_2$onDisplayChanged(int displayId) {
    // The same id check as removal, but it calls handleDisplayChanged. For example, with mDisplay
    // id 2, only onDisplayChanged(2) reaches the presentation.
    if (displayId == ((Display) ReflectionHelpers.getField(outer, "mDisplay")).getDisplayId()) {
      ReflectionHelpers.callInstanceMethod(outer, "handleDisplayChanged");
    }
  }

  private void __constructor__(Presentation presentation) {
    $$robo$$android_app_Presentation_2$__constructor__(presentation);
  }

  /**
   * Sets up only __robo_data__. outer stays null because the constructor body is never reached.
   */
  public Presentation$2() {
    $$robo$init();
  }

  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Cell 0 caches the constructor's CallSite and cell 2 caches its target. A LinkageError raised
   * while linking is cached, so every later construction rethrows it instead of linking again.
   */
  private static void linkConstructor(Presentation$2 instance, final Presentation presentation) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()),
            null);
      } catch (LinkageError le) {
        linked = Linkage.keep(0, null, le);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, presentation);
    } catch (Throwable $$throw$$) {
      // Rethrows whatever the body threw, unchanged and unwrapped.
      throw Linkage.pass($$throw$$);
    }
  }

  /**
   * Cell 1 holds the static InvokeDynamicSupport.bootstrap handle. The constructor site and all
   * three event sites share it. Reflective lookup failures are converted by failure before being
   * cached.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(1, null, Linkage.failure(roe));
      } catch (LinkageError le) {
        linked = Linkage.keep(1, null, le);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] ptypes = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
    return MethodType.methodType(CallSite.class, ptypes);
  }

  private static MethodType constructorSiteType() {
    // Receiver first: (Presentation$2, Presentation)void. Linkage.site checks the target against
    // exactly this type.
    Class<?>[] ptypes = {Presentation$2.class, Presentation.class};
    return MethodType.methodType(void.class, ptypes);
  }

  /**
   * findSpecial with Presentation$2 as caller binds the private body directly. Its handle gains
   * the receiver as its first parameter, which makes it match constructorSiteType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles.lookup()
                .findSpecial(Presentation$2.class, "$$robo$$android_app_Presentation_2$__constructor__",
                    constructorType(), Presentation$2.class), null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(2, null, Linkage.failure(roe));
      } catch (LinkageError le) {
        linked = Linkage.keep(2, null, le);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorType() {
    Class<?>[] ptypes = {Presentation.class};
    return MethodType.methodType(void.class, ptypes);
  }

  /**
   * Cells 3 and 4. The int argument must stay a primitive int, because invokeExact compares it
   * against displayEventSiteType with no conversion.
   */
  private static void linkOnDisplayAdded(Presentation$2 instance, final int displayId) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onDisplayAdded", displayEventSiteType(), onDisplayAddedHandle()), null);
      } catch (LinkageError le) {
        linked = Linkage.keep(3, null, le);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, displayId);
    } catch (Throwable $$throw$$) {
      throw Linkage.pass($$throw$$);
    }
  }

  /**
   * Shared by the added, removed and changed sites: (Presentation$2, int)void.
   */
  private static MethodType displayEventSiteType() {
    Class<?>[] ptypes = {Presentation$2.class, int.class};
    return MethodType.methodType(void.class, ptypes);
  }

  /**
   * Cell 4. The handle for the added body, whose type becomes (Presentation$2, int)void once
   * findSpecial prepends the receiver.
   */
  private static MethodHandle onDisplayAddedHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup()
                .findSpecial(Presentation$2.class, "$$robo$$android_app_Presentation_2$onDisplayAdded",
                    displayEventType(), Presentation$2.class), null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(4, null, Linkage.failure(roe));
      } catch (LinkageError le) {
        linked = Linkage.keep(4, null, le);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * The body type without its receiver. All three event bodies share it.
   */
  private static MethodType displayEventType() {
    Class<?>[] ptypes = {int.class};
    return MethodType.methodType(void.class, ptypes);
  }

  /**
   * Cells 5 and 6. This is the path that can reach the presentation's handleDisplayRemoved.
   */
  private static void linkOnDisplayRemoved(Presentation$2 instance, final int displayId) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onDisplayRemoved", displayEventSiteType(), onDisplayRemovedHandle()),
            null);
      } catch (LinkageError le) {
        linked = Linkage.keep(5, null, le);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, displayId);
    } catch (Throwable $$throw$$) {
      throw Linkage.pass($$throw$$);
    }
  }

  /**
   * Cell 6 caches the handle for the removal body, or the LinkageError from resolving it.
   */
  private static MethodHandle onDisplayRemovedHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup()
                .findSpecial(Presentation$2.class, "$$robo$$android_app_Presentation_2$onDisplayRemoved",
                    displayEventType(), Presentation$2.class), null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(6, null, Linkage.failure(roe));
      } catch (LinkageError le) {
        linked = Linkage.keep(6, null, le);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Cells 7 and 8. This is the path that can reach the presentation's handleDisplayChanged.
   */
  private static void linkOnDisplayChanged(Presentation$2 instance, final int displayId) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onDisplayChanged", displayEventSiteType(), onDisplayChangedHandle()),
            null);
      } catch (LinkageError le) {
        linked = Linkage.keep(7, null, le);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, displayId);
    } catch (Throwable $$throw$$) {
      throw Linkage.pass($$throw$$);
    }
  }

  /**
   * Cell 8 caches the handle for the change body, or the LinkageError from resolving it.
   */
  private static MethodHandle onDisplayChangedHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8,
            MethodHandles.lookup()
                .findSpecial(Presentation$2.class, "$$robo$$android_app_Presentation_2$onDisplayChanged",
                    displayEventType(), Presentation$2.class), null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(8, null, Linkage.failure(roe));
      } catch (LinkageError le) {
        linked = Linkage.keep(8, null, le);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Cell 9 holds a site from bootstrapInit, linked with only the name "initializing" and the type
   * (Presentation$2)Object, without a target handle.
   */
  private static Object linkInit(Presentation$2 instance) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
            null);
      } catch (LinkageError le) {
        linked = Linkage.keep(9, null, le);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable $$throw$$) {
      throw Linkage.pass($$throw$$);
    }
  }

  /**
   * Cell 10 resolves bootstrapInit, whose type has no MethodHandle parameter.
   */
  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(10, null, Linkage.failure(roe));
      } catch (LinkageError le) {
        linked = Linkage.keep(10, null, le);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] ptypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, ptypes);
  }

  private static MethodType initSiteType() {
    Class<?>[] ptypes = {Presentation$2.class};
    return MethodType.methodType(Object.class, ptypes);
  }

  // Caches each linked call site or method handle per cell, including a linkage failure.
  private static final class Linkage {
    /**
     * Eleven cells, one for each index 0 to 10 used above.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first value stored into a cell sticks. The read-back returns that winner even to a
     * thread whose compareAndSet lost.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * A cached linkage error is rethrown on every access.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args[2] is the expected MethodType. A non-CallSite result or a target of another type fails.
     * Errors pass through unchanged, and other throwables become a BootstrapMethodError.
     */
    static Object site(MethodHandle bsm, Object... args) {
      try {
        Object result = bsm.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Requires a Lookup as the first of at least two bootstrap parameters, then converts the
     * result to the class in args[2] through an identity handle. Any other shape raises
     * BootstrapMethodError.
     */
    static Object constant(MethodHandle bsm, Object... args) {
      try {
        if (bsm.type().parameterCount() >= 2
            && bsm.type().parameterType(0) == MethodHandles.Lookup.class) {
          Object target = bsm.invokeWithArguments(args);
          return MethodHandles.identity((Class<?>) args[2]).invoke(target);
        }
        throw new BootstrapMethodError();
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A nested LinkageError is returned directly. Otherwise the matching error is built, for
     * example IllegalAccessException becomes IllegalAccessError, with the exception or its own
     * cause attached as the cause.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        error = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(cause.getMessage());
      }
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
