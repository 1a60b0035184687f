/*
 * Lets the user write a message to one friend and, when the screen is opened with source 1, attach
 * a photo picked from the gallery or taken with the camera. A text-only send runs in
 * SendMessageTask, which posts form fields through Common.connect and, on a reply of 0, posts a
 * push notice and returns to IndividualFriendView. A picture send also starts in that task, but
 * the task only checks the network and starts a thread on run(). That thread fills the horizontal
 * progress bar on a timer and then, unless cancelled, uploads through HttpMultipartRequest, which
 * turns the server's numeric reply into a toast. The fields picture, fileFullPath, exifOrient,
 * thread and runFlg are shared by the UI thread, the task and the upload thread, so fileFullPath
 * and picture must be set before send is pressed.
 */
package jp.fenrevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import common.Common;

import friends.IndividualFriendView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import utils.BuildString;

public class SendMessage extends Activity implements Runnable {

	private Button back;
	private Button send_btn;
	private TextView surname;
	private TextView name;
	private EditText edit_message;
	private String userid = "";
	private String f_userid = "";
	private String message_txt = "";
	private String username = "";
	private String push_message = "";
	private String name_f;
	private String surname_f;
	private SharedPreferences pref;
	/**
	 * Comes from the "source" extra and is 0 when the extra is absent. Only 1 shows the picture
	 * buttons and posts message fields to Common.sendMessageToFriend(); 2 posts req_ fields to
	 * Common.friendRequestOk() instead.
	 */
	private int source;
	private TextView take_pic_message;
	private TextView send_pic_message;
	private ImageView pic_tosend;
	/**
	 * True when the device reports a camera; checked once in onCreate before the take-picture
	 * button is offered.
	 */
	private boolean camera;
	/**
	 * Path of the image to attach. Before a camera shot it holds the newest stored image, or "0"
	 * when there is none, and afterwards the new photo; a gallery pick sets it from the picked
	 * item's DATA column.
	 */
	private String fileFullPath;
	private ProgressDialog progressDialog;
	/**
	 * The progress thread. run() keeps looping only while this field still refers to the running
	 * thread, so stop() or init() setting it to null ends the loop.
	 */
	private Thread thread;
	private static final int REQUEST_TAKE_PICTURE = 1;
	private static final int REQUEST_PICK_PICTURE = 2;
	/**
	 * Set true when run() starts and false by the progress dialog's Cancel button; run() uploads
	 * only if it is still true once its loop ends.
	 */
	private boolean runFlg;
	/**
	 * EXIF orientation tag of the attached image as text, "0" until send_onClick reads it for a
	 * picture send; posted as pictorient_tx.
	 */
	private String exifOrient;
	/**
	 * Chooses the send path: false posts text through SendMessageTask, true uploads the image on
	 * the progress thread. Set by the camera result or, for a gallery pick, by uplPict.
	 */
	private boolean picture = false;
	private TextView hide_key_btn;
	private LinearLayout footer;
	/**
	 * Spinner shown during text-only sends; progressDialog above is the horizontal bar used for
	 * picture sends.
	 */
	private ProgressDialog pDialog;
	private BroadcastReceiver receiver;
	private IntentFilter intentFilter;
	
	@Override 
	protected void onResume() { 
		super.onResume();
		if (receiver != null) unregisterReceiver(receiver);
		registerReceiver(receiver, intentFilter); 
	}
	
	/**
	 * Returns the DATA path of the newest row in external images, or "0" when the query returns no
	 * row.
	 */
	private String getLastImagePath(){
		final String[] imageColumns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		final String imageOrderBy = MediaStore.Images.Media._ID+" DESC";
		// Newest image first by _ID, so the first row is the most recently added image. The camera
		// result uses this to find the photo, because the capture intent is given no output
		// location, and the same read before the shot tells whether the camera stored one.
		Cursor imageCursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, null, null, imageOrderBy);
	    String filePath = "0";
	    if(imageCursor.moveToFirst()){
	       filePath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
	       imageCursor.close();
	    }
	    return filePath;
	}
	/**
	 * Keeps the pre-shot path across recreation under the key "path", which onRestoreInstanceState
	 * reads back.
	 */
	@Override
	protected void onSaveInstanceState (Bundle outState) {
		outState.putString("path", fileFullPath);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// fileFullPath comes back from the bundle, so a camera result after recreation is still
		// compared with the newest image from before the shot.
		if (fileFullPath == null) { fileFullPath = savedInstanceState.getString("path"); }
	}
	
	/**
	 * Asks for confirmation before leaving: OK finishes through back_onClick, Cancel only closes
	 * the dialog. The on-screen back button shows the same dialog.
	 */
	@Override
	public void onBackPressed() {
		AlertDialog.Builder backbuilder = new AlertDialog.Builder(this);
		backbuilder.setTitle(getResources().getString(R.string.alert));
		backbuilder.setMessage(getResources().getString(R.string.back_text));
		backbuilder.setPositiveButton(
		getResources().getString(R.string.ok_button),
		new DialogInterface.OnClickListener() {
			@Override
		    public void onClick(final DialogInterface dialog, final int which) {
		        back_onClick();
		    }
		});
		backbuilder.setNegativeButton(getResources()
		.getString(R.string.cancel_button), null);
		final AlertDialog alertb = backbuilder.create();
		alertb.show();
	}
	@Override  
	protected void onPause() {
	   super.onPause();
	   // Sets a fade as the transition animation while the screen is paused.
	   this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); 
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) unregisterReceiver(receiver);
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		// Read once; together with the source check below it decides whether the take-picture
		// button is offered.
		camera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.package.ACTION_LOGOUT");
		// A logout broadcast closes this screen. It is registered here and again in onResume, which
		// first removes the earlier registration, and removed in onDestroy.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("onReceive","Logout in progress");
				SendMessage.this.finish();
			}
		};
		this.registerReceiver(receiver, intentFilter);
		this.setContentView(R.layout.layout_send_message);
		// Get user from settings
		pref = getSharedPreferences(Common.PREFERENCES, Context.MODE_PRIVATE);
		username = pref.getString("username", "");	
		// Get data from intent
		Intent intent2 = this.getIntent();
		// A missing extra gives 0, which hides both picture buttons and matches neither branch in
		// SendMessageTask.
		this.source = intent2.getIntExtra("source", 0);
		
		// The starting intent must carry userid and friendid: getStringExtra gives null for a
		// missing extra and trim() would then throw. After trimming, a userid of only spaces
		// becomes "" and SendMessageTask reports no_id.
		this.userid = intent2.getStringExtra("userid");
		this.userid = this.userid.trim();
		this.f_userid = intent2.getStringExtra("friendid");
		this.f_userid = this.f_userid.trim();
		this.surname_f = intent2.getStringExtra("surname");
		this.name_f = intent2.getStringExtra("name");
		// Get widgets
		this.edit_message = (EditText) this.findViewById(R.id.edit_message);
		this.back = (Button) this.findViewById(R.id.back);
		this.send_btn = (Button) this.findViewById(R.id.send_btn);
		this.surname = (TextView) this.findViewById(R.id.surname);
		this.name = (TextView) this.findViewById(R.id.name);
		this.take_pic_message = (TextView) this.findViewById(R.id.take_pic_message);
		this.send_pic_message = (TextView) this.findViewById(R.id.send_pic_message);
		this.pic_tosend = (ImageView) this.findViewById(R.id.pic_tosend_message);
		this.hide_key_btn = (TextView) this.findViewById(R.id.hide_key_btn);
		this.footer = (LinearLayout) this.findViewById(R.id.footer);
		// Stays "0" for text sends, where source 1 still posts it as pictorient_tx.
		exifOrient = "0";
		final View activityRootView = findViewById(R.id.activityRoot);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
		    	final Rect r = new Rect();
		    	//r will be populated with the coordinates of your view that area still visible.
		    	activityRootView.getWindowVisibleDisplayFrame(r);
		    	// Height hidden by the keyboard or system bars. For example, a root view 1920 px
		    	// high with a visible frame from 0 to 1100 gives 820, so the hide button appears
		    	// and the footer goes; with the keyboard down the gap is only the bars, and the
		    	// footer returns.
		    	final int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
		        if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
		        	hide_key_btn.setVisibility(View.VISIBLE);
		        	footer.setVisibility(View.GONE);
		        }
		        else {
		        	hide_key_btn.setVisibility(View.INVISIBLE);
		        	footer.setVisibility(View.VISIBLE);
		        }
		    }
		});
		this.hide_key_btn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(final View v) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // Toggles the soft keyboard; once it closes, the layout listener above sees the
                // smaller gap and shows the footer again.
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                hide_key_btn.setVisibility(View.INVISIBLE);
			}
		});
		this.send_pic_message.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The chosen image comes back to onActivityResult with REQUEST_PICK_PICTURE.
				Intent pickIntent = new Intent(Intent.ACTION_PICK);
                pickIntent.setType("image/*");
                startActivityForResult(pickIntent, REQUEST_PICK_PICTURE);
			}
		});
		// Picture buttons are offered only for source 1. Take-picture also needs a camera and an
		// activity that handles ACTION_IMAGE_CAPTURE; INVISIBLE hides a button but keeps its space
		// in the layout.
		if (this.source == 1) {
			if (camera) {				
				setBtnListenerOrDisable(this.take_pic_message, this.mTakePicOnClickListener, MediaStore.ACTION_IMAGE_CAPTURE);
			}
			else { this.take_pic_message.setVisibility(View.INVISIBLE); }
		}
		else { 
			this.take_pic_message.setVisibility(View.INVISIBLE);
			this.send_pic_message.setVisibility(View.INVISIBLE);
		}
		this.surname.setText(surname_f);
		this.name.setText(name_f);
		this.send_btn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(final View v) {
				// Stored in the field because a picture send takes the text from message_txt on
				// the upload thread, not from the task parameters.
				message_txt = edit_message.getText().toString();
				// These three strings become params[0], params[1] and params[2] of
				// SendMessageTask.
				send_onClick(userid, f_userid, message_txt);
			}
		});
		this.back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final AlertDialog.Builder backbuilder = new AlertDialog.Builder(SendMessage.this);
				backbuilder.setTitle(getResources().getString(R.string.alert));
				backbuilder.setMessage(getResources().getString(R.string.back_text));
				backbuilder.setPositiveButton(getResources().getString(R.string.ok_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						back_onClick();
					}
				});
				backbuilder.setNegativeButton(getResources().
				getString(R.string.cancel_button), null);
				final AlertDialog alertb = backbuilder.create();
				alertb.show();
			}
		});
		// Progress Dialog
        this.progressDialog = new ProgressDialog(this);
        // This horizontal bar is filled by run() on a timer, not by bytes sent, and
        // setCancelable(false) leaves the Cancel button as the only way to stop it.
        this.progressDialog.setTitle(getResources().getString(R.string.image_upload));
        this.progressDialog.setMessage(getResources().getString(R.string.wait));
        this.progressDialog.setIndeterminate(false);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.incrementProgressBy(0);    
        this.progressDialog.setCancelable(false);
        this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_button),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// dialog.cancel() fires the cancel listener below, which calls stop(); runFlg
					// false then keeps run() from uploading once its loop ends.
					dialog.cancel();
					runFlg = false;
				}
			});
		this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				// Nulls thread so the loop test in run() fails at its next check.
				stop();
			}
		});
       	this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_button),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.cancel();
					runFlg = false;
				}
			});
	}
	
	/**
	 * Used only for source 1 on a device with a camera, through setBtnListenerOrDisable.
	 */
	View.OnClickListener mTakePicOnClickListener =
			new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					dispatchTakePictureIntent(REQUEST_TAKE_PICTURE);
				}
			};
	/**
	 * Wires the button only when some activity can handle mediaStoreAction at setup time;
	 * otherwise the button is hidden and gets no listener.
	 */
	private void setBtnListenerOrDisable(final TextView btn,
			final View.OnClickListener onClickListener, final String mediaStoreAction) {
		if (isIntentAvailable(this, mediaStoreAction)) {
			btn.setOnClickListener(onClickListener);
		}
		else {
			btn.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones an implicit
	 * startActivity can launch; true when at least one matches.
	 */
	public static boolean isIntentAvailable(final Context context, final String action) {
	    final PackageManager packageManager = context.getPackageManager();
	    final Intent intent = new Intent(action);
	    final List<ResolveInfo> list =
	            packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}
	private void dispatchTakePictureIntent(final int actionCode) {
	    final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    // The newest image before the shot, so that a camera that stores no photo attaches none.
	    fileFullPath = getLastImagePath();
	    // actionCode is REQUEST_TAKE_PICTURE, the code onActivityResult matches for the camera
	    // branch.
	    startActivityForResult(takePictureIntent, actionCode);
	}
	/**
	 * Called only after a newer image was found. Hides both picture buttons so a second attachment
	 * cannot be chosen, shows the preview, and asks the media scanner to index the file.
	 */
	private void handleSmallCameraPhoto() {
		if(this.send_pic_message.getVisibility() == View.VISIBLE) { 
			this.send_pic_message.setVisibility(View.INVISIBLE);
		}
		if(this.take_pic_message.getVisibility() == View.VISIBLE) {
			this.take_pic_message.setVisibility(View.INVISIBLE);
		}
		if(this.pic_tosend.getVisibility() != View.VISIBLE) { this.pic_tosend.setVisibility(View.VISIBLE); }
		if (fileFullPath != null) {
			picture = true;
			this.setPic();
			this.galleryAddPic();
		}
	}
	
	/**
	 * Shows the attached image in pic_tosend, decoded at reduced size.
	 */
	private void setPic() {
		if(this.send_pic_message.getVisibility() == View.VISIBLE) { 
			this.send_pic_message.setVisibility(View.INVISIBLE);
		}
		if(this.take_pic_message.getVisibility() == View.VISIBLE) {
			this.take_pic_message.setVisibility(View.INVISIBLE);
		}
		if(this.pic_tosend.getVisibility() != View.VISIBLE) { this.pic_tosend.setVisibility(View.VISIBLE); }
		// Get the dimensions of the View
		int targetW = this.pic_tosend.getWidth();
		int targetH = this.pic_tosend.getHeight();
		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and allocates
		// no pixels.
		BitmapFactory.decodeFile(fileFullPath, bmOptions);
	    final int photoW = bmOptions.outWidth;
	    final int photoH = bmOptions.outHeight;
	    // Determine how much to scale down the image
	    int scaleFactor = 1;
	    if ((targetW > 0) && (targetH > 0)) {
	        // Whole-number shrink factor from the smaller ratio, so the image still covers the
	        // view. Example: a 3000x2000 photo in a 500x500 view gives min(6, 4) = 4, decoded as
	        // 750x500. Before layout the view is 0 wide and the factor stays 1; a photo smaller
	        // than the view gives 0, which the decoder treats as 1.
	        scaleFactor = Math.min(photoW/targetW, photoH/targetH);
	    }
	    // Decode the image file into a Bitmap sized to fill the view
	    bmOptions.inJustDecodeBounds = false;
	    bmOptions.inSampleSize = scaleFactor;
	    bmOptions.inPurgeable = true;
	    final Bitmap bitmap1 = BitmapFactory.decodeFile(fileFullPath, bmOptions);
	    this.pic_tosend.setImageBitmap(bitmap1);
	}
	private void galleryAddPic() {
	    // Broadcasts a scan of the file so the media store lists it, the same store
	    // getLastImagePath reads.
	    final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    final File f = new File(fileFullPath);
	    final Uri contentUri = Uri.fromFile(f);
	    mediaScanIntent.setData(contentUri);
	    this.sendBroadcast(mediaScanIntent);
	}
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if (requestCode == REQUEST_PICK_PICTURE) {
	        if (resultCode == RESULT_OK) {
	        	// onActivityResult runs on the UI thread, so runOnUiThread runs the block at once,
	        	// and this Handler posts uplPict to run after it; picture turns true only once the
	        	// path was read and the preview set.
	        	final Handler handler = new Handler();
	        	this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Uri photoUri = data.getData();
				        // Saving/Saved path of Photo
				        if(photoUri != null) {
				            Cursor cursor = null;
				            try {
				            	// If any step from here throws, the catch only logs it and uplPict
				            	// is never posted, so picture stays false and the send stays
				            	// text-only.
				            	cursor = SendMessage.this.getContentResolver().query(photoUri, null, null, null, null);
				                cursor.moveToFirst();
				                // Link to the image
				                fileFullPath = "";
				                // Reads the file path from the DATA column of the full default projection.
				                fileFullPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				                SendMessage.this.setPic();
				                handler.post(new Runnable() {
									@Override
									public void run() {
										uplPict();
									}
								});
				            } catch (Exception e) {
				            	e.printStackTrace();
				            } finally {
				            	if (cursor != null) {
				            		cursor.close();
				            	}
				            }
				        }
					}
	        	});
	        }
	    }
	    else if (requestCode == REQUEST_TAKE_PICTURE) {
	        if (resultCode == RESULT_OK) {
	        	// Marks the send as a picture send once the camera returns a shot that is newer than
	        	// the newest image before it. send_onClick and SendMessageTask branch on this flag.
	        	final String before = fileFullPath;
	        	fileFullPath = getLastImagePath();
	        	// Example: "0" before the shot and a photo path after counts as new; the same path
	        	// twice means the camera stored nothing, and picture keeps its value.
	        	if (!fileFullPath.equals(before)) {
	        	picture = true;
	        	handleSmallCameraPhoto();
	        	}
	        }
	    }
		
	}
	// Inizializza picture
	public void uplPict() {
		this.picture = true;
	}
	private void send_onClick(final String ... params)
	{
		// EXIF orientation is read only for picture sends and is sent as pictorient_tx. Otherwise
		// exifOrient keeps "0". getAttribute gives null when the tag is absent.
		if (this.picture) {
			try {
				// Reads the tags from the attached file. On IOException exifOrient keeps its
				// previous value, "0" unless an earlier send read one.
				ExifInterface exif = new ExifInterface(this.fileFullPath);
				this.exifOrient = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			} catch (IOException e1) {
				e1.printStackTrace();
			}	
		}
		// Each press starts a new task with the three strings as its params.
		new SendMessageTask().execute(params);
	} 
	private void back_onClick()
	{
		// Leaves without sending; onDestroy then removes the logout receiver.
		this.finish();
	}
    /** 
     * set thread null when stop
     */
	public void stop()
    {
        this.thread  = null;
    }
    /** 
     * initialise
     */
	public void init()
    {
    	this.thread = null;
    }
	/** 
     * start timer 
     */
    public void start()
    {   
        // Starts the progress thread only when none is set, so a second call while one runs does
        // nothing; SendMessageTask calls init() first, so a thread left from an earlier send does
        // not block a new one.
        if (this.thread == null)
        {
        	this.thread  = new Thread(this);
        	this.thread.start();
        }
    }
    /** 
     * loop until timer end 
     */
    public void run()
    {
       // Each pass sets the bar, sleeps 80 ms, and the loop stops after the pass where count
       // reaches getMax(). With a max of 100 that is 101 passes, about 8 seconds, before the
       // upload begins.
       int count = 0;
       final Thread thisThread = Thread.currentThread();
       this.runFlg = true;
       // Ends early when stop() has nulled thread, or when a newer thread has replaced it.
       while (thisThread == this.thread)
       {
    	   this.progressDialog.setProgress(count);
    	   try {
    		   Thread.sleep(80);
           } catch (final InterruptedException e) {
            }
    	   if(count >= this.progressDialog.getMax()) { break; }
           count ++;
       }
        // runFlg is false only if Cancel was pressed, so a cancelled send uploads nothing.
        if(this.runFlg) { ImageRegist(); }
        this.progressDialog.dismiss();
    }
    /**
     * Runs on the progress thread, keeping the network call off the UI thread; send() blocks until
     * the server replies and shows the result itself.
     */
    private void ImageRegist()
	{
		final List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
		String url = Common.sendMessageToFriend();
		nameValuePair.add(new BasicNameValuePair("user_id",this.userid));
		nameValuePair.add(new BasicNameValuePair("m_user_id",this.f_userid));
		nameValuePair.add(new BasicNameValuePair("message_tx",this.message_txt));
		nameValuePair.add(new BasicNameValuePair("pictorient_tx",this.exifOrient));
		// The image goes in form field "filename"; the other four values become text parts before
		// it.
		final HttpMultipartRequest request = new HttpMultipartRequest(url, nameValuePair, "filename", this.fileFullPath);
		request.send();
	}
	/**
	 * Inner, not static, so send() can use the activity's username, push_message, f_userid,
	 * getResources and runOnUiThread.
	 */
	public class HttpMultipartRequest {
		    private String url;
		    private List<NameValuePair> postData;
		    private String imageName;
		    private String imagePath;
		    /**
		     * Separator between multipart parts; it must not occur inside any field value or the
		     * image bytes, or the server would split the body in the wrong place.
		     */
		    private static final String BOUNDARY = "0xKhTmLbOuNdArY";
		    public HttpMultipartRequest(String url, List<NameValuePair> postData,
		            String imageName, String imagePath) {
		        this.url = url;
		        this.postData = postData;
		        this.imageName = imageName;
		        this.imagePath = imagePath;
		    }
		    /**
		     * Posts the fields and image as one multipart body and returns the raw reply, or null
		     * on failure. The reply's digits choose the outcome: 0 sends a push notice, shows
		     * message_sent and finishes; 1, 2, 3 and 4 each show their own toast; any other number
		     * shows data_error; an exception shows connection_error.
		     */
		    public String send() {
		       URLConnection conn = null;
		       String res = null;
		       // Empty response is treated as a connection error
		       int result = 4;
		       try {
		           // The URL must be http or https, because the connection is cast to
		           // HttpURLConnection to set POST.
		           conn = (new URL(this.url)).openConnection();
		           // The boundary named here is the one createBoundaryMessage and the closing line
		           // write into the body.
		           conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		           conn.setRequestProperty("User-Agent", "Android");
		           ((HttpURLConnection) conn).setRequestMethod("POST");
		           conn.setDoOutput(true);
		           conn.connect();
		           File file = new File(imagePath);
		           OutputStream os = conn.getOutputStream();
		           // Body order: text parts and file header, raw file bytes, then the closing
		           // boundary.
		           os.write(createBoundaryMessage(file.getName()).getBytes());
		           os.write(getImageBytes(file));
		           // The leading CRLF ends the file part's data; the trailing "--" marks the last
		           // part.
		           String endBoundary = "\r\n--" + BOUNDARY + "--\r\n";
		           os.write(endBoundary.getBytes());
		           os.close();
		           // Waits for the reply; an HTTP error status makes getInputStream throw, which
		           // ends in the connection_error toast.
		           InputStream is = conn.getInputStream();
		           res = convertToString(is);
		           // convertToString gives null on a read failure, and equals on null throws,
		           // which also ends in the catch. A reply "0" arrives here as "0\n" because each
		           // line gets a newline.
		           if (!res.equals("")) {
		        	   // Keeps only the digits, so a reply such as "result: 2\n" gives 2. A
		        	   // non-empty reply with no digits throws here and ends in the catch below,
		        	   // which shows the connection error.
		        	   result = Integer.valueOf(res.trim().replaceAll("[^0-9]", ""));
		           }
		           switch (result) {
				           case 0:
				        	   // The push goes out on this upload thread, off the UI thread.
				        	   try {
				        		   // The push text is the sender's stored username plus the
				        		   // push_message string, sent for the friend's id to
				        		   // Common.SEND_PUSH. A failure here is only printed; the success
				        		   // toast and finish still follow.
				        		   push_message = username + " " + getResources().getString(R.string.push_message);
				        		   List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
				        		   nameValuePair.add(new BasicNameValuePair("user_id",SendMessage.this.f_userid));
				        		   nameValuePair.add(new BasicNameValuePair("message_tx",push_message));
				        		   String data = BuildString.createBoundaryMessage(nameValuePair);
				        		   String usedServer = Common.SEND_PUSH;
				        		   Common.connect(data, usedServer);
				        	   } catch (Exception e) {
				        		   e.printStackTrace();
				        	   }
				        	   runOnUiThread(new Runnable() {
								   public void run() {
										Toast.makeText(getApplicationContext(),
										R.string.message_sent, Toast.LENGTH_LONG)
										.show();	
										// Closes this screen after a confirmed upload; the
										// text-only path returns through onPostExecute instead.
										SendMessage.this.finish();
									}
							   });
				           break;
				           case 1:
				        	   runOnUiThread(new Runnable() {
								   public void run() {						
										Toast.makeText(getApplicationContext(),
										R.string.diary_error, Toast.LENGTH_LONG)
										.show();	
									}
							   });
				           break;
				           case 2:
				        	   runOnUiThread(new Runnable() {

								   public void run() {
										Toast.makeText(getApplicationContext(),
										R.string.diary_repeated, Toast.LENGTH_LONG)
										.show();	
									}
							   });	
				           break;
				           case 3:
				        	   runOnUiThread(new Runnable() {
								   public void run() {
										Toast.makeText(getApplicationContext(),
										R.string.data_error, Toast.LENGTH_LONG)
										.show();	
									}
							   });
				           break;
				           // Also reached when the reply is empty, since result starts at 4.
				           case 4:
				        	   runOnUiThread(new Runnable() {
								   public void run() {
										Toast.makeText(getApplicationContext(),
										R.string.connection_error, Toast.LENGTH_LONG)
										.show();	
									}
							   });
				           break;
		           default:
		        	   runOnUiThread(new Runnable() {
						   public void run() {
								Toast.makeText(getApplicationContext(),
								R.string.data_error, Toast.LENGTH_LONG)
								.show();	
							}
					   });
		       }
		   } catch (Exception e) {
		       Log.v("http", String.valueOf(e.getMessage()));
		       runOnUiThread(new Runnable() {
				   public void run() {
						Toast.makeText(getApplicationContext(),
						R.string.connection_error, Toast.LENGTH_LONG)
						.show();	
					}
			   });
		   } finally {
			   // Runs after success and failure alike.
			   if (conn != null) {
		        ((HttpURLConnection) conn).disconnect();
			   }
		   }
		   return res;
		}
		  
		/**
		 * Builds everything before the file bytes. Example with one field user_id=12 and file
		 * a.jpg, B being BOUNDARY: "--B\r\n", the disposition line for user_id, a blank line,
		 * "12\r\n--B\r\n", then the file's disposition line, "Content-Type: image/jpg" and a blank
		 * line. Each field part ends with the next boundary line, so the file part follows the
		 * last field directly.
		 */
		private String createBoundaryMessage(String fileName)
		{
		    StringBuffer res = new StringBuffer("--").append(BOUNDARY)
		            .append("\r\n");
		    for (NameValuePair nv : postData) {
		        res.append("Content-Disposition: form-data; name=\"")
		                .append(nv.getName()).append("\"\r\n").append("\r\n")
		                .append(nv.getValue()).append("\r\n").append("--")
		                .append(BOUNDARY).append("\r\n");
		    }
		    // The type is the text after the last dot, case kept: "IMG.JPG" gives image/JPG, and a
		    // name without a dot gives image/ plus the whole name.
		    String[] fileChunks = fileName.split("\\.");
		    String fileType = "image/"
		            + fileChunks[fileChunks.length - 1];
		    res.append("Content-Disposition: form-data; name=\"")
		            .append(imageName).append("\"; filename=\"")
		            .append(fileName).append("\"\r\n")
		            .append("Content-Type: ").append(fileType).append("\r\n\r\n");
		    return res.toString();
		}
		/**
		 * Reads the whole file into memory in 10-byte chunks. A missing or unreadable file is not
		 * reported: the bytes read so far, possibly none, are returned and the upload goes ahead.
		 */
		private byte[] getImageBytes(File file)
		{
	        byte[] b = new byte[10];
	        FileInputStream fis = null;
	        ByteArrayOutputStream bo = new ByteArrayOutputStream();
	        try {
	            fis = new FileInputStream(file);
	            int read;
	            while ( (read = fis.read(b)) > 0 ) {
	                bo.write(b, 0, read);

	            }
	        } catch (FileNotFoundException e) {
	        } catch (IOException e) {
	        } finally {
	            try {
	                bo.close();
	            } catch (IOException e) {
	            }
	            if (fis != null) {
	                try {
	                    fis.close();
	                } catch (IOException e) {
	                }
	            }
	        }
	        return bo.toByteArray();
		}
		/**
		 * Decodes the reply as UTF-8 line by line, appending "\n" after each line. Returns null if
		 * reading fails; the stream is closed either way.
		 */
		private String convertToString(InputStream stream) {
	        BufferedReader bufferReader = null;
	        try {
	            bufferReader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
	            String line;
	            StringBuilder builder = new StringBuilder();
	            while ((line = bufferReader.readLine()) != null) {
	                builder.append(line).append("\n");
	            }
	            return builder.toString();
	        } catch (UnsupportedEncodingException e) {


	        } catch (IOException e) {

	        } finally {
	            try {
	                stream.close();

	                if (bufferReader != null) {
	                    bufferReader.close();
	                }
	            } catch (IOException e) {

	            }
	        }
	        return null;
		}
		
	}
	/**
	 * Runs one send: shows a dialog, does the text post or starts the picture upload, then
	 * reports. An AsyncTask runs only once, so send_onClick makes a new one for each press.
	 */
	class SendMessageTask extends AsyncTask<String, String, Boolean> {

		String userId;
		String fuserId;
		String messageTxt;
		TextView likeContent;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		    // pDialog is created even for picture sends because onPostExecute always dismisses it;
		    // a picture send shows progressDialog instead.
		    SendMessage.this.pDialog = new ProgressDialog(SendMessage.this);
		    SendMessage.this.pDialog.setMessage(getResources().
		    getString(R.string.sending));
		    SendMessage.this.pDialog.setIndeterminate(false);
		    SendMessage.this.pDialog.setCancelable(true);
		    if(!SendMessage.this.picture) { SendMessage.this.pDialog.show(); }
		    else { progressDialog.show(); }
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Shows each message passed to publishProgress as an error dialog on the UI thread.
			AlertDialog.Builder builder = new AlertDialog.Builder(SendMessage.this);
			builder.setTitle(R.string.title_error);
			builder.setMessage(values[0]);
			builder.setPositiveButton(R.string.ok_button, null);
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		/**
		 * Returns true for a text send only when the reply's digits give 0, and for a picture send
		 * as soon as the upload thread starts, since that thread reports its own result. An empty
		 * userid reports no_id and returns false.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			int success;
			boolean isSuccess = false;
			this.userId = params[0];
			this.fuserId = params[1];
			this.messageTxt = params[2];
			if(SendMessage.this.userid.equals("")) {
				this.publishProgress(SendMessage.this.getResources().getString(R.string.no_id));				
			}
			else {
				if(SendMessage.this.picture) {
					ConnectivityManager connMgr = (ConnectivityManager) SendMessage.this.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
					// Without an active connection nothing starts; the task reports
					// connection_error and returns false.
					if(networkInfo != null && networkInfo.isConnected()) {
						init();
					    start();
					    isSuccess = true;
					}
					else {
						this.publishProgress(SendMessage.this.getResources().getString(R.string.connection_error));
					}
				}
				else{
					try {
						List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
						nameValuePair.add(new BasicNameValuePair("user_id",SendMessage.this.userid));
						// Source 1 sends message fields, source 2 request fields carrying the
						// friend's surname and name; any other source sends only user_id.
						if (SendMessage.this.source == 1) {
							nameValuePair.add(new BasicNameValuePair("m_user_id",this.fuserId));
							nameValuePair.add(new BasicNameValuePair("message_tx",this.messageTxt));
							nameValuePair.add(new BasicNameValuePair("pictorient_tx",SendMessage.this.exifOrient));
						}
						else if (SendMessage.this.source == 2) {
							nameValuePair.add(new BasicNameValuePair("req_user_id",this.fuserId));
							nameValuePair.add(new BasicNameValuePair("req_message",this.messageTxt));
							nameValuePair.add(new BasicNameValuePair("req_name1",SendMessage.this.surname_f));
							nameValuePair.add(new BasicNameValuePair("req_name2",SendMessage.this.name_f));
						}
						String result = "";
						String usedServer = "";
						if (SendMessage.this.source == 1) {
							usedServer = Common.sendMessageToFriend();
						}
						else if (SendMessage.this.source == 2) {
							usedServer = Common.friendRequestOk();
						}
						result = Common.connect(nameValuePair, usedServer);
						// Keeps only the digits: "0\n" gives 0. A reply with no digits makes
						// Integer.valueOf("") throw NumberFormatException, which the catch reports
						// as connection_error.
						success = Integer.valueOf(result.replaceAll("[^0-9]", ""));
						// Any nonzero code leaves isSuccess false, so onPostExecute reports
						// error_sending.
						if (success == 0) {
							SendMessage.this.push_message = username + " " + getResources().getString(R.string.push_message);
							nameValuePair = new ArrayList<NameValuePair>(1);
							nameValuePair.add(new BasicNameValuePair("user_id",this.fuserId));
							nameValuePair.add(new BasicNameValuePair("message_tx",SendMessage.this.push_message));
							String data = BuildString.createBoundaryMessage(nameValuePair);
							usedServer = Common.SEND_PUSH;
							// The push reply is not checked; the send already counts as done.
							Common.connect(data, usedServer);
							isSuccess = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e( "BACKGROUND_PROC", String.valueOf(e.getMessage()) );
						this.publishProgress(SendMessage.this.getResources().getString(R.string.connection_error));
					}
				}
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Dismissed in every case, including picture sends where it was never shown.
			SendMessage.this.pDialog.dismiss();
			if(result) {
				// A successful picture send does nothing here; the upload thread shows the toast
				// and finishes.
				if (!SendMessage.this.picture) {
					Intent back = new Intent(SendMessage.this, IndividualFriendView.class);
					back.putExtra("finish", true);
					// CLEAR_TOP closes the activities above an existing IndividualFriendView and
					// hands it this intent with "finish" set.
					back.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(back);
					finish();
				}
			}
			else {
				// Failure goes through publishProgress with error_sending, after any no_id or
				// connection_error message from doInBackground.
				this.publishProgress(SendMessage.this.getResources().getString(R.string.error_sending));
			}
		}
	}
}
