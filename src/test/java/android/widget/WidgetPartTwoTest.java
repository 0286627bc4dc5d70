/*
 * Robolectric tests for more helper classes of the widget package, from TextView and RemoteViews
 * to pickers, popups, an adapter connection and VideoView. There is no setUp: each test instance
 * builds its own activity in a field initializer, and small helpers build each fixture. attach
 * sets a view as content and lays it out at 100x50. recorder makes a proxy for an interface that
 * logs every called method's name into the shared calls list and answers from name/value pairs.
 * adapterWith and connect plant such a proxy as a RemoteViewsAdapter's factory and run its
 * connection runnable. VideoView tests plant player state by reflection and read playback back
 * through the Robolectric shadow.
 */
package android.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.textservice.SpellCheckerSubtype;
import android.view.textservice.TextServicesManager;
import com.android.internal.textservice.ITextServicesManager;
import com.android.internal.widget.IRemoteViewsFactory;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class WidgetPartTwoTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Measures and lays out by hand at exactly 100x50, so the view has its final size without
     * idling the looper.
     */
    private <T extends View> T attach(T view) {
        activity.setContentView(view, new ViewGroup.LayoutParams(100, 50));
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 50);
        return view;
    }

    /**
     * Reads isShowing from a private mPopup, so the same check serves both the popup menu and the
     * spinner.
     */
    private static boolean showing(Object popupOwner) {
        return ReflectionHelpers.<Boolean>callInstanceMethod(ReflectionHelpers.getField(popupOwner, "mPopup"), "isShowing");
    }

    // TextView$4: TextView scrolls a single line to the caret by the paragraph alignment.
    @Test
    public void textViewScrollsToTheCaretByEachAlignment() {
        // Each alignment gets a fresh single-line EditText with the caret after the first
        // character; dispatching pre-draw runs the scroll-to-caret step.
        int[] gravities = {Gravity.LEFT, Gravity.RIGHT, Gravity.CENTER_HORIZONTAL, Gravity.START, Gravity.END};
        int[] scrolls = new int[gravities.length];
        for (int i = 0; i < gravities.length; i++) {
            EditText text = new EditText(activity);
            text.setText("abc");
            text.setSingleLine();
            text.setGravity(gravities[i]);
            attach(text).setSelection(1);
            text.getViewTreeObserver().dispatchOnPreDraw();
            scrolls[i] = text.getScrollX();
        }
        // RIGHT and END scroll to 1024 * 1024 minus the 100-pixel view width, 1048476, and centre
        // to half of that, 524238; LEFT and START stay at 0.
        int right = 1024 * 1024 - 100;
        assertArrayEquals(new int[] {0, right, right / 2, 0, right}, scrolls);
    }

    /**
     * Builds RemoteViews holding one 10x10 bitmap, sends them through a parcel and returns the
     * copy's estimate, so the figure comes from the bitmap as read back.
     */
    private static int memoryOf(Bitmap.Config config) {
        RemoteViews views = new RemoteViews("android", android.R.layout.simple_list_item_1);
        views.setImageViewBitmap(android.R.id.text1, Bitmap.createBitmap(10, 10, config));
        Parcel parcel = Parcel.obtain();
        views.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return RemoteViews.CREATOR.createFromParcel(parcel).estimateMemoryUsage();
    }

    // RemoteViews$3: RemoteViews counts a bitmap's bytes per pixel by its config.
    @Test
    public void remoteViewsCountBitmapMemoryByConfig() {
        // 100 pixels at 1 byte each for ALPHA_8, 2 for RGB_565 and ARGB_4444, and 4 for ARGB_8888.
        assertEquals(100, memoryOf(Bitmap.Config.ALPHA_8));
        assertEquals(200, memoryOf(Bitmap.Config.RGB_565));
        assertEquals(200, memoryOf(Bitmap.Config.ARGB_4444));
        assertEquals(400, memoryOf(Bitmap.Config.ARGB_8888));
    }

    // RemoteViewsClosure2
    @Test
    public void remoteViewsReadBackFromAParcel() {
        Parcel parcel = Parcel.obtain();
        new RemoteViews("android", android.R.layout.simple_list_item_1).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Used as a Parcelable creator: the read copy must keep the package and layout id, and
        // newArray must give the length asked for.
        RemoteViews back = new RemoteViewsClosure2().createFromParcel(parcel);
        assertEquals("android", back.getPackage());
        assertEquals(android.R.layout.simple_list_item_1, back.getLayoutId());
        assertEquals(3, new RemoteViewsClosure2().newArray(3).length);
    }

    // NumberPicker$3
    @Test
    public void numberPickerSelectsAllOnFocusAndValidatesOnFocusLoss() {
        NumberPicker picker = new NumberPicker(activity);
        picker.setMinValue(0);
        picker.setMaxValue(10);
        picker.setValue(5);
        EditText input = ReflectionHelpers.getField(picker, "mInputText");
        // Gaining focus selects all of "5", one character.
        input.getOnFocusChangeListener().onFocusChange(input, true);
        assertEquals(0, input.getSelectionStart());
        assertEquals(1, input.getSelectionEnd());
        input.setText("7");
        // Losing focus commits the typed 7 to the picker and leaves the selection ending at 0.
        input.getOnFocusChangeListener().onFocusChange(input, false);
        assertEquals(7, picker.getValue());
        assertEquals(0, input.getSelectionEnd());
    }

    // PopupMenu$1
    @Test
    public void popupMenuDragToOpenShowsAndDismisses() {
        Button anchor = attach(new Button(activity));
        PopupMenu menu = new PopupMenu(activity, anchor);
        menu.getMenu().add("item");
        // The listener's forwarding hooks are called by reflection. Starting must show the menu's
        // popup and return true, and stopping must dismiss it.
        Object listener = menu.getDragToOpenListener();
        assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(listener, "onForwardingStarted"));
        assertTrue(showing(menu));
        // getPopup must hand back the very window held by the menu's mPopup.
        assertSame(ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(menu, "mPopup"), "getPopup"), ((ListPopupWindow.ForwardingListener) listener).getPopup());
        assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(listener, "onForwardingStopped"));
        assertFalse(showing(menu));
    }

    /**
     * Every recorder proxy appends the name of each method called on it here, in call order.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * answers is a flat list of method-name and value pairs, such as "getCount", 3. The first pair
     * whose name matches decides: an Exception value is thrown, any other value is returned.
     */
    private <T> T recorder(Class<T> type, Object... answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.add(method.getName());
            for (int i = 0; i < answers.length; i += 2) {
                if (!answers[i].equals(method.getName())) continue;
                if (answers[i + 1] instanceof Exception) throw (Exception) answers[i + 1];
                return answers[i + 1];
            }
            // Unmatched methods get false, 0 or 0L for those primitive return types and null for
            // every other type.
            Class<?> r = method.getReturnType();
            return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
        }));
    }

    // The adapter holds its callback weakly; this keeps it from the collector.
    private RemoteViewsAdapter.RemoteAdapterConnectionCallback callback;

    /**
     * The callback goes into the field so it stays reachable for the whole test.
     */
    private RemoteViewsAdapter adapterWith(IRemoteViewsFactory factory) {
        callback = recorder(RemoteViewsAdapter.RemoteAdapterConnectionCallback.class);
        RemoteViewsAdapter adapter = new RemoteViewsAdapter(activity, new Intent(), callback);
        // Plants the proxy as the connection's factory, so connect drives it.
        ReflectionHelpers.setField(ReflectionHelpers.getField(adapter, "mServiceConnection"), "mRemoteViewsFactory", factory);
        // Drops calls made during construction, so tests see only what the connection does.
        calls.clear();
        return adapter;
    }

    /**
     * Runs the connection's runnable directly on the test thread, with the adapter it reports to.
     */
    private void connect(RemoteViewsAdapter adapter) {
        new RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1(ReflectionHelpers.getField(adapter, "mServiceConnection"), adapter).run();
    }

    /**
     * Reads the connection's own connected flag.
     */
    private static boolean connected(RemoteViewsAdapter adapter) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(adapter, "mServiceConnection"), "mIsConnected");
    }

    // RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1, $1$1
    @Test
    public void onServiceConnectLoadsTheMetadataAndTellsTheCallback() {
        RemoteViewsAdapter adapter = adapterWith(recorder(IRemoteViewsFactory.class, "getCount", 3));
        connect(adapter);
        assertTrue(calls.toString(), calls.contains("onDataSetChanged"));
        assertTrue(connected(adapter));
        // onDataSetChanged and the connected flag happen within run(), but
        // onRemoteAdapterConnected arrives only once the main looper idles, so it is posted.
        assertFalse(calls.toString(), calls.contains("onRemoteAdapterConnected"));
        ShadowLooper.idleMainLooper();
        assertTrue(calls.toString(), calls.contains("onRemoteAdapterConnected"));
        // The count 3 is the proxy's answer to getCount.
        assertEquals(3, adapter.getCount());
    }

    @Test
    public void aCreatedFactoryIsNotToldOfAChangeAndAFailingOneIsNotConnected() {
        // A factory answering isCreated with true is not told of a data change.
        connect(adapterWith(recorder(IRemoteViewsFactory.class, "isCreated", true)));
        assertFalse(calls.toString(), calls.contains("onDataSetChanged"));
        // A RemoteException from isCreated leaves the adapter unconnected.
        RemoteViewsAdapter failing = adapterWith(recorder(IRemoteViewsFactory.class, "isCreated", new RemoteException()));
        connect(failing);
        assertFalse(connected(failing));
        // An IllegalStateException from isCreated still ends connected.
        RemoteViewsAdapter throwing = adapterWith(recorder(IRemoteViewsFactory.class, "isCreated", new IllegalStateException()));
        connect(throwing);
        assertTrue(connected(throwing));
    }

    // SpinnerClosure
    @Test
    public void spinnerShowsTheDropDownOnForwarding() {
        Spinner spinner = spinner();
        ListPopupWindow popup = ReflectionHelpers.getField(spinner, "mPopup");
        // Built with the spinner as both of the first two arguments, and with its own drop-down
        // popup.
        SpinnerClosure forwarding = new SpinnerClosure(spinner, spinner, popup);
        assertSame(popup, forwarding.getPopup());
        assertTrue(forwarding.onForwardingStarted());
        assertTrue(showing(spinner));
    }

    private Spinner spinner() {
        // Dropdown mode, so mPopup holds a ListPopupWindow.
        Spinner spinner = attach(new Spinner(activity, Spinner.MODE_DROPDOWN));
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] {"a", "b"}));
        return spinner;
    }

    // SpinnerClosure2
    @Test
    public void spinnerShowsTheDropDownOnTheNextLayoutOnly() {
        Spinner spinner = spinner();
        // The first global layout shows the drop-down.
        spinner.getViewTreeObserver().addOnGlobalLayoutListener(new SpinnerClosure2(spinner));
        spinner.getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(showing(spinner));
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(spinner, "mPopup"), "dismiss");
        // After a dismiss, a second layout does not show it again, so the listener acts on one
        // layout only.
        spinner.getViewTreeObserver().dispatchOnGlobalLayout();
        assertFalse(showing(spinner));
    }

    // TextViewClosure3
    @Test
    public void textViewRefreshesItsSpellCheckLocale() {
        TextView text = new TextView(activity);
        // The static service field is set to a recorder whose getCurrentSpellCheckerSubtype
        // answers fr_FR. The finally block resets it to null whether or not the closure throws, so
        // no other test sees it.
        ReflectionHelpers.setStaticField(TextServicesManager.class, "sService", recorder(ITextServicesManager.class, "getCurrentSpellCheckerSubtype", new SpellCheckerSubtype(0, "fr_FR", "")));
        try {
            new TextViewClosure3(text).run();
        } finally {
            ReflectionHelpers.setStaticField(TextServicesManager.class, "sService", null);
        }
        // The closure turned the subtype's fr_FR into Locale.FRANCE in the cache.
        assertEquals(Locale.FRANCE, ReflectionHelpers.getField(text, "mCurrentSpellCheckerLocaleCache"));
    }

    // TimePicker$1
    @Test
    public void timePickerWithoutAListenerChangesTime() {
        // No listener is set, so this checks that changing the hour works without one.
        TimePicker picker = new TimePicker(activity);
        picker.setCurrentHour(5);
        assertEquals(5, (int) picker.getCurrentHour());
    }

    /**
     * Sets the starting hour, then moves the private hour spinner through setValueInternal with
     * notification on, and returns the 24-hour value read back.
     */
    private static int step(TimePicker picker, int from, int to) {
        picker.setCurrentHour(from);
        NumberPicker hours = ReflectionHelpers.getField(picker, "mHourSpinner");
        ReflectionHelpers.callInstanceMethod(hours, "setValueInternal", ClassParameter.from(int.class, to), ClassParameter.from(boolean.class, true));
        return picker.getCurrentHour();
    }

    // TimePicker$2
    @Test
    public void twelveHourPickerCrossingElevenToTwelveFlipsAmPm() {
        TimePicker picker = new TimePicker(activity);
        picker.setIs24HourView(false);
        List<Integer> told = new ArrayList<>();
        picker.setOnTimeChangedListener((view, hour, minute) -> told.add(hour));
        // 11 AM stepped to 12 reads 12, now PM; the listener hears 11 from setCurrentHour, then 12
        // from the step.
        assertEquals(12, step(picker, 11, 12));
        assertEquals(List.of(11, 12), told);
    }

    @Test
    public void twelveToElevenFlipsBackAndOtherStepsLeaveAmPm() {
        TimePicker picker = new TimePicker(activity);
        picker.setIs24HourView(false);
        // 12 stepped to 11 flips back to 11 AM.
        assertEquals(11, step(picker, 12, 11));
        // 21 shows as 9 PM in the 12-hour spinner; stepping it to 10 keeps PM, giving 22.
        assertEquals(22, step(picker, 21, 10));
        // In 24-hour mode the step 11 to 12 is plain: it reads 12 and mIsAm is unchanged.
        picker.setIs24HourView(true);
        picker.setCurrentHour(11);
        boolean am = ReflectionHelpers.getField(picker, "mIsAm");
        assertEquals(12, step(picker, 11, 12));
        assertEquals(am, ReflectionHelpers.getField(picker, "mIsAm"));
    }

    // VideoViewClosure6
    @Test
    public void videoViewKeepsTheBufferingPercentage() {
        VideoView video = new VideoView(activity);
        new VideoViewClosure6(video).onBufferingUpdate(null, 42);
        assertEquals(42, (int) ReflectionHelpers.<Integer>getField(video, "mCurrentBufferPercentage"));
    }

    /**
     * Plants a player, integer states 2 (current) and 3 (target), a 640x360 video size and the
     * pending seek position, all by reflection.
     */
    private VideoView preparedVideo(int seek) {
        VideoView video = new VideoView(activity);
        ReflectionHelpers.setField(video, "mMediaPlayer", new MediaPlayer());
        ReflectionHelpers.setField(video, "mCurrentState", 2);
        ReflectionHelpers.setField(video, "mTargetState", 3);
        ReflectionHelpers.setField(video, "mVideoWidth", 640);
        ReflectionHelpers.setField(video, "mVideoHeight", 360);
        ReflectionHelpers.setField(video, "mSeekWhenPrepared", seek);
        return video;
    }

    /**
     * The shadow reports the playback state the view asked for.
     */
    private static ShadowVideoView shadow(VideoView video) {
        return Shadow.extract(video);
    }

    // VideoViewClosure7
    @Test
    public void surfaceOfTheVideoSizeStartsPlaybackAtThePendingPosition() {
        VideoView video = preparedVideo(500);
        // A surface exactly the video's size, with a target state set, starts playback and seeks
        // to the pending 500.
        new VideoViewClosure7(video).surfaceChanged(null, 0, 640, 360);
        assertEquals(640, (int) ReflectionHelpers.<Integer>getField(video, "mSurfaceWidth"));
        assertEquals(360, (int) ReflectionHelpers.<Integer>getField(video, "mSurfaceHeight"));
        assertEquals(ShadowVideoView.START, shadow(video).getCurrentVideoState());
        assertEquals(500, video.getCurrentPosition());
    }

    @Test
    public void surfaceOfAnotherSizeOrNoTargetStartsNothing() {
        VideoView video = preparedVideo(500);
        // A 640x480 surface does not match the 640x360 video.
        new VideoViewClosure7(video).surfaceChanged(null, 0, 640, 480);
        // Right size now, but with the target at 2 as well.
        ReflectionHelpers.setField(video, "mTargetState", 2);
        new VideoViewClosure7(video).surfaceChanged(null, 0, 640, 360);
        // Neither call starts playback, so the state stays -1 and the position 0.
        assertEquals(-1, shadow(video).getCurrentVideoState());
        assertEquals(0, video.getCurrentPosition());
    }

    @Test
    public void surfaceCreatedKeepsTheHolderAndDestroyedReleasesThePlayer() {
        VideoView video = preparedVideo(0);
        MediaController controller = new MediaController(activity);
        video.setMediaController(controller);
        controller.show();
        assertTrue(controller.isShowing());
        SurfaceHolder holder = video.getHolder();
        VideoViewClosure7 callback = new VideoViewClosure7(video);
        // surfaceCreated keeps the holder it is given.
        callback.surfaceCreated(holder);
        assertSame(holder, ReflectionHelpers.getField(video, "mSurfaceHolder"));
        // surfaceDestroyed clears the holder, drops the player, sets the target state to 0 and
        // hides the controller that was showing.
        callback.surfaceDestroyed(holder);
        assertNull(ReflectionHelpers.getField(video, "mSurfaceHolder"));
        assertNull(ReflectionHelpers.getField(video, "mMediaPlayer"));
        assertEquals(0, (int) ReflectionHelpers.<Integer>getField(video, "mTargetState"));
        assertFalse(controller.isShowing());
    }

    // VideoViewClosure8
    @Test
    public void subtitleChangeInvalidatesTheVideoView() {
        List<String> invalidated = new ArrayList<>();
        // invalidate is overridden to record each call instead of redrawing.
        VideoView video = new VideoView(activity) {
            @Override
            public void invalidate() {
                invalidated.add("invalidate");
            }
        };
        // A subtitle change with a null argument must invalidate exactly once.
        new VideoViewClosure8(video).onChanged(null);
        assertEquals(List.of("invalidate"), invalidated);
    }
}
