package es.eldera.acb.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Pictures and pages saved in the app's folder on external storage, where other apps (camera,
 * share targets) can read them.
 */
public final class ImageUtils {

	private ImageUtils() {
	}

	public static File getImgFolder(Context context) {
		File folder = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
		folder.mkdirs();
		return folder;
	}

	/**
	 * Downloads and decodes a picture and closes its stream. It blocks, so callers run it off the
	 * UI thread.
	 */
	public static Bitmap fetchBitmap(String url) throws IOException {
		InputStream in = (InputStream) new URL(url).getContent();
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		in.close();
		return bitmap;
	}

	/**
	 * Fetches a picture on a scheduler thread and shows it in the view on the UI thread. On
	 * failure the view keeps its previous image.
	 */
	public static void loadImage(final ImageView view, final String url) {
		Scheduler.getScheduler().submit(new Runnable() {
			public void run() {
				try {
					final Bitmap bitmap = fetchBitmap(url);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							view.setImageBitmap(bitmap);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Decodes the picture at path, subsampled by a power of two so that it is no larger than
	 * about reqWidth x reqHeight.
	 */
	public static Bitmap decodeFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Saves the bitmap as a JPEG and gives its absolute path, or null when it can't be written.
	 */
	public static String saveBitmap(Context context, String fileName, Bitmap bitmap) {
		File file = new File(getImgFolder(context), fileName);
		try {
			OutputStream out = new FileOutputStream(file);
			boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return saved ? file.getAbsolutePath() : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Saves the bitmap and makes it the app's wallpaper (preference wallpaperApp).
	 */
	public static String saveBitmapAndWallApp(Context context, String fileName, Bitmap bitmap) {
		String path = saveBitmap(context, "wallapp_" + fileName, bitmap);
		if (path != null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			String old = preferences.getString("wallpaperApp", null);
			preferences.edit().putString("wallpaperApp", path).commit();
			if (old != null && !old.equals(path)) {
				new File(old).delete();
			}
		}
		return path;
	}

	/**
	 * Writes the text to a file and gives its absolute path, or null when it can't be written.
	 */
	public static String saveFile(Context context, String fileName, String content) {
		File file = new File(getImgFolder(context), fileName);
		try {
			OutputStream out = new FileOutputStream(file);
			out.write(content.getBytes("UTF-8"));
			out.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
