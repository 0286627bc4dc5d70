/*
 * Implements the listener that finishes a text-change animation. When the animation ends it
 * replaces the TextView's text only if the view still shows the start text, restores the selection
 * on an EditText through ChangeText's setSelection, and then applies the end color. The public
 * constructor and onAnimationEnd do not run their bodies directly: static helpers link call sites
 * through Robolectric's InvokeDynamicSupport bootstrap, which reaches the private $$robo$$ methods
 * through findSpecial handles. Linkage caches each linked site, handle or linking error in seven
 * static slots shared by all instances. $$robo$init must fill __robo_data__ before the constructor
 * call site is used.
 */
package android.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.internal.bytecode.ShadowedObject;

public class ChangeTextClosure3 extends AnimatorListenerAdapter implements ShadowedObject
{

	/**
	 * Per-instance object returned by the "initializing" call site; $$robo$init sets it only while
	 * it is null, and $$robo$getData hands it out.
	 */
	public java.lang.Object __robo_data__;

	/**
	 * Text the view must still show when the animation ends for the swap to happen; it is compared
	 * with equals, so a null value throws NullPointerException in onAnimationEnd.
	 */
	CharSequence startText;

	TextView view;

	CharSequence endText;

	/**
	 * Selection bounds, used only when the view is an EditText, together with endSelectionEnd
	 * below.
	 */
	int endSelectionStart;

	int endSelectionEnd;

	/**
	 * Color applied at the end whether or not the text was replaced.
	 */
	int endColor;

	/**
	 * Receiver of the reflective setSelection call.
	 */
	ChangeText changeText;

	// Original constructor body, reached through the Robolectric call site.
	private void $$robo$$android_transition_ChangeText_3$__constructor__(ChangeText changeText, CharSequence startText, TextView view, CharSequence endText, int endSelectionStart, int endSelectionEnd, int endColor)
	{
		this.changeText = changeText;
		this.startText = startText;
		this.view = view;
		this.endText = endText;
		this.endSelectionStart = endSelectionStart;
		this.endSelectionEnd = endSelectionEnd;
		this.endColor = endColor;
	}

	// Original onAnimationEnd body, reached through the Robolectric call site.
	final private void $$robo$$android_transition_ChangeText_3$onAnimationEnd(Animator animation)
	{
		// Skips the swap when the view's text changed during the animation; for example, with
		// startText "Hi" and the view now showing "Hey", the text is left alone but the color
		// below is still set.
		if ( startText.equals(view.getText()) ) {
					view.setText(endText);

					if (view instanceof EditText) {
						// setSelection is looked up by name with exact parameter types (EditText,
						// int, int), so renaming it or changing its signature fails only at run
						// time.
						org.robolectric.util.ReflectionHelpers.callInstanceMethod(changeText, "setSelection", org.robolectric.util.ReflectionHelpers.ClassParameter.from(EditText.class, (EditText) view), org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, endSelectionStart), org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, endSelectionEnd));
					}
				}

				// Outside the text check, so the end color is set in both branches.
				view.setTextColor(endColor);
	}

	/**
	 * Only forwards to the $$robo$$ body; the name matches the "__constructor__" name given to the
	 * call site.
	 */
	private void __constructor__(ChangeText changeText, CharSequence startText, TextView view, CharSequence endText, int endSelectionStart, int endSelectionEnd, int endColor)
	{
		this.$$robo$$android_transition_ChangeText_3$__constructor__(changeText, startText, view, endText, endSelectionStart, endSelectionEnd, endColor);
	}

	public ChangeTextClosure3(ChangeText changeText, CharSequence startText, TextView view, CharSequence endText, int endSelectionStart, int endSelectionEnd, int endColor)
	{
		// Runs first so that __robo_data__ exists before the constructor call site dispatches on
		// this receiver.
		$$robo$init();
		callConstructor(this, changeText, startText, view, endText, endSelectionStart, endSelectionEnd, endColor);
	}

	public void onAnimationEnd(Animator animation)
	{
		// The animation argument is passed through unchanged; the body does not read it.
		callOnAnimationEnd(this, animation);
	}

	/**
	 * Leaves every captured field null or zero, so onAnimationEnd on such an instance throws at
	 * startText.equals.
	 */
	public ChangeTextClosure3()
	{
		$$robo$init();
	}

	protected void $$robo$init()
	{
		// The null check keeps initialization to a single initData call, even when $$robo$init is
		// reached more than once.
		if (__robo_data__ == null) {__robo_data__ = initData(this);}
	}

	public java.lang.Object $$robo$getData()
	{
		return __robo_data__;
	}

	/**
	 * Links slot 0 on first use from the bootstrap handle, this class's lookup, the name, the type
	 * and the target handle, then calls it with invokeExact, which needs arguments matching
	 * constructorType exactly: the receiver followed by the seven values.
	 */
	private static void callConstructor(ChangeTextClosure3 receiver, ChangeText changeText, CharSequence startText, TextView view, CharSequence endText, int endSelectionStart, int endSelectionEnd, int endColor)
	{
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
			} catch (LinkageError error) {
				// Caching the error means later calls rethrow the same LinkageError from get()
				// without trying to link again.
				linked = Linkage.keep(0, null, error);
			}
		}
		RuntimeException failure = null;
		try {
			((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver, changeText, startText, view, endText, endSelectionStart, endSelectionEnd, endColor);
		} catch(Throwable t) {
			// pass rethrows t itself, so exceptions from the target reach the caller unwrapped.
			failure = Linkage.pass(t);
		}
		if (failure != null) throw failure;
	}

	/**
	 * Slot 1 holds the handle for InvokeDynamicSupport.bootstrap; the constructor and
	 * onAnimationEnd sites both use it.
	 */
	private static java.lang.invoke.MethodHandle bootstrapHandle()
	{
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
			} catch(ReflectiveOperationException e) {
				// Turns the reflective exception into the matching LinkageError, so that every
				// slot stores only LinkageErrors.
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
		// The receiver comes first here, while constructorImplType leaves it out, because
		// findSpecial adds the receiver as a leading parameter; the two types must stay in step or
		// site() rejects the call site.
		Class<?>[] parameters = {ChangeTextClosure3.class, ChangeText.class, CharSequence.class, TextView.class, CharSequence.class, int.class, int.class, int.class};
		return java.lang.invoke.MethodType.methodType(void.class, parameters);
	}

	private static java.lang.invoke.MethodHandle constructorHandle()
	{
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				// findSpecial with this class as the special caller binds the private method
				// without virtual dispatch; lookup() is taken inside the class, so it has private
				// access.
				linked = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(ChangeTextClosure3.class, "$$robo$$android_transition_ChangeText_3$__constructor__", constructorImplType(), ChangeTextClosure3.class), null);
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
		Class<?>[] parameters = {ChangeText.class, CharSequence.class, TextView.class, CharSequence.class, int.class, int.class, int.class};
		return java.lang.invoke.MethodType.methodType(void.class, parameters);
	}

	private static void callOnAnimationEnd(ChangeTextClosure3 receiver, Animator animation)
	{
		// Same linking pattern as callConstructor, using slot 3 for the site and slot 4 for the
		// target handle.
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "onAnimationEnd", onAnimationEndType(), onAnimationEndHandle()), null);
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

	private static java.lang.invoke.MethodType onAnimationEndType()
	{
		Class<?>[] parameters = {ChangeTextClosure3.class, Animator.class};
		return java.lang.invoke.MethodType.methodType(void.class, parameters);
	}

	private static java.lang.invoke.MethodHandle onAnimationEndHandle()
	{
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(ChangeTextClosure3.class, "$$robo$$android_transition_ChangeText_3$onAnimationEnd", onAnimationEndImplType(), ChangeTextClosure3.class), null);
			} catch(ReflectiveOperationException e) {
				linked = Linkage.keep(4, null, Linkage.failure(e));
			} catch(LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}

		return (java.lang.invoke.MethodHandle) linked.get();
	}

	private static java.lang.invoke.MethodType onAnimationEndImplType()
	{
		Class<?>[] parameters = {Animator.class};
		return java.lang.invoke.MethodType.methodType(void.class, parameters);
	}

	/**
	 * Uses slot 5 with bootstrapInit and no target handle; the call site takes the receiver and
	 * returns the data object that $$robo$init stores.
	 */
	private static java.lang.Object initData(ChangeTextClosure3 receiver)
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
		// Slot 6 holds the three-argument bootstrapInit handle, which differs from slot 1's
		// bootstrap only in lacking the target handle parameter.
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
		Class<?>[] parameters = {ChangeTextClosure3.class};
		return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
	}

	// Lazily linked call sites and method handles, or the error raised while linking them.
	private static final class Linkage {
	/**
	 * Slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 onAnimationEnd site, 4 its
	 * handle, 5 init site, 6 init bootstrap.
	 */
	static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(7);
	
	final java.lang.Object value;
	final java.lang.LinkageError error;
	
	Linkage(java.lang.Object value, java.lang.LinkageError error) {
	this.value = value;
	this.error = error;
	}
	static Linkage keep(int index, java.lang.Object value, java.lang.LinkageError error) {
	// When two threads race to link a slot, compareAndSet keeps the first entry, and the re-read
	// makes the losing thread return the winner's entry.
	cells.compareAndSet(index, null, new Linkage(value, error));
	return cells.get(index);
	}
	/**
	 * An entry holds either a value or an error; a cached error is thrown on every get.
	 */
	java.lang.Object get() {
	if (error != null) {
	throw error;
	}
	return value;
	}
	/**
	 * args holds the lookup, name and type, plus a target handle where one is given, with the
	 * MethodType at index 2; the site's target type must equal that type, because invokeExact
	 * would otherwise fail at each call.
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
	// BootstrapMethodError is a LinkageError, so the callers' catch blocks cache it in the slot.
	throw new java.lang.BootstrapMethodError(thrown);
	}
	}
	/**
	 * Requires a bootstrap whose first parameter is Lookup and which takes at least two
	 * parameters, reads args[2] as the result Class, and passes the bootstrap result through
	 * identity(resultType) to convert it.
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
	 * A LinkageError already in the cause is returned as it is; otherwise IllegalAccessException,
	 * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and other
	 * exceptions map to IncompatibleClassChangeError.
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
	// The cause is e's own cause when it has one, else e itself.
	error.initCause(e.getCause()==null?e:e.getCause());
	return error;
	}
	
	// Rethrows any throwable unchecked; the return type only lets callers write "throw".
	static <T extends Throwable> java.lang.RuntimeException pass(java.lang.Throwable error) throws T {
	    // T erases to Throwable, so this cast checks nothing and the original throwable is thrown
	    // as is.
	    throw (T) error;
	}
	
	}
}
