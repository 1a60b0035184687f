/*
 * Lets the user write a comment on a bulletin-board entry and then either hands the text to the
 * image upload screen or posts it to the server. The boolean "picture" extra picks the path. When
 * it is set, the text is saved under "commenttxt" in the "TEMP" preferences and ImgUpl is started
 * with source "3". Otherwise PostCommentTask sends the text with the user, board and group ids
 * from the intent, fetches the board entry again and closes the screen on success. A
 * "com.package.ACTION_LOGOUT" broadcast closes the screen at any point, and leaving with the back
 * button asks for confirmation first.
 */
package jp.fenrevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import common.Common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.fenrevex.image.ImgUpl;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import utils.XMLParser;

public class CommentBBS extends Activity {

	private Button back, send;
	private EditText editComment;
	private String commenttxt;
	private String fileFullPath;
	private String bbsNo, bbsId, teamId;
	private String userid, updflg;
	private HashMap<String, String> map;
	private IntentFilter intentFilter;
	/**
	 * Logout receiver registered in onCreate and released only in onDestroy, so a logout also
	 * closes this screen while it is paused.
	 */
	private BroadcastReceiver receiver;
	private boolean picture;
	
	@Override
	protected void onPause() {
		super.onPause();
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

		intentFilter = new IntentFilter();
		intentFilter.addAction("com.package.ACTION_LOGOUT");

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("onReceive", "Logout in progress");
				finish();
			}
		};

		registerReceiver(receiver, intentFilter);

		setContentView(R.layout.layout_comment);
		back = (Button) findViewById(R.id.back);
		send = (Button) findViewById(R.id.send);
		editComment = (EditText) findViewById(R.id.editComment);
		// Keeps the soft keyboard shown so typing can start at once.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		Intent intent = getIntent();
		// Defaults to false when the extra is absent, which selects the direct posting path.
		picture = intent.getBooleanExtra("picture", false);
		userid = intent.getStringExtra("userid");
		bbsId = intent.getStringExtra("bbsid");
		teamId = intent.getStringExtra("teamid");
		map = (HashMap) intent.getSerializableExtra("info");

		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commenttxt = editComment.getText().toString();
				// The picture path passes only the comment text, so send_onClick must not read the
				// id arguments in that case.
				if(picture){
					send_onClick(commenttxt);
				}
				else{
					send_onClick(commenttxt, userid, bbsId, teamId);
				}

				
			}
		});

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks before leaving; the cancel button just closes the dialog and keeps the
				// typed text.
				AlertDialog.Builder backbuilder = new AlertDialog.Builder(
						CommentBBS.this);
				backbuilder.setTitle(getResources().getString(R.string.alert));
				backbuilder.setMessage(getResources().getString(
						R.string.back_text));
				backbuilder.setPositiveButton(
						getResources().getString(R.string.ok_button),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								back_onClick();
							}
						});
				backbuilder.setNegativeButton(
						getResources().getString(R.string.cancel_button), null);
				AlertDialog alertb = backbuilder.create();
				alertb.show();
				
			}
		});
	}

	/**
	 * Takes the comment first and, on the posting path only, the user, board and group ids in that
	 * order; the branches are ordered so that a one-element call from picture mode never reads
	 * data[1] to data[3].
	 */
	private void send_onClick(String... data) {
		commenttxt = data[0];

		// Only an exactly empty string is rejected; a comment made only of spaces passes and is
		// sent.
		if (commenttxt.equals("")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					CommentBBS.this);
			builder.setTitle(R.string.title_error);
			builder.setMessage(getResources().getString(
					R.string.comment_field_empty));
			builder.setPositiveButton(R.string.ok_button, null);
			AlertDialog alert = builder.create();
			alert.show();
		}
		else if(picture){
			SharedPreferences preference = getSharedPreferences(
					"TEMP", MODE_PRIVATE);
			SharedPreferences.Editor editor = preference.edit();
			editor.putString("commenttxt", commenttxt);
			// commit writes synchronously, so the text is stored before ImgUpl starts and this
			// activity finishes.
			editor.commit();
			
			String source = "3";
			Intent intent = new Intent(getApplicationContext(), ImgUpl.class);
			intent.putExtra("source", source);
			// If an ImgUpl is already in the task, CLEAR_TOP closes the activities above it and
			// returns to it instead of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		else {
			userid = data[1];
			bbsId = data[2];
			teamId = data[3];
			// The network work runs off the main thread, and the task finishes this activity
			// itself on success.
			new PostCommentTask().execute(commenttxt, userid, bbsId, teamId);
		}
	}

	/**
	 * In picture mode, leaving also goes back to ImgUpl with source "3", as sending does, but
	 * nothing is saved to the preferences.
	 */
	private void back_onClick() {
		if(picture){
			String source = "3";
			Intent back = new Intent(getApplicationContext(), ImgUpl.class);
			back.putExtra("source", source);
			back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(back);
			finish();
		}
		else{
			finish();
		}
	}

	class PostCommentTask extends AsyncTask<String, String, Boolean> {
		/**
		 * These fields shadow the activity's fields of the same names, so the assignments in
		 * doInBackground leave the activity's copies unchanged; teamId is not redeclared, so
		 * writing it changes the activity's field.
		 */
		String strcline, commenttxt, updflg, bbsNo, bbsId, trainid, fuserid;
		String userid;
		TextView likeContent;
		HashMap<String, String> mMap;
		XMLParser parser = new XMLParser();

		/**
		 * Runs on the main thread for each publishProgress call and shows the given text in an
		 * error dialog.
		 */
		protected void onProgressUpdate(String... string) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					CommentBBS.this);
			builder.setTitle(R.string.title_error);
			builder.setMessage(string[0]);
			builder.setPositiveButton(R.string.ok_button, null);
			AlertDialog alert = builder.create();
			alert.show();
		}

		@Override
		protected Boolean doInBackground(String... data) {
			commenttxt = data[0];
			userid = data[1];
			bbsId = data[2];
			teamId = data[3];
			boolean isSuccess = false;

			// Only an empty id is caught here; a null id goes on to the request.
			if ("".equals(userid)) {
				publishProgress(getResources().getString(R.string.no_id));
			} else {
				try {
					List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(
							1);
					nameValuePair.add(new BasicNameValuePair("user_id", userid));
					nameValuePair.add(new BasicNameValuePair("bbs_id", bbsId));
					nameValuePair
							.add(new BasicNameValuePair("group_id", teamId));
					nameValuePair.add(new BasicNameValuePair("comment_re_tx",
							commenttxt));

					strcline = Common
							.connect(nameValuePair, Common.postCommentBbs());

					// Keeps only the digits of the reply and reads them as the status. For
					// example, a reply of "ok:0" gives 0, which means success. A reply with no
					// digits makes Integer.valueOf throw, which ends in the connection error
					// dialog.
					int success = Integer.valueOf(strcline.replaceAll(
							"[^0-9]", ""));

					// A non-zero status returns false without a message here, leaving
					// onPostExecute to report the send error.
					if (success == 0) {
						List<NameValuePair> nameValuePair1 = new ArrayList<NameValuePair>(
								1);
						nameValuePair1
								.add(new BasicNameValuePair("user_id", userid));
						nameValuePair1
								.add(new BasicNameValuePair("bbs_id", bbsId));
						nameValuePair1.add(new BasicNameValuePair("group_id",
								teamId));
						// Re-reads the board entry after posting, using a fixed bbs_no of "0".
						nameValuePair1.add(new BasicNameValuePair("bbs_no", "0"));

						strcline = Common.connect(nameValuePair1,
								Common.pickOneBBS());

						// A reply of five characters or fewer is not parsed, and the post still
						// counts as successful.
						if (strcline.length() > 5) {
							mMap = parser.getOneBBS(strcline);
						}

						isSuccess = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
					publishProgress(getResources().getString(
							R.string.connection_error));
				}
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Success closes the comment screen. Any false result adds the send error dialog,
			// including the no-id and connection-error paths that have already shown one.
			if (result) {
				finish();
			} else {
				publishProgress(getResources().getString(
						R.string.error_sending));
			}
		}
	}
}
