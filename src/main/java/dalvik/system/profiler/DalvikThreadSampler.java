/*
 * Samples a thread's stack into reusable arrays. setDepth allocates one array for each length from
 * 1 to depth, and getStackTrace fills the depth-sized array with VMStack.fillStackTraceElements,
 * then copies the n frames it got into the array of length n so the result has no empty tail. The
 * public constructor, setDepth and getStackTrace do not run their bodies directly. Each calls a
 * static *Site method that, on first use, links a call site through an InvokeDynamicSupport
 * bootstrap given a handle to the private $$robo$$ body, and then invokes that site's target; the
 * System.arraycopy call inside the getStackTrace body goes through such a site as well.
 * Linkage.cells caches every site, handle or linking error in its own slot.
 */
package dalvik.system.profiler;

import dalvik.system.VMStack;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class DalvikThreadSampler implements ThreadSampler, ShadowedObject {
    /**
     * Largest number of frames kept per sample; it is also the index of the scratch array that
     * fillStackTraceElements writes into.
     */
    private int depth;
    /**
     * Entry i is an array of length i, and entry 0 stays null; the arrays are reused on every
     * sample.
     */
    private StackTraceElement[][] mutableStackTraceElements;
    public java.lang.Object __robo_data__;
    private void $$robo$$dalvik_system_profiler_DalvikThreadSampler$__constructor__() {
    }
    private final void $$robo$$dalvik_system_profiler_DalvikThreadSampler$setDepth(int depth) {
      this.depth = depth;
      // depth + 1 entries make index depth valid; a negative depth fails here with
      // NegativeArraySizeException.
      this.mutableStackTraceElements = new StackTraceElement[depth + 1][];
      for (int i = 1; i < mutableStackTraceElements.length; i++) {
        mutableStackTraceElements[i] = new StackTraceElement[i];
      }
    }
    private final StackTraceElement[] $$robo$$dalvik_system_profiler_DalvikThreadSampler$getStackTrace(Thread t) {
      // The getStackTrace body relies on setDepth having run first, because before that
      // mutableStackTraceElements is still null.
      int n = VMStack.fillStackTraceElements(t, mutableStackTraceElements[depth]);
      if (n == 0) {
        // Zero frames yields null rather than an empty array.
        return null;
      }
      if (n < depth) {
        // Example: with depth 4 and n 2, elements 0 and 1 are copied into the length-2 array and
        // that array is returned. When n equals depth, the scratch array itself is returned
        // without a copy.
        arraycopySite(mutableStackTraceElements[depth], 0, mutableStackTraceElements[n], 0, n);
      }
      // The returned array is shared, so the next sample of the same length overwrites it.
      return mutableStackTraceElements[n];
    }
    private void __constructor__() {
      $$robo$$dalvik_system_profiler_DalvikThreadSampler$__constructor__();
    }
    public DalvikThreadSampler() {
      // __robo_data__ is filled before the __constructor__ call site is linked or invoked.
      $$robo$init();
      constructorSite(this);
    }
    @Override
    public void setDepth(int depth) {
      setDepthSite(this, depth);
    }
    @Override
    public StackTraceElement[] getStackTrace(Thread thread) {
      return getStackTraceSite(this, thread);
    }
    protected void $$robo$init() {
      if (__robo_data__ == null) { __robo_data__ = initializingSite(this); }
    }
    @Override public java.lang.Object $$robo$getData() { return __robo_data__; }
    private static void arraycopySite(java.lang.Object source, int sourcePos, java.lang.Object destination, int destPos, int length) {
      Linkage linkage = Linkage.cells.get(0);
      if (linkage == null) try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodHandle bootstrap = intrinsicBootstrapHandle();
        MethodType type = arraycopyType();
        // Passed as the extra String argument that intrinsicBootstrapType declares as its fourth
        // parameter.
        String name = "java.lang.System";
        linkage = Linkage.keep(0, Linkage.site(bootstrap, lookup, "arraycopy", type, name), null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(0, null, linkageError);
      }
      try {
        ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(source, sourcePos, destination, destPos, length);
      } catch (java.lang.Throwable cause) {
        throw Linkage.<java.lang.RuntimeException>pass(cause);
      }
    }
    private static java.lang.invoke.MethodHandle intrinsicBootstrapHandle() {
      Linkage linkage = Linkage.cells.get(1);
      if (linkage == null) try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodHandle bootstrap = lookup.findStatic(InvokeDynamicSupport.class, "bootstrapIntrinsic", intrinsicBootstrapType());
        linkage = Linkage.keep(1, bootstrap, null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(1, null, Linkage.failure(roe));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(1, null, linkageError);
      }
      return (java.lang.invoke.MethodHandle) linkage.get();
    }
    private static java.lang.invoke.MethodType intrinsicBootstrapType() {
      Class<?>[] parameters = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.String.class };
      return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }
    private static java.lang.invoke.MethodType arraycopyType() {
      Class<?>[] parameters = { java.lang.Object.class, int.class, java.lang.Object.class, int.class, int.class };
      return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }
    private static void constructorSite(DalvikThreadSampler sampler) {
      Linkage linkage = Linkage.cells.get(2);
      if (linkage == null) try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodHandle bootstrap = bootstrapHandle();
        MethodType type = constructorType();
        MethodHandle implementation = constructorHandle();
        // The implementation handle fills the fourth, MethodHandle, parameter declared by
        // bootstrapType.
        linkage = Linkage.keep(2, Linkage.site(bootstrap, lookup, "__constructor__", type, implementation), null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(2, null, linkageError);
      }
      try {
        ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(sampler);
      } catch (java.lang.Throwable cause) {
        throw Linkage.<java.lang.RuntimeException>pass(cause);
      }
    }
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
      Linkage linkage = Linkage.cells.get(3);
      if (linkage == null) try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        // Slot 3 is shared by the constructor, setDepth and getStackTrace sites, so this bootstrap
        // is looked up only once for all three.
        MethodHandle bootstrap = lookup.findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
        linkage = Linkage.keep(3, bootstrap, null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(3, null, Linkage.failure(roe));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(3, null, linkageError);
      }
      return (java.lang.invoke.MethodHandle) linkage.get();
    }
    private static java.lang.invoke.MethodType bootstrapType() {
      Class<?>[] parameters = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class };
      return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    private static java.lang.invoke.MethodType constructorType() {
      Class<?>[] parameters = { DalvikThreadSampler.class };
      return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    private static java.lang.invoke.MethodHandle constructorHandle() {
      Linkage linkage = Linkage.cells.get(4);
      if (linkage == null) try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodType type = noArgVoidType();
        Class<?> specialCaller = DalvikThreadSampler.class;
        // findSpecial with this class as caller binds to this exact private method without virtual
        // dispatch. It prepends the receiver, so ()void becomes (DalvikThreadSampler)void, which
        // matches constructorType.
        MethodHandle handle = lookup.findSpecial(DalvikThreadSampler.class, "$$robo$$dalvik_system_profiler_DalvikThreadSampler$__constructor__", type, specialCaller);
        linkage = Linkage.keep(4, handle, null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(4, null, Linkage.failure(roe));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(4, null, linkageError);
      }
      return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType noArgVoidType() {
      Class<?>[] parameters = {  };
      return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    private static void setDepthSite(DalvikThreadSampler sampler, int depth) {
      Linkage linkage = Linkage.cells.get(5);
      if (linkage == null) try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodHandle bootstrap = bootstrapHandle();
        MethodType type = setDepthType();
        MethodHandle implementation = setDepthHandle();
        // Linking fails with WrongMethodTypeException unless the bootstrap returns a site whose
        // type is (DalvikThreadSampler,int)void.
        linkage = Linkage.keep(5, Linkage.site(bootstrap, lookup, "setDepth", type, implementation), null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(5, null, linkageError);
      }
      try {
        ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(sampler, depth);
      } catch (java.lang.Throwable cause) {
        throw Linkage.<java.lang.RuntimeException>pass(cause);
      }
    }

    private static java.lang.invoke.MethodType setDepthType() {
      Class<?>[] parameters = { DalvikThreadSampler.class, int.class };
      return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    private static java.lang.invoke.MethodHandle setDepthHandle() {
      Linkage linkage = Linkage.cells.get(6);
      if (linkage == null) try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodType type = intType();
        Class<?> specialCaller = DalvikThreadSampler.class;
        // With the receiver prepended, (int)void becomes (DalvikThreadSampler,int)void, which
        // matches setDepthType.
        MethodHandle handle = lookup.findSpecial(DalvikThreadSampler.class, "$$robo$$dalvik_system_profiler_DalvikThreadSampler$setDepth", type, specialCaller);
        linkage = Linkage.keep(6, handle, null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(6, null, Linkage.failure(roe));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(6, null, linkageError);
      }
      return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType intType() {
      Class<?>[] parameters = { int.class };
      return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    private static StackTraceElement[] getStackTraceSite(DalvikThreadSampler sampler,
        Thread thread) {
      Linkage linkage = Linkage.cells.get(7);
      if (linkage == null) try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodHandle bootstrap = bootstrapHandle();
        MethodType type = getStackTraceType();
        MethodHandle implementation = getStackTraceHandle();
        linkage = Linkage.keep(7, Linkage.site(bootstrap, lookup, "getStackTrace", type, implementation), null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(7, null, linkageError);
      }
      try {
        // The cast to StackTraceElement[] is needed so that invokeExact sees the exact return type
        // of getStackTraceType.
        return (StackTraceElement[]) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(sampler, thread);
      } catch (java.lang.Throwable cause) {
        throw Linkage.<java.lang.RuntimeException>pass(cause);
      }
    }

    private static java.lang.invoke.MethodType getStackTraceType() {
      Class<?>[] parameters = { DalvikThreadSampler.class, java.lang.Thread.class };
      return java.lang.invoke.MethodType.methodType(java.lang.StackTraceElement[].class, parameters);
    }

    private static java.lang.invoke.MethodHandle getStackTraceHandle() {
      Linkage linkage = Linkage.cells.get(8);
      if (linkage == null) try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodType type = threadArrayType();
        Class<?> specialCaller = DalvikThreadSampler.class;
        // With the receiver prepended, (Thread)StackTraceElement[] becomes
        // (DalvikThreadSampler,Thread)StackTraceElement[], which matches getStackTraceType.
        MethodHandle handle = lookup.findSpecial(DalvikThreadSampler.class, "$$robo$$dalvik_system_profiler_DalvikThreadSampler$getStackTrace", type, specialCaller);
        linkage = Linkage.keep(8, handle, null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(8, null, Linkage.failure(roe));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(8, null, linkageError);
      }
      return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType threadArrayType() {
      Class<?>[] parameters = { Thread.class };
      return java.lang.invoke.MethodType.methodType(java.lang.StackTraceElement[].class, parameters);
    }

    private static java.lang.Object initializingSite(DalvikThreadSampler sampler) {
      Linkage linkage = Linkage.cells.get(9);
      if (linkage == null) try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodHandle bootstrap = initBootstrapHandle();
        MethodType type = initializingType();
        // No implementation handle is passed, because initBootstrapType takes only a lookup, a
        // name and a type.
        linkage = Linkage.keep(9, Linkage.site(bootstrap, lookup, "initializing", type), null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(9, null, linkageError);
      }
      try {
        return (java.lang.Object) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(sampler);
      } catch (java.lang.Throwable cause) {
        throw Linkage.<java.lang.RuntimeException>pass(cause);
      }
    }

    private static java.lang.invoke.MethodHandle initBootstrapHandle() {
      Linkage linkage = Linkage.cells.get(10);
      if (linkage == null) try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodHandle bootstrap = lookup.findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
        linkage = Linkage.keep(10, bootstrap, null);
      } catch (ReflectiveOperationException roe) {
        linkage = Linkage.keep(10, null, Linkage.failure(roe));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(10, null, linkageError);
      }
      return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType initBootstrapType() {
      Class<?>[] parameters = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class };
      return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    private static java.lang.invoke.MethodType initializingType() {
      Class<?>[] parameters = { DalvikThreadSampler.class };
      return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }

    // Caches each resolved call site or method handle, or the error resolving it raised.
    private static final class Linkage {
      /**
       * Slots: 0 is the arraycopy site, 1 the intrinsic bootstrap, 2 the constructor site, 3 the
       * shared bootstrap, 4 the constructor handle, 5 the setDepth site, 6 the setDepth handle, 7
       * the getStackTrace site, 8 the getStackTrace handle, 9 the initializing site and 10 the
       * bootstrapInit handle.
       */
      static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(11);

      final java.lang.Object value;
      final java.lang.LinkageError error;
      Linkage(java.lang.Object value, java.lang.LinkageError error) {
        this.value = value;
        this.error = error;
      }
      static Linkage keep(int cell, java.lang.Object value, java.lang.LinkageError error) {
        // A Linkage built by a thread that loses the race is dropped; returning cells.get puts
        // every caller on the one stored first.
        cells.compareAndSet(cell, null, new Linkage(value, error));
        return cells.get(cell);
      }
      java.lang.Object get() {
        // A cached linking error is rethrown on each use, so the failure repeats and no new lookup
        // is attempted.
        if (error != null) { throw error; }
        return value;
      }
      static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
        try {
          java.lang.Object result = bootstrap.invokeWithArguments(arguments);
          if (!(result instanceof java.lang.invoke.CallSite)) {
            throw new java.lang.ClassCastException();
          }
          // arguments[2] is the requested MethodType, so a site whose target type differs is
          // rejected before any invokeExact uses it.
          if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(arguments[2])) {
            throw new java.lang.invoke.WrongMethodTypeException();
          }
          return result;
        } catch (java.lang.Error e) {
          // Errors propagate unchanged, while any other throwable from the bootstrap is wrapped in
          // BootstrapMethodError.
          throw e;
        } catch (java.lang.Throwable t) {
          throw new java.lang.BootstrapMethodError(t);
        }
      }
      static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
        try {
          // Requires at least two parameters with Lookup first, then uses identity on the class in
          // arguments[2] to cast the bootstrap's result.
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
            throw new java.lang.BootstrapMethodError();
          }
          return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(
              arguments
          ));
        } catch (java.lang.Error e) {
          throw e;
        } catch (java.lang.Throwable t) {
          throw new java.lang.BootstrapMethodError(t);
        }
      }
      static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
        if (e.getCause() instanceof java.lang.LinkageError) {
          // A LinkageError cause is returned as it is, with no second wrapper.
          return (java.lang.LinkageError) e.getCause();
        }
        java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(e.getMessage());
        if (e instanceof java.lang.IllegalAccessException) error = new java.lang.IllegalAccessError(e.getMessage());
        if (e instanceof java.lang.NoSuchMethodException) error = new java.lang.NoSuchMethodError(e.getMessage());
        if (e instanceof java.lang.NoSuchFieldException) error = new java.lang.NoSuchFieldError(e.getMessage());
        // The cause is kept, falling back to the reflective exception itself so that the trace
        // still shows the failed lookup.
        error.initCause(e.getCause() == null ? e : e.getCause());
        return error;
      }
      /**
       * Throws cause unchanged, checked or not; callers write "throw pass(...)" so that the
       * compiler treats the path as ending there.
       */
      static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable cause) throws T { throw (T) cause; }
    }
}
