/*
 * Packages a deferred call that sets whether an AbsListView's fast scroller is always visible, and
 * routes construction, run() and per-instance initialization through Robolectric's invokedynamic
 * bootstrap. Construction needs $$robo$init first, so the instance data is in place before the
 * "__constructor__" site stores outer and alwaysShow. run() dispatches through a "run" site whose
 * bootstrap receives the private method that reflectively calls
 * setFastScrollerAlwaysVisibleUiThread. The nested Linkage$ holds each resolved handle, call site
 * or linkage error in one of seven static cells, which every instance reuses.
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

public class AbsListViewClosure2 implements Runnable, ShadowedObject {

  /**
   * Filled by $$robo$init from the init call site and returned unchanged by $$robo$getData.
   */
  public Object __robo_data__;
  AbsListView outer;
  /**
   * Stays false, and outer stays null, when the no-argument constructor is used, because only the
   * linked constructor body assigns them.
   */
  boolean alwaysShow;

  /**
   * Looked up by this exact name and by the type (AbsListView, boolean)void in constructorHandle;
   * changing either breaks linkage.
   */
  private void $$robo$$android_widget_AbsListView_2$__constructor__(AbsListView outer, boolean alwaysShow) {
    this.outer = outer;
    this.alwaysShow = alwaysShow;
  }


  /**
   * The boolean.class ClassParameter selects the overload taking a primitive boolean; alwaysShow
   * is autoboxed only to pass through the varargs.
   */
  private final void $$robo$$android_widget_AbsListView_2$run() {
    org.robolectric.util.ReflectionHelpers.callInstanceMethod(outer, "setFastScrollerAlwaysVisibleUiThread", org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, alwaysShow));
  }

  private void __constructor__(AbsListView outer, boolean alwaysShow) {
    $$robo$$android_widget_AbsListView_2$__constructor__(outer, alwaysShow);
  }

  /**
   * The init data is obtained before linkConstructor dispatches to the field-setting body.
   */
  public AbsListViewClosure2(AbsListView outer, boolean alwaysShow) {
    $$robo$init();
    linkConstructor(this, outer, alwaysShow);
  }

  @Override
  public void run() {
    linkRun(this);
  }

  public AbsListViewClosure2() {
    $$robo$init();
  }

  /**
   * The null check keeps the first init result, so repeated calls neither relink nor overwrite it.
   */
  protected void $$robo$init() {
    if(__robo_data__ == null){
      __robo_data__ = linkInit(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

    
  /**
   * Reads cell 0 and, if it is empty, bootstraps a site from the lookup, the name, constructorType
   * and constructorHandle. A failed link is cached as an error and rethrown by get on every
   * construction.
   */
  private static void linkConstructor(AbsListViewClosure2 self, AbsListView outer, boolean alwaysShow) {
    Linkage$ link=Linkage$.cells.get(0);
    if(link==null){
      try{
        link=Linkage$.keep(0,Linkage$.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorType(),constructorHandle()),null);
      }catch(LinkageError err){
        link=Linkage$.keep(0,null,err);
      }
    }
    try{
      ((CallSite)link.get()).getTarget().invokeExact(self,outer,alwaysShow);
    }catch(Throwable err){
      // Rethrows whatever the target threw as it is, without wrapping, through pass's unchecked
      // generic cast.
      throw Linkage$.pass(err);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap once into cell 1; a missing or inaccessible method
   * becomes the matching LinkageError via failure.
   */
  static private MethodHandle bootstrapHandle() {
    Linkage$ link=Linkage$.cells.get(1);
    if(link==null){
      try{
        link=Linkage$.keep(1,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType()),null);
      }catch(ReflectiveOperationException ex){
        link=Linkage$.keep(1,null,Linkage$.failure(ex));
      }catch(LinkageError err){
        link=Linkage$.keep(1,null,err);
      }
    }
    return(MethodHandle)link.get();
  }

  /**
   * The bootstrap signature: Lookup, name, site type and the target handle, returning a CallSite.
   */
  private static MethodType bootstrapType() {
    Class<?>[]arr=new Class<?>[4];
    arr[0]=MethodHandles.Lookup.class;
    arr[1]=String.class;
    arr[2]=MethodType.class;
    arr[3]=MethodHandle.class;
    return MethodType.methodType(CallSite.class,arr);
  }

  private static MethodType constructorType() {
    Class<?>[]arr=new Class<?>[3];
    arr[0]=AbsListViewClosure2.class;
    arr[1]=AbsListView.class;
    arr[2]=boolean.class;
    return MethodType.methodType(void.class,arr);
  }

  /**
   * The handle from findSpecial has the receiver added in front. So (AbsListView, boolean)void
   * becomes (AbsListViewClosure2, AbsListView, boolean)void, which equals constructorType and
   * passes site's type check.
   */
  private static MethodHandle constructorHandle() {
    Linkage$ link=Linkage$.cells.get(2);
    if(link==null){
      try{
        link=Linkage$.keep(2,MethodHandles.lookup().findSpecial(AbsListViewClosure2.class,"$$robo$$android_widget_AbsListView_2$__constructor__",constructorTargetType(),AbsListViewClosure2.class),null);
      }catch(ReflectiveOperationException ex){
        link=Linkage$.keep(2,null,Linkage$.failure(ex));
      }catch(LinkageError err){
        link=Linkage$.keep(2,null,err);
      }
    }
    return(MethodHandle)link.get();
  }

  private static MethodType constructorTargetType() {
    Class<?>[]arr=new Class<?>[2];
    arr[0]=AbsListView.class;
    arr[1]=boolean.class;
    return MethodType.methodType(void.class,arr);
  }
    
  /**
   * Cell 3 caches the run site and cell 4 its handle. invokeExact with the single
   * AbsListViewClosure2 argument matches runType exactly.
   */
  private static void linkRun(AbsListViewClosure2 self) {
    Linkage$ link=Linkage$.cells.get(3);
    if(link==null){
      try{
        link=Linkage$.keep(3,Linkage$.site(bootstrapHandle(),MethodHandles.lookup(),"run",runType(),runHandle()),null);
      }catch(LinkageError err){
        link=Linkage$.keep(3,null,err);
      }
    }
    try{
      ((CallSite)link.get()).getTarget().invokeExact(self);
    }catch(Throwable err){
      throw Linkage$.pass(err);
    }
  }
  
  private static MethodType runType() {
    Class<?>[]arr=new Class<?>[1];
    arr[0]=AbsListViewClosure2.class;
    return MethodType.methodType(void.class,arr);
  }

  /**
   * runTargetType has no parameters, so with the receiver added the handle type is
   * (AbsListViewClosure2)void, matching runType.
   */
  private static MethodHandle runHandle() {
    Linkage$ link=Linkage$.cells.get(4);
    if(link==null){
      try{
        link=Linkage$.keep(4,MethodHandles.lookup().findSpecial(AbsListViewClosure2.class,"$$robo$$android_widget_AbsListView_2$run",runTargetType(),AbsListViewClosure2.class),null);
      }catch(ReflectiveOperationException ex){
        link=Linkage$.keep(4,null,Linkage$.failure(ex));
      }catch(LinkageError err){
        link=Linkage$.keep(4,null,err);
      }
    }
    return(MethodHandle)link.get();
  }

  private static MethodType runTargetType() {
    Class<?>[]arr=new Class<?>[0];
    return MethodType.methodType(void.class,arr);
  }
    
  /**
   * Bootstraps through bootstrapInit in cell 5, without a target handle. The (Object) cast keeps
   * the invokeExact return type equal to initType's Object.
   */
  private static Object linkInit(AbsListViewClosure2 self) {
    Linkage$ link=Linkage$.cells.get(5);
    if(link==null){
      try{
        link=Linkage$.keep(5,Linkage$.site(initBootstrapHandle(),MethodHandles.lookup(),"initializing",initType()),null);
      }catch(LinkageError err){
        link=Linkage$.keep(5,null,err);
      }
    }
    try{
      return(Object)((CallSite)link.get()).getTarget().invokeExact(self);
    }catch(Throwable err){
      throw Linkage$.pass(err);
    }
  }

  /**
   * Cell 6 holds InvokeDynamicSupport.bootstrapInit, which takes only lookup, name and type.
   */
  static private MethodHandle initBootstrapHandle() {
    Linkage$ link=Linkage$.cells.get(6);
    if(link==null){
      try{
        link=Linkage$.keep(6,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",initBootstrapType()),null);
      }catch(ReflectiveOperationException ex){
        link=Linkage$.keep(6,null,Linkage$.failure(ex));
      }catch(LinkageError err){
        link=Linkage$.keep(6,null,err);
      }
    }
    return(MethodHandle)link.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[]arr=new Class<?>[3];
    arr[0]=MethodHandles.Lookup.class;
    arr[1]=String.class;
    arr[2]=MethodType.class;
    return MethodType.methodType(CallSite.class,arr);
  }
    
  private static MethodType initType() {
    Class<?>[]arr=new Class<?>[1];
    arr[0]=AbsListViewClosure2.class;
    return MethodType.methodType(Object.class,arr);
  }

  // Caches each linked call site or handle, or the error from linking it, once per cell.
  private static final class Linkage$ {
        
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;
        
    Linkage$(Object value,LinkageError error){
      this.value=value;
      this.error=error;
    }
        
    /**
     * Only the first compareAndSet on a cell succeeds. Later or racing callers get the stored
     * entry back, even if they computed a different one.
     */
    static Linkage$ keep(int c,Object value,LinkageError error){
      cells.compareAndSet(c,null,new Linkage$(value,error));
      return cells.get(c);
    }   
        
    /**
     * An entry holds either a value or an error; the error wins and is thrown again on each read.
     */
    Object get(){
      if(error!=null) throw error;
      else return value;
    }

    /**
     * Checks that the bootstrap result is a CallSite whose target type equals args[2], the
     * requested MethodType. Errors pass through; other throwables become BootstrapMethodError.
     */
    static Object site(MethodHandle bsm,Object... args){
      try{
        Object obj=bsm.invokeWithArguments(args);
        if(!(obj instanceof CallSite)) throw new ClassCastException();
        if(!((CallSite)obj).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
           return obj;
        }catch(Error ex){
            throw ex;
        }catch(Throwable ex){
            throw new BootstrapMethodError(ex);
        }
    }
        
    /**
     * Needs a bootstrap with at least two parameters and a leading Lookup, then casts its result
     * through identity for the class given in args[2].
     */
    static Object constant(MethodHandle bsm,Object... args){
      try{
        if(bsm.type().parameterCount()<2||bsm.type().parameterType(0)!=MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>)args[2]).invoke(bsm.invokeWithArguments(args));
      }catch(Error ex){
        throw ex;
      }catch(Throwable ex){
        throw new BootstrapMethodError(ex);
      }
    }
        
    static <T extends Throwable> RuntimeException pass(Throwable ex) throws T{throw (T)ex;}

    /**
     * Converts a reflective failure into a LinkageError. An IllegalAccessException without a
     * cause, for example, becomes an IllegalAccessError that keeps its message and has the
     * exception as cause. A cause that is already a LinkageError is returned directly.
     */
    static LinkageError failure(ReflectiveOperationException ex){
      if(ex.getCause() instanceof LinkageError) return(LinkageError)ex.getCause();
      LinkageError ret=new IncompatibleClassChangeError(ex.getMessage());
      if(ex instanceof IllegalAccessException) ret=new IllegalAccessError(ex.getMessage());
      if(ex instanceof NoSuchMethodException) ret=new NoSuchMethodError(ex.getMessage());
      if(ex instanceof NoSuchFieldException) ret=new NoSuchFieldError(ex.getMessage());
      ret.initCause((ex.getCause()==null)?ex:ex.getCause());
      return ret;
    }
    }

}
