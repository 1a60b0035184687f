/*
 * Shows one message thread with a friend, loads its rows page by page from the server, and sends
 * replies as plain text or with one attached picture. onCreate reads the thread id and unread flag
 * from the intent and the user from shared preferences, wires the buttons, and calls getData.
 * getData runs GetDataTask, which posts user_id, message_id, page_num and max_num through
 * Common.connect and hands the JSON reply to populate, where each row is inflated as a cell. A
 * send runs PostMessageTask: text goes out through Common.connect, while a picture starts this
 * Runnable, which animates progressDialog and then uploads through HttpMultipartRequest. The
 * tasks, the upload thread and the UI share the flags picture, pic_fromcamera, update and finish,
 * the paging offset pageNum, and the single pDialog field.
 */
package friends;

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
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import common.Common;

import home.Home;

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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import jp.fenrevex.More;
import jp.fenrevex.R;
import jp.fenrevex.Record;
import jp.fenrevex.Training;
import jp.fenrevex.image.GallerySelect;
import jp.fenrevex.image.ImageLoader;
import jp.fenrevex.login.Login;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

/**
 * Shows all conversations with an individual friend
 */

public class IndividualMessage extends Activity implements Runnable {
	private Button back;
	private TextView home;
	private TextView diaries;
	private TextView record;
	private TextView friends_2;
	private TextView more;
	private TextView take_pic;
	private TextView send_pic;
	private TextView send_btn;
	private ImageView pic_taken;
	private ImageView pic_tosend;
	private EditText individual_message_txt;
	private LinearLayout messageContainer;
	private PullToRefreshScrollView pullToRefreshView;
	private ProgressDialog pDialog;
	private ProgressDialog progressDialog;
	private BroadcastReceiver receiver;
	private BroadcastReceiver receiverSent;
	private IntentFilter intentFilter;
	private IntentFilter intentFilterSent;
	private ImageLoader imageLoader;
	private int pageNum = 0; // integer value that indicates page number, used for pagination
	private int maxNum = 0; // integer value that indicates how many results we want per page, used for pagination	
	private ImageView ic_noti;
	/**
	 * Digits parsed from the "unread" extra; when it is 1, every GetDataTask that gets rows
	 * broadcasts ACTION_READ.
	 */
	private int unreadFlg = 0;
	/**
	 * The upload loop in run() continues only while its own thread equals this field, so nulling
	 * it through stop() or init() ends that loop.
	 */
	private Thread thread;
	/**
	 * Thread id taken from the "trainingId" extra and sent as message_id on every load and reply.
	 */
	private CharSequence messageId;
	private String unreadflg;
	private String userid="";
	private String username="";
	/**
	 * Overwritten for every row in populate, so it holds column 0 of the last row parsed; push
	 * notifications after a send go to this id.
	 */
	private String f_userid;
	private String push_message="";	
	private boolean notifications;
	/**
	 * Set by GetDataTask when a reply holds no rows; the pull listener then stops asking for
	 * further pages.
	 */
	private boolean finish = false;
	/**
	 * When true, the next populate clears the list and the text box before adding rows, so a
	 * reload after a send starts fresh.
	 */
	private boolean update = false;
	/**
	 * True once an image is attached; PostMessageTask then takes the upload path instead of the
	 * text path. HttpMultipartRequest.send clears it after the server replies.
	 */
	private boolean picture = false;
	/**
	 * Chooses which path setPic and ImageRegist use: mCurrentPhotoPath for a camera shot,
	 * fileFullPath for a picked image.
	 */
	private boolean pic_fromcamera = false;
	private boolean camera = false;
	/**
	 * Set to true when run() starts; the Cancel button on progressDialog sets it to false so
	 * ImageRegist is skipped after the loop.
	 */
	private boolean runFlg;
	public HashMap<String,Bitmap> bitmapUrl = new LinkedHashMap<String,Bitmap>();
	private String text="";
	/**
	 * Path of the newest MediaStore image, compared before and after a camera shot to find the new
	 * photo.
	 */
	private String mCurrentPhotoPath;
	private String tPath;
	private String fileFullPath = "";
	/**
	 * EXIF orientation of a picked file, read only when the text is empty; it stays "0" otherwise.
	 */
	private String exifOrient;
	private static final int REQUEST_PICK_PICTURE = 9; 
	private static final int REQUEST_TAKE_PICTURE = 1;
	private SharedPreferences pref;
	
 
	
	
	//Observe camera capture (image file path).
	
	private String getLastImagePath(){
		
	    // Sorting by _ID descending puts the most recently added image first, so only the first
	    // row is read. Returns "0" when the store has no images.
	    final String[] imageColumns = {MediaStore.Images.Media._ID,MediaStore.Images.Media.DATA};
	    final String imageOrderBy = MediaStore.Images.Media._ID+" DESC";
	    Cursor imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, null, null, imageOrderBy);
	    String filePath = null;
	    if(imageCursor.moveToFirst()){
	        filePath= imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
	        imageCursor.close();
	    }
	    else {
	    	filePath="0";
	    }
	    return filePath;
	}
		
	@Override
	protected void onResume(){
		super.onResume();
		// Records the newest image before any shot, so onActivityResult can tell whether the
		// camera stored a new one.
		mCurrentPhotoPath = getLastImagePath();
		registerReceiver(receiver,intentFilter);
		registerReceiver(receiverSent,intentFilterSent);
		notifications = pref.getBoolean("notifications", false);
		if (notifications) {ic_noti.setVisibility(View.VISIBLE);	
		}else {ic_noti.setVisibility(View.INVISIBLE);}
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    // Keeps the pre-shot path across recreation of the activity while the camera app is in
	    // front.
	    tPath = mCurrentPhotoPath;
	    outState.putString("path", tPath);
	    super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
	    super.onRestoreInstanceState(savedInstanceState);
	    // Refills the path saved from before the shot only when it is null.
	    if(mCurrentPhotoPath==null){
	    mCurrentPhotoPath = savedInstanceState.getString("path");}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		//Unregisters the listener previously registered with registerReceiver(BroadcastReceiver, IntentFilter).
		unregisterReceiver(receiver);	
		unregisterReceiver(receiverSent);	
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without a camera the capture button is hidden below instead of being wired.
		camera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);

		intentFilter = new IntentFilter();
		intentFilter.addAction("com.package.ACTION_LOGOUT");
		// Receives the logout broadcast so this screen closes with the rest of the app.
		receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context,Intent intent) {
			//Close activity when logged out by user
				finish();
		}
		};
		intentFilterSent = new IntentFilter();
		intentFilterSent.addAction("com.package.ACTION_SENT");
		// Another screen's ACTION_SENT broadcast reloads the thread through getData.
		receiverSent = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				getData();			}	
		};
		
	    //Register a listener/receiver 
	    registerReceiver(receiver,intentFilter);  
	    registerReceiver(receiverSent,intentFilterSent);  
		setContentView(R.layout.layout_individual_message);
		
		// Get extra data from intent
		Intent intent = getIntent();
		messageId = intent.getCharSequenceExtra("trainingId");
		unreadflg = intent.getStringExtra("unread");
		// Keeps only digits: an extra of "1 " becomes "1" and sets unreadFlg to 1; an empty result
		// leaves unreadFlg at 0. The extra must be present, because replaceAll is called on it
		// directly.
		unreadflg = unreadflg.replaceAll("[^0-9]", "");
		if (!unreadflg.equals("") && !unreadflg.equals(" ")) {
			unreadFlg  = Integer.valueOf(unreadflg);
		}
		pref = getSharedPreferences(Common.PREFERENCES, MODE_PRIVATE);
		this.userid = pref.getString("userid", "");
		this.username = pref.getString("username", "");
		// Trimmed so a stored id of only spaces counts as empty, which the tasks treat as not
		// logged in.
		this.userid = userid.trim();
		notifications = pref.getBoolean("notifications", false);
		
		// Determines where we start
		pageNum = 0;
		
		// Determines how many records we want at a time
		maxNum = 3;
		home = (TextView) findViewById(R.id.home);
		diaries = (TextView) findViewById(R.id.diaries);
		record = (TextView) findViewById(R.id.record);
		friends_2 = (TextView) findViewById(R.id.friends);
		more = (TextView) findViewById(R.id.more);
		back = (Button) findViewById(R.id.back);
		individual_message_txt = (EditText) findViewById(R.id.inividual_message_txt);
		send_btn = (TextView) findViewById(R.id.send_btn);
		//Pictures
		send_pic = (TextView) findViewById(R.id.send_pic);
		pic_tosend = (ImageView) findViewById(R.id.pic_tosend);
		ic_noti = (ImageView) findViewById(R.id.ic_noti);
		take_pic= (TextView) findViewById(R.id.take_pic);
		pic_taken= (ImageView) findViewById(R.id.pic_taken);
		exifOrient = "0";
		// The capture button is wired only when a camera exists and some activity can handle
		// ACTION_IMAGE_CAPTURE; otherwise it is hidden.
		if (camera)
		{setBtnListenerOrDisable(take_pic, mTakePicOnClickListener, MediaStore.ACTION_IMAGE_CAPTURE);
		} else{take_pic.setVisibility(View.INVISIBLE);}
		if (notifications) {ic_noti.setVisibility(View.VISIBLE);	
		}else {ic_noti.setVisibility(View.INVISIBLE);}
	
		// Pull and refresh, changes the text displayed
		pullToRefreshView = (PullToRefreshScrollView) findViewById(R.id.message_view);
		pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_END); // Only pull at the end
		pullToRefreshView.setPullLabel(getResources().getString(R.string.pull_load),PullToRefreshBase.Mode.PULL_FROM_END);
		pullToRefreshView.setReleaseLabel(getResources().getString(R.string.release_load),PullToRefreshBase.Mode.PULL_FROM_END);
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
	        @Override
	        public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
	        	if(String.valueOf(pullToRefreshView.getCurrentMode()) == "PULL_FROM_END"){
	        		// Once a load has returned no rows, pulling only closes the refresh indicator
	        		// and disables pulling, so no further page requests are made.
	        		if(finish){
	        			pullToRefreshView.onRefreshComplete();
	        			pullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
	        		}else{
	        			load_more(); // Load more when pulled
	        		}
	        	}
	        }
		});
		//Pick photo
		send_pic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Pick the photo
				Intent pickPhoto = new Intent(Intent.ACTION_PICK);
				pickPhoto.setType("image/*");
				// The result comes back to onActivityResult with REQUEST_PICK_PICTURE, where the
				// picked row's file path is read.
				startActivityForResult(pickPhoto, REQUEST_PICK_PICTURE);
				}
		});
		//Progress bar (image upload)
		progressDialog = new ProgressDialog(IndividualMessage.this);
		progressDialog.setTitle(getResources().getString(R.string.image_upload));
		progressDialog.setMessage(getResources().getString(R.string.wait));
    	progressDialog.setIndeterminate(false);
    	progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	progressDialog.incrementProgressBy(0);
		progressDialog.setCancelable(false); //Make it not cancelable by clicking on the screen
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        runFlg = false;
                    }
                });
		//Send message onClick listener
		send_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text is trimmed here, but the tasks re-read the raw box contents when they send.
				text = individual_message_txt.getText().toString().trim();
		    	// Empty text is accepted only with a picture attached. The EXIF orientation read
		    	// here goes into exifOrient; if the file cannot be read, the previous value stays.
		    	if( text.trim().equals("")){
		    		if (!picture){
		    		Toast.makeText(getApplicationContext(), R.string.txt_warning, Toast.LENGTH_LONG).show();	    	
		    		}else{try{
		    			ExifInterface exif;
						exif = new ExifInterface(fileFullPath);
						exifOrient = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
						}catch (IOException e1) {e1.printStackTrace();}
		    			new PostMessageTask().execute();
		    		}}else{
		    	new PostMessageTask().execute();
		    	}
				}});
		// Back top-button
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back_onClick();
			}
		});

		// Home bottom-button
		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				home_onClick();
			}
		});

		// Training Diary bottom-button
		diaries.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				diaries_onClick();
			}
		});

		// Record bottom-button
		record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				record_onClick();
			}
		});

		// Friends/Messages bottom-button
		friends_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				friends_onClick();
			}
		});

		// More bottom-button
		more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				more_onClick();
			}
		});
		// Get the first results
		getData();
		//Progress bar (image upload)
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        	@Override
			public void onCancel(DialogInterface dialog) {
				IndividualMessage.this.stop();}});
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        runFlg = false;
                    }
                });
	//End onCreate
	}
	
	//Recording picture
	View.OnClickListener mTakePicOnClickListener =
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dispatchTakePictureIntent(REQUEST_TAKE_PICTURE);
		}};
	/**
	 * Hides the button when no activity resolves intentName, so a tap can never start an
	 * unresolvable intent.
	 */
	private void setBtnListenerOrDisable(TextView btn, View.OnClickListener onClickListener, String intentName) {
		if (isIntentAvailable(this, intentName)) {
			btn.setOnClickListener(onClickListener);        	
		} else {
			btn.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * True when at least one activity matches the action with the default category; that is how
	 * the capture button's visibility is decided.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list =
				packageManager.queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	
    /**
     * The result intent is not read; the photo is located through mCurrentPhotoPath, which
     * onActivityResult has just refreshed. The preview is shown even when that path is null.
     */
    private void handleSmallCameraPhoto(Intent intent) {
    	// Hides the pick and capture buttons and shows the camera preview.
    	if(send_pic.getVisibility()==View.VISIBLE){send_pic.setVisibility(View.INVISIBLE);}
		if(take_pic.getVisibility()==View.VISIBLE){take_pic.setVisibility(View.INVISIBLE);}
		if(pic_taken.getVisibility()!=View.VISIBLE){pic_taken.setVisibility(View.VISIBLE);}
		if (mCurrentPhotoPath!=null){
		pic_fromcamera = true;
		picture = true;
        setPic();
        galleryAddPic();
		}	
    }
    /**
     * Asks the media scanner to index the new file so it appears in the gallery and in later
     * MediaStore queries.
     */
    private void galleryAddPic() {
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    File f = new File(mCurrentPhotoPath);
	    Uri contentUri = Uri.fromFile(f);
	    mediaScanIntent.setData(contentUri);
	    this.sendBroadcast(mediaScanIntent);
	}
    /**
     * No output file is supplied, so the camera app chooses where to save; the photo is found
     * afterward as the newest MediaStore image.
     */
    private void dispatchTakePictureIntent(int actionCode) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(takePictureIntent, actionCode);
    }
	public void stop(){
		thread = null;
	}
	public void init() {
		thread = null;}
	/**
	 * Creates a thread only when none is recorded; PostMessageTask calls init() first, so a new
	 * upload thread always starts and any older loop sees the field change and leaves.
	 */
	public void  start() {
		if (thread == null) {
		thread = new Thread(this);
		thread.start();}}
	
	/*
	 * Decode picture
	 */
    private void setPic() {
    	// Camera shots already switched the buttons in handleSmallCameraPhoto; here only a picked
    	// image hides them and reveals pic_tosend.
    	if(!pic_fromcamera){
    	send_pic.setVisibility(View.INVISIBLE);
		take_pic.setVisibility(View.INVISIBLE);
		pic_tosend.setVisibility(View.VISIBLE);	}
		
		int targetW, targetH;
    	// Both branches size to pic_tosend, so camera previews in pic_taken are scaled to the
    	// other view's size.
    	if(pic_fromcamera){
	        targetW = pic_tosend.getWidth();
	        targetH = pic_tosend.getHeight();
    	}else{
    	  targetW = pic_tosend.getWidth();
          targetH = pic_tosend.getHeight();	
    	}
    	// Get the dimensions of the bitmap
    	BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // With inJustDecodeBounds only outWidth and outHeight are filled; no pixels are loaded.
        bmOptions.inJustDecodeBounds = true;
        if(pic_fromcamera){
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);}
        else{BitmapFactory.decodeFile(fileFullPath, bmOptions);}
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;
        // Determine how much to scale down the image
        int scaleFactor = 1;
    	if (targetW > 0 && targetH > 0) {
    		// Example: a 3264×2448 photo in a 400×300 view gives min(8, 8) = 8, so about 408×306
    		// pixels are decoded. BitmapFactory treats inSampleSize as a power of two, so a value
    		// such as 6 acts as 4. When the view has no full size yet (either side 0), no scaling is
    		// applied.
    		scaleFactor = Math.min(photoW / targetW, photoH / targetH);
    	}

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        // Lets the system drop the pixel memory of this bitmap when memory is short and decode it
        // again when needed.
        bmOptions.inPurgeable = true;

        if(pic_fromcamera){
        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        pic_taken.setImageBitmap(bitmap);
        }else{
        Bitmap bitmap = BitmapFactory.decodeFile(fileFullPath, bmOptions);
        pic_tosend.setImageBitmap(bitmap);}
    }

	
	@Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Picks are handled on the UI thread: the row is read, the preview is decoded, and the
        // picture flag follows through the handler.
        if (requestCode == REQUEST_PICK_PICTURE)
        {
            if (resultCode == Activity.RESULT_OK) {
	            // Created on the UI thread, so the Runnable posted below runs on a later pass of
	            // that thread's queue.
	            final Handler handler = new Handler();
	            // Already on the UI thread here, so runOnUiThread runs the block at once.
	            runOnUiThread(new Runnable() {
	            	public void run() {
		            	Uri photoUri = data.getData();
		                if (photoUri != null) {
		                	Cursor cursor = null;
		                	try {
		                		cursor = IndividualMessage.this.getContentResolver().query(photoUri, null, null, null, null);
		                		cursor.moveToFirst();
		                		fileFullPath = "";
		                		// The DATA column of the picked row is the file path. The
		                		// picture flag is set by uplPict only after setPic has run,
		                		// through the posted Runnable.
		                		fileFullPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
		                    	setPic();
		                		handler.post(new Runnable() {
		                			public void run() {
		                				uplPict(fileFullPath);
		                	}});
		                	} catch (Exception e) {e.printStackTrace();
		                	} finally {
		                		if (cursor != null) {
		                			cursor.close();
		                		}
		                }}
	            	}});
            }         
        } else if (requestCode == REQUEST_TAKE_PICTURE) {
            // Only an image newer than the newest one before the shot is the photo; a camera that
            // stored none attaches nothing.
            if (resultCode == Activity.RESULT_OK) {String before = mCurrentPhotoPath; mCurrentPhotoPath = getLastImagePath();
            if (!mCurrentPhotoPath.equals(before)) {handleSmallCameraPhoto(data);}}
        }
    }

	/*
	 *  Marks that a picture is ready to be sent
	 */
	public void uplPict(String mfileFullPath){
		picture = true;
	}
 	/*
	 *  Opens Messages screen
	 */

	private void back_onClick() {
		Intent backIntent = new Intent(this, Messages.class);
		startActivity(backIntent);
		finish();
	}

	/*
	 *  Opens Home screen
	 */
	private void home_onClick() {
		Intent intent = new Intent(this, Home.class);
		// Brings an existing Home instance to the front instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}

	/*
	 *  Opens Diaries screen
	 */
	private void diaries_onClick() {
		Intent intent = new Intent(this, Training.class);
		startActivity(intent);
		finish();
	}

	/*
	 *  Opens Record screen
	 */
	private void record_onClick() {
		Intent intent = new Intent(this, Record.class);
		startActivity(intent);
		finish();
	}

	/*
	 *  Opens Friends screen
	 */
	private void friends_onClick() {
		Intent intent = new Intent(this, FriendsDiariesMain.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}

	/*
	 *  Opens More screen
	 */
	private void more_onClick() {
		Intent intent = new Intent(this, More.class);
		startActivity(intent);
		finish();
	}	

	//Load more
	private void load_more() {
		// Move to the next page
		pageNum = pageNum + maxNum; 
		new GetDataTask().execute();
	}
	 
	 /*
	 * Open login screen on press on ok button
	 */
		private void ok_onClick() {
			// CLEAR_TOP removes the screens above an existing Login instance, so it becomes the
			// top screen.
			Intent intent = new Intent(getApplicationContext(),Login.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
			
		//Retry
		private void retry() {
			// Reloads at the current offset; PostMessageTask's error dialog also leads here, so
			// that reply is not sent again.
			new GetDataTask().execute();
		}
		 
		 /*
		 *  Adds all information to the message layout
		 */
		
	void populate(String ...params) {

		// params[0] is the JSON reply and params[1] the server base URL used to make the avatar
		// and picture URLs absolute.
		imageLoader = new ImageLoader(this);
		messageContainer = (LinearLayout)findViewById(R.id.lLiM);
		if(update){
			messageContainer.removeAllViews();
			individual_message_txt.setText("");
			update = false;
		}
		String strcline = params[0];
		String url = params[1];
		// A reply of two characters or fewer is treated as holding no rows and adds nothing.
		if (strcline.length()>2) {
			//Reads the JSON rows
			try {
					JSONArray jsonRows = new JSONArray(strcline);
					//Basic variables
					String userpic;
					String message;
					String date2;
					int numPics;
					int myflg;
					String pics;
					String nNumPics;
					String mMyflg;
					message = "";
					for (int i = 0; i < jsonRows.length(); i++) {
						// Each row is a positional array: 0 friend id, 3 sender name, 4 avatar
						// path, 5 message HTML, 7 date, 8 own-message flag, 9 picture count, 10
						// picture paths.
						JSONArray jsonRow = jsonRows.getJSONArray(i);
						f_userid = jsonRow.getString(0); //friend's id
						String senderName=jsonRow.getString(3); //sender's name
						userpic=jsonRow.getString(4); //sender's avatar (picture url)
						// The first three characters of the stored path are dropped before the
						// server URL is prefixed.
						userpic=userpic.substring(3);
						userpic= url + userpic;
						message=jsonRow.getString(5); //message text
						message = Html.fromHtml(message).toString();
						date2=jsonRow.getString(7); //message data
						mMyflg=jsonRow.getString(8); //is it your own message? 1yes0no
						// Non-digits are stripped first; a flag with no digits throws, and the
						// empty catch below then ends the loop.
						myflg = Integer.valueOf(mMyflg.replaceAll("[^0-9]", ""));
						nNumPics=jsonRow.getString(9); //number of pictures
						nNumPics=nNumPics.replaceAll("[^0-9]", "").trim();
						if(nNumPics.length()>0){numPics = Integer.valueOf(nNumPics.replaceAll("[^0-9]", ""));
						}else{numPics = 0;}
						// Sized to the picture count, but only index 0 is filled below, since only
						// the first picture is shown.
						String[] marrayFile = new String[numPics];
						//create the array that contains URL's for the pictures
						JSONArray jsonPics;
						pics ="";
						//Gets picture url
						if(numPics>0){
							jsonPics = jsonRow.getJSONArray(10); //picture url
							pics=jsonPics.getString(0); //message picture url
							pics=pics.substring(3);
							pics= url + pics;
							// The thumbnail shown in the cell keeps "_sq_s"; the gallery gets the
							// URL with it removed.
							marrayFile[0] = pics.replaceAll("_sq_s", "");
						}
						//Inflate a message cell and fill it
						View child = getLayoutInflater().inflate(R.layout.cell_individual_message,messageContainer);
						ImageView avatar = (ImageView) child.findViewById(R.id.avatar);
						// Renumbering the view removes R.id.avatar from it, so the next row's
						// lookup cannot reach this cell.
						avatar.setId(i);
						imageLoader.DisplayImage(userpic, avatar,50);
						TextView name = (TextView) child.findViewById(R.id.name_friend);
						name.setId(i);
						name.setText(senderName);
						TextView date = (TextView) child.findViewById(R.id.date_txt);
						date.setId(i);
						date.setText(date2);
						//Shows the reply icon on own messages
						if (myflg==1){//my message
							ImageView reply = (ImageView) child.findViewById(R.id.reply_ic);
							reply.setVisibility(View.VISIBLE);
							reply.setId(0);			
						}else if(myflg==0){
							ImageView  reply = (ImageView) child.findViewById(R.id.reply_ic);
							reply.setVisibility(View.INVISIBLE);
							reply.setId(0);
						}
						//Text data
						TextView message_txt = (TextView) child.findViewById(R.id.message_txt);
						message_txt.setId(0);
						message_txt.setText(message);
						//Picture row
						TableRow pic_row = (TableRow) child.findViewById(R.id.pic_row);
						pic_row.setId(0);
						// Rows without pictures hide the picture row and still renumber image_mes
						// so later lookups skip it.
						if(numPics==0){
							pic_row.setVisibility(View.GONE);	
							child.findViewById(R.id.image_mes).setId(0);
							TableRow messageRow = (TableRow) child.findViewById(R.id.message_row);
							messageRow.setVisibility(View.VISIBLE);
							messageRow.setId(0);
						}else if(numPics>0){
							pic_row.setVisibility(View.VISIBLE);
							ImageView image_mes = (ImageView) child.findViewById(R.id.image_mes);
							imageLoader.DisplayImage(pics, image_mes,50);
							image_mes.setId(i+1);
							// A tap opens GallerySelect at position 0 with the full-size URL.
							image_mes.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									runOnUiThread(new Runnable() {
										public void run() {
										moveScreen(marrayFile,0);
									}});
								}});
						}
					}
					pullToRefreshView.onRefreshComplete();
			} catch (Exception e) {}
		pDialog.dismiss();
		}
		
	}
	/*
	 * Starts new activity with the selected picture and allows zooming
	 */

	public void moveScreen (String []arrayFile, int position){
		Intent intent = new Intent(this,GallerySelect.class);
		intent.putExtra("arrayFile", arrayFile);
		intent.putExtra("position", position);
		startActivity(intent);
	}
	/*
	 * Resets the picture controls and loads the messages with this user
	 */
	public void getData(){
		// Hides both previews and shows the pick and capture buttons again, then reloads.
		if(pic_tosend.getVisibility()==View.VISIBLE){pic_tosend.setVisibility(View.INVISIBLE);}
		if(send_pic.getVisibility()!=View.VISIBLE){send_pic.setVisibility(View.VISIBLE);}
		if(take_pic.getVisibility()!=View.VISIBLE){take_pic.setVisibility(View.VISIBLE);}
		if(pic_taken.getVisibility()==View.VISIBLE){pic_taken.setVisibility(View.INVISIBLE);}
		new GetDataTask().execute();}
	
	/**
	 * Closes the spinner, reports a sent message and reloads at the current offset.
	 */
	void picSent() {
		pDialog.dismiss();
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_sent), Toast.LENGTH_LONG).show();
		new GetDataTask().execute();

	}
	
	
	 /*
		 * Uploads the picture together with the message text
		 */	 
	 private void ImageRegist() {
		 String path;
		 // The same flag that setPic uses decides whether the camera file or the picked file is
		 // uploaded.
		 if(pic_fromcamera){
			 path = mCurrentPhotoPath;
		 }else{
			 path = fileFullPath;
		 }
		 	String mText = individual_message_txt.getText().toString();
		 	List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
		 	String url = Common.replyMessage();
			nameValuePair.add(new BasicNameValuePair("user_id",userid));	
			nameValuePair.add(new BasicNameValuePair("message_id",String.valueOf(messageId)));
		    nameValuePair.add(new BasicNameValuePair("message_tx",mText));
		    // This upload always sends orientation "0", whatever exifOrient holds.
		    nameValuePair.add(new BasicNameValuePair("pictorient_tx","0"));
		    HttpMultipartRequest rq = new HttpMultipartRequest(url, nameValuePair, "filename", path);
		    // Runs on the upload thread started from run(); send performs the network call and
		    // reports results with toasts on the UI thread.
		    rq.send();
	 }

	@Override
	public void run() {

	Thread thisThread = Thread.currentThread();
	runFlg = true;
	int count = 0;
	// Counts up every 80 ms until progressDialog's maximum is reached; with the default maximum of
	// 100 that is about 8 seconds before the upload. stop() ends the loop early.
	while (thisThread == thread) {
	progressDialog.setProgress(count); 
	 try {Thread.sleep(80);}catch (InterruptedException e) {}
	if(count>=progressDialog.getMax()) {	
	break;}
	count++;}
	// Cleared by the Cancel button, so a cancelled dialog closes without uploading.
	if(runFlg){
	ImageRegist();
	}
	progressDialog.dismiss();
	
	}	
	
	/*
	 * Gets information to be posted to the back-end
	 */
		class PostMessageTask extends AsyncTask<Void, String, Boolean> 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(IndividualMessage.this);

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// A new dialog replaces pDialog each run, so later dismiss calls reach only the
				// newest one.
				pDialog = new ProgressDialog(IndividualMessage.this);
				pDialog.setMessage(getResources().getString(R.string.sending));
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(true);
				// Text sends show the spinner; picture sends show the horizontal progress bar
				// driven by run().
				if(!picture){
				pDialog.show();}else{progressDialog.show();}
			}

			@Override
			protected void onProgressUpdate(String... values) {

				// A missing user id leads to the login screen; a data error offers retry, which
				// reloads the thread. Every value then appears as the spinner's message.
				if(values[0].equals(getResources().getString(R.string.no_id))){
				 	pDialog.dismiss();
					builder.setTitle(R.string.title_error);
					builder.setMessage(values[0]);
					builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
								ok_onClick();
								}});
					AlertDialog alert = builder.create();
					alert.show();
				}else if(values[0].equals(getResources().getString(R.string.data_error))){
					pDialog.dismiss();
					builder.setTitle(R.string.title_error);
					builder.setMessage(values[0]);
					builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
								retry();
								}});
					AlertDialog alert = builder.create();
					alert.show();
				}
				if(values[0].equals(getResources().getString(R.string.wait))){
					pDialog.setMessage(values[0]);
					pDialog.show();}
							pDialog.setMessage(values[0]);
				pDialog.show();
			}
			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean isSuccess = false;
				

				text = individual_message_txt.getText().toString();
				// An empty id never reaches the server; the no_id update shows the login dialog.
				if(userid.equals("")){publishProgress(getResources().getString(R.string.no_id));
				}else{ //Uploading picture
					// For a picture only the network is checked and the upload thread started;
					// isSuccess stays false, and the thread reports the result itself.
					if(picture){
						ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			        	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			        	if (networkInfo != null && networkInfo.isConnected()) {
			        		// init() clears the thread field so start() always launches a new
			        		// thread.
			        		init();
			        		start();		
			        	} else {
			        		publishProgress(getResources().getString(R.string.connection_error));
			        	}
					//Only text.
					}else{
						List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
						//Adding values
						nameValuePair.add(new BasicNameValuePair("user_id",userid));	
						nameValuePair.add(new BasicNameValuePair("message_id",String.valueOf(messageId)));
				    	nameValuePair.add(new BasicNameValuePair("message_tx",text));
				    	// exifOrient is "0" unless an earlier empty-text send with a picture read
				    	// a value from the file.
				    	nameValuePair.add(new BasicNameValuePair("pictorient_tx",String.valueOf(exifOrient)));
				    	try {
							String mstrcline = Common.connect(nameValuePair, Common.replyMessage());
							mstrcline = mstrcline.trim();
							// Only a reply of "0" counts as sent; then a push naming this user
							// goes to the friend id from the last loaded row. Any other reply
							// leaves isSuccess false.
							if(mstrcline.equals("0")){	
								push_message = username + " " + getResources().getString((R.string.push_message));
				    			List<NameValuePair> nameValuePair1 = new ArrayList<NameValuePair>(1);
				    			nameValuePair1.add(new BasicNameValuePair("user_id",f_userid));	
								nameValuePair1.add(new BasicNameValuePair("message_tx",push_message));					
								mstrcline = Common.connect(nameValuePair1, Common.SEND_PUSH);
								Log.v("pictures", "message response:\n" + mstrcline);
								isSuccess = true;
							};
							
						} catch (Exception e) {
							e.printStackTrace();
							Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
						    publishProgress(getResources().getString(R.string.data_error));
						}}
					}
		    	return isSuccess;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// A successful text send clears the box, sets update so populate rebuilds the
				// list, and reloads from offset 0.
				if(result){
			    	Toast.makeText(getApplicationContext(),getResources().getString(R.string.message_sent), Toast.LENGTH_SHORT).show();
			    	pDialog.dismiss();
					update = true;
					individual_message_txt.setText("");
					pageNum = 0;
					new GetDataTask().execute();
				}else if(!picture){
					// A text send that failed: the spinner closes and the error shows.
					pDialog.dismiss();
					Toast.makeText(getApplicationContext(), R.string.error_sending, Toast.LENGTH_LONG).show();
				}
			}
		}
		/*
		 * Fetch the data in the background
		 */
		class GetDataTask extends AsyncTask<Void, String, Boolean> {
			AlertDialog.Builder builder = new AlertDialog.Builder(IndividualMessage.this);
			String url;
        	/**
        	 * Captured when the task is created, so only a load at offset 0 shows the spinner; the
        	 * request itself reads pageNum when it runs.
        	 */
        	int page = pageNum;
			String strcline;
			// Prepares the dialog box
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = new ProgressDialog(IndividualMessage.this);
				pDialog.setMessage(getResources().getString(R.string.wait));
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(true);
				if (this.page == 0) {
				    pDialog.show();
				}
			}
		 
			// Shows errors and progress messages
			@Override
			protected void onProgressUpdate(String... values) {
			    // Display errors
			    if (values[0].equals(getResources().getString(R.string.no_id))) {
					pDialog.dismiss();
					builder.setTitle(R.string.title_error);
					builder.setMessage(values[0]);
					builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
								ok_onClick();
							}});
					AlertDialog alert = builder.create();
					alert.show();
			    } else if (values[0].equals(getResources().getString(R.string.data_error))) {
			    	pDialog.dismiss();
					builder.setTitle(R.string.title_error);
					builder.setMessage(values[0]);
					builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							retry();	
						}});
					AlertDialog alert = builder.create();
					alert.show();
			    }
			    if (values[0].equals(getResources().getString(R.string.wait))) {
			    	pDialog.setMessage(values[0]);
			    	pDialog.show();}
			    	pDialog.setMessage(values[0]);
					pDialog.show();
				}
		 
			// Instructions in the background
			@Override
			protected Boolean doInBackground(Void... params) {
				// Reset on every load so a later reply with rows clears the end-of-list state.
				finish = false;
				Boolean isSuccess = false;
				url = Common.server;
				if (userid.equals("")) {
			    	publishProgress(getResources().getString(R.string.no_id));
				}else{
					List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
					nameValuePair.add(new BasicNameValuePair("user_id",userid));	
					nameValuePair.add(new BasicNameValuePair("message_id",String.valueOf(messageId)));
			    	nameValuePair.add(new BasicNameValuePair("page_num",
					String.valueOf(pageNum)));
			    nameValuePair.add(new BasicNameValuePair("max_num",
					String.valueOf(maxNum)));
				// True once a user id exists, even if the request below fails; only a missing id
				// makes onPostExecute take the error branch.
				isSuccess = true;// to end doinbackground	
				try {
					String mstrcline = Common.connect(nameValuePair, Common.getMessagesdetails());
					// Two characters or fewer means no rows: finish is set and the pull control is
					// disabled in onPostExecute.
					if (mstrcline.length()>2){
						//Updates how many unread messages you have
						if(unreadFlg==1){
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.package.ACTION_READ");
							sendBroadcast(broadcastIntent);}
						strcline = mstrcline;
					}else{finish = true;}
				  } catch (Exception e) {
					e.printStackTrace();
					Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
				    publishProgress(getResources().getString(R.string.data_error));
					}
				}
				return isSuccess;
			}
		 
			@Override
			// Shows the loaded messages
			protected void onPostExecute(Boolean result) {
				if (result) {
				    if (finish) {
				    	pullToRefreshView.onRefreshComplete();
				    	pullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
				    } else if (strcline != null) {
				         	// url comes from Common.server and prefixes the avatar and picture
				         	// paths in populate.
				         	populate(strcline,url);
				    }
			    } else {
			    	// Reached only without a user id; the connection_error text is shown in the
			    	// spinner.
			    	publishProgress(getResources().getString(R.string.connection_error));
			    }
			}
		}

/**
 * Inner class, so send can read and reset the activity's flags and post toasts to the UI thread.
 * It writes a multipart/form-data body by hand: one part per text field, then the file part.
 */
public class HttpMultipartRequest {

    private static final String BOUNDARY = "0xKhTmLbOuNdArY";
    private String url;
    private List<NameValuePair> postData;
    private String imageName;
    private String imagePath;

    public HttpMultipartRequest(final String url, final List<NameValuePair> postData,
            final String imageName, final String imagePath) {
        this.url = url;
        this.postData = postData;
        this.imageName = imageName;
        this.imagePath = imagePath;
    }
    
    public String send() {
        URLConnection conn = null;
        String res = null;
        try {
            conn = new URL(this.url).openConnection();
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+BOUNDARY);
            conn.setRequestProperty("User-Agent", "Android");

            ((HttpURLConnection)conn).setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.connect();

            File file = new File(imagePath);
            OutputStream os = conn.getOutputStream();
            os.write(createBoundaryMessage(file.getName()).getBytes());
            os.write(getImageBytes(file));
            
            // The leading CRLF closes the file bytes; the final "--" after the boundary ends the
            // whole body.
            String endBoundary = "\r\n--" + BOUNDARY + "--\r\n";
            os.write(endBoundary.getBytes());
            os.close();
           
            InputStream is = conn.getInputStream();
            res = convertToString(is);
            res = res.trim();
            // Only digits are kept, and they pick the outcome: "0" sent, "1" and "2" diary
            // messages, "3" data error. A reply with no digits falls back to 4, the connection
            // error.
            res = res.replaceAll("[^0-9]", "");
            int result = 4;
            if (!res.equals("")) {
				result = Integer.valueOf(res);
			}
            //Ask to update messages.
            update = true;
            picture = false;
            pic_fromcamera = false;
            if(result == 3){
           	 runOnUiThread(new Runnable() {
        			public void run() {
        				Toast.makeText(getApplicationContext(),R.string.data_error, Toast.LENGTH_LONG).show();
        			}
        		});
            }else if(result == 1){
                runOnUiThread(new Runnable() {
        			public void run() {
        				Toast.makeText(getApplicationContext(),R.string.diary_error, Toast.LENGTH_LONG).show();
        			}
        		});
            }else if(result == 2){
                runOnUiThread(new Runnable() {
        			public void run() {
        				Toast.makeText(getApplicationContext(),R.string.diary_repeated, Toast.LENGTH_LONG).show();
        			}
        		});
            }else if(result == 4){
 			   runOnUiThread(new Runnable() {
					public void run() {
					Toast.makeText(getApplicationContext(),R.string.connection_error, Toast.LENGTH_LONG).show();
			    	}});
	
			   }else if(result == 0){ 	
				   // The push goes out on this upload thread, off the UI thread.
				   try {
				       push_message = username + " " + getResources().getString((R.string.push_message));
				       List<NameValuePair> nameValuePair1 = new ArrayList<NameValuePair>(1);
				       nameValuePair1.add(new BasicNameValuePair("user_id",f_userid));	
				       nameValuePair1.add(new BasicNameValuePair("message_tx",push_message));					
				       Common.connect(nameValuePair1, Common.SEND_PUSH);
				   } catch (Exception e) {e.printStackTrace();}
				   runOnUiThread(new Runnable() {
    					public void run() {
    						Toast.makeText(getApplicationContext(),R.string.message_sent, Toast.LENGTH_LONG).show();
    						// update is already true, so the reload from offset 0 rebuilds the
    						// list from scratch.
    						pageNum = 0;
    						getData();
    					}
    				});
				   
			   }
            return res;
        } 
        catch (Exception e) {
            Log.v("http", String.valueOf(e.getMessage()));
            runOnUiThread(new Runnable() {
				public void run() {
				Toast.makeText(getApplicationContext(),R.string.connection_error, Toast.LENGTH_LONG).show();
		    	}});
        } 
        finally {
            if(conn != null) {
                ((HttpURLConnection) conn).disconnect();
            }
        }
        return res;
    }

    /**
     * Each pair becomes a part such as "--B\r\nContent-Disposition: form-data;
     * name=\"user_id\"\r\n\r\nvalue\r\n--B\r\n", followed by the file part header, where B is
     * BOUNDARY.
     */
    private String createBoundaryMessage(final String fileName) {
        StringBuffer res =
                new StringBuffer("--").append(BOUNDARY).append("\r\n");
        
        for(NameValuePair nv : this.postData) {
            res.append("Content-Disposition: form-data; name=\"").append(nv.getName()).append("\"\r\n")
            				.append("\r\n")
                 			.append(nv.getValue()).append("\r\n")
                 			.append("--").append(BOUNDARY).append("\r\n");
        }
        
        String[] fileChunks = fileName.split("\\.");    // ritorno un array
        // Uses the last dot-separated piece as the subtype: "IMG_1.jpg" gives "image/jpg", and a
        // name without a dot gives "image/" plus the whole name.
        String fileType = "image/" + fileChunks[fileChunks.length-1];
        
        res.append("Content-Disposition: form-data; name=\"").append(this.imageName).append("\"; filename=\"")
           .append(fileName).append("\"\r\n")
                   .append("Content-Type: ").append(fileType).append("\r\n\r\n");
 
        return res.toString();
    }

    private byte[] getImageBytes(final File f) {
        // The whole file is buffered in memory, read in 10-byte chunks.
        byte[] b = new byte[10];
        FileInputStream fis = null;
        ByteArrayOutputStream bo =
                new ByteArrayOutputStream();
        try { 
            fis = new FileInputStream(f);
            int len;
            while ((len = fis.read(b)) > 0)
                bo.write(b, 0, len);
        } catch (FileNotFoundException ex) {}
          catch (IOException ex) {}
          finally {
              try { bo.close();} catch(IOException e) {}
              try { if(fis != null) fis.close(); } catch(IOException e) {}
          }
        return bo.toByteArray();
    }    

    private String convertToString(final InputStream stream) {

        BufferedReader bufferReader = null;
        try {
            bufferReader = new BufferedReader(  new InputStreamReader(stream, "UTF-8"));
 
            String line;
            StringBuilder builder = new StringBuilder();
 
            while ((line = bufferReader.readLine()) != null) {
                // Each line gets "\n" back, so the trim in send removes the trailing one.
                builder.append(line).append("\n");
            }
 
            return builder.toString();
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) { }
          finally {
              try {
                  stream.close();
                  if (bufferReader != null) bufferReader.close();
            } catch (IOException e) {}
          }
        // Reached only after a read or encoding failure; send then calls trim on null, which
        // throws inside its try, so the connection error is shown.
        return null;
    }
}
	//END CLASS IndividualMessage
}
