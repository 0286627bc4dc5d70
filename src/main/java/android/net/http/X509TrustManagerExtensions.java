/*
 * Checks a server's X509 certificate chain for a given auth type and host by delegating to a
 * conscrypt TrustManagerImpl, returning the delegate's list of certificates. The one-argument
 * constructor accepts only a TrustManagerImpl. That constructor and checkServerTrusted forward
 * through cached CallSites whose targets default to the private $$robo$$ bodies, and each public
 * constructor first runs $$robo$init to obtain __robo_data__. The nested Linkage stores each call
 * site, handle or linkage failure in one of seven slots, so only the first stored result is ever
 * used.
 */
package android.net.http;

import com.android.org.conscrypt.TrustManagerImpl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.net.ssl.X509TrustManager;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class X509TrustManagerExtensions implements ShadowedObject {
public Object __robo_data__;
/**
 * Set only by the one-argument constructor body; after the no-argument constructor it stays null.
 */
TrustManagerImpl mDelegate;

/**
 * A null tm also fails the instanceof test, so it gets the same IllegalArgumentException as an
 * unsupported manager type.
 */
private void $$robo$$android_net_http_X509TrustManagerExtensions$__constructor__( X509TrustManager tm ) throws IllegalArgumentException{
        if (tm instanceof TrustManagerImpl) {
            mDelegate = (TrustManagerImpl) tm;
        } else {
            throw new IllegalArgumentException("tm is not a supported type of X509TrustManager");
        }
    }
private final List<X509Certificate> $$robo$$android_net_http_X509TrustManagerExtensions$checkServerTrusted( X509Certificate[] chain,String authType,String host ) throws CertificateException{
// The delegate's list is returned as is; a CertificateException from the delegate propagates to
// the caller.
return mDelegate.checkServerTrusted(chain, authType, host);
    }
private void __constructor__( X509TrustManager tm ) throws IllegalArgumentException{
 $$robo$$android_net_http_X509TrustManagerExtensions$__constructor__(tm);
}
public X509TrustManagerExtensions( X509TrustManager tm ) throws IllegalArgumentException{
 // Runs before callConstructor so __robo_data__ exists before the constructor target executes.
 $$robo$init();
 callConstructor(this, tm);
}
public List<X509Certificate> checkServerTrusted( X509Certificate[] chain,String authType,String host ) throws CertificateException{
 return callCheckServerTrusted(this, chain, authType, host);
}
/**
 * Only initializes __robo_data__; mDelegate is not assigned on this path.
 */
public X509TrustManagerExtensions() {
 $$robo$init();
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
 * Slot 0, with the exact type (X509TrustManagerExtensions, X509TrustManager)void. A LinkageError
 * while building the call site is cached, and every later call rethrows it.
 */
private static void callConstructor(X509TrustManagerExtensions instance, X509TrustManager tm) {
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
  ((CallSite)linkage.get()).getTarget().invokeExact(instance, tm);
 }
 catch( Throwable e ) {
  // An IllegalArgumentException from the constructor body leaves unchanged, not wrapped.
  throw Linkage.<RuntimeException> rethrow(e);
 }
}
private static MethodHandle bootstrapHandle() {
 Linkage linkage = Linkage.cells.get(1);
 if (linkage == null) {
  try {
   // Slot 1; the parameter types in bootstrapType must match InvokeDynamicSupport.bootstrap
   // exactly for findStatic to find it.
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
 Class<?>[] classes = {X509TrustManagerExtensions.class, X509TrustManager.class, };
 return MethodType.methodType(void.class, classes);
}
private static MethodHandle constructorHandle() {
 Linkage linkage = Linkage.cells.get(2);
 if (linkage == null) {
  try {
   // Slot 2. findSpecial with this class as caller binds the private body directly and prepends
   // the receiver, so managerType's (X509TrustManager)void becomes the constructor call site's
   // type.
   linkage = Linkage.remember(2, MethodHandles.lookup().findSpecial(X509TrustManagerExtensions.class, "$$robo$$android_net_http_X509TrustManagerExtensions$__constructor__", managerType(), X509TrustManagerExtensions.class), null);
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
private static MethodType managerType() {
 Class<?>[] classes = {X509TrustManager.class, };
 return MethodType.methodType(void.class, classes);
}
/**
 * Slot 3. The call to invokeExact is cast to raw List so its call type returns List and matches
 * checkServerTrustedType exactly. CertificateException still reaches callers through rethrow even
 * though this helper does not declare it.
 */
private static List callCheckServerTrusted(X509TrustManagerExtensions instance, X509Certificate[] chain, String authType, String host) {
 Linkage linkage = Linkage.cells.get(3);
 if (linkage == null) {
  try {
   linkage = Linkage.remember(3, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "checkServerTrusted", checkServerTrustedType(), checkServerTrustedHandle()), null);
  }
  catch( LinkageError e ) {
   linkage = Linkage.remember(3, null, e);
  }
 }
 try{
  return (List)((CallSite)linkage.get()).getTarget().invokeExact(instance, chain, authType, host);
 }
 catch( Throwable e ) {
  throw Linkage.<RuntimeException> rethrow(e);
 }
}
private static MethodType checkServerTrustedType() {
 Class<?>[] classes = {X509TrustManagerExtensions.class, X509Certificate[].class, String.class, String.class, };
 return MethodType.methodType(List.class, classes);
}
private static MethodHandle checkServerTrustedHandle() {
 Linkage linkage = Linkage.cells.get(4);
 if (linkage == null) {
  try {
   // Slot 4; the special type lists only the three arguments because the receiver is added by
   // findSpecial.
   linkage = Linkage.remember(4, MethodHandles.lookup().findSpecial(X509TrustManagerExtensions.class, "$$robo$$android_net_http_X509TrustManagerExtensions$checkServerTrusted", checkServerTrustedSpecialType(), X509TrustManagerExtensions.class), null);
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
private static MethodType checkServerTrustedSpecialType() {
 Class<?>[] classes = {X509Certificate[].class, String.class, String.class, };
 return MethodType.methodType(List.class, classes);
}
/**
 * Slot 5; bootstrapInit receives no implementation handle, and the Object returned is stored in
 * __robo_data__.
 */
private static Object callInit(X509TrustManagerExtensions instance) {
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
   // Slot 6; reflective failures become LinkageErrors and are cached like the others.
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
 Class<?>[] classes = {X509TrustManagerExtensions.class, };
 return MethodType.methodType(Object.class, classes);
}
// Caches the linked value, or the linkage error, of each call site slot.
private static final class Linkage {
 /**
  * Indexes 0 to 6 are assigned in the helpers above; each call site kind owns exactly one slot.
  */
 static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
 final Object value;
 final LinkageError error;
 Linkage(Object _value, LinkageError _error) {
  value = _value;
  error = _error;
 }
 static Linkage remember(int cellIndex, Object value, LinkageError error) {
  // When threads race, compareAndSet lets only the first Linkage land; the others read back that
  // stored entry, so all see one call site or one error.
  cells.compareAndSet(cellIndex, null, new Linkage(value, error));
  return cells.get(cellIndex);
 }
 Object get() {
  // A cached failure is thrown again on every access rather than retried.
  if( error!=null ) {
   throw error;
  } else {
   return value;
  }
 }
 static Object createCallSite(MethodHandle bootstrap, Object... args) {
  try {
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
   // The bootstrap must take at least two parameters with a Lookup first. Otherwise a
   // BootstrapMethodError is thrown without any invocation.
   if( bootstrap.type().parameterCount()<2 || bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class) {
    throw new BootstrapMethodError();
   } else {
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
  // A LinkageError cause is returned as is. Otherwise an IllegalAccessException maps to
  // IllegalAccessError, NoSuchFieldException to NoSuchFieldError, and anything else to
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
   // The cause is the original cause when there is one, else the exception itself, so the
   // reflective failure stays visible in the trace.
   error.initCause(e.getCause()!=null ? e.getCause() : e);
   return error;
  }
 }
 // Rethrows any throwable without the compiler requiring it to be declared.
 static< T extends Throwable > RuntimeException rethrow( Throwable e ) throws T {
  // T is erased at runtime, so this throws e as its own type while the RuntimeException return
  // type lets callers write "throw rethrow(e)".
  throw (T) e;
 }
}
}
