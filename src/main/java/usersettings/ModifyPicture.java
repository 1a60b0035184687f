/*
 * Shows the logged-in user's current profile picture and lets them pick a replacement from an
 * image picker. On creation the activity reads the user id from shared preferences and starts
 * GetDataTask, which asks the server for the picture in the background, parses the reply and hands
 * the resulting URL to an ImageLoader. Picking an image resolves its file path on a worker thread,
 * then posts back to the main thread to open the upload screen and close this one. A receiver for
 * the logout broadcast finishes the activity whenever that action arrives.
 */
package usersettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import common.Common;

import java.util.ArrayList;
import java.util.List;

import jp.fenrevex.R;
import jp.fenrevex.image.ImageLoader;
import jp.fenrevex.image.ImageUplSettings;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ModifyPicture extends Activity{

	/**
	 * Created only in onPostExecute, once the picture URL has been loaded.
	 */
	private ImageLoader imageLoader;
	private IntentFilter intentFilter;
	/**
	 * Shared by onCreate, onResume and onDestroy: onResume unregisters the held instance before
	 * registering a new one, and onDestroy unregisters the last one.
	 */
	private BroadcastReceiver receiver;
	
	// Progress Dialog
	private ProgressDialog pDialog;
	private ImageView picture;
	
	private Button picture_btn, back;
	
	// shared preferences
	private SharedPreferences pref;
	// userid
	private String userid = "";
	
	// onResume
	@Override
	protected void onResume() {
		super.onResume();
		
		// receive logout
		// create intent filter instance
		intentFilter = new IntentFilter();
		// add action of logout
		intentFilter.addAction("com.package.ACTION_LOGOUT");
		// create BroadcastReceiver instance, replacing the one registered before
		if (receiver != null) unregisterReceiver(receiver);
		// Unregistering first keeps onCreate's receiver, or an earlier resume's, from staying
		// registered beside this new one each time the screen resumes.
		receiver  = new BroadcastReceiver() {
		      @Override
		      public void onReceive(Context context, Intent intent) {
		           Log.d("onReceive","Logout in progress");
		           finish();
		      }
		};
		// registering our receiver
		this.registerReceiver(receiver, intentFilter);
	}
	
	// onPause
	@Override
	protected void onPause() {
		super.onPause();
		// Applies a fade in and out to the screen change that caused this pause.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) unregisterReceiver(receiver);
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// receive logout
		// create intent filter instance
		intentFilter = new IntentFilter();
		// add action of logout
		intentFilter.addAction("com.package.ACTION_LOGOUT");
		// create BroadcastReceiver instance
		receiver  = new BroadcastReceiver() {
		      @Override
		      public void onReceive(Context context, Intent intent) {
		           Log.d("onReceive","Logout in progress");
		           finish();
		      }
		};
		// registering our receiver
		this.registerReceiver(receiver, intentFilter);
		
		setContentView(R.layout.layout_modify_picture);

		// get user id
		pref = getSharedPreferences("pref", MODE_PRIVATE);
		// An empty default makes GetDataTask return false without contacting the server.
		userid = pref.getString("userid", "");
		
		back = (Button) findViewById(R.id.back);
		picture_btn = (Button) findViewById(R.id.change_picture_btn);
		picture = (ImageView)findViewById(R.id.user_picture);
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back_OnClick();
			}
		});
		
		picture_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				picture_OnClick();
			}
		});	
				
		// Loading Picture
		new GetDataTask().execute();
	}
	
	private void back_OnClick() {
		finish();
	}
	
	/**
	 * Request code matched in onActivityResult to recognise the picker's reply.
	 */
	private static final int REQUEST_PICK_PICTURE = 0x01;	
	
	private void picture_OnClick() {
		Intent imageIntent = new Intent(Intent.ACTION_PICK);
        imageIntent.setType("image/*");
        startActivityForResult(imageIntent, REQUEST_PICK_PICTURE);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
		// Any other request code, or a cancelled pick, is ignored.
		if (requestCode == REQUEST_PICK_PICTURE && resultCode == RESULT_OK) {
            // Created here on the main thread, so runnables posted from the worker run on the UI
            // thread, where moveScreen can start an activity.
            final Handler handler = new Handler();
            // The content resolver query runs off the main thread.
            new Thread(new Runnable(){
                    public void run() {
                        Uri photoUri = intent.getData();
                        if (photoUri != null) {
                        	Cursor cursor = null;
                        	try{                        		
                        		cursor = getContentResolver().query(photoUri,null, null, null, null);
                                // Its result is unchecked; a null or empty cursor makes a later
                                // call throw, which is caught below, and the screen stays as it
                                // is.
                                cursor.moveToFirst();
                                // The path column of the first row is the file path that is
                                // passed on to the upload screen.
                                final String fileFullPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                                // Sets the result returned to whichever activity started this one.
                                setResult(RESULT_OK);
                                
                                handler.post(new Runnable(){
                                      public void run(){
                                    	  moveScreen(fileFullPath);
                                      }
                                });
                                
                        	} catch (Exception error) {
                        		error.printStackTrace();
                            } finally {
                            	if (cursor != null) {
                            		cursor.close();
                            	}
                            }
                        }
                    }
            }).start();
		}
	}
	
	/**
	 * Hands the picked file path to the upload screen under the extra key "fileFullPath" and
	 * closes this screen.
	 */
	private void moveScreen(String fileFullPath) {
		Intent intent = new Intent(this, ImageUplSettings.class);
		intent.putExtra("fileFullPath", fileFullPath);
		startActivity(intent);
		finish();
	}
	
	class GetDataTask extends AsyncTask<String, String, Boolean> {	 	
		AlertDialog.Builder builder = new AlertDialog.Builder(ModifyPicture.this);
		String avatar;
		
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is cancelable, but nothing cancels the task, so loading continues after
            // the user dismisses it.
            pDialog = new ProgressDialog(ModifyPicture.this);
            pDialog.setMessage(getResources().getString(R.string.loading));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }
         
        @Override
        protected void onProgressUpdate(String... values) {
            // Only the connection-error text triggers the dialog; it closes the progress dialog
            // first.
            if(values[0].equals(getResources().getString(R.string.connection_error))) {
            	pDialog.dismiss();
                builder.setTitle(R.string.title_error);
    			builder.setMessage(values[0]);
    			builder.setPositiveButton(R.string.ok_button,null);
    			AlertDialog alert = builder.create();
    			alert.show();
            }
        }
        
        @Override
        protected Boolean doInBackground(String... params) {
        	// check if User ID is not empty
    		if(!userid.equals("")) {
    			try {
    				// building list of parameters to pass
    				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
    				nameValuePair.add(new BasicNameValuePair("userid",userid));
            		
    				// creating connection with server and getting the result 
    				String strcline = Common.connect(nameValuePair, Common.getUserPic());
    				
    				// A null reply skips publishing and returns false, so onPostExecute reports
    				// the error.
    				if(strcline != null) {
    					// getting responsecode
    	            	String responsecode = strcline.substring(0,1);
    	            	// check response code and getting result
    					if(responsecode.trim().equals("0")) {
    						// getting userid
    						int first = strcline.indexOf(",") + 1;
    						// The reply is expected as code, comma, user id, four semicolons, file
    						// name, four semicolons. For "0,42;;;;me.jpg;;;;", first is 2 and last
    						// is 4, giving uid "42". A reply with no separator gives -1 here, and
    						// substring throws into the catch.
    						int last = strcline.indexOf(";;;;");
    						String uid = strcline.substring(first,last);
    						// compare with current userid
    						if(uid.trim().equals(userid)) {
    							// Skips the four-character separator; in the example first becomes
    							// 8, the next separator is at 14, and the file name is "me.jpg".
    							first = last + 4;
    							last = strcline.indexOf(";;;;",first);
    							String fileFullPath = strcline.substring(first,last);
    							// The example gives Common.server followed by
    							// "images/myphoto/me.jpg".
    							avatar = Common.server + "images/myphoto/" + fileFullPath;
    							// data is loaded return true to onPostExecute
    							return true;    							
    						} else {
    							publishProgress(getResources().getString(R.string.connection_error)); // userid are different
    						}
    					} else {
    						publishProgress(getResources().getString(R.string.connection_error)); // error response code
    					}					
    				}						
    			} catch(Exception error) {
    				error.printStackTrace();
    				publishProgress(getResources().getString(R.string.connection_error)); // Exception
                }
    		}    		
    		// Reached when the user id is empty, the reply is null, or any check or parse fails.
    		return false;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // dismiss the dialog
            pDialog.dismiss();
            
        	// check if data was loaded
        	if(result) {
        		// Create ImageLoader instance
    			imageLoader = new ImageLoader(ModifyPicture.this);
   			
    			// Load and display avatar in picture ImageView (width = 400)
    			imageLoader.DisplayImage(avatar,picture, 400);
        	} else {
        		// Sends the failure through onProgressUpdate so the same error dialog shows,
        		// including when doInBackground returned false without publishing.
        		publishProgress(getResources().getString(R.string.connection_error));
        	}    		
        }
	}
}
