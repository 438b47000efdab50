/*
 * Stand-in for the device's camera and gallery apps, which this host lacks. Started for a result
 * with MediaStore.ACTION_IMAGE_CAPTURE, it writes a placeholder picture (a small PNG) to the
 * EXTRA_OUTPUT Uri, or, without one, answers it as the result's Bitmap "data"; started with
 * ACTION_PICK or ACTION_GET_CONTENT for images, it writes the placeholder to a new file in the
 * public Pictures folder and answers that file's Uri. The manifest declares it for these actions.
 */
package stub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImagePicker extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(0x90, 0xA4, 0xAE));
        try {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(getIntent().getAction())) {
                Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                if (output == null) {
                    setResult(RESULT_OK, new Intent().putExtra("data", picture));
                } else {
                    try (OutputStream out = getContentResolver().openOutputStream(output)) {
                        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    setResult(RESULT_OK);
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                dir.mkdirs();
                File file = new File(dir, "picked-" + System.currentTimeMillis() + ".png");
                try (OutputStream out = new FileOutputStream(file)) {
                    picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            }
        } catch (IOException | RuntimeException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
