/*
 * Wraps a deferred call that sets whether an AbsListView's fast scroller is enabled, and sends
 * every entry point through Robolectric's invokedynamic bootstrap. Each constructor first calls
 * $$robo$init, which gets the per-instance data from the "initializing" call site. The
 * two-argument constructor then links a "__constructor__" call site, whose bootstrap is handed the
 * private method that stores outer and enabled. run() links a "run" call site the same way; its
 * handle reflectively calls setFastScrollerEnabledUiThread on outer. Linked sites, handles and
 * linkage errors live in seven static cells shared by all instances.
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

public class AbsListViewClosure implements Runnable, ShadowedObject {

  /**
   * Holds whatever the init call site returned; $$robo$getData exposes it, and $$robo$init never
   * replaces it once it is non-null.
   */
  public Object __robo_data__;
  /**
   * Set only through the linked constructor body; a closure built with the no-argument constructor
   * keeps null outer and false enabled when run() reads them.
   */
  AbsListView outer;
  boolean enabled;

  /**
   * The constructorHandle lookup uses this exact name and the type (AbsListView, boolean)void, so
   * renaming or retyping it makes linkage fail.
   */
  private void $$robo$$android_widget_AbsListView_1$__constructor__(AbsListView outer, boolean enabled) {
    this.outer = outer;
    this.enabled = enabled;
  }

  /**
   * ClassParameter typed boolean.class makes the reflective lookup match a primitive boolean
   * parameter rather than Boolean.
   */
  private final void $$robo$$android_widget_AbsListView_1$run() {
    org.robolectric.util.ReflectionHelpers.callInstanceMethod(outer, "setFastScrollerEnabledUiThread", org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, enabled));
  }

  private void __constructor__(AbsListView outer, boolean enabled) {
    $$robo$$android_widget_AbsListView_1$__constructor__(outer, enabled);
  }

  /**
   * $$robo$init runs before linkConstructor, so the instance data exists before the field-setting
   * body is dispatched.
   */
  public AbsListViewClosure(AbsListView outer, boolean enabled) {
    $$robo$init();
    linkConstructor(this, outer, enabled);
  }

  @Override
  public void run() {
    linkRun(this);
  }

  public AbsListViewClosure() {
    $$robo$init();
  }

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
   * Cell 0 holds the constructor call site. A LinkageError from bootstrapping is cached, so later
   * constructions rethrow that same error. invokeExact needs the static argument types
   * (AbsListViewClosure, AbsListView, boolean) to equal the site's type exactly.
   */
  private static void linkConstructor(AbsListViewClosure self, AbsListView outer, boolean enabled) {
    Linkage$ link=Linkage$.cells.get(0);
    if(link==null){
      try{
        link=Linkage$.keep(0,Linkage$.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorType(),constructorHandle()),null);
      }catch(LinkageError err){
        link=Linkage$.keep(0,null,err);
      }
    }
    try{
      ((CallSite)link.get()).getTarget().invokeExact(self,outer,enabled);
    }catch(Throwable err){
      // pass rethrows err unchanged, checked exceptions included, without wrapping; the throw
      // keyword only lets the method end for Java's flow rules.
      throw Linkage$.pass(err);
    }
  }

  /**
   * Cell 1 holds InvokeDynamicSupport.bootstrap, typed (Lookup, String, MethodType,
   * MethodHandle)CallSite. A reflective failure is converted by failure and cached like any other
   * linkage error.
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

  private static MethodType bootstrapType() {
    Class<?>[]arr=new Class<?>[4];
    arr[0]=MethodHandles.Lookup.class;
    arr[1]=String.class;
    arr[2]=MethodType.class;
    arr[3]=MethodHandle.class;
    return MethodType.methodType(CallSite.class,arr);
  }

  /**
   * Call-site type: the receiver comes first, then the constructor's two arguments.
   */
  private static MethodType constructorType() {
    Class<?>[]arr=new Class<?>[3];
    arr[0]=AbsListViewClosure.class;
    arr[1]=AbsListView.class;
    arr[2]=boolean.class;
    return MethodType.methodType(void.class,arr);
  }

  /**
   * findSpecial with this class as caller gives a non-virtual handle to the private body and
   * prepends the receiver. So (AbsListView, boolean)void becomes (AbsListViewClosure, AbsListView,
   * boolean)void, which matches constructorType as site checks.
   */
  private static MethodHandle constructorHandle() {
    Linkage$ link=Linkage$.cells.get(2);
    if(link==null){
      try{
        link=Linkage$.keep(2,MethodHandles.lookup().findSpecial(AbsListViewClosure.class,"$$robo$$android_widget_AbsListView_1$__constructor__",constructorTargetType(),AbsListViewClosure.class),null);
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
   * Same pattern as linkConstructor, using cell 3 for the site and cell 4 for the handle; the site
   * type is (AbsListViewClosure)void.
   */
  private static void linkRun(AbsListViewClosure self) {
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
    arr[0]=AbsListViewClosure.class;
    return MethodType.methodType(void.class,arr);
  }

  private static MethodHandle runHandle() {
    Linkage$ link=Linkage$.cells.get(4);
    if(link==null){
      try{
        link=Linkage$.keep(4,MethodHandles.lookup().findSpecial(AbsListViewClosure.class,"$$robo$$android_widget_AbsListView_1$run",runTargetType(),AbsListViewClosure.class),null);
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
   * Cell 5 is bootstrapped through bootstrapInit with only lookup, name and type, with no target
   * handle. The (Object) cast makes the invokeExact return type match initType's Object.
   */
  private static Object linkInit(AbsListViewClosure self) {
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
    arr[0]=AbsListViewClosure.class;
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
     * compareAndSet stores only the first entry written to a cell. A thread that loses the race
     * drops its own result and returns the winner's, so every caller sees one handle or one error
     * per cell.
     */
    static Linkage$ keep(int c,Object value,LinkageError error){
      cells.compareAndSet(c,null,new Linkage$(value,error));
      return cells.get(c);
    }

    /**
     * Throws the cached linkage error on each access instead of retrying the lookup.
     */
    Object get(){
      if(error!=null) throw error;
      else return value;
    }

    /**
     * args[2] is the MethodType the caller passed. A bootstrap result that is not a CallSite, or
     * whose target type differs, is rejected. Errors propagate as they are; any other throwable is
     * wrapped in BootstrapMethodError.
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
     * Rejects a bootstrap with fewer than two parameters or without a leading Lookup. Its result
     * then goes through identity for the class in args[2], which casts it to that type.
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
     * Returns an existing LinkageError cause as it is; otherwise it maps by exception type. For
     * example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
     * message and the exception itself as cause. Unlisted types become
     * IncompatibleClassChangeError.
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
