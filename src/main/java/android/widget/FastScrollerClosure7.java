/*
 * Implements an IntProperty over a View's bottom edge whose constructor body, setValue and get are
 * not called directly but through call sites that Robolectric's InvokeDynamicSupport bootstrap
 * methods link at runtime, with the private $$robo$$ methods as fallback targets. Each public
 * entry point hands off to a static call helper, which links its call site once and then calls the
 * site's current target with invokeExact. All linking results live in the shared static array
 * Linkage.cells: cell 0 holds the constructor site, 1 the bootstrap, 2 the constructor fallback, 3
 * and 4 the setValue site and fallback, 5 and 6 the get site and fallback, 7 the init site and 8
 * the init bootstrap. Both constructors run $$robo$init before anything else, so every instance
 * has its data set before the constructor call site runs.
 */
package android.widget;

import android.util.IntProperty;
import android.view.View;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * IntProperty that reads and writes the bottom edge of a view.
 */
@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class FastScrollerClosure7 extends IntProperty<View> implements ShadowedObject {
    /**
     * Set at most once, from the "initializing" call site, by $$robo$init; $$robo$getData returns
     * it as is.
     */
    public Object __robo_data__;

    // Original bodies; reached through the call sites below, looked up by name.
    private void $$robo$$android_widget_FastScroller_7$__constructor__(java.lang.String name) {
    }

    /**
     * This is the fallback that cell 4 resolves to, so unless the bootstrap installs another
     * target, setValue(v, 120) ends here as v.setBottom(120).
     */
    private final void $$robo$$android_widget_FastScroller_7$setValue(android.view.View object, int value) {
        object.setBottom(value);
    }

    /**
     * The int from getBottom is boxed to Integer, which matches the return type in getImplType and
     * getSiteType.
     */
    private final java.lang.Integer $$robo$$android_widget_FastScroller_7$get(android.view.View object) {
        return object.getBottom();
    }

    private void __constructor__(java.lang.String name) {
        $$robo$$android_widget_FastScroller_7$__constructor__(name);
    }

    public FastScrollerClosure7(String name) {
        // Java requires super(name) first; $$robo$init then fills the data before callConstructor
        // runs any constructor logic.
        super(name);
        $$robo$init();
        callConstructor(this, name);
    }

    @Override
    public void setValue(View object, int value) {
        // Goes through cell 3, so a bootstrap can redirect writes away from the fallback.
        callSetValue(this, object, value);
    }

    @Override
    public Integer get(View object) {
        // Goes through cell 5; the Integer comes from whatever target the bootstrap linked.
        return callGet(this, object);
    }

    /**
     * This constructor passes the name to the super constructor itself and skips the constructor
     * call site.
     */
    public FastScrollerClosure7() {
        // "bottom" is the property name handed to IntProperty.
        super("bottom");
        $$robo$init();
    }

    protected void $$robo$init() {
    // Because of the null check, a second call does not run the init call site again.
    if (__robo_data__ == null) {
      __robo_data__ = callInit(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void callConstructor(FastScrollerClosure7 instance,java.lang.String name) {
    
  // A null cell means no thread has linked this site yet; several threads may link at once, and
  // keep lets only one result win.
  Linkage site = Linkage.cells.get(0);
  if (site == null) {
    try {
      MethodHandle bootstrap = bootstrapHandle();
      MethodHandles.Lookup caller = MethodHandles.lookup();
      MethodType type = constructorType();
      MethodHandle fallback = constructorHandle();
      // args to link are caller, name and type, so args[2] is constructorType, which link checks
      // against the site's target type.
      site = Linkage.keep(0, Linkage.link(bootstrap, caller, "__constructor__", type, fallback), null);
    } catch (LinkageError e) {
      // Caching the error means each later construction rethrows this same error instead of trying
      // to link again.
      site = Linkage.keep(0, null, e);
    }
  }
  try {
    ((CallSite) site.get()).getTarget().invokeExact(instance,name
    );
  } catch (Throwable t) {
    // pass rethrows the throwable unchanged, so exceptions from the target reach the caller
    // without wrapping.
    throw Linkage.pass(t);
  }

  }

  private static MethodHandle bootstrapHandle() {
    
  Linkage site = Linkage.cells.get(1);
  if (site == null) {
    try {
      MethodHandles.Lookup lookup = MethodHandles.lookup();
      // This bootstrap takes four parameters, the last being the fallback handle; bootstrapInit in
      // cell 8 takes only the first three.
      MethodType type = MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class });
      MethodHandle bootstrap = lookup.findStatic(InvokeDynamicSupport.class, "bootstrap", type);
      site = Linkage.keep(1, bootstrap, null);
    } catch (ReflectiveOperationException e) {
      site = Linkage.keep(1, null, Linkage.failure(e));
    } catch (LinkageError e) {
      site = Linkage.keep(1, null, e);
    }
  }
  return (MethodHandle) site.get();

  }

  private static MethodType constructorType() {
    
    // The site type starts with the receiver, while constructorImplType leaves it out because
    // findSpecial adds the receiver to the handle.
    return MethodType.methodType(void.class,FastScrollerClosure7.class,java.lang.String.class
    );

  }

  private static MethodHandle constructorHandle() {
    
  Linkage site = Linkage.cells.get(2);
  if (site == null) {
    try {
      MethodHandles.Lookup lookup = MethodHandles.lookup();
      Class<?> lookupClass = FastScrollerClosure7.class;
      MethodType declaredType = constructorImplType();
      // findSpecial binds the private method without virtual dispatch; the handle's type becomes
      // (FastScrollerClosure7, String)void, equal to constructorType.
      MethodHandle fallback = lookup.findSpecial(lookupClass, "$$robo$$android_widget_FastScroller_7$" + "__constructor__", declaredType, FastScrollerClosure7.class);
  
      site = Linkage.keep(2, fallback, null);
    } catch (ReflectiveOperationException e) {
      site = Linkage.keep(2, null, Linkage.failure(e));
    } catch (LinkageError e) {
      site = Linkage.keep(2, null, e);
    }
  }
  return (MethodHandle) site.get();

  }

  private static MethodType constructorImplType() {
    
    return MethodType.methodType(void.class,java.lang.String.class
    );

  }

  private static void callSetValue(FastScrollerClosure7 instance, android.view.View object,int value) {
    
  Linkage site = Linkage.cells.get(3);
  if (site == null) {
    try {
      MethodHandle bootstrap = bootstrapHandle();
      MethodHandles.Lookup caller = MethodHandles.lookup();
      MethodType type = setValueType();
      MethodHandle fallback = setValueHandle();
      // Linked the same way as the constructor site, with setValueType (receiver, View, int) as
      // the type that the target must match.
      site = Linkage.keep(3, Linkage.link(bootstrap, caller, "setValue", type, fallback), null);
    } catch (LinkageError e) {
      site = Linkage.keep(3, null, e);
    }
  }
  try {
    ((CallSite) site.get()).getTarget().invokeExact(instance, object,value
    );
  } catch (Throwable t) {
    throw Linkage.pass(t);
  }

  }

  private static MethodType setValueType() {
    
    return MethodType.methodType(void.class,FastScrollerClosure7.class,android.view.View.class,int.class
    );

  }

  private static MethodHandle setValueHandle() {
    
  Linkage site = Linkage.cells.get(4);
  if (site == null) {
    try {
      MethodHandles.Lookup lookup = MethodHandles.lookup();
      Class<?> lookupClass = FastScrollerClosure7.class;
      MethodType declaredType = setValueImplType();
      // The resulting handle type (FastScrollerClosure7, View, int)void matches setValueType once
      // the receiver is prepended.
      MethodHandle fallback = lookup.findSpecial(lookupClass, "$$robo$$android_widget_FastScroller_7$" + "setValue", declaredType, FastScrollerClosure7.class);
  
      site = Linkage.keep(4, fallback, null);
    } catch (ReflectiveOperationException e) {
      site = Linkage.keep(4, null, Linkage.failure(e));
    } catch (LinkageError e) {
      site = Linkage.keep(4, null, e);
    }
  }
  return (MethodHandle) site.get();

  }

  private static MethodType setValueImplType() {
    
    return MethodType.methodType(void.class,android.view.View.class,int.class
    );

  }

  private static java.lang.Integer callGet(FastScrollerClosure7 instance, android.view.View object) {
    
  Linkage site = Linkage.cells.get(5);
  if (site == null) {
    try {
      MethodHandle bootstrap = bootstrapHandle();
      MethodHandles.Lookup caller = MethodHandles.lookup();
      MethodType type = getSiteType();
      MethodHandle fallback = getHandle();
      // The site type's return is Integer, so the invokeExact call below must cast to exactly
      // Integer.
      site = Linkage.keep(5, Linkage.link(bootstrap, caller, "get", type, fallback), null);
    } catch (LinkageError e) {
      site = Linkage.keep(5, null, e);
    }
  }
  try {
    // The Integer cast fixes the call's return type for invokeExact, which must equal getSiteType's
    // return type.
    return (java.lang.Integer) ((CallSite) site.get()).getTarget().invokeExact(instance, object
    );
  } catch (Throwable t) {
    throw Linkage.pass(t);
  }

  }

  private static MethodType getSiteType() {
    
    return MethodType.methodType(java.lang.Integer.class,FastScrollerClosure7.class,android.view.View.class
    );

  }

  private static MethodHandle getHandle() {
    
  Linkage site = Linkage.cells.get(6);
  if (site == null) {
    try {
      MethodHandles.Lookup lookup = MethodHandles.lookup();
      Class<?> lookupClass = FastScrollerClosure7.class;
      MethodType declaredType = getImplType();
      // Resolves the private get body; with the receiver added, its type equals getSiteType.
      MethodHandle fallback = lookup.findSpecial(lookupClass, "$$robo$$android_widget_FastScroller_7$" + "get", declaredType, FastScrollerClosure7.class);
  
      site = Linkage.keep(6, fallback, null);
    } catch (ReflectiveOperationException e) {
      site = Linkage.keep(6, null, Linkage.failure(e));
    } catch (LinkageError e) {
      site = Linkage.keep(6, null, e);
    }
  }
  return (MethodHandle) site.get();

  }

  private static MethodType getImplType() {
    
    return MethodType.methodType(java.lang.Integer.class,android.view.View.class
    );

  }

  private static Object callInit(FastScrollerClosure7 instance) {
    
  Linkage site = Linkage.cells.get(7);
  if (site == null) {
    try {
      MethodHandle bootstrap = initBootstrapHandle();
      MethodHandles.Lookup caller = MethodHandles.lookup();
      MethodType type = initType();
      // The init site has no fallback handle, so link gets three arguments, but args[2] is still
      // the expected type.
      site = Linkage.keep(7, Linkage.link(bootstrap, caller, "initializing", type), null);
    } catch (LinkageError e) {
      site = Linkage.keep(7, null, e);
    }
  }
  try {
    // The cast to Object matches initType's return type, which invokeExact requires.
    return (java.lang.Object) ((CallSite) site.get()).getTarget().invokeExact(instance
    );
  } catch (Throwable t) {
    throw Linkage.pass(t);
  }

  }

  private static MethodHandle initBootstrapHandle() {
    
  Linkage site = Linkage.cells.get(8);
  if (site == null) {
    try {
      MethodHandles.Lookup lookup = MethodHandles.lookup();
      MethodType type = MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
      MethodHandle bootstrap = lookup.findStatic(InvokeDynamicSupport.class, "bootstrapInit", type);
      site = Linkage.keep(8, bootstrap, null);
    } catch (ReflectiveOperationException e) {
      site = Linkage.keep(8, null, Linkage.failure(e));
    } catch (LinkageError e) {
      site = Linkage.keep(8, null, e);
    }
  }
  return (MethodHandle) site.get();

  }

  private static MethodType initType() {
    
    return MethodType.methodType(Object.class,FastScrollerClosure7.class
    );

  }

  /** Caches a linked value or the linkage error per call-site cell. */
  private static final class Linkage {
    /**
     * There are nine cells, one for each of indices 0 to 8.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int i, Object site, LinkageError error) {
      // compareAndSet stores only the first result; a thread that lost the race drops its own and
      // returns the winner's, so all threads share one value per cell.
      cells.compareAndSet(i, null, new Linkage(site, error));
      return cells.get(i);
    }

    Object get() {
      // An error in a cell takes precedence, so get never returns a value for a failed cell.
      if (error != null) throw error;
      return value;
    }

    /**
     * Any Error thrown while linking passes through unchanged. Other failures, such as a result
     * that is not a CallSite (ClassCastException) or a target type different from args[2]
     * (WrongMethodTypeException), are wrapped in BootstrapMethodError.
     */
    static Object link(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) site).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException();
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        // The bootstrap must take at least two parameters, the first a Lookup; otherwise it fails
        // before being called.
        if (!(bootstrap.type().parameterCount() >= 2
            && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        // Passing the bootstrap's result through identity with invoke converts it to the Class in
        // args[2], casting or unboxing as invoke allows.
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Turns a reflection failure into a LinkageError. A LinkageError cause is reused as is;
     * otherwise the subclass follows the exception type, and IncompatibleClassChangeError is the
     * default. For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError
     * whose cause is that exception.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      LinkageError error;
      if (e.getCause() instanceof LinkageError) {
        error = (LinkageError) e.getCause();
      } else {
        error = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
        if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
        if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
        error.initCause(e.getCause() == null ? e : e.getCause());
      }
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // Rethrows any throwable unchecked; the declared return type only lets callers write "throw".
      throw (T) t;
    }
  }

}
