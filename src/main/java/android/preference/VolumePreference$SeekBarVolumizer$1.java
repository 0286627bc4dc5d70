/*
 * Observes content changes and, on each change, sets the seek bar held by a SeekBarVolumizer to
 * the current volume of its stream, reading the volumizer's seek bar, audio manager and stream
 * type by field name. Both the two-argument constructor body and onChange are reached through call
 * sites built by Robolectric's InvokeDynamicSupport bootstrap, whose targets are the private
 * $$robo$$ bodies. Linkage caches each call site and method handle in a fixed cell, and caches
 * failures too, so every later call rethrows the same error. $$robo$init fills __robo_data__ once
 * per instance through a separate init site.
 */
package android.preference;

import android.database.ContentObserver;
import android.os.Handler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class VolumePreference$SeekBarVolumizer$1 extends ContentObserver implements ShadowedObject {
/**
 * Runs super(handler) and $$robo$init before constructorSite, so __robo_data__ is set before the
 * body runs, and volumizer stays null until that site's target assigns it.
 */
public VolumePreference$SeekBarVolumizer$1(VolumePreference.SeekBarVolumizer volumizer, Handler handler) {
	super(handler);
	$$robo$init();
	constructorSite(this, volumizer, handler);
}
private static void constructorSite(VolumePreference$SeekBarVolumizer$1 receiver, VolumePreference.SeekBarVolumizer volumizer, Handler handler) {
	// Cell 0 holds the constructor call site, built on first use from the bootstrap handle (cell
	// 1) and the direct body handle (cell 2); a LinkageError raised while building it is stored,
	// so each later construction rethrows it.
	Linkage linked = Linkage.cells.get(0);
	if (linked == null) {
		try {
			linked = Linkage.keep(
				0,
				Linkage.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"__constructor__",
					constructorType(),
					constructorHandle()
				),
				null
			);
		} catch(LinkageError e) {
			linked = Linkage.keep(0, null, e);
		}
	}
	// invokeExact needs the exact shape (Self, SeekBarVolumizer, Handler)void, which is
	// constructorType, the type that site checked the target against.
	try {
		((CallSite) linked.get()).getTarget().invokeExact(receiver, volumizer, handler);
	} catch(Throwable $thrown) {
		// pass rethrows any throwable unchanged, checked ones included, without wrapping.
		throw Linkage.<RuntimeException>pass($thrown);
	}
}

/**
 * Looks up InvokeDynamicSupport.bootstrap once into cell 1 for both site builders; a reflective
 * failure becomes the matching LinkageError through failure.
 */
private static MethodHandle bootstrapHandle() {
	Linkage linked = Linkage.cells.get(1);
	if (linked == null) {
		try {
			linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
				InvokeDynamicSupport.class,
				"bootstrap",
				bootstrapType()
			), null);
		} catch(ReflectiveOperationException e) {
			linked = Linkage.keep(1, null, Linkage.failure(e));
		} catch(LinkageError e) {
			linked = Linkage.keep(1, null, e);
		}
	}
	return (MethodHandle) linked.get();
}

/**
 * Parameter order is Lookup, String name, MethodType, MethodHandle target, returning CallSite,
 * matching the arguments site passes, so the MethodType lands at args[2].
 */
private static MethodType bootstrapType() {
	Class<?>[] $paramArray = new Class<?>[4];
	$paramArray[0] = MethodHandles.Lookup.class;
	$paramArray[1] = String.class;
	$paramArray[2] = MethodType.class;
	$paramArray[3] = MethodHandle.class;
	return MethodType.methodType(CallSite.class, $paramArray);
}

/**
 * The receiver comes first because findSpecial adds it: constructorHandleType (SeekBarVolumizer,
 * Handler)void becomes (Self, SeekBarVolumizer, Handler)void, which equals this type.
 */
private static MethodType constructorType() {
	Class<?>[] $paramArray = new Class<?>[3];
	$paramArray[0] = VolumePreference$SeekBarVolumizer$1.class;
	$paramArray[1] = VolumePreference.SeekBarVolumizer.class;
	$paramArray[2] = Handler.class;
	return MethodType.methodType(void.class, $paramArray);
}

/**
 * findSpecial with this class as special caller binds the private body with no virtual dispatch;
 * the result is cached in cell 2.
 */
private static MethodHandle constructorHandle() {
	Linkage linked = Linkage.cells.get(2);
	if (linked == null) {
		try {
			linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(
				VolumePreference$SeekBarVolumizer$1.class,
				"$$robo$$android_preference_VolumePreference_SeekBarVolumizer_1$__constructor__",
				constructorHandleType(),
				VolumePreference$SeekBarVolumizer$1.class
			), null);
		} catch(ReflectiveOperationException e) {
			linked = Linkage.keep(2, null, Linkage.failure(e));
		} catch(LinkageError e) {
			linked = Linkage.keep(2, null, e);
		}
	}
	return (MethodHandle) linked.get();
}

private static MethodType constructorHandleType() {
	Class<?>[] $paramArray = new Class<?>[2];
	$paramArray[0] = VolumePreference.SeekBarVolumizer.class;
	$paramArray[1] = Handler.class;
	return MethodType.methodType(void.class, $paramArray);
}

/**
 * Calls the body directly, bypassing the call site.
 */
private void __constructor__(VolumePreference.SeekBarVolumizer volumizer, Handler handler) {
	$$robo$$android_preference_VolumePreference_SeekBarVolumizer_1$__constructor__(volumizer, handler);
}

private void $$robo$$android_preference_VolumePreference_SeekBarVolumizer_1$__constructor__(VolumePreference.SeekBarVolumizer volumizer, Handler handler) {
	this.volumizer = volumizer;
}

@Override
public void onChange(boolean selfChange) {
	// Goes through cell 3's site, so Robolectric's bootstrap decides what runs for this call.
	onChangeSite(this, selfChange);
}
private static void onChangeSite(VolumePreference$SeekBarVolumizer$1 receiver, boolean selfChange) {
	Linkage linked = Linkage.cells.get(3);
	if (linked == null) {
		try {
			linked = Linkage.keep(
				3,
				Linkage.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"onChange",
					onChangeType(),
					onChangeHandle()
				),
				null
			);
		} catch(LinkageError e) {
			linked = Linkage.keep(3, null, e);
		}
	}
	try {
		((CallSite) linked.get()).getTarget().invokeExact(receiver, selfChange);
	} catch(Throwable $thrown) {
		throw Linkage.<RuntimeException>pass($thrown);
	}
}

private static MethodType onChangeType() {
	Class<?>[] $paramArray = new Class<?>[2];
	$paramArray[0] = VolumePreference$SeekBarVolumizer$1.class;
	$paramArray[1] = boolean.class;
	return MethodType.methodType(void.class, $paramArray);
}

/**
 * Same lookup pattern as constructorHandle, cached in cell 4 and bound to the private onChange
 * body.
 */
private static MethodHandle onChangeHandle() {
	Linkage linked = Linkage.cells.get(4);
	if (linked == null) {
		try {
			linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(
				VolumePreference$SeekBarVolumizer$1.class,
				"$$robo$$android_preference_VolumePreference_SeekBarVolumizer_1$onChange",
				onChangeHandleType(),
				VolumePreference$SeekBarVolumizer$1.class
			), null);
		} catch(ReflectiveOperationException e) {
			linked = Linkage.keep(4, null, Linkage.failure(e));
		} catch(LinkageError e) {
			linked = Linkage.keep(4, null, e);
		}
	}
	return (MethodHandle) linked.get();
}

private static MethodType onChangeHandleType() {
	Class<?>[] $paramArray = new Class<?>[1];
	$paramArray[0] = boolean.class;
	return MethodType.methodType(void.class, $paramArray);
}

/**
 * Fields are read by name through ReflectionHelpers, so renaming them in SeekBarVolumizer breaks
 * this at run time; mStreamType is unboxed by the int cast, and the stream volume is passed to
 * setProgress as is.
 */
private final void $$robo$$android_preference_VolumePreference_SeekBarVolumizer_1$onChange(boolean selfChange) {
	super.onChange(selfChange);
	// Sync the seek bar with the stream volume once both are available
	if ((org.robolectric.util.ReflectionHelpers.getField(volumizer, "mSeekBar") != null) && (org.robolectric.util.ReflectionHelpers.getField(volumizer, "mAudioManager") != null)) {
		int volume = ((android.media.AudioManager) org.robolectric.util.ReflectionHelpers.getField(volumizer, "mAudioManager")).getStreamVolume((int) org.robolectric.util.ReflectionHelpers.getField(volumizer, "mStreamType"));
		((android.widget.SeekBar) org.robolectric.util.ReflectionHelpers.getField(volumizer, "mSeekBar")).setProgress(volume);
	}
}

/**
 * Set only by the two-argument constructor's body; the no-argument constructor leaves it null.
 */
VolumePreference.SeekBarVolumizer volumizer;

/**
 * Uses bootstrapInit from cell 6 with the name "initializing" and no target handle, caching a
 * (Self)Object site in cell 5; the (Object) cast keeps invokeExact's call type equal to initType.
 */
private static Object initSite(VolumePreference$SeekBarVolumizer$1 receiver) {
	Linkage linked = Linkage.cells.get(5);
	if (linked == null) {
		try {
			linked = Linkage.keep(
				5,
				Linkage.site(
					initBootstrapHandle(),
					MethodHandles.lookup(),
					"initializing",
					initType()
				),
				null
			);
		} catch(LinkageError e) {
			linked = Linkage.keep(5, null, e);
		}
	}
	try {
		return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
	} catch(Throwable $thrown) {
		throw Linkage.<RuntimeException>pass($thrown);
	}
}

private static MethodHandle initBootstrapHandle() {
	Linkage linked = Linkage.cells.get(6);
	if (linked == null) {
		try {
			linked = Linkage.keep(6, MethodHandles.lookup().findStatic(
				InvokeDynamicSupport.class,
				"bootstrapInit",
				initBootstrapType()
			), null);
		} catch(ReflectiveOperationException e) {
			linked = Linkage.keep(6, null, Linkage.failure(e));
		} catch(LinkageError e) {
			linked = Linkage.keep(6, null, e);
		}
	}
	return (MethodHandle) linked.get();
}

/**
 * Same as bootstrapType without the target handle, since the init site has none.
 */
private static MethodType initBootstrapType() {
	Class<?>[] $paramArray = new Class<?>[3];
	$paramArray[0] = MethodHandles.Lookup.class;
	$paramArray[1] = String.class;
	$paramArray[2] = MethodType.class;
	return MethodType.methodType(CallSite.class, $paramArray);
}

private static MethodType initType() {
	Class<?>[] $paramArray = new Class<?>[1];
	$paramArray[0] = VolumePreference$SeekBarVolumizer$1.class;
	return MethodType.methodType(Object.class, $paramArray);
}

public Object __robo_data__;

/**
 * Hands ContentObserver a null Handler and never sets volumizer.
 */
public VolumePreference$SeekBarVolumizer$1() {
	super((Handler) null);
	$$robo$init();
}

/**
 * The null check means initSite runs at most once per instance, so its data is never replaced.
 */
protected void $$robo$init() {
	if (__robo_data__ == null) {
		__robo_data__ = initSite(this);
	}
}

/**
 * Returns the per-instance data for ShadowedObject; it is null only before $$robo$init has run.
 */
@Override
public Object $$robo$getData() {
	return __robo_data__;
}

// Lazily linked call sites and method handles, one cell per index
private static final class Linkage {
	/**
	 * Seven cells, indexes 0 to 6, one per cached handle or call site.
	 */
	static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
		new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
	final Object value;
	final LinkageError error;
	Linkage(Object value, LinkageError error) {
		this.value = value;
		this.error = error;
	}
	/**
	 * compareAndSet fills only an empty cell, so when threads race the first stored result wins
	 * and every caller returns that one, not its own.
	 */
	static Linkage keep(int cell, Object value, LinkageError error) {
		cells.compareAndSet(cell, null, new Linkage(value, error));
		return cells.get(cell);
	}
	/**
	 * A cached failure is rethrown as the same error object on each call.
	 */
	Object get() {
		if (error != null) throw error;
		return value;
	}
	/**
	 * args are lookup, name, type and an optional target; a result that isn't a CallSite, or whose
	 * target type differs from args[2], is wrapped in BootstrapMethodError, as is any other
	 * non-Error throwable, while Errors pass unchanged.
	 */
	static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
		try {
			Object made = bootstrap.invokeWithArguments(args);
			if (!(made instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
			if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
			return made;
		} catch (Error e) {
			throw e;
		} catch (Throwable t) {
			throw new BootstrapMethodError(t);
		}
	}
	/**
	 * Requires at least two bootstrap parameters with Lookup first; the bootstrap's result goes
	 * through identity for the class in args[2], which casts it to that type.
	 */
	static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
		try {
			if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
			return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
		} catch (Error e) {
			throw e;
		} catch (Throwable t) {
			throw new BootstrapMethodError(t);
		}
	}
	/**
	 * Returns an existing LinkageError cause as is; otherwise, for example, a
	 * NoSuchMethodException with no cause becomes a NoSuchMethodError chained to that exception,
	 * and unlisted kinds become IncompatibleClassChangeError.
	 */
	static LinkageError failure(ReflectiveOperationException cause) {
		if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
		LinkageError linkage = new IncompatibleClassChangeError(cause.getMessage());
		if (cause instanceof IllegalAccessException) linkage = new IllegalAccessError(cause.getMessage());
		if (cause instanceof NoSuchMethodException) linkage = new NoSuchMethodError(cause.getMessage());
		if (cause instanceof NoSuchFieldException) linkage = new NoSuchFieldError(cause.getMessage());
		linkage.initCause(cause.getCause() == null ? cause : cause.getCause());
		return linkage;
	}
	/**
	 * Erasure makes the cast to T unchecked, so any throwable leaves unwrapped; the
	 * RuntimeException return type lets callers write throw pass(t), so flow analysis treats the
	 * path as ending.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
}
}
