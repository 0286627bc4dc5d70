/*
 * A Handler that delivers print job state changes. On message code 1 it takes a listener wrapper
 * and a PrintJobId from SomeArgs and calls the wrapped listener. The four-argument constructor and
 * handleMessage do not run their bodies directly: each goes through a static link method that
 * obtains a CallSite from InvokeDynamicSupport once, caches it in a seven-slot table and invokes
 * its target. The private bodies reach the bootstrap as findSpecial handles. The constructor order
 * is super, then $$robo$init, then the constructor site.
 */
package android.print;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.internal.os.SomeArgs;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PrintManagerClosure extends Handler implements ShadowedObject{
	/**
	 * Set only by the private constructor body, and null after the no-argument constructor.
	 */
	PrintManager printManager;
	/**
	 * Only printManager is used here; looper, callback and async already went to super before this
	 * body runs.
	 */
	private void $$robo$$android_print_PrintManager_1$__constructor__(  PrintManager printManager,Looper looper,Handler.Callback callback,boolean async){
		this.printManager=printManager;
	}
	private final void $$robo$$android_print_PrintManager_1$handleMessage(  Message message){
		// Any what other than 1 is ignored, and message.obj is then left untouched and not
		// recycled.
		switch(message.what){
			case 1:
			// Expects arg1 to be the listener wrapper and arg2 the PrintJobId; an arg1 without
			// getListener throws RuntimeException.
			SomeArgs args=(SomeArgs)message.obj;
			Object wrapper=args.arg1;
			// getListener is called reflectively on arg1. A null result skips delivery, but args
			// is still recycled.
			PrintManager.PrintJobStateChangeListener listener=org.robolectric.util.ReflectionHelpers.callInstanceMethod(wrapper, "getListener");
			if(listener != null){
				PrintJobId printJobId=(PrintJobId)args.arg2;
				listener.onPrintJobStateChanged(printJobId);
			}
			// Runs only after delivery, and args must not be used afterwards. An exception from
			// the listener skips this step.
			args.recycle();
			break;
		}
	}
	public Object __robo_data__;
	private void __constructor__(
		PrintManager manager,
		Looper looper,
		Handler.Callback callback,
		boolean async) {
		
		$$robo$$android_print_PrintManager_1$__constructor__(
			manager, looper, callback, async);
	}
	public PrintManagerClosure(PrintManager manager,Looper looper,Handler.Callback callback,boolean async) {
		// The Handler is bound to looper, callback and async before any linking happens.
		super(looper, callback, async);
		$$robo$init();
		linkConstructor(this, manager, looper, callback, async);
	}
	@Override public void handleMessage(Message message){
		linkHandleMessage(this, message);
	}
	/**
	 * Handler's no-argument constructor runs implicitly and uses the calling thread's Looper. The
	 * link constructor is skipped, so printManager stays null.
	 */
	public PrintManagerClosure() {
		
		$$robo$init();
	}
	protected void $$robo$init() {
		if (__robo_data__ == null) {
			__robo_data__ = linkInit(this);
		}
	}
	@Override public Object $$robo$getData() {
		return __robo_data__;
	}
	
	/** Linkage state for {@link PrintManagerClosure#__constructor__} */
	private static void linkConstructor(PrintManagerClosure receiver, PrintManager manager, Looper looper, Handler.Callback callback, boolean async) {
		// Slot 0 holds the constructor site, built from bootstrapHandle (slot 1) and
		// constructorHandle (slot 2), with a failure cached in its place.
		Linkage$ linkage = Linkage$.cells.get(0);
		if(linkage == null) try {
			linkage = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
		} catch(LinkageError cause) {
			linkage = Linkage$.keep(0, null, cause);
		}
		try {
			CallSite site = (CallSite) linkage.get();
			// async stays a primitive boolean, so the call type matches constructorType exactly.
			site.getTarget().invokeExact(receiver, manager, looper, callback, async);
		} catch(Throwable cause) {
			throw Linkage$.<RuntimeException>pass(cause);
		}
	}
	private static MethodHandle bootstrapHandle() {
		Linkage$ linkage = Linkage$.cells.get(1);
		if(linkage == null) try {
			// Resolved once and shared by both method links.
			linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
		} catch(ReflectiveOperationException cause) {
			linkage = Linkage$.keep(1, null, Linkage$.failure(cause));
		} catch(LinkageError cause) {
			linkage = Linkage$.keep(1, null, cause);
		}
		return (MethodHandle) linkage.get();
	}
	private static MethodType bootstrapType() {
		Class<?> [] parameterTypes = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class };
		return MethodType.methodType(CallSite.class, parameterTypes);
	}
	private static MethodType constructorType() {
		// The receiver comes first, followed by the four constructor arguments.
		Class<?> [] parameterTypes = { PrintManagerClosure.class, PrintManager.class, Looper.class, Handler.Callback.class, boolean.class };
		return MethodType.methodType(void.class, parameterTypes);
	}
	private static MethodHandle constructorHandle() {
		Linkage$ linkage = Linkage$.cells.get(2);
		if(linkage == null) try {
			// superConstructorType has no receiver; findSpecial prepends PrintManagerClosure, so
			// the handle matches constructorType.
			linkage = Linkage$.keep(2, MethodHandles.lookup().findSpecial(PrintManagerClosure.class, "$$robo$$android_print_PrintManager_1$__constructor__", superConstructorType(), PrintManagerClosure.class), null);
		} catch(ReflectiveOperationException cause) {
			linkage = Linkage$.keep(2, null, Linkage$.failure(cause));
		} catch(LinkageError cause) {
			linkage = Linkage$.keep(2, null, cause);
		}
		return (MethodHandle) linkage.get();
	}
	private static MethodType superConstructorType() {
		Class<?> [] parameterTypes = { PrintManager.class, Looper.class, Handler.Callback.class, boolean.class };
		return MethodType.methodType(void.class, parameterTypes);
	}
	
	/** Linkage state for {@link PrintManagerClosure#handleMessage} */
	private static void linkHandleMessage(PrintManagerClosure receiver, Message message) {
		Linkage$ linkage = Linkage$.cells.get(3);
		if(linkage == null) try {
			// Slot 3. The expected site type is (PrintManagerClosure, Message)void.
			linkage = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "handleMessage", handleMessageType(), handleMessageHandle()), null);
		} catch(LinkageError cause) {
			linkage = Linkage$.keep(3, null, cause);
		}
		try {
			CallSite site = (CallSite) linkage.get();
			site.getTarget().invokeExact(receiver, message);
		} catch(Throwable cause) {
			throw Linkage$.<RuntimeException>pass(cause);
		}
	}
	private static MethodType handleMessageType() {
		Class<?> [] parameterTypes = { PrintManagerClosure.class, Message.class };
		return MethodType.methodType(void.class, parameterTypes);
	}
	private static MethodHandle handleMessageHandle() {
		Linkage$ linkage = Linkage$.cells.get(4);
		if(linkage == null) try {
			// Slot 4 binds the private handleMessage body, with the receiver prepended to
			// (Message)void.
			linkage = Linkage$.keep(4, MethodHandles.lookup().findSpecial(PrintManagerClosure.class, "$$robo$$android_print_PrintManager_1$handleMessage", messageType(), PrintManagerClosure.class), null);
		} catch(ReflectiveOperationException cause) {
			linkage = Linkage$.keep(4, null, Linkage$.failure(cause));
		} catch(LinkageError cause) {
			linkage = Linkage$.keep(4, null, cause);
		}
		return (MethodHandle) linkage.get();
	}
	private static MethodType messageType() {
		Class<?> [] parameterTypes = { Message.class };
		return MethodType.methodType(void.class, parameterTypes);
	}
	
	/** Initializing for this instance */
	private static Object linkInit(PrintManagerClosure receiver) {
		Linkage$ linkage = Linkage$.cells.get(5);
		if(linkage == null) try {
			// Slot 5 uses bootstrapInit from slot 6 with only three arguments, and its target must
			// return Object.
			linkage = Linkage$.keep(5, Linkage$.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
		} catch(LinkageError cause) {
			linkage = Linkage$.keep(5, null, cause);
		}
		try {
			CallSite site = (CallSite) linkage.get();
			return (Object) site.getTarget().invokeExact(receiver);
		} catch(Throwable cause) {
			throw Linkage$.<RuntimeException>pass(cause);
		}
	}
	private static MethodHandle initBootstrapHandle() {
		Linkage$ linkage = Linkage$.cells.get(6);
		if(linkage == null) try {
			linkage = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
		} catch(ReflectiveOperationException cause) {
			linkage = Linkage$.keep(6, null, Linkage$.failure(cause));
		} catch(LinkageError cause) {
			linkage = Linkage$.keep(6, null, cause);
		}
		return (MethodHandle) linkage.get();
	}
	private static MethodType bootstrapInitType() {
		Class<?> [] parameterTypes = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameterTypes);
	}
	private static MethodType initType() {
		Class<?> [] parameterTypes = { PrintManagerClosure.class };
		return MethodType.methodType(Object.class, parameterTypes);
	}
	
	/** Common state for method/field linkage */
	private static final class Linkage$ {
		/**
		 * Seven slots, indices 0 through 6 used above, each filled at most once.
		 */
		final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
		
		final Object value;
		final LinkageError error;
		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static Linkage$ keep(int index, Object value, LinkageError error) {
			// The first entry stored wins, and every racing thread then reads that same entry.
			cells.compareAndSet(index, null, new Linkage$(value, error));
			return cells.get(index);
		}
		Object get() {
			if(error != null)
				throw error;
			else
				return value;
		}
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object o = bootstrap.invokeWithArguments(arguments);
				if(!(o instanceof CallSite)) throw new ClassCastException();
				// The check against arguments[2], the expected type, stops a target of the wrong
				// shape before invokeExact ever runs.
				if(!((CallSite) o).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
				return o;
			} catch(Error e) {
				throw e;
			} catch(Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch(Error e) {
				throw e;
			} catch(Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}
		/**
		 * Translates a reflective lookup failure into the LinkageError subtype of the same kind.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if(cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
			LinkageError linkage = new IncompatibleClassChangeError(cause.getMessage());
			if(cause instanceof IllegalAccessException)
				linkage = new IllegalAccessError(cause.getMessage());
			if(cause instanceof NoSuchMethodException)
				linkage = new NoSuchMethodError(cause.getMessage());
			if(cause instanceof NoSuchFieldException)
				linkage = new NoSuchFieldError(cause.getMessage());
			linkage.initCause(cause.getCause() == null ? cause : cause.getCause());
			return linkage;
		}
		/**
		 * Throws t as it is, relying on erasure of the unchecked cast.
		 */
		@SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
	}
}
