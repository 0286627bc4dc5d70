/*
 * Reads an out-of-band subtitle stream into a new track of a MediaPlayer's subtitle controller,
 * then reports the outcome and stops a handler thread's looper; run is the entry point. run
 * reaches addTrack through its own call site, posts the result code to the player's event handler,
 * and finally quits the looper. As in the other closure class, the constructor, addTrack and run
 * bodies are each invoked through call sites linked by Robolectric's InvokeDynamicSupport, and
 * each linking result or LinkageError is kept in one of nine slots of Linkage.cells shared by all
 * instances. The player's subtitle controller, open-source collection, track list and handler are
 * all read by reflection.
 */
package android.media;

import android.os.HandlerThread;
import android.os.Message;

import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;
import org.robolectric.util.ReflectionHelpers;

public class MediaPlayerClosure2 implements Runnable, ShadowedObject {
	public java.lang.Object __robo_data__;
	/**
	 * The stream whose full text becomes the track's data; addTrack reports unsupported when it is
	 * null.
	 */
	java.io.InputStream subtitleStream;
	/**
	 * Passed to the subtitle controller to create the track.
	 */
	android.media.MediaFormat subtitleFormat;
	/**
	 * Its looper is quit at the end of run, whatever addTrack returned.
	 */
	android.os.HandlerThread handlerThread;
	android.media.MediaPlayer mediaPlayer;
	
	private void $$robo$$android_media_MediaPlayer_2$__constructor__(android.media.MediaPlayer player, java.io.InputStream stream, android.media.MediaFormat format, android.os.HandlerThread thread) {
		this.mediaPlayer = player;
		this.subtitleStream = stream;
		this.subtitleFormat = format;
		this.handlerThread = thread;
	}
	
	/**
	 * Returns MEDIA_INFO_UNSUPPORTED_SUBTITLE when the stream or the player's subtitle controller
	 * is null, or when the controller creates no track for the format; otherwise
	 * MEDIA_INFO_EXTERNAL_METADATA_UPDATE after the track holds the data.
	 */
	private final int $$robo$$android_media_MediaPlayer_2$addTrack() {
		if (subtitleStream == null || ReflectionHelpers.getField(mediaPlayer, "mSubtitleController") == null) {
			return MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE;
		}

		SubtitleTrack track = ReflectionHelpers.<SubtitleController>getField(mediaPlayer, "mSubtitleController").addTrack(subtitleFormat);
		if (track == null) {
			return MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE;
		}

		// Read the whole stream as one UTF-8 string.
		Scanner scanner = new Scanner(subtitleStream, "UTF-8");
		// The \A delimiter matches only at input start, so next returns the whole remaining stream
		// as one token; an empty stream yields an empty string.
		scanner.useDelimiter("\\A");
		String contents = scanner.hasNext() ? scanner.next() : "";
		// The removal holds the collection's own monitor, so it is serialized with any other code
		// locking the same object.
		synchronized(ReflectionHelpers.getField(mediaPlayer, "mOpenSubtitleSources")) {
			ReflectionHelpers.<java.util.Collection<?>>getField(mediaPlayer, "mOpenSubtitleSources").remove(subtitleStream);
		}
		// Closing the Scanner also closes the subtitle stream it reads from.
		scanner.close();
		// The track is added to the player's out-of-band list before it receives its data.
		ReflectionHelpers.<java.util.Collection<SubtitleTrack>>getField(mediaPlayer, "mOutOfBandSubtitleTracks").add(track);
		track.onData(contents, true, -1 /* runID */);
		return MediaPlayer.MEDIA_INFO_EXTERNAL_METADATA_UPDATE;
	}
	
	private final void $$robo$$android_media_MediaPlayer_2$run() {
		// An exception from addTrack ends run here, so neither the message nor the looper quit
		// happens.
		int res = addTrack();
		if (ReflectionHelpers.getField(mediaPlayer, "mEventHandler") != null) {
			// The message's what is the value of MediaPlayer's static MEDIA_INFO field, arg1 is
			// the addTrack result and arg2 is 0; with no event handler the result is dropped.
			Message m = ReflectionHelpers.<android.os.Handler>getField(mediaPlayer, "mEventHandler").obtainMessage(ReflectionHelpers.<Integer>getStaticField(MediaPlayer.class, "MEDIA_INFO"), res, 0, null);
			ReflectionHelpers.<android.os.Handler>getField(mediaPlayer, "mEventHandler").sendMessage(m);
		}
		// quitSafely lets messages already due be handled before the looper stops.
		handlerThread.getLooper().quitSafely();
	}
	
	
	private void __constructor__(android.media.MediaPlayer player, java.io.InputStream stream, android.media.MediaFormat format, android.os.HandlerThread thread) {
		$$robo$$android_media_MediaPlayer_2$__constructor__(player, stream, format, thread);
	}
	
	public MediaPlayerClosure2(android.media.MediaPlayer player, java.io.InputStream stream, android.media.MediaFormat format, android.os.HandlerThread thread) {
		super();
		$$robo$init();
		// The initializing call site runs before the constructor body stores the four arguments.
		invokeConstructor(this, player, stream, format, thread);
	}
	
	private int addTrack() {
		// Goes through the call site in slot 3 rather than calling the body method itself.
		return invokeAddTrack(this);
	}
		
	@Override()
	public void run() {
		invokeRun(this);
	}
	
	/**
	 * Leaves every field null, so run on such an instance would dereference a null player.
	 */
	public MediaPlayerClosure2() {
		super();
		$$robo$init();
	}
	
	protected void $$robo$init() {
		if (__robo_data__ == null) {
			__robo_data__ = invokeInitializing(this);
		}
	}
	
	public java.lang.Object $$robo$getData() {
		return __robo_data__;
	}
	
	// Each call site is linked once through Robolectric's bootstrap and cached in its own cell.
	private static void invokeConstructor(MediaPlayerClosure2 target, MediaPlayer player, InputStream stream, MediaFormat format, HandlerThread thread) {
		// invokeExact needs the static argument types to match constructorSiteType exactly: this
		// class, MediaPlayer, InputStream, MediaFormat and HandlerThread, returning void.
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
			((CallSite) linked.get()).getTarget().invokeExact(target, player, stream, format, thread);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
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
		java.lang.Class<?>[] parameters = {MediaPlayerClosure2.class, MediaPlayer.class, InputStream.class, MediaFormat.class,
				HandlerThread.class};
		return MethodType.methodType(void.class, parameters);
	}
	
	private static MethodHandle constructorHandle() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				// The special caller is this class so the private body can be reached; the
				// handle's type gains this class as its first parameter and so equals
				// constructorSiteType.
				linked = Linkage.keep(2,
						MethodHandles.lookup()
						.findSpecial(MediaPlayerClosure2.class, "$$robo$$android_media_MediaPlayer_2$__constructor__",
						constructorType(), MediaPlayerClosure2.class), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(2, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}
	
	private static MethodType constructorType() {
		java.lang.Class<?>[] parameters = {MediaPlayer.class, InputStream.class, MediaFormat.class, HandlerThread.class};
		return MethodType.methodType(void.class, parameters);
	}
	
	private static int invokeAddTrack(MediaPlayerClosure2 target) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				// Slot 3 holds the addTrack site, linked with the body handle from slot 4.
				linked = Linkage.keep(3,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "addTrack", addTrackSiteType(), addTrackHandle()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			// The (int) cast gives invokeExact the return type int that addTrackSiteType declares;
			// without it the call would fail with a WrongMethodTypeException.
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(target);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static MethodType addTrackSiteType() {
		java.lang.Class<?>[] parameters = {MediaPlayerClosure2.class};
		return MethodType.methodType(int.class, parameters);
	}
	
	private static MethodHandle addTrackHandle() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4,
						MethodHandles.lookup()
						.findSpecial(MediaPlayerClosure2.class, "$$robo$$android_media_MediaPlayer_2$addTrack", addTrackType(),
						MediaPlayerClosure2.class), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(4, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}
	
	private static MethodType addTrackType() {
		java.lang.Class<?>[] parameters = {};
		return MethodType.methodType(int.class, parameters);
	}
	
	private static void invokeRun(MediaPlayerClosure2 target) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				// Slot 5 holds the run site, linked with the body handle from slot 6.
				linked = Linkage.keep(5,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(target);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static MethodType runSiteType() {
		java.lang.Class<?>[] parameters = {MediaPlayerClosure2.class};
		return MethodType.methodType(void.class, parameters);
	}
	
	private static MethodHandle runHandle() {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6,
						MethodHandles.lookup()
						.findSpecial(MediaPlayerClosure2.class, "$$robo$$android_media_MediaPlayer_2$run", runType(),
						MediaPlayerClosure2.class), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(6, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}
	
	private static MethodType runType() {
		java.lang.Class<?>[] parameters = {};
		return MethodType.methodType(void.class, parameters);
	}
	
	private static java.lang.Object invokeInitializing(MediaPlayerClosure2 target) {
		Linkage linked = Linkage.cells.get(7);
		if (linked == null) {
			try {
				// Uses bootstrapInit from slot 8 and stores the site in slot 7; no target handle
				// is passed.
				linked = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(7, null, error);
			}
		}
		try {
			return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static MethodHandle initBootstrapHandle() {
		Linkage linked = Linkage.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage.keep(8,
						MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(8, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(8, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}
	
	private static MethodType initBootstrapType() {
		java.lang.Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}
	
	private static MethodType initializingSiteType() {
		java.lang.Class<?>[] parameters = {MediaPlayerClosure2.class};
		return MethodType.methodType(java.lang.Object.class, parameters);
	}
	
	private static final class Linkage {
		/**
		 * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 addTrack site, 4
		 * addTrack handle, 5 run site, 6 run handle, 7 initializing site, 8 bootstrapInit handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
		final java.lang.Object value;
		final LinkageError error;
		
		Linkage(java.lang.Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		
		// The first stored result wins; later attempts reuse it.
		static Linkage keep(int cell, java.lang.Object value, LinkageError error) {
			// compareAndSet stores a result only into an empty slot, so a second linker receives
			// the first one's result and its own is discarded.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}
		
		java.lang.Object get() {
			if (error != null) {
				// A stored linking failure is thrown again on each use of the slot.
				throw error;
			}
			return value;
		}
		
		/**
		 * arguments[2] is always the expected site type, e.g. (MediaPlayerClosure2) int for
		 * addTrack; a non-CallSite result or a target of another type is rejected, and non-Error
		 * throwables are wrapped in BootstrapMethodError.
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
		 * Maps a reflective lookup failure to the matching LinkageError: IllegalAccessException to
		 * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
		 * NoSuchFieldError, anything else to IncompatibleClassChangeError.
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
			// The cause is the original exception's cause when it has one, otherwise the exception
			// itself.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}
		
		// Rethrows any throwable without declaring it.
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// Because the cast is erased, the original throwable, checked or not, propagates
			// unchanged.
			throw (T) thrown;
		}
	}
	
}
