/*
 * Ties a PopupMenu to a ListPopupWindow.ForwardingListener: when forwarding starts the menu is
 * shown, when it stops the menu is dismissed, and getPopup hands back the popup held by the menu's
 * private mPopup helper. Each overridden method forwards to a static site helper that links a
 * CallSite once through InvokeDynamicSupport and invokes its target, which reaches the matching
 * private body. Linkage caches those sites, handles and link errors in eleven cells. The
 * constructor calls super(view) first, then $$robo$init, then the constructor site that stores the
 * menu.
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
 * Besides the forwarding callbacks, ShadowedObject is served by $$robo$getData returning
 * __robo_data__.
 */
public class PopupMenu$1 extends ListPopupWindow.ForwardingListener implements ShadowedObject {

	/**
	 * Menu that owns this listener; it stays null until the constructor body runs, and all three
	 * private bodies dereference it.
	 */
	PopupMenu this$0;

	public Object $$robo$getData() {
			return __robo_data__;
	}

	protected void $$robo$init() {
		// Assigns only while __robo_data__ is null, so a second call keeps the first value rather
		// than linking new data.
		if (__robo_data__ == null) { __robo_data__ = initSite(this); }
	}

	public Object __robo_data__;

	private void $$robo$$android_widget_PopupMenu_1$__constructor__ (PopupMenu menu, View view){
		this.this$0 = menu;
	}

	/**
	 * Shows the menu and returns true on every path; any exception from show travels back through
	 * the site unchanged.
	 */
	private final boolean $$robo$$android_widget_PopupMenu_1$onForwardingStarted (){
		this.this$0.show();
		return true;
	}

	/**
	 * Mirrors the start body: dismisses the menu and returns true on every path.
	 */
	private final boolean $$robo$$android_widget_PopupMenu_1$onForwardingStopped (){
		this.this$0.dismiss();
		return true;
	}

	private final ListPopupWindow $$robo$$android_widget_PopupMenu_1$getPopup (){
		// The popup comes from the menu's private MenuPopupHelper, read by field name; if mPopup
		// is null this call throws NullPointerException.
		return ReflectionHelpers.<com.android.internal.view.menu.MenuPopupHelper>getField(this.this$0, "mPopup").getPopup();
	}

	private void __constructor__ (PopupMenu menu, View view){
		$$robo$$android_widget_PopupMenu_1$__constructor__(menu, view);
	}

	public PopupMenu$1 (PopupMenu menu, View view){
		// super(view) must come first in a Java constructor, so the ForwardingListener is set up
		// before the per-instance data or this$0 exist.
		super(view);
		// Runs before the constructor site, so __robo_data__ is set before the body assigns
		// this$0.
		$$robo$init();
		constructorSite(this, menu, view);
	}

	protected boolean onForwardingStarted (){
		return forwardingStartedSite(this);
	}

	protected boolean onForwardingStopped (){
		return forwardingStoppedSite(this);
	}

	public ListPopupWindow getPopup (){
		return getPopupSite(this);
	}

	/**
	 * Never builds: super(null) throws NullPointerException, as ForwardingListener reads the view.
	 */
	public PopupMenu$1 (){
		super(null);
		$$robo$init();
	}

	private static void constructorSite(PopupMenu$1 receiver, PopupMenu menu, View view){
		// Cell 0 caches the constructor site; later constructions reuse it or rethrow its cached
		// link error.
		Linkage site = Linkage.cells.get(0);
		if (site == null) {
			// The bootstrap gets the lookup, the name, the call-site type and the handle of the
			// private body, and Linkage.site checks the returned target against constructorType.
			try { site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null); }
			catch (LinkageError error) { site = Linkage.keep(0, null, error); }
		}
		
		// Static types must equal (PopupMenu$1, PopupMenu, View)void exactly; any Throwable from
		// the body passes out through Linkage.pass unwrapped.
		try { ((CallSite) site.get()).getTarget().invokeExact(receiver, menu, view); }
		catch (Throwable thrown) { throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle(){
		Linkage site = Linkage.cells.get(1);
		if (site == null) {
			// Cell 1 holds the bootstrap handle shared by four sites: constructor, forwarding
			// start, forwarding stop and getPopup.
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
		// The receiver comes first here; constructorImplType leaves it out because findSpecial
		// prepends it, giving the same shape.
		return MethodType.methodType(void.class, new Class<?>[] {PopupMenu$1.class, PopupMenu.class, View.class});
	}

	private static MethodHandle constructorHandle(){
		Linkage site = Linkage.cells.get(2);
		if (site == null) {
			// findSpecial with this class as caller binds the private body directly, without
			// virtual dispatch.
			try { site = Linkage.keep(2, MethodHandles.lookup().findSpecial(PopupMenu$1.class, "$$robo$$android_widget_PopupMenu_1$__constructor__", constructorImplType(), PopupMenu$1.class), null); }
			catch (ReflectiveOperationException error) { site = Linkage.keep(2, null, Linkage.failure(error)); }
			catch (LinkageError error) { site = Linkage.keep(2, null, error); }
		}
		return (MethodHandle) site.get();
	}

	private static MethodType constructorImplType(){
		return MethodType.methodType(void.class, new Class<?>[] {PopupMenu.class, View.class});
	}

	private static boolean forwardingStartedSite(PopupMenu$1 receiver){
		Linkage site = Linkage.cells.get(3);
		if (site == null) {
			// Cells 3 and 5 share selfToBooleanType because both callbacks take only the receiver
			// and return boolean.
			try { site = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onForwardingStarted", selfToBooleanType(), forwardingStartedHandle()), null); }
			catch (LinkageError error) { site = Linkage.keep(3, null, error); }
		}
		
		// The (boolean) cast sets the return type that invokeExact uses, and it must equal the
		// target's boolean return.
		try { return (boolean) ((CallSite) site.get()).getTarget().invokeExact(receiver); }
		catch (Throwable thrown) { throw Linkage.pass(thrown);
		}
	}

	private static MethodType selfToBooleanType(){
		return MethodType.methodType(boolean.class, new Class<?>[] {PopupMenu$1.class});
	}

	private static MethodHandle forwardingStartedHandle(){
		Linkage site = Linkage.cells.get(4);
		if (site == null) {
			try { site = Linkage.keep(4, MethodHandles.lookup().findSpecial(PopupMenu$1.class, "$$robo$$android_widget_PopupMenu_1$onForwardingStarted", noArgsBooleanType(), PopupMenu$1.class), null); }
			catch (ReflectiveOperationException error) { site = Linkage.keep(4, null, Linkage.failure(error)); }
			catch (LinkageError error) { site = Linkage.keep(4, null, error); }
		}
		return (MethodHandle) site.get();
	}

	private static MethodType noArgsBooleanType(){
		// Empty parameter list: findSpecial prepends the PopupMenu$1 receiver, so both handles end
		// up with the (PopupMenu$1)boolean shape of the call sites.
		return MethodType.methodType(boolean.class, new Class<?>[] {});
	}

	private static boolean forwardingStoppedSite(PopupMenu$1 receiver){
		Linkage site = Linkage.cells.get(5);
		if (site == null) {
			// Same link step as cell 3, but aimed at the stop body through the handle in cell 6.
			try { site = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onForwardingStopped", selfToBooleanType(), forwardingStoppedHandle()), null); }
			catch (LinkageError error) { site = Linkage.keep(5, null, error); }
		}
		
		try { return (boolean) ((CallSite) site.get()).getTarget().invokeExact(receiver); }
		catch (Throwable thrown) { throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle forwardingStoppedHandle(){
		Linkage site = Linkage.cells.get(6);
		if (site == null) {
			try { site = Linkage.keep(6, MethodHandles.lookup().findSpecial(PopupMenu$1.class, "$$robo$$android_widget_PopupMenu_1$onForwardingStopped", noArgsBooleanType(), PopupMenu$1.class), null); }
			catch (ReflectiveOperationException error) { site = Linkage.keep(6, null, Linkage.failure(error)); }
			catch (LinkageError error) { site = Linkage.keep(6, null, error); }
		}
		return (MethodHandle) site.get();
	}

	private static ListPopupWindow getPopupSite(PopupMenu$1 receiver){
		Linkage site = Linkage.cells.get(7);
		if (site == null) {
			// Cell 7 links getPopup against selfToPopupType, with the handle from cell 8.
			try { site = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getPopup", selfToPopupType(), getPopupHandle()), null); }
			catch (LinkageError error) { site = Linkage.keep(7, null, error); }
		}
		
		// The cast to ListPopupWindow sets the exact return type the target must have.
		try { return (ListPopupWindow) ((CallSite) site.get()).getTarget().invokeExact(receiver); }
		catch (Throwable thrown) { throw Linkage.pass(thrown);
		}
	}

	private static MethodType selfToPopupType(){
		return MethodType.methodType(ListPopupWindow.class, new Class<?>[] {PopupMenu$1.class});
	}

	private static MethodHandle getPopupHandle(){
		Linkage site = Linkage.cells.get(8);
		if (site == null) {
			try { site = Linkage.keep(8, MethodHandles.lookup().findSpecial(PopupMenu$1.class, "$$robo$$android_widget_PopupMenu_1$getPopup", noArgsPopupType(), PopupMenu$1.class), null); }
			catch (ReflectiveOperationException error) { site = Linkage.keep(8, null, Linkage.failure(error)); }
			catch (LinkageError error) { site = Linkage.keep(8, null, error); }
		}
		return (MethodHandle) site.get();
	}

	private static MethodType noArgsPopupType(){
		return MethodType.methodType(ListPopupWindow.class, new Class<?>[] {});
	}

	private static Object initSite(PopupMenu$1 receiver){
		Linkage site = Linkage.cells.get(9);
		if (site == null) {
			// bootstrapInit takes no target handle, so the arguments end with the type; the result
			// is what $$robo$init stores.
			try { site = Linkage.keep(9, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null); }
			catch (LinkageError error) { site = Linkage.keep(9, null, error); }
		}
		
		try { return ((CallSite) site.get()).getTarget().invokeExact(receiver); }
		catch (Throwable thrown) { throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle initBootstrapHandle(){
		Linkage site = Linkage.cells.get(10);
		if (site == null) {
			// Cell 10 holds the bootstrapInit handle, used only by the init site in cell 9.
			try { site = Linkage.keep(10, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null); }
			catch (ReflectiveOperationException error) { site = Linkage.keep(10, null, Linkage.failure(error)); }
			catch (LinkageError error) { site = Linkage.keep(10, null, error); }
		}
		return (MethodHandle) site.get();
	}

	private static MethodType initBootstrapType(){
		return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
	}

	private static MethodType initType(){
		return MethodType.methodType(Object.class, new Class<?>[] {PopupMenu$1.class});
	}

	// Resolves each call site or method handle once and caches it, or the linkage error, per cell.
	private static final class Linkage {

		/**
		 * One cell per fixed index 0 to 10 used above; adding a site needs its own index and a
		 * larger array.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);

		final Object value;

		final LinkageError error;

		Linkage(Object value, LinkageError error){
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error){
			// Only the first entry reaches an empty cell; a caller that loses the race reads back
			// the winner's entry, so all callers share one value or one error.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get(){
			// A stored error is rethrown on each use, so a failed link stays failed for the life
			// of the class.
			if (error != null) throw error;
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments){
			try { Object site = bootstrap.invokeWithArguments(arguments);
				if (!(site instanceof CallSite)) throw new ClassCastException();
				// arguments[2] is the requested MethodType, after lookup and name; rejecting a
				// mismatch here keeps invokeExact from meeting a target of another shape.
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
			// Example: an IllegalAccessException with no cause becomes an IllegalAccessError whose
			// cause is that exception; IncompatibleClassChangeError covers any other reflective
			// failure.
			if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
			// Keeps the deepest known cause: the reflective exception's own cause when it has one,
			// otherwise the exception itself.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		/**
		 * Erasure removes the cast to T, so checked exceptions leave without wrapping or a throws
		 * clause; callers write throw only to satisfy flow analysis, as this never returns.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
