/*
 * Presents a SocketTagger whose construction, tag and untag do no work directly. Each forwards
 * through a CallSite that InvokeDynamicSupport.bootstrap builds from the call name, the site type
 * and a handle to a private body that only returns. Before that, the constructor fills
 * __robo_data__ from a separate site linked with bootstrapInit. Every site, bootstrap handle and
 * target handle is resolved lazily into a fixed slot of the class-wide Linkage$ cells array, and
 * the first stored result wins. A failure is stored as a LinkageError and rethrown on each later
 * use of that slot.
 */
package dalvik.system;

import com.google.errorprone.annotations.DoNotMock;

import java.io.FileDescriptor;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class SocketTaggerClosure extends SocketTagger implements ShadowedObject {

  /**
   * Empty body bound by constructorHandle via findSpecial and also called directly by
   * __constructor__; the name string in that lookup must match exactly, or cell 2 caches a
   * NoSuchMethodError.
   */
  private void $$robo$$dalvik_system_SocketTagger_1$__constructor__() {}
  /**
   * Bound by tagHandle; its one FileDescriptor parameter and void return are what
   * descriptorHandleType describes, so changing this signature breaks the lookup.
   */
  private final void $$robo$$dalvik_system_SocketTagger_1$tag(FileDescriptor socketDescriptor)
      throws SocketException {
    return;
  }

  /**
   * Bound by untagHandle with the same descriptorHandleType as the tag body, so both must keep the
   * (FileDescriptor)void shape.
   */
  private final void $$robo$$dalvik_system_SocketTagger_1$untag(FileDescriptor socketDescriptor)
      throws SocketException {
    return;
  }

  /**
   * Per-instance value from the initializing call site; it stays null until $$robo$init has run
   * and is not replaced by later calls to that method.
   */
  public Object __robo_data__;

  /**
   * Calls the empty constructor body directly, without going through any call site.
   */
  private void __constructor__() {
    $$robo$$dalvik_system_SocketTagger_1$__constructor__();
  }

  public SocketTaggerClosure() {
    // The data is set before the constructor site is invoked, so __robo_data__ is already filled
    // when the linked constructor target runs.
    $$robo$init();
    constructorSite(this);
  }

  public void tag(FileDescriptor socketDescriptor) throws SocketException {
    // tagSite declares no checked exceptions, yet a SocketException thrown by the linked target
    // still reaches this caller unchanged through Linkage$.pass.
    tagSite(this, socketDescriptor);
  }

  public void untag(FileDescriptor socketDescriptor) throws SocketException {
    untagSite(this, socketDescriptor);
  }

  protected void $$robo$init() {
    // A second call keeps the first object. If the site returned null, the next call invokes it
    // again, reusing the already linked site.
    if (__robo_data__ == null)  {
      __robo_data__ = initializingSite(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void constructorSite(SocketTaggerClosure this$) {
    // Cell 0 holds the linked constructor site; the first call builds it, and later calls reuse
    // the stored Linkage$, including a stored failure.
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) {
      try {
        // The arguments follow the bootstrap's parameter order (Lookup, String, MethodType,
        // MethodHandle), and this lookup() carries this class's private access.
        linked = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()), null);
      } catch (LinkageError error) {
        // Only a LinkageError can arrive here, because Linkage$.site turns any non-Error throwable
        // into a BootstrapMethodError, which is one.
        linked = Linkage$.keep(0, null, error);
      }
    }
    try {
      CallSite linkedSite = (CallSite) linked.get();
      // invokeExact needs the exact static type (SocketTaggerClosure)void; site has already
      // checked that the target type equals constructorSiteType.
      linkedSite.getTarget().invokeExact(this$);
      return;
    } catch (Throwable throwable) {
      // pass rethrows the throwable itself, checked or not; the throw keyword only tells the
      // compiler that control ends here.
      throw Linkage$.pass(throwable);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage$ linked = Linkage$.cells.get(1);
    if (linked == null) {
      try {
        // Looks up InvokeDynamicSupport.bootstrap as a static handle typed (Lookup, String,
        // MethodType, MethodHandle)CallSite; a missing or inaccessible method is mapped by failure
        // and kept in cell 1.
        linked = Linkage$.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage$.keep(1, null, Linkage$.failure(ex));
      } catch (LinkageError error) {
        linked = Linkage$.keep(1, null, error);
      }
    }
    // When the lookup failed, this throws the stored error instead of returning, so every site
    // that needs this bootstrap fails the same way.
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorSiteType() {
    Class<?>[] parameters = new Class<?>[]{SocketTaggerClosure.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorHandle() {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) {
      try {
        // With this class as the special caller, findSpecial binds the private method without
        // virtual dispatch; it prepends the receiver, so the ()void type becomes
        // (SocketTaggerClosure)void, matching constructorSiteType.
        linked = Linkage$.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(SocketTaggerClosure.class, "$$robo$$dalvik_system_SocketTagger_1$__constructor__", constructorHandleType(), SocketTaggerClosure.class), null);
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

  private static void tagSite(SocketTaggerClosure this$, FileDescriptor socketDescriptor) {
    Linkage$ linked = Linkage$.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "tag", descriptorSiteType(), tagHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(3, null, error);
      }
    }
    try {
      CallSite linkedSite = (CallSite) linked.get();
      linkedSite.getTarget().invokeExact(this$, socketDescriptor);
      return;
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static MethodType descriptorSiteType() {
    Class<?>[] parameters = new Class<?>[]{SocketTaggerClosure.class, FileDescriptor.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle tagHandle() {
    Linkage$ linked = Linkage$.cells.get(4);
    if (linked == null) {
      try {
        // Adding the receiver turns (FileDescriptor)void into (SocketTaggerClosure,
        // FileDescriptor)void, which is the descriptorSiteType that tag and untag both check
        // against.
        linked = Linkage$.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(SocketTaggerClosure.class, "$$robo$$dalvik_system_SocketTagger_1$tag", descriptorHandleType(), SocketTaggerClosure.class), null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage$.keep(4, null, Linkage$.failure(ex));
      } catch (LinkageError error) {
        linked = Linkage$.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType descriptorHandleType() {
    Class<?>[] parameters = new Class<?>[]{FileDescriptor.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static void untagSite(SocketTaggerClosure this$, FileDescriptor socketDescriptor) {
    Linkage$ linked = Linkage$.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage$.keep(5, Linkage$.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "untag", descriptorSiteType(), untagHandle()), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(5, null, error);
      }
    }
    try {
      CallSite linkedSite = (CallSite) linked.get();
      linkedSite.getTarget().invokeExact(this$, socketDescriptor);
      return;
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static MethodHandle untagHandle() {
    Linkage$ linked = Linkage$.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage$.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(SocketTaggerClosure.class, "$$robo$$dalvik_system_SocketTagger_1$untag", descriptorHandleType(), SocketTaggerClosure.class), null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage$.keep(6, null, Linkage$.failure(ex));
      } catch (LinkageError error) {
        linked = Linkage$.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static Object initializingSite(SocketTaggerClosure this$) {
    Linkage$ linked = Linkage$.cells.get(7);
    if (linked == null) {
      try {
        // The init bootstrap takes no extra handle argument, which matches initBootstrapType having three
        // parameters.
        linked = Linkage$.keep(7, Linkage$.site(initBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initializingSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(7, null, error);
      }
    }
    try {
      CallSite linkedSite = (CallSite) linked.get();
      // The (Object) cast makes the static return type match the site's
      // (SocketTaggerClosure)Object type, which invokeExact requires.
      return (Object) linkedSite.getTarget().invokeExact(this$);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage$ linked = Linkage$.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage$.keep(8, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage$.keep(8, null, Linkage$.failure(ex));
      } catch (LinkageError error) {
        linked = Linkage$.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initializingSiteType() {
    Class<?>[] parameters = new Class<?>[]{SocketTaggerClosure.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Holds one linkage outcome, either a value or the error raised while producing it, plus the
   * class-wide table of outcomes indexed by slot number.
   */
  private static final class Linkage$ {

    static final AtomicReferenceArray<Linkage$> cells;

    static {
      // Nine slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 and 4 tag site
      // and handle, 5 and 6 untag site and handle, 7 initializing site, 8 init bootstrap handle.
      cells = new AtomicReferenceArray<Linkage$>(9);
    }

    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage$ keep(int id, Object value, LinkageError error) {
      // compareAndSet fills only an empty slot. If two threads link slot 3 at once, the first to
      // store wins, the other's result is dropped, and both return the winner.
      cells.compareAndSet(id, null, new Linkage$(value, error));
      return cells.get(id);
    }

    Object get() {
      // A stored error is rethrown on every call, so a failed slot is never linked again.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle handle, Object... args) {
      Object site;
      try {
        // The args are spread into the bootstrap as (Lookup, name, site type, extra...), so
        // args[2] is the site MethodType at every caller here.
        site = handle.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          // Both checks throw inside the try, so the Throwable catch wraps them; a non-CallSite
          // result surfaces as a BootstrapMethodError caused by a ClassCastException.
          throw new ClassCastException();
        }
        if (!((CallSite) site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
      } catch (Error e) {
        // Errors, including any LinkageError raised by the bootstrap, pass through unwrapped.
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
      // A LinkageError cause is returned as it is, without a wrapper.
      if (ex.getCause() instanceof LinkageError) {
        return (LinkageError) ex.getCause();
      }
      LinkageError result;
      // Default mapping, replaced below by a more specific Error; for example, a
      // NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
      // exception.
      result = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) {
        result = new IllegalAccessError(ex.getMessage());
      }
      if (ex instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(ex.getMessage());
      }
      if (ex instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(ex.getMessage());
      }
      result.initCause(ex.getCause() == null ? ex : ex.getCause());
      return result;
    }

    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      // The cast to T is unchecked and erased, so the original throwable is thrown unchanged while
      // the method declares only T.
      throw (T) throwable;
    }
  }
}
