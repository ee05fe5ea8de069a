package game.syronor.kemcoad;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader {

    /**
     * アセットに置いたファイルから画像を取得します。
     * @param activity アクティビティ
     * @param fileName ファイル名
     * @return Bitmap
     */
    public static Bitmap getBitmapFromAsset(Activity activity, String fileName) {
        AssetManager as = activity.getAssets();

        InputStream is = null;
        try {
            is = as.open(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If the open fails, is stays null and decoding yields null instead of throwing, so
        // callers must handle a null Bitmap.
        Bitmap image = BitmapFactory.decodeStream(is);
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
        }

        return image;
    }

}
