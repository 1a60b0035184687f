/*
 * Shows one team's message board as a paged pull-to-refresh list of posts, each with its comments,
 * pictures, likes and event participation, and lets members post, edit, like, join events and
 * attach pictures. GetDataTask fetches one page of rows from XMLParser at offset pageNum, and
 * populate inflates one cell per row into lLtBBS while appending the rows to info, which the click
 * handlers index by their captured position. Like and event taps first rewrite the cell's text and
 * the matching info map on the device, then send the change in PostlikeTask or EventTask. The
 * update, finish and resume flags decide between a full reload and an append: pull-down and a
 * return after onPause restart at offset zero, while pull-up adds maxNum to the offset. A logout
 * broadcast finishes the activity.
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
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import common.Common;

import home.Home;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import jp.fenrevex.CommentBBS;
import jp.fenrevex.More;
import jp.fenrevex.R;
import jp.fenrevex.Record;
import jp.fenrevex.Training;
import jp.fenrevex.image.GallerySelect;
import jp.fenrevex.image.ImageLoader;
import jp.fenrevex.image.ImgUpl;
import jp.fenrevex.login.Login;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

import slidingmenu.EditMenu;

import utils.XMLParser;

/**
 * This class is intended for viewing the team
 *
 *
 */
public class TeamBBS extends Activity {

	/**
	 * Preferences file "pref", read for the user id and the notifications flag in onCreate and
	 * again in onResume.
	 */
	private SharedPreferences pref;
	private Button back,post_bbs;
	private LinearLayout lLtBBS;
	/**
	 * Every row loaded since the last full reload, in display order; each cell's handlers index
	 * this list by position, and postLike and event_OnClick write their changes into its maps so
	 * comment_onClick hands CommentBBS the current values.
	 */
	private ArrayList<HashMap<String, String>> info = new ArrayList<HashMap<String, String>>();
	private static LayoutInflater inflater = null;

	private ImageLoader imageLoader;
	private String userid="";
	/**
	 * Static, so one value is shared by every instance of the class; set in onCreate from the
	 * "teamid" extra and sent with every request, post and upload.
	 */
	public static String teamId="";
	/**
	 * Static copy of the trimmed user id; populate compares each post's and comment's author with
	 * it to choose between the edit button and a link to the author's profile.
	 */
	public static String KEY_USERID="";
	private String source;
	/**
	 * Overwritten by every row populate renders, so after a load it holds the "adminflg" of the
	 * last rendered post; both post_OnClick and edit_post_OnClick pass it on to BBSNewPost.
	 */
	private String adminFlg;
	/**
	 * Post id held between postPic and the picker's result, since the result Intent does not carry
	 * it; pictures_onClick reads it and resets it to empty.
	 */
	private String tempBBSid="";

	/**
	 * Request code that onActivityResult matches to recognise the picker started by postPic.
	 */
	public static final int REQUEST_PICK_PICTURE = 1;

	/**
	 * Row offset sent to the server: 0 for the first page and raised by maxNum on each load more,
	 * so with maxNum 5 the third page starts at 10.
	 */
	private int pageNum =0;
	private int maxNum =0;

	/**
	 * Set when a request returns zero rows; it stops further load-more and limits the view to
	 * pull-down until a reload clears it.
	 */
	private boolean finish =false;
	/**
	 * Marks the next populate as a full reload that empties info and removes every cell before the
	 * new rows are added; populate clears it again.
	 */
	private boolean update =false;
	private boolean notifications;
	/**
	 * Set by onPause so that the next onResume reloads the list from the first page.
	 */
	private boolean resume=false;
	/**
	 * Parsed from the "participant" extra: 0 hides the post button and the per-post action
	 * buttons, 1 shows them, and any other number leaves the layout's own visibility.
	 */
	private int participant;
	private IntentFilter intentFilter;
	private BroadcastReceiver receiver;
	private ImageView ic_noti;
	private ProgressDialog pDialog;

	private PullToRefreshScrollView pullToRefreshView;

	/**
	 * Board address taken from Common once, when the class is loaded.
	 */
	private static final String URL = Common.getBbs();

	static final String KEY_BBS_TEAM = "team";

	/**
	 * Keys of the per-post maps held in info; populate reads them for display, and postLike and
	 * event_OnClick overwrite the like and event entries.
	 */
	public static final String 
	KEY_BBS_USERNAME = "bbsusername", KEY_BBS_NUM = "bbsnum", KEY_BBS_TM = "bbstm", KEY_BBS_COMMENT = "bbscomment", KEY_BBS_PICS = "bbspics", KEY_BBS_USERID = "bbsuserid", KEY_BBS_DT = "bbsdt"
	, KEY_BBS_ID = "bbsid", KEY_BBS_AVATAR_URL = "bbsuseravatar", KEY_BBS_LIKEFLG = "bbslikeflg", KEY_BBS_STRINGLIKE = "bbsstringlike"
	, KEY_BBS_STRINGEVENT = "bbsstringevent", KEY_BBS_EVENTFLG = "bbseventflg", KEY_BBS_STRINGCOMM = "bbsstringcomments"
	, KEY_BBS_TEAMNAME = "teamname", KEY_BBS_EVENTPARTFLG = "bbseventpartflg", KEY_BBS_EVENTFRIENDPART = "bbseventfriendpart"
	, KEY_BBS_NUMPICS = "bbsnumpics", KEY_BBS_NUMVIDS = "bbsnumvids", KEY_BBS_NUMCOMM = "bbsnumcomments"
	, KEY_BBS_FNAMELIKE = "bbsfliked";

	static final String KEY_BBS_VIDS = "bbsvids";

	/** Home button */
	private TextView home;
	private TextView diaries;
	private TextView record;
	private TextView friends_2;
	private TextView more;
	
	@Override
	protected void onResume() {
		super.onResume();

		// onCreate has already registered the receiver, so it is removed before registering again,
		// leaving one registration after each resume.
		if (receiver != null) unregisterReceiver(receiver);
		registerReceiver(receiver, intentFilter);
		// Read again on every resume so the notification icon follows a setting changed while
		// another screen was in front.
		notifications = pref.getBoolean("notifications", false);
		if (notifications) {
			ic_noti.setVisibility(View.VISIBLE);
		} else {
			ic_noti.setVisibility(View.INVISIBLE);
		}
		// Only after a pause: paging restarts at the first page as a full reload, the end-of-list
		// state is cleared and pull-up is enabled again before the reload.
		if(resume){
			pageNum =0;
			update =true;
			finish =false;
			resume = false;
			pullToRefreshView.setMode(PullToRefreshBase.Mode.BOTH);
			new GetDataTask().execute();
		}


	}

	@Override
	protected void onPause(){
		super.onPause();

		// Tells the next onResume to reload the board.
		resume =true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration made in onCreate or the latest onResume.
		if (receiver != null) unregisterReceiver(receiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		intentFilter = new IntentFilter();
		// Only this logout action is received; onReceive finishes the screen as soon as it
		// arrives.
		intentFilter.addAction("com.package.ACTION_LOGOUT");

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("onReceive","Logout in progress");
				finish();
			}
		};

		registerReceiver(receiver, intentFilter);

		setContentView(R.layout.layout_team_bbs);

		pref = getSharedPreferences("pref",MODE_PRIVATE);

        userid = pref.getString("userid", "");
        userid=userid.trim();
        KEY_USERID=userid;
        notifications = pref.getBoolean("notifications", false);

        Intent intent_bbs = getIntent();
        teamId = intent_bbs.getStringExtra("teamid");
        // The extra must be present and hold a number after trimming: a missing extra or a
        // non-number throws here and stops onCreate.
        participant = Integer.valueOf(intent_bbs.getStringExtra("participant").trim());

        home = (TextView) findViewById(R.id.home);
        diaries = (TextView) findViewById(R.id.diaries);
        record = (TextView) findViewById(R.id.record);
        friends_2 = (TextView) findViewById(R.id.friends);
        more = (TextView) findViewById(R.id.more);
        back = (Button) findViewById(R.id.back);
        ic_noti = (ImageView) findViewById(R.id.ic_noti);
        post_bbs = (Button) findViewById(R.id.post_bbs);

        if(notifications){
			ic_noti.setVisibility(View.VISIBLE);
		}
		else{
			ic_noti.setVisibility(View.INVISIBLE);
		}

     // Paging defaults: first page, five posts per page
        pageNum =0;
        maxNum =5;

		pullToRefreshView = (PullToRefreshScrollView) findViewById(R.id.sV);

		//Pull to refresh initialization
		pullToRefreshView.setMode(Mode.BOTH);
		// PULL_FROM_START is the reload gesture and PULL_FROM_END the load-more gesture, so each
		// mode gets its own pull, release and refreshing labels.
		pullToRefreshView.setPullLabel(getResources().getString(R.string.pull_refresh), Mode.PULL_FROM_START);
		pullToRefreshView.setReleaseLabel(getResources().getString(R.string.release_refresh), Mode.PULL_FROM_START);
		pullToRefreshView.setRefreshingLabel(getResources().getString(R.string.refreshing), Mode.PULL_FROM_START);

		pullToRefreshView.setPullLabel(getResources().getString(R.string.pull_load), Mode.PULL_FROM_END);
		pullToRefreshView.setReleaseLabel(getResources().getString(R.string.release_load), Mode.PULL_FROM_END);
		pullToRefreshView.setRefreshingLabel(getResources().getString(R.string.loading), Mode.PULL_FROM_END);

		pullToRefreshView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// The mode of the gesture tells the two apart: a pull from the end loads the next
				// page, unless the list already ended, in which case the spinner is stopped and
				// pull-up is turned off.
				if(String.valueOf(pullToRefreshView.getCurrentMode())=="PULL_FROM_END"){
					if(finish){
						pullToRefreshView.onRefreshComplete();
						pullToRefreshView.setMode(Mode.PULL_FROM_START);
					}else{
						load_more();
					}

				}else{

				Calendar c = Calendar.getInstance();
				// Calendar.MONTH counts from 0, hence the +1, so March is written as 3; fields are
				// not zero-padded.
				String date = String.valueOf(c.get(Calendar.YEAR))+"/"+(c.get(Calendar.MONTH)+1)+"/"+c.get(Calendar.DATE);
				String time = c.get(Calendar.HOUR_OF_DAY)+":"+c.get(Calendar.MINUTE)+":"+c.get(Calendar.SECOND);
				pullToRefreshView.setLastUpdatedLabel(getResources().getString(R.string.refresh)+date+" "+time);

				// A pull-down restarts at offset 0 as a full reload and re-enables pull-up, which
				// an earlier empty page may have turned off.
				pageNum=0;
				update =true;
				finish =false;
				pullToRefreshView.setMode(PullToRefreshBase.Mode.BOTH);
				new GetDataTask().execute();
			}}
		});

        // Members (participant 1) may post; non-members (0) only read.
        if(participant == 0){

        	post_bbs.setVisibility(View.INVISIBLE);
        	
        }else if(participant==1){

        	post_bbs.setVisibility(View.VISIBLE);
        }

        post_bbs.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
            	post_OnClick();
            }}
          );

        back.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
            	back_onClick();
            }}
          );
        
        home.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
            	home_onClick();
            }}
          );
        
        diaries.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
            	diaries_onClick();
            }}
          );
        
        record.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
            	record_onClick();
            }}
          );
        
        friends_2.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
            	friends_onClick();
            }}
          );
        
        more.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
            	more_onClick();
            }}
          );
		// First load: update is still false, but info and lLtBBS start empty, so populate simply
		// appends the first page.
		new GetDataTask().execute();		
	}

	/**
	 * Go back button
	 */
	private void back_onClick() {

		finish();
	}
	
	/**
	 * Navigate up button, Home menu
	 */
	private void home_onClick() {

		// Go to my home page:
		Intent home = new Intent (this, Home.class);
		// REORDER_TO_FRONT brings an existing Home instance forward instead of starting another;
		// this screen then finishes.
		home.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(home);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		finish();
	}

	/**
	 * Navigate up button, My Diary menu
	 */
	private void diaries_onClick(){

		Intent personalDiaries = new Intent(this, Training.class);
		startActivity(personalDiaries);
		finish();
	}

	/**
	 * Navigate up button, My Records menu
	 */
	private void record_onClick() {

		Intent personalRecords = new Intent(this, Record.class);
		startActivity(personalRecords);
		finish();
	}
	
	/**
	 * Navigate up button, My Friends menu
	 */
	private void friends_onClick() {

		Intent friendsDiaries = new Intent(this, FriendsDiariesMain.class);
		// Same reorder-to-front as Home, so an existing friends screen is reused rather than
		// stacked again.
		friendsDiaries.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(friendsDiaries);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		finish();
	}

	/**
	 * Navigate up button, More menu
	 */
	private void more_onClick() {

		Intent more = new Intent(this, More.class);
		startActivity(more);
		finish();
	}

	/**
	 * Load more results on pull up to refresh
	 *
	 */
	private void load_more(){

		// Advances the offset by one page before fetching, e.g. 0 to 5; update stays false, so the
		// new rows are appended below the old ones.
		pageNum=pageNum+maxNum;
		new GetDataTask().execute();
	}

	/**
	 * Retry the connection when an error has occurred
	 *
	 */
	private void retry(){

		// Runs again with pageNum and the flags unchanged, so the failed page is requested once
		// more from the same offset.
		new GetDataTask().execute();
	}

	/**
	 * Send to the login activity when no user id exists
	 *
	 */
	private void ok_onClick() {

		Intent login = new Intent(this, Login.class);
		// CLEAR_TOP removes any activities above an existing Login instance in the task before it
		// is shown.
		login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(login);
		finish();
	}

	/********
	 * Async Task to get team bbs from URL
	 *
	 * */
	class GetDataTask extends AsyncTask<Void, String, Boolean> {

		/**
		 * One builder per task, used by onProgressUpdate for its error alerts.
		 */
		AlertDialog.Builder builder = new AlertDialog.Builder(TeamBBS.this);
		XMLParser parser = new XMLParser();
		/**
		 * Offset at the moment the task was created; it only decides whether the progress dialog
		 * appears, so load-more relies on the pull view's own spinner.
		 */
		int page = pageNum;
		String strcline, url;
		// The page of posts this task loaded.
		ArrayList<HashMap<String, String>> rows;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is stored in the activity field, so each new task replaces the reference
			// held by the previous one.
			pDialog = new ProgressDialog(TeamBBS.this);
			pDialog.setMessage(getResources().getString(R.string.wait));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			if (page==0) pDialog.show();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);

			// no_id offers only the way to login. data_error and connection_error offer a retry
			// from the same offset.
			if(values[0].equals(getResources().getString(R.string.no_id)))
				{
				pDialog.dismiss();
				builder.setTitle(R.string.title_error);
				builder.setMessage(values[0]);
				builder.setPositiveButton(R.string.ok_button,
					new DialogInterface.OnClickListener()
					{
						public void onClick(
								DialogInterface dialog, int which)
						{
							ok_onClick();
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
				}
			else if(values[0].equals(getResources().getString(R.string.data_error))
					|| values[0].equals(getResources().getString(R.string.connection_error)))
			{
				pDialog.dismiss();
			builder.setTitle(R.string.title_error);
			builder.setMessage(values[0]);
			builder.setPositiveButton(R.string.ok_button,
				new DialogInterface.OnClickListener()
				{
					public void onClick(
							DialogInterface dialog, int which)
					{
						retry();
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
				}
			else if(values[0].equals(getResources().getString(R.string.wait))){

				pDialog.setMessage(values[0]);
				pDialog.show();

			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean isSuccess = false;
			// Without a stored user id no request is made: the no_id alert leads to Login, and the
			// task returns false.
			if(userid.equals("")){publishProgress(getResources().getString(R.string.no_id));}
						else{
							try
							{
								// Fetches up to maxNum posts starting at pageNum for this team and
								// user.
								rows =parser.getTeamBbs2(pageNum, maxNum, URL, userid, teamId);
								

								// A null result leaves isSuccess false, which onPostExecute turns
								// into the connection_error alert with retry; an empty list means
								// the previous page was the last.
								if (rows!=null){

									if(rows.size() == 0){
										finish = true;
										isSuccess = true;
									}else{

									isSuccess = true;
									}

									}
										}

							catch (Exception e)
							{
								// Any exception, including one from parsing, publishes data_error,
								// whose OK button retries the same offset.
								e.printStackTrace();
								Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
								publishProgress(getResources().getString(R.string.data_error));
							}
						}
						return isSuccess;
						}

		@Override
		protected void onPostExecute(Boolean result) {

			// dismiss the dialog after getting the posts

			pDialog.dismiss();

			// finish is checked before populate, so an empty page keeps the posts already on
			// screen and only announces the end and turns off pull-up.
			if (result){
				if (finish){
					Toast.makeText(TeamBBS.this, getResources().getString(R.string.finish_messages), Toast.LENGTH_LONG).show();
					pullToRefreshView.onRefreshComplete();
					pullToRefreshView.setMode(Mode.PULL_FROM_START);
				}else{
					// populate returns "0" when it rendered at least one row; only then is the
					// pull spinner stopped here.
					String res=populate(rows);
					if(res.trim().equals("0")){
				        pullToRefreshView.onRefreshComplete();
				        pDialog.dismiss();
			            }

				}


		        }else{

					pullToRefreshView.onRefreshComplete();
					// A missing login has already had its alert, which leads to the login screen.
					if(!userid.equals(""))
					publishProgress(getResources().getString(R.string.connection_error));

				}


			}
}

	/**
	 * Display the bbs information into the main window
	 *
	 */
	private String populate(ArrayList<HashMap<String, String>> info) {

		String result = "1";
		ArrayList<HashMap<String, String>> mInfo = new ArrayList<HashMap<String, String>>();
		// The loaded pages are kept together in this.info, so a post's position indexes every
		// page shown and the click handlers find its own data after a load more.
		if(update) this.info = new ArrayList<HashMap<String, String>>();
		// Index of the first new row in the combined list: 0 after a reload, 5 when a second page
		// of five arrives; it advances by one per rendered cell.
		int position =this.info.size();
		this.info.addAll(info);
		mInfo = this.info;

	    // Counts only the rows that just arrived, so the loop renders just the new page.
	    int size = info.size();

	    lLtBBS=(LinearLayout)findViewById(R.id.lLtBBS);

	    if(update){
			lLtBBS.removeAllViews();
			update=false;
		}

	    // A new ImageLoader on every call; the avatars and thumbnails of the new cells load
	    // through it.
	    inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    imageLoader=new ImageLoader(this);

		for(int i=0;i<size;i++){

			// inflate with a root attaches the cell to lLtBBS and returns lLtBBS itself, so the
			// lookups below search every cell; setting each found view's id to 0 means the next
			// cell's lookups can only match views of that newer cell.
			final View vi = inflater.inflate(R.layout.cell_bbs, lLtBBS);

			ImageView bbs_avatar = (ImageView) vi.findViewById(R.id.bbs_avatar);
			bbs_avatar.setId(0);

     		final TextView bbs_edit_btn = (TextView) vi.findViewById(R.id.bbs_edit_post_btn);
     		bbs_edit_btn.setId(0);

     		final TextView bbs_userName_txt = (TextView) vi.findViewById(R.id.bbs_userName_txt);
			bbs_userName_txt.setId(0);

			TextView bbs_teamName_txt = (TextView) vi.findViewById(R.id.bbs_teamName_txt);
			bbs_teamName_txt.setId(0);

			TextView bbs_date_txt = (TextView) vi.findViewById(R.id.bbs_date_txt);
			bbs_date_txt.setId(0);

			final TextView bbs_comment_txt = (TextView) vi.findViewById(R.id.bbs_comment_txt);
			bbs_comment_txt.setId(0);

			final TableRow bbs_row_like = (TableRow) vi.findViewById(R.id.bbs_row_like);
			bbs_row_like.setId(0);

			final TableRow bbs_row_event = (TableRow) vi.findViewById(R.id.bbs_row_event);
			bbs_row_event.setId(0);

			final TextView bbs_like = (TextView) vi.findViewById(R.id.bbs_like_content);
			bbs_like.setId(0);

			final TextView bbs_event = (TextView) vi.findViewById(R.id.bbs_event_content);
			bbs_event.setId(0);

			final LinearLayout bbs_gallery = (LinearLayout) vi.findViewById(R.id.bbs_gallery_pics);
			bbs_gallery.setId(0);

			final LinearLayout bbs_table3 = (LinearLayout) vi.findViewById(R.id.bbs_table3);
			bbs_table3.setId(0);

			final TextView event_btn = (TextView) vi.findViewById(R.id.bbs_event_btn);
			event_btn.setId(0);

			final TextView like_btn = (TextView) vi.findViewById(R.id.bbs_like);
			like_btn.setId(0);

			final TextView comment_btn = (TextView) vi.findViewById(R.id.bbs_comment);
			comment_btn.setId(0);

			final TextView pic_btn = (TextView) vi.findViewById(R.id.bbs_updpict);
			pic_btn.setId(0);

			final TableRow bbs_btn_row = (TableRow) vi.findViewById(R.id.bbs_btn_row);
			bbs_btn_row.setId(0);

			 // The per-post like, comment, event and picture buttons follow the same participant
			 // rule as the post button.
			 if(participant == 0){

		        	bbs_btn_row.setVisibility(View.GONE);
		        	
		        }else if(participant==1){

		        	bbs_btn_row.setVisibility(View.VISIBLE);
		        }

			// mInfo is this.info, so position picks the row appended for this iteration.
			HashMap<String, String> mTeamMap = mInfo.get(position);
			adminFlg =  mTeamMap.get("adminflg");
			
			//Setting all values in the cell
			 bbs_comment_txt.setText(mTeamMap.get(KEY_BBS_COMMENT));


		     final String mPics = mTeamMap.get(KEY_BBS_PICS);
			 // KEY_BBS_NUMPICS must hold a number; an empty or non-numeric value throws out of
			 // populate.
			 final int numPics = Integer.valueOf(mTeamMap.get(KEY_BBS_NUMPICS).trim());
			 final String mBBSUserId = mTeamMap.get(KEY_BBS_USERID).trim();
			 final String mUserId = KEY_USERID.trim();
			 final String mTeamId = teamId.trim();
			 final String bbsId = mTeamMap.get(KEY_BBS_ID).trim();

			 // Only the author's own posts get the edit button; on other posts the avatar opens
			 // the author's profile instead.
			 if (mBBSUserId.equals(mUserId)){

				 // The text is captured as displayed now and handed to the editor unchanged.
				 final String mCommentTxt = bbs_comment_txt.getText().toString();
				 final String	mEventFlg = mTeamMap.get(KEY_BBS_EVENTFLG).trim();
				 final String 	picsEdit = mPics;

				 bbs_edit_btn.setVisibility(View.VISIBLE);
				 bbs_edit_btn.setOnClickListener(new OnClickListener(){
					     public void onClick(View v) {

					    	 	String editUserid = mUserId;
					             String editTeamId = teamId;
					             String editComment =mCommentTxt;
					             String editEventflg = mEventFlg;
					             String editPics = picsEdit;
					             String editBbsId = bbsId;
					             String editNumPics= String.valueOf(numPics);
					    	 	edit_post_OnClick(editUserid,editTeamId,editComment,editEventflg,editPics,editNumPics,editBbsId);
					      		}
					      	});
			 }else{
				 bbs_edit_btn.setVisibility(View.INVISIBLE);
				 bbs_avatar.setOnClickListener(new OnClickListener(){
				     public void onClick(View v) {
				    	Intent trainingDiaries = new Intent(TeamBBS.this, IndividualFriendView.class);
						trainingDiaries.putExtra("trainingId", mBBSUserId);
						startActivity(trainingDiaries);
				     }
				 });
			 }
			 imageLoader.DisplayImage(mTeamMap.get(KEY_BBS_AVATAR_URL), bbs_avatar,50);

			int numComments=0;
			// An empty count is taken as zero comments, which clears the comment area below.
			if (mTeamMap.get(KEY_BBS_NUMCOMM).trim().length()>0){
			numComments=Integer.valueOf(mTeamMap.get(KEY_BBS_NUMCOMM).trim());
			}

			// Final copy of the current position for the handlers, because position keeps
			// advancing through the loop.
			final int mPosition =position;
			if (numComments>0){
				bbs_table3.removeAllViews();
				if(bbs_table3.getChildCount()==0){
				try {
						// Each comment is a JSON array read by index: 0 comment number, 1 user id,
						// 2 name, 3 avatar path, 4 text, 5 date, 6 own like flag, 7 like text, 8
						// picture count, 9 picture list.
						JSONArray comments = new JSONArray(mTeamMap.get(KEY_BBS_STRINGCOMM));
						// The loop follows the count field; a count larger than the array makes
						// getJSONArray throw, and the catch below ends this post's comment list at
						// that point.
						for(int j=0;j<numComments;j++){
							JSONArray indComment = comments.getJSONArray(j);
							String comment_bbsNum=indComment.getString(0);
							String comment_userid=indComment.getString(1);
							String comment_username=indComment.getString(2);
							String comment_avatar=indComment.getString(3);
							// The avatar path loses its first three characters and is appended to
							// Common.server to form the address.
							comment_avatar=Common.server+comment_avatar.substring(3);
							String comment=indComment.getString(4);
							String comment_date=indComment.getString(5);
							String comment_ownlikeflg=indComment.getString(6);
							String comment_like=indComment.getString(7);
							final int comment_numPics=Integer.valueOf(indComment.getString(8).trim());

							// Same attach-to-root inflate as the post cell: com is bbs_table3, so
							// each view found is given id 0 before the next comment is added.
							View com =inflater.inflate(R.layout.cell_bbs_comments, bbs_table3);
							LinearLayout commGallery=(LinearLayout)com.findViewById(R.id.bbs_comm_gallery);
							commGallery.setId(0);

							if (comment_numPics > 0){
								boolean picComment = true;
								imageGallery(commGallery,indComment.getString(9),picComment);
							}

							final ImageView comment_view = (ImageView)com.findViewById(R.id.bbs_commentAvatar);
							comment_view.setId(0);

							imageLoader.DisplayImage(comment_avatar, comment_view,50);

							TextView comName = (TextView)com.findViewById(R.id.bbs_commentCellName);
							comName.setId(0);
							comName.setText(comment_username);

							TextView comment_txt = (TextView)com.findViewById(R.id.bbs_comment2);
							comment_txt.setId(0);
							comment_txt.setText(comment);

							TextView commentDate = (TextView)com.findViewById(R.id.bbs_cellDCom);
							commentDate.setId(0);
							commentDate.setText(comment_date);

							final TextView commentLike = (TextView)com.findViewById(R.id.stringlikecom);
							commentLike.setId(0);
							// Like text of one character or less is treated as no likes and left
							// blank.
							if (comment_like.trim().length()>1){
								commentLike.setText(comment_like);
							}

							final TextView edit_comment_btn = (TextView)com.findViewById(R.id.bbs_com_edit);
							edit_comment_btn.setId(0);

							// The author of a comment gets its edit button; for anyone else the
							// avatar opens that author's profile.
							if (comment_userid.equals(mUserId)){
								edit_comment_btn.setVisibility(View.VISIBLE);
							}else{

								edit_comment_btn.setVisibility(View.GONE);
								comment_view.setOnClickListener(new OnClickListener(){
								     public void onClick(View v) {
											Intent trainingDiaries = new Intent(TeamBBS.this, IndividualFriendView.class);
											trainingDiaries.putExtra("trainingId", comment_userid);
											startActivity(trainingDiaries);
								    	}
								});
							}

							 final TextView bbs_comlike_btn = (TextView)com.findViewById(R.id.bbs_com_likecom);
							 bbs_comlike_btn.setId(0);

							 if(participant == 0){

							        	bbs_comlike_btn.setVisibility(View.INVISIBLE);
							        	
							        }else if(participant==1){

							        	bbs_comlike_btn.setVisibility(View.VISIBLE);
							        }
							// The label records whether this user has liked the comment; postLike
							// later decides the direction by reading the label back.
							if (comment_ownlikeflg.trim().equals("0")){

								bbs_comlike_btn.setText(R.string.likeb);

							}else if(comment_ownlikeflg.trim().equals("1")){

								bbs_comlike_btn.setText(R.string.cancel_like);
							}

						// Keeps only the digits of the like text as the count: text holding 3
						// gives "3", text without digits gives "" (count 0), and digits from
						// separate places are joined into one number.
						final String mNumbLike = comment_like.replaceAll("[^0-9]", "").trim();
						bbs_comlike_btn.setOnClickListener(new OnClickListener(){
							public void onClick(View v) {
								// Comment likes pass true and the comment number; the row argument
								// is the post's like row, which postLike leaves alone for
								// comments.
								postLike(mPosition, bbs_comlike_btn, commentLike, bbs_row_like, true, bbsId,mNumbLike, comment_bbsNum);
							}}
						  );

						edit_comment_btn.setOnClickListener(new OnClickListener(){
						    public void onClick(View v){
							    	//EditMenu
						    	Intent edit = new Intent(TeamBBS.this, EditMenu.class);
						    	// EditMenu receives the post id, the comment number and its
						    	// current text along with these source and update values.
						    	edit.putExtra("source", "5");
						    	edit.putExtra("userid", userid);
						    	edit.putExtra("bbsId",bbsId);
						    	edit.putExtra("type", "");
						    	edit.putExtra("bbsNo", comment_bbsNum);
						    	edit.putExtra("commenttxt", comment);
						    	edit.putExtra("updflg", "1");
						    	startActivity(edit);
							    	}
						}
						 );

				}}catch(Exception E){}
				}
			}else{
				bbs_table3.removeAllViews();
			}

			bbs_teamName_txt.setText("☆"+mTeamMap.get(KEY_BBS_TEAMNAME));
			bbs_userName_txt.setText(mTeamMap.get(KEY_BBS_USERNAME));
			bbs_date_txt.setText(mTeamMap.get(KEY_BBS_DT));

			// Like text shorter than two characters hides the row and shows the like label; longer
			// than two shows it with the label chosen by KEY_BBS_LIKEFLG; exactly two characters
			// changes neither, leaving the layout defaults.
			if (mTeamMap.get(KEY_BBS_STRINGLIKE).trim().length()<2){

				bbs_row_like.setVisibility(View.GONE);
				bbs_like.setText("");
				like_btn.setText(R.string.likeb);

			}else if(mTeamMap.get(KEY_BBS_STRINGLIKE).trim().length()>2){

				bbs_row_like.setVisibility(View.VISIBLE);
				bbs_like.setText(mTeamMap.get(KEY_BBS_STRINGLIKE));
				if (mTeamMap.get(KEY_BBS_LIKEFLG).trim().equals("0")){

					like_btn.setText(R.string.likeb);

				}else if(mTeamMap.get(KEY_BBS_LIKEFLG).trim().equals("1")){

					like_btn.setText(R.string.cancel_like);
				}
			}

			comment_btn.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					// The position travels as a string; comment_onClick parses it back to index
					// info.
					comment_onClick(bbsId,mUserId,mTeamId,String.valueOf(mPosition));
					}});

			// Count of likers taken from the like text when the cell was built; every later tap on
			// this cell reuses this captured value.
			final String numbLike = mTeamMap.get(KEY_BBS_STRINGLIKE).replaceAll("[^0-9]", "").trim();
			final Handler handler = new Handler();
			like_btn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {

				// The like is handled through a Handler on the main thread, after the click
				// dispatch has returned.
				handler.post(
					      new Runnable () {
							@Override
							public void run() {

							postLike(mPosition,like_btn,bbs_like,bbs_row_like,false,bbsId, numbLike,"0");
								}
							}
						);
				}}
			);

			final Handler handlerPic = new Handler();
			pic_btn.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {

					handlerPic.post(
						      new Runnable () {
								@Override
								public void run() {

								postPic(bbsId);
									}
								}
							);
					}}
				);

			// Event flag "0" means the post has no event; "1" means it has one, and the
			// participation flag then picks between the cancel and participate labels.
			String eventFlg= mTeamMap.get(KEY_BBS_EVENTFLG).trim();
			String partiFlg= mTeamMap.get(KEY_BBS_EVENTPARTFLG).trim();

			if (eventFlg.equals("0")){

				bbs_row_event.setVisibility(View.GONE);
				bbs_event.setText("");
				event_btn.setVisibility(View.INVISIBLE);

			}else if(eventFlg.equals("1")){

				if (partiFlg.equals("1")){

					event_btn.setVisibility(View.VISIBLE);
					event_btn.setText(R.string.cancel_event);
					bbs_row_event.setVisibility(View.VISIBLE);
					bbs_event.setText(mTeamMap.get(KEY_BBS_STRINGEVENT));

				}else if(partiFlg.equals("0")){

					event_btn.setVisibility(View.VISIBLE);
					event_btn.setText(R.string.participate_event);
					bbs_row_event.setVisibility(View.GONE);
					bbs_event.setText("");
				}
			}

			// Participant count captured from the event text the same way as the like count, for
			// event_OnClick.
			final String numParti = mTeamMap.get(KEY_BBS_STRINGEVENT).replaceAll("[^0-9]", "").trim();
			 event_btn.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						event_OnClick(mPosition, event_btn, bbs_event, bbs_row_event,bbsId,partiFlg,numParti);
						}}
					  );

			 // Posts without pictures collapse the gallery; otherwise it is emptied and rebuilt so
			 // no thumbnails remain from a reused layout.
			 if (numPics==0){

				bbs_gallery.removeAllViews();
				bbs_gallery.setVisibility(View.GONE);

			}else{

				bbs_gallery.removeAllViews();
				bbs_gallery.setVisibility(View.VISIBLE);
				boolean picComment =false;
				imageGallery(bbs_gallery,mPics,picComment);
			}

			// result becomes "0" once any row is rendered; with zero new rows populate returns
			// "1".
			position++;
			result = "0";

			}

		return result;

	}

	/**
	 * Navigate to the post editor when user click button with name bbs_edit_post_btn
	 *
	 */
	private void edit_post_OnClick(String ... editBBS) {

		// Marks the request as an edit of an existing post for BBSNewPost.
		source="editPost";

		// Argument order: user id, team id, comment, event flag, pictures, picture count, post id,
		// as built by the edit button in populate.
		String editUserid = editBBS[0];
        String editTeamId = editBBS[1];
        String editComment =editBBS[2];
        String editEventflg = editBBS[3];
        String editPics = editBBS[4];
        String editNumPics= editBBS[5];
        String editBbsId = editBBS[6];

    	Intent edit = new Intent(this, BBSNewPost.class);
    	edit.putExtra("userid", editUserid);
        edit.putExtra("teamId", editTeamId);
        edit.putExtra("comment", editComment);
        edit.putExtra("eventflg", editEventflg);
        edit.putExtra("pics", editPics);
        edit.putExtra("source", source);
        // adminFlg holds whatever the last rendered row carried, not necessarily this post's
        // value.
        edit.putExtra("adminflg", adminFlg);
        edit.putExtra("numpics", editNumPics);
        edit.putExtra("bbsid", editBbsId);
    	startActivity(edit);

	}

	/**
	 * Pick a picture from the gallery for the given post
	 *
	 */
	private void postPic(String bbsId) {
		tempBBSid = bbsId;
		Intent i = new Intent(Intent.ACTION_PICK);
 		i.setType("image/*");
 		// ACTION_PICK with an image type lets the user choose an image; the answer arrives in
 		// onActivityResult under REQUEST_PICK_PICTURE.
 		startActivityForResult(i, REQUEST_PICK_PICTURE);
	}


	@Override
 	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 		super.onActivityResult(requestCode, resultCode, data);
 		// REQUEST_PICK_PICTURE is the request code of the image picker started in postPic.
 		if (requestCode == REQUEST_PICK_PICTURE) {
 			if (resultCode == RESULT_OK) {
 				final Intent intent = data;

 		       // Created on the main thread, so the Runnable posted from the worker thread runs
 		       // pictures_onClick back on the main thread.
 		       Handler handler = new Handler();

 		       // The content query runs off the main thread.
 		       new Thread(new Runnable() {
 		      		public void run() {
 		      			Uri photoUri = intent.getData();
 		   	      		      if (photoUri != null) {
 		   	 	      		            Cursor cursor = null;
 		   	 	      		            try {
 		   	 	          		                 cursor = getContentResolver().query(photoUri, null, null, null, null);
 		   	 	          		
 		   	 	          		                 // Only the first row is read; a failed query or a
 		   	 	          		                 // missing column is caught below and the pick is
 		   	 	          		                 // dropped without a message.
 		   	 	          		                 cursor.moveToFirst();
 		   	 	          		
 		   	 	          		                 // The DATA column of the first row, read by name, is the
 		   	 	          		                 // full file path of the picked image.
 		   	 	          		                 final String fileFullPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
 		   	 	          		
 		   	 	          	                 handler.post(new Runnable(){
 		   	 	          	                 	public void run(){
 		   	 	          	                	 pictures_onClick(fileFullPath);
 		   	 	          	                 	}
 		   	 	          	                 });
 	 	          		
 		   	 	          		            }catch(Exception e) {
 		   	 	          		                  e.printStackTrace();
 		   	 	          		           } finally {
 		   	 	          		                  // The cursor is closed whether or not the path was
 		   	 	          		                  // read.
 		   	 	          		                  if (cursor != null) {
 		   	 	          		                        cursor.close();
 		   	 	          		                  }
 		   	 	          		           }
 		   	 	          		      }
 		      					}
 		      			}).start();
 			}
 		}
 	}

	/**
	 * Navigate to BBS post activity when user click button with name post_bbs
	 *
	 */
	private void post_OnClick() {
		// Marks the request as a new post for BBSNewPost.
		source="newPost";
    	Intent postIntent = new Intent(this, BBSNewPost.class);
    	postIntent.putExtra("teamId", teamId);
    	postIntent.putExtra("userid", userid);
    	postIntent.putExtra("source", source);
    	postIntent.putExtra("adminflg", adminFlg);
    	// A new post starts with no pictures and no event.
    	postIntent.putExtra("numpics", "0");
    	postIntent.putExtra("eventflg", "0");
    	startActivity(postIntent);
	}
	
	/**
	 * An picture allows pulling, populate the intent, and port the data in the next activity
	 *
	 */
	private void pictures_onClick(String mFile){

		String file = mFile;
		String source="4";
		String mBbsid = tempBBSid;
		// Consumed once: the id is cleared as soon as it is handed to the upload screen.
		tempBBSid="";
		String mTeamid = teamId;
		String muserId = userid;
		String updflgt = "0";
		Intent pict = new Intent(this, ImgUpl.class);
		pict.putExtra("source", source);
		pict.putExtra("fileFullPath", file);
		pict.putExtra("bbsid", mBbsid);
		pict.putExtra("teamid", mTeamid);
		pict.putExtra("userid", muserId);
		pict.putExtra("updflg", updflgt);
		startActivity(pict);
	}
	
	/**
	 * Navigate to activity comment when the user has chosen to see either a selected comment
	 *
	 */
	private void comment_onClick(String... comment){

		String bbsId = comment[0];
		String userid = comment[1];
		String teamId = comment[2];
		// The position comes from the cell and indexes info, which holds every page loaded since
		// the last reload.
		int position = Integer.valueOf(comment[3]);

		HashMap<String, String> map = info.get(position);

		boolean picture =false;
		Intent CommentBbs = new Intent(this, CommentBBS.class);
		CommentBbs.putExtra("picture", picture);
		CommentBbs.putExtra("userid", userid);
		CommentBbs.putExtra("bbsid", bbsId);
		CommentBbs.putExtra("teamid", teamId);
		// The whole post map goes along, including like and event text updated on the device by
		// postLike and event_OnClick.
		CommentBbs.putExtra("info", map);
		startActivity(CommentBbs);

	}

	/**
	 * Build the picture rows of a post or a comment, three pictures per row;
	 * tapping a picture opens it in the gallery viewer
	 *
	 */
	void imageGallery(LinearLayout gallery,String picComments,boolean comments) {

		String mPics = picComments;

		try {
			final LinearLayout bbs_gallery = gallery;
			// picComments must be a JSON array of picture paths; a parse error or any other
			// exception leaves the gallery as it is.
			JSONArray picsArray = new JSONArray(mPics);

			if(picsArray.length()>0){

			// niv counts pictures placed so far; nivrow is the position within the row being
			// filled.
			int niv =0;
			int nivrow =0;

			// ll is the row being filled; it is replaced by a fresh layout each time a row fills.
			LinearLayout ll = new LinearLayout(this);
			LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        ll.setOrientation(LinearLayout.HORIZONTAL);
	        boolean rowFlg = true;
	        boolean row1Flg = true;
		    final Handler handler = new Handler();

    		int imgNum = picsArray.length();
    		// Full-size addresses for the viewer: Common.server plus the path without its first
    		// three characters, with every "_sq_s" removed; the thumbnails below keep the path as
    		// it is.
    		String[] arrayFile = new String[imgNum];

    		for(int j=0; j<imgNum;j++){

				final String mPic = picsArray.getString(j);
    			String mPics2 = Common.server+mPic.substring(3);
    			arrayFile[j] = mPics2.replaceAll("_sq_s", "");
    		}


	        for(int i=0; i<imgNum;i++){

				final String mPic = picsArray.getString(i);
				final String mPics2 = Common.server+mPic.substring(3);

				ImageView iv = new ImageView(this);
				// Ids 1, 2, 3 and so on for the pictures of this gallery.
				iv.setId(i+1);

				LinearLayout.LayoutParams vp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		        vp.setMargins(5, 5, 5, 5);
		        iv.setLayoutParams(vp);
				// Thumbnails are fixed at 60 by 60 pixels with 5-pixel margins.
				iv.getLayoutParams().height = 60;
				iv.getLayoutParams().width = 60;
				// Index of this picture in arrayFile, so the viewer opens at the tapped picture.
				final int picPosition = niv;

				niv++;

				// Comment thumbnails request size 50, post thumbnails 60.
				if (comments){
				imageLoader.DisplayImage(mPics2, iv,50);
				}else{
				imageLoader.DisplayImage(mPics2, iv,60);
				}

				iv.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {

						handler.post(
							      new Runnable () {
									@Override
									public void run() {

									moveScreen(arrayFile, picPosition);
									}
								}
							);
						}}
					);

				nivrow++;

				// More than three pictures are split into rows of three, so seven give rows of 3,
				// 3 and 1; row1Flg marks the first row, already in ll, and rowFlg false means the
				// next picture opens a new row.
				if (imgNum>3){

					if (row1Flg){

						if (nivrow<=3){

							ll.addView(iv,llp);

							// A full row is attached at once and the counters reset, so the next
							// picture starts a new row.
							if(nivrow==3){
								rowFlg = false;
								row1Flg=false;
								nivrow=0;
                        	bbs_gallery.addView(ll);
							}
							else{
								// A partial row is attached when the last picture lands in it.
								if(niv==imgNum){
									bbs_gallery.addView(ll);

								}
							}

						}

					}else if (!rowFlg){

						// First picture of a later row: a fresh layout becomes ll, attached now
						// only if this is the last picture.
						LinearLayout nll = new LinearLayout(this);
						LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						nll.setOrientation(LinearLayout.HORIZONTAL);
						ll = nll;
						rowFlg = true;
						ll.addView(iv, lp);
						if(niv==imgNum){

								bbs_gallery.addView(ll);

						}

					}else{

							// Second or third picture of a later row, added to the current ll.
							if (nivrow<=3){

							ll.addView(iv,llp);

							if(nivrow==3){
								rowFlg = false;
								nivrow=0;
                        	bbs_gallery.addView(ll);
							}
							else{
								if(niv==imgNum){
									bbs_gallery.addView(ll);

								}
							}
						}
					}

				}else{

					// Three or fewer pictures share one row, attached after the last one.
					ll.addView(iv,llp);
					if(niv==imgNum){
						bbs_gallery.addView(ll);

					}
				}
			}
	        }

		}catch(Exception e){
		}
	}


	/**
	 * Allows the user change from one picture to another, left and right
	 *
	 */
	public void moveScreen(String[] arrayPics, int position) {

		// GallerySelect gets every full-size address and the index to start from.
		Intent gallerys = new Intent(TeamBBS.this, GallerySelect.class);
		gallerys.putExtra("arrayFile", arrayPics);
		gallerys.putExtra("position", position);
		startActivity(gallerys);
		}

	/**
	 * Call the task for postLike, in order to set the like and populate it into the data
	 *
	 */
	private void taskPostLike(int position, boolean mComment, String ... mdata){

		// Positional parameters for PostlikeTask: post id, position, like flag, comment number,
		// and the comment flag as text; the task reads indexes 0, 2 and 3.
		String mPosition = String.valueOf(position);
		String mBbsId = mdata[0];
		String mLike = mdata[1];
		String mBBSno = mdata[2];
		String comment = String.valueOf(mComment);

    	new PostlikeTask().execute(mBbsId,mPosition,mLike,mBBSno,comment);
	}

	/**
	 * The user click on the event button, and this event change from one status to another,
	 * In this case, here for a participate event it become to cancel button and vise versa
	 *
	 */
	private void event_OnClick(int position, final TextView event, final TextView event_con, final TableRow mrow_event, String ... data) {

		// data holds the post id, the participation flag as loaded, and the participant count
		// text; only the first and last are read.
		HashMap<String, String> map = new HashMap<String, String>();
		String tbbsId = data[0];
		String mNumParti = data[2];
		String per =getResources().getString(R.string.person);

		// map is the live row in info, so the puts below change what comment_onClick later sends
		// to CommentBBS.
		map =info.get(position);

		int numParti =0;
		// An empty count, from event text without digits, counts as zero.
		if (!mNumParti.equals("")){
		numParti=Integer.valueOf(mNumParti);
		}

		// More than one participant switches to the plural unit string.
		if (numParti>1){
			per=getResources().getString(R.string.persons);
		}
		// The button's current label is the toggle state: the participate label joins, the cancel
		// label withdraws, and any other text does nothing.
		if (event.getText().toString().equals(getResources().getString(R.string.participate_event))){

			event.setText(getResources().getString(R.string.cancel_event));
			map.put(KEY_BBS_EVENTPARTFLG, "1");

			// Existing event text longer than three characters means others take part, so the text
			// becomes "you and N" with N at least 1; otherwise it only says that you take part and
			// the row is made visible.
			if (event_con.getText().toString().trim().length()>3){
				if(numParti==0){
					numParti=1;
				}

			String event_txt = "♪"+getResources().getString(R.string.you)+getResources().getString(R.string.more)+numParti+per+getResources().getString(R.string.event_part);
			event_con.setText(event_txt);
			map.put(KEY_BBS_STRINGEVENT, event_txt);
			String ownflg = "0";
			// ownflg "0" makes EventTask join the event.
			new EventTask().execute(tbbsId,ownflg);

			}else{

			String event_txt = "♪"+getResources().getString(R.string.you_part);
			event_con.setText(event_txt);
			mrow_event.setVisibility(View.VISIBLE);
			map.put(KEY_BBS_STRINGEVENT, event_txt);
			String ownflg = "0";
			new EventTask().execute(tbbsId,ownflg);
			}

		}else if(event.getText().toString().equals(getResources().getString(R.string.cancel_event))){

			event.setText(getResources().getString(R.string.participate_event));
			map.put(KEY_BBS_EVENTPARTFLG, "0");
			// On withdrawing, one other participant is shown by the name in
			// KEY_BBS_EVENTFRIENDPART and several by count; with a count of zero the name is used
			// if longer than one character, otherwise the text is cleared and the row hidden.
			if(numParti==1){
				String name =map.get(KEY_BBS_EVENTFRIENDPART);
				String mevent ="♪"+name+getResources().getString(R.string.san)+getResources().getString(R.string.event);
				event_con.setText(mevent);
				map.put(KEY_BBS_STRINGEVENT, mevent);
				String ownflg = "1";
				// ownflg "1" makes EventTask withdraw from the event.
				new EventTask().execute(tbbsId,ownflg);
			}else{
				if(numParti!=0){
				String mevent ="♪"+numParti+getResources().getString(R.string.event);
				event_con.setText(mevent);
				map.put(KEY_BBS_STRINGEVENT, mevent);
				String ownflg = "1";
				new EventTask().execute(tbbsId,ownflg);
				}else{
					String name =map.get(KEY_BBS_EVENTFRIENDPART);
					if(name.trim().length()>1){
						String mevent ="♪"+name+getResources().getString(R.string.event);
						event_con.setText(mevent);
						map.put(KEY_BBS_STRINGEVENT, mevent);
						String ownflg = "1";
						new EventTask().execute(tbbsId,ownflg);

					}else{
						event_con.setText("");
						mrow_event.setVisibility(View.GONE);
						map.put(KEY_BBS_STRINGEVENT, "");
						String ownflg = "1";
						new EventTask().execute(tbbsId,ownflg);
					}
				}
			}
		}
	}

	/**
	 * When user tap on like button
	 * Post the like button ,on the other party, so the user can see that someone liked their post
	 */
	private void postLike(int position, final TextView like, final TextView like_content, final TableRow mrow_like, boolean mComment, String ... postLike) {

		HashMap <String, String> map = new HashMap<String, String>();

			// Argument order: post id, like count text, comment number, which is "0" when the like
			// is for a post.
			String bbsId = postLike[0];
			String numbLike = postLike[1];
			String mBBSno = postLike[2];
			boolean comment = mComment;

			// Post likes update this map; comment likes leave it unchanged.
			map =info.get(position);

			String per =getResources().getString(R.string.person);
			int numLikes=0;
			if (!numbLike.equals("")){
				numLikes=Integer.valueOf(numbLike);
				}

				if(numLikes>1){
					per = getResources().getString(R.string.persons);
				}

	  		// The like label means the tap adds a like, the cancel label that it removes one; the
	  		// count text only shapes the new wording, and any other label does nothing.
	  		if (like.getText().toString().equals(getResources().getString(R.string.likeb))){

	  			like.setText(getResources().getString(R.string.cancel_like));
	  			if (!comment){
	  			map.put(KEY_BBS_LIKEFLG, "1");
	  			}
	  			// Like text already present (more than two characters): for a post the wording
	  			// becomes "you and N persons", N being the captured count with a minimum of 1.
	  			if(like_content.getText().toString().trim().length()>2){

	  				if(numLikes==0){
						numLikes=1;
					}
	  				String like_txt;
	  				if (comment){

	  					// A comment's count is the total of its likers, so this like adds one.
	  					like_txt ="♪"+(numLikes+1)+getResources().getString(R.string.people);

	  				}else{

	  					like_txt ="♪"+getResources().getString(R.string.you)+getResources().getString(R.string.more)+numLikes+per+getResources().getString(R.string.like);
	  				}

		  			like_content.setText(like_txt);
		  			if (!comment){
		  			map.put(KEY_BBS_STRINGLIKE, like_txt);
		  			}
		  			// ownflg "0" selects the add-like address in PostlikeTask.
		  			String ownflg ="0";
		  			taskPostLike(position, comment,bbsId,ownflg,mBBSno);

	  			}else{

	  				// No like text yet: a comment shows one person, and a post says that only you
	  				// like it and shows its like row.
	  				String like_txt;
	  				if (comment){

	  					numLikes=1;
	  					like_txt =	"♪"+numLikes+getResources().getString(R.string.people);

	  				}else{

		  			like_txt ="♪"+getResources().getString(R.string.you_like);}

		  			like_content.setText(like_txt);
		  			if (!comment){
		  			mrow_like.setVisibility(View.VISIBLE);
		  			map.put(KEY_BBS_STRINGLIKE, like_txt);
		  			}
		  			String ownflg ="0";
		  			taskPostLike(position,comment,bbsId,ownflg,mBBSno);

	  			}

	  		}else if (like.getText().toString().equals(getResources().getString(R.string.cancel_like))){

	  			like.setText(getResources().getString(R.string.likeb));
	  			if (!comment){
	  				map.put(KEY_BBS_LIKEFLG, "0");}

	  			// Removing the like with a count of 1: a comment's text is cleared, and a post
	  			// names the friend from KEY_BBS_FNAMELIKE.
	  			if(numLikes==1){

	  				String mlike;

	  				if (comment){

	  					mlike ="";

	  				}else{

	  				String name =map.get(KEY_BBS_FNAMELIKE);
	  				mlike ="♪"+name+getResources().getString(R.string.san)+getResources().getString(R.string.like);
	  				}

	  				like_content.setText(mlike);

	  				if (!comment){
	  					map.put(KEY_BBS_STRINGLIKE, mlike);
	  					}
	  				// ownflg "1" selects the delete-like address in PostlikeTask.
	  				String ownflg = "1";
	  				taskPostLike(position,comment,bbsId,ownflg,mBBSno);

	  			}else{
	  				// Several likers: a comment's count drops by one, e.g. 3 to 2, while a post
	  				// shows the captured count unchanged.
	  				if(numLikes!=0){

		  				String mlike;

		  				if (comment){

		  					numLikes=numLikes-1;
		  					mlike= "♪"+numLikes+getResources().getString(R.string.people);

		  				}else{

		  				mlike ="♪"+numLikes+getResources().getString(R.string.like);
		  				}
		  				like_content.setText(mlike);
		  				if (!comment){
		  				map.put(KEY_BBS_STRINGLIKE, mlike);
		  				}

		  				String ownflg = "1";
		  				taskPostLike(position,comment,bbsId,ownflg,mBBSno);

	  				}else{

	  					// Count 0: a comment's text is cleared; a post shows the friend's name
	  					// when it is longer than one character, otherwise its like row is hidden.
	  					if (comment){
	  						like_content.setText("");
	  						String ownflg = "1";
			  				taskPostLike(position,comment,bbsId,ownflg,mBBSno);
	  					}else{
						String name =map.get(KEY_BBS_FNAMELIKE);
						if(name.trim().length()>1){
							String mlike ="♪"+name+getResources().getString(R.string.like);
							like_content.setText(mlike);
							map.put(KEY_BBS_STRINGLIKE, mlike);
							String ownflg = "1";
							taskPostLike(position,comment,bbsId,ownflg,mBBSno);

						}else{
							like_content.setText("");
							mrow_like.setVisibility(View.GONE);
							map.put(KEY_BBS_STRINGLIKE, "");
							String ownflg = "1";
							taskPostLike(position,comment,bbsId,ownflg,mBBSno);
						}}
	  				}
	  			}
	  		}
	}

	/********
	 * Async Task to update likes of posts and comments
	 *
	 * */
	private class PostlikeTask extends AsyncTask<String, String, Boolean>{

		String bbsId,likeFlg,bbsNo,strcline ;

		/**
		 * Any message published here becomes an alert with a plain OK button; nothing is retried,
		 * and the cell keeps the text postLike set.
		 */
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);

			AlertDialog.Builder builder = new AlertDialog.Builder(TeamBBS.this);
			builder.setTitle(R.string.title_error);
			builder.setMessage(values[0]);
			builder.setPositiveButton(R.string.ok_button, null);
			AlertDialog alert = builder.create();
			alert.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			boolean isSuccess = false;
			bbsId = params[0];
			likeFlg =params[2];
			bbsNo=params[3];
			// Without a user id the no_id alert is shown and no request is sent.
			if(userid.equals("")){publishProgress(getResources().getString(R.string.no_id));}
			else{
			try{
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
				nameValuePair.add(new BasicNameValuePair("user_id", userid));
				nameValuePair.add(new BasicNameValuePair("bbs_id", bbsId));
				nameValuePair.add(new BasicNameValuePair("bbs_no", bbsNo));
				nameValuePair.add(new BasicNameValuePair("group_id", teamId));

				String usedServer ="";

				// likeFlg "0" sends the like to the add address, "1" to the delete address; any
				// other value leaves the address empty.
				if(likeFlg.trim().equals("0")){
					usedServer= Common.postBbsLike();

				}else if(likeFlg.trim().equals("1")){
					usedServer= Common.delBbsLike();

				}
				strcline= Common.connect(nameValuePair, usedServer);
				// Only the digits of the reply are kept and parsed, and 0 means success; a reply
				// with no digits makes Integer.valueOf throw, which shows connection_error.
				strcline = strcline.replaceAll("[^0-9]", "");

				int result = Integer.valueOf(strcline);

			    if(result==0){
				isSuccess=true;
				}
			}
			catch(Exception e){
				e.printStackTrace();
				Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
				publishProgress(getResources().getString(R.string.connection_error));
				}
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(!result){
			}
		}
	}


	/********
	 * Async Task to update event
	 *
	 * */
	private class EventTask extends AsyncTask<String, String, Boolean>{

		String bbsId;
		String partiFlg;

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);

			AlertDialog.Builder builder = new AlertDialog.Builder(TeamBBS.this);
			builder.setTitle(R.string.title_error);
			builder.setMessage(values[0]);
			builder.setPositiveButton(R.string.ok_button, null);
			AlertDialog alert = builder.create();
			alert.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			boolean isSuccess = false;
			bbsId = params[0];
			partiFlg =params[1];
			// Same user id check as PostlikeTask: no id, no request.
			if(userid.equals("")){publishProgress(getResources().getString(R.string.no_id));}
			else{
			try{

				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
				nameValuePair.add(new BasicNameValuePair("user_id", userid));
				nameValuePair.add(new BasicNameValuePair("bbs_id", bbsId));
				nameValuePair.add(new BasicNameValuePair("group_id", teamId));

				String usedServer ="";

				// partiFlg "0" joins through joinEventBBS, "1" withdraws through withdrawEventBBS.
				if(partiFlg.trim().equals("0")){
					usedServer = Common.joinEventBBS();

				}else if(partiFlg.trim().equals("1")){
					usedServer = Common.withdrawEventBBS();

				}
			    String strcline = Common.connect(nameValuePair, usedServer);
				// As in PostlikeTask, the reply is reduced to its digits and 0 means success; no
				// digits throws and shows connection_error.
				strcline = strcline.replaceAll("[^0-9]", "");

				int result = Integer.valueOf(strcline);

			    if(result==0){
					isSuccess=true;
				}}catch(Exception e){
				e.printStackTrace();
				Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
				publishProgress(getResources().getString(R.string.connection_error));
				}
			}
						return isSuccess;
		}

		}

}
