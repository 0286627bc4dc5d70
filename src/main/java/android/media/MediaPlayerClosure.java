/*
 * Delivers subtitle data from a MediaPlayer to the matching inband SubtitleTrack. The constructor
 * body and the callback body are not called directly; each is reached through a call site built by
 * Robolectric's InvokeDynamicSupport bootstrap methods. The public constructor first runs
 * $$robo$init to fill __robo_data__, then links and invokes the body that stores the player, and
 * onSubtitleData dispatches the same way. Every linking result, a handle or a LinkageError, is
 * kept in a slot of Linkage.cells shared by all instances, so the first stored result is reused
 * and a stored failure is rethrown on each later call.
 */
package android.media;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;
import org.robolectric.util.ReflectionHelpers;

public class MediaPlayerClosure implements MediaPlayer.OnSubtitleDataListener, ShadowedObject {
	/**
	 * Holds whatever the "initializing" call site returns; $$robo$init fills it once and
	 * $$robo$getData exposes it.
	 */
	public java.lang.Object __robo_data__;
	/**
	 * Set only by the constructor body; the no-argument constructor leaves it null, and the
	 * callback then reads the track array through it.
	 */
	android.media.MediaPlayer mediaPlayer;
	
	private void $$robo$$android_media_MediaPlayer_1$__constructor__(android.media.MediaPlayer player) {
		this.mediaPlayer = player;
	}
	
	/**
	 * Finds the track by the data's track index in the player's private mInbandSubtitleTracks
	 * array; an index at or past the array length, or a null slot, drops the data silently.
	 */
	private final void $$robo$$android_media_MediaPlayer_1$onSubtitleData(android.media.MediaPlayer player, android.media.SubtitleData data) {
		int index = data.getTrackIndex();
		if (index >= ReflectionHelpers.<SubtitleTrack[]>getField(mediaPlayer, "mInbandSubtitleTracks").length) return;
		android.media.SubtitleTrack track = ReflectionHelpers.<SubtitleTrack[]>getField(mediaPlayer, "mInbandSubtitleTracks")[index];
		if (track == null) return;
		try {
			// Worked example: start 2,000,000 µs and duration 1,500,000 µs give runID 2,000,001
			// and a discard time of 3,500,000 / 1000 = 3500 ms.
			long runID = data.getStartTimeUs() + 1;
			track.onData(new String(data.getData(), "UTF-8"), true, runID);
			track.setRunDiscardTimeMs(
				runID,
				(data.getStartTimeUs() + data.getDurationUs()) / 1000);
		} catch (java.io.UnsupportedEncodingException e) {
			// On a decoding failure the track receives nothing and only a warning is logged.
			android.util.Log.w("MediaPlayer", "subtitle data for track " + index
				+ " is not UTF-8 encoded: " + e);
		}
	}
	
	
	private void __constructor__(android.media.MediaPlayer player) {
		$$robo$$android_media_MediaPlayer_1$__constructor__(player);
	}
	
	public MediaPlayerClosure(android.media.MediaPlayer player) {
		super();
		// Initialization data is set up before the constructor body runs through its call site.
		$$robo$init();
		invokeConstructor(this, player);
	}
	
	@Override()
	public void onSubtitleData(android.media.MediaPlayer player, android.media.SubtitleData data) {
		invokeOnSubtitleData(this, player, data);
	}
	
	/**
	 * Leaves mediaPlayer null, so a callback on such an instance would dereference null when
	 * reading the track array.
	 */
	public MediaPlayerClosure() {
		super();
		$$robo$init();
	}
	
	protected void $$robo$init() {
		// The null check keeps repeated calls from replacing data already stored.
		if (__robo_data__ == null) {
			__robo_data__ = invokeInitializing(this);
		}
	}
	
	public java.lang.Object $$robo$getData() {
		return __robo_data__;
	}
	
	// Each call site is linked once through Robolectric's bootstrap and cached in its own cell.
	private static void invokeConstructor(MediaPlayerClosure target, MediaPlayer player) {
		// Slot 0 holds the constructor call site, built from the bootstrap handle in slot 1 and
		// the body handle in slot 2; a LinkageError while linking is stored too, so later calls
		// rethrow it without trying again.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(target, player);
		} catch (Throwable thrown) {
			// Checked throwables from invokeExact pass out unchanged rather than being wrapped.
			throw Linkage.pass(thrown);
		}
	}
	
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				// The bootstrap must have exactly the type (Lookup, String, MethodType,
				// MethodHandle) returning CallSite, or lookup fails and is turned into a
				// LinkageError by failure.
				linked = Linkage.keep(1,
						MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}
	
	private static MethodType bootstrapType() {
		java.lang.Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
		return MethodType.methodType(CallSite.class, parameters);
	}
	
	private static MethodType constructorSiteType() {
		java.lang.Class<?>[] parameters = {MediaPlayerClosure.class, MediaPlayer.class};
		return MethodType.methodType(void.class, parameters);
	}
	
	private static MethodHandle constructorHandle() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				// findSpecial with this class as caller yields a handle of type
				// (MediaPlayerClosure, MediaPlayer) void, matching constructorSiteType, which site
				// requires of the bootstrap's target.
				linked = Linkage.keep(2,
						MethodHandles.lookup()
						.findSpecial(MediaPlayerClosure.class, "$$robo$$android_media_MediaPlayer_1$__constructor__",
						constructorType(), MediaPlayerClosure.class), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(2, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}
	
	private static MethodType constructorType() {
		java.lang.Class<?>[] parameters = {MediaPlayer.class};
		return MethodType.methodType(void.class, parameters);
	}
	
	private static void invokeOnSubtitleData(MediaPlayerClosure target, MediaPlayer player, SubtitleData data) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				// Slot 3 holds the callback's call site; its target handle comes from slot 4.
				linked = Linkage.keep(3,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onSubtitleData", onSubtitleDataSiteType(), onSubtitleDataHandle()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(target, player, data);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static MethodType onSubtitleDataSiteType() {
		java.lang.Class<?>[] parameters = {MediaPlayerClosure.class, MediaPlayer.class, SubtitleData.class};
		return MethodType.methodType(void.class, parameters);
	}
	
	private static MethodHandle onSubtitleDataHandle() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4,
						MethodHandles.lookup()
						.findSpecial(MediaPlayerClosure.class, "$$robo$$android_media_MediaPlayer_1$onSubtitleData",
						onSubtitleDataType(), MediaPlayerClosure.class), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(4, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}
	
	private static MethodType onSubtitleDataType() {
		java.lang.Class<?>[] parameters = {MediaPlayer.class, SubtitleData.class};
		return MethodType.methodType(void.class, parameters);
	}
	
	private static java.lang.Object invokeInitializing(MediaPlayerClosure target) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				// This site uses bootstrapInit, which takes no target handle, and its type returns
				// Object so the result can be stored in __robo_data__.
				linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		try {
			return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static MethodHandle initBootstrapHandle() {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6,
						MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(6, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}
	
	private static MethodType initBootstrapType() {
		java.lang.Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}
	
	private static MethodType initializingSiteType() {
		java.lang.Class<?>[] parameters = {MediaPlayerClosure.class};
		return MethodType.methodType(java.lang.Object.class, parameters);
	}
	
	private static final class Linkage {
		/**
		 * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 callback site, 4
		 * callback handle, 5 initializing site, 6 bootstrapInit handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
		final java.lang.Object value;
		final LinkageError error;
		
		Linkage(java.lang.Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		
		// The first stored result wins; later attempts reuse it.
		static Linkage keep(int cell, java.lang.Object value, LinkageError error) {
			// If two threads link the same slot at once, only the first result is stored and both
			// callers get it back.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}
		
		java.lang.Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}
		
		/**
		 * arguments[2] is the site's MethodType, e.g. (MediaPlayerClosure, MediaPlayer) void for
		 * the constructor; the bootstrap must return a CallSite whose target has exactly that
		 * type. Errors pass through, and any other throwable becomes a BootstrapMethodError.
		 */
		static java.lang.Object site(MethodHandle bootstrap, java.lang.Object... arguments) {
			try {
				java.lang.Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}
		
		static java.lang.Object constant(MethodHandle bootstrap, java.lang.Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((java.lang.Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}
		
		/**
		 * A cause that is already a LinkageError is returned as is; otherwise the error kind
		 * follows the exception, e.g. a NoSuchMethodException without cause becomes a
		 * NoSuchMethodError whose cause is that exception.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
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
		
		// Rethrows any throwable without declaring it.
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// The cast to T is erased, so any throwable escapes as it is; the RuntimeException
			// return type lets callers write throw so the compiler sees the branch end.
			throw (T) thrown;
		}
	}
	
}
