/*
 * Defines a Runnable that keeps a TextView and, when run, calls that view's
 * updateTextServicesLocaleLocked by name. Neither the constructor body nor run executes directly.
 * Each goes through a call site built by InvokeDynamicSupport.bootstrap from the method's name,
 * its type and a handle to a private implementation method, and then invokes that site's target.
 * All call sites and handles are linked on first use and cached in seven Linkage slots. Both
 * constructors attach per-instance data through $$robo$init before doing anything else.
 */
package android.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;
import org.robolectric.util.ReflectionHelpers;

public class TextViewClosure3 implements Runnable, ShadowedObject { public Object __robo_data__; TextView textView; public Object $$robo$getData() { return this.__robo_data__; } protected void $$robo$init() { if (this.__robo_data__ == null) this.__robo_data__ = initData(this); } 

    // Caches linked call sites and method handles, one slot per index; a failed link is kept as its error.
    private static final class Linkage {
      /**
       * Slots: 0 is the constructor site, 1 the shared bootstrap handle, 2 the constructor
       * implementation, 3 the run site, 4 the run implementation, 5 the "initializing" site and 6
       * its bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
      final Object value; final LinkageError error;
      Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
      static Linkage keep(int n, Object value, LinkageError error) {
        cells.compareAndSet(n, null, new Linkage(value, error));
        return cells.get(n);
      }
      Object get() {
        if (error != null) throw error;
        return value;
      }
      static Object site(MethodHandle bootstrap, Object... args) {
        try {
          Object o = bootstrap.invokeWithArguments(args);
          if (!(o instanceof CallSite)) throw new ClassCastException();
          if (!((CallSite) o).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
          return o;
        } catch (Error e) {
          throw e;
        } catch (Throwable th) {
          // Errors pass through unchanged. Any other throwable from the bootstrap becomes a
          // BootstrapMethodError, so the callers' catch of LinkageError also sees it.
          throw new BootstrapMethodError(th);
        }
      }
      static Object constant(MethodHandle bootstrap, Object... args) {
        try {
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
          return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
        } catch (Error e) {
          throw e;
        } catch (Throwable th) {
          throw new BootstrapMethodError(th);
        }
      }
      static LinkageError failure(ReflectiveOperationException e) {
        // Maps a reflective failure to the matching linkage error; for example, a
        // NoSuchMethodException becomes a NoSuchMethodError carrying the same message. A cause
        // that is already a LinkageError is returned as it is, and any unlisted kind falls back to
        // IncompatibleClassChangeError.
        if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
        LinkageError error = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
        if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
        if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
        // The new error's cause is the wrapped cause when there is one, and otherwise the
        // reflective exception itself.
        error.initCause(e.getCause() == null ? e : e.getCause());
        return error;
      }
      // Rethrows any throwable without having to declare it.
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
/**
 * Receives, through the slot 2 handle, the view passed to the public constructor and stores it.
 */
private void $$robo$$android_widget_TextView_3$__constructor__(TextView textView) {
    this.textView = textView;
  }

private void __constructor__(TextView textView) {
    $$robo$$android_widget_TextView_3$__constructor__(textView);
  }

public TextViewClosure3(TextView textView) {
  // Data is attached before the constructor call site runs, so it already exists when textView is
  // set.
  $$robo$init();
  invokeConstructor(this, textView);
}

@Override
public void run() {
  invokeRunMethod(this);
}

/**
 * Attaches data only; textView stays null.
 */
public TextViewClosure3() {
  $$robo$init();
}

private static void invokeConstructor(TextViewClosure3 shadowedObject, TextView textView) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The four bootstrap arguments match bootstrapType: the lookup, the name
        // "__constructor__", the type (TextViewClosure3, TextView)void and the implementation
        // handle from slot 2.
        linked = Linkage.keep(0, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorImpl()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    // The call is a statement, so its type is (TextViewClosure3, TextView)void, which is exactly
    // the checked target type that invokeExact needs. The slot 0 site is reused by every later
    // construction.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(shadowedObject, textView);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }
private static MethodHandle bootstrapMethod() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // One bootstrap handle, kept in slot 1, serves both the constructor call site and the run
        // call site.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class });
  }
private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class[] { TextViewClosure3.class, TextView.class });
  }
private static MethodHandle constructorImpl() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial, with this class as the caller, binds the private method without virtual
        // dispatch. The handle gains the receiver as its first parameter, giving
        // (TextViewClosure3, TextView)void, the same as constructorType.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(TextViewClosure3.class, "$$robo$$android_widget_TextView_3$__constructor__", constructorImplType(), TextViewClosure3.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
private static MethodType constructorImplType() {
    return MethodType.methodType(void.class, TextView.class);
  }
private static void invokeRunMethod(TextViewClosure3 shadowedObject) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        // Linked the same way as the constructor site, but with the name "run", the type
        // (TextViewClosure3)void and the slot 4 implementation handle; a failure is cached in slot
        // 3.
        linked = Linkage.keep(3, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "run", runMethodType(), runMethodImpl()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(shadowedObject);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }
private static MethodType runMethodType() {
    return MethodType.methodType(void.class, new Class[] { TextViewClosure3.class });
  }
private static MethodHandle runMethodImpl() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(TextViewClosure3.class, "$$robo$$android_widget_TextView_3$run", runImplType(), TextViewClosure3.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
private static MethodType runImplType() {
    // Takes no parameters here, because findSpecial adds the receiver and so matches
    // runMethodType.
    return MethodType.methodType(void.class, new Class[0]);
  }
private final void $$robo$$android_widget_TextView_3$run() {
    // The method is found by name on the stored view each time run is called, not when this object
    // is built.
    ReflectionHelpers.callInstanceMethod(this.textView, "updateTextServicesLocaleLocked");
  }
private static Object initData(TextViewClosure3 shadowedObject) {
    // Linked the same way as the constructor site, but through the slot 6 bootstrapInit handle
    // with the name "initializing" and the type (TextViewClosure3)Object; the target's result
    // becomes __robo_data__.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(initDataBootstrapMethod(), MethodHandles.lookup(), "initializing", initDataType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(shadowedObject);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }
private static MethodHandle initDataBootstrapMethod() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        // Unlike bootstrap, bootstrapInit takes no implementation handle, so its type has only
        // three parameters.
        linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapMethodType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
private static MethodType initBootstrapMethodType() {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }
private static MethodType initDataType() {
    return MethodType.methodType(Object.class, new Class[] { TextViewClosure3.class });
  }
}
