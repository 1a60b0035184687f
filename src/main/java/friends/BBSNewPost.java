/*
 * Runs a screen for writing a board post, either a new post or an edit of an existing one, with
 * text, an event flag, a mail flag and at most one picture from the camera or the gallery.
 * Text-only posts go from SendMessageTask to Common.connect. Posts with a picture start a worker
 * thread that fills a progress bar and then sends a hand-built multipart upload through
 * HttpMultipartRequest. When editing, the existing pictures appear as thumbnails, and a confirmed
 * tap deletes one through DelPictureTask. The UI handlers and the background code share fields
 * such as picture, fileFullPath, joinflg, mailflg, message_txt and exifOrient, which the UI sets
 * before the send reads them.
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
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import common.Common;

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
import java.util.Iterator;
import java.util.List;

import jp.fenrevex.R;
import jp.fenrevex.image.ImageLoader;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

/**
 * Implements Runnable so that start() can hand this activity to a Thread; run() is the body of the
 * picture upload.
 */
public class BBSNewPost extends Activity implements Runnable{
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int REQUEST_TAKE_PICTURE = 1;
	private static final int REQUEST_PICK_PICTURE = 2;
	private Button back, post_btn;
	private TextView hide_key_btn, send_pic_message, take_pic_message;
	/**
	 * Set once a picture has been picked or shot. It chooses between the multipart upload and the
	 * text-only post, and also which progress dialog appears.
	 */
	private boolean picture = false;
	private boolean camera;
	/**
	 * True after the text field is tapped. While it is true, Back hides the keyboard button
	 * instead of asking to leave.
	 */
	private boolean keyboard = false;
	private EditText edit_message;
	private ImageView pic_tosend;
	private ProgressDialog pDialog;
	private IntentFilter intentFilter;
	private BroadcastReceiver receiver;
	/**
	 * joinflg and mailflg are sent as "0" or "1". mailflg is only set by the mail radio listener,
	 * so it stays null until the user picks an option. source is compared with "newPost" and
	 * "editPost".
	 */
	private String userid = "", mailflg, joinflg, teamId = "", message_txt = "", 
				   adminFlg, source, fileFullPath, exifOrient, bbsId, eventflg, pics;
	// The post's picture ids, read from the server at the first delete.
	private String[] picsId;
	/**
	 * Count of existing pictures, passed in by the caller. It gates the thumbnail gallery and
	 * sizes the id array in DelPictureTask.
	 */
	private int numPics;
	private LinearLayout send_mail, newPost_gallery_pics;
	private ProgressDialog progressDialog;
	/**
	 * The upload thread. run() loops only while this field still points at it, so setting it to
	 * null stops the loop.
	 */
	private Thread thread;
	/**
	 * Set true when run() starts and cleared by the dialog's cancel button. The upload only
	 * happens if it is still true after the loop.
	 */
	private boolean runFlg;
	private RadioGroup is_event_radioGroup, mail_radioGroup;
	private String comment;
	private ImageLoader imageLoader;
	
	@Override
	protected void onResume() {	
		super.onResume();
		// The receiver was already registered in onCreate, so it is removed before registering
		// again to avoid holding two registrations.
		if (receiver != null) unregisterReceiver(receiver);
		registerReceiver(receiver, intentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) unregisterReceiver(receiver);
	}
	
	/**
	 * Queries external images sorted by _ID descending, so the first row is the newest: with ids
	 * 10, 11 and 12 it returns the DATA path of 12. Returns "0" when the gallery is empty.
	 */
	private String getLastImagePath()   
    {
      final String[] imageColumns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
      final String imageOrderBy = MediaStore.Images.Media._ID+" DESC";             
      //Stores all the images from the gallery in Cursor 
      Cursor imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
               imageColumns, null, null, imageOrderBy);
      String imageLocation;
      final String[] arrPath = new String[1];
      //Move the cursor to the newest image
      if(imageCursor.moveToFirst()){
	       //Get the column index of data of the images
	       int dataColumnIndex = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
	       arrPath[0]= imageCursor.getString(dataColumnIndex);
	       imageLocation = arrPath[0];
	       imageCursor.close();
      }else{
    	  // The text "0" marks that no image was found, instead of returning null.
    	  imageLocation = "0";
      }
      return imageLocation;
    } 
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(fileFullPath==null){
			fileFullPath = getLastImagePath();
		}
	}
	
	@Override
	public void onBackPressed() {
		if (keyboard) {
			hide_key_btn.setVisibility(View.INVISIBLE);
			keyboard = false;
		}else {
			AlertDialog.Builder backbuilder = new AlertDialog.Builder(BBSNewPost.this);
			backbuilder.setTitle(getResources().getString(R.string.alert));
			backbuilder.setMessage(getResources().getString(R.string.back_text));
			backbuilder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					back_OnClick();
				}
			});
			backbuilder.setNegativeButton(getResources().getString(R.string.cancel_button), null);
			AlertDialog alertb = backbuilder.create();
			alertb.show();			        	
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//check if has camera
		camera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		//intent filter
		intentFilter = new IntentFilter();
		// Any broadcast with this action finishes the screen. The receiver is registered before
		// the layout is inflated.
		intentFilter.addAction("com.package.ACTION_LOGOUT");	
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("onReceive", "Logout in progress");
				BBSNewPost.this.finish();
			}
		};
		registerReceiver(receiver, intentFilter);
		setContentView(R.layout.layout_new_post_bbs);
		Intent fromBBS = getIntent();
		userid = fromBBS.getStringExtra("userid");
		teamId = fromBBS.getStringExtra("teamId");
		source = fromBBS.getStringExtra("source");
		adminFlg = fromBBS.getStringExtra("adminflg");
		// The extra must be a numeric string; a missing or non-numeric value makes Integer.valueOf
		// throw and the screen fails to open.
		numPics = Integer.valueOf(fromBBS.getStringExtra("numpics"));
		eventflg = fromBBS.getStringExtra("eventflg");
		// source is compared against "newPost" and "editPost". The post's existing pictures,
		// comment and id are read only when editing.
		if(source.equals("editPost")){
			pics = fromBBS.getStringExtra("pics");
			comment = fromBBS.getStringExtra("comment");
			bbsId = fromBBS.getStringExtra("bbsid");
		}	
		
		//init variables
		is_event_radioGroup = (RadioGroup) findViewById(R.id.is_event_radioGroup);
		mail_radioGroup = (RadioGroup) findViewById(R.id.mail_radioGroup);
		back = (Button)findViewById(R.id.back);
		post_btn = (Button)findViewById(R.id.send_btn);		
		hide_key_btn = (TextView)findViewById(R.id.hide_key_btn);
		send_pic_message = (TextView)findViewById(R.id.send_pic_message);
		take_pic_message = (TextView)findViewById(R.id.take_pic_message);
		edit_message = (EditText)findViewById(R.id.edit_message);
		pic_tosend = (ImageView)findViewById(R.id.pic_tosend_message);
		send_mail = (LinearLayout)findViewById(R.id.send_mail);
		newPost_gallery_pics = (LinearLayout)findViewById(R.id.newPost_gallery_pics);
		
		if(source.equals("editPost")){
			edit_message.setText(comment);
			if(numPics>0){
				imageGallery(newPost_gallery_pics, pics);
			}
		}
		// Only admins ("1") see the mail choice, and only on new posts. Other values of adminFlg
		// leave the layout's visibility as it is.
		if (adminFlg.equals("1")) {
			if(source.trim().equals("editPost")){
				send_mail.setVisibility(View.INVISIBLE);
			}else{
				send_mail.setVisibility(View.VISIBLE);				
			}
		} else if (adminFlg.equals("0")) {
			send_mail.setVisibility(View.INVISIBLE);
		}//control if user can send mails
		// The radio is preset before its listener is attached, so event_OnChange does not fire
		// here and joinflg is copied from eventflg directly instead.
		if(eventflg.trim().equals("1")){
			is_event_radioGroup.check(R.id.event_yes);
		}else if(eventflg.trim().equals("0")){
			is_event_radioGroup.check(R.id.event_no);
		}
		joinflg = eventflg;		
		//take pic message
		if (camera) {
		    // The camera button gets a listener only if some activity handles
		    // ACTION_IMAGE_CAPTURE; otherwise it is hidden.
		    setBtnListenerOrDisable( 
		    		take_pic_message, 
		    		mTakePicOnClickListener,
		        MediaStore.ACTION_IMAGE_CAPTURE
		    ); 
		} else {
			take_pic_message.setVisibility(View.INVISIBLE);
		}//control if device has camera
		
		//radio group event-no/yes
		is_event_radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				event_OnChange(group,checkedId);
			}
		});
		
		//radio group mail no/yes
		mail_radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mail_OnChange(group,checkedId);
			}
		});
		
		//button back
		back.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				AlertDialog.Builder backbuilder = new AlertDialog.Builder(BBSNewPost.this);
				backbuilder.setTitle(getResources().getString(R.string.alert));
				backbuilder.setMessage(getResources().getString(R.string.back_text));
				backbuilder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						back_OnClick();
					}
				});
				backbuilder.setNegativeButton(getResources().getString(R.string.cancel_button), null);
				AlertDialog alertb = backbuilder.create();
				alertb.show();
			}
		});
		
		//edit_text touch
		edit_message.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				hide_key_btn.setVisibility(View.VISIBLE);
				keyboard = true;
			}
		});
		
		//button hide keyboard
		hide_key_btn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// toggleSoftInput flips the keyboard's current state. Afterwards the button is
				// hidden and the flag is cleared.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			    hide_key_btn.setVisibility(View.INVISIBLE);
			    keyboard = false;
			}
		});
		
		//send button on click
		post_btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// The EXIF orientation of the chosen file is read before posting and sent as
				// pictorient_tx with the image upload. If the read fails, exifOrient keeps its
				// previous value.
				if(fileFullPath!=null){
					try {
						ExifInterface exif = new ExifInterface(fileFullPath);
						exifOrient = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				post_OnClick();
			}
		});
		
		//hidden send image message
		send_pic_message.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// Opens a gallery picker for any image type; the result comes back as
				// REQUEST_PICK_PICTURE.
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
			    BBSNewPost.this.startActivityForResult(intent, REQUEST_PICK_PICTURE);
			}
		});
		//progress dialog
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getResources().getString(R.string.image_upload));
		progressDialog.setMessage(getResources().getString(R.string.wait));
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.incrementProgressBy(0);
		progressDialog.setCancelable(false);
		// Cancel clears runFlg so run() skips the upload. dialog.cancel() then triggers the cancel
		// listener, whose stop() ends the loop.
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				runFlg = false;
			}
		});
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				stop();
			}
		});
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				runFlg = false;
			}
		});
	}
	
	/**
	 * Empty text is allowed only when a picture is attached. For example, "" with no picture shows
	 * a warning, while "" with a picture sends.
	 */
	private void post_OnClick(){
		message_txt = edit_message.getText().toString();
		if (message_txt.equals("")) {
			if (!picture) {
				AlertDialog.Builder error = new AlertDialog.Builder(BBSNewPost.this);
				error.setTitle(getResources().getString(R.string.alert));
				error.setMessage(getResources().getString(R.string.txt_warning));
				error.setPositiveButton(getResources().getString(R.string.ok_button), null);
				AlertDialog alertb = error.create();
				alertb.show();
			}else{
					new SendMessageTask().execute(message_txt);
			}
		}else{
			new SendMessageTask().execute(message_txt);
		}
	}
	
	//button take pic- custom built
	View.OnClickListener mTakePicOnClickListener
	= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dispatchTakePictureIntent(REQUEST_TAKE_PICTURE);
		}
	};//end button take pict- custom built
	
	/**
	 * Attaches the listener only when some activity can handle the intent action; otherwise the
	 * button is hidden.
	 */
	private void setBtnListenerOrDisable( 
			TextView btn, 
			View.OnClickListener onClickListener,
			String intentName
	) {
		if (isIntentAvailable(this, intentName)) {
			btn.setOnClickListener(onClickListener);
		} else {
			btn.setVisibility(View.INVISIBLE);    
		}
	}
	
	/**
	 * Returns true if at least one activity matches the action under MATCH_DEFAULT_ONLY.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
	    final Intent intent = new Intent(action);
	    List<ResolveInfo> list =
	    		packageManager.queryIntentActivities(intent,
	    		PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}
	
	private void dispatchTakePictureIntent(int actionCode) {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(takePictureIntent, actionCode);
	}
	
	/**
	 * Swaps the pick and shoot buttons for the preview. Then, only when a path is known, it marks
	 * the picture, decodes the preview and asks the media scanner to index the file.
	 */
	private void handleSmallCameraPhoto() {
	    if(send_pic_message.getVisibility()== View.VISIBLE){
	    	send_pic_message.setVisibility(View.INVISIBLE);
	    }
	    if(take_pic_message.getVisibility()== View.VISIBLE){
	    	take_pic_message.setVisibility(View.INVISIBLE);
	    }
	    if(pic_tosend.getVisibility()!= View.VISIBLE){
	    	pic_tosend.setVisibility(View.VISIBLE);	    	
	    }
	    if(fileFullPath!=null){
	    	picture = true;
	    	setPic();
	    	galleryAddPic();	    	
	    }
	}

	/**
	 * Decodes in two passes: first only the bounds, then the pixels at a reduced sample size, so
	 * that a full camera photo is never loaded at full size.
	 */
	private void setPic() {
	    /* There isn't enough memory to open up more than a few camera photos,
	     * so pre-scale the target bitmap into which the file is decoded.
	     */
		//button
		if(send_pic_message.getVisibility()== View.VISIBLE){
			send_pic_message.setVisibility(View.INVISIBLE);
	    }
	    if(take_pic_message.getVisibility()== View.VISIBLE){
	    	take_pic_message.setVisibility(View.INVISIBLE);
	    }
	    if(pic_tosend.getVisibility()!= View.VISIBLE){
	    	pic_tosend.setVisibility(View.VISIBLE);	    	
	    }
	    // Get the dimensions of the View
	    int targetW = pic_tosend.getWidth();
	    int targetH = pic_tosend.getHeight();
	    // Get the dimensions of the bitmap
	    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	    // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight.
	    bmOptions.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(fileFullPath, bmOptions);
	    int photoW = bmOptions.outWidth;
	    int photoH = bmOptions.outHeight;
	    // Determine how much to scale down the image
	    int scaleFactor = 1;
	    if ((targetW > 0) && (targetH > 0)) {
	        // A 3264x2448 photo in a 400x300 view gives min(8, 8) = 8, which decodes to about
	        // 408x306. Before layout the view size is 0, and the factor stays 1.
	        scaleFactor = Math.min(photoW/targetW, photoH/targetH);
	    }
	    // Decode the image file into a Bitmap sized to fill the view
	    bmOptions.inJustDecodeBounds = false;
	    bmOptions.inSampleSize = scaleFactor;
	    bmOptions.inPurgeable = true;
	    Bitmap bitmap = BitmapFactory.decodeFile(fileFullPath, bmOptions);
	    pic_tosend.setImageBitmap(bitmap);
    }
    
    private void galleryAddPic() {
	    // Asks the media scanner to index the file so that it shows up in MediaStore and the
	    // gallery.
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    File f = new File(fileFullPath);
	    Uri contentUri = Uri.fromFile(f);
	    mediaScanIntent.setData(contentUri);
	    this.sendBroadcast(mediaScanIntent);
	}
	
	public void onActivityResult(int requestCode, int resultCode, final Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Gallery pick: the path is read from the DATA column, by name, of the provider's default
		// projection for the returned URI. Any failure is only printed, and the previous state is
		// kept.
		if(requestCode == REQUEST_PICK_PICTURE){
			if (resultCode == RESULT_OK) {
				
		        // The work is posted with runOnUiThread, so the query and the decode run on the
		        // main thread.
		        final Intent intent = data;
		        final Handler handler = new Handler(); 
				final Runnable loadBigImage = new Runnable() { 
		        	public void run() { 
			        	Uri photoUri = intent.getData();
			            if (photoUri != null) {
			                Cursor cursor = null;
			                try {
			                	cursor = getContentResolver().query(photoUri, null, null, null, null);
			                    cursor.moveToFirst();
			                    // Cleared first: if the column read throws, the path stays "" and
			                    // the posted uplPict below is never reached, so picture is not set
			                    // by this pick.
			                    fileFullPath = "";
			                    fileFullPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			                	setPic();
							   	// Posted after the current runnable, so the picture is only marked
							   	// once the path and the preview decode have succeeded.
							   	handler.post(new Runnable(){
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
		      	};
		      	runOnUiThread(loadBigImage);
			}
		}			
		if(requestCode == REQUEST_TAKE_PICTURE){
			if(resultCode == RESULT_OK){
				// Camera result: the shot is taken to be the newest image in MediaStore, and the post
				// now carries a picture.
				picture = true;
				fileFullPath = getLastImagePath();
				// The newest-image path is then decoded into the preview and scanned into the
				// gallery.
				handleSmallCameraPhoto();
			}
		}
	}
	
	/**
	 * Only marks that a picture is attached; the actual upload waits for the send button.
	 */
	public void uplPict() {
		picture = true;
	}

	/**
	 * Maps the checked radio to joinflg: the event_no button gives "0" and any other checked
	 * button gives "1". The buttons are compared by view identity.
	 */
	private void event_OnChange(RadioGroup group, int checkedId){
		RadioButton radio = (RadioButton) findViewById(checkedId);
		RadioButton rb_left = (RadioButton) findViewById(R.id.event_no);
		if (radio.isChecked()) {
			if(radio == rb_left){
				joinflg = "0";
			}else{
				joinflg = "1";
			}
		}
	}

	/**
	 * Same mapping for mail: mail_no gives "0" and the other button gives "1".
	 */
	private void mail_OnChange(RadioGroup group, int checkedId){
		RadioButton radio = (RadioButton) findViewById(checkedId);
		RadioButton rb_left = (RadioButton) findViewById(R.id.mail_no);
		if (radio.isChecked()) {
			if(radio == rb_left){
				mailflg = "0";
			}else{
				mailflg = "1";
			}
		}
	}
	
	private void back_OnClick(){
		// Closes without sending anything.
		this.finish();
	}
	
	/** Stops the upload progress thread. */
	public void stop() {
		// run() compares this field with its own thread on every pass, so null ends the loop
		// within one 80 ms sleep.
		thread = null;
	}
	
	public void init() {
		// Clears the thread so that the next start() creates a fresh one.
		thread=null;
	}
	
	public void start() {
		// Only starts a thread when none is recorded, so a second call while one is running does
		// nothing.
		if(thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}
	
	@Override
	public void run() {
		// Reset at each start, so a cancel from an earlier attempt does not block this one.
		runFlg = true;
	    int count = 0;
	    Thread thisThread = Thread.currentThread();
	    while (thisThread == thread) {
	      progressDialog.setProgress(count);
	      try {
	        Thread.sleep(80);
	      }
	      catch (InterruptedException e) {
	      }
	      if (count >= progressDialog.getMax()) {
	        break;
	      }
	      count++;
	    }
	    if (runFlg){
	    	ImageRegist();
	    }	
	    progressDialog.dismiss();
	}
	
	/**
	 * Builds the form fields for the picture post. New posts go to newPostBBS with mail_flg and
	 * group_id; edits go to editPicBBS with bbs_id, bbs_no "0" and a type of "" or "event". For
	 * example, joinflg "1" on an edit sends type=event.
	 */
	private void ImageRegist(){
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1); 
		String url = "";
		if(source.trim().equals("newPost")){
			url = Common.newPostBBS();
		}
		else if(source.trim().equals("editPost")){
			url = Common.editPicBBS();
		}
		nameValuePair.add(new BasicNameValuePair("user_id",userid));
		nameValuePair.add(new BasicNameValuePair("comment_tx",message_txt));
		nameValuePair.add(new BasicNameValuePair("join_flg",joinflg));
		// exifOrient is null if the orientation was never read, and StringBuffer.append writes
		// that as the text "null".
		nameValuePair.add(new BasicNameValuePair("pictorient_tx",exifOrient));
		if(source.trim().equals("newPost")){
			nameValuePair.add(new BasicNameValuePair("mail_flg",mailflg));
			nameValuePair.add(new BasicNameValuePair("group_id",teamId));
		}
		else if(source.trim().equals("editPost")){
			nameValuePair.add(new BasicNameValuePair("bbs_id",bbsId));
			nameValuePair.add(new BasicNameValuePair("bbs_no","0"));
			if(joinflg.trim().equals("0")){
				nameValuePair.add(new BasicNameValuePair("type",""));
			}else if(joinflg.trim().equals("1")){
				nameValuePair.add(new BasicNameValuePair("type","event"));
			}
		}
		// "filename" is the form field name of the file part. The reply is handled inside send(),
		// and its return value is discarded here.
		HttpMultipartRequest request = new HttpMultipartRequest(url,nameValuePair,"filename",fileFullPath); 
		request.send();
	}
	
	/**
	 * Parses pics as a JSON array of paths, drops the first three characters of each and prepends
	 * Common.server. Each picture becomes a 60x60 thumbnail, placed in rows of three. Any
	 * exception, such as bad JSON or a path shorter than three characters, stops the build, and
	 * rows already added stay on screen.
	 */
	private void imageGallery(LinearLayout gallery,String picComments){
		imageLoader = new ImageLoader(this);
	    JSONArray picsArray;
	    String mPics = picComments;
		 try{
			 final LinearLayout bbs_gallery = gallery;
			 picsArray = new JSONArray(mPics);
			 int niv = 0;
			 int nivrow = 0;
		     if(picsArray.length()>0){
		    	 LinearLayout ll = new LinearLayout(this);	        
		    	 LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
		    			LinearLayout.LayoutParams.WRAP_CONTENT,
		    			LinearLayout.LayoutParams.WRAP_CONTENT);		        
		    	 ll.setOrientation(LinearLayout.HORIZONTAL);
		    	 boolean rowFlg = true;
		    	 boolean row1Flg = true;
		    	 final Handler handler = new Handler(); 
				 int imgNum = picsArray.length();
				 String[] arrayFile = new String[imgNum];
				 for(int j=0;j<imgNum;j++){//full file names without the "_sq_s" suffix
					 String mPic = picsArray.getString(j);
					 mPic = Common.server + mPic.substring(3);
					 String cutPic = mPic.replaceAll("_sq_s", "");
					 arrayFile[j] = cutPic;
				 }//end for, getNames
				 for(int i=0;i<imgNum;i++){
					 	String pic = picsArray.getString(i);
					 	pic = Common.server + pic.substring(3);
					 	final ImageView iv = new ImageView(this);
					 	// The view id equals the picture's position in the array.
					 	iv.setId(i);
					 	LinearLayout.LayoutParams vp =  new LinearLayout.LayoutParams(
						        LinearLayout.LayoutParams.WRAP_CONTENT,
						        LinearLayout.LayoutParams.WRAP_CONTENT);
					 	vp.setMargins(5, 5, 5, 5);
					 	iv.setLayoutParams(vp);
					 	iv.getLayoutParams().height = 60;
				        iv.getLayoutParams().width = 60;
				        // The position is captured as text and later indexes picsId. It stays the
				        // original position even after other pictures are deleted.
				        final String mDelPic = String.valueOf(i);
				        niv++;
				        imageLoader.DisplayImage(pic, iv, 60);
					 	//add to gallery
					 	iv.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								handler.post(new Runnable(){
									public void run() {
										AlertDialog.Builder backbuilder = new AlertDialog.Builder(BBSNewPost.this);
										backbuilder.setTitle(getResources().getString(R.string.alert));
										backbuilder.setMessage(getResources().getString(R.string.delete_picture));
										backbuilder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												delPic(iv, mDelPic);
											}
										});
										backbuilder.setNegativeButton(getResources().getString(R.string.cancel_button), null);
										AlertDialog alertb = backbuilder.create();
										alertb.show();
									}
								});
							}
					 	});
					 	//end on click//handler
					 	nivrow++;
					 	// With more than three images, rows fill three at a time and each row is
					 	// attached when full or when it holds the last image. With 7 images the
					 	// rows hold 3, 3 and 1.
					 	if(imgNum>3){
					  		if(row1Flg){
					  			if(nivrow<=3){
							 	 	ll.addView(iv,llp);
							 	 	if(nivrow==3){
							 	 		rowFlg = false;
							 	 		row1Flg = false;
							 	 		nivrow = 0;
							 	 		bbs_gallery.addView(ll);
							 	 	}else{
							 	 		if(niv==imgNum){
							 	 			bbs_gallery.addView(ll);
							 	 		}
							 	 	} 
					  			}
						 	}else if(!rowFlg){
			            			LinearLayout nll = new LinearLayout(this);
	       		 	        		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
	       		 	        		LinearLayout.LayoutParams.WRAP_CONTENT,
	       		 	        		LinearLayout.LayoutParams.WRAP_CONTENT);
	       		 	        		nll.setOrientation(LinearLayout.HORIZONTAL);//ariadir imagen a un layout
	       		 	        		ll = nll;
	       		 	        		rowFlg = true;
	       		 	        		ll.addView(iv,lp);
	       		 	        		if(niv==imgNum){
	       		 	        			bbs_gallery.addView(ll);
	       		 	        		}
						 	}else{
						 		if(nivrow<=3){
							 	 	ll.addView(iv,llp);
							 	 	if(nivrow==3){
							 	 		rowFlg = false;
							 	 		nivrow = 0;
							 	 		bbs_gallery.addView(ll);
							 	 	}else{
							 	 		if(niv==imgNum){
							 	 			bbs_gallery.addView(ll);
							 	 		}
							 	 	}
						 		}
						 	}
					 	}else{
							// With three or fewer images, all of them share one row, which is
							// attached after the last one.
							ll.addView(iv,llp);
							if(niv==imgNum){
								bbs_gallery.addView(ll);
							} 
					 	}
				 }
		     }
			}catch(Exception e){
		 		return;
			}
	}//end add images
	
	private void delPic(ImageView iv,String... params){
		// The thumbnail is hidden at once, before the server replies. If the delete then fails,
		// only an error dialog appears and the thumbnail stays hidden.
		iv.setVisibility(View.GONE);
		new DelPictureTask().execute(params);
	}
	
	/**
	 * Writes a multipart/form-data body by hand: one part per name-value pair, then one file part,
	 * then the closing boundary. It then reads the reply and shows a toast for the numeric code it
	 * contains.
	 */
	public class HttpMultipartRequest {
		/**
		 * Separates the parts of the body, so its text must not occur inside any field value or in
		 * the image bytes.
		 */
		private static final String BOUNDARY = "0xKhTmLbOuNdArY";
		private String url;
		private List<NameValuePair> postData;
		private String imageName, imagePath;

		public HttpMultipartRequest(String url, List<NameValuePair> postData, String imageName, String imagePath) {
			this.url = url;
			this.postData = postData;
			this.imageName = imageName;
			this.imagePath  = imagePath;
		}

		/**
		 * Keeps only the digits of the reply: " 0\n" becomes 0, which shows message_sent and
		 * finishes the screen. An empty reply counts as 4, a connection error. Codes 1, 2 and 3
		 * show their own errors, and any other number does nothing.
		 */
		public String send() {

			URLConnection conn = null;
			String res = null;

			try {
				URL url = new URL(this.url);
				conn = url.openConnection();
				// Headers must be set before connect(); the boundary in the Content-Type tells the
				// server how to split the parts.
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				conn.setRequestProperty("User-Agent", "Android");
				((HttpURLConnection) conn).setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.connect();

				File file = new File(imagePath);

				OutputStream os = conn.getOutputStream();

				// write down text post data
				os.write(this.createBoundaryMessage(file.getName()).getBytes());

				// write down image data
				os.write(this.getImageBytes(file));

				// write down footer
				String footer = "\r\n--" + BOUNDARY + "--" + "\r\n";
				// The closing boundary ends with "--", which marks the last part.
				os.write(footer.getBytes());

				os.close();

				// For an HTTP error status getInputStream throws, which lands in the catch and
				// shows the connection error toast.
				InputStream is = conn.getInputStream();
				res = this.convertToString(is);
				res = res.trim();
				res = res.replaceAll("[^0-9]", "");
				int result = 4;//connection error
				if (!res.equals("")){
					// A digit string too long for an int throws here and is also reported as a
					// connection error.
					result = Integer.valueOf(res);
				}
				if(result==3){
					runOnUiThread(new Runnable() {
						   public void run() {
								Toast.makeText(getApplicationContext(),
										getResources().getString(R.string.data_error),
											Toast.LENGTH_LONG).show();
							}
					});	
				}else if(result==1){
					runOnUiThread(new Runnable() {
						   public void run() {
								Toast.makeText(getApplicationContext(),
										getResources().getString(R.string.diary_error),
											Toast.LENGTH_LONG).show();
							}
					});
				}else if(result==2){
					runOnUiThread(new Runnable() {
						   public void run() {
								Toast.makeText(getApplicationContext(),
									getResources().getString(R.string.diary_repeated),
										Toast.LENGTH_LONG).show();
							}
					});
				}else if(result==4){
					runOnUiThread(new Runnable() {
						   public void run() {
								Toast.makeText(getApplicationContext(),
										getResources().getString(R.string.connection_error),
											Toast.LENGTH_LONG).show();
							}
					});
				}else if(result==0){
					runOnUiThread(new Runnable() {
						   public void run() {
								Toast.makeText(getApplicationContext(),
										getResources().getString(R.string.message_sent),
											Toast.LENGTH_LONG).show();
								BBSNewPost.this.finish();
							}
					});
				}
			}catch(Exception e) {
				Log.v("http", String.valueOf(e.getMessage()));
				runOnUiThread(new Runnable() {
					   public void run() {
							Toast.makeText(getApplicationContext(),
									getResources().getString(R.string.connection_error),
										Toast.LENGTH_LONG).show();
						}
				});
			}finally {
				// The connection is released on every path, including failures.
				if (conn != null) {
					((HttpURLConnection) conn).disconnect();
				}
			}

			return res;
		} // end send

		/**
		 * Each field becomes a part like "--B\r\nContent-Disposition: form-data;
		 * name=\"user_id\"\r\n\r\n5\r\n--B\r\n". The file part header follows, with no trailing
		 * boundary, because the image bytes come next.
		 */
		private String createBoundaryMessage(String fileName) {
			String fileType;
			String[] fileChunks;
			StringBuffer res = new StringBuffer("--").append(BOUNDARY).append("\r\n");

			Iterator<NameValuePair> it = postData.iterator();
			while (it.hasNext()) {
				NameValuePair nv = it.next();
				res.append("Content-Disposition: form-data; name=\"").append(nv.getName()).append("\"\r\n")
				.append("\r\n").append(nv.getValue()).append("\r\n").append("--").append(BOUNDARY)
				.append("\r\n");
			}

			fileChunks = fileName.split("\\.");
			// The type is taken from the last dot-separated piece: "IMG_1.jpg" gives "image/jpg",
			// and a name with no dot gives "image/" plus the whole name.
			fileType = "image/" + fileChunks[fileChunks.length - 1];
			res.append("Content-Disposition: form-data; name=\"").append(imageName).append("\"").append("; ")
			.append("filename=\"").append(fileName).append("\"").append("\r\n").append("Content-Type: ")
			.append(fileType).append("\r\n").append("\r\n");
			return res.toString();
		}// end createBoundaryMessage

		/**
		 * Reads the whole file into memory in 10-byte chunks. A missing or unreadable file gives
		 * an empty or partial array instead of an exception.
		 */
		private byte[] getImageBytes(File file) {
			byte[] b = new byte[10];
			FileInputStream fis = null;
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			try {
				fis = new FileInputStream(file);
				int len;
				while ((len = fis.read(b)) > 0) {
					bo.write(b, 0, len);
				}
			} catch (FileNotFoundException e) {
			} catch (IOException ioe) {
			} finally {
				try {
					bo.close();
				} catch (IOException ioe) {
				}
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
				}
			}
			return bo.toByteArray();
		}// end getImageBytes

		/**
		 * Joins the reply's lines with "\n". On a read error it returns null, and the trim() in
		 * send() then throws into its catch.
		 */
		private String convertToString(InputStream stream) {
			BufferedReader bufferReader = null;
			try {
				InputStreamReader streamReader = new InputStreamReader(stream, "UTF-8");
				bufferReader = new BufferedReader(streamReader);
				StringBuilder builder = new StringBuilder();
				String inputStr;
				while ((inputStr = bufferReader.readLine()) != null)
					builder.append(inputStr).append("\n");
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

	}//end class HttpMultipartRequest
	
	//send message background task
	class SendMessageTask extends AsyncTask<String, String, Boolean> {
		/**
		 * Set from the task's argument, but the request below reads the message_txt field, which
		 * post_OnClick filled with the same text.
		 */
		String messageTxt;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// pDialog is always created, because onPostExecute dismisses it. It is only shown for
			// text-only posts; picture posts show the horizontal progressDialog instead.
			pDialog = new ProgressDialog(BBSNewPost.this);
			pDialog.setMessage(getResources().getString(R.string.sending));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			if(!picture){
				pDialog.show();
			}else{
				progressDialog.show();
			}
		}//end on prexecute
		@Override
		protected void onProgressUpdate(String... values) {
		    // Shows the text passed to publishProgress in an error dialog.
		    AlertDialog.Builder builder = new AlertDialog.Builder(BBSNewPost.this);
		    builder.setTitle(R.string.title_error);
		    builder.setMessage(values[0]);
		    builder.setPositiveButton(R.string.ok_button, null);
		    AlertDialog alert = builder.create();
		    alert.show();
		}
		@Override
		protected Boolean doInBackground(String... params) {
			messageTxt = params[0];
			boolean isSuccess = false;
			if("".equals(userid)){
				publishProgress(getResources().getString(R.string.no_id));
			}else{
				if(picture){
					ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
					if (networkInfo != null && networkInfo.isConnected()) {  
						init(); // start the upload thread with its progress dialog
						start();
						isSuccess = true;
					} else {
						publishProgress(getResources().getString(R.string.connection_error));
					} 
				}else{
							try{
								//connection
								List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1); 
								nameValuePair.add(new BasicNameValuePair("user_id",userid));
								nameValuePair.add(new BasicNameValuePair("comment_tx",message_txt));
								nameValuePair.add(new BasicNameValuePair("join_flg",joinflg));
								if(source.trim().equals("newPost")){
									nameValuePair.add(new BasicNameValuePair("mail_flg",mailflg));
									nameValuePair.add(new BasicNameValuePair("group_id",teamId));
								}
								//pictorient_tx
								nameValuePair.add(new BasicNameValuePair("pictorient_tx","0"));
								if(source.trim().equals("editPost")){
									nameValuePair.add(new BasicNameValuePair("bbs_id",bbsId));
									if(joinflg.trim().equals("0")){
										nameValuePair.add(new BasicNameValuePair("type",""));
									}else if(joinflg.trim().equals("1")){
										nameValuePair.add(new BasicNameValuePair("type","event"));
									}
								}
								String usedServer = "";
								if(source.trim().equals("editPost")){
									usedServer = Common.editCommentBBS();
								}else if(source.trim().equals("newPost")){
									usedServer = Common.newPostBBS();
								}
								String strcline = Common.connect(nameValuePair, usedServer);
								// Non-digits are dropped before parsing. An empty result throws,
								// and the catch shows the connection error and returns false.
								int success = Integer.valueOf(strcline.replaceAll("[^0-9]", ""));
								if (success==0){
									isSuccess = true;
								}
							}catch(Exception e){
								e.printStackTrace();
								Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
								publishProgress(getResources().getString(R.string.connection_error));
							}
				}
			}
			return isSuccess;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// On success with a picture, the screen stays open, because the upload's code-0 toast
			// finishes it. A failure passes an error text to publishProgress.
			pDialog.dismiss();
			if (result) {
				if (!picture) {
					BBSNewPost.this.finish();
				}
			} else {
				publishProgress(getResources().getString(R.string.error_sending));
			}
		}
	}
	//end background task
	
	class DelPictureTask extends AsyncTask<String, String, Boolean> {
		/**
		 * Position of the tapped thumbnail, which indexes picsId.
		 */
		int picposition;
		@Override
		protected void onProgressUpdate(String... values) {
		    AlertDialog.Builder builder = new AlertDialog.Builder(BBSNewPost.this);
		    builder.setTitle(R.string.title_error);
		    builder.setMessage(values[0]);
		    builder.setPositiveButton(R.string.ok_button, null);
		    AlertDialog alert = builder.create();
		    alert.show();
		}
		@Override
		protected Boolean doInBackground(String... params) {
			picposition = Integer.valueOf(params[0]);
			boolean isSuccess = false;
			if("".equals(userid)){
				publishProgress(getResources().getString(R.string.no_id));
			}else{
						try{
							// The ids are read once per edit: the thumbnails keep their first
							// positions while the server's list shrinks with every delete.
							if (picsId == null) {
							//get picture_ids
							List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1); 
							nameValuePair.add(new BasicNameValuePair("user_id",userid));
							nameValuePair.add(new BasicNameValuePair("bbs_id",bbsId));
							nameValuePair.add(new BasicNameValuePair("bbs_no","0"));
							// The reply is the comma-separated id list.
							String idList = Common.connect(nameValuePair, Common.getPictIdBBS());
							//end get picture_ids
							//get Id of the picture depending on the position      
						    int i;
						    int startIdx = 0;
						    // Cuts the first numPics ids, each of which must be followed by a
						    // comma. For example, "11,12,13," with numPics 3 gives 11, 12 and 13.
						    // With fewer commas, indexOf returns -1, substring throws, and the
						    // catch reports a connection error.
						    String[] ids = new String[numPics];
						    for(i=0;i<numPics;i++){
						    	int endIdx = idList.indexOf(",",startIdx);
						    	String id = idList.substring(startIdx, endIdx);
						    	startIdx = endIdx + 1;
						    	ids[i]= id;
						    }
						    picsId = ids;
							}
						    //end get picture Id
						    //delete picture
						    List<NameValuePair> nameValuePair2 = new ArrayList<NameValuePair>(1); 
							nameValuePair2.add(new BasicNameValuePair("user_id",userid));
							nameValuePair2.add(new BasicNameValuePair("bbs_id",bbsId));
							nameValuePair2.add(new BasicNameValuePair("bbs_no","0"));
							// The thumbnail position selects which server id is deleted.
							nameValuePair2.add(new BasicNameValuePair("bbs_file_id",picsId[picposition]));
						    String strcline = Common.connect(nameValuePair2, Common.delPictBBS());
							// Success means the reply's digits read 0. Any other value leaves
							// isSuccess false.
							int success = Integer.valueOf(strcline.replaceAll("[^0-9]", ""));
							if (success==0){
								isSuccess = true;
							} 	
							
						}catch(Exception e){
							e.printStackTrace();
							Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
							publishProgress(getResources().getString(R.string.connection_error));
						}
			}
			return isSuccess;
		}
		@Override
		protected void onPostExecute(Boolean result) {
		}
	}

}
