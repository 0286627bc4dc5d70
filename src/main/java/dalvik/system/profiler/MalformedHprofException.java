/*
 * Defines an IOException for malformed HPROF data, with message, message-and-cause, cause-only and
 * no-argument constructors. Each argument-taking constructor runs the superclass constructor and
 * sets the per-object data through $$robo$init. It then calls a "__constructor__" call site linked
 * by InvokeDynamicSupport.bootstrap, which also receives a direct handle to an empty private
 * method with the same parameters. Call sites, bootstrap handles and direct handles are linked
 * lazily into nine Linkage cells, where the first stored result wins. A stored link failure is
 * rethrown on every later use.
 */
package dalvik.system.profiler;

import com.google.errorprone.annotations.DoNotMock;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class MalformedHprofException extends IOException implements ShadowedObject{
public java.lang.Object __robo_data__;
private static long serialVersionUID = 8558990237047894213L;
/**
 * These three empty overloads are the methods the findSpecial lookups below bind, so a call
 * through such a handle changes nothing.
 */
private void  $$robo$$dalvik_system_profiler_MalformedHprofException$__constructor__(java.lang.String string) {}

private void  $$robo$$dalvik_system_profiler_MalformedHprofException$__constructor__(java.lang.String string, java.lang.Throwable throwable) {}

private void  $$robo$$dalvik_system_profiler_MalformedHprofException$__constructor__(java.lang.Throwable throwable) {}

private void __constructor__(java.lang.String string) {  $$robo$$dalvik_system_profiler_MalformedHprofException$__constructor__(string);}
public MalformedHprofException(java.lang.String string){ 
super(string);
 // $$robo$init runs after super(string) and before the call site, so __robo_data__ is already set
 // when the linked target receives this object.
 $$robo$init();
invokeStringConstructor(this, string); 
 }

private void __constructor__(java.lang.String string, java.lang.Throwable throwable) {  $$robo$$dalvik_system_profiler_MalformedHprofException$__constructor__(string, throwable);}
public MalformedHprofException(java.lang.String string, java.lang.Throwable throwable){ 
super(string, throwable);
 $$robo$init();
invokeStringThrowableConstructor(this, string, throwable); 
 }

private void __constructor__(java.lang.Throwable throwable) {  $$robo$$dalvik_system_profiler_MalformedHprofException$__constructor__(throwable);}
public MalformedHprofException(java.lang.Throwable throwable){ 
super(throwable);
 $$robo$init();
invokeThrowableConstructor(this, throwable); 
 }
/**
 * No call site is involved here: only the implicit super() and the data setup run.
 */
public MalformedHprofException(){ $$robo$init(); }

protected void $$robo$init() {
    if (__robo_data__ == null) {
        __robo_data__ = initializeData(this);
    }
}
public Object $$robo$getData() {
          return __robo_data__;
      }
/**
 * Cell 0 caches the site typed (MalformedHprofException, String)void. Its bootstrap receives the
 * name "__constructor__", that type, and the handle from stringConstructorHandle().
 */
private static void invokeStringConstructor(MalformedHprofException receiver, java.lang.String string) {
Linkage linked = Linkage.cells.get(0);
if (linked == null) {
 try {
 linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", stringConstructorSiteType(), stringConstructorHandle()), null);
} catch (LinkageError error) {
  linked = Linkage.keep(0, null, error);
 } 
} 
  // In statement position, invokeExact is typed as returning void with these two argument types.
  // That matches the site type already checked in Linkage.site, so the exact call does not fail on
  // type.
  try { 
   ((CallSite)linked.get()).getTarget().invokeExact(receiver, string); 
 } catch(Throwable t) {  
    throw Linkage.pass(t); 
 } 
} 
/**
 * Cell 1 holds the one bootstrap handle that all three constructor sites share.
 */
private static MethodHandle bootstrapHandle() {
Linkage linked = Linkage.cells.get(1);
if (linked == null) {
 try {
 linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
} catch (ReflectiveOperationException error) {
  linked = Linkage.keep(1, null, Linkage.failure(error));
} catch (LinkageError error) {
  linked = Linkage.keep(1, null, error);
 } 
} 
return (MethodHandle) linked.get(); 
} 
private static MethodType bootstrapType() {
 // The fourth parameter, a MethodHandle, carries the direct handle that each constructor site
 // passes along.
 Class<?>[] arguments = new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class,MethodHandle.class};
 return MethodType.methodType(CallSite.class, arguments);
 } 
private static MethodType stringConstructorSiteType() {
 Class<?>[] arguments = new Class<?>[]{MalformedHprofException.class,String.class};
 return MethodType.methodType(Void.TYPE, arguments);
 } 
private static MethodHandle stringConstructorHandle() {
Linkage linked = Linkage.cells.get(2);
if (linked == null) {
 try {
 // findSpecial with this class as caller binds the private overload without virtual dispatch and
 // prepends the receiver. The resulting handle type, (MalformedHprofException, String)void, equals
 // stringConstructorSiteType().
 linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(MalformedHprofException.class, "$$robo$$dalvik_system_profiler_MalformedHprofException$__constructor__", stringConstructorType(), MalformedHprofException.class), null);
} catch (ReflectiveOperationException error) {
  linked = Linkage.keep(2, null, Linkage.failure(error));
} catch (LinkageError error) {
  linked = Linkage.keep(2, null, error);
 } 
} 
return (MethodHandle) linked.get(); 
} 
private static MethodType stringConstructorType() {
 // The receiver is left out here because findSpecial adds it as the leading parameter.
 Class<?>[] arguments = new Class<?>[]{String.class};
 return MethodType.methodType(Void.TYPE, arguments);
}private static void invokeStringThrowableConstructor(MalformedHprofException receiver, java.lang.String string, java.lang.Throwable throwable) {
Linkage linked = Linkage.cells.get(3);
if (linked == null) {
 try {
 // Cells 3 and 4 hold this site and its direct handle, following the same pattern as cells 0 and
 // 2.
 linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", stringThrowableConstructorSiteType(), stringThrowableConstructorHandle()), null);
} catch (LinkageError error) {
  linked = Linkage.keep(3, null, error);
 } 
} 
  try { 
   ((CallSite)linked.get()).getTarget().invokeExact(receiver, string, throwable); 
 } catch(Throwable t) {  
    throw Linkage.pass(t); 
 } 
} 
private static MethodType stringThrowableConstructorSiteType() {
 Class<?>[] arguments = new Class<?>[]{MalformedHprofException.class,String.class,Throwable.class};
 return MethodType.methodType(Void.TYPE, arguments);
 } 
private static MethodHandle stringThrowableConstructorHandle() {
Linkage linked = Linkage.cells.get(4);
if (linked == null) {
 try {
 linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(MalformedHprofException.class, "$$robo$$dalvik_system_profiler_MalformedHprofException$__constructor__", stringThrowableConstructorType(), MalformedHprofException.class), null);
} catch (ReflectiveOperationException error) {
  linked = Linkage.keep(4, null, Linkage.failure(error));
} catch (LinkageError error) {
  linked = Linkage.keep(4, null, error);
 } 
} 
return (MethodHandle) linked.get(); 
} 
private static MethodType stringThrowableConstructorType() {
 Class<?>[] arguments = new Class<?>[]{String.class,Throwable.class};
 return MethodType.methodType(Void.TYPE, arguments);
}private static void invokeThrowableConstructor(MalformedHprofException receiver, java.lang.Throwable throwable) {
Linkage linked = Linkage.cells.get(5);
if (linked == null) {
 try {
 // Cells 5 and 6 serve the cause-only constructor in the same way.
 linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", throwableConstructorSiteType(), throwableConstructorHandle()), null);
} catch (LinkageError error) {
  linked = Linkage.keep(5, null, error);
 } 
} 
  try { 
   ((CallSite)linked.get()).getTarget().invokeExact(receiver, throwable); 
 } catch(Throwable t) {  
    throw Linkage.pass(t); 
 } 
} 
private static MethodType throwableConstructorSiteType() {
 Class<?>[] arguments = new Class<?>[]{MalformedHprofException.class,Throwable.class};
 return MethodType.methodType(Void.TYPE, arguments);
 } 
private static MethodHandle throwableConstructorHandle() {
Linkage linked = Linkage.cells.get(6);
if (linked == null) {
 try {
 linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(MalformedHprofException.class, "$$robo$$dalvik_system_profiler_MalformedHprofException$__constructor__", throwableConstructorType(), MalformedHprofException.class), null);
} catch (ReflectiveOperationException error) {
  linked = Linkage.keep(6, null, Linkage.failure(error));
} catch (LinkageError error) {
  linked = Linkage.keep(6, null, error);
 } 
} 
return (MethodHandle) linked.get(); 
} 
private static MethodType throwableConstructorType() {
 Class<?>[] arguments = new Class<?>[]{Throwable.class};
 return MethodType.methodType(Void.TYPE, arguments);
}private static Object initializeData(MalformedHprofException receiver) {
// Cells 7 and 8 hold the initializing site and the bootstrapInit handle, kept apart from the
// constructor cells.
Linkage linked = Linkage.cells.get(7);
if (linked == null) {
 try {
 linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
} catch (LinkageError error) {
  linked = Linkage.keep(7, null, error);
 } 
} 
  try { 
    // The cast fixes the symbolic return type of invokeExact at Object, matching
    // initializingType().
    return (Object) ((CallSite)linked.get()).getTarget().invokeExact(receiver); 
  } catch(Throwable t) {  
     throw Linkage.pass(t); 
  } 
}
private static MethodHandle bootstrapInitHandle() {
Linkage linked = Linkage.cells.get(8);
if (linked == null) {
 try {
 linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
} catch (ReflectiveOperationException error) {
  linked = Linkage.keep(8, null, Linkage.failure(error));
} catch (LinkageError error) {
  linked = Linkage.keep(8, null, error);
 } 
} 
return (MethodHandle) linked.get(); 
} 
private static MethodType bootstrapInitType() {
 Class<?>[] arguments = new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class};
 return MethodType.methodType(CallSite.class, arguments);
 } 
private static MethodType initializingType() {
 Class<?>[] arguments = new Class<?>[]{MalformedHprofException.class};
 return MethodType.methodType(java.lang.Object.class, arguments);
}
private static final class Linkage {
Linkage(Object value, LinkageError error) {
this.value = value;
this.error = error;
}
final Object value;
final LinkageError error;
/**
 * Cells 0, 3 and 5 are constructor sites, 1 is the bootstrap handle, 2, 4 and 6 are direct
 * handles, 7 is the initializing site and 8 is the bootstrapInit handle.
 */
static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
static Linkage keep(int index, Object value, LinkageError error) {
cells.compareAndSet(index, null, new Linkage(value, error));
return cells.get(index);
} 
Object get() {
// A cached failure is thrown again on each call, so a link that failed once is never retried in
// this class.
if (this.error != null) {
throw this.error;
} 
return this.value;
} 
static Object site(MethodHandle bsm, Object... args) {
try {
Object callSite = bsm.invokeWithArguments(args);
if (!(callSite instanceof CallSite)) throw new ClassCastException();
// A non-CallSite result or a target type that differs from args[2] is not an Error, so the catch
// below wraps it in BootstrapMethodError.
if (!((CallSite)callSite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
return callSite;
} catch (Error error) { 
throw error;
} catch (Throwable throwable) {
throw new BootstrapMethodError(throwable);
} 
} 
static Object constant(MethodHandle bsm, Object... args) {
try {
if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
// Requires a Lookup as the first of at least two bootstrap parameters. It then invokes the
// bootstrap and passes the result through an identity handle of the class in args[2], which casts
// it to that type.
return MethodHandles.identity((Class<?>)args[2]).invoke(bsm.invokeWithArguments(args));
} catch (Error error) {
throw error;
} catch (Throwable throwable) {
throw new BootstrapMethodError(throwable);
} 
} 
/**
 * For example, a NoSuchMethodException without a cause becomes a NoSuchMethodError with the same
 * message, and that exception becomes its cause.
 */
static LinkageError failure(ReflectiveOperationException reason) {
if (reason.getCause() instanceof LinkageError) {
return (LinkageError) reason.getCause();
} 
LinkageError error = new IncompatibleClassChangeError(reason.getMessage());
if (reason instanceof IllegalAccessException) {
error = new IllegalAccessError(reason.getMessage());
} 
if (reason instanceof NoSuchMethodException) {
error = new NoSuchMethodError(reason.getMessage());
} 
if (reason instanceof NoSuchFieldException) {
error = new NoSuchFieldError(reason.getMessage());
}
error.initCause(reason.getCause() == null ? reason : reason.getCause());
return error;
} 
@SuppressWarnings({"unused", "unchecked"}) 
static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
throw (T) throwable;
} 
} 
}
