/*
 * A layout that shows a spinner until an image is ready, then swaps in a center-cropped ImageView,
 * always toggling the two views as a pair. For a remote URL, setImageBitmap looks in the app cache
 * directory for a file named after the URL's MD5 hex; a non-empty file is decoded at once.
 * Otherwise a first background task sends a HEAD request for the length, and only when it finishes
 * does a second task stream the body into the cache file with percent progress, check its size and
 * decode a downsampled bitmap. The nested static helper cuts rounded corners into a bitmap.
 */
package ru.belmelia.belmelia.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ImageLoader extends LinearLayout {

	private ImageView mImage;
	private ProgressBar mSpinner;
	private Bitmap mBitmap;
	private Context mContext;

	public ImageLoader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ImageLoader(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Both constructors end here; the spinner is added before the hidden image, so it shows first.
	 */
	private void init(Context context) {
		mContext = context;
		mImage = new ImageView(mContext);
		mImage.setVisibility(View.GONE);
		LinearLayout.LayoutParams imageViewParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mImage.setLayoutParams(imageViewParam );
		mImage.setScaleType(ScaleType.CENTER_CROP);
		mSpinner = new ProgressBar(mContext, null);
		mBitmap = null;
		addView(mSpinner);
		addView(mImage);
		setGravity(Gravity.CENTER);
	}

	public ImageView getImageView() {
		return mImage;
	}

	public void setAdjustViewBounds(boolean set) {
		mImage.setAdjustViewBounds(set);
	}

	public void setScaleType(ScaleType scaleType) {
		mImage.setScaleType(scaleType);
	}

	/**
	 * Loads a bundled resource through an android.resource URI built from the package name and id,
	 * hiding the spinner.
	 */
	public void setResourceImageBitmap(int resId) {
		mSpinner.setVisibility(View.GONE);
		Uri resPath = Uri.parse("android.resource://" + mContext.getPackageName() + "/"
				+ resId);
		mImage.setImageURI(resPath);
		mImage.setVisibility(View.VISIBLE);
	}

	public void setLocalImageBitmap(Bitmap bitmap) {
		mSpinner.setVisibility(View.GONE);
		mImage.setImageBitmap(bitmap);
		mImage.setVisibility(View.VISIBLE);
	}

	/**
	 * Hex digest of the string's default-charset bytes, used as a cache file name. Bytes below
	 * 0x10 give a single digit (0x0A gives "a"), so the result can be shorter than 32 characters,
	 * but it is the same for the same input, which is all the cache lookup needs.
	 */
	public static String md5(final String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			}
			return hexString.toString();

		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Runs on a background thread: getInputStream sends the HEAD request, and getContentLength
	 * gives -1 when the server sends no length; any IOException also yields -1. The connection is
	 * released in finally on every path.
	 */
	private int tryGetFileSize(String urlString) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("HEAD");
			conn.getInputStream();
			return conn.getContentLength();
		}
		catch (IOException e) {
			return -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Two passes: the first reads only the dimensions, the second decodes with a power-of-two
	 * sample size. A 1600x1200 image goes to scale 2 (halves are 800x600), then stops because 300
	 * is below 400, giving 800x600. Returns null on IOException or when the data cannot be
	 * decoded.
	 */
	private Bitmap decodeFile(File f){
		Bitmap b = null;
		try {
			//Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();
			
			int scale = 1;
			while(o.outWidth/scale/2>=400 && o.outHeight/scale/2>=400){
				scale*=2;
			}
			
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
		} 
		catch (IOException e) {
	          e.printStackTrace();
	    }

	    return b;
	}
	
	/**
	 * Switches back to the indeterminate spinner, as before a load.
	 */
	public void clearImageBitmap(){
		mImage.setVisibility(View.GONE);
    	mSpinner.setVisibility(View.VISIBLE);
    	mSpinner.setIndeterminate(true);
	}
	
	public void setReady(){
		mImage.setVisibility(View.VISIBLE);
    	mSpinner.setVisibility(View.GONE);
	}
	
	public void setImageBitmap (final Context context, String url) {
		// One cache file per URL; the same URL always maps to the same file.
		final File file = new File(context.getCacheDir(), md5(url) + ".cache");
		if(file.exists()) {
			// A zero-length file counts as broken: it is deleted and the spinner stays, and no
			// download starts, so only a later call fetches the image again.
			if(file.length()>0) {
				mImage.setImageURI(Uri.parse(file.getPath()));
				mImage.setImageBitmap(decodeFile(file));
				mImage.setVisibility(View.VISIBLE);
				mSpinner.setVisibility(View.GONE);
			}
			else {
				file.delete();
				mImage.setVisibility(View.GONE);
		    	mSpinner.setVisibility(View.VISIBLE);
		    	mSpinner.setIndeterminate(true);
			}
		}
		else {
			// Runs only when no cache file exists. Both tasks' callbacks touch the views on the UI
			// thread, and the second task is created inside the first one's onPostExecute, so the
			// download never starts before the HEAD result is known.
			new AsyncTask<String, Integer, Integer>() {
	
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					mSpinner.setIndeterminate(true);
				}
	
				@Override
				protected Integer doInBackground(String... url) {
					url[0]=Uri.parse(url[0]).toString();
					return tryGetFileSize(url[0]);
				}
	
				@Override
				protected void onPostExecute(final Integer length) {
					// Leaves indeterminate mode so the spinner can show the 0 to 100 percent set
					// in the next task.
					mSpinner.setIndeterminate(false);
					// Gets the method's original url argument, not the value parsed in the first
					// task.
					new AsyncTask<String, Integer, Integer>() {
	
						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							mSpinner.setVisibility(View.VISIBLE);
							mImage.setVisibility(View.GONE);
							mSpinner.setProgress(0);
							mSpinner.setMax(100);
						}
	
						@Override
						protected Integer doInBackground(String... url) {
							url[0]=Uri.parse(url[0]).toString();
						    try (InputStream input =
								        new BufferedInputStream(new URL(url[0]).openStream());
								OutputStream output = new FileOutputStream(file)) {
				
							    //Output the file.
							    byte[] data = new byte[1024];
							    long total = 0;
							    int count;
								while ((count = input.read(data)) != -1) {
								    total += count;
								    // Percent of the HEAD length; for example, 51200 of 102400
								    // bytes gives 50. A length of 0 or -1 (none given) shows none.
								    if (length > 0)
								    	publishProgress((int) ((total * 100) / length));
	
								    // Write the data.
								    output.write(data, 0, count);
								}
				
							    // Flush; leaving the try closes both streams, on an error too.
							    output.flush();
							} catch (Exception e) {
						        // Error: a partly written file is not kept as the cached copy.
						    	e.printStackTrace();
						    	file.delete();
						    }
	
						    // Passes the HEAD length on to onPostExecute for the size check.
						    return length;
						}
	
						@Override
						protected void onProgressUpdate(Integer... progress) {
							super.onProgressUpdate(progress);
							mSpinner.setProgress(progress[0]);
						}
	
						@Override
						protected void onPostExecute(Integer length) {
							super.onPostExecute(length);
							// A false here means the download failed and its file was deleted
							// above.
							if(file.exists()) {
								// Where the HEAD gave a length, a size that differs deletes the
								// file and keeps the spinner, so the next call downloads it again.
								if(length > 0 && file.length()!=length) {
									file.delete();
									mImage.setVisibility(View.GONE);
									mSpinner.setVisibility(View.VISIBLE);
									mSpinner.setIndeterminate(true);
									return;
								}
								// The decoded bitmap is also kept in mBitmap.
								mBitmap = decodeFile(file);
								mImage.setImageBitmap(mBitmap);
								mImage.setVisibility(View.VISIBLE);
								mSpinner.setVisibility(View.GONE);	
							}
							else {
								mImage.setVisibility(View.GONE);
								mSpinner.setVisibility(View.VISIBLE);
								mSpinner.setIndeterminate(true);
							}
						}
	
					}.execute(url);
				}
	
			}.execute(url);
		}
	}

	/**
	 * Static helper with a private constructor, so it is used only through its static method.
	 */
	public static class ImageProccessor 
	{
		private ImageProccessor() {}

		/**
		 * Returns null for a null source. Otherwise it draws an opaque black rounded rectangle on
		 * a transparent ARGB_8888 canvas the size of the source, then draws the source with
		 * SRC_IN, so source pixels survive only inside that shape and the corners stay
		 * transparent.
		 */
		public static Bitmap getRoundedCornersImage(Bitmap source, int radiusPixels)
		{
			Bitmap ret = null;

			if (source != null)
			{
				int w = source.getWidth();
				int h = source.getHeight();

				ret = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(ret);
				Paint paint = new Paint();
				paint.setColor(Color.BLACK);

				Rect rect = new Rect(0, 0, w, h);
				RectF rectF = new RectF(rect);
				paint.setAntiAlias(true);

				canvas.drawARGB(0, 0, 0, 0);
				canvas.drawRoundRect(rectF, radiusPixels, radiusPixels, paint);

				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(source, 0, 0, paint);
			}

			return ret;
		}
	}
}
