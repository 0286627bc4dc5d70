/*
 * Builds PrintJobId values from a Parcel and allocates PrintJobId arrays as a Parcelable.Creator
 * whose public entry points do not run their bodies directly. The constructor, createFromParcel
 * and newArray each hand the receiver and arguments to a static link method. That method obtains a
 * CallSite from InvokeDynamicSupport on first use, keeps it in a shared nine-slot table and
 * invokes its target. The private methods that hold the real bodies reach the bootstrap as method
 * handles. A linking failure is cached as well, so later calls rethrow the same error instead of
 * retrying.
 */
package android.print;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Holds no state of its own except __robo_data__, so one instance can serve any number of
 * createFromParcel and newArray calls.
 */
@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class PrintJobIdClosure implements Parcelable.Creator<PrintJobId>,ShadowedObject{
	private void $$robo$$android_print_PrintJobId_1$__constructor__(  ){}
	/**
	 * Reads exactly one string from the parcel and wraps it, moving the parcel's read position
	 * past that string.
	 */
	private final PrintJobId $$robo$$android_print_PrintJobId_1$createFromParcel(  Parcel source){
		return new PrintJobId(source.readString());
	}
	/**
	 * Elements start out null. A size of 0 gives an empty array, and a negative size throws
	 * NegativeArraySizeException.
	 */
	private final PrintJobId[] $$robo$$android_print_PrintJobId_1$newArray(  int size){
		return new PrintJobId[size];
	}
	/**
	 * Per-instance value returned by the init call site. Null means it has not been set yet, and
	 * $$robo$init checks this so that a non-null value is never replaced.
	 */
	public Object __robo_data__;
	private void __constructor__(
		) {
		
		$$robo$$android_print_PrintJobId_1$__constructor__(
			);
	}
	public PrintJobIdClosure() {
		// Initialization runs first, so __robo_data__ is already set when the constructor call
		// site receives this instance.
		$$robo$init();
		linkConstructor(this);
	}
	/**
	 * Goes through the linked call site rather than the private body, so what runs is whatever
	 * target the bootstrap's call site holds.
	 */
	@Override public PrintJobId createFromParcel(Parcel source){
		return linkCreateFromParcel(this, source);
	}
	@Override public PrintJobId[] newArray(int size){
		return linkNewArray(this, size);
	}
	/**
	 * A repeat call leaves an existing value untouched, because linkInit runs only while the field
	 * is still null.
	 */
	protected void $$robo$init() {
		if (__robo_data__ == null) {
			__robo_data__ = linkInit(this);
		}
	}
	@Override public Object $$robo$getData() {
		return __robo_data__;
	}
	
	/** Linkage state for {@link PrintJobIdClosure#__constructor__} */
	private static void linkConstructor(PrintJobIdClosure receiver) {
		// Slot 0 holds the constructor call site, built from bootstrapHandle (slot 1) and
		// constructorHandle (slot 2). If any of these throws a LinkageError, that error is stored
		// in place of the site.
		Linkage$ linkage = Linkage$.cells.get(0);
		if(linkage == null) try {
			// Two threads may both build a site here, but keep stores only the first one and both
			// threads then use it.
			linkage = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
		} catch(LinkageError cause) {
			linkage = Linkage$.keep(0, null, cause);
		}
		try {
			CallSite site = (CallSite) linkage.get();
			site.getTarget().invokeExact(receiver);
		} catch(Throwable cause) {
			// pass rethrows the original Throwable unwrapped, checked or not, so callers see the
			// target's own exception.
			throw Linkage$.<RuntimeException>pass(cause);
		}
	}
	private static MethodHandle bootstrapHandle() {
		Linkage$ linkage = Linkage$.cells.get(1);
		if(linkage == null) try {
			// Resolved once into slot 1 and shared by all three method links. A failed lookup is
			// converted by failure into the matching LinkageError and cached.
			linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
		} catch(ReflectiveOperationException cause) {
			linkage = Linkage$.keep(1, null, Linkage$.failure(cause));
		} catch(LinkageError cause) {
			linkage = Linkage$.keep(1, null, cause);
		}
		return (MethodHandle) linkage.get();
	}
	private static MethodType bootstrapType() {
		// Lists the parameters the bootstrap must accept: a lookup, the site name, the site type
		// and the implementation handle. findStatic fails if bootstrap has a different signature.
		Class<?> [] parameterTypes = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class };
		return MethodType.methodType(CallSite.class, parameterTypes);
	}
	private static MethodType constructorType() {
		// The receiver is the only parameter, giving the site type (PrintJobIdClosure)void.
		Class<?> [] parameterTypes = { PrintJobIdClosure.class };
		return MethodType.methodType(void.class, parameterTypes);
	}
	private static MethodHandle constructorHandle() {
		Linkage$ linkage = Linkage$.cells.get(2);
		if(linkage == null) try {
			// findSpecial binds the private body without virtual dispatch and prepends the
			// receiver, so the handle type (PrintJobIdClosure)void equals constructorType.
			linkage = Linkage$.keep(2, MethodHandles.lookup().findSpecial(PrintJobIdClosure.class, "$$robo$$android_print_PrintJobId_1$__constructor__", noArgsType(), PrintJobIdClosure.class), null);
		} catch(ReflectiveOperationException cause) {
			linkage = Linkage$.keep(2, null, Linkage$.failure(cause));
		} catch(LinkageError cause) {
			linkage = Linkage$.keep(2, null, cause);
		}
		return (MethodHandle) linkage.get();
	}
	private static MethodType noArgsType() {
		Class<?> [] parameterTypes = { };
		return MethodType.methodType(void.class, parameterTypes);
	}
	
	/** Linkage state for {@link PrintJobIdClosure#createFromParcel} */
	private static PrintJobId linkCreateFromParcel(PrintJobIdClosure receiver, Parcel source) {
		Linkage$ linkage = Linkage$.cells.get(3);
		if(linkage == null) try {
			// Slot 3. site gets createFromParcelType, (PrintJobIdClosure, Parcel)PrintJobId, as
			// arguments[2] and rejects a call site whose target has any other type.
			linkage = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle()), null);
		} catch(LinkageError cause) {
			linkage = Linkage$.keep(3, null, cause);
		}
		try {
			CallSite site = (CallSite) linkage.get();
			// The cast to PrintJobId is part of the exact call type. Without it, invokeExact would
			// see an Object return and throw WrongMethodTypeException.
			return (PrintJobId) site.getTarget().invokeExact(receiver, source);
		} catch(Throwable cause) {
			throw Linkage$.<RuntimeException>pass(cause);
		}
	}
	private static MethodType createFromParcelType() {
		Class<?> [] parameterTypes = { PrintJobIdClosure.class, Parcel.class };
		return MethodType.methodType(PrintJobId.class, parameterTypes);
	}
	private static MethodHandle createFromParcelHandle() {
		Linkage$ linkage = Linkage$.cells.get(4);
		if(linkage == null) try {
			// Slot 4. parcelType leaves out the receiver because findSpecial adds it, which yields
			// (PrintJobIdClosure, Parcel)PrintJobId.
			linkage = Linkage$.keep(4, MethodHandles.lookup().findSpecial(PrintJobIdClosure.class, "$$robo$$android_print_PrintJobId_1$createFromParcel", parcelType(), PrintJobIdClosure.class), null);
		} catch(ReflectiveOperationException cause) {
			linkage = Linkage$.keep(4, null, Linkage$.failure(cause));
		} catch(LinkageError cause) {
			linkage = Linkage$.keep(4, null, cause);
		}
		return (MethodHandle) linkage.get();
	}
	private static MethodType parcelType() {
		Class<?> [] parameterTypes = { Parcel.class };
		return MethodType.methodType(PrintJobId.class, parameterTypes);
	}
	
	/** Linkage state for {@link PrintJobIdClosure#newArray} */
	private static PrintJobId[] linkNewArray(PrintJobIdClosure receiver, int size) {
		Linkage$ linkage = Linkage$.cells.get(5);
		if(linkage == null) try {
			// Slot 5 is linked the same way, with newArrayType as the expected site type.
			linkage = Linkage$.keep(5, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle()), null);
		} catch(LinkageError cause) {
			linkage = Linkage$.keep(5, null, cause);
		}
		try {
			CallSite site = (CallSite) linkage.get();
			// size stays a primitive int, so the call type is exactly (PrintJobIdClosure,
			// int)PrintJobId[], which invokeExact requires.
			return (PrintJobId[]) site.getTarget().invokeExact(receiver, size);
		} catch(Throwable cause) {
			throw Linkage$.<RuntimeException>pass(cause);
		}
	}
	private static MethodType newArrayType() {
		Class<?> [] parameterTypes = { PrintJobIdClosure.class, int.class };
		return MethodType.methodType(PrintJobId[].class, parameterTypes);
	}
	private static MethodHandle newArrayHandle() {
		Linkage$ linkage = Linkage$.cells.get(6);
		if(linkage == null) try {
			// Slot 6 binds the private newArray body, with the receiver prepended to
			// (int)PrintJobId[].
			linkage = Linkage$.keep(6, MethodHandles.lookup().findSpecial(PrintJobIdClosure.class, "$$robo$$android_print_PrintJobId_1$newArray", newArrayImplType(), PrintJobIdClosure.class), null);
		} catch(ReflectiveOperationException cause) {
			linkage = Linkage$.keep(6, null, Linkage$.failure(cause));
		} catch(LinkageError cause) {
			linkage = Linkage$.keep(6, null, cause);
		}
		return (MethodHandle) linkage.get();
	}
	private static MethodType newArrayImplType() {
		Class<?> [] parameterTypes = { int.class };
		return MethodType.methodType(PrintJobId[].class, parameterTypes);
	}
	
	/** Initializing for this instance */
	private static Object linkInit(PrintJobIdClosure receiver) {
		Linkage$ linkage = Linkage$.cells.get(7);
		if(linkage == null) try {
			// Uses the separate bootstrapInit handle from slot 8 and passes no implementation
			// handle. The returned target must have type (PrintJobIdClosure)Object.
			linkage = Linkage$.keep(7, Linkage$.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
		} catch(LinkageError cause) {
			linkage = Linkage$.keep(7, null, cause);
		}
		try {
			CallSite site = (CallSite) linkage.get();
			return (Object) site.getTarget().invokeExact(receiver);
		} catch(Throwable cause) {
			throw Linkage$.<RuntimeException>pass(cause);
		}
	}
	private static MethodHandle initBootstrapHandle() {
		Linkage$ linkage = Linkage$.cells.get(8);
		if(linkage == null) try {
			linkage = Linkage$.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
		} catch(ReflectiveOperationException cause) {
			linkage = Linkage$.keep(8, null, Linkage$.failure(cause));
		} catch(LinkageError cause) {
			linkage = Linkage$.keep(8, null, cause);
		}
		return (MethodHandle) linkage.get();
	}
	private static MethodType bootstrapInitType() {
		Class<?> [] parameterTypes = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameterTypes);
	}
	private static MethodType initType() {
		Class<?> [] parameterTypes = { PrintJobIdClosure.class };
		return MethodType.methodType(Object.class, parameterTypes);
	}
	
	/** Common state for method/field linkage */
	private static final class Linkage$ {
		/**
		 * Nine slots, indices 0 through 8 used above. keep fills each slot at most once, and later
		 * reads need no lock.
		 */
		final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);
		
		final Object value;
		/**
		 * Non-null means linking failed, and get throws this error; value is then null.
		 */
		final LinkageError error;
		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static Linkage$ keep(int index, Object value, LinkageError error) {
			// compareAndSet keeps the first stored entry. A thread that loses the race discards
			// its own result, and the re-read returns the winner's entry.
			cells.compareAndSet(index, null, new Linkage$(value, error));
			return cells.get(index);
		}
		Object get() {
			if(error != null)
				throw error;
			else
				return value;
		}
		/**
		 * arguments[2] is the expected MethodType. A result that is not a CallSite, or whose
		 * target type differs, fails and is wrapped in BootstrapMethodError, while Errors pass
		 * through unwrapped.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object o = bootstrap.invokeWithArguments(arguments);
				if(!(o instanceof CallSite)) throw new ClassCastException();
				if(!((CallSite) o).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
				return o;
			} catch(Error e) {
				throw e;
			} catch(Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}
		/**
		 * Rejects a bootstrap with fewer than two parameters or without a Lookup first, then
		 * converts its result to the class given in arguments[2].
		 */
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
		 * IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
		 * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else
		 * becomes IncompatibleClassChangeError. A cause that is already a LinkageError is returned
		 * as it is.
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
			// When the reflective exception has its own cause, that cause is attached instead, so
			// the chain skips the reflective wrapper.
			linkage.initCause(cause.getCause() == null ? cause : cause.getCause());
			return linkage;
		}
		/**
		 * The unchecked cast to T is erased, so any Throwable escapes without a throws clause. The
		 * declared return type only lets callers write throw.
		 */
		@SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
	}
}
