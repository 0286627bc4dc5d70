/*
 * Listens for captioning changes on behalf of a WebVttRenderingWidget and reapplies the widget's
 * caption style through reflection. A font-scale change recomputes the font size from the widget's
 * height and keeps the current style, while a user-style change keeps the current font size. Each
 * public callback and the one-argument constructor forward to a static helper that links a call
 * site once through InvokeDynamicSupport and then invokes it, with a handle to the matching
 * private $$robo$$ method as the target. Linked sites, handles and linking errors are cached in
 * the nested Linkage table, which all instances share.
 */
package android.media;

import android.view.accessibility.CaptioningManager;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class WebVttRenderingWidget$1 extends android.view.accessibility.CaptioningManager.CaptioningChangeListener implements ShadowedObject {
  /**
   * The widget whose fields are read and whose setCaptionStyle is called. It is assigned only in
   * the private constructor body.
   */
  android.media.WebVttRenderingWidget owner;

  private void $$robo$$android_media_WebVttRenderingWidget_1$__constructor__(
      android.media.WebVttRenderingWidget widget) {
    owner = widget;
  }

  /**
   * Example: a fontScale of 1.0 on a widget 600 high gives 1.0 * 600 * 0.0533 = 31.98.
   */
  private final void $$robo$$android_media_WebVttRenderingWidget_1$onFontScaleChanged(
      float fontScale) {
    // font size follows the widget height
    final float fontSize = fontScale * owner.getHeight() * 0.0533F;
    // Passes the widget's current mCaptionStyle back together with the new size, so only the size
    // changes. ClassParameter.from with float.class sets the (CaptionStyle, float) parameter types
    // used for the reflective lookup.
    ReflectionHelpers.callInstanceMethod(owner, "setCaptionStyle", ClassParameter.from(CaptioningManager.CaptionStyle.class, ReflectionHelpers.getField(owner, "mCaptionStyle")), ClassParameter.from(float.class, fontSize));
  }

  private final void $$robo$$android_media_WebVttRenderingWidget_1$onUserStyleChanged(
      CaptioningManager.CaptionStyle userStyle) {
    // Mirrors the font-scale path: the new style is applied with the unchanged mFontSize read from
    // the widget.
    ReflectionHelpers.callInstanceMethod(owner, "setCaptionStyle", ClassParameter.from(CaptioningManager.CaptionStyle.class, userStyle), ClassParameter.from(float.class, ReflectionHelpers.getField(owner, "mFontSize")));
  }

  private void __constructor__(android.media.WebVttRenderingWidget widget) {
    $$robo$$android_media_WebVttRenderingWidget_1$__constructor__(widget);
  }

  public WebVttRenderingWidget$1(android.media.WebVttRenderingWidget 
      widget) {
    // Init runs first, and then slot 0 dispatches to the private body that stores widget in owner.
    $$robo$init();
    callConstructor(this, widget);
  }

  @Override()
  public void onFontScaleChanged(float fontScale) {
    callOnFontScaleChanged(this, fontScale);
  }

  @Override()
  public void onUserStyleChanged(CaptioningManager.CaptionStyle userStyle) {
    callOnUserStyleChanged(this, userStyle);
  }

  /**
   * Runs only the init step. No constructor site is dispatched, so owner stays null on this path.
   */
  public WebVttRenderingWidget$1() {
    $$robo$init();
  }

  /**
   * Calls callInit only while __robo_data__ is null, so the first value is kept.
   */
  protected void $$robo$init() {
    if(null == __robo_data__) {
      __robo_data__ = callInit(this);
    }
  }

  @Override()
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Links slot 0 once. Later calls reuse the cached site or rethrow the cached LinkageError.
   * invokeExact needs the exact type (WebVttRenderingWidget$1, WebVttRenderingWidget)void.
   */
  private static void callConstructor(
      WebVttRenderingWidget$1 obj, 
      android.media.WebVttRenderingWidget widget) { Linkage call = 
      Linkage.cells.get(0);
    if(call == null) { try { 
      call = Linkage.keep(0, Linkage.site(bootstrapHandle(), 
          MethodHandles.lookup(), "__constructor__", constructorType(), 
          constructorHandle()), null);
    }
    catch(LinkageError thrown) { call = Linkage.keep(0, null, thrown);
  } }{ try { ((CallSite) call.get()).getTarget().invokeExact(obj, widget); }
      catch(Throwable thrown) { throw Linkage.<RuntimeException>pass(
          thrown); } }
  }

  /**
   * Slot 1 caches the InvokeDynamicSupport.bootstrap handle. A reflective failure is converted by
   * Linkage.failure before it is stored.
   */
  private static MethodHandle bootstrapHandle() { Linkage call = 
      Linkage.cells.get(1);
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

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] { 
          MethodHandles.Lookup.class, String.class, MethodType.class, 
          MethodHandle.class });
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class<?>[] { 
          WebVttRenderingWidget$1.class, 
          android.media.WebVttRenderingWidget.class });
  }

  /**
   * Slot 2. findSpecial adds the receiver to widgetType, turning (WebVttRenderingWidget)void into
   * constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage call = Linkage.cells.get(2);
    if(call == null) { try { call = Linkage.keep(2, MethodHandles.lookup()
          .findSpecial(WebVttRenderingWidget$1.class, 
          "$$robo$$android_media_WebVttRenderingWidget_1$__constructor__", 
          widgetType(), WebVttRenderingWidget$1.class), null);
    }
    catch(ReflectiveOperationException thrown) { call = 
        Linkage.keep(2, null, Linkage.failure(thrown));
    }
    catch(LinkageError thrown) { call = Linkage.keep(2, null, thrown);
  } }{  return (MethodHandle)call.get(); }
  }

  private static MethodType widgetType() {
    return MethodType.methodType(void.class, new Class<?>[] { 
          android.media.WebVttRenderingWidget.class });
  }

  /**
   * Slot 3. The float argument is passed unboxed, which matches fontScaleCallType exactly as
   * invokeExact requires.
   */
  private static void callOnFontScaleChanged(
      WebVttRenderingWidget$1 obj, float fontScale) { Linkage call = 
      Linkage.cells.get(3);
    if(call == null) { try { 
      call = Linkage.keep(3, Linkage.site(bootstrapHandle(), 
          MethodHandles.lookup(), "onFontScaleChanged", fontScaleCallType(), 
          fontScaleHandle()), null);
    }
    catch(LinkageError thrown) { call = Linkage.keep(3, null, thrown);
  } }{ try { ((CallSite) call.get()).getTarget().invokeExact(obj, fontScale); }
      catch(Throwable thrown) { throw Linkage.<RuntimeException>pass(
          thrown); } }
  }

  private static MethodType fontScaleCallType() {
    return MethodType.methodType(void.class, new Class<?>[] { 
          WebVttRenderingWidget$1.class,float.class });
  }

  /**
   * Slot 4. floatType (float)void plus the receiver gives (WebVttRenderingWidget$1, float)void,
   * which Linkage.site compares with fontScaleCallType.
   */
  private static MethodHandle fontScaleHandle() { 
    Linkage call = Linkage.cells.get(4);
    if(call == null) { try { call = Linkage.keep(4, MethodHandles.lookup()
          .findSpecial(WebVttRenderingWidget$1.class, 
          "$$robo$$android_media_WebVttRenderingWidget_1$onFontScaleChanged", 
          floatType(), WebVttRenderingWidget$1.class), null);
    }
    catch(ReflectiveOperationException thrown) { call = 
        Linkage.keep(4, null, Linkage.failure(thrown));
    }
    catch(LinkageError thrown) { call = Linkage.keep(4, null, thrown);
  } }{  return (MethodHandle)call.get(); }
  }

  private static MethodType floatType() { 
    return MethodType.methodType(void.class, new Class<?>[] { 
          float.class });
  }

  /**
   * Slot 5 links the onUserStyleChanged site, and its type must equal userStyleCallType.
   */
  private static void callOnUserStyleChanged(
      WebVttRenderingWidget$1 obj, CaptioningManager.CaptionStyle userStyle) { Linkage call = 
      Linkage.cells.get(5);
    if(call == null) { try { 
      call = Linkage.keep(5, Linkage.site(bootstrapHandle(), 
          MethodHandles.lookup(), "onUserStyleChanged", userStyleCallType(), 
          userStyleHandle()), null);
    }
    catch(LinkageError thrown) { call = Linkage.keep(5, null, thrown);
  } }{ try { ((CallSite) call.get()).getTarget().invokeExact(obj, userStyle); }
      catch(Throwable thrown) { throw Linkage.<RuntimeException>pass(
          thrown); } }
  }

  private static MethodType userStyleCallType() {
    return MethodType.methodType(void.class, new Class<?>[] { 
          WebVttRenderingWidget$1.class,CaptioningManager.CaptionStyle.class });
  }

  /**
   * Slot 6 binds the private user-style method, with captionStyleType widened by the receiver.
   */
  private static MethodHandle userStyleHandle() {
    Linkage call = Linkage.cells.get(6);
    if(call == null) { try { call = Linkage.keep(6, MethodHandles.lookup()
          .findSpecial(WebVttRenderingWidget$1.class, 
          "$$robo$$android_media_WebVttRenderingWidget_1$onUserStyleChanged", 
          captionStyleType(), WebVttRenderingWidget$1.class), null);
    }
    catch(ReflectiveOperationException thrown) { call = 
        Linkage.keep(6, null, Linkage.failure(thrown));
    }
    catch(LinkageError thrown) { call = Linkage.keep(6, null, thrown);
  } }{  return (MethodHandle)call.get(); }
  }

  private static MethodType captionStyleType() {
    return MethodType.methodType(void.class, new Class<?>[] { 
          CaptioningManager.CaptionStyle.class });
  }

  /**
   * Slot 7 links the "initializing" site through bootstrapInit, without a target handle. The
   * Object it returns becomes __robo_data__.
   */
  private static Object callInit(
      WebVttRenderingWidget$1 obj) { Linkage call = 
      Linkage.cells.get(7);
    if(call == null) { try { call = Linkage.keep(7, Linkage.site(
          initBootstrapHandle(), MethodHandles.lookup(), "initializing", 
          initType()), null);
    }
    catch(LinkageError thrown) { call = Linkage.keep(7, null, thrown);
  } }{ try { return ((Object) ((CallSite) call.get()).getTarget().invokeExact(obj)); }
      catch(Throwable thrown) { throw Linkage.<RuntimeException>pass(
          thrown); } }
  }

  /**
   * Slot 8 caches the bootstrapInit handle, whose three-parameter type comes from
   * initBootstrapType.
   */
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
          WebVttRenderingWidget$1.class });
  }

  /**
   * Per-instance data set by $$robo$init and returned by $$robo$getData.
   */
  public Object __robo_data__;

  // Lazily resolved call sites and handles, cached once per slot
  private static final class Linkage {
    /**
     * Holds nine slots, 0 through 8, each used by exactly one helper above.
     */
    final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage> 
        cells = 
        new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(9);

    final Object value;

    final java.lang.LinkageError error;

    Linkage(Object linked, java.lang.LinkageError thrown) { value = linked;
        error = thrown; }

    /**
     * Only the first Linkage written to a slot is kept, and any racing thread gets that same
     * stored entry back.
     */
    static Linkage keep(int key, Object linked, java.lang.LinkageError thrown){
      cells.compareAndSet(key, null, new Linkage(linked, thrown));
      return cells.get(key);
    }

    /**
     * Rethrows the cached LinkageError every time instead of linking again.
     */
    Object get() { if(error != null) throw error; else return value; }

    /**
     * Confirms that the bootstrap returned a CallSite whose target type equals args[2], the
     * expected call type. Any non-Error throwable becomes a BootstrapMethodError.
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
     * Unwraps a LinkageError cause directly, and otherwise picks an error type by exception kind.
     * For example, NoSuchFieldException becomes NoSuchFieldError, with the original exception or
     * its cause attached.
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
     * Throws the given throwable unchanged, relying on the unchecked cast to T. This lets the
     * helpers rethrow checked throwables from invokeExact without declaring them.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
        throws T { throw (T) thrown; }
  }
}
