/*
 * Offers edit choices for a comment: editing the text opens Comment, and editing the picture opens
 * the image picker and then ImgUpl. The "source" extra picks between two sets of extras. When it
 * is "5", everything is forwarded in intent extras; otherwise the picture path is forwarded
 * through the "TEMP" preferences. onActivityResult looks up the picked image's file path on a
 * worker thread, then posts back to the UI thread through a Handler before calling
 * pictures_onClick.
 */
package slidingmenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import jp.fenrevex.Comment;
import jp.fenrevex.R;
import jp.fenrevex.image.ImgUpl;

public class EditMenu extends Activity {

	/**
	 * Request code sent with the picker intent and matched in onActivityResult.
	 */
	public static final int REQUEST_PICK_PICTURE = 1;
	public String fileFullPath;

	public String trainid;
	public String fuserid;
	public String userid;
	public String bbsId;
	public String bbsNo;
	public String updflg;
	public String commenttxt;
	public String source;
	public String type;

	public boolean picture;
	public boolean editComment;
	public Button editpics;
	public Button editcomm;
	public Button cancel;
	
	
	SharedPreferences pref;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.sliding_menu_edit);

		Button editpics = (Button) findViewById(R.id.editpics);
		Button editcomm = (Button) findViewById(R.id.editcomm);
		Button cancel = (Button) findViewById(R.id.cancel);

		
		Intent intent = getIntent();
		source = intent.getStringExtra("source");

		// Source "5" carries type but no fuserid or trainid, and every other source carries
		// fuserid and trainid but no type. getStringExtra returns null for any key the sender left
		// out.
		if (source.trim().equals("5")) {

			userid = intent.getStringExtra("userid");
			bbsId = intent.getStringExtra("bbsId");
			bbsNo = intent.getStringExtra("bbsNo");
			type = intent.getStringExtra("type");
			updflg = intent.getStringExtra("updflg");
			commenttxt = intent.getStringExtra("commenttxt");
		} else {
			userid = intent.getStringExtra("userid");
			fuserid = intent.getStringExtra("fuserid");
			trainid = intent.getStringExtra("trainid");
			bbsId = intent.getStringExtra("bbsId");
			updflg = intent.getStringExtra("updflg");
			bbsNo = intent.getStringExtra("bbsNo");
			commenttxt = intent.getStringExtra("commenttxt");

		}

		editpics.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_PICK_PICTURE);

			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				EditMenu.this.finish();

			}
		});

		editcomm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Editing the text always passes false as the picture flag.
				picture = false;
				if (source.trim().equals("5")){

					// The order of these values must match the positions comment_onClick reads for
					// source "5": userid, bbsId, bbsNo, type, updflg, commenttxt, source.
					comment_onClick(picture, userid, bbsId, bbsNo, type,
							updflg, commenttxt, source);
				}
				else{
					// For other sources the positions are userid, fuserid, trainid, updflg, bbsNo,
					// commenttxt, bbsId; changing the order would hand the wrong value to each
					// extra.
					comment_onClick(picture,userid,fuserid,trainid,updflg,bbsNo,commenttxt,bbsId);
				}

			}
		});

	}

	/**
	 * Unpacks the values by position, using the same source test as the caller, and hands them to
	 * Comment as extras before finishing this menu. The source "5" branch stores the flag under
	 * "pictures" and also passes source and type, while the other branch uses the key "picture".
	 */
	private void comment_onClick(Boolean picture,String...values) {
		if (this.source.trim().equals("5")) {
			String userid=values[0];
			String bbsId=values[1];
			String bbsNo=values[2];
			String type=values[3];
			String updflg=values[4];
			String commenttxt=values[5];
			String source=values[6];

			Intent comment = new Intent(getApplicationContext(), Comment.class);
			comment.putExtra("userid", userid);
			comment.putExtra("pictures", picture);
			comment.putExtra("bbsId", bbsId);
			comment.putExtra("bbsNo", bbsNo);
			comment.putExtra("type", type);
			comment.putExtra("updflg", updflg);
			comment.putExtra("commenttxt", commenttxt);
			comment.putExtra("source", source);
			
			startActivity(comment);
			EditMenu.this.finish();
		}

		else {
			String userid=values[0];
			String fUserId=values[1];
			String trainingId=values[2];
			String updflg=values[3];
			String bbsNo=values[4];
			String commenttxt=values[5];
			String bbsId=values[6];
			
			Intent comment = new Intent(getApplicationContext(), Comment.class);
			comment.putExtra("picture", picture);
			comment.putExtra("userid", userid);
			comment.putExtra("fuserid", fUserId);
			comment.putExtra("trainid", trainingId);
			comment.putExtra("bbsId", bbsId);
			comment.putExtra("updflg", updflg);
			comment.putExtra("bbsNo", bbsNo);
			comment.putExtra("commenttxt", commenttxt);
			startActivity(comment);
			EditMenu.this.finish();
		}

	}

	/**
	 * With source "5" the selected file path arrives as data[0] and goes to ImgUpl along with the
	 * other fields as extras. For other sources no argument is passed: the fields are committed to
	 * "TEMP", and ImgUpl receives only source, because the path was already saved there as
	 * "select_pict".
	 */
	private void pictures_onClick(String...data) {
		if (source.trim().equals("5")) {
			String file=data[0];
			Intent  pictureIntent = new Intent(getApplicationContext(),ImgUpl.class);
			pictureIntent.putExtra("userid", userid);
			pictureIntent.putExtra("bbsId", bbsId);
			pictureIntent.putExtra("bbsNo", bbsNo);
			pictureIntent.putExtra("updflg", updflg);
			pictureIntent.putExtra("commenttxt", commenttxt);
			pictureIntent.putExtra("source", source);
			pictureIntent.putExtra("fileFullPath", file);
			startActivity(pictureIntent);
			this.finish();
		}
		else {
			
			SharedPreferences preference = getSharedPreferences("TEMP",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preference.edit();
			editor.putString("fuserid", fuserid);
			editor.putString("trainid", trainid);
			editor.putString("bbsid", bbsId);
			editor.putString("updflg", updflg);
			editor.putString("bbsNo", bbsNo);
			editor.putString("commenttxt", commenttxt);
			editor.commit();
			
			
			Intent intent = new Intent(this, ImgUpl.class);
			intent.putExtra("source", source);
			startActivity(intent);
			EditMenu.this.finish();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PICK_PICTURE && resultCode == RESULT_OK) {
			final Intent intent = data;
			// Created here on the UI thread, so the Runnables posted from the worker thread run on
			// the UI thread, which is where the activities get started.
			final Handler handler = new Handler();
			 new Thread(new Runnable() {
					@Override
					public void run() {
                    Uri pictureUri = intent.getData();

					if (pictureUri != null) {

						Cursor c = null;
						try {
							c = getContentResolver().query(pictureUri,
									null, null, null, null);
							// A null cursor, an empty cursor or a missing DATA column throws here
							// or on the next line. The catch only prints the error, so nothing
							// opens.
							c.moveToFirst();
							// the path column is taken as the file path
							final String fileFullPath = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
							if (source.trim().equals("5")) {
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									
									
									pictures_onClick(fileFullPath);
									
									
								}
							});
							}
							else {
								SharedPreferences preference = getSharedPreferences("TEMP",
										Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = preference.edit();
								// Committed on the worker thread before the post, so the path is
								// already stored when pictures_onClick starts ImgUpl.
								editor.putString("select_pict", fileFullPath); 
								editor.commit();
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										
									
										pictures_onClick();
										
										
									}
								});
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// Closes the cursor on every path, including after an exception.
							if (c != null) {
								c.close();
							}
						}

					}
					}
				}).start();
		}

	}

}
