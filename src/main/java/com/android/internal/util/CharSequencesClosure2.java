/*
 * Presents a slice of a byte array, from an absolute start index up to an exclusive end index, as
 * a CharSequence whose characters are the bytes cast to char. None of the public methods run their
 * logic directly. Each one calls a static site helper, which on first use builds a CallSite
 * through InvokeDynamicSupport and invokes its target, handing it a special handle to the matching
 * private $$robo$$ body. Linked handles, call sites and linkage failures are cached in
 * Linkage.cells, one slot per helper, so later calls reuse the result or rethrow the same error.
 * Construction runs $$robo$init before the constructor body is dispatched.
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
 * Holds a backing array, start and end. The no-argument constructor and $$robo$init manage
 * __robo_data__, and every CharSequence method is routed through a cached call site.
 */
@DoNotMock(
    "This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow"
        + " for it.")
                                public class CharSequencesClosure2 implements CharSequence, ShadowedObject{public java.lang.Object __robo_data__;byte[] bytes;
    /**
     * start is the absolute index in bytes of character 0, and end is one past the last character.
     * With start 3 and end 8, the sequence covers bytes[3] through bytes[7].
     */
    int start;
    int end;

          @java.lang.SuppressWarnings({"UnusedDeclaration", "UnaryPlus"})
      private void $$robo$$com_android_internal_util_CharSequences_2$__constructor__(byte[] bytes, int start, int end) {CharSequencesClosure2.this.bytes = (bytes);;CharSequencesClosure2.this.start = (start);;CharSequencesClosure2.this.end = (end);;}
                

          @java.lang.SuppressWarnings({"UnusedDeclaration", "UnaryPlus"})
      private final char $$robo$$com_android_internal_util_CharSequences_2$charAt(int index) {return (char) bytes[index + start];}
                
          @java.lang.SuppressWarnings({"UnusedDeclaration", "UnaryPlus"})
      private final int $$robo$$com_android_internal_util_CharSequences_2$length() {return end - start;}
                
          @java.lang.SuppressWarnings({"UnusedDeclaration", "UnaryPlus"})
      private final java.lang.CharSequence $$robo$$com_android_internal_util_CharSequences_2$subSequence(int start, int end) {
// bounds are relative to this sequence; the backing array needs absolute offsets
      CharSequences.validate(start, end, length());
// The range is checked against length() first and then shifted. With this.start 3, subSequence(1,
// 4) becomes forAsciiBytes(bytes, 4, 7) over the same array.
return CharSequences.forAsciiBytes(bytes, start + this.start, end + this.start);}
                
          @java.lang.SuppressWarnings({"UnusedDeclaration", "UnaryPlus"})
      private final java.lang.String $$robo$$com_android_internal_util_CharSequences_2$toString() {
      // Uses the String(byte[], offset, length) constructor, which decodes with the platform
      // default charset. For bytes outside ASCII, the text can therefore differ from what charAt
      // returns; start 3 and end 8 give new String(bytes, 3, 5).
      return new String(bytes, start, length());
}
        


    private void __constructor__(byte[] bytes, int start, int end){
      $$robo$$com_android_internal_util_CharSequences_2$__constructor__(bytes, start, end);
}

/**
 * $$robo$init runs first, so __robo_data__ is set before the call site runs the body. Until that
 * body executes, bytes is null and both offsets are 0.
 */
public CharSequencesClosure2(byte[] bytes, int start, int end) { $$robo$init();siteConstructor(CharSequencesClosure2.this, bytes, start, end);}

@Override
    public char charAt(int index) {return siteCharAt(CharSequencesClosure2.this, index);}
    

@Override
    public int length() {return siteLength(CharSequencesClosure2.this);}
    

@Override
    public java.lang.CharSequence subSequence(int start, int end) {return siteSubSequence(CharSequencesClosure2.this, start, end);}
    




@Override
    public java.lang.String toString() {return siteToString(CharSequencesClosure2.this);}
    




      /**
       * Only initializes __robo_data__; bytes stays null and start and end stay 0.
       */
      public CharSequencesClosure2(){$$robo$init();}

      protected void $$robo$init(){
      // The null check makes a repeated call a no-op, so the data object is fetched only once per
      // instance.
      if (__robo_data__ == null) {
        __robo_data__ = siteInitializing(this);
      }
      }
      public Object $$robo$getData(){
      // Returns null until $$robo$init has run.
      return __robo_data__;
      }


      private static void siteConstructor(CharSequencesClosure2 $this, byte[] bytes, int start, int end) {
      // Slot 0 caches the constructor call site. If it is empty, a site is built from the shared
      // bootstrap, this class's lookup, the site type and the direct constructor handle.
      Linkage linked0 = Linkage.cells.get(0);
      if (linked0 == null)
        try {
          linked0 = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()), null);
        } catch (LinkageError e) {
          // A failed link is cached too, so every later construction rethrows the same error
          // instead of retrying.
          linked0 = Linkage.keep(0, null, e);
        }
      try {
        ((CallSite)linked0.get()).getTarget().invokeExact($this, bytes, start, end);
      } catch (Throwable t) {
        // Linkage.pass rethrows anything the target throws unchanged, including checked
        // exceptions. It is written as a throw so the compiler sees the method end.
        throw Linkage.pass(t);
      }
    }

    private static MethodHandle bootstrapHandle() {
      // Slot 1 holds a static handle to InvokeDynamicSupport.bootstrap, shared by the constructor,
      // charAt, length, subSequence and toString sites.
      Linkage linked1 = Linkage.cells.get(1);
      if (linked1 == null)
        try {
          linked1 = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
        } catch (ReflectiveOperationException e) {
          // Reflective lookup failures are turned into LinkageErrors so that Linkage can store
          // them.
          linked1 = Linkage.keep(1, null, Linkage.failure(e));
        } catch (LinkageError e) {
          linked1 = Linkage.keep(1, null, e);
        } 
      return (MethodHandle)linked1.get();
    }

    /**
     * Matches the arguments Linkage.site passes after the handle: lookup, method name, site type
     * and implementation handle.
     */
    private static MethodType bootstrapType() { return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class }); }

    /**
     * The site type puts the receiver first, while constructorType omits it, because findSpecial
     * adds the receiver as the handle's leading parameter.
     */
    private static MethodType constructorSiteType() { return MethodType.methodType(void.class, new Class[] { CharSequencesClosure2.class, byte[].class, int.class, int.class }); }

    private static MethodHandle constructorHandle() {
      Linkage linked2 = Linkage.cells.get(2);
      if (linked2 == null)
        try {
          // findSpecial with this class as caller gives a non-virtual handle to the private body,
          // so a subclass cannot redirect it.
          linked2 = Linkage.keep(2, MethodHandles.lookup().findSpecial(CharSequencesClosure2.class, "$$robo$$com_android_internal_util_CharSequences_2$__constructor__", constructorType(), CharSequencesClosure2.class), null);
        } catch (ReflectiveOperationException e) {
          linked2 = Linkage.keep(2, null, Linkage.failure(e));
        } catch (LinkageError e) {
          linked2 = Linkage.keep(2, null, e);
        } 
      return (MethodHandle)linked2.get();
    }

    private static MethodType constructorType() { return MethodType.methodType(void.class, new Class[] { byte[].class, int.class, int.class }); }

    private static char siteCharAt(CharSequencesClosure2 $this, int index) {
      // Slot 3 caches the charAt site; its link and failure caching follow the same pattern as
      // siteConstructor.
      Linkage linked3 = Linkage.cells.get(3);
      if (linked3 == null)
        try {
          linked3 = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "charAt", charAtSiteType(), charAtHandle()), null);
        } catch (LinkageError e) {
          linked3 = Linkage.keep(3, null, e);
        }
      try {
        // The (char) cast fixes the call's return type for invokeExact, which must equal char from
        // charAtSiteType.
        return (char)((CallSite)linked3.get()).getTarget().invokeExact($this, index);
      } catch (Throwable t) {
        throw Linkage.pass(t);
      }
    }

    private static MethodType charAtSiteType() { return MethodType.methodType(char.class, new Class[] { CharSequencesClosure2.class, int.class }); }

    private static MethodHandle charAtHandle() {
      // Slot 4 holds the direct handle to the private charAt body.
      Linkage linked4 = Linkage.cells.get(4);
      if (linked4 == null)
        try {
          linked4 = Linkage.keep(4, MethodHandles.lookup().findSpecial(CharSequencesClosure2.class, "$$robo$$com_android_internal_util_CharSequences_2$charAt", charAtType(), CharSequencesClosure2.class), null);
        } catch (ReflectiveOperationException e) {
          linked4 = Linkage.keep(4, null, Linkage.failure(e));
        } catch (LinkageError e) {
          linked4 = Linkage.keep(4, null, e);
        } 
      return (MethodHandle)linked4.get();
    }

    private static MethodType charAtType() { return MethodType.methodType(char.class, new Class[] { int.class }); }

    private static int siteLength(CharSequencesClosure2 $this) {
      // Slot 5 caches the length site; the int cast serves invokeExact as in siteCharAt.
      Linkage linked5 = Linkage.cells.get(5);
      if (linked5 == null)
        try {
          linked5 = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "length", lengthSiteType(), lengthHandle()), null);
        } catch (LinkageError e) {
          linked5 = Linkage.keep(5, null, e);
        }
      try {
        return (int)((CallSite)linked5.get()).getTarget().invokeExact($this);
      } catch (Throwable t) {
        throw Linkage.pass(t);
      }
    }

    private static MethodType lengthSiteType() { return MethodType.methodType(int.class, new Class[] { CharSequencesClosure2.class }); }

    private static MethodHandle lengthHandle() {
      // Slot 6 holds the direct handle to the private length body; lengthType has no parameters
      // because findSpecial supplies the receiver.
      Linkage linked6 = Linkage.cells.get(6);
      if (linked6 == null)
        try {
          linked6 = Linkage.keep(6, MethodHandles.lookup().findSpecial(CharSequencesClosure2.class, "$$robo$$com_android_internal_util_CharSequences_2$length", lengthType(), CharSequencesClosure2.class), null);
        } catch (ReflectiveOperationException e) {
          linked6 = Linkage.keep(6, null, Linkage.failure(e));
        } catch (LinkageError e) {
          linked6 = Linkage.keep(6, null, e);
        } 
      return (MethodHandle)linked6.get();
    }

    private static MethodType lengthType() { return MethodType.methodType(int.class, new Class[0]); }

    private static CharSequence siteSubSequence(CharSequencesClosure2 $this, int start, int end) {
      // Slot 7 caches the subSequence site, whose target takes the receiver followed by the
      // relative start and end.
      Linkage linked7 = Linkage.cells.get(7);
      if (linked7 == null)
        try {
          linked7 = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "subSequence", subSequenceSiteType(), subSequenceHandle()), null);
        } catch (LinkageError e) {
          linked7 = Linkage.keep(7, null, e);
        }
      try {
        return (CharSequence)((CallSite)linked7.get()).getTarget().invokeExact($this, start, end);
      } catch (Throwable t) {
        throw Linkage.pass(t);
      }
    }

    private static MethodType subSequenceSiteType() { return MethodType.methodType(CharSequence.class, new Class[] { CharSequencesClosure2.class, int.class, int.class }); }

    private static MethodHandle subSequenceHandle() {
      // Slot 8 holds the direct handle to the private subSequence body.
      Linkage linked8 = Linkage.cells.get(8);
      if (linked8 == null)
        try {
          linked8 = Linkage.keep(8, MethodHandles.lookup().findSpecial(CharSequencesClosure2.class, "$$robo$$com_android_internal_util_CharSequences_2$subSequence", subSequenceType(), CharSequencesClosure2.class), null);
        } catch (ReflectiveOperationException e) {
          linked8 = Linkage.keep(8, null, Linkage.failure(e));
        } catch (LinkageError e) {
          linked8 = Linkage.keep(8, null, e);
        } 
      return (MethodHandle)linked8.get();
    }

    private static MethodType subSequenceType() { return MethodType.methodType(CharSequence.class, new Class[] { int.class, int.class }); }

    private static String siteToString(CharSequencesClosure2 $this) {
      // Slot 9 caches the toString site.
      Linkage linked9 = Linkage.cells.get(9);
      if (linked9 == null)
        try {
          linked9 = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringSiteType(), toStringHandle()), null);
        } catch (LinkageError e) {
          linked9 = Linkage.keep(9, null, e);
        }
      try {
        return (String)((CallSite)linked9.get()).getTarget().invokeExact($this);
      } catch (Throwable t) {
        throw Linkage.pass(t);
      }
    }

    private static MethodType toStringSiteType() { return MethodType.methodType(String.class, new Class[] { CharSequencesClosure2.class }); }

    private static MethodHandle toStringHandle() {
      // Slot 10 holds the direct handle to the private toString body.
      Linkage linked10 = Linkage.cells.get(10);
      if (linked10 == null)
        try {
          linked10 = Linkage.keep(10, MethodHandles.lookup().findSpecial(CharSequencesClosure2.class, "$$robo$$com_android_internal_util_CharSequences_2$toString", toStringType(), CharSequencesClosure2.class), null);
        } catch (ReflectiveOperationException e) {
          linked10 = Linkage.keep(10, null, Linkage.failure(e));
        } catch (LinkageError e) {
          linked10 = Linkage.keep(10, null, e);
        } 
      return (MethodHandle)linked10.get();
    }

    private static MethodType toStringType() { return MethodType.methodType(String.class, new Class[0]); }

    private static Object siteInitializing(CharSequencesClosure2 $this) {
      // Slot 11 links through bootstrapInit, which receives no implementation handle, only the
      // lookup, name and site type. The target maps the instance to the object stored in
      // __robo_data__.
      Linkage linked11 = Linkage.cells.get(11);
      if (linked11 == null)
        try {
          linked11 = Linkage.keep(11, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()), null);
        } catch (LinkageError e) {
          linked11 = Linkage.keep(11, null, e);
        }
      try {
        return (Object)((CallSite)linked11.get()).getTarget().invokeExact($this);
      } catch (Throwable t) {
        throw Linkage.pass(t);
      }
    }

    private static MethodHandle bootstrapInitHandle() {
      // Slot 12 holds a static handle to InvokeDynamicSupport.bootstrapInit, with the
      // three-parameter type below.
      Linkage linked12 = Linkage.cells.get(12);
      if (linked12 == null)
        try {
          linked12 = Linkage.keep(12, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
        } catch (ReflectiveOperationException e) {
          linked12 = Linkage.keep(12, null, Linkage.failure(e));
        } catch (LinkageError e) {
          linked12 = Linkage.keep(12, null, e);
        } 
      return (MethodHandle)linked12.get();
    }

    private static MethodType bootstrapInitType() { return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class }); }

    private static MethodType initializingSiteType() { return MethodType.methodType(Object.class, new Class[] { CharSequencesClosure2.class }); }

    /**
     * A cached outcome of one lazy lookup. Callers store either a value with a null error, or a
     * null value with an error.
     */
    private static final class Linkage {
      /**
       * Thirteen cells, indexed 0 to 12, and each static helper above owns exactly one of them.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);

      final Object value;

      final LinkageError error;

      Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }

      static Linkage keep(int index, Object value, LinkageError error) {
        // compareAndSet keeps the first outcome stored. If two threads race and one links while
        // the other fails, both read back the same winning entry.
        cells.compareAndSet(index, null, new Linkage(value, error));
        return cells.get(index);
      }

      Object get() {
        // Throws the same stored LinkageError instance on every call, so a failed link keeps
        // failing the same way.
        if (this.error != null)
          throw this.error; 
        return this.value;
      }

      static Object site(MethodHandle bootstrap, Object... args) {
        try {
          // By the callers' order, args[0] is the lookup, args[1] the name and args[2] the
          // expected site type.
          Object callSite = bootstrap.invokeWithArguments(args);
          if (!(callSite instanceof CallSite))
            throw new ClassCastException(); 
          CallSite site = (CallSite)callSite;
          // Checks that the target's type equals the requested site type, so that the callers'
          // invokeExact calls can succeed.
          if (!site.getTarget().type().equals(args[2]))
            throw new WrongMethodTypeException(); 
          return callSite;
        } catch (Error e) {
          throw e;
        } catch (Throwable t) {
          throw new BootstrapMethodError(t);
        } 
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
        try {
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
            throw new BootstrapMethodError(); 
          Object made = bootstrap.invokeWithArguments(args);
          return MethodHandles.identity((Class<?>)args[2]).invoke(made);
        } catch (Error e) {
          throw e;
        } catch (Throwable t) {
          throw new BootstrapMethodError(t);
        } 
      }

      static LinkageError failure(ReflectiveOperationException e) {
        LinkageError error;
        // If the cause is already a LinkageError, it is returned as is. Otherwise the exception
        // type picks the error, for example NoSuchMethodException becomes NoSuchMethodError with
        // the same message.
        if (e.getCause() instanceof LinkageError)
          return (LinkageError)e.getCause(); 
        if (e instanceof IllegalAccessException) {
          error = new IllegalAccessError(e.getMessage());
        } else if (e instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(e.getMessage());
        } else if (e instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(e.getMessage());
        } else {
          error = new IncompatibleClassChangeError(e.getMessage());
        } 
        // Attaches the root cause when there is one; otherwise the reflective exception itself
        // becomes the cause.
        error.initCause((e.getCause() == null) ? e : e.getCause());
        return error;
      }

      /**
       * The cast to T is erased, so throw rethrows the original throwable without wrapping, even
       * when it is checked. The method never returns normally.
       */
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T { throw (T)throwable; }
    }
}
