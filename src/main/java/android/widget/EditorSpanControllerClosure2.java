/*
 * Serves as the delete listener for an easy-edit span: a delete click removes the span's text from
 * the editor's text view and then drops the span. The constructor and onDeleteClick each go
 * through a static link method. On first use, that method has InvokeDynamicSupport.bootstrap build
 * a CallSite from the name, type and a handle to the matching private $$robo$$ method, then calls
 * the site's target with invokeExact. The shared Linkage.cells array caches each built site, each
 * handle and any linking error by slot, so later calls skip linking. $$robo$init runs before the
 * constructor's link call so that __robo_data__ is filled through the "initializing" site first.
 */
package android.widget;

import android.text.Editable;
import android.text.style.EasyEditSpan;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class EditorSpanControllerClosure2 implements Editor.EasyEditDeleteListener, ShadowedObject {
	/**
	 * Set through the constructor call site; onDeleteClick reaches the editor and its text view
	 * through it.
	 */
	Editor.SpanController spanController;
	/**
	 * Per-instance data returned by the "initializing" call site and handed out by $$robo$getData.
	 */
	public Object __robo_data__;
	/**
	 * The null check fills the data at most once per instance, so a repeated call keeps the first
	 * value.
	 */
	protected void $$robo$init() {
		if (this.__robo_data__ == null) {
			this.__robo_data__ = linkInitializing(this);
		}
	}

	private void $$robo$$android_widget_Editor_SpanController_2$__constructor__(Editor.SpanController controller) {
		this.spanController = controller;
	}

	/**
	 * getSpanStart and getSpanEnd return -1 for a span not attached to the text, so notification
	 * and deletion run only for an attached span. For a span covering 4 to 9, notification 1 is
	 * sent, then deleteText_internal(4, 9) removes five characters.
	 */
	private final void $$robo$$android_widget_Editor_SpanController_2$onDeleteClick(EasyEditSpan span) {
		// The cast requires the text view's current text to be an Editable, or a
		// ClassCastException is thrown before anything changes.
		Editable editable = (Editable)this.spanController.editor.mTextView.getText();
		int start = editable.getSpanStart(span);
		int end = editable.getSpanEnd(span);
		if (start >= 0 && end >= 0) {
			this.spanController.sendEasySpanNotification(1, span);
			this.spanController.editor.mTextView.deleteText_internal(start, end);
		}

		// Sits outside the range check, so the span is removed even when it was not attached or
		// had no range.
		editable.removeSpan(span);
	}

	private void __constructor__(Editor.SpanController controller) {
		this.$$robo$$android_widget_Editor_SpanController_2$__constructor__(controller);
	}

	/**
	 * Initialises __robo_data__ before the constructor call site is linked or invoked.
	 */
	public EditorSpanControllerClosure2(Editor.SpanController controller) {
		this.$$robo$init();
		linkConstructor(this, controller);
	}

	@Override
	public void onDeleteClick(EasyEditSpan span) {
		linkOnDeleteClick(this, span);
	}

	public EditorSpanControllerClosure2() {
		this.$$robo$init();
	}

	public Object $$robo$getData() {
		return this.__robo_data__;
	}

	/**
	 * Slot 0 holds the constructor site. The first caller finds it empty, builds the site and
	 * stores either the site or the LinkageError. When two threads link at once, both may build a
	 * site, but keep makes both use whichever was stored first.
	 */
	private static void linkConstructor(EditorSpanControllerClosure2 self, Editor.SpanController controller) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}

		// As a statement, invokeExact is typed (EditorSpanControllerClosure2, SpanController)void,
		// which must equal the site's target type exactly; pass rethrows any throwable unchanged.
		try {
			((CallSite)linked.get()).getTarget().invokeExact(self, controller);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 1 caches the static bootstrap handle. A lookup failure is turned into a LinkageError by
	 * failure and stored, so every later call rethrows it.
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

		return (MethodHandle)linked.get();
	}

	/**
	 * Matches the four values site passes to the bootstrap: lookup, name, method type and target
	 * handle.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType constructorType() {
		Class<?>[] parameters = new Class[]{EditorSpanControllerClosure2.class, Editor.SpanController.class};
		return MethodType.methodType(Void.TYPE, parameters);
	}

	/**
	 * Slot 2 caches the handle. findSpecial with this class as caller reaches the private method
	 * without virtual dispatch and adds the receiver as the first parameter, so the handle's type
	 * equals constructorType.
	 */
	private static MethodHandle constructorHandle() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(EditorSpanControllerClosure2.class, "$$robo$$android_widget_Editor_SpanController_2$__constructor__", constructorHandleType(), EditorSpanControllerClosure2.class), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(2, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}

		return (MethodHandle)linked.get();
	}

	private static MethodType constructorHandleType() {
		Class<?>[] parameters = new Class[]{Editor.SpanController.class};
		return MethodType.methodType(Void.TYPE, parameters);
	}

	/**
	 * Slots 3 and 4 follow the constructor pattern, with a site typed
	 * (EditorSpanControllerClosure2, EasyEditSpan)void.
	 */
	private static void linkOnDeleteClick(EditorSpanControllerClosure2 self, EasyEditSpan span) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onDeleteClick", onDeleteClickType(), onDeleteClickHandle()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}

		try {
			((CallSite)linked.get()).getTarget().invokeExact(self, span);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType onDeleteClickType() {
		Class<?>[] parameters = new Class[]{EditorSpanControllerClosure2.class, EasyEditSpan.class};
		return MethodType.methodType(Void.TYPE, parameters);
	}

	private static MethodHandle onDeleteClickHandle() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(EditorSpanControllerClosure2.class, "$$robo$$android_widget_Editor_SpanController_2$onDeleteClick", onDeleteClickHandleType(), EditorSpanControllerClosure2.class), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(4, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}

		return (MethodHandle)linked.get();
	}

	private static MethodType onDeleteClickHandleType() {
		Class<?>[] parameters = new Class[]{EasyEditSpan.class};
		return MethodType.methodType(Void.TYPE, parameters);
	}

	/**
	 * Slot 5 holds the "initializing" site. It is built by bootstrapInit with only lookup, name
	 * and type, and its target returns the object stored in __robo_data__.
	 */
	private static Object linkInitializing(EditorSpanControllerClosure2 self) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}

		try {
			return (Object)((CallSite)linked.get()).getTarget().invokeExact(self);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapInitHandle() {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(6, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}

		return (MethodHandle)linked.get();
	}

	private static MethodType bootstrapInitType() {
		Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType initializingType() {
		Class<?>[] parameters = new Class[]{EditorSpanControllerClosure2.class};
		return MethodType.methodType(Object.class, parameters);
	}

	// Caches each linked call site or handle, or the error hit while linking it, by slot.
	private static final class Linkage {
		/**
		 * The CallSite or MethodHandle for a slot; null whenever error is set.
		 */
		final Object value;
		final LinkageError error;
		/**
		 * Seven slots, indexed 0 to 6 by the link methods; an empty slot means that entry has not
		 * been linked yet.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet stores only into an empty slot, and the slot is then re-read, so the first
		 * stored Linkage wins even if it holds an error. If two threads fill slot 3, the second
		 * thread's store fails and it gets the first thread's entry.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		/**
		 * Rethrows the stored error on every call, so a failed link fails each later use the same
		 * way.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		/**
		 * arguments[2] is the MethodType, since callers pass lookup, name and type first. A
		 * bootstrap result that is not a CallSite, or whose target type differs, is rejected.
		 * Non-Error throwables are wrapped in BootstrapMethodError, a LinkageError, so the link
		 * methods' catch stores them.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				} else {
					return made;
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				} else {
					return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * A LinkageError cause is returned as is; otherwise the exception type picks the error.
		 * For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with the
		 * same message, caused by that exception.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError)thrown.getCause();
			} else {
				LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
				if (thrown instanceof IllegalAccessException) {
					error = new IllegalAccessError(thrown.getMessage());
				}

				if (thrown instanceof NoSuchMethodException) {
					error = new NoSuchMethodError(thrown.getMessage());
				}

				if (thrown instanceof NoSuchFieldException) {
					error = new NoSuchFieldError(thrown.getMessage());
				}

				error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
				return error;
			}
		}

		// Rethrows any throwable without the compiler requiring it to be declared.
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T)thrown;
		}
	}
}
