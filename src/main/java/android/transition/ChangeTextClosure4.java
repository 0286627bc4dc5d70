/*
 * Fades a TextView's text color in step with a ValueAnimator. On each update it reads the animated
 * value as an alpha and combines it with the red, green and blue of endColor. As in the other
 * closure, the constructor and onAnimationUpdate reach their $$robo$$ bodies only through call
 * sites linked by Robolectric's InvokeDynamicSupport. A nested Linkage caches seven sites, handles
 * or linking errors in static slots. $$robo$init runs before the constructor site is used.
 */
package android.transition;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.widget.TextView;

import org.robolectric.internal.bytecode.ShadowedObject;

public class ChangeTextClosure4 implements ValueAnimator.AnimatorUpdateListener, ShadowedObject
{

	/**
	 * Object from the "initializing" call site, set by $$robo$init while null.
	 */
	public java.lang.Object __robo_data__;

	TextView view;

	/**
	 * Only its red, green and blue are used; its alpha byte is replaced on every update.
	 */
	int endColor;

	ChangeText changeText;

	// Original constructor body, reached through the Robolectric call site.
	private void $$robo$$android_transition_ChangeText_4$__constructor__(ChangeText changeText, TextView view, int endColor)
	{
		this.changeText = changeText;
		this.view = view;
		this.endColor = endColor;
	}

	// Original onAnimationUpdate body, reached through the Robolectric call site.
	final private void $$robo$$android_transition_ChangeText_4$onAnimationUpdate(ValueAnimator animation)
	{
		// Unboxes the animated value, so a value that is not an Integer throws ClassCastException;
		// alpha is expected in 0 to 255.
		int currAlpha = (int) (animation.getAnimatedValue());
				// For example, alpha 128 with endColor 0xFF336699 gives 0x80336699; Color.red,
				// green and blue each extract one byte.
				view.setTextColor((currAlpha << 24) | (Color.red(endColor) << 16) |
						(Color.green(endColor) << 8) | (Color.blue(endColor)));
	}

	private void __constructor__(ChangeText changeText, TextView view, int endColor)
	{
		this.$$robo$$android_transition_ChangeText_4$__constructor__(changeText, view, endColor);
	}

	public ChangeTextClosure4(ChangeText changeText, TextView view, int endColor)
	{
		// Initializes __robo_data__ before the constructor call site dispatches on this receiver.
		$$robo$init();
		callConstructor(this, changeText, view, endColor);
	}

	public void onAnimationUpdate(ValueAnimator animation)
	{
		// Every frame goes through the call site in slot 3; after the first link, the cost is a
		// slot read and invokeExact.
		callOnAnimationUpdate(this, animation);
	}

	/**
	 * Leaves view null, so an update on such an instance throws at setTextColor.
	 */
	public ChangeTextClosure4()
	{
		$$robo$init();
	}

	protected void $$robo$init()
	{
		if (__robo_data__ == null) {__robo_data__ = initData(this);}
	}

	public java.lang.Object $$robo$getData()
	{
		return __robo_data__;
	}

	/**
	 * Links slot 0 once from the bootstrap, the lookup, the name, the type and the target handle;
	 * invokeExact needs arguments matching constructorType exactly.
	 */
	private static void callConstructor(ChangeTextClosure4 receiver, ChangeText changeText, TextView view, int endColor)
	{
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
			} catch (LinkageError error) {
				// A stored error is rethrown by get() on each later call, with no new linking
				// attempt.
				linked = Linkage.keep(0, null, error);
			}
		}
		RuntimeException failure = null;
		try {
			((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver, changeText, view, endColor);
		} catch(Throwable t) {
			// Rethrows the target's throwable as it is, including checked exceptions.
			failure = Linkage.pass(t);
		}
		if (failure != null) throw failure;
	}

	private static java.lang.invoke.MethodHandle bootstrapHandle()
	{
		// Slot 1's bootstrap handle is shared by the constructor and update sites.
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
			} catch(ReflectiveOperationException e) {
				// Converts the reflective exception to a LinkageError before caching it.
				linked = Linkage.keep(1, null, Linkage.failure(e));
			} catch(LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}

		return (java.lang.invoke.MethodHandle) linked.get();
	}

	private static java.lang.invoke.MethodType bootstrapType()
	{
		Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class};
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
	}

	private static java.lang.invoke.MethodType constructorType()
	{
		// Has one more leading receiver parameter than constructorImplType, which findSpecial
		// adds; a mismatch makes site() throw WrongMethodTypeException.
		Class<?>[] parameters = {ChangeTextClosure4.class, ChangeText.class, TextView.class, int.class};
		return java.lang.invoke.MethodType.methodType(void.class, parameters);
	}

	private static java.lang.invoke.MethodHandle constructorHandle()
	{
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				// The special caller is this class, so the private body is bound without virtual
				// dispatch.
				linked = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(ChangeTextClosure4.class, "$$robo$$android_transition_ChangeText_4$__constructor__", constructorImplType(), ChangeTextClosure4.class), null);
			} catch(ReflectiveOperationException e) {
				linked = Linkage.keep(2, null, Linkage.failure(e));
			} catch(LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}

		return (java.lang.invoke.MethodHandle) linked.get();
	}

	private static java.lang.invoke.MethodType constructorImplType()
	{
		Class<?>[] parameters = {ChangeText.class, TextView.class, int.class};
		return java.lang.invoke.MethodType.methodType(void.class, parameters);
	}

	private static void callOnAnimationUpdate(ChangeTextClosure4 receiver, ValueAnimator animation)
	{
		// Slot 3 holds the update site and slot 4 its target handle.
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "onAnimationUpdate", onAnimationUpdateType(), onAnimationUpdateHandle()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		RuntimeException failure = null;
		try {
			((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver, animation);
		} catch(Throwable t) {
			failure = Linkage.pass(t);
		}
		if (failure != null) throw failure;
	}

	private static java.lang.invoke.MethodType onAnimationUpdateType()
	{
		// Must match onAnimationUpdateImplType with the receiver added in front.
		Class<?>[] parameters = {ChangeTextClosure4.class, ValueAnimator.class};
		return java.lang.invoke.MethodType.methodType(void.class, parameters);
	}

	private static java.lang.invoke.MethodHandle onAnimationUpdateHandle()
	{
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(ChangeTextClosure4.class, "$$robo$$android_transition_ChangeText_4$onAnimationUpdate", onAnimationUpdateImplType(), ChangeTextClosure4.class), null);
			} catch(ReflectiveOperationException e) {
				linked = Linkage.keep(4, null, Linkage.failure(e));
			} catch(LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}

		return (java.lang.invoke.MethodHandle) linked.get();
	}

	private static java.lang.invoke.MethodType onAnimationUpdateImplType()
	{
		Class<?>[] parameters = {ValueAnimator.class};
		return java.lang.invoke.MethodType.methodType(void.class, parameters);
	}

	/**
	 * Slot 5's site takes the receiver and returns the object that is stored in __robo_data__.
	 */
	private static java.lang.Object initData(ChangeTextClosure4 receiver)
	{
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		RuntimeException failure = null;
		Object result = null;
		try {
			result = (java.lang.Object) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver);
		} catch(Throwable t) {
			failure = Linkage.pass(t);
		}
		if (failure != null) throw failure;
		return result;
	}

	private static java.lang.invoke.MethodHandle initBootstrapHandle()
	{
		// Slot 6 holds bootstrapInit, whose type has no MethodHandle parameter.
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
			} catch(ReflectiveOperationException e) {
				linked = Linkage.keep(6, null, Linkage.failure(e));
			} catch(LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}

		return (java.lang.invoke.MethodHandle) linked.get();
	}

	private static java.lang.invoke.MethodType initBootstrapType()
	{
		Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
	}

	private static java.lang.invoke.MethodType initType()
	{
		Class<?>[] parameters = {ChangeTextClosure4.class};
		return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
	}

	// Lazily linked call sites and method handles, or the error raised while linking them.
	private static final class Linkage {
	/**
	 * Static, so every instance shares the seven linked slots; the indices follow the same layout
	 * as in the other closure.
	 */
	static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(7);
	
	final java.lang.Object value;
	final java.lang.LinkageError error;
	
	Linkage(java.lang.Object value, java.lang.LinkageError error) {
	this.value = value;
	this.error = error;
	}
	static Linkage keep(int index, java.lang.Object value, java.lang.LinkageError error) {
	// The first entry stored wins a race, and the re-read returns that entry to every thread.
	cells.compareAndSet(index, null, new Linkage(value, error));
	return cells.get(index);
	}
	java.lang.Object get() {
	if (error != null) {
	throw error;
	}
	return value;
	}
	/**
	 * Checks that the bootstrap result is a CallSite whose target type equals args[2], the
	 * requested MethodType.
	 */
	static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
	try {
	java.lang.Object callSite = bootstrap.invokeWithArguments(args);
	if (!(callSite instanceof java.lang.invoke.CallSite)) {
	throw new java.lang.ClassCastException();
	}
	if (!((java.lang.invoke.CallSite) callSite).getTarget().type().equals(args[2])) {
	throw new java.lang.invoke.WrongMethodTypeException();
	}
	return callSite;
	} catch (Error error) {
	throw error;
	} catch (java.lang.Throwable thrown) {
	// Non-Error throwables are wrapped in BootstrapMethodError, which callers catch as a
	// LinkageError.
	throw new java.lang.BootstrapMethodError(thrown);
	}
	}
	/**
	 * Checks that the bootstrap takes a Lookup first and at least two parameters, then converts
	 * its result to the Class given in args[2].
	 */
	static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
	try {
	if (bootstrap.type().parameterCount() < 2
	|| bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
	throw new java.lang.BootstrapMethodError();
	}
	Class resultType = (Class) args[2];
	return java.lang.invoke.MethodHandles.identity(resultType).invoke(bootstrap.invokeWithArguments(args));
	} catch (Error error) {
	throw error;
	} catch (java.lang.Throwable thrown) {
	throw new java.lang.BootstrapMethodError(thrown);
	}
	}
	
	/**
	 * Reuses a LinkageError cause when there is one, and otherwise maps the exception type to the
	 * matching Error.
	 */
	static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
	if(e.getCause() instanceof java.lang.LinkageError) {
	return (java.lang.LinkageError) e.getCause();
	}
	java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(e.getMessage());
	if(e instanceof java.lang.IllegalAccessException) {
	error = new java.lang.IllegalAccessError(e.getMessage());
	}
	if(e instanceof java.lang.NoSuchMethodException) {
	error = new java.lang.NoSuchMethodError(e.getMessage());
	}
	if(e instanceof java.lang.NoSuchFieldException) {
	error = new java.lang.NoSuchFieldError(e.getMessage());
	}
	error.initCause(e.getCause()==null?e:e.getCause());
	return error;
	}
	
	// Rethrows any throwable unchecked; the return type only lets callers write "throw".
	static <T extends Throwable> java.lang.RuntimeException pass(java.lang.Throwable error) throws T {
	    // The cast to T is unchecked after erasure, so the same throwable propagates.
	    throw (T) error;
	}
	
	}
}
