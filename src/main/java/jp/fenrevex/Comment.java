/*
 * Lets the user type a comment, then either posts it to the server or passes it on to the ImgUpl
 * screen together with picture data. The launching Intent selects one of four modes from the
 * picture flag and the source extra ("7", or null with a picture; "5", or null without one).
 * onCreate reads the extras for that mode and restores any draft. The send button packs the values
 * by position into send_onClick, which checks the text and then either starts ImgUpl or runs
 * PostCommentTask. The task sends name/value pairs through Common.connect off the UI thread; on
 * success it closes the screen or returns to FriendsDiariesMain.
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

import friends.FriendsDiariesMain;

import java.util.ArrayList;
import java.util.List;

import jp.fenrevex.image.ImgUpl;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Comment extends Activity{
	
	Button back;
	Button send;
	String userid;
	String fuserid;
	String trainid;
	String bbsId;
	String bbsNo;
	EditText editComment;
	SharedPreferences pref;
	String fileFullPath;
	String commenttxt;
	String updflg;
	String type;
	String source;
	/**
	 * picture and source are set once in onCreate. They decide which branch runs in onCreate, in
	 * the send listener, in send_onClick, in back_onClick and in PostCommentTask, so all of these
	 * must agree on the same source values.
	 */
	boolean picture;
	// BroadcastReceiver受信用変数
  private BroadcastReceiver receiver;
  private IntentFilter intentFilter;
	 
  @Override
  protected void onResume() {
      super.onResume();
      // Receiverの登録
      registerReceiver(
              receiver,
              intentFilter
              );
  }
  
  @Override
  protected void onPause() {
      super.onPause();
	   // アニメーションを反映
      overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
      // Receiverを解除
      unregisterReceiver(receiver);
  }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// インテントフィルターにアクションを登録
    intentFilter = new IntentFilter();
    intentFilter.addAction("com.package.ACTION_LOGOUT");
    receiver = new BroadcastReceiver() {
        // 受信したときの処理
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("onReceive", "Logout in progress");
            finish();
        }
    };
    // Receiverの登録
    registerReceiver(
            receiver,
            intentFilter
            );
		
		setContentView(R.layout.layout_comment);
		
		back = (Button)findViewById(R.id.back);
		send = (Button)findViewById(R.id.send);
		editComment = (EditText) findViewById(R.id.editComment);
		// Asks for the soft keyboard to appear whenever this window gets focus, so the user can
		// start typing at once.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			
		Intent intent = getIntent();
		picture = intent.getBooleanExtra("picture", false);
		source = intent.getStringExtra("source");
		Log.v("pictures", "source " + source);
		Log.d("pictures", "picture " + picture);
		// Picture with source "7": all post data, including the file path, comes from extras. The
		// commenttxt extra must be present, even if empty, because its length is read below.
		if (picture) {
			// Any other non-null source leaves every field unset, and the send listener then takes
			// no branch at all.
			if (source != null) {
				if (source.trim().equals("7")) {
					userid = intent.getStringExtra("userid");
					bbsId = intent.getStringExtra("bbsId");
					bbsNo = intent.getStringExtra("bbsNo");
					commenttxt = intent.getStringExtra("commenttxt");
					fileFullPath = intent.getStringExtra("fileFullPath");
					updflg = intent.getStringExtra("updflg");
					// 戻ってきた場合に復活させる
					if (commenttxt.length() > 0) {
						editComment.setText(commenttxt);
					}
				}
			}else {
				
				// Picture without a source: only the draft is restored, from the TEMP preferences
				// where send_onClick saved it before switching to ImgUpl.
				pref = getSharedPreferences("TEMP",Activity.MODE_PRIVATE);
				commenttxt = pref.getString("commenttxt", "");
				editComment.setText(commenttxt);
			}
		} else {
			if (source != null) {
				if (source.trim().equals("5")) {
					userid = intent.getStringExtra("userid");
					bbsId = intent.getStringExtra("bbsId");
					bbsNo = intent.getStringExtra("bbsNo");
					type = intent.getStringExtra("type");
					updflg = intent.getStringExtra("updflg");
					commenttxt = intent.getStringExtra("commenttxt");
					// 戻ってきた場合に復活させる
					if (commenttxt.length() > 0) {
						editComment.setText(commenttxt);
					}
				}
			}else {
				// No source and no picture: the user id and friend id are trimmed here, so both
				// extras must be present or trim() throws.
				userid = intent.getStringExtra("userid");
				userid = userid.trim();
				fuserid = intent.getStringExtra("fuserid");
				fuserid = fuserid.trim();
				trainid = intent.getStringExtra("trainid");
				bbsId = intent.getStringExtra("bbsId");
				updflg = intent.getStringExtra("updflg");
				bbsNo = intent.getStringExtra("bbsNo");
				commenttxt = intent.getStringExtra("commenttxt");
				// As in the other modes, any non-empty draft is restored.
				if (commenttxt.length() > 0) {
					editComment.setText(commenttxt);
					}
			}
		}
		
			send.setOnClickListener(new View.OnClickListener() {
	      
	      @Override
	      public void onClick(View v) {
	    	  // The text is read at click time, so any edits made after a draft was restored are
	    	  // sent.
	    	  commenttxt = editComment.getText().toString();
		  	if (picture) {
		  		if (source != null) {
						if (source.trim().equals("7")) {
			    	  send_onClick(userid, bbsId, bbsNo, commenttxt, fileFullPath, updflg);
			      }
					} else {
			    	  send_onClick(commenttxt);
			      }
		  	} else {
		  		if (source != null) {
						if (source.trim().equals("5")) {
			    	  // updflg is passed twice so that the comment lands in values[6], the index
			    	  // send_onClick reads for source "5"; values[4] and values[5] are ignored
			    	  // there.
			    	  send_onClick(userid, bbsId, bbsNo, type, updflg, updflg, commenttxt);
			      }
					} else {
			    	  // The order here is comment, friend id, training id, bbs id, user id,
			    	  // updflg, bbs number. send_onClick maps values[4] back to userid and
			    	  // values[1] to fuserid.
			    	  send_onClick(commenttxt, fuserid, trainid, bbsId, userid, updflg, bbsNo);
			      }
		  	}
	    	  
	      }
	    });
	
			back.setOnClickListener(new View.OnClickListener() {
			  
      @Override
      public void onClick(View v) {
      	// Leaving asks for confirmation first; Cancel has a null listener, so it only dismisses
      	// the dialog.
      	AlertDialog.Builder backbuilder = new AlertDialog.Builder(Comment.this);
		    backbuilder.setTitle(getResources().getString(R.string.alert));
		    backbuilder.setMessage(getResources().getString(R.string.back_text));
		    backbuilder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						back_onClick();
						
					}
				});
      	backbuilder.setNegativeButton(getResources().getString(R.string.cancel_button), null);
				AlertDialog alertb = backbuilder.create();
	      alertb.show();
	      
      }
	  });
		
	}
	
	/**
	 * The varargs are decoded per mode. Source "5" reads the comment from [6], source "7" reads it
	 * from [3], and a null source reads it from [0], with the other values in [1] to [6] when
	 * there is no picture. Each branch shows the empty-comment error dialog before doing anything
	 * else.
	 */
	private void send_onClick(String... values )
    {
		if (source != null) {
			if (source.trim().equals("5")) {
				commenttxt = values[6];
				if(commenttxt.equals("")){
			    AlertDialog.Builder builder = new AlertDialog.Builder(Comment.this);          
			    builder.setTitle(R.string.title_error);
			    builder.setMessage(getResources().getString(R.string.comment_field_empty));
			    builder.setPositiveButton(R.string.ok_button, null);
				AlertDialog alert = builder.create();
			    alert.show();
				} else {
					if (!picture) {
						userid = values[0];
						bbsId = values[1];
						bbsNo = values[2];
						type = values[3];
						new PostCommentTask().execute(userid, bbsId, bbsNo, type, commenttxt);
					}
				}
			} else if (source.trim().equals("7")) {
				commenttxt = values[3];
				// Only this mode trims before the check, so text made only of spaces counts as
				// empty here.
				if(commenttxt.trim().equals("")){
			    AlertDialog.Builder builder = new AlertDialog.Builder(Comment.this);          
			    builder.setTitle(R.string.title_error);
			    builder.setMessage(getResources().getString(R.string.comment_field_empty));
			    builder.setPositiveButton(R.string.ok_button, null);
				AlertDialog alert = builder.create();
			    alert.show();
				} else {
					userid = values[0];
					bbsId = values[1];
					bbsNo = values[2];
					fileFullPath = values[4];
					updflg = values[5];
					// Passes the ids, file path and text on to ImgUpl marked with source "5" and
					// closes this screen; no request is sent from here.
					String tsource = "5";
					Intent intent = new Intent(Comment.this, ImgUpl.class);
					intent.putExtra("userid", userid);
					intent.putExtra("bbsId", bbsId);
					intent.putExtra("bbsNo", bbsNo);
					intent.putExtra("commenttxt", commenttxt);
					intent.putExtra("fileFullPath", fileFullPath);
					intent.putExtra("source", tsource);
					intent.putExtra("updflg", updflg);
					startActivity(intent);
					finish();
					}
				}
		} else {
			commenttxt = values[0];
			if(commenttxt.equals("")){
		    AlertDialog.Builder builder = new AlertDialog.Builder(Comment.this);          
		    builder.setTitle(R.string.title_error);
		    builder.setMessage(getResources().getString(R.string.comment_field_empty));
		    builder.setPositiveButton(R.string.ok_button, null);
			AlertDialog alert = builder.create();
		    alert.show();
			} else {
				if (picture) {
					// The draft is saved with commit() before leaving, so a later launch in
					// picture mode with no source can restore it.
					SharedPreferences preference = getSharedPreferences("TEMP", Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = preference.edit();
					
					editor.putString("commenttxt", commenttxt);
					editor.commit();
					String source = "3";
					Intent intent = new Intent(getApplicationContext(), ImgUpl.class);
					intent.putExtra("source", source);
					// CLEAR_TOP closes any activities above an existing ImgUpl in the task instead
					// of stacking a new copy on top.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				} else {
					userid = values[4];
					fuserid = values[1];
					trainid = values[2];
					bbsId = values[3];
					updflg = values[5];				
					bbsNo = values[6];
					new PostCommentTask().execute(userid, fuserid, trainid, bbsId, commenttxt, updflg, bbsNo);					
			    }
			}
		}
    }
	
	
	
	private void back_onClick()
    {
		// In picture mode, leaving returns to ImgUpl with source "3", the same hand-off as a send
		// without a source, except that the current text is not saved.
		if (picture) {
			String source = "3";
			Intent intent = new Intent(getApplicationContext(), ImgUpl.class);
			intent.putExtra("source", source);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else {
	    finish();
		}
    }
	
	
	
	
	
	 /**
	  * Reads the outer source field to choose its parameter layout and request fields. Its own
	  * fields shadow the activity's fields that have the same names.
	  */
	 class PostCommentTask extends AsyncTask<String, String, Boolean>{
		 
		 String commenttxt;
		 String userid;
		 String fuserid;
		 String trainid;
		 String bbsId;
		 String strcline;
		 String bbsNo;
		 String updflg;
		 String type;
	   TextView likeContent;
	    
	   @Override
	   protected void onProgressUpdate(String... values) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(Comment.this);          
	    builder.setTitle(R.string.title_error);
	    builder.setMessage(values[0]);
	    builder.setPositiveButton(R.string.ok_button, null);
		AlertDialog alert = builder.create();
	    alert.show();
	   }
	 
	  
	   @Override
	   protected Boolean doInBackground(String... params) {
		   // params must follow the execute() order used in send_onClick: for source "5" that is
		   // user, bbs id, bbs number, type, comment; otherwise it is user, friend, training, bbs
		   // id, comment, updflg, bbs number.
		   if (source != null) {
				if (source.trim().equals("5")) {
			    	  userid = params[0];
							bbsId = params[1];
							bbsNo = params[2];
							type = params[3];
							commenttxt = params[4];
			      }
			} else {
				userid = params[0];
				fuserid = params[1];
				trainid = params[2];
				bbsId = params[3];
				commenttxt = params[4];	
				updflg = params[5];				
				bbsNo = params[6];
			}
	   		
		     boolean isSuccess = false;
		     // An empty user id skips the request entirely and returns false after queuing the
		     // no_id error.
		     if("".equals(userid)){
		    	publishProgress(getResources().getString(R.string.no_id));
			 }else{
			     try{
			      List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
			      String usedServer = "";
			  		if (source != null) {
							if (source.trim().equals("5")) {
								nameValuePair.add(new BasicNameValuePair("user_id", userid));
					      nameValuePair.add(new BasicNameValuePair("bbs_id", bbsId));
					      nameValuePair.add(new BasicNameValuePair("bbs_no", bbsNo));
					      nameValuePair.add(new BasicNameValuePair("type", type));
					      nameValuePair.add(new BasicNameValuePair("comment_tx", commenttxt));
					      nameValuePair.add(new BasicNameValuePair("join_flg", "0"));
					      usedServer = Common.editCommentBBS();
			      		}
					} else {
						nameValuePair.add(new BasicNameValuePair("userid", userid));
						nameValuePair.add(new BasicNameValuePair("frienduserid", fuserid));
						nameValuePair.add(new BasicNameValuePair("trainingid", trainid));
						nameValuePair.add(new BasicNameValuePair("bbsid", bbsId));
						nameValuePair.add(new BasicNameValuePair("bbsno", bbsNo));
						nameValuePair.add(new BasicNameValuePair("commenttx", commenttxt));
						nameValuePair.add(new BasicNameValuePair("updflg", updflg));
						usedServer = Common.trainingComment();
					}

			      // Any exception thrown by Common.connect or by the parsing below lands in the
			      // catch block, which queues connection_error and leaves the result false.
			      strcline = Common.connect(nameValuePair, usedServer);
			
					// The status comes from deleting every non-digit from the reply and parsing
					// what is left. A reply of status:0 becomes "0" and counts as success. A reply
					// with no digits becomes "", throws NumberFormatException and takes the
					// connection-error path.
					int status = Integer.valueOf(strcline.replaceAll("[^0-9]",""));
					if(status==0){
						isSuccess = true;
					}
		     }catch (Exception e){
		      e.printStackTrace();
		      Log.e("BACKGROUND_PROC" , String.valueOf(e.getMessage()));
		      publishProgress(getResources().getString(R.string.connection_error));
		     }
				}
	    
	    return isSuccess;
	   }
	     
	   // doInBackgroundメソッドが終わった時に呼び出される
	   @Override
	   protected void onPostExecute(Boolean result) {
		
	    // On success with source "5" the screen just closes. With no source, the TEMP draft keys
	    // are blanked first so an old comment is not restored later, and then FriendsDiariesMain
	    // is brought forward, with CLEAR_TOP removing the screens above it.
	    if (result) {
	    	if (source != null) {
					if (source.trim().equals("5")) {
						finish();
		      } 
					} else {
	    //投稿できてたら
		    SharedPreferences preference = getSharedPreferences("TEMP", Activity.MODE_PRIVATE);
		    SharedPreferences.Editor editor = preference.edit();
				
				editor.putString("fuserid", "");
		    editor.putString("trainid", "");
		    editor.putString("bbsid", "");
		    editor.putString("updflg", "");
				editor.putString("commenttxt", "");
				editor.commit();
		    Intent intent = new Intent(getApplicationContext(), FriendsDiariesMain.class);
		    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			  startActivity(intent);    
			  finish();
						}  
	    
	   } else{
	    //エラーメッセージを表示させる
	    publishProgress(getResources().getString(R.string.error_sending));     
	   }    
	  }
	 }
}
