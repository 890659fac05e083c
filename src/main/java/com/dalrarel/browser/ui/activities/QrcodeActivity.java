/*
 * Launches the camera app once and decodes a QR code from the bitmap it returns. onActivityResult
 * turns every failure into a null text and RESULT_CANCELED: a cancelled capture, missing extras,
 * no bitmap or no readable code.
 */
package com.dalrarel.browser.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 二维码扫描：takes a picture with the camera app, and returns the text of the QR code in it as
 * the result's data (RESULT_OK), or RESULT_CANCELED when there is no picture or no code.
 */
public class QrcodeActivity extends Activity {
    private static final int TAKE_PICTURE = 1;

    public static void actionQrcodeActivityForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, QrcodeActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start; after a recreation the capture is already pending and its result
        // still arrives here.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PICTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String text = null;
        if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            // Without EXTRA_OUTPUT the camera app returns a small thumbnail bitmap under the
            // "data" extra, and that is what gets decoded.
            text = decode((Bitmap) data.getExtras().get("data"));
        }
        if (text == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().setData(Uri.parse(text)));
        }
        finish();
    }

    private static String decode(Bitmap picture) {
        if (picture == null) {
            return null;
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        // One ARGB int per pixel, row by row with a stride of width, the layout RGBLuminanceSource
        // reads.
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
        } catch (Exception e) {
            return null;
        }
    }
}
