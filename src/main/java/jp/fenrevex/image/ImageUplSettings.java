/*
 * Shows a picked picture scaled down to the screen and posts it as a multipart form to the address
 * from Common.setUserPic(). The form carries the user id from the "pref" preferences and the
 * picture's EXIF orientation tag. onCreate fills the path, orientation and id fields once. The
 * upload button then starts PostPictureTask, which probes the server and calls sendPicture on a
 * background thread. Back on the UI thread it either clears the ImageLoader cache and returns to
 * ModifyPicture, or shows an alert with the stored message. The logout receiver closes the screen
 * only while it is in front, since it is registered only between onResume and onPause.
 */
package jp.fenrevex.image;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import common.Common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.fenrevex.R;

import usersettings.ModifyPicture;

/**
 * プロフィール写真の更新画面
 *
 * Started by ModifyPicture with the picked file in the "fileFullPath" extra. It previews the
 * picture and uploads it to Common.setUserPic(). ModifyPicture closes itself when it starts this
 * screen, so both a finished upload and Back open ModifyPicture again, which then loads the
 * current picture.
 */
public class ImageUplSettings extends Activity {

	public Button btnUpload, back;
	public ImageView imageView;
	/**
	 * Created anew in each task's onPreExecute and dismissed in that task's onPostExecute.
	 */
	private ProgressDialog progressDialog;
	private IntentFilter intentFilter;
	private BroadcastReceiver receiver;
	/**
	 * Filled once in onCreate and only read afterwards, by sendPicture on the task's worker
	 * thread.
	 */
	private String fileFullPath = "", userid = "", exifOrient;
	private SharedPreferences pref;

	/**
	 * Same boundary as every other multipart request of the app.
	 */
	private static final String BOUNDARY = "0xKhTmLbOuNdArY";

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause so that each register has its own unregister;
		// unregisterReceiver on a receiver that is not registered throws IllegalArgumentException.
		registerReceiver(receiver, intentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
		// Sets a fade for the transition that takes this screen out of view.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		intentFilter = new IntentFilter();
		intentFilter.addAction("com.package.ACTION_LOGOUT");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("onReceive", "Logout in progress");
				finish();
			}
		};

		setContentView(R.layout.layout_img_upl);

		pref = getSharedPreferences("pref", Activity.MODE_PRIVATE);
		// A missing id gives "", and trim drops surrounding spaces before the id goes into the
		// userid part.
		userid = pref.getString("userid", "").trim();

		fileFullPath = getIntent().getStringExtra("fileFullPath");

		// The orientation is sent as read; null when the file has no orientation tag or can't
		// be read.
		try {
			ExifInterface exif = new ExifInterface(fileFullPath);
			exifOrient = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 画像を読み込む
		imageView = (ImageView) findViewById(R.id.imageView);
		File imageFile = new File(fileFullPath);
		// A missing file shows the no_file alert and leaves the preview empty.
		if (imageFile.exists()) {
			imageView.setImageBitmap(decodePreview(imageFile));
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.title_error);
			dialog.setMessage(R.string.no_file);
			dialog.setPositiveButton(R.string.ok_button, null);
			dialog.show();
		}

		// 戻るボタン
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AlertDialog.Builder backbuilder = new AlertDialog.Builder(ImageUplSettings.this);
				backbuilder.setTitle(R.string.alert);
				backbuilder.setMessage(R.string.back_text);
				// Only OK leaves the screen; Cancel just closes the alert.
				backbuilder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						moveScreen();
					}
				});
				backbuilder.setNegativeButton(R.string.cancel_button, null);
				backbuilder.create().show();
			}
		});

		// 画像更新ボタン
		btnUpload = (Button) findViewById(R.id.btnUpload);
		btnUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new task for every click, because an AsyncTask instance can be executed only
				// once; the non-cancelable progress dialog keeps the screen from taking taps while
				// one runs.
				new PostPictureTask().execute();
			}
		});
	}

	/**
	 * Decodes the picked file scaled down by a power of two to about the screen width, so large
	 * camera pictures fit in memory.
	 */
	private Bitmap decodePreview(File file) {
		int size = getResources().getDisplayMetrics().widthPixels;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
		// decoded.
		BitmapFactory.decodeFile(file.getPath(), o);
		int scale = 1;
		// Doubles the scale while both sides would still be at least the screen width after
		// halving once more. Example: a 4000x3000 picture on a 1080 px wide screen gives scale 2,
		// because 4000/4=1000 is under 1080. It is then decoded at 2000x1500.
		while (o.outWidth / (scale * 2) >= size && o.outHeight / (scale * 2) >= size) {
			scale *= 2;
		}
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		// inSampleSize 2 halves each side, so the bitmap holds a quarter of the pixels.
		o2.inSampleSize = scale;
		return BitmapFactory.decodeFile(file.getPath(), o2);
	}

	/**
	 * Back to the picture settings screen, which shows the current picture.
	 */
	private void moveScreen() {
		Intent intent = new Intent(getApplicationContext(), ModifyPicture.class);
		// With CLEAR_TOP, a ModifyPicture already in the task is brought forward with the screens
		// above it removed; otherwise a new one starts.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Sends userid and pictorient_tx as text parts and the picture as the "uploadFile" part, as
	 * ImgUpl does, and returns the reply, each line followed by "\n".
	 */
	private String sendPicture(String url) throws IOException {
		File imageFile = new File(fileFullPath);
		String fileName = imageFile.getName();
		String[] fileChunks = fileName.split("\\.");
		// The MIME type comes from the text after the last dot: "IMG_1.jpg" gives "image/jpg", and
		// a name with no dot gives "image/" plus the whole name.
		String fileType = "image/" + fileChunks[fileChunks.length - 1];

		StringBuilder head = new StringBuilder();
		// Each text part ends with CRLF and the next delimiter. The file part's headers end with a
		// blank line, and the file bytes follow directly after it.
		head.append("--").append(BOUNDARY).append("\r\n");
		head.append("Content-Disposition: form-data; name=\"userid\"\r\n\r\n")
			.append(userid).append("\r\n--").append(BOUNDARY).append("\r\n");
		head.append("Content-Disposition: form-data; name=\"pictorient_tx\"\r\n\r\n")
			.append(exifOrient).append("\r\n--").append(BOUNDARY).append("\r\n");
		head.append("Content-Disposition: form-data; name=\"uploadFile\"; filename=\"")
			.append(fileName).append("\"\r\nContent-Type: ").append(fileType).append("\r\n\r\n");

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Request properties and the method must be set before getOutputStream, which opens
			// the connection.
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			conn.setRequestProperty("User-Agent", "Android");
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);

			OutputStream os = conn.getOutputStream();
			os.write(head.toString().getBytes("UTF-8"));
			FileInputStream fis = new FileInputStream(imageFile);
			byte[] b = new byte[4096];
			int len;
			// Copies the file in 4096-byte pieces, so the whole picture is never held in memory;
			// the CRLF and closing delimiter are written only after the last piece.
			while ((len = fis.read(b)) > 0) {
				os.write(b, 0, len);
			}
			fis.close();
			os.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			os.close();

			// For an error status getInputStream throws an IOException, which doInBackground
			// reports as connection_error.
			InputStream is = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String read;
			while ((read = reader.readLine()) != null) {
				sb.append(read).append("\n");
			}
			reader.close();
			return sb.toString();
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * AsyncTask 非同期処理(画像のアップロード)
	 */
	class PostPictureTask extends AsyncTask<Void, String, Boolean> {

		/**
		 * Set only on the failure paths of doInBackground; onPostExecute shows it when the result
		 * is false.
		 */
		private String message;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(ImageUplSettings.this);
			progressDialog.setTitle(getResources().getString(R.string.image_upload));
			progressDialog.setMessage(getResources().getString(R.string.wait));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			String url = Common.setUserPic();

			// As in ImgUpl, nothing is sent unless the server answers the empty probe with 200.
			if (!Common.connCheck(url)) {
				message = getResources().getString(R.string.connection_error);
				return false;
			}
			try {
				// Only the digits of the reply are kept and compared with "0". For example,
				// "result: 0\n" passes, while "10" or a reply with no digits gives diary_error.
				String strcline = sendPicture(url).replaceAll("[^0-9]", "");
				if (strcline.equals("0")) {
					return true;
				}
				message = getResources().getString(R.string.diary_error);
			} catch (Exception e) {
				e.printStackTrace();
				message = getResources().getString(R.string.connection_error);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Dismissed before either branch, so the alert or the next screen is not hidden behind
			// it.
			progressDialog.dismiss();

			if (result) {
				// The new picture may keep its old address, so cached copies are dropped.
				new ImageLoader(ImageUplSettings.this).clearCache();
				Toast.makeText(ImageUplSettings.this, getResources().getString(R.string.update_complete),
						Toast.LENGTH_LONG).show();
				moveScreen();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(ImageUplSettings.this);
				builder.setTitle(R.string.title_error);
				builder.setMessage(message);
				builder.setPositiveButton(R.string.ok_button, null);
				builder.create().show();
			}
		}
	}
}
