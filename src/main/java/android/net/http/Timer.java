/*
 * Records uptime-millisecond timestamps, but the public constructor and mark do not run their
 * bodies directly: each one calls a static helper that forwards through a cached CallSite. On
 * first use, each helper asks Robolectric's InvokeDynamicSupport for the CallSite, passing a
 * findSpecial handle to the matching private $$robo$$ method. Every public entry first ensures
 * __robo_data__ through the "initializing" call site. Linkage holds each call site, handle or
 * linkage failure in one of seven slots, so later calls reuse the first stored result.
 */
package android.net.http;

import android.os.SystemClock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Timer implements ShadowedObject {
/**
 * Holds the object returned by the "initializing" call site; $$robo$init fills it only while it is
 * null.
 */
public Object __robo_data__;
private long mStart;
private long mLast;

/**
 * Stores the current uptime in mLast; the message argument is not read here.
 */
private final void $$robo$$android_net_http_Timer$mark(String message) {
        long now = SystemClock.uptimeMillis();
        mLast = now;
    }
/**
 * Both fields receive the same reading, so mLast equals mStart until the first mark.
 */
private void $$robo$$android_net_http_Timer$__constructor__() {
        mStart = mLast = SystemClock.uptimeMillis();
    }
private void __constructor__() {
 $$robo$$android_net_http_Timer$__constructor__();
}
public Timer() {
 // Runs before callConstructor so __robo_data__ is already set when the constructor call site's
 // target runs.
 $$robo$init();
 callConstructor(this);
}
public void mark(String message) {
 callMark(this, message);
}
protected void $$robo$init() {
 if (__robo_data__ == null) {
  __robo_data__ = callInit(this);
 }
}
public Object $$robo$getData() {
 return __robo_data__;
}
/**
 * Slot 0. If building the call site throws a LinkageError, that error is cached and get() rethrows
 * it on every later call instead of retrying. invokeExact needs the target type to be exactly
 * (Timer)void, which createCallSite checks.
 */
private static void callConstructor(Timer instance) {
 Linkage linkage = Linkage.cells.get(0);
 if (linkage == null) {
  try {
   linkage = Linkage.remember(0, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
  }
  catch( LinkageError e ) {
   linkage = Linkage.remember(0, null, e);
  }
 }
 try{
  ((CallSite)linkage.get()).getTarget().invokeExact(instance);
 }
 catch( Throwable e ) {
  // Any throwable from the target, checked or not, leaves unchanged and is not wrapped.
  throw Linkage.<RuntimeException> rethrow(e);
 }
}
private static MethodHandle bootstrapHandle() {
 Linkage linkage = Linkage.cells.get(1);
 if (linkage == null) {
  try {
   // Slot 1; findStatic matches the declared signature exactly, so bootstrapType must list
   // (Lookup, String, MethodType, MethodHandle) returning CallSite.
   linkage = Linkage.remember(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
  }
  catch( ReflectiveOperationException e ) {
   linkage = Linkage.remember(1, null, Linkage.toLinkageError(e));
  }
  catch( LinkageError e ) {
   linkage = Linkage.remember(1, null, e);
  }
 }
 return ((MethodHandle)linkage.get());
}
private static MethodType bootstrapType() {
 Class<?>[] classes = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, };
 return MethodType.methodType(CallSite.class, classes);
}
private static MethodType constructorType() {
 Class<?>[] classes = {Timer.class, };
 return MethodType.methodType(void.class, classes);
}
private static MethodHandle constructorHandle() {
 Linkage linkage = Linkage.cells.get(2);
 if (linkage == null) {
  try {
   // Slot 2. Passing Timer.class as the special caller binds the private method without virtual
   // dispatch, and the handle gains a leading Timer receiver, so its type (Timer)void matches
   // constructorType.
   linkage = Linkage.remember(2, MethodHandles.lookup().findSpecial(Timer.class, "$$robo$$android_net_http_Timer$__constructor__", noArgsType(), Timer.class), null);
  }
  catch( ReflectiveOperationException e ) {
   linkage = Linkage.remember(2, null, Linkage.toLinkageError(e));
  }
  catch( LinkageError e ) {
   linkage = Linkage.remember(2, null, e);
  }
 }
 return ((MethodHandle)linkage.get());
}
private static MethodType noArgsType() {
 Class<?>[] classes = {};
 return MethodType.methodType(void.class, classes);
}
/**
 * Slot 3, same pattern as callConstructor, with the exact type (Timer, String)void.
 */
private static void callMark(Timer instance, String message) {
 Linkage linkage = Linkage.cells.get(3);
 if (linkage == null) {
  try {
   linkage = Linkage.remember(3, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "mark", markType(), markHandle()), null);
  }
  catch( LinkageError e ) {
   linkage = Linkage.remember(3, null, e);
  }
 }
 try{
  ((CallSite)linkage.get()).getTarget().invokeExact(instance, message);
 }
 catch( Throwable e ) {
  throw Linkage.<RuntimeException> rethrow(e);
 }
}
private static MethodType markType() {
 Class<?>[] classes = {Timer.class, String.class, };
 return MethodType.methodType(void.class, classes);
}
private static MethodHandle markHandle() {
 Linkage linkage = Linkage.cells.get(4);
 if (linkage == null) {
  try {
   // Slot 4; messageType has no receiver because findSpecial prepends Timer.
   linkage = Linkage.remember(4, MethodHandles.lookup().findSpecial(Timer.class, "$$robo$$android_net_http_Timer$mark", messageType(), Timer.class), null);
  }
  catch( ReflectiveOperationException e ) {
   linkage = Linkage.remember(4, null, Linkage.toLinkageError(e));
  }
  catch( LinkageError e ) {
   linkage = Linkage.remember(4, null, e);
  }
 }
 return ((MethodHandle)linkage.get());
}
private static MethodType messageType() {
 Class<?>[] classes = {String.class, };
 return MethodType.methodType(void.class, classes);
}
/**
 * Slot 5; bootstrapInit gets no implementation handle, and the returned Object becomes
 * __robo_data__.
 */
private static Object callInit(Timer instance) {
 Linkage linkage = Linkage.cells.get(5);
 if (linkage == null) {
  try {
   linkage = Linkage.remember(5, Linkage.createCallSite(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
  }
  catch( LinkageError e ) {
   linkage = Linkage.remember(5, null, e);
  }
 }
 try{
  return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(instance);
 }
 catch( Throwable e ) {
  throw Linkage.<RuntimeException> rethrow(e);
 }
}
private static MethodHandle initBootstrapHandle() {
 Linkage linkage = Linkage.cells.get(6);
 if (linkage == null) {
  try {
   linkage = Linkage.remember(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
  }
  catch( ReflectiveOperationException e ) {
   linkage = Linkage.remember(6, null, Linkage.toLinkageError(e));
  }
  catch( LinkageError e ) {
   linkage = Linkage.remember(6, null, e);
  }
 }
 return ((MethodHandle)linkage.get());
}
private static MethodType initBootstrapType() {
 Class<?>[] classes = {MethodHandles.Lookup.class, String.class, MethodType.class, };
 return MethodType.methodType(CallSite.class, classes);
}
private static MethodType initType() {
 Class<?>[] classes = {Timer.class, };
 return MethodType.methodType(Object.class, classes);
}
// Caches the linked value, or the linkage error, of each call site slot.
private static final class Linkage {
 /**
  * Seven slots, indexes 0 to 6 as used above; a new call site needs its own index and a larger
  * array.
  */
 static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
 final Object value;
 final LinkageError error;
 Linkage(Object _value, LinkageError _error) {
  value = _value;
  error = _error;
 }
 static Linkage remember(int cellIndex, Object value, LinkageError error) {
  // compareAndSet keeps the first Linkage stored. When two threads race, the loser's object is
  // discarded and both return the stored one, so every caller sees the same call site or the same
  // error.
  cells.compareAndSet(cellIndex, null, new Linkage(value, error));
  return cells.get(cellIndex);
 }
 Object get() {
  if( error!=null ) {
   throw error;
  } else {
   return value;
  }
 }
 static Object createCallSite(MethodHandle bootstrap, Object... args) {
  try {
   // args are lookup, name, type and then any extra handles, so args[2] is the requested
   // MethodType. Errors pass through as they are, and other throwables are wrapped in
   // BootstrapMethodError.
   Object result = bootstrap.invokeWithArguments(args);
   if( !(result instanceof CallSite)) {
    throw new ClassCastException();
   } else if( !(((CallSite)result).getTarget().type().equals(args[2]))) {
    throw new WrongMethodTypeException();
   } else {
    return result;
   }
  }
  catch( Error ex ) {
   throw ex;
  }
  catch( Throwable t ) {
   throw new BootstrapMethodError(t);
  }
 }
 static Object createConstant(MethodHandle bootstrap, Object... args) {
  try {
   if( bootstrap.type().parameterCount()<2 || bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class) {
    throw new BootstrapMethodError();
   } else {
    // The identity handle of type args[2] converts the bootstrap result to that type before it is
    // returned.
    return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
   }
  }
  catch( Error ex ) {
   throw ex;
  }
  catch( Throwable t ) {
   throw new BootstrapMethodError(t);
  }
 }
 static LinkageError toLinkageError( ReflectiveOperationException e ) {
  // Example: a NoSuchMethodException without a cause becomes a NoSuchMethodError with the same
  // message and the exception as its cause. Types not listed fall back to
  // IncompatibleClassChangeError.
  if( e.getCause() instanceof LinkageError) {
   return (LinkageError)e.getCause();
  } else {
   LinkageError error = new IncompatibleClassChangeError(e.getMessage());
   if( e instanceof IllegalAccessException ) {
    error = new IllegalAccessError(e.getMessage());
   }
   if( e instanceof NoSuchMethodException ) {
    error = new NoSuchMethodError(e.getMessage());
   }
   if( e instanceof NoSuchFieldException ) {
    error = new NoSuchFieldError(e.getMessage());
   }
   error.initCause(e.getCause()!=null ? e.getCause() : e);
   return error;
  }
 }
 // Rethrows any throwable without the compiler requiring it to be declared.
 static< T extends Throwable > RuntimeException rethrow( Throwable e ) throws T {
  // The cast to T is erased, so e is thrown as its real type, and callers can write "throw
  // rethrow(e)" to satisfy flow analysis.
  throw (T) e;
 }
}
}
