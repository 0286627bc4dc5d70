/*
 * When an animation ends, this listener removes a bitmap drawable from a scene root's overlay and
 * makes a view visible again. It does not run these bodies directly: each goes through a call site
 * linked at run time by Robolectric's InvokeDynamicSupport. Construction first fetches
 * per-instance data through the init call site. The four-argument constructor then routes its
 * arguments through a call site whose target stores them in fields, and onAnimationEnd likewise
 * routes to a private method that does the overlay and visibility work. The nested Linkage class
 * caches each bootstrap handle, target handle and linked call site, or the error linking raised,
 * in one of seven shared cells.
 */
package android.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ChangeBoundsClosure4 extends AnimatorListenerAdapter implements ShadowedObject {
	/**
	 * Set from the init call site and handed back by $$robo$getData; null until $$robo$init runs.
	 */
	public Object __robo_data__;

	public ChangeBoundsClosure4() {
	$$robo$init();
	}

	protected void $$robo$init() {
	// The null check keeps data already present, so a second call neither relinks nor replaces it.
	if (this.__robo_data__ == null) this.__robo_data__ = this.invokeInit();
	}

	private void __constructor__(ChangeBounds bounds, ViewGroup sceneRoot, BitmapDrawable drawable, View view) {
	$$robo$$android_transition_ChangeBounds_4$__constructor__(bounds, sceneRoot, drawable, view);
	}

	private void $$robo$$android_transition_ChangeBounds_4$__constructor__(ChangeBounds bounds, ViewGroup sceneRoot, BitmapDrawable drawable, View view) {
	// Target of the constructor call site and the only place the four fields are assigned.
	this.changeBounds = bounds;this.sceneRoot = sceneRoot;this.drawable = drawable;this.view = view;
	}

	public ChangeBoundsClosure4(ChangeBounds bounds, ViewGroup sceneRoot, BitmapDrawable drawable, View view) {
	$$robo$init();
	// Instance data is fetched before the arguments are routed to the field-storing target.
	this.invokeConstructor(bounds, sceneRoot, drawable, view);
	}

	@Override
	public void onAnimationEnd(Animator animation) {
	this.invokeOnAnimationEnd(animation);
	}

	@Override
	public Object $$robo$getData() {
	return __robo_data__;
	}

	/**
	 * These four fields stay null unless the four-argument constructor ran; the end-of-animation
	 * body dereferences sceneRoot and view.
	 */
	ChangeBounds changeBounds;
	BitmapDrawable drawable;
	ViewGroup sceneRoot;
	View view;
	private final void $$robo$$android_transition_ChangeBounds_4$onAnimationEnd(Animator animation) {
	sceneRoot.getOverlay().remove(drawable);this.view.setVisibility(View.VISIBLE);
	}

	private void invokeConstructor(ChangeBounds bounds, ViewGroup sceneRoot, BitmapDrawable drawable, View view) {
	// Cell 0 holds the linked constructor call site; on a miss it is built from the bootstrap
	// handle (cell 1) and the target handle (cell 2), and a LinkageError raised while linking is
	// cached in its place.
	Linkage linked = Linkage.cells.get(0);
	if (linked == null) {
		try {
			linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
			}
		catch(LinkageError error) {
			linked = Linkage.keep(0, null, error);
			}
		}
	// invokeExact needs the site's type to match exactly, (ChangeBoundsClosure4, ChangeBounds,
	// ViewGroup, BitmapDrawable, View)void, which site() checked when linking; any throwable,
	// checked or not, is rethrown unchanged through pass.
	try {
		((CallSite)linked.get()).getTarget().invokeExact(this, bounds, sceneRoot, drawable, view);
		return;
		}
	catch(Throwable thrown) {
		{
			throw Linkage.<RuntimeException>pass(thrown);
			}
		}
	}

	private static MethodHandle bootstrapHandle() {
	Linkage linked = Linkage.cells.get(1);
	if (linked == null) {
		try {
			// Resolves the static bootstrap with the four-parameter shape from bootstrapType; a
			// lookup failure becomes the matching LinkageError and is cached.
			linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
			}
		catch(ReflectiveOperationException error) {
			linked = Linkage.keep(1, null, Linkage.failure(error));
			}
		catch(LinkageError error) {
			linked = Linkage.keep(1, null, error);
			}
		}
	return (MethodHandle)linked.get();
	}

	private static MethodType bootstrapType() {
	Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
	return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType constructorType() {
	Class<?>[] parameters = new Class<?>[] { ChangeBoundsClosure4.class, ChangeBounds.class, ViewGroup.class, BitmapDrawable.class, View.class};
	return MethodType.methodType(void.class, parameters);
	}

	private static MethodHandle constructorHandle() {
	Linkage linked = Linkage.cells.get(2);
	if (linked == null) {
		try {
			// findSpecial with this class as caller reaches the private method and prepends the
			// receiver, so the handle's type puts ChangeBoundsClosure4 before
			// constructorImplType's four parameters and equals constructorType.
			linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ChangeBoundsClosure4.class, "$$robo$$android_transition_ChangeBounds_4$__constructor__", constructorImplType(), ChangeBoundsClosure4.class), null);
			}
		catch(ReflectiveOperationException error) {
			linked = Linkage.keep(2, null, Linkage.failure(error));
			}
		catch(LinkageError error) {
			linked = Linkage.keep(2, null, error);
			}
		}
	return (MethodHandle)linked.get();
	}

	private static MethodType constructorImplType() {
	Class<?>[] parameters = new Class<?>[] { ChangeBounds.class, ViewGroup.class, BitmapDrawable.class, View.class};
	return MethodType.methodType(void.class, parameters);
	}

	private void invokeOnAnimationEnd(Animator animation) {
	Linkage linked = Linkage.cells.get(3);
	if (linked == null) {
		try {
			// Same pattern as the constructor, using cells 3 and 4; the site's type is
			// (ChangeBoundsClosure4, Animator)void.
			linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", onAnimationEndType(), onAnimationEndHandle()), null);
			}
		catch(LinkageError error) {
			linked = Linkage.keep(3, null, error);
			}
		}
	try {
		((CallSite)linked.get()).getTarget().invokeExact(this, animation);
		return;
		}
	catch(Throwable thrown) {
		{
			throw Linkage.<RuntimeException>pass(thrown);
			}
		}
	}

	private static MethodType onAnimationEndType() {
	Class<?>[] parameters = new Class<?>[] { ChangeBoundsClosure4.class, Animator.class};
	return MethodType.methodType(void.class, parameters);
	}

	private static MethodHandle onAnimationEndHandle() {
	Linkage linked = Linkage.cells.get(4);
	if (linked == null) {
		try {
			linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ChangeBoundsClosure4.class, "$$robo$$android_transition_ChangeBounds_4$onAnimationEnd", onAnimationEndImplType(), ChangeBoundsClosure4.class), null);
			}
		catch(ReflectiveOperationException error) {
			linked = Linkage.keep(4, null, Linkage.failure(error));
			}
		catch(LinkageError error) {
			linked = Linkage.keep(4, null, error);
			}
		}
	return (MethodHandle)linked.get();
	}

	private static MethodType onAnimationEndImplType() {
	Class<?>[] parameters = new Class<?>[] {Animator.class};
	return MethodType.methodType(void.class, parameters);
	}

	private Object invokeInit() {
	Linkage linked = Linkage.cells.get(5);
	if (linked == null) {
		try {
			// The init site uses the three-parameter bootstrapInit and passes no target handle,
			// yet arguments[2] is still the MethodType that site() compares against.
			linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
			}
		catch(LinkageError error) {
			linked = Linkage.keep(5, null, error);
			}
		}
	try {
		// The Object cast makes the invokeExact return type match initType's Object result.
		return (Object)((CallSite)linked.get()).getTarget().invokeExact(this);
		}
	catch(Throwable thrown) {
		{
			throw Linkage.<RuntimeException>pass(thrown);
			}
		}
	}

	private static MethodHandle bootstrapInitHandle() {
	Linkage linked = Linkage.cells.get(6);
	if (linked == null) {
		try {
			linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
			}
		catch(ReflectiveOperationException error) {
			linked = Linkage.keep(6, null, Linkage.failure(error));
			}
		catch(LinkageError error) {
			linked = Linkage.keep(6, null, error);
			}
		}
	return (MethodHandle)linked.get();
	}

	private static MethodType bootstrapInitType() {
	Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
	return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType initType() {
	Class<?>[] parameters = new Class<?>[] {ChangeBoundsClosure4.class};
	return MethodType.methodType(Object.class, parameters);
	}

	// Lazily links the call sites above through Robolectric's bootstrap methods, caching a value or linkage error per cell.
	private static final class Linkage {
		/**
		 * Seven cells: 0, 3 and 5 hold call sites, 1 and 6 bootstrap handles, 2 and 4 target
		 * handles.
		 */
		static final AtomicReferenceArray<Linkage> cells;

		final Object value;

		final LinkageError error;

		Linkage(Object value, LinkageError error) {
		this.value = value;this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
		// compareAndSet lets the first writer win; a racing thread's entry is dropped and every
		// caller gets back the stored one, so a filled cell is never overwritten.
		cells.compareAndSet(cell, null, new Linkage(value, error));
		return cells.get(cell);
		}

		Object get() {
		// A cached error is thrown again on every use, so a failed link is never retried.
		if (this.error != null) {throw this.error;}
		return value;
		}

		static Object site(MethodHandle bootstrap, Object ... arguments) {
		try {
			// Arguments are lookup, name, type and sometimes a target handle, so arguments[2] is
			// the expected MethodType; Errors pass through as they are and any other throwable is
			// wrapped in BootstrapMethodError.
			Object made = bootstrap.invokeWithArguments(arguments);if (!(made instanceof CallSite)) throw new ClassCastException();
			if (!((CallSite)made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
			return made;
			}
		catch(Error error) {throw error;}
		catch(Throwable thrown) {throw new BootstrapMethodError(thrown);}
		}

		static Object constant(MethodHandle bootstrap, Object ... arguments) {
		try {
			if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
			return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			}
		catch(Error error) {throw error;}
		catch(Throwable thrown) {throw new BootstrapMethodError(thrown);}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
		LinkageError error;
			// A LinkageError cause is reused directly; otherwise the exception kind picks the
			// error, so NoSuchMethodException becomes NoSuchMethodError, and an unmatched kind
			// becomes IncompatibleClassChangeError.
			if (thrown.getCause() instanceof LinkageError) error = (LinkageError)thrown.getCause();
			else {
				error = new IncompatibleClassChangeError(thrown.getMessage());
				if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
				if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
				if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
				// The cause is the exception's own cause when present, else the exception itself.
				error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
				}
		return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
		// The cast to T is erased, so any Throwable, checked ones included, is thrown as is and
		// the calling method needs no throws clause; the throw written at each call site only ends
		// that path, since this never returns.
		throw (T) thrown;
		}

		static {cells = new AtomicReferenceArray<>(7);
		}
	}

}
