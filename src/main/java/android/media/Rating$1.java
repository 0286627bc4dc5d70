/*
 * Serves as the Parcel creator for Rating. The constructor, createFromParcel and newArray do no
 * work themselves: each passes its receiver and arguments to a call site that Robolectric's
 * InvokeDynamicSupport.bootstrap builds once from the handle of the matching private $$robo$$
 * method. Each call site and method handle is looked up the first time it is needed and kept in a
 * fixed slot of the static Linkage.cells array, which every instance shares. Construction runs
 * $$robo$init before the constructor's call site, so __robo_data__ is set before the empty
 * constructor body runs. A lookup that fails stays in its slot and is thrown again on every later
 * call.
 */
package android.media;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Parcelable creator for Rating whose public methods forward through cached call sites to the
 * $$robo$$ bodies below.
 */
@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class Rating$1 implements android.os.Parcelable.Creator<android.media.Rating>,ShadowedObject{
  /**
   * Empty body that slot 2's handle points at; the creator has no fields to fill.
   */
  private void $$robo$$android_media_Rating_1$__constructor__() {
  }

  /**
   * Reads the style, then the value, in the order Rating.writeToParcel writes them.
   */
  private final android.media.Rating $$robo$$android_media_Rating_1$createFromParcel(android.os.Parcel in) {
    return new android.media.Rating(in.readInt(), in.readFloat(), this);
  }

  /**
   * The array has the requested length and every element is null; a negative size throws
   * NegativeArraySizeException.
   */
  private final android.media.Rating[] $$robo$$android_media_Rating_1$newArray(int size) {
    return new android.media.Rating[size];
  }

  private void __constructor__() {
    $$robo$$android_media_Rating_1$__constructor__();
  }

  /**
   * $$robo$init must come first, so __robo_data__ is already set when callConstructor reaches the
   * $$robo$$ constructor body.
   */
  public Rating$1() {
    $$robo$init();
    callConstructor(this);
  }

  @Override()
  public android.media.Rating createFromParcel(android.os.Parcel parcel) {
    // Goes through slot 3's call site. Anything thrown on the way, checked or not, reaches the
    // caller unwrapped through Linkage.pass.
    return callCreateFromParcel(this, parcel);
  }

  @Override()
  public android.media.Rating[] newArray(int size) {
    return callNewArray(this, size);
  }

  protected void $$robo$init() {
    // The null check keeps the init call site to one call per object, even if $$robo$init is
    // called again.
    if(null == __robo_data__) {
      __robo_data__ = callInit(this);
    }
  }

  /**
   * Holds whatever the init call site returned for this object. ShadowedObject reads it through
   * $$robo$getData.
   */
  public Object __robo_data__;

  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void callConstructor(Rating$1 obj) {
    // Slot 0 holds the constructor's call site. It is built only while the slot is empty, and keep
    // returns whichever entry won the slot, which may have come from another thread.
    Linkage call = Linkage.cells.get(0);
    if(call == null) { try { 
      // site passes the bootstrap (lookup, name, type, handle) and checks that the site's target
      // has exactly constructorType, (Rating$1)void.
      call = Linkage.keep(0, Linkage.site(bootstrapHandle(), 
          MethodHandles.lookup(), "__constructor__", constructorType(), 
          constructorHandle()), null);
    }
    catch(LinkageError thrown) { call = Linkage.keep(0, null, thrown);
  } }{ try { ((CallSite) call.get()).getTarget().invokeExact(obj); } 
      catch(Throwable thrown) { throw Linkage.<RuntimeException>pass(thrown); } }
  }

  /**
   * Handle to InvokeDynamicSupport.bootstrap, cached in slot 1 and shared by the constructor,
   * createFromParcel and newArray sites. A ReflectiveOperationException is turned into a
   * LinkageError by failure, so it can be cached like any other linkage failure.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage call = Linkage.cells.get(1);
    if(call == null) { try { call = Linkage.keep(1, MethodHandles.lookup()
          .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), 
          null);
    }
    catch(ReflectiveOperationException thrown) { call = 
        Linkage.keep(1, null, Linkage.failure(thrown));
    }
    catch(LinkageError thrown) { call = Linkage.keep(1, null, thrown);
  } }{  return (MethodHandle)call.get(); }
  }

  /**
   * findStatic matches by exact type, so this must equal bootstrap's signature: (Lookup, String,
   * MethodType, MethodHandle) returning CallSite.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] { 
          MethodHandles.Lookup.class, String.class, MethodType.class, 
          MethodHandle.class });
  }

  /**
   * The receiver is the leading parameter because a findSpecial handle for an instance method
   * takes it first. site compares the built target's type against this value.
   */
  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class<?>[] { 
          Rating$1.class });
  }

  /**
   * With Rating$1 as the special caller, findSpecial binds straight to the private body with no
   * virtual dispatch. The result is cached in slot 2.
   */
  private static MethodHandle constructorHandle() { 
    Linkage call = Linkage.cells.get(2);
    if(call == null) { try { call = Linkage.keep(2, MethodHandles.lookup()
          .findSpecial(Rating$1.class, 
          "$$robo$$android_media_Rating_1$__constructor__", noArgsType(), 
          Rating$1.class), null);
    }
    catch(ReflectiveOperationException thrown) { call = 
        Linkage.keep(2, null, Linkage.failure(thrown));
    }
    catch(LinkageError thrown) { call = Linkage.keep(2, null, thrown);
  } }{  return (MethodHandle)call.get(); }
  }

  /**
   * Body type as findSpecial is given it, with no receiver; findSpecial adds the receiver on its
   * own.
   */
  private static MethodType noArgsType() {
    return MethodType.methodType(void.class, new Class<?>[] { 
        });
  }

  /**
   * invokeExact needs the static types of obj and parcel and the cast on the result to equal
   * createFromParcelType, (Rating$1, Parcel)Rating, exactly. Any mismatch throws
   * WrongMethodTypeException at the call.
   */
  private static android.media.Rating callCreateFromParcel(Rating$1 obj, android.os.Parcel parcel) {
    Linkage call = Linkage.cells.get(3);
    if(call == null) { try { 
      call = Linkage.keep(3, Linkage.site(bootstrapHandle(), 
          MethodHandles.lookup(), "createFromParcel", 
          createFromParcelType(), createFromParcelHandle()), null);
    }
    catch(LinkageError thrown) { call = Linkage.keep(3, null, thrown);
  } }{ try { return ((android.media.Rating)
          ((CallSite) call.get()).getTarget().invokeExact(obj, parcel)); }
      catch(Throwable thrown) { throw Linkage.<RuntimeException>pass(
          thrown); } }
  }

  private static MethodType createFromParcelType() { 
    return MethodType.methodType(android.media.Rating.class, 
          new Class<?>[] { Rating$1.class,android.os.Parcel.class });
  }

  /**
   * Slot 4 caches the handle to the createFromParcel body. It is found with parcelType, which has
   * no receiver.
   */
  private static MethodHandle createFromParcelHandle() {
    Linkage call = Linkage.cells.get(4);
    if(call == null) { try { call = Linkage.keep(4, MethodHandles.lookup()
          .findSpecial(Rating$1.class, 
          "$$robo$$android_media_Rating_1$createFromParcel", parcelType(
          ), Rating$1.class), null);
    }
    catch(ReflectiveOperationException thrown) { call = 
        Linkage.keep(4, null, Linkage.failure(thrown));
    }
    catch(LinkageError thrown) { call = Linkage.keep(4, null, thrown);
  } }{  return (MethodHandle)call.get(); }
  }

  private static MethodType parcelType() {
    return MethodType.methodType(android.media.Rating.class, 
          new Class<?>[] { android.os.Parcel.class });
  }

  /**
   * Same pattern using slots 5 and 6. size is passed as a primitive int so that the exact type
   * (Rating$1, int)Rating[] matches.
   */
  private static android.media.Rating[] callNewArray(Rating$1 obj, int size) {
    Linkage call = Linkage.cells.get(5);
    if(call == null) { try { 
      call = Linkage.keep(5, Linkage.site(bootstrapHandle(), 
          MethodHandles.lookup(), "newArray", newArrayType(), 
          newArrayHandle()), null);
    }
    catch(LinkageError thrown) { call = Linkage.keep(5, null, thrown);
  } }{ try { return ((android.media.Rating[])
          ((CallSite) call.get()).getTarget().invokeExact(obj, size)); }
      catch(Throwable thrown) { throw Linkage.<RuntimeException>pass(
          thrown); } }
  }

  private static MethodType newArrayType() {
    return MethodType.methodType(android.media.Rating[].class, 
          new Class<?>[] { Rating$1.class,int.class });
  }

  private static MethodHandle newArrayHandle() {
    Linkage call = Linkage.cells.get(6);
    if(call == null) { try { call = Linkage.keep(6, MethodHandles.lookup()
          .findSpecial(Rating$1.class, 
          "$$robo$$android_media_Rating_1$newArray", sizeType(), 
          Rating$1.class), null);
    }
    catch(ReflectiveOperationException thrown) { call = 
        Linkage.keep(6, null, Linkage.failure(thrown));
    }
    catch(LinkageError thrown) { call = Linkage.keep(6, null, thrown);
  } }{  return (MethodHandle)call.get(); }
  }

  private static MethodType sizeType() {
    return MethodType.methodType(android.media.Rating[].class, 
          new Class<?>[] { int.class });
  }

  /**
   * bootstrapInit takes no method handle, so site gets only lookup, name and type, and checks the
   * target against (Rating$1)Object. The site sits in slot 7 and its bootstrap handle in slot 8.
   */
  private static Object callInit(Rating$1 obj) {
    Linkage call = Linkage.cells.get(7);
    if(call == null) { try { call = Linkage.keep(7, Linkage.site(
          initBootstrapHandle(), MethodHandles.lookup(), "initializing", 
          initType()), null);
    }
    catch(LinkageError thrown) { call = Linkage.keep(7, null, thrown);
  } }{ try { return ((Object) ((CallSite) call.get()).getTarget().invokeExact(obj)); }
      catch(Throwable thrown) { throw Linkage.<RuntimeException>pass(
          thrown); } }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage call = Linkage.cells.get(8);
    if(call == null) { try { call = Linkage.keep(8, MethodHandles.lookup()
          .findStatic(InvokeDynamicSupport.class, "bootstrapInit", 
          initBootstrapType()), null );
    }
    catch(ReflectiveOperationException thrown) { call = 
        Linkage.keep(8, null, Linkage.failure(thrown));
    }
    catch(LinkageError thrown) { call = Linkage.keep(8, null, thrown);
  } }{  return (MethodHandle)call.get(); }
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] { 
          MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  private static MethodType initType() {
    return MethodType.methodType(Object.class, new Class<?>[] { 
          Rating$1.class });
  }

  // Lazily resolved call sites and handles, cached once per slot
  private static final class Linkage {
    /**
     * Nine slots, one per cached item: slots 0, 3, 5 and 7 hold call sites, and slots 1, 2, 4, 6
     * and 8 hold method handles. Through keep, a slot only goes from null to set and is never
     * cleared.
     */
    final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage> 
        cells = 
        new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(9);

    /**
     * Every keep call passes a null for one of value and error: a success stores only the value,
     * and a failure stores only the error.
     */
    final Object value;

    final java.lang.LinkageError error;

    Linkage(Object linked, java.lang.LinkageError thrown) { value = linked;
        error = thrown; }

    /**
     * compareAndSet from null lets only the first finished lookup fill the slot. A thread that
     * loses the race drops its own result and returns the stored one, so all callers share one
     * entry per slot.
     */
    static Linkage keep(int key, Object linked, java.lang.LinkageError thrown){
      cells.compareAndSet(key, null, new Linkage(linked, thrown));
      return cells.get(key);
    }

    /**
     * A cached failure is thrown again on each call, as the same LinkageError instance every time,
     * so a lookup that failed once is never tried again.
     */
    Object get() { if(error != null) throw error; else return value; }

    /**
     * args is laid out as (lookup, name, type, ...), so args[2] is the expected MethodType. Errors
     * pass through unchanged. Any other Throwable, including the ClassCastException or
     * WrongMethodTypeException thrown here, is wrapped in BootstrapMethodError, which callers
     * catch as a LinkageError and cache.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try { Object site =  bootstrap.invokeWithArguments(args);
      if(!(site instanceof CallSite)) throw new ClassCastException();
      if(!((CallSite) site).getTarget().type().equals(args[2])) 
          throw new java.lang.invoke.WrongMethodTypeException();
      return site; } catch(Error thrown) { throw thrown; }
      catch(Throwable thrown) { throw new BootstrapMethodError(thrown); }
    }

    static Object constant(MethodHandle bootstrap, Object... args) { try { 
      if(bootstrap.type().parameterCount() < 2 || 
          bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
        throw new BootstrapMethodError();
      return (Object) MethodHandles.identity((Class<?>) args[2])
          .invoke((Object) bootstrap.invokeWithArguments(args));
    } catch(Error thrown) { throw thrown; }
      catch(Throwable thrown) { throw new BootstrapMethodError(thrown); }
    }

    /**
     * Converts a reflective lookup failure into a LinkageError. A LinkageError cause is returned
     * as it is. Otherwise the exception is mapped by type: for example, a NoSuchMethodException
     * with no cause becomes a NoSuchMethodError with the same message and that exception as its
     * cause. Types with no match become IncompatibleClassChangeError.
     */
    static java.lang.LinkageError failure(ReflectiveOperationException thrown){
      if(thrown.getCause() instanceof java.lang.LinkageError) 
          return (java.lang.LinkageError) thrown.getCause();
      java.lang.LinkageError error = 
          new IncompatibleClassChangeError(thrown.getMessage());
      if(thrown instanceof IllegalAccessException) error =
          new IllegalAccessError(thrown.getMessage());
      if(thrown instanceof NoSuchMethodException) error =
          new NoSuchMethodError(thrown.getMessage());
      if(thrown instanceof NoSuchFieldException) error =
          new NoSuchFieldError(thrown.getMessage());
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * Rethrows any Throwable without wrapping it. T is inferred as RuntimeException and the cast
     * to T is erased, so checked exceptions leave methods that declare none. The return type lets
     * each catch block end in a throw statement.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
        throws T { throw (T) thrown; }
  }
}
