/*
 * Makes a VirtualMachineError whose two constructors, after the superclass constructor and the
 * one-time filling of __robo_data__, forward to empty private bodies through CallSites built by
 * InvokeDynamicSupport.bootstrap. Both constructor sites share the name __constructor__ and differ
 * only in their types, (StaleDexCacheError)void and (StaleDexCacheError, String)void. Each site
 * and handle is resolved lazily into its own slot of the class-wide Linkage$ cells array, where
 * the first stored result wins and a LinkageError is kept and rethrown on later use.
 */
package dalvik.system;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class StaleDexCacheError extends VirtualMachineError implements ShadowedObject {

  /**
   * The two empty overloads differ only in their parameter list; constructorHandleType and
   * messageConstructorHandleType choose between them during lookup.
   */
  private void $$robo$$dalvik_system_StaleDexCacheError$__constructor__() {}
  private void $$robo$$dalvik_system_StaleDexCacheError$__constructor__(String detailMessage) {}
  /**
   * Filled once per instance from the initializing site, and handed back unchanged by
   * $$robo$getData.
   */
  public Object __robo_data__;

  private void __constructor__() {
    $$robo$$dalvik_system_StaleDexCacheError$__constructor__();
  }

  public StaleDexCacheError() {
    // The implicit super() has already run, and __robo_data__ is filled before constructor site 0
    // is invoked.
    $$robo$init();
    constructorSite(this);
  }

  private void __constructor__(String detailMessage) {
    $$robo$$dalvik_system_StaleDexCacheError$__constructor__(detailMessage);
  }

  public StaleDexCacheError(String detailMessage) {
    // Java requires this call first, so the superclass receives the message before any linking or
    // data setup happens.
    super(detailMessage);
    $$robo$init();
    messageConstructorSite(this, detailMessage);
  }

  protected void $$robo$init() {
    // Keeps the first object. A null result leaves the field empty, so a later call invokes the
    // site again.
    if (__robo_data__ == null)  {
      __robo_data__ = initializingSite(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void constructorSite(StaleDexCacheError this$) {
    // Cell 0 stores the no-argument constructor site, or the error from linking it, for all later
    // instances.
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()), null);
      } catch (LinkageError error) {
        // BootstrapMethodError from Linkage$.site is a LinkageError, so bootstrap failures are
        // stored here as well.
        linked = Linkage$.keep(0, null, error);
      }
    }
    try {
      CallSite linkedSite = (CallSite) linked.get();
      // The site's target type was checked to equal (StaleDexCacheError)void, which is the exact
      // type invokeExact requires.
      linkedSite.getTarget().invokeExact(this$);
      return;
    } catch (Throwable throwable) {
      // Any throwable from the target is rethrown as it is by pass, without wrapping.
      throw Linkage$.pass(throwable);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage$ linked = Linkage$.cells.get(1);
    if (linked == null) {
      try {
        // A missing bootstrap method becomes NoSuchMethodError through failure and is kept in cell
        // 1 for every later site.
        linked = Linkage$.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage$.keep(1, null, Linkage$.failure(ex));
      } catch (LinkageError error) {
        linked = Linkage$.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorSiteType() {
    Class<?>[] parameters = new Class<?>[]{StaleDexCacheError.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorHandle() {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial binds the private no-argument overload directly. constructorHandleType selects it over the
        // String overload.
        linked = Linkage$.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(StaleDexCacheError.class, "$$robo$$dalvik_system_StaleDexCacheError$__constructor__", constructorHandleType(), StaleDexCacheError.class), null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage$.keep(2, null, Linkage$.failure(ex));
      } catch (LinkageError error) {
        linked = Linkage$.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorHandleType() {
    Class<?>[] parameters = new Class<?>[]{};
    return MethodType.methodType(void.class, parameters);
  }

  private static void messageConstructorSite(StaleDexCacheError this$, String detailMessage) {
    // Cell 3 is separate from cell 0, so a linking failure of one constructor form does not affect
    // the other.
    Linkage$ linked = Linkage$.cells.get(3);
    if (linked == null) {
      try {
        // Same name __constructor__ as site 0, but with messageConstructorSiteType, so the bootstrap sees a distinct
        // (StaleDexCacheError, String)void site.
        linked = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", messageConstructorSiteType(), messageConstructorHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(3, null, error);
      }
    }
    try {
      CallSite linkedSite = (CallSite) linked.get();
      // detailMessage goes to the linked target as well as to the super call; a null message
      // passes through as null.
      linkedSite.getTarget().invokeExact(this$, detailMessage);
      return;
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static MethodType messageConstructorSiteType() {
    Class<?>[] parameters = new Class<?>[]{StaleDexCacheError.class, String.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle messageConstructorHandle() {
    Linkage$ linked = Linkage$.cells.get(4);
    if (linked == null) {
      try {
        // messageConstructorHandleType takes one String, which selects the overload that takes a message.
        linked = Linkage$.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(StaleDexCacheError.class, "$$robo$$dalvik_system_StaleDexCacheError$__constructor__", messageConstructorHandleType(), StaleDexCacheError.class), null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage$.keep(4, null, Linkage$.failure(ex));
      } catch (LinkageError error) {
        linked = Linkage$.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * findSpecial prepends the receiver, turning (String)void into (StaleDexCacheError, String)void,
   * the type that site compares with messageConstructorSiteType.
   */
  private static MethodType messageConstructorHandleType() {
    Class<?>[] parameters = new Class<?>[]{String.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static Object initializingSite(StaleDexCacheError this$) {
    Linkage$ linked = Linkage$.cells.get(5);
    if (linked == null) {
      try {
        // bootstrapInit takes the three-argument form, so args carries no handle; args[2] is still
        // the site type that site checks.
        linked = Linkage$.keep(5, Linkage$.site(initBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initializingSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(5, null, error);
      }
    }
    try {
      CallSite linkedSite = (CallSite) linked.get();
      // The cast gives invokeExact the exact (StaleDexCacheError)Object signature the site was
      // checked to have.
      return (Object) linkedSite.getTarget().invokeExact(this$);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage$ linked = Linkage$.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage$.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage$.keep(6, null, Linkage$.failure(ex));
      } catch (LinkageError error) {
        linked = Linkage$.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initializingSiteType() {
    Class<?>[] parameters = new Class<?>[]{StaleDexCacheError.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static final class Linkage$ {

    static final AtomicReferenceArray<Linkage$> cells;

    static {
      // Seven slots: 0 and 3 the constructor sites, 1 bootstrap handle, 2 and 4 constructor
      // handles, 5 initializing site, 6 init bootstrap handle.
      cells = new AtomicReferenceArray<Linkage$>(7);
    }

    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage$ keep(int id, Object value, LinkageError error) {
      // If another thread filled the slot first, this result is dropped and the stored one is
      // returned.
      cells.compareAndSet(id, null, new Linkage$(value, error));
      return cells.get(id);
    }

    Object get() {
      // Every call through a failed slot rethrows the same stored error.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle handle, Object... args) {
      Object site;
      try {
        site = handle.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        // The returned site's target must have exactly the requested site type; a mismatch ends up
        // wrapped as BootstrapMethodError.
        if (!((CallSite) site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
      } catch (Error e) {
        throw e;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
      return site;
    }

    static Object constant(MethodHandle handle, Object... args) {
      try {
        if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static LinkageError failure(ReflectiveOperationException ex) {
      // The LinkageError cause is reused directly rather than wrapped.
      if (ex.getCause() instanceof LinkageError) {
        return (LinkageError) ex.getCause();
      }
      LinkageError result;
      result = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) {
        result = new IllegalAccessError(ex.getMessage());
      }
      // The exception types checked here do not overlap, so at most one replacement applies.
      if (ex instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(ex.getMessage());
      }
      if (ex instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(ex.getMessage());
      }
      // The new error's cause is the original cause when present, otherwise the reflective
      // exception itself.
      result.initCause(ex.getCause() == null ? ex : ex.getCause());
      return result;
    }

    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      // The unchecked cast is erased, so the throwable leaves unchanged while callers see only a
      // RuntimeException return type.
      throw (T) throwable;
    }
  }
}
