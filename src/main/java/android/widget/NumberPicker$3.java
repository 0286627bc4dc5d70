/*
 * Routes a NumberPicker's focus changes through Robolectric's dynamic-call support. Gaining focus
 * selects all text in the picker's input field. Losing focus clears that selection and asks the
 * picker to validate the field. Each public entry point forwards to a static site helper, which
 * links a CallSite once through InvokeDynamicSupport and then invokes its target, and that target
 * reaches the matching private body. Linkage caches those sites, handles and link errors in a
 * shared array of cells, and the constructor must run $$robo$init before its site so __robo_data__
 * exists first.
 */
package android.widget;

import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * ShadowedObject is served by $$robo$getData, which hands out the per-instance __robo_data__.
 */
public class NumberPicker$3 implements View.OnFocusChangeListener, ShadowedObject {

	/**
	 * Picker that owns this listener; it stays null until the constructor body runs, and both
	 * branches of the focus body read it.
	 */
	NumberPicker this$0;

	public Object $$robo$getData() {
			return __robo_data__;
	}

	/**
	 * Holds the object returned by initSite; $$robo$init fills it only while it is null, so
	 * repeated calls keep the first value.
	 */
	public Object __robo_data__;

	private void $$robo$$android_widget_NumberPicker_3$__constructor__ (NumberPicker picker){
		this.this$0 = picker;
	}

	/**
	 * Reached from onFocusChange through the linked site; the field and method are named as
	 * strings because ReflectionHelpers reaches NumberPicker's private members by name.
	 */
	private final void $$robo$$android_widget_NumberPicker_3$onFocusChange (View view, boolean hasFocus){
		if (hasFocus) {
			ReflectionHelpers.<EditText>getField(this.this$0, "mInputText").selectAll();
		} else {
			// Selection 0 to 0 is an empty range at the start, so no text stays highlighted once
			// focus leaves.
			ReflectionHelpers.<EditText>getField(this.this$0, "mInputText").setSelection(0, 0);
			// ClassParameter.from fixes the parameter type as View, so the lookup finds
			// validateInputTextView(View) whatever the runtime class of view.
			ReflectionHelpers.callInstanceMethod(this.this$0, "validateInputTextView", ReflectionHelpers.ClassParameter.from(View.class, view));
		}
	}

	private void __constructor__ (NumberPicker picker){
		$$robo$$android_widget_NumberPicker_3$__constructor__(picker);
	}

	public NumberPicker$3 (NumberPicker picker){
		// Runs before the constructor site, so the per-instance data is set before the body
		// assigns this$0.
		$$robo$init();
		constructorSite(this, picker);
	}

	public void onFocusChange (View view, boolean hasFocus){
		// Same shape as constructorSite: link once, then invokeExact with the exact
		// (NumberPicker$3, View, boolean)void types.
		focusChangeSite(this, view, hasFocus);
	}

	/**
	 * Leaves this$0 null, so onFocusChange on it throws RuntimeException caused by
	 * NullPointerException.
	 */
	public NumberPicker$3 (){
		$$robo$init();
	}

	protected void $$robo$init() {
		if (__robo_data__ == null) { __robo_data__ = initSite(this); }
	}

	private static void constructorSite(NumberPicker$3 receiver, NumberPicker picker){
		// Cell 0 caches the constructor site; the first caller links it, and later callers reuse
		// the cached site or rethrow its cached error.
		Linkage site = Linkage.cells.get(0);
		if (site == null) {
			// The bootstrap gets the lookup, the name, the call-site type and the handle of the
			// private body, and must return a CallSite whose target type equals constructorType.
			try { site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null); }
			catch (LinkageError error) { site = Linkage.keep(0, null, error); }
		}
		
		// invokeExact needs the static types to equal the target type exactly; any Throwable from
		// the body is rethrown unchanged through Linkage.pass.
		try { ((CallSite) site.get()).getTarget().invokeExact(receiver, picker); }
		catch (Throwable thrown) { throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle(){
		Linkage site = Linkage.cells.get(1);
		if (site == null) {
			// Cell 1 holds the bootstrap handle shared by the constructor and focus sites; a
			// reflective failure is turned into a LinkageError and cached in its place.
			try { site = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); }
			catch (ReflectiveOperationException error) { site = Linkage.keep(1, null, Linkage.failure(error)); }
			catch (LinkageError error) { site = Linkage.keep(1, null, error); }
		}
		return (MethodHandle) site.get();
	}

	private static MethodType bootstrapType(){
		return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class});
	}

	private static MethodType constructorType(){
		// The call-site type lists the receiver first; constructorImplType leaves it out because
		// findSpecial prepends the receiver to the handle it returns, so the two match.
		return MethodType.methodType(void.class, new Class<?>[] {NumberPicker$3.class, NumberPicker.class});
	}

	private static MethodHandle constructorHandle(){
		Linkage site = Linkage.cells.get(2);
		if (site == null) {
			// findSpecial with this class as caller binds the private body directly, without
			// virtual dispatch.
			try { site = Linkage.keep(2, MethodHandles.lookup().findSpecial(NumberPicker$3.class, "$$robo$$android_widget_NumberPicker_3$__constructor__", constructorImplType(), NumberPicker$3.class), null); }
			catch (ReflectiveOperationException error) { site = Linkage.keep(2, null, Linkage.failure(error)); }
			catch (LinkageError error) { site = Linkage.keep(2, null, error); }
		}
		return (MethodHandle) site.get();
	}

	private static MethodType constructorImplType(){
		return MethodType.methodType(void.class, new Class<?>[] {NumberPicker.class});
	}

	private static void focusChangeSite(NumberPicker$3 receiver, View view, boolean hasFocus){
		Linkage site = Linkage.cells.get(3);
		if (site == null) {
			try { site = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onFocusChange", focusChangeType(), focusChangeHandle()), null); }
			catch (LinkageError error) { site = Linkage.keep(3, null, error); }
		}
		
		try { ((CallSite) site.get()).getTarget().invokeExact(receiver, view, hasFocus); }
		catch (Throwable thrown) { throw Linkage.pass(thrown);
		}
	}

	private static MethodType focusChangeType(){
		return MethodType.methodType(void.class, new Class<?>[] {NumberPicker$3.class, View.class, boolean.class});
	}

	private static MethodHandle focusChangeHandle(){
		Linkage site = Linkage.cells.get(4);
		if (site == null) {
			try { site = Linkage.keep(4, MethodHandles.lookup().findSpecial(NumberPicker$3.class, "$$robo$$android_widget_NumberPicker_3$onFocusChange", focusChangeImplType(), NumberPicker$3.class), null); }
			catch (ReflectiveOperationException error) { site = Linkage.keep(4, null, Linkage.failure(error)); }
			catch (LinkageError error) { site = Linkage.keep(4, null, error); }
		}
		return (MethodHandle) site.get();
	}

	private static MethodType focusChangeImplType(){
		return MethodType.methodType(void.class, new Class<?>[] {View.class, boolean.class});
	}

	private static Object initSite(NumberPicker$3 receiver){
		Linkage site = Linkage.cells.get(5);
		if (site == null) {
			// bootstrapInit takes no target handle, so the arguments end with the type.
			try { site = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null); }
			catch (LinkageError error) { site = Linkage.keep(5, null, error); }
		}
		
		try { return ((CallSite) site.get()).getTarget().invokeExact(receiver); }
		catch (Throwable thrown) { throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle initBootstrapHandle(){
		Linkage site = Linkage.cells.get(6);
		if (site == null) {
			try { site = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null); }
			catch (ReflectiveOperationException error) { site = Linkage.keep(6, null, Linkage.failure(error)); }
			catch (LinkageError error) { site = Linkage.keep(6, null, error); }
		}
		return (MethodHandle) site.get();
	}

	private static MethodType initBootstrapType(){
		return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
	}

	private static MethodType initType(){
		return MethodType.methodType(Object.class, new Class<?>[] {NumberPicker$3.class});
	}

	// Resolves each call site or method handle once and caches it, or the linkage error, per cell.
	private static final class Linkage {

		/**
		 * One cell per fixed index 0 to 6 used above; a new site needs its own index and a larger
		 * array.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

		final Object value;

		final LinkageError error;

		Linkage(Object value, LinkageError error){
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error){
			// compareAndSet lets only the first result into an empty cell; a caller that loses the
			// race gets the winner's entry back, so every caller sees one value or one error.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get(){
			// A cached error is thrown again on each later use, so a failed link is not retried.
			if (error != null) throw error;
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments){
			try { Object site = bootstrap.invokeWithArguments(arguments);
				if (!(site instanceof CallSite)) throw new ClassCastException();
				// arguments[2] is the requested MethodType, after lookup and name; a site with any
				// other target type is rejected here.
				if (!((CallSite) site).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
				return site; }
			catch (Error error) { throw error; }
			catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
		}

		static Object constant(MethodHandle bootstrap, Object... arguments){
			try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); }
			catch (Error error) { throw error; }
			catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
		}

		static LinkageError failure(ReflectiveOperationException thrown){
			// Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
			// cause is that exception; one whose cause is already a LinkageError yields that cause
			// as is.
			if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		/**
		 * The cast to T is erased at run time, so any Throwable, checked or not, leaves unwrapped;
		 * the RuntimeException return type only lets callers write throw, and the method never
		 * returns normally.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
