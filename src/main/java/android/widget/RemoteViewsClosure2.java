/*
 * Creates RemoteViews from a Parcel and allocates RemoteViews arrays, routing the constructor,
 * createFromParcel and newArray each through a call site built by InvokeDynamicSupport.bootstrap.
 * Each site receives a handle to the matching private $$robo$$android_widget_RemoteViews_2$ method
 * that holds the real body, so the bootstrap decides what actually runs. Construction first
 * fetches the Robolectric data object through a separate initializing site, then runs the
 * constructor site. All sites and handles are resolved once into nine shared Linkage cells, and a
 * resolution error is cached and rethrown on later calls.
 */
package android.widget;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric"
    + " shadow for it.")
public class RemoteViewsClosure2 implements Parcelable.Creator<RemoteViews>,
    ShadowedObject {
  /**
   * Set by $$robo$init to the initializing site's result and returned by $$robo$getData.
   */
  public Object __robo_data__;

  private void $$robo$$android_widget_RemoteViews_2$__constructor__() {
  }

  /**
   * Real createFromParcel body, reached through the handle in cell 4; the Parcel is handed to the
   * RemoteViews constructor as is.
   */
  private final RemoteViews $$robo$$android_widget_RemoteViews_2$createFromParcel(Parcel parcel) {
    return new RemoteViews(parcel);
  }

  /**
   * Returns size null slots; for example size 3 gives an array of three nulls for the caller to
   * fill.
   */
  private final RemoteViews[] $$robo$$android_widget_RemoteViews_2$newArray(int size) {
    return new RemoteViews[size];
  }

  private void __constructor__() {
    $$robo$$android_widget_RemoteViews_2$__constructor__();
  }

  /**
   * Data setup runs before the constructor site, so __robo_data__ is already set when the
   * constructor target gets this instance.
   */
  public RemoteViewsClosure2() {
    $$robo$init();
    linkConstructor(this);
  }

  @Override
  public RemoteViews createFromParcel(Parcel parcel) {
    // Whatever the createFromParcel site's target returns is passed back; that target need not be
    // the private body, since the bootstrap chooses it.
    return linkCreateFromParcel(this, parcel);
  }

  @Override
  public RemoteViews[] newArray(int size) {
    return linkNewArray(this, size);
  }

  /**
   * The null check keeps the first data object if this runs again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInitializing(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Cell 0 caches the constructor site; the bootstrap gets the name "__constructor__", the site
   * type (RemoteViewsClosure2)void and the handle to the empty private constructor body.
   */
  private static void linkConstructor(RemoteViewsClosure2 self) {
    Object callSite;
    MethodHandle target;
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try	{
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        Object made = Linkage.site(bootstrapHandle(), lookup, "__constructor__",
            constructorType(), constructorHandle());
        linkage = Linkage.keep(0, made, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(0, null, error);
      }
    }
    callSite = linkage.get();
    try {
      target = ((CallSite) callSite).getTarget();
      // No result is read, matching the void site type that invokeExact requires exactly.
      target.invokeExact(self);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 1 caches the handle to InvokeDynamicSupport.bootstrap, shared by the constructor,
   * createFromParcel and newArray sites; only the initializing site uses bootstrapInit instead.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try	{
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodHandle methodHandle = lookup.findStatic(InvokeDynamicSupport.class, "bootstrap",
            bootstrapType());
        linkage = Linkage.keep(1, methodHandle, null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linkage = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * The fourth parameter takes the handle of the real body, which is what separates this signature
   * from bootstrapInit's three.
   */
  private static MethodType bootstrapType() {
    Class<?>[] types = new Class[4];
    types[0] = MethodHandles.Lookup.class;
    types[1] = String.class;
    types[2] = MethodType.class;
    types[3] = MethodHandle.class;
    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType constructorType() {
    Class<?>[] types = new Class[1];
    types[0] = RemoteViewsClosure2.class;
    return MethodType.methodType(Void.TYPE, types);
  }

  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try	{
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        // findSpecial with this class as caller binds the private method without virtual dispatch
        // and prepends the receiver, so ()void becomes (RemoteViewsClosure2)void, the same as
        // constructorType.
        MethodHandle methodHandle = lookup.findSpecial(RemoteViewsClosure2.class, "$$robo$$android_widget_RemoteViews_2$__constructor__",
            noArgsType(), RemoteViewsClosure2.class);
        linkage = Linkage.keep(2, methodHandle, null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linkage = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType noArgsType() {
    return MethodType.methodType(Void.TYPE, new Class[0]);
  }

  private static RemoteViews linkCreateFromParcel(RemoteViewsClosure2 self, Parcel parcel) {
    Object callSite;
    MethodHandle target;
    // Cell 3 caches the createFromParcel site; its type (RemoteViewsClosure2, Parcel)RemoteViews
    // must equal the target's type or site rejects it.
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try	{
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        Object made = Linkage.site(bootstrapHandle(), lookup, "createFromParcel",
            createFromParcelSiteType(), createFromParcelHandle());
        linkage = Linkage.keep(3, made, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(3, null, error);
      }
    }
    callSite = linkage.get();
    try {
      target = ((CallSite) callSite).getTarget();
      // The cast to RemoteViews keeps the call's static return type equal to the site type, as
      // invokeExact demands.
      return (RemoteViews) target.invokeExact(self, parcel);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class<?>[] types = new Class[2];
    types[0] = RemoteViewsClosure2.class;
    types[1] = Parcel.class;
    return MethodType.methodType(RemoteViews.class, types);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try	{
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        // (Parcel)RemoteViews plus the prepended receiver gives the createFromParcelSiteType
        // signature.
        MethodHandle methodHandle = lookup.findSpecial(RemoteViewsClosure2.class, "$$robo$$android_widget_RemoteViews_2$createFromParcel",
            createFromParcelType(), RemoteViewsClosure2.class);
        linkage = Linkage.keep(4, methodHandle, null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linkage = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType createFromParcelType() {
    Class<?>[] types = new Class[1];
    types[0] = Parcel.class;
    return MethodType.methodType(RemoteViews.class, types);
  }

  private static RemoteViews[] linkNewArray(RemoteViewsClosure2 self, int size) {
    Object callSite;
    MethodHandle target;
    // Cell 5: the newArray site. The int length is passed through to new RemoteViews[size], so a
    // negative value throws NegativeArraySizeException there.
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try	{
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        Object made = Linkage.site(bootstrapHandle(), lookup, "newArray",
            newArraySiteType(), newArrayHandle());
        linkage = Linkage.keep(5, made, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(5, null, error);
      }
    }
    callSite = linkage.get();
    try {
      target = ((CallSite) callSite).getTarget();
      // size stays a primitive int so the call type matches Integer.TYPE in the site type; boxing
      // it would fail invokeExact with WrongMethodTypeException.
      return (RemoteViews[]) target.invokeExact(self, size);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType newArraySiteType() {
    Class<?>[] types = new Class[2];
    types[0] = RemoteViewsClosure2.class;
    types[1] = Integer.TYPE;
    return MethodType.methodType(RemoteViews[].class, types);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try	{
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        // Same receiver rule as the other handles: (int)RemoteViews[] becomes
        // (RemoteViewsClosure2, int)RemoteViews[].
        MethodHandle methodHandle = lookup.findSpecial(RemoteViewsClosure2.class, "$$robo$$android_widget_RemoteViews_2$newArray",
            newArrayType(), RemoteViewsClosure2.class);
        linkage = Linkage.keep(6, methodHandle, null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linkage = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType newArrayType() {
    Class<?>[] types = new Class[1];
    types[0] = Integer.TYPE;
    return MethodType.methodType(RemoteViews[].class, types);
  }

  /**
   * Cell 7 caches the initializing site, built by bootstrapInit without a body handle; its target
   * returns the object stored in __robo_data__.
   */
  private static Object linkInitializing(RemoteViewsClosure2 self) {
    Object callSite;
    MethodHandle target;
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try	{
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        Object made = Linkage.site(initBootstrapHandle(), lookup, "initializing",
            initializingType());
        linkage = Linkage.keep(7, made, null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(7, null, error);
      }
    }
    callSite = linkage.get();
    try {
      target = ((CallSite) callSite).getTarget();
      return (Object) target.invokeExact(self);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 8 caches the bootstrapInit handle used only by the initializing site.
   */
  private static MethodHandle initBootstrapHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try	{
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodHandle methodHandle = lookup.findStatic(InvokeDynamicSupport.class,
            "bootstrapInit", initBootstrapType());
        linkage = Linkage.keep(8, methodHandle, null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linkage = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] types = new Class[3];
    types[0] = MethodHandles.Lookup.class;
    types[1] = String.class;
    types[2] = MethodType.class;
    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType initializingType() {
    Class<?>[] types = new Class[1];
    types[0] = RemoteViewsClosure2.class;
    return MethodType.methodType(Object.class, types);
  }

  /**
   * Lazily resolved call sites and method handles, one cell per site. A failure is stored in its
   * cell and rethrown on every later use instead of being retried.
   */
  private static final class Linkage {
    /**
     * Nine cells: 0, 3 and 5 for the constructor, createFromParcel and newArray sites, 2, 4 and 6
     * for their body handles, 1 for the shared bootstrap handle, 7 for the initializing site and 8
     * for its bootstrap.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Keeps the first resolution for {@code i}: a concurrent executor's value or error is dropped.
     */
    static Linkage keep(int i, Object value, LinkageError error) {
      // The losing value is dropped and cells.get(i) hands back the winner, so all threads use one
      // site per cell.
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }

    Object get() {
      // Every keep call passes either a value or an error, never both, so a stored error means
      // there is no usable value.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Runs the bootstrap and requires a {@link CallSite} whose target has the requested type
     * {@code args[2]}. Non-Error throws are wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bsm, Object... args) {
      try {
        // args is (lookup, name, type, handle) for the body-backed sites and (lookup, name, type)
        // for initializing, so args[2] is the site type in both.
        Object cs = bsm.invokeWithArguments(args);
        if (!(cs instanceof CallSite)) {
          throw new ClassCastException();
        }
        Object want = args[2];
        if (!((CallSite) cs).getTarget().type().equals(want)) {
          throw new WrongMethodTypeException();
        }
        return cs;
      } catch (Error e) {
        throw e;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Runs a constant bootstrap taking a {@code Lookup} first and converts its result to the
     * requested type {@code args[2]}.
     */
    static Object constant(MethodHandle bsm, Object... args) {
      try {
        if (bsm.type().parameterCount() < 2
            || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Class<?> wanted = ((Class<?>) args[2]);
        // A result of the wrong reference type raises ClassCastException here, which the catch
        // below turns into BootstrapMethodError.
        return MethodHandles.identity(wanted).invoke(bsm.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Keeps an underlying LinkageError as is, else maps the reflective exception to the matching
     * LinkageError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is returned unchanged, discarding the reflective wrapper.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError le = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        le = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        le = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        le = new NoSuchFieldError(e.getMessage());
      }
      // The cause is the original cause when there is one, else the reflective exception itself;
      // for example IllegalAccessException(m) with no cause yields IllegalAccessError(m) caused by
      // that exception.
      le.initCause(e.getCause() == null ? e : e.getCause());
      return le;
    }

    /**
     * Rethrows any throwable, checked or not, without wrapping it.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // T is inferred as RuntimeException at each call, so checked throwables escape undeclared
      // and callers can write throw pass(t).
      throw (T) t;
    }
  }
}
