package de.norsavex.sl.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import de.norrebex.slmapi.models.Message;
import de.norsavex.sl.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;

/**
 * Saves the picture of an image message into the device's public pictures folder (a folder named
 * after the app), in the background, then stores the file's path as the message's local path.
 * Needs the storage permission; failures are only logged.
 */
public class ImageSaver {

    private static final String TAG = "ImageSaver";

    public ImageSaver(Context context, final Message message) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                save(appContext, message);
            }
        }).start();
    }

    private static void save(Context context, Message message) {
        try {
            Bitmap bitmap = PicassoHelper.getPicassoInstance(context).load(getImageUrl(message.getContent())).get();

            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    context.getString(R.string.app_name));
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new Exception("can't create " + folder);
            }
            String name = message.get_id() != null ? message.get_id() : String.valueOf(System.currentTimeMillis());
            File file = new File(folder, name + ".jpg");
            OutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }

            message.setLocalPath(file.getAbsolutePath());
            message.update();
            // Lets the gallery list the new picture.
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
        } catch (Exception e) {
            Log.e(TAG, "couldn't save image: " + e.getMessage());
        }
    }

    /**
     * The content is JSON whose "image" holds the picture's URL, or the URL itself once the
     * picture was shown (see ChatMessagesAdapter).
     */
    private static String getImageUrl(String content) {
        try {
            return StringEscapeUtils.unescapeJson(new JSONObject(content).getString("image"));
        } catch (Exception e) {
            return content;
        }
    }
}
