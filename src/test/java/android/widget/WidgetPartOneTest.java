/*
 * Robolectric tests for helper listeners, runnables and properties from the widget package, each
 * built directly around a live widget. setUp gives every test a root FrameLayout holding a 200x400
 * ListView of 100 string rows and a separate 50x50 anchor view, set as an activity's content.
 * Tests call a helper once or a few times, then check the widget's public state or, through
 * ReflectionHelpers, its private fields. The popup tests reuse the attached anchor, since a popup
 * shows only with an anchor that is in a window.
 */
package android.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class WidgetPartOneTest {
    private Activity activity;
    private FrameLayout root;
    private ListView list;
    private View anchor;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        list = new ListView(activity);
        String[] items = new String[100];
        // Rows are labelled by their index, from item 0 to item 99.
        for (int i = 0; i < items.length; i++) items[i] = "item " + i;
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items));
        root.addView(list, new FrameLayout.LayoutParams(200, 400));
        anchor = new View(activity);
        root.addView(anchor, new FrameLayout.LayoutParams(50, 50));
        activity.setContentView(root);
        // Idling runs the layout pass, so the list has child views by the time a test calls
        // getChildAt(0).
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void fastScrollIsEnabledAndMadeAlwaysVisibleOnTheUiThread() {
        // Each closure applies the boolean it is given: AbsListViewClosure sets fast scroll on or
        // off, and AbsListViewClosure2 sets the always-visible mode.
        new AbsListViewClosure(list, true).run();
        assertTrue(list.isFastScrollEnabled());
        new AbsListViewClosure2(list, true).run();
        assertTrue(list.isFastScrollAlwaysVisible());
        new AbsListViewClosure(list, false).run();
        assertFalse(list.isFastScrollEnabled());
    }

    @Test
    public void theScrollingCacheIsClearedOnce() {
        // Puts the list into the started, active caching state with children drawn from cache, so
        // the clearing closure has each of the three flags to reset.
        ReflectionHelpers.setField(list, "mCachingStarted", true);
        ReflectionHelpers.setField(list, "mCachingActive", true);
        ReflectionHelpers.callInstanceMethod(list, "setChildrenDrawnWithCacheEnabled", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // One run of the closure must reset all three.
        new AbsListViewClosure4(list).run();
        assertFalse((boolean) ReflectionHelpers.getField(list, "mCachingStarted"));
        assertFalse((boolean) ReflectionHelpers.getField(list, "mCachingActive"));
        assertFalse((boolean) ReflectionHelpers.callInstanceMethod(list, "isChildrenDrawnWithCacheEnabled"));
    }

    @Test
    public void childDrawingCachesStayOnlyUnderAPersistentScrollingCache() {
        // Three runs of the clearing closure. Under a persistent scrolling cache the child's cache
        // survives, and with no persistent cache it is disabled. With mCachingStarted left false
        // by the second run, the third run changes nothing.
        View child = list.getChildAt(0);
        list.setPersistentDrawingCache(ViewGroup.PERSISTENT_SCROLLING_CACHE);
        child.setDrawingCacheEnabled(true);
        ReflectionHelpers.setField(list, "mCachingStarted", true);
        new AbsListViewClosure4(list).run();
        assertTrue(child.isDrawingCacheEnabled());

        list.setPersistentDrawingCache(ViewGroup.PERSISTENT_NO_CACHE);
        // Set again, because every run that clears also resets this flag.
        ReflectionHelpers.setField(list, "mCachingStarted", true);
        new AbsListViewClosure4(list).run();
        assertFalse(child.isDrawingCacheEnabled());

        child.setDrawingCacheEnabled(true);
        new AbsListViewClosure4(list).run();
        assertTrue("not started: nothing to clear", child.isDrawingCacheEnabled());
    }

    @Test
    public void aChangeInTheChooserDataRefreshesItsAppearance() {
        ActivityChooserView chooser = new ActivityChooserView(activity);
        chooser.setActivityChooserModel(ActivityChooserModel.get(activity, null));
        View overflow = ReflectionHelpers.getField(chooser, "mExpandActivityOverflowButton");
        // Enabled by hand, so that onChanged turning it off shows the appearance was recomputed
        // from the model.
        overflow.setEnabled(true);
        new ActivityChooserViewClosure5(chooser).onChanged();
        assertFalse(overflow.isEnabled());
    }

    @Test
    public void aTextModifyOperationIsReadBackFromAParcel() {
        EditorTextModifyOperationClosure creator = new EditorTextModifyOperationClosure();
        Parcel parcel = Parcel.obtain();
        // The operation is written with an int 42 after it. Reading it back must consume exactly
        // the operation's bytes, leaving 42 as the next value.
        new Editor.TextModifyOperation((android.content.UndoOwner) null).writeToParcel(parcel, 0);
        parcel.writeInt(42);
        byte[] written = parcel.marshall();
        parcel.setDataPosition(0);
        Editor.TextModifyOperation read = creator.createFromParcel(parcel);
        assertEquals(42, parcel.readInt());
        Parcel again = Parcel.obtain();
        read.writeToParcel(again, 0);
        again.writeInt(42);
        // Writing the read copy gives byte-identical data with the same trailer, so the round trip
        // loses nothing.
        assertArrayEquals(written, again.marshall());
        again.setDataPosition(0);
        // The class-loader overload must read the same layout and again leave 42 next.
        assertNotNull(creator.createFromParcel(again, getClass().getClassLoader()));
        assertEquals(42, again.readInt());
        assertEquals(2, creator.newArray(2).length);
    }

    @Test
    public void anAnimationEndFlipsThePrimaryAndSecondaryThumb() {
        // Enabling fast scroll and idling creates the scroller that the listener is built around.
        list.setFastScrollEnabled(true);
        ShadowLooper.idleMainLooper();
        FastScroller scroller = ReflectionHelpers.getField(list, "mFastScroller");
        boolean primary = ReflectionHelpers.getField(scroller, "mShowingPrimary");
        // Each animation end toggles mShowingPrimary, so two ends bring it back to the value read
        // before.
        FastScroller$3 listener = new FastScroller$3(scroller);
        listener.onAnimationEnd(null);
        assertEquals(!primary, ReflectionHelpers.getField(scroller, "mShowingPrimary"));
        listener.onAnimationEnd(null);
        assertEquals(primary, ReflectionHelpers.getField(scroller, "mShowingPrimary"));
    }

    @Test
    public void theIntPropertiesMoveEachEdgeOfAView() {
        // The static LEFT property is an instance of FastScroller$4, so building that class
        // directly tests the same kind of property.
        assertTrue(ReflectionHelpers.getStaticField(FastScroller.class, "LEFT") instanceof FastScroller$4);
        View view = new View(activity);
        view.layout(10, 20, 30, 40);
        Property<View, Integer>[] edges = new Property[] { new FastScroller$4("left"), new FastScrollerClosure5("top"), new FastScrollerClosure6("right"), new FastScrollerClosure7("bottom") };
        // Each value differs from the starting edges 10, 20, 30 and 40, so every set is visible,
        // and right and bottom stay beyond left and top.
        int[] values = { 1, 2, 50, 60 };
        for (int i = 0; i < edges.length; i++) edges[i].set(view, values[i]);
        assertEquals(1, view.getLeft());
        assertEquals(2, view.getTop());
        assertEquals(50, view.getRight());
        assertEquals(60, view.getBottom());
        // Each property's get must read back the edge its set wrote.
        for (int i = 0; i < edges.length; i++) assertEquals(values[i], (int) edges[i].get(view));
    }

    @Test
    public void aDragOutOfTheSourceOpensThePopup() {
        ListPopupWindow popup = new ListPopupWindow(activity);
        popup.setAnchorView(anchor);
        popup.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] { "a", "b" }));
        ListPopupWindowClosure listener = new ListPopupWindowClosure(popup, anchor);
        long now = SystemClock.uptimeMillis();
        // A down inside the 50x50 anchor at (10,10), then a move to (500,500) well outside it,
        // forms the drag that must open the popup.
        listener.onTouch(anchor, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        listener.onTouch(anchor, MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 500, 500, 0));
        assertTrue(popup.isShowing());
    }

    @Test
    public void thePopupShowsOnlyWhenItsAnchorIsAttached() {
        ListPopupWindow popup = new ListPopupWindow(activity);
        popup.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] { "a" }));
        // Three runs: with no anchor, with an anchor never attached to a window, and with the
        // attached anchor; only the last shows the popup.
        new ListPopupWindowClosure2(popup).run();
        assertFalse(popup.isShowing());
        popup.setAnchorView(new View(activity));
        new ListPopupWindowClosure2(popup).run();
        assertFalse(popup.isShowing());
        popup.setAnchorView(anchor);
        new ListPopupWindowClosure2(popup).run();
        assertTrue(popup.isShowing());
    }

    @Test
    public void selectingARealItemShowsTheListSelectionAgain() {
        ListPopupWindow popup = new ListPopupWindow(activity);
        ListPopupWindowClosure3 listener = new ListPopupWindowClosure3(popup);
        // Called before any anchor, adapter or show, and with a null parent, to check that it
        // completes.
        listener.onItemSelected(null, null, 0, 0);
        popup.setAnchorView(anchor);
        popup.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] { "a" }));
        popup.show();
        ListView dropDown = popup.getListView();
        // The hidden flag is set by hand, so its clearing can be observed.
        ReflectionHelpers.setField(dropDown, "mListSelectionHidden", true);
        // Position -1 and nothing-selected both leave the flag set; only a real position, 0,
        // clears it.
        listener.onItemSelected(dropDown, null, -1, 0);
        listener.onNothingSelected(dropDown);
        assertTrue((boolean) ReflectionHelpers.getField(dropDown, "mListSelectionHidden"));
        listener.onItemSelected(dropDown, null, 0, 0);
        assertFalse((boolean) ReflectionHelpers.getField(dropDown, "mListSelectionHidden"));
    }

    @Test
    public void theAlphaPropertyReadsAndWritesADrawablesAlpha() {
        // The colour starts at full alpha, 255, so writing 128 is a real change that both the
        // drawable and the property must report.
        ColorDrawable drawable = new ColorDrawable(0xFF00FF00);
        ListPopupWindowDropDownListViewClosure alpha = new ListPopupWindowDropDownListViewClosure("alpha");
        alpha.set(drawable, 128);
        assertEquals(128, drawable.getAlpha());
        assertEquals(128, (int) alpha.get(drawable));
    }
}
