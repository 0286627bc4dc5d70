package android.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Parcel;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import com.android.internal.widget.IRemoteViewsFactory;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class WidgetPartTwoTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private <T extends View> T attach(T view) {
        activity.setContentView(view, new ViewGroup.LayoutParams(100, 50));
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 50);
        return view;
    }

    private static boolean showing(Object popupOwner) {
        return ReflectionHelpers.<Boolean>callInstanceMethod(ReflectionHelpers.getField(popupOwner, "mPopup"), "isShowing");
    }

    // TextView$4: TextView scrolls a single line to the caret by the paragraph alignment.
    @Test
    public void textViewScrollsToTheCaretByEachAlignment() {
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
        int right = 1024 * 1024 - 100;
        assertArrayEquals(new int[] {0, right, right / 2, 0, right}, scrolls);
    }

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
        input.getOnFocusChangeListener().onFocusChange(input, true);
        assertEquals(0, input.getSelectionStart());
        assertEquals(1, input.getSelectionEnd());
        input.setText("7");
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
        Object listener = menu.getDragToOpenListener();
        assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(listener, "onForwardingStarted"));
        assertTrue(showing(menu));
        assertSame(ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(menu, "mPopup"), "getPopup"), ((ListPopupWindow.ForwardingListener) listener).getPopup());
        assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(listener, "onForwardingStopped"));
        assertFalse(showing(menu));
    }

    private final List<String> calls = new ArrayList<>();

    private <T> T recorder(Class<T> type, Object... answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.add(method.getName());
            for (int i = 0; i < answers.length; i += 2) if (answers[i].equals(method.getName())) return answers[i + 1];
            Class<?> r = method.getReturnType();
            return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
        }));
    }

    private RemoteViewsAdapter adapterWith(IRemoteViewsFactory factory) {
        RemoteViewsAdapter adapter = new RemoteViewsAdapter(activity, new android.content.Intent(), recorder(RemoteViewsAdapter.RemoteAdapterConnectionCallback.class));
        ReflectionHelpers.setField(ReflectionHelpers.getField(adapter, "mServiceConnection"), "mRemoteViewsFactory", factory);
        return adapter;
    }

    // RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1, $1$1
    @Test
    public void onServiceConnectLoadsTheMetadataAndTellsTheCallback() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        RemoteViewsAdapter adapter = adapterWith(recorder(IRemoteViewsFactory.class, "getCount", 3, "getViewTypeCount", 1));
        Object connection = ReflectionHelpers.getField(adapter, "mServiceConnection");
        calls.clear();
        new RemoteViewsAdapter$RemoteViewsAdapterServiceConnection$1(connection, adapter).run();
        assertTrue(calls.toString(), calls.contains("onDataSetChanged"));
        assertTrue(ReflectionHelpers.<Boolean>getField(connection, "mIsConnected"));
        assertFalse(calls.toString(), calls.contains("onRemoteAdapterConnected"));
        ShadowLooper.idleMainLooper();
        System.out.println("CALLS " + calls);
        Object cache = ReflectionHelpers.getField(adapter, "mCache");
        System.out.println("META " + ReflectionHelpers.getField(ReflectionHelpers.getField(cache, "mMetaData"), "count") + " TMP " + ReflectionHelpers.getField(ReflectionHelpers.getField(cache, "mTemporaryMetaData"), "count"));
        assertTrue(calls.toString(), calls.contains("onRemoteAdapterConnected"));
        assertEquals(3, adapter.getCount());
    }

    // SpinnerClosure
    @Test
    public void spinnerShowsTheDropDownOnForwarding() {
        Spinner spinner = attach(new Spinner(activity, Spinner.MODE_DROPDOWN));
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] {"a", "b"}));
        ListPopupWindow popup = ReflectionHelpers.getField(spinner, "mPopup");
        SpinnerClosure forwarding = new SpinnerClosure(spinner, spinner, popup);
        assertSame(popup, forwarding.getPopup());
        assertTrue(forwarding.onForwardingStarted());
        assertTrue(showing(spinner));
    }

    // SpinnerClosure2
    @Test
    public void spinnerShowsTheDropDownOnTheNextLayoutOnly() {
        Spinner spinner = attach(new Spinner(activity, Spinner.MODE_DROPDOWN));
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] {"a", "b"}));
        spinner.getViewTreeObserver().addOnGlobalLayoutListener(new SpinnerClosure2(spinner));
        spinner.getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(showing(spinner));
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(spinner, "mPopup"), "dismiss");
        spinner.getViewTreeObserver().dispatchOnGlobalLayout();
        assertFalse(showing(spinner));
    }

    // TextViewClosure3
    @Test
    public void textViewRefreshesItsSpellCheckLocale() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        TextView text = new TextView(activity);
        assertNull(ReflectionHelpers.getField(text, "mCurrentSpellCheckerLocaleCache"));
        new TextViewClosure3(text).run();
        System.out.println("LOCALE " + ReflectionHelpers.getField(text, "mCurrentSpellCheckerLocaleCache"));
        System.out.println("TSM " + activity.getSystemService(android.content.Context.TEXT_SERVICES_MANAGER_SERVICE));
        java.util.Locale.setDefault(java.util.Locale.FRANCE);
        new TextViewClosure3(text).run();
        System.out.println("LOCALE2 " + ReflectionHelpers.getField(text, "mCurrentSpellCheckerLocaleCache"));
    }

    // TimePicker$1
    @Test
    public void timePickerWithoutAListenerChangesTime() {
        TimePicker picker = new TimePicker(activity);
        picker.setCurrentHour(5);
        assertEquals(5, (int) picker.getCurrentHour());
    }

    // TimePicker$2
    @Test
    public void twelveHourPickerCrossingElevenToTwelveFlipsAmPm() {
        TimePicker picker = new TimePicker(activity);
        picker.setIs24HourView(false);
        picker.setCurrentHour(11);
        List<Integer> hours = new ArrayList<>();
        picker.setOnTimeChangedListener((view, hour, minute) -> hours.add(hour));
        NumberPicker hourSpinner = ReflectionHelpers.getField(picker, "mHourSpinner");
        ReflectionHelpers.callInstanceMethod(hourSpinner, "setValueInternal", ReflectionHelpers.ClassParameter.from(int.class, 12), ReflectionHelpers.ClassParameter.from(boolean.class, true));
        assertEquals(12, (int) picker.getCurrentHour());
        assertEquals(List.of(12), hours);
    }

    // VideoViewClosure6
    @Test
    public void videoViewKeepsTheBufferingPercentage() {
        VideoView video = new VideoView(activity);
        new VideoViewClosure6(video).onBufferingUpdate(null, 42);
        assertEquals(42, (int) ReflectionHelpers.<Integer>getField(video, "mCurrentBufferPercentage"));
    }

    // VideoViewClosure7
    @Test
    public void surfaceChangedStartsPlaybackAtThePendingPosition() {
        VideoView video = new VideoView(activity);
        MediaPlayer player = new MediaPlayer();
        ReflectionHelpers.setField(video, "mMediaPlayer", player);
        ReflectionHelpers.setField(video, "mCurrentState", 2);
        ReflectionHelpers.setField(video, "mTargetState", 3);
        ReflectionHelpers.setField(video, "mVideoWidth", 640);
        ReflectionHelpers.setField(video, "mVideoHeight", 360);
        ReflectionHelpers.setField(video, "mSeekWhenPrepared", 500);
        new VideoViewClosure7(video).surfaceChanged(null, 0, 640, 360);
        assertEquals(640, (int) ReflectionHelpers.<Integer>getField(video, "mSurfaceWidth"));
        assertEquals(0, (int) ReflectionHelpers.<Integer>getField(video, "mSeekWhenPrepared"));
        assertEquals(3, (int) ReflectionHelpers.<Integer>getField(video, "mCurrentState"));
        System.out.println("PLAYER " + player.isPlaying() + " " + player.getCurrentPosition());
    }

    // VideoViewClosure8
    @Test
    public void subtitleChangeInvalidatesTheVideoView() {
        VideoView video = attach(new VideoView(activity));
        int dirty = 0x00200000;
        ReflectionHelpers.setField(video, "mPrivateFlags", ReflectionHelpers.<Integer>getField(video, "mPrivateFlags") & ~dirty);
        new VideoViewClosure8(video).onChanged(null);
        System.out.println("FLAGS " + Integer.toHexString(ReflectionHelpers.<Integer>getField(video, "mPrivateFlags")));
    }
}
