/*
 * Connects SurfaceHolder lifecycle callbacks to a VideoView by reading and writing the view's
 * private fields and calling its private methods through Robolectric's ReflectionHelpers. On
 * creation it stores the holder and calls openVideo. On a change it records the new size and
 * starts playback when the view is ready. On destruction it clears the holder, hides any media
 * controller and calls release(true). Each public method runs its private body through a lazily
 * bootstrapped call site. Call sites, target handles and link failures are cached in a static
 * atomic array of eleven cells shared by all instances.
 */
package android.widget;

import android.view.SurfaceHolder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.ShadowedObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * One instance serves one VideoView, and all three SurfaceHolder callbacks act on that view's
 * fields.
 */
public class VideoViewClosure7 implements SurfaceHolder.Callback, ShadowedObject {
    public Object __robo_data__;
    VideoView videoView;
    /**
     * Real constructor body, reached through the call site in cell 0; it only records the view.
     */
    private void $$robo$$android_widget_VideoView_7$__constructor__(VideoView videoView) {
        this.videoView = videoView;
    }

    /**
     * Real surfaceChanged body, reached via cell 3. The surface size is recorded first, whatever
     * the state. Playback starts only when a media player exists, mTargetState equals 3, and the
     * video size equals the new surface size. Example: a 640x480 surface with a 640x480 video and
     * target 3 starts playback, while a 640x360 video stops after the two field writes.
     */
    private final void $$robo$$android_widget_VideoView_7$surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
                ReflectionHelpers.setField(videoView, "mSurfaceWidth", w);
                ReflectionHelpers.setField(videoView, "mSurfaceHeight", h);
                // The field is read as a boxed Integer and unboxed for the comparison with 3.
                boolean isValidState =  (ReflectionHelpers.<Integer>getField(videoView, "mTargetState") == 3);
                // Both dimensions must match exactly, so a surface of 640x480 against a video of
                // 480x640 fails.
                boolean hasValidSize = (ReflectionHelpers.<Integer>getField(videoView, "mVideoWidth") == w && ReflectionHelpers.<Integer>getField(videoView, "mVideoHeight") == h);
                if (ReflectionHelpers.getField(videoView, "mMediaPlayer") != null && isValidState && hasValidSize) {
                    // A pending seek of 0 is skipped. Any other value, such as 1500, becomes
                    // seekTo(1500) before start() is called.
                    if (ReflectionHelpers.<Integer>getField(videoView, "mSeekWhenPrepared") != 0) {
                        videoView.        seekTo(ReflectionHelpers.<Integer>getField(videoView, "mSeekWhenPrepared"));
                    }
                    videoView.        start();
                }
    }

    /**
     * Real surfaceCreated body, reached via cell 5. The holder is stored on the view before
     * openVideo is invoked reflectively with no arguments.
     */
    private final void $$robo$$android_widget_VideoView_7$surfaceCreated(SurfaceHolder holder) {
                ReflectionHelpers.setField(videoView, "mSurfaceHolder", holder);
                ReflectionHelpers.callInstanceMethod(videoView, "openVideo");
    }

    /**
     * Real surfaceDestroyed body, reached via cell 7. The order is: clear the holder, hide the
     * controller only if one is set, then release.
     */
    private final void $$robo$$android_widget_VideoView_7$surfaceDestroyed(SurfaceHolder holder) {
                // after we return from this we can't use the surface any more
                ReflectionHelpers.setField(videoView, "mSurfaceHolder", null);
                if (ReflectionHelpers.getField(videoView, "mMediaController") != null) ReflectionHelpers.<MediaController>getField(videoView, "mMediaController").hide();
                // ClassParameter.from(boolean.class, true) names the primitive parameter type, so
                // the release overload taking a boolean is the one looked up.
                ReflectionHelpers.callInstanceMethod(videoView, "release", ReflectionHelpers.ClassParameter.from(boolean.class, true));
    }

    private void __constructor__(VideoView videoView) {
        $$robo$$android_widget_VideoView_7$__constructor__(videoView);
    }

    /**
     * $$robo$init runs before the linked constructor so the data slot exists when the real body
     * runs through its call site.
     */
    public VideoViewClosure7(VideoView videoView) {
        $$robo$init();
        linkConstructor(this, videoView);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // width and height reach the real body as w and h.
        linkSurfaceChanged(this, holder, format, width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        linkSurfaceCreated(this, holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        linkSurfaceDestroyed(this, holder);
    }

    /**
     * Fills only the data slot; videoView stays null on instances built this way.
     */
    public VideoViewClosure7() {
        $$robo$init();
    }

    /**
     * Guarded by the null check, so a repeat call keeps the first data value.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null)
            __robo_data__ = linkInitializing(this);
    }

     public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * The first caller bootstraps the __constructor__ site into cell 0, using the bootstrap handle
     * in cell 1 and the target in cell 2. A LinkageError is cached in place of the site, so later
     * calls rethrow it without relinking.
     */
    private static void linkConstructor(VideoViewClosure7 receiver, VideoView videoView) {
        Linkage linkage = Linkage.cells.get(0);
        if (null == linkage) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (final LinkageError failure) {
                linkage = Linkage.keep(0, null, failure);
            }
        }
        try {
            final CallSite site = (CallSite) linkage.get();
            site.getTarget().invokeExact(receiver, videoView);
        } catch (final Throwable t) {
            // Any Throwable from the target, checked or not, propagates unwrapped.
            throw Linkage.pass(t);
        }
    }

    /**
     * The handle in cell 1 is shared by the constructor and all three callback sites, so one
     * failed lookup makes all four fail with the same cached error.
     */
    private static MethodHandle bootstrapHandle() {
        final Linkage linkage = Linkage.cells.get(1);
        if (null != linkage)
            return (MethodHandle) linkage.get();
        try {
            return (MethodHandle) Linkage.keep(1, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null).get();
        } catch (final ReflectiveOperationException failure) {
            return (MethodHandle) Linkage.keep(1, null, Linkage.failure(failure)).get();
        } catch (final LinkageError failure) {
            return (MethodHandle) Linkage.keep(1, null, failure).get();
        }
    }

    /**
     * The final MethodHandle parameter receives the private body handle supplied by each link
     * method.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] classes = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class };
        return MethodType.methodType(CallSite.class, classes);
    }

    private static MethodType constructorType() {
        final Class<?>[] classes = { VideoViewClosure7.class, VideoView.class };
        return MethodType.methodType(void.class, classes);
    }

    /**
     * findSpecial with this class as the special caller binds the private constructor body
     * directly. The resulting (VideoViewClosure7, VideoView)void handle is cached in cell 2.
     */
    private static MethodHandle constructorHandle() {
        final Linkage linkage = Linkage.cells.get(2);
        if (null != linkage)
            return (MethodHandle) linkage.get();
        try {
            return (MethodHandle) Linkage.keep(2, MethodHandles.lookup().findSpecial(VideoViewClosure7.class, "$$robo$$android_widget_VideoView_7$__constructor__", constructorTargetType(), VideoViewClosure7.class), null).get();
        } catch (final ReflectiveOperationException failure) {
            return (MethodHandle) Linkage.keep(2, null, Linkage.failure(failure)).get();
        } catch (final LinkageError failure) {
            return (MethodHandle) Linkage.keep(2, null, failure).get();
        }
    }

    private static MethodType constructorTargetType() {
        final Class<?>[] classes = { VideoView.class };
        return MethodType.methodType(void.class, classes);
    }

    /**
     * Uses cell 3 for the site and cell 4 for the target. invokeExact needs the exact static types
     * (VideoViewClosure7, SurfaceHolder, int, int, int)void, so the three ints must stay
     * primitive.
     */
    private static void linkSurfaceChanged(VideoViewClosure7 receiver, SurfaceHolder holder, int format, int width, int height) {
        Linkage linkage = Linkage.cells.get(3);
        if (null == linkage) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "surfaceChanged", surfaceChangedType(), surfaceChangedHandle()), null);
            } catch (final LinkageError failure) {
                linkage = Linkage.keep(3, null, failure);
            }
        }
        try {
            final CallSite site = (CallSite) linkage.get();
            site.getTarget().invokeExact(receiver, holder, format, width, height);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType surfaceChangedType() {
        final Class<?>[] classes = { VideoViewClosure7.class, SurfaceHolder.class, int.class, int.class, int.class };
        return MethodType.methodType(void.class, classes);
    }

    /**
     * Adds the receiver to surfaceChangedTargetType, producing the four-argument-plus-receiver
     * type of surfaceChangedType.
     */
    private static MethodHandle surfaceChangedHandle() {
        final Linkage linkage = Linkage.cells.get(4);
        if (null != linkage)
            return (MethodHandle) linkage.get();
        try {
            return (MethodHandle) Linkage.keep(4, MethodHandles.lookup().findSpecial(VideoViewClosure7.class, "$$robo$$android_widget_VideoView_7$surfaceChanged", surfaceChangedTargetType(), VideoViewClosure7.class), null).get();
        } catch (final ReflectiveOperationException failure) {
            return (MethodHandle) Linkage.keep(4, null, Linkage.failure(failure)).get();
        } catch (final LinkageError failure) {
            return (MethodHandle) Linkage.keep(4, null, failure).get();
        }
    }

    private static MethodType surfaceChangedTargetType() {
        final Class<?>[] classes = { SurfaceHolder.class, int.class, int.class, int.class };
        return MethodType.methodType(void.class, classes);
    }

    /**
     * Uses cell 5 for the site and cell 6 for the target. It shares receiverHolderType with
     * surfaceDestroyed because both callbacks have the shape (VideoViewClosure7,
     * SurfaceHolder)void.
     */
    private static void linkSurfaceCreated(VideoViewClosure7 receiver, SurfaceHolder holder) {
        Linkage linkage = Linkage.cells.get(5);
        if (null == linkage) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "surfaceCreated", receiverHolderType(), surfaceCreatedHandle()), null);
            } catch (final LinkageError failure) {
                linkage = Linkage.keep(5, null, failure);
            }
        }
        try {
            final CallSite site = (CallSite) linkage.get();
            site.getTarget().invokeExact(receiver, holder);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Shared call-site type for surfaceCreated and surfaceDestroyed. Each callback still has its
     * own cell and its own target handle.
     */
    private static MethodType receiverHolderType() {
        final Class<?>[] classes = { VideoViewClosure7.class, SurfaceHolder.class };
        return MethodType.methodType(void.class, classes);
    }

    private static MethodHandle surfaceCreatedHandle() {
        final Linkage linkage = Linkage.cells.get(6);
        if (null != linkage)
            return (MethodHandle) linkage.get();
        try {
            return (MethodHandle) Linkage.keep(6, MethodHandles.lookup().findSpecial(VideoViewClosure7.class, "$$robo$$android_widget_VideoView_7$surfaceCreated", holderType(), VideoViewClosure7.class), null).get();
        } catch (final ReflectiveOperationException failure) {
            return (MethodHandle) Linkage.keep(6, null, Linkage.failure(failure)).get();
        } catch (final LinkageError failure) {
            return (MethodHandle) Linkage.keep(6, null, failure).get();
        }
    }

    /**
     * Lookup type without the receiver. findSpecial prepends VideoViewClosure7, giving exactly
     * receiverHolderType.
     */
    private static MethodType holderType() {
        final Class<?>[] classes = { SurfaceHolder.class };
        return MethodType.methodType(void.class, classes);
    }

    /**
     * Uses cell 7 for the site and cell 8 for the target. The bootstrap handle comes from cell 1,
     * as for the other callbacks.
     */
    private static void linkSurfaceDestroyed(VideoViewClosure7 receiver, SurfaceHolder holder) {
        Linkage linkage = Linkage.cells.get(7);
        if (null == linkage) {
            try {
                linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "surfaceDestroyed", receiverHolderType(), surfaceDestroyedHandle()), null);
            } catch (final LinkageError failure) {
                linkage = Linkage.keep(7, null, failure);
            }
        }
        try {
            final CallSite site = (CallSite) linkage.get();
            site.getTarget().invokeExact(receiver, holder);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle surfaceDestroyedHandle() {
        final Linkage linkage = Linkage.cells.get(8);
        if (null != linkage)
            return (MethodHandle) linkage.get();
        try {
            return (MethodHandle) Linkage.keep(8, MethodHandles.lookup().findSpecial(VideoViewClosure7.class, "$$robo$$android_widget_VideoView_7$surfaceDestroyed", holderType(), VideoViewClosure7.class), null).get();
        } catch (final ReflectiveOperationException failure) {
            return (MethodHandle) Linkage.keep(8, null, Linkage.failure(failure)).get();
        } catch (final LinkageError failure) {
            return (MethodHandle) Linkage.keep(8, null, failure).get();
        }
    }

    /**
     * Uses bootstrapInit from cell 10, which takes no target handle, and caches the site in cell
     * 9. The (Object) cast makes invokeExact expect an Object return, matching initializingType.
     */
    private static Object linkInitializing(VideoViewClosure7 receiver) {
        Linkage linkage = Linkage.cells.get(9);
        if (null == linkage) {
            try {
                linkage = Linkage.keep(9, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (final LinkageError failure) {
                linkage = Linkage.keep(9, null, failure);
            }
        }
        try {
            final CallSite site = (CallSite) linkage.get();
            return (Object) site.getTarget().invokeExact(receiver);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Kept in cell 10, apart from the four-argument bootstrap in cell 1, because its type lacks
     * the MethodHandle parameter.
     */
    private static MethodHandle bootstrapInitHandle() {
        final Linkage linkage = Linkage.cells.get(10);
        if (null != linkage)
            return (MethodHandle) linkage.get();
        try {
            return (MethodHandle) Linkage.keep(10, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null).get();
        } catch (final ReflectiveOperationException failure) {
            return (MethodHandle) Linkage.keep(10, null, Linkage.failure(failure)).get();
        } catch (final LinkageError failure) {
            return (MethodHandle) Linkage.keep(10, null, failure).get();
        }
    }

    private static MethodType bootstrapInitType() {
        final Class<?>[] classes = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, classes);
    }

    private static MethodType initializingType() {
        final Class<?>[] classes = { VideoViewClosure7.class };
        return MethodType.methodType(Object.class, classes);
    }

    /**
     * Each slot holds either a linked value or the LinkageError from linking it. Sites are 0, 3,
     * 5, 7 and 9, bootstraps are 1 and 10, and target handles are 2, 4, 6 and 8.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty slot. When threads race, the first stored
         * Linkage is returned to every caller.
         */
        static Linkage keep(final int n, final Object value, final LinkageError error) {
            cells.compareAndSet(n, null, new Linkage(value, error));
            return cells.get(n);
        }

        /**
         * A cached failure is thrown on each call instead of returning a null value.
         */
        Object get() {
            if (null != error)
                throw error;
            return value;
        }

        /**
         * The bootstrap's result must be a CallSite whose target type equals arguments[2], the
         * MethodType given by the caller. Errors pass through as they are. Other throwables,
         * including the two raised here, become a BootstrapMethodError with the original as cause.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return callSite;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }  
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }  
        }

        /**
         * Returns an existing LinkageError cause as is. Otherwise it chooses IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, defaulting to
         * IncompatibleClassChangeError. Its cause is set to the exception's own cause, or to the
         * exception when there is none.
         */
        static LinkageError failure(final ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError)
                return (LinkageError) failure.getCause();
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException)
                error = new IllegalAccessError(failure.getMessage());
            if (failure instanceof NoSuchMethodException)
                error = new NoSuchMethodError(failure.getMessage());
            if (failure instanceof NoSuchFieldException)
                error = new NoSuchFieldError(failure.getMessage());
            error.initCause(null == failure.getCause() ? failure : failure.getCause());
            return error;
        }

        /**
         * Casting to the unchecked T lets any Throwable escape without a throws clause. Callers
         * write throw pass(t) only so the catch block ends in a throw.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw(T) throwable;
        }
    }
}
