/*
 * Round-trips an ActionBarView.SavedState through a Parcel and checks that the closure creator
 * restores the expanded item id and the overflow flag, and builds arrays of the requested length.
 */
package com.android.internal.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class InternalWidgetTest {
    @Test
    public void actionBarSavedStateReadsBackTheExpandedItemAndOverflow() {
        ActionBarView.SavedState state = new ActionBarView.SavedState(View.BaseSavedState.EMPTY_STATE);
        state.expandedMenuItemId = 17;
        state.isOverflowOpen = true;
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Rewinding is needed before reading, because the creator reads from the current position.
        parcel.setDataPosition(0);
        ActionBarView.SavedState read = new ActionBarViewSavedStateClosure().createFromParcel(parcel);
        assertEquals(17, read.expandedMenuItemId);
        assertTrue(read.isOverflowOpen);
        assertEquals(2, new ActionBarViewSavedStateClosure().newArray(2).length);
    }
}
