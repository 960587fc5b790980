package dk.brivelia.general.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalralio.tileview.graphics.BitmapDecoder;

/**
 * Decodes every tile with one shared Options instance, so tiles come out as RGB_565: two bytes per
 * pixel and no alpha channel.
 */
public class DociaTileDecoder implements BitmapDecoder {
    private BitmapFactory.Options options;

    public DociaTileDecoder() {
        // Here we force to decode bitmap into Bitmap.Config.RGB_565
        options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    @Override
    public Bitmap decode(String data, Context context) {
        // Now we use previously created options.
        return BitmapFactory.decodeFile(data, options);
    }
}
