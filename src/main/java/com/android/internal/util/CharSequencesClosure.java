/*
 * Wraps a byte array as a CharSequence with one char per byte, and routes every public call
 * through Robolectric's InvokeDynamicSupport instead of running the body directly. Each public
 * method calls a static dispatch helper, which links a CallSite from a bootstrap method handle and
 * invokes that site's current target; the bootstrap is given a direct handle to the matching
 * private $$robo$$ method holding the real logic. Call sites, handles and any linkage failures are
 * cached once per class in the 13 slots of Linkage.cells, so the first call links and later calls
 * reuse the result. Construction runs $$robo$init before dispatching so __robo_data__ is set
 * first.
 */
package com.android.internal.util;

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
 * A CharSequence implementation for a byte array containing characters from a single-byte encoding.
 */
@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class CharSequencesClosure implements CharSequence, ShadowedObject {

  /**
   * Backing array: the constructor body stores the caller's reference as is, so later changes to
   * that array show through this sequence. length() is its length and charAt indexes it directly.
   * It stays null on the no-argument constructor path.
   */
  byte[] bytes;

  /**
   * Real constructor body, reached only through the handle cached in cell 2 and the call site in
   * cell 0.
   */
  private void $$robo$$com_android_internal_util_CharSequences_1$__constructor__(byte[] bytes) {
      CharSequencesClosure realObject = this;
      realObject.bytes = bytes;
  }
  
  private final char $$robo$$com_android_internal_util_CharSequences_1$charAt(int index) {
      CharSequencesClosure realObject = this;
    // Each byte is cast straight to char; for example, byte 0x41 gives 'A'.
    return (char) realObject.bytes[index];
  }
  
  private final int $$robo$$com_android_internal_util_CharSequences_1$length() {
      CharSequencesClosure realObject = this;
    return realObject.bytes.length;
  }
  
  private final CharSequence $$robo$$com_android_internal_util_CharSequences_1$subSequence(int start, int end) {
      CharSequencesClosure realObject = this;
    // Passes the same backing array and the caller's bounds to CharSequences.forAsciiBytes, which
    // is left to check the range.
    return CharSequences.forAsciiBytes(realObject.bytes, start, end);
  }
  
  private final String $$robo$$com_android_internal_util_CharSequences_1$toString() {
      CharSequencesClosure realObject = this;
    // new String(byte[]) decodes with the platform default charset.
    return new String(realObject.bytes);
  }
  
  private void __constructor__(byte[] bytes) {
    $$robo$$com_android_internal_util_CharSequences_1$__constructor__(bytes);
  }

  public CharSequencesClosure(byte[] bytes) {
    // Setting up __robo_data__ first means the data exists before the constructor call site is
    // bootstrapped and invoked.
    $$robo$init();
    dispatchConstructor(this, bytes);
  }

  @Override
  public char charAt(int index) {
    return dispatchCharAt(this, index);
  }

  @Override
  public int length() {
    return dispatchLength(this);
  }

  @Override
  public CharSequence subSequence(int start, int end) {
    return dispatchSubSequence(this, start, end);
  }

  @Override
  public String toString() {
    return dispatchToString(this);
  }
  
  /**
   * Runs only the data setup, so bytes stays null and the private bodies would fail with
   * NullPointerException if reached.
   */
  public CharSequencesClosure() { $$robo$init(); }
  
  protected void $$robo$init() {
    // The null check makes repeated calls harmless, so dispatchInit runs at most once per
    // instance.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = dispatchInit(this);
    }
  }
  
  public Object $$robo$getData() { return this.__robo_data__; }
  
  /**
   * Per-instance object produced by the init call site and exposed through ShadowedObject by
   * $$robo$getData.
   */
  public Object __robo_data__;
  
  /**
   * Links the constructor site on first use by passing the bootstrap handle, a lookup, the name
   * "__constructor__", the site type (CharSequencesClosure, byte[])void and the direct body handle
   * to Linkage.site, and caches the result in cell 0. A LinkageError raised while linking is
   * cached too, so every later construction rethrows that same error instead of retrying.
   */
  private static void dispatchConstructor(CharSequencesClosure newObject, byte[] bytes) {
    try {
      Linkage linkage = Linkage.cells.get(0);
      if (linkage == null) {
        try {
          linkage =
              Linkage.keep(
                  0,
                  Linkage.site(
                      bootstrapHandle(),
                      MethodHandles.lookup(),
                      "__constructor__",
                      constructorType(),
                      constructorHandle()),
                  null);
        } catch (LinkageError error) {
          linkage = Linkage.keep(0, null, error);
        }
      }
      CallSite cs = (CallSite) linkage.get();
      MethodHandle constructor = cs.getTarget();
      // invokeExact needs the call's static types to match the target exactly. Linkage.site
      // already checked that the target type equals constructorType, and newObject and bytes have
      // exactly those types.
      constructor.invokeExact(newObject, bytes);
    } catch (Throwable t) {
      // Rethrows any Throwable, checked ones included, unchanged and unwrapped; see Linkage.pass.
      throw Linkage.<RuntimeException>pass(t);
    }
  }
  
  /**
   * Resolves InvokeDynamicSupport.bootstrap once into cell 1, and the five method sites share it.
   * A reflection failure is turned into a LinkageError by Linkage.failure and cached, so get()
   * rethrows it on every call.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1,
                    MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(1, null, Linkage.failure(roe));
      } catch (LinkageError e) {
        linkage = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }
  
  /**
   * Shape that bootstrap must have: lookup, name, site type and body handle, returning a CallSite.
   * It matches the four arguments each method dispatch helper hands to Linkage.site.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(
        CallSite.class,
        new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class});
  }
  
  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class<?>[] {CharSequencesClosure.class, byte[].class});
  }
  
  /**
   * findSpecial with this class as the special caller binds exactly this class's private body,
   * with no virtual dispatch. It also prepends the receiver, so the (byte[])void type from
   * constructorImplType becomes (CharSequencesClosure, byte[])void, the same shape as
   * constructorType. The handle is cached in cell 2.
   */
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        CharSequencesClosure.class,
                        "$$robo$$com_android_internal_util_CharSequences_1$__constructor__",
                        constructorImplType(),
                        CharSequencesClosure.class),
                null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(2, null, Linkage.failure(roe));
      } catch (LinkageError e) {
        linkage = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }
  
  private static MethodType constructorImplType() {
    return MethodType.methodType(void.class, new Class<?>[] {byte[].class});
  }
  
  /**
   * Same link-once pattern as dispatchConstructor: cell 3 holds the site and cell 4 holds the body
   * handle from charAtHandle.
   */
  private static char dispatchCharAt(CharSequencesClosure newObject, int index) {
    try {
      Linkage linkage = Linkage.cells.get(3);
      if (linkage == null) {
        try {
          linkage =
              Linkage.keep(
                  3,
                  Linkage.site(
                      bootstrapHandle(), MethodHandles.lookup(), "charAt", charAtSiteType(), charAtHandle()),
                  null);
        } catch (LinkageError error) {
          linkage = Linkage.keep(3, null, error);
        }
      }
      CallSite cs = (CallSite) linkage.get();
      MethodHandle method = cs.getTarget();
      // The (char) cast fixes the return type that invokeExact sees as char, matching
      // charAtSiteType. Without it the call would be typed as returning Object and would throw
      // WrongMethodTypeException.
      return (char) method.invokeExact(newObject, index);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }
  
  private static MethodType charAtSiteType() {
    return MethodType.methodType(char.class, new Class<?>[] {CharSequencesClosure.class, int.class});
  }
  
  /**
   * Cell 4: receiver-prepended handle of type (CharSequencesClosure, int)char for the private
   * charAt body.
   */
  private static MethodHandle charAtHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        CharSequencesClosure.class,
                        "$$robo$$com_android_internal_util_CharSequences_1$charAt",
                        charAtImplType(),
                        CharSequencesClosure.class),
                null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(4, null, Linkage.failure(roe));
      } catch (LinkageError e) {
        linkage = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }
  
  private static MethodType charAtImplType() {
    return MethodType.methodType(char.class, new Class<?>[] {int.class});
  }
  
  /**
   * Link-once pattern with cell 5 for the site and cell 6 for the length body handle.
   */
  private static int dispatchLength(CharSequencesClosure newObject) {
    try {
      Linkage linkage = Linkage.cells.get(5);
      if (linkage == null) {
        try {
          linkage =
              Linkage.keep(
                  5,
                  Linkage.site(
                      bootstrapHandle(), MethodHandles.lookup(), "length", lengthSiteType(), lengthHandle()),
                  null);
        } catch (LinkageError error) {
          linkage = Linkage.keep(5, null, error);
        }
      }
      CallSite cs = (CallSite) linkage.get();
      MethodHandle method = cs.getTarget();
      // The (int) cast keeps the exact invocation type at (CharSequencesClosure)int, as
      // lengthSiteType requires.
      return (int) method.invokeExact(newObject);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }
  
  private static MethodType lengthSiteType() {
    return MethodType.methodType(int.class, new Class<?>[] {CharSequencesClosure.class});
  }
  
  private static MethodHandle lengthHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findSpecial(
                        CharSequencesClosure.class,
                        "$$robo$$com_android_internal_util_CharSequences_1$length",
                        lengthImplType(),
                        CharSequencesClosure.class),
                null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(6, null, Linkage.failure(roe));
      } catch (LinkageError e) {
        linkage = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }
  
  private static MethodType lengthImplType() {
    return MethodType.methodType(int.class, new Class<?>[] {});
  }
  
  /**
   * Link-once pattern with cell 7 for the site and cell 8 for the subSequence body handle.
   */
  private static CharSequence dispatchSubSequence(CharSequencesClosure newObject, int start, int end) {
    try {
      Linkage linkage = Linkage.cells.get(7);
      if (linkage == null) {
        try {
          linkage =
              Linkage.keep(
                  7,
                  Linkage.site(
                      bootstrapHandle(),
                      MethodHandles.lookup(),
                      "subSequence",
                      subSequenceSiteType(),
                      subSequenceHandle()),
                  null);
        } catch (LinkageError error) {
          linkage = Linkage.keep(7, null, error);
        }
      }
      CallSite cs = (CallSite) linkage.get();
      MethodHandle method = cs.getTarget();
      return (CharSequence) method.invokeExact(newObject, start, end);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }
  
  private static MethodType subSequenceSiteType() {
    return MethodType.methodType(
        CharSequence.class, new Class<?>[] {CharSequencesClosure.class, int.class, int.class});
  }
  
  private static MethodHandle subSequenceHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                8,
                MethodHandles.lookup()
                    .findSpecial(
                        CharSequencesClosure.class,
                        "$$robo$$com_android_internal_util_CharSequences_1$subSequence",
                        subSequenceImplType(),
                        CharSequencesClosure.class),
                null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(8, null, Linkage.failure(roe));
      } catch (LinkageError e) {
        linkage = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }
  
  private static MethodType subSequenceImplType() {
    return MethodType.methodType(CharSequence.class, new Class<?>[] {int.class, int.class});
  }
  
  /**
   * Link-once pattern with cell 9 for the site and cell 10 for the toString body handle.
   */
  private static String dispatchToString(CharSequencesClosure newObject) {
    try {
      Linkage linkage = Linkage.cells.get(9);
      if (linkage == null) {
        try {
          linkage =
              Linkage.keep(
                  9,
                  Linkage.site(
                      bootstrapHandle(),
                      MethodHandles.lookup(),
                      "toString",
                      toStringSiteType(),
                      toStringHandle()),
                  null);
        } catch (LinkageError error) {
          linkage = Linkage.keep(9, null, error);
        }
      }
      CallSite cs = (CallSite) linkage.get();
      MethodHandle method = cs.getTarget();
      return (String) method.invokeExact(newObject);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }
  
  private static MethodType toStringSiteType() {
    return MethodType.methodType(String.class, new Class<?>[] {CharSequencesClosure.class});
  }
  
  private static MethodHandle toStringHandle() {
    Linkage linkage = Linkage.cells.get(10);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                10,
                MethodHandles.lookup()
                    .findSpecial(
                        CharSequencesClosure.class,
                        "$$robo$$com_android_internal_util_CharSequences_1$toString",
                        toStringImplType(),
                        CharSequencesClosure.class),
                null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(10, null, Linkage.failure(roe));
      } catch (LinkageError e) {
        linkage = Linkage.keep(10, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }
  
  private static MethodType toStringImplType() {
    return MethodType.methodType(String.class, new Class<?>[] {});
  }
  
  /**
   * Unlike the method sites, this one uses bootstrapInit from cell 12 and passes only a lookup,
   * the name "initializing" and the site type (CharSequencesClosure)Object, with no body handle.
   * The site is cached in cell 11.
   */
  private static Object dispatchInit(CharSequencesClosure newObject) {
    try {
      Linkage linkage = Linkage.cells.get(11);
      if (linkage == null) {
        try {
          linkage =
              Linkage.keep(
                  11,
                  Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                  null);
        } catch (LinkageError error) {
          linkage = Linkage.keep(11, null, error);
        }
      }
      CallSite cs = (CallSite) linkage.get();
      MethodHandle getData = cs.getTarget();
      // The (Object) cast keeps invokeExact's return type at Object, as initSiteType declares.
      return (Object) getData.invokeExact(newObject);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }
  
  private static MethodHandle initHandle() {
    Linkage linkage = Linkage.cells.get(12);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                12,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(12, null, Linkage.failure(roe));
      } catch (LinkageError e) {
        linkage = Linkage.keep(12, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }
  
  /**
   * Three-argument bootstrap shape for bootstrapInit, with no body handle.
   */
  private static MethodType initBootstrapType() {
    return MethodType.methodType(
        CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }
  
  private static MethodType initSiteType() {
    return MethodType.methodType(Object.class, new Class<?>[] {CharSequencesClosure.class});
  }

  /**
   * Holds either one linked value or one LinkageError per slot. Each of the 13 slots in cells has
   * one fixed use, from 0 for the constructor site to 12 for the init bootstrap handle.
   */
  private static final class Linkage {

    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet only fills an empty slot. When two threads link at once, both get back the
     * first stored Linkage and use the same CallSite or error, and the other thread's freshly
     * built value is dropped.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      // A stored error wins over the value, so a failed link rethrows the same LinkageError
      // instance on each call.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Runs bootstrap with args, where args[0] is the lookup, args[1] the name and args[2] the
     * expected site type. The result is accepted only if it is a CallSite whose target type equals
     * args[2]. Errors pass through unchanged, and any other Throwable is wrapped in
     * BootstrapMethodError, so a bad result reaches the LinkageError handlers in the dispatch
     * helpers and is cached.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable injected) {
        throw new BootstrapMethodError(injected);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters and a Lookup first, then invokes it with
     * args. The result goes through an identity handle of type args[2], which converts it to that
     * class or throws. Like any non-Error, that failure is wrapped in BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable injected) {
        throw new BootstrapMethodError(injected);
      }
    }

    /**
     * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as is.
     * Otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
     * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
     * IncompatibleClassChangeError, each keeping the message.
     */
    static LinkageError failure(ReflectiveOperationException bootstrapInvocationException) {
      if (bootstrapInvocationException.getCause() instanceof LinkageError) {
        return (LinkageError) bootstrapInvocationException.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(bootstrapInvocationException.getMessage());
      if (bootstrapInvocationException instanceof IllegalAccessException) {
        error = new IllegalAccessError(bootstrapInvocationException.getMessage());
      }
      if (bootstrapInvocationException instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(bootstrapInvocationException.getMessage());
      }
      if (bootstrapInvocationException instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(bootstrapInvocationException.getMessage());
      }
      // The cause is the exception's own cause when it has one, else the exception itself. For
      // example, a NoSuchMethodException with no cause yields a NoSuchMethodError whose cause is
      // that exception.
      error.initCause(
          bootstrapInvocationException.getCause() == null
              ? bootstrapInvocationException
              : bootstrapInvocationException.getCause());
      return error;
    }

    /**
     * The cast to T is erased at runtime, so t is rethrown as is even when it is checked. Callers
     * pick RuntimeException as T, so no throws clause is needed, and the return type only lets
     * them write throw pass(t). It never returns normally.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
