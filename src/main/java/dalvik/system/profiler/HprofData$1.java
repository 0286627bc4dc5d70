/*
 * Holds the ordinal-to-case table that a switch over HprofData.ThreadEventType reads, mapping
 * START to 1 and END to 2; __staticInitializer__ fills it, not the static block. Each instance
 * lazily gets a per-object data value from a call site linked through
 * InvokeDynamicSupport.bootstrapInit. The site and its bootstrap handle are cached in the nested
 * Linkage cells, where the first stored result wins. A failed link is also kept, and it is
 * rethrown on later calls.
 */
package dalvik.system.profiler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class HprofData$1 implements ShadowedObject{
public java.lang.Object __robo_data__;
/**
 * Indexed by ThreadEventType ordinal. A slot holding 0 means the constant has no case, while 1 and
 * 2 select the START and END cases.
 */
static int[] $SwitchMap$dalvik$system$profiler$HprofData$ThreadEventType;
static{ try { RobolectricInternals.classInitializing(HprofData$1.class); } catch (Exception e) { throw new ExceptionInInitializerError(e); }}
static void __staticInitializer__() {
// Sizing by values().length gives every current constant a slot, so the ordinal indexes below stay
// in range.
$SwitchMap$dalvik$system$profiler$HprofData$ThreadEventType = new int[HprofData.ThreadEventType.values().length];
// Each assignment has its own try. A constant missing at run time surfaces as NoSuchFieldError,
// which leaves only its own slot at 0 while the other entry is still written.
try {
$SwitchMap$dalvik$system$profiler$HprofData$ThreadEventType[HprofData.ThreadEventType.START.ordinal()] = 1;
} catch (NoSuchFieldError ex) {}
try {
$SwitchMap$dalvik$system$profiler$HprofData$ThreadEventType[HprofData.ThreadEventType.END.ordinal()] = 2;
} catch (NoSuchFieldError ex) {}
}
public HprofData$1(){ $$robo$init(); }

/**
 * Assigns only while the field is still null, so a second call keeps the first value.
 */
protected void $$robo$init() {
    if (__robo_data__ == null) {
        __robo_data__ = initializeData(this);
    }
}
public Object $$robo$getData() {
          return __robo_data__;
      }
/**
 * On first use, links a call site named "initializing" of type (HprofData$1)Object, then invokes
 * its target with this receiver to produce __robo_data__.
 */
private static Object initializeData(HprofData$1 receiver) {
Linkage linked = Linkage.cells.get(0);
if (linked == null) {
 try {
 linked = Linkage.keep(0, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
} catch (LinkageError error) {
  linked = Linkage.keep(0, null, error);
 } 
} 
  try { 
    // Linkage.pass rethrows any Throwable from the target unchanged, checked ones included,
    // without wrapping it.
    return (Object) ((CallSite)linked.get()).getTarget().invokeExact(receiver); 
  } catch(Throwable t) {  
     throw Linkage.pass(t); 
  } 
}
private static MethodHandle bootstrapInitHandle() {
Linkage linked = Linkage.cells.get(1);
if (linked == null) {
 try {
 linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
} catch (ReflectiveOperationException error) {
  linked = Linkage.keep(1, null, Linkage.failure(error));
} catch (LinkageError error) {
  linked = Linkage.keep(1, null, error);
 } 
} 
return (MethodHandle) linked.get(); 
} 
private static MethodType bootstrapInitType() {
 Class<?>[] arguments = new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class};
 return MethodType.methodType(CallSite.class, arguments);
 } 
private static MethodType initializingType() {
 // lookupClass() here is HprofData$1, so the site type takes this class as its only parameter.
 Class<?>[] arguments = new Class<?>[]{MethodHandles.lookup().lookupClass()};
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
 * Index 0 holds the initializing call site and index 1 the bootstrapInit handle.
 */
static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
static Linkage keep(int index, Object value, LinkageError error) {
// compareAndSet keeps whichever Linkage a racing thread stored first. Returning the stored cell
// rather than the new one makes every caller use that same result.
cells.compareAndSet(index, null, new Linkage(value, error));
return cells.get(index);
} 
Object get() {
if (this.error != null) {
throw this.error;
} 
return this.value;
} 
static Object site(MethodHandle bsm, Object... args) {
try {
Object callSite = bsm.invokeWithArguments(args);
if (!(callSite instanceof CallSite)) throw new ClassCastException();
// args[2] is the requested MethodType. A mismatch here, or a result that is not a CallSite, is not
// an Error, so the catch below wraps it in BootstrapMethodError.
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
return MethodHandles.identity((Class<?>)args[2]).invoke(bsm.invokeWithArguments(args));
} catch (Error error) {
throw error;
} catch (Throwable throwable) {
throw new BootstrapMethodError(throwable);
} 
} 
/**
 * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as is, the
 * three listed exception types become their like-named errors, and anything else becomes
 * IncompatibleClassChangeError.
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
