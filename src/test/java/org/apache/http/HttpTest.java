/*
 * Checks that ConnectionClosedException keeps the message it is given and has a null message when
 * built without one.
 */
package org.apache.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    @Test
    public void connectionClosedExceptionCarriesItsMessage() {
        assertEquals("closed early", new ConnectionClosedException("closed early").getMessage());
        assertNull(new ConnectionClosedException().getMessage());
    }
}
