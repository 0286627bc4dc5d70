/*
 * Holds an integer width and height pair with value equality, a hash built from both packed into
 * one long, and a "WxH" string. Each public method and the two-argument constructor forward to a
 * matching private implementation method through a CallSite. That CallSite is built lazily by
 * Robolectric's InvokeDynamicSupport bootstrap. Linked call sites and method handles are cached in
 * the shared static CELLS array, one index each, filled by compare-and-set so that concurrent
 * first calls agree on one result. Both constructors first run $$robo$init, which fills
 * __robo_data__ through a separate "initializing" call site before any field is set.
 */
package android.hardware.camera2;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.MethodHandles;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * An immutable integer tuple containing the width and height of an image.
 */
@DoNotMock(
    "This class is final. Consider using the real thing, or adding/enhancing a Robolectric"
        + " shadow for it.")
public class Size implements ShadowedObject {
  /**
   * Written only by the private constructor body; the no-argument constructor leaves width and
   * height at zero.
   */
  private int mWidth;
  private int mHeight;

  /**
   * Per-instance object returned by the init call site, set by $$robo$init only while null and
   * read back by $$robo$getData.
   */
  public Object __robo_data__;

  /**
   * Null gives false, and the same reference gives true without comparing fields; otherwise both
   * width and height must match.
   */
  private final boolean $$robo$$android_hardware_camera2_Size$equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (this == obj) {
      return true;
    }
    // Because this is an instanceof test, a subclass instance with the same dimensions also
    // compares equal.
    if (obj instanceof Size) {
      Size other = (Size) obj;
      return mWidth == other.mWidth && mHeight == other.mHeight;
    }
    return false;
  }

  /**
   * Width then height joined by a lowercase x, so width 640 and height 480 give "640x480".
   */
  private final String $$robo$$android_hardware_camera2_Size$toString() {
    return mWidth + "x" + mHeight;
  }

  private final int $$robo$$android_hardware_camera2_Size$hashCode() {
    // Width fills the high 32 bits and height the low 32; the mask keeps a negative height from
    // sign-extending over the width bits. Long.hashCode then XORs the two halves, so 640x480
    // hashes to 640 ^ 480 = 864, and swapping width and height gives the same hash.
    long flat = ((long) mWidth) << 32 | ((long) mHeight) & 0xFFFFFFFFL;
    return ((Long) flat).hashCode();
  }

  /**
   * Real constructor body, reached only through the call site cached at CELLS index 0.
   */
  private void $$robo$$android_hardware_camera2_Size$__constructor__(int width, int height) {
    mWidth = width;
    mHeight = height;
  }

  private final int $$robo$$android_hardware_camera2_Size$getWidth() {
    return mWidth;
  }

  private final int $$robo$$android_hardware_camera2_Size$getHeight() {
    return mHeight;
  }

  /**
   * Delegates to the implementation body; the linked constructor site uses the name
   * "__constructor__" but targets the implementation handle directly.
   */
  private void __constructor__(int width, int height) {
    $$robo$$android_hardware_camera2_Size$__constructor__(width, height);
  }

  /**
   * The init call must come before the linked constructor so __robo_data__ exists before the
   * fields are set.
   */
  public Size(int width, int height) {
    $$robo$init();
    linkConstructor(this, width, height);
  }

  /**
   * Getters, equals, toString and hashCode each pass this to a static link method that invokes the
   * cached call-site target.
   */
  public int getWidth() {
    return linkGetWidth(this);
  }

  public int getHeight() {
    return linkGetHeight(this);
  }

  @Override
  public boolean equals(Object obj) {
    // The site is typed (Size, Object) boolean, so obj reaches the implementation unchanged,
    // including null.
    return linkEquals(this, obj);
  }

  @Override
  public String toString() {
    return linkToString(this);
  }

  @Override
  public int hashCode() {
    return linkHashCode(this);
  }

  /**
   * Runs only the init step, so width and height stay zero.
   */
  public Size() {
    $$robo$init();
  }

  /**
   * The null check keeps a second call from replacing data already stored for this instance.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInitializing(this);
    }
  }

  public Object $$robo$getData() {
    return this.__robo_data__;
  }

  // One cell per lazily linked call site or method handle; the first stored result wins.
  private static final java.util.concurrent.atomic.AtomicReferenceArray<Size.Linkage> CELLS = new java.util.concurrent.atomic.AtomicReferenceArray<>(15);

  /**
   * Cached outcome of one linking step: either the linked value or the LinkageError that linking
   * failed with.
   */
  private static final class Linkage {
    final Object value;
    final java.lang.LinkageError hiddenError;
    Linkage(Object v, java.lang.LinkageError e) { value = v; hiddenError = e; }
    /**
     * A stored error is rethrown on every later use, so a failed link fails the same way each time
     * rather than being retried.
     */
    Object get() { if (hiddenError != null) throw hiddenError; return value; }
  }

  /**
   * Invokes a bootstrap handle with (lookup, name, type, extra...) and requires a CallSite whose
   * target type equals a[2], the requested MethodType. Errors pass through unchanged. Any other
   * throwable, including those raised by these checks, becomes a BootstrapMethodError, which is a
   * LinkageError the link methods cache.
   */
  private static Object callSite(java.lang.invoke.MethodHandle mh, Object... a) {
    try {
      Object cs = mh.invokeWithArguments(a);
      if (!(cs instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
      if (!((java.lang.invoke.CallSite) cs).getTarget().type().equals(a[2])) throw new java.lang.invoke.WrongMethodTypeException();
      return cs;
    }
    catch (java.lang.Error e) { throw e; }
    catch (java.lang.Throwable t) { throw new java.lang.BootstrapMethodError(t); }
  }

  private static Object constBoot(java.lang.invoke.MethodHandle mh, Object... a) {
    try {
      if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new java.lang.BootstrapMethodError();
      return java.lang.invoke.MethodHandles.identity((Class<?>) a[2]).invoke(mh.invokeWithArguments(a));
    }
    catch (java.lang.Error e) { throw e; }
    catch (java.lang.Throwable t) { throw new java.lang.BootstrapMethodError(t); }
  }

  /**
   * Maps a reflective lookup failure to a LinkageError: IllegalAccessException to
   * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
   * NoSuchFieldError, anything else to IncompatibleClassChangeError.
   */
  private static java.lang.LinkageError linkageOf(java.lang.ReflectiveOperationException e) {
    // A cause that is already a LinkageError is returned as is, without a new wrapper.
    if (e.getCause() instanceof java.lang.LinkageError) return (java.lang.LinkageError) e.getCause();
    java.lang.LinkageError l = new java.lang.IncompatibleClassChangeError(e.getMessage());
    if (e instanceof java.lang.IllegalAccessException) l = new java.lang.IllegalAccessError(e.getMessage());
    if (e instanceof java.lang.NoSuchMethodException) l = new java.lang.NoSuchMethodError(e.getMessage());
    if (e instanceof java.lang.NoSuchFieldException) l = new java.lang.NoSuchFieldError(e.getMessage());
    // The chain keeps the exception's own cause when it has one, otherwise the exception itself.
    l.initCause(e.getCause() == null ? e : e.getCause());
    return l;
  }

  // Rethrows any throwable without wrapping it.
  private static <T extends java.lang.Throwable> RuntimeException thrw(java.lang.Throwable t) throws T { throw (T) t; }

  /**
   * CELLS index 0 holds the constructor call site.
   */
  private static void linkConstructor(Size recv, int width, int height) {
    Linkage l = CELLS.get(0);
    // Only the thread whose compareAndSet succeeds stores its result, and every thread then reads
    // the cell back, so a losing thread uses the winner's linkage, success or failure. Only
    // LinkageError is cached; other errors propagate and the next call links again.
    if (l == null) { try { l = CELLS.compareAndSet(0, null, new Linkage(callSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null)) ? CELLS.get(0) : CELLS.get(0); } catch (java.lang.LinkageError e) { l = CELLS.compareAndSet(0, null, new Linkage(null, e)) ? CELLS.get(0) : CELLS.get(0); } }
    // invokeExact needs exactly the (Size, int, int) void type given by constructorType; thrw
    // rethrows whatever the target throws without wrapping it.
    try { ((java.lang.invoke.CallSite) l.get()).getTarget().invokeExact(recv, width, height); } catch (java.lang.Throwable t) { throw thrw(t); }
  }

  /**
   * Index 1 caches the handle to InvokeDynamicSupport.bootstrap, which every call site except the
   * init site uses.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage l = CELLS.get(1);
    // Reflective lookup failures are converted by linkageOf before caching, so callers see a
    // LinkageError.
    if (l == null) { try { l = CELLS.compareAndSet(1, null, new Linkage(MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null)) ? CELLS.get(1) : CELLS.get(1); } catch (java.lang.ReflectiveOperationException e) { l = CELLS.compareAndSet(1, null, new Linkage(null, linkageOf(e))) ? CELLS.get(1) : CELLS.get(1); } catch (java.lang.LinkageError e) { l = CELLS.compareAndSet(1, null, new Linkage(null, e)) ? CELLS.get(1) : CELLS.get(1); } }
    return (java.lang.invoke.MethodHandle) l.get();
  }

  /**
   * Bootstrap signature: lookup, site name, site type and implementation handle in, CallSite out.
   */
  private static java.lang.invoke.MethodType bootstrapType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class});
  }

  /**
   * The site type has the receiver as its first parameter; constructorImplType leaves it out
   * because findSpecial prepends the receiver.
   */
  private static java.lang.invoke.MethodType constructorType() {
    return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[]{Size.class, int.class, int.class});
  }

  /**
   * Index 2 caches a findSpecial handle on the private constructor body, which invokes it without
   * virtual dispatch.
   */
  private static java.lang.invoke.MethodHandle constructorHandle() {
    Linkage l = CELLS.get(2);
    if (l == null) { try { l = CELLS.compareAndSet(2, null, new Linkage(MethodHandles.lookup().findSpecial(Size.class, "$$robo$$android_hardware_camera2_Size$__constructor__", constructorImplType(), Size.class), null)) ? CELLS.get(2) : CELLS.get(2); } catch (java.lang.ReflectiveOperationException e) { l = CELLS.compareAndSet(2, null, new Linkage(null, linkageOf(e))) ? CELLS.get(2) : CELLS.get(2); } catch (java.lang.LinkageError e) { l = CELLS.compareAndSet(2, null, new Linkage(null, e)) ? CELLS.get(2) : CELLS.get(2); } }
    return (java.lang.invoke.MethodHandle) l.get();
  }

  private static java.lang.invoke.MethodType constructorImplType() {
    return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[]{int.class, int.class});
  }

  /**
   * Index 3 holds the getWidth site and index 4 its handle; getHeight uses 5 and 6, equals 7 and
   * 8, toString 9 and 10, hashCode 11 and 12, init 13 and 14.
   */
  private static int linkGetWidth(Size recv) {
    Linkage l = CELLS.get(3);
    if (l == null) { try { l = CELLS.compareAndSet(3, null, new Linkage(callSite(bootstrapHandle(), MethodHandles.lookup(), "getWidth", sizeToIntType(), getWidthHandle()), null)) ? CELLS.get(3) : CELLS.get(3); } catch (java.lang.LinkageError e) { l = CELLS.compareAndSet(3, null, new Linkage(null, e)) ? CELLS.get(3) : CELLS.get(3); } }
    // The int cast is needed so the return type at invokeExact matches the (Size) int site type
    // exactly.
    try { return (int) ((java.lang.invoke.CallSite) l.get()).getTarget().invokeExact(recv); } catch (java.lang.Throwable t) { throw thrw(t); }
  }

  /**
   * Shared by the getWidth, getHeight and hashCode sites, which are all (Size) int.
   */
  private static java.lang.invoke.MethodType sizeToIntType() {
    return java.lang.invoke.MethodType.methodType(int.class, new Class<?>[]{Size.class});
  }

  private static java.lang.invoke.MethodHandle getWidthHandle() {
    Linkage l = CELLS.get(4);
    if (l == null) { try { l = CELLS.compareAndSet(4, null, new Linkage(MethodHandles.lookup().findSpecial(Size.class, "$$robo$$android_hardware_camera2_Size$getWidth", intNoArgsType(), Size.class), null)) ? CELLS.get(4) : CELLS.get(4); } catch (java.lang.ReflectiveOperationException e) { l = CELLS.compareAndSet(4, null, new Linkage(null, linkageOf(e))) ? CELLS.get(4) : CELLS.get(4); } catch (java.lang.LinkageError e) { l = CELLS.compareAndSet(4, null, new Linkage(null, e)) ? CELLS.get(4) : CELLS.get(4); } }
    return (java.lang.invoke.MethodHandle) l.get();
  }

  /**
   * Implementation type for both getters and hashCode; findSpecial adds the Size receiver in
   * front.
   */
  private static java.lang.invoke.MethodType intNoArgsType() {
    return java.lang.invoke.MethodType.methodType(int.class, new Class<?>[]{});
  }

  /**
   * Same pattern as linkGetWidth, using indices 5 and 6.
   */
  private static int linkGetHeight(Size recv) {
    Linkage l = CELLS.get(5);
    if (l == null) { try { l = CELLS.compareAndSet(5, null, new Linkage(callSite(bootstrapHandle(), MethodHandles.lookup(), "getHeight", sizeToIntType(), getHeightHandle()), null)) ? CELLS.get(5) : CELLS.get(5); } catch (java.lang.LinkageError e) { l = CELLS.compareAndSet(5, null, new Linkage(null, e)) ? CELLS.get(5) : CELLS.get(5); } }
    try { return (int) ((java.lang.invoke.CallSite) l.get()).getTarget().invokeExact(recv); } catch (java.lang.Throwable t) { throw thrw(t); }
  }

  private static java.lang.invoke.MethodHandle getHeightHandle() {
    Linkage l = CELLS.get(6);
    if (l == null) { try { l = CELLS.compareAndSet(6, null, new Linkage(MethodHandles.lookup().findSpecial(Size.class, "$$robo$$android_hardware_camera2_Size$getHeight", intNoArgsType(), Size.class), null)) ? CELLS.get(6) : CELLS.get(6); } catch (java.lang.ReflectiveOperationException e) { l = CELLS.compareAndSet(6, null, new Linkage(null, linkageOf(e))) ? CELLS.get(6) : CELLS.get(6); } catch (java.lang.LinkageError e) { l = CELLS.compareAndSet(6, null, new Linkage(null, e)) ? CELLS.get(6) : CELLS.get(6); } }
    return (java.lang.invoke.MethodHandle) l.get();
  }

  /**
   * Passes both the receiver and the compared object to the equals site at index 7.
   */
  private static boolean linkEquals(Size recv, Object obj) {
    Linkage l = CELLS.get(7);
    if (l == null) { try { l = CELLS.compareAndSet(7, null, new Linkage(callSite(bootstrapHandle(), MethodHandles.lookup(), "equals", equalsSiteType(), equalsHandle()), null)) ? CELLS.get(7) : CELLS.get(7); } catch (java.lang.LinkageError e) { l = CELLS.compareAndSet(7, null, new Linkage(null, e)) ? CELLS.get(7) : CELLS.get(7); } }
    try { return (boolean) ((java.lang.invoke.CallSite) l.get()).getTarget().invokeExact(recv, obj); } catch (java.lang.Throwable t) { throw thrw(t); }
  }

  /**
   * Site type for equals, with the receiver explicit; equalsImplType is the same without it.
   */
  private static java.lang.invoke.MethodType equalsSiteType() {
    return java.lang.invoke.MethodType.methodType(boolean.class, new Class<?>[]{Size.class, Object.class});
  }

  private static java.lang.invoke.MethodHandle equalsHandle() {
    Linkage l = CELLS.get(8);
    if (l == null) { try { l = CELLS.compareAndSet(8, null, new Linkage(MethodHandles.lookup().findSpecial(Size.class, "$$robo$$android_hardware_camera2_Size$equals", equalsImplType(), Size.class), null)) ? CELLS.get(8) : CELLS.get(8); } catch (java.lang.ReflectiveOperationException e) { l = CELLS.compareAndSet(8, null, new Linkage(null, linkageOf(e))) ? CELLS.get(8) : CELLS.get(8); } catch (java.lang.LinkageError e) { l = CELLS.compareAndSet(8, null, new Linkage(null, e)) ? CELLS.get(8) : CELLS.get(8); } }
    return (java.lang.invoke.MethodHandle) l.get();
  }

  private static java.lang.invoke.MethodType equalsImplType() {
    return java.lang.invoke.MethodType.methodType(boolean.class, new Class<?>[]{Object.class});
  }

  /**
   * Uses index 9, and the result is cast to String for invokeExact to match stringSiteType.
   */
  private static String linkToString(Size recv) {
    Linkage l = CELLS.get(9);
    if (l == null) { try { l = CELLS.compareAndSet(9, null, new Linkage(callSite(bootstrapHandle(), MethodHandles.lookup(), "toString", stringSiteType(), toStringHandle()), null)) ? CELLS.get(9) : CELLS.get(9); } catch (java.lang.LinkageError e) { l = CELLS.compareAndSet(9, null, new Linkage(null, e)) ? CELLS.get(9) : CELLS.get(9); } }
    try { return (String) ((java.lang.invoke.CallSite) l.get()).getTarget().invokeExact(recv); } catch (java.lang.Throwable t) { throw thrw(t); }
  }

  /**
   * Site type for toString, with the receiver as its only parameter.
   */
  private static java.lang.invoke.MethodType stringSiteType() {
    return java.lang.invoke.MethodType.methodType(String.class, new Class<?>[]{Size.class});
  }

  private static java.lang.invoke.MethodHandle toStringHandle() {
    Linkage l = CELLS.get(10);
    if (l == null) { try { l = CELLS.compareAndSet(10, null, new Linkage(MethodHandles.lookup().findSpecial(Size.class, "$$robo$$android_hardware_camera2_Size$toString", stringNoArgsType(), Size.class), null)) ? CELLS.get(10) : CELLS.get(10); } catch (java.lang.ReflectiveOperationException e) { l = CELLS.compareAndSet(10, null, new Linkage(null, linkageOf(e))) ? CELLS.get(10) : CELLS.get(10); } catch (java.lang.LinkageError e) { l = CELLS.compareAndSet(10, null, new Linkage(null, e)) ? CELLS.get(10) : CELLS.get(10); } }
    return (java.lang.invoke.MethodHandle) l.get();
  }

  private static java.lang.invoke.MethodType stringNoArgsType() {
    return java.lang.invoke.MethodType.methodType(String.class, new Class<?>[]{});
  }

  /**
   * Reuses sizeToIntType, since hashCode has the same (Size) int shape as the getters.
   */
  private static int linkHashCode(Size recv) {
    Linkage l = CELLS.get(11);
    if (l == null) { try { l = CELLS.compareAndSet(11, null, new Linkage(callSite(bootstrapHandle(), MethodHandles.lookup(), "hashCode", sizeToIntType(), hashCodeHandle()), null)) ? CELLS.get(11) : CELLS.get(11); } catch (java.lang.LinkageError e) { l = CELLS.compareAndSet(11, null, new Linkage(null, e)) ? CELLS.get(11) : CELLS.get(11); } }
    try { return (int) ((java.lang.invoke.CallSite) l.get()).getTarget().invokeExact(recv); } catch (java.lang.Throwable t) { throw thrw(t); }
  }

  private static java.lang.invoke.MethodHandle hashCodeHandle() {
    Linkage l = CELLS.get(12);
    if (l == null) { try { l = CELLS.compareAndSet(12, null, new Linkage(MethodHandles.lookup().findSpecial(Size.class, "$$robo$$android_hardware_camera2_Size$hashCode", intNoArgsType(), Size.class), null)) ? CELLS.get(12) : CELLS.get(12); } catch (java.lang.ReflectiveOperationException e) { l = CELLS.compareAndSet(12, null, new Linkage(null, linkageOf(e))) ? CELLS.get(12) : CELLS.get(12); } catch (java.lang.LinkageError e) { l = CELLS.compareAndSet(12, null, new Linkage(null, e)) ? CELLS.get(12) : CELLS.get(12); } }
    return (java.lang.invoke.MethodHandle) l.get();
  }

  /**
   * Unlike the other sites, init bootstraps through bootstrapInit with no implementation handle,
   * so callSite gets three arguments and checks the target type against initSiteType.
   */
  private static Object linkInitializing(Size recv) {
    Linkage l = CELLS.get(13);
    if (l == null) { try { l = CELLS.compareAndSet(13, null, new Linkage(callSite(initHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null)) ? CELLS.get(13) : CELLS.get(13); } catch (java.lang.LinkageError e) { l = CELLS.compareAndSet(13, null, new Linkage(null, e)) ? CELLS.get(13) : CELLS.get(13); } }
    try { return (Object) ((java.lang.invoke.CallSite) l.get()).getTarget().invokeExact(recv); } catch (java.lang.Throwable t) { throw thrw(t); }
  }

  /**
   * Index 14 caches the handle to InvokeDynamicSupport.bootstrapInit.
   */
  private static java.lang.invoke.MethodHandle initHandle() {
    Linkage l = CELLS.get(14);
    if (l == null) { try { l = CELLS.compareAndSet(14, null, new Linkage(MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null)) ? CELLS.get(14) : CELLS.get(14); } catch (java.lang.ReflectiveOperationException e) { l = CELLS.compareAndSet(14, null, new Linkage(null, linkageOf(e))) ? CELLS.get(14) : CELLS.get(14); } catch (java.lang.LinkageError e) { l = CELLS.compareAndSet(14, null, new Linkage(null, e)) ? CELLS.get(14) : CELLS.get(14); } }
    return (java.lang.invoke.MethodHandle) l.get();
  }

  /**
   * Three-parameter bootstrap signature, with no trailing implementation handle.
   */
  private static java.lang.invoke.MethodType initBootstrapType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class});
  }

  /**
   * The init site takes the instance and returns the object stored in __robo_data__.
   */
  private static java.lang.invoke.MethodType initSiteType() {
    return java.lang.invoke.MethodType.methodType(Object.class, new Class<?>[]{Size.class});
  }
}
