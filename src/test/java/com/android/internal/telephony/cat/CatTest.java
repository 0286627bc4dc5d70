/*
 * Round-trips the toolkit value types (input, item, menu, text message and tone) through Parcels
 * and checks the icon setters of the browser and play-tone parameter objects. The roundTrip helper
 * writes each object with its own writeToParcel and reads it back with a separate creator. It also
 * requires the read to consume exactly the bytes written, so a field that is written but not read,
 * or read but not written, fails there even if the other checks pass.
 */
package com.android.internal.telephony.cat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class CatTest {
    /**
     * The parcel is recycled before the method returns, so only the rebuilt object may be used
     * afterwards.
     */
    private static <T> T roundTrip(Parcelable written, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        written.writeToParcel(parcel, 0);
        // Rewinding lets createFromParcel start at the first written byte.
        parcel.setDataPosition(0);
        T read = creator.createFromParcel(parcel);
        // Equal size and position mean the creator read every written byte, no more and no fewer.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        parcel.recycle();
        return read;
    }

    @Test
    public void inputReadsBackWhatTheFrameworkWrote() {
        Input input = new Input();
        input.text = "PIN";
        input.defaultText = "0000";
        input.minLen = 4;
        input.maxLen = 8;
        input.digitOnly = true;
        Input read = roundTrip(input, new InputCreator());
        assertEquals("PIN", read.text);
        assertEquals("0000", read.defaultText);
        assertEquals(4, read.minLen);
        assertEquals(8, read.maxLen);
        assertTrue(read.digitOnly);
        // newArray(2) must give an array of exactly the requested length.
        assertEquals(2, new InputCreator().newArray(2).length);
    }

    @Test
    public void itemReadsBackWhatTheFrameworkWrote() {
        Item read = roundTrip(new Item(7, "Balance"), new ItemClosure());
        assertEquals(7, read.id);
        assertEquals("Balance", read.text);
    }

    @Test
    public void menuReadsBackItsTitleAndItems() {
        Menu menu = new Menu();
        menu.title = "Services";
        menu.items.add(new Item(1, "One"));
        menu.items.add(new Item(2, "Two"));
        Menu read = roundTrip(menu, new MenuClosure());
        assertEquals("Services", read.title);
        // List order survives the round trip: the item written second, "Two", is read back second.
        assertEquals(2, read.items.size());
        assertEquals("Two", read.items.get(1).text);
    }

    @Test
    public void textMessageReadsBackWhatTheFrameworkWrote() {
        TextMessage message = new TextMessage();
        message.title = "Title";
        message.text = "Hello";
        message.isHighPriority = true;
        message.responseNeeded = false;
        TextMessage read = roundTrip(message, new TextMessageClosure());
        assertEquals("Title", read.title);
        assertEquals("Hello", read.text);
        assertTrue(read.isHighPriority);
        assertFalse(read.responseNeeded);
    }

    @Test
    public void everyToneReadsBackAsItself() {
        for (Tone tone : Tone.values()) {
            // assertSame, not assertEquals: reading a tone back must give the very same enum
            // constant, and this is checked for every value in values().
            assertSame(tone, roundTrip(tone, new ToneClosure()));
        }
    }

    @Test
    public void launchBrowserParamsPutTheIconOnTheConfirmationMessage() {
        Bitmap icon = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        TextMessage confirm = new TextMessage();
        // The mode is picked only by position, because the icon checks do not depend on which mode
        // is used.
        LaunchBrowserParams params = new LaunchBrowserParams(new CommandDetails(), confirm, "http://example.com", LaunchBrowserMode.values()[0]);
        // setIcon returns false for a null icon, and true once a real icon is stored on the
        // confirmation message. With no confirmation message (the last check), it returns false
        // even for a real icon.
        assertFalse(params.setIcon(null));
        assertTrue(params.setIcon(icon));
        assertSame(icon, confirm.icon);
        assertFalse(new LaunchBrowserParams(new CommandDetails(), null, "http://example.com", LaunchBrowserMode.values()[0]).setIcon(icon));
    }

    @Test
    public void playToneParamsPutTheIconOnTheMessageAndKeepTheSettings() {
        Bitmap icon = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        TextMessage message = new TextMessage();
        // The duration unit and the tone are taken by index; the test needs only that the settings
        // keep the exact objects passed in.
        Duration duration = new Duration(3, Duration.TimeUnit.values()[1]);
        Tone tone = Tone.values()[2];
        PlayToneParams params = new PlayToneParams(new CommandDetails(), message, tone, duration, true);
        assertTrue(params.setIcon(icon));
        assertSame(icon, message.icon);
        // assertSame shows that the constructor stores the given tone and duration objects in
        // mSettings, along with the vibrate flag.
        assertSame(tone, params.mSettings.tone);
        assertSame(duration, params.mSettings.duration);
        assertTrue(params.mSettings.vibrate);
        // As with the browser params, a null message makes setIcon return false.
        assertFalse(new PlayToneParams(new CommandDetails(), null, tone, duration, false).setIcon(icon));
    }
}
