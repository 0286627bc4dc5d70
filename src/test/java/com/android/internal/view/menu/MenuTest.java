/*
 * Checks two IconMenuView parts. A click closure must switch the owning menu's mode so that
 * MenuBuilder.Callback.onMenuModeChange runs exactly once. The SavedState creator must rebuild the
 * focused position from a Parcel and make arrays of the SavedState class.
 */
package com.android.internal.view.menu;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Parcel;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * The shared Robolectric application context used to build the menu and the view.
     */
    private final Context context = RuntimeEnvironment.application;

    @Test
    public void theMoreItemSwitchesTheMenuMode() {
        int[] modeChanges = {0};
        MenuBuilder menu = new MenuBuilder(context);
        menu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, android.view.MenuItem item) {
                // Item selection is not exercised here; returning false keeps this callback
                // passive.
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
                modeChanges[0]++;
            }
        });
        IconMenuView view = new IconMenuView(context, null);
        // The menu is placed in the private mMenu field by reflection, and the click closure acts
        // on whichever menu that field holds.
        ReflectionHelpers.setField(view, "mMenu", menu);
        // The click passes a null view, which the closure does not need to switch the mode.
        new IconMenuViewClosure(view).onClick(null);
        assertEquals(1, modeChanges[0]);
    }

    @Test
    public void savedStateReadsBackTheFocusedPosition() {
        // SavedState is loaded by its binary name and built by reflection through its (Parcelable,
        // int) constructor, with EMPTY_STATE as the super state and 3 as the focused position.
        Object state = ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                        "com.android.internal.view.menu.IconMenuView$SavedState"),
                ReflectionHelpers.ClassParameter.from(android.os.Parcelable.class, View.BaseSavedState.EMPTY_STATE),
                ReflectionHelpers.ClassParameter.from(int.class, 3));
        Parcel parcel = Parcel.obtain();
        ((View.BaseSavedState) state).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        IconMenuViewSavedStateClosure creator = new IconMenuViewSavedStateClosure();
        Object read = creator.createFromParcel(parcel);
        assertEquals(state.getClass(), read.getClass());
        assertEquals(3, (int) ReflectionHelpers.<Integer>getField(read, "focusedPosition"));
        // Arrays from the creator must have SavedState as their element type.
        assertEquals(state.getClass(), creator.newArray(1).getClass().getComponentType());
    }
}
