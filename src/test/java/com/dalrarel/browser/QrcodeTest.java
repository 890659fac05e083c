/*
 * Drives the QR code button with a picture the host returns as the camera's: a picture of an
 * encoded URL must load that URL, and a blank one must leave both the loaded page and the top
 * activity as they were.
 */
package com.dalrarel.browser;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dalrarel.browser.start.Host;
import com.dalrarel.browser.ui.activities.MainActivity;

import org.junit.Test;

public class QrcodeTest extends BrowserTest {

    @Test
    public void aPictureOfACodeOpensItsUrlAndOneWithoutACodeOpensNothing() throws Exception {
        MainActivity main = launch();
        host.cameraPicture = Host.qrPicture("http://qr.example.com/hello");
        main.findViewById(R.id.btn_qrcode).performClick();
        host.settle(500);
        assertEquals("http://qr.example.com/hello", urlOf(main));

        // A plain white 240 by 240 picture holds no code to read, so it exercises the path where
        // nothing is found.
        Bitmap blank = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        host.cameraPicture = blank;
        main.findViewById(R.id.btn_qrcode).performClick();
        host.settle(500);
        assertEquals("http://qr.example.com/hello", urlOf(main));
        assertEquals(MainActivity.class, host.top().getClass());
    }
}
