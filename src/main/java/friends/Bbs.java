/*
 * Shows one team's bulletin board as a pull-to-refresh list that loads posts in pages by offset,
 * and hands likes and picture uploads on to the server and to ImgUpl. onCreate reads the user id
 * from the "pref" preferences and the team id from the launching intent, then starts GetDataTask.
 * That task fetches XML in the background, turns each team element into a string map and, on the
 * main thread, appends the maps to info and binds a new BbsAdapter. Pulling from the start resets
 * the offset and flags and reloads; pulling from the end advances the offset by maxNum until a
 * short page sets finish. PostlikeTask adds or removes a like, and onActivityResult resolves a
 * picked image to a file path before opening the upload screen.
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
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import common.Common;

import home.Home;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import jp.fenrevex.More;
import jp.fenrevex.R;
import jp.fenrevex.Record;
import jp.fenrevex.Training;
import jp.fenrevex.adapters.BbsAdapter;
import jp.fenrevex.image.ImgUpl;
import jp.fenrevex.login.Login;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utils.XMLParser;

/**
 * Paging state lives in plain fields such as pageNum, first and finish, which the pull listener
 * sets on the main thread and GetDataTask's doInBackground reads or sets on its worker thread.
 */
public class Bbs extends Activity {
	
	private TextView more;
	private TextView diaries;
	private TextView record;
	private TextView friends_2;
	private TextView home;
	private Button back;
	private ImageView ic_noti;
	
	/**
	 * Offset of the first post to request, not a page index: it starts at 0 and grows by maxNum on
	 * each end pull, giving 0, 5, 10 with maxNum at 5.
	 */
	private int pageNum;
	/**
	 * Posts requested per fetch, set to 5 in onCreate; a later page that returns fewer team
	 * elements than this marks the end of the board.
	 */
	private int maxNum;
	
	private PullToRefreshListView bbs_list;
	/**
	 * Every row shown so far, in fetch order; a pull from the start swaps in a new empty list
	 * before reloading.
	 */
	private ArrayList<HashMap<String, String>> info = new ArrayList<HashMap<String, String>>();
    private ProgressDialog pDialog;
    private boolean loadMore = false;
    /**
     * Set once a later page comes back short; after that an end pull only stops the spinner and
     * limits the list to start pulls.
     */
    private boolean finish = false;
    /**
     * True while the next fetch is for the first page; it decides whether a short page ends paging
     * and whether a null response shows no_data and closes the screen.
     */
    private boolean first = true;
    private boolean update = false;
    /**
     * When set, a null response on a later page counts as success, so the list is rebound with no
     * new rows.
     */
    private boolean resume = false;
    private SharedPreferences pref;
    private BbsAdapter adapter;
    
    private IntentFilter intentFilter;
    /**
     * Closes this activity when a broadcast matching intentFilter arrives.
     */
    private BroadcastReceiver receiver;
	
	//user id
    private static String userid = "";
    /**
     * Public copy of the trimmed user id, set in onCreate.
     */
    public static String KEY_USERID = "";

    //team id
    static final String KEY_BBS_TEAM = "team";
    public static final String KEY_BBS_TEAMNAME = "teamname";
    /**
     * Team id from the "teamid" intent extra; it is sent with every fetch and like, and passed on
     * to ImgUpl.
     */
    public static String teamId = "";
    
	/**
	 * Except for the video count, each key is both the child tag read from a post element and the
	 * key under which that value is stored in the row map.
	 */
	public static final String KEY_BBS_NUM = "bbsnum";
    public static final String KEY_BBS_USERNAME = "bbsusername";
    public static final String KEY_BBS_AVATAR_URL = "bbsuseravatar";
	public static final String KEY_BBS_DT = "bbsdt";
	public static final String KEY_BBS_COMMENT = "bbscomment";
	public static final String KEY_BBS_NUMCOMM = "bbsnumcomments";
	public static final String KEY_BBS_STRINGCOMM = "bbsstringcomments";
	public static final String KEY_BBS_LIKEFLG = "bbslikeflg";
	public static final String KEY_BBS_FNAMELIKE = "bbsfliked";
	public static final String KEY_BBS_STRINGLIKE = "bbsstringlike";
	public static final String KEY_BBS_TM = "bbstm";
	public static final String KEY_BBS_NUMPICS = "bbsnumpics";
	public static final String KEY_BBS_PICS = "bbspics";
	static final String KEY_BBS_VIDS = "bbsvids";
	public static final String KEY_BBS_NUMVIDS = "bbsnumvids";
	public static final String KEY_BBS_EVENTFLG = "bbseventflg";
	public static final String KEY_BBS_EVENTPARTFLG = "bbseventpartflg";
	public static final String KEY_BBS_EVENTFRIENDPART = "bbseventfriendpart";
	public static final String KEY_BBS_STRINGEVENT = "bbsstringevent";
	public static final String KEY_BBS_ID = "bbsid";
	public static final String KEY_BBS_USERID = "bbsuserid";
	/**
	 * Resolved once, when the class is initialized, and used as the fetch address for every page.
	 */
	private static final String URL = Common.getBbs();
	 
	/**
	 * Request code that onActivityResult, together with RESULT_OK, treats as a picked picture.
	 */
	public static final int REQUEST_PICK_PICTURE = 1;
	/**
	 * Post id stored by postPicture.
	 */
	private String bbsid;

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is already registered in onCreate, so it is unregistered first; each resume
		// thus leaves one registration, which onDestroy removes.
		if (receiver != null) unregisterReceiver(receiver);
		registerReceiver(receiver, intentFilter);
		
		// The flag is read again on each resume, so the icon follows the value stored at that
		// moment.
		notifications = pref.getBoolean("notifications", false);
		if(notifications){
			ic_noti.setVisibility(View.VISIBLE);
		}else{
			ic_noti.setVisibility(View.INVISIBLE);
		}
	}
	
	private boolean notifications;
	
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
        
        // Any matching broadcast ends the activity, whatever it carries.
        receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		registerReceiver(receiver, intentFilter);
		
		//set screen view
		setContentView(R.layout.layout_bbs);

		bbs_list = (PullToRefreshListView) findViewById(R.id.listview_bbs);
		// BOTH allows pulls at the head and the tail; the listener tells them apart through the
		// current mode.
		bbs_list.setMode(Mode.BOTH);
		
		//set pulldown
		bbs_list.setPullLabel(getResources().getString(R.string.pull_refresh), Mode.PULL_FROM_START);	//list head
		bbs_list.setReleaseLabel(getResources().getString(R.string.release_refresh), Mode.PULL_FROM_START);
		bbs_list.setRefreshingLabel(getResources().getString(R.string.refreshing), Mode.PULL_FROM_START);
		
		bbs_list.setPullLabel(getResources().getString(R.string.pull_load), Mode.PULL_FROM_END);	//list tail
		bbs_list.setReleaseLabel(getResources().getString(R.string.release_load), Mode.PULL_FROM_END);	
		bbs_list.setRefreshingLabel(getResources().getString(R.string.loading), Mode.PULL_FROM_END);
		
		bbs_list.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The mode's name picks the direction: a tail pull pages forward, any other pull
				// reloads from the top.
				if( String.valueOf( bbs_list
						.getCurrentMode()) == "PULL_FROM_END" ){
					//pull from end: load the next page
					if(finish){
						// Paging already ended, so the spinner is stopped and tail pulls are
						// switched off.
						bbs_list.onRefreshComplete();
						bbs_list.setMode(Mode.PULL_FROM_START);
					}else{
						// Clearing first lets a short page set finish in GetDataTask.
						first = false;
						load_more();
					}
				}else{
					//pull from start: reload from the first page
					//update lastupdated label
					Calendar c = Calendar.getInstance();
					// Calendar months count from zero, so 1 is added. Parts are not zero-padded: 9
					// hours, 5 minutes and 3 seconds give "9:5:3".
					String date = c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH)+1) + "/" + c.get(Calendar.DATE);
					String time = c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND);
					bbs_list.setLastUpdatedLabel(getResources().getString(R.string.refresh)+date+" "+time);
					
					// Back to offset 0 with paging re-enabled, so the reload behaves like the
					// first fetch.
					pageNum = 0;
					update = true;
					finish = false;
					first = true;
					// A new list, so rows appended after the reload are not mixed with the old
					// ones; the old adapter keeps the old list until it is replaced.
					info = new ArrayList<HashMap<String, String>>();
					bbs_list.setMode(Mode.BOTH);
					
					new GetDataTask().execute();
				}
			}
			
		});
		
		pref = getSharedPreferences("pref", Activity.MODE_PRIVATE);
		// An empty or missing id makes every task report no_id instead of contacting the server.
		userid = pref.getString("userid", "");
		userid = userid.trim();
		KEY_USERID = userid;
		notifications = pref.getBoolean("notifications", false);
		
		Intent intent = getIntent();
		teamId = intent.getStringExtra("teamid");

		home = (TextView)findViewById(R.id.home);
		diaries = (TextView)findViewById(R.id.diaries);
		record = (TextView)findViewById(R.id.record);
		friends_2 = (TextView)findViewById(R.id.friends);
		more = (TextView)findViewById(R.id.more);
		back = (Button)findViewById(R.id.back);
		ic_noti = (ImageView)findViewById(R.id.ic_noti);
		// Same check as in onResume, done here for the first display.
		if(notifications){
			ic_noti.setVisibility(View.VISIBLE);
		}else{
			ic_noti.setVisibility(View.INVISIBLE);
		}
		
		pageNum = 0;
		maxNum = 5;
		
		//set onclick
		back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				back_onClick();
			}
		});	
		
		home.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				home_onClick();
			}
		});	
		
		diaries.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				diaries_onClick();
			}
		});
		
		record.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				record_onClick();
			}
		});	
		
		friends_2.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				friends_onClick();
			}
		});
		
		more.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				more_onClick();
			}
		});

		// First fetch, with pageNum 0 and first still true.
		new GetDataTask().execute();

    }
	
	/**
	 * Moves the offset one page ahead and fetches it, for example from 5 to 10.
	 */
	private void load_more(){
		loadMore = true;
		pageNum = pageNum + maxNum;
		new GetDataTask().execute();
	}
	
	private void back_onClick() {
		finish();
	}
	
	private void home_onClick() {
		Intent h = new Intent(Bbs.this, Home.class);
		// REORDER_TO_FRONT brings a running Home instance forward instead of stacking a new one;
		// this screen then closes.
		h.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(h);
		finish();
	}
	
	private void diaries_onClick() {
		Intent d = new Intent(Bbs.this, Training.class);
		startActivity(d);
		finish();
	}
	
	private void record_onClick() {
		Intent r = new Intent(Bbs.this, Record.class);
		startActivity(r);
		finish();
	}
	
	private void friends_onClick() {
		Intent f = new Intent(Bbs.this, FriendsDiariesMain.class);
		// Same reordering as for Home, for the friends screen.
		f.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(f);
		finish();
	}
	
	private void more_onClick() {
		Intent m = new Intent(Bbs.this, More.class);
		startActivity(m);
		finish();
	}
	
	/**
	 * Opens Login with CLEAR_TOP so activities above a running Login are cleared; called from the
	 * no_id error dialog.
	 */
	private void ok_onClick(){
		Intent i = new Intent(Bbs.this, Login.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
	
	/**
	 * Fetches one page for pageNum and maxNum, appends its rows to info on the main thread, and
	 * rebinds the whole list on success.
	 */
	class GetDataTask extends AsyncTask<Void, String, Boolean> {
		
		/**
		 * One builder per task, reused by whichever error message arrives.
		 */
		AlertDialog.Builder builder = new AlertDialog.Builder(Bbs.this);
		XMLParser parser = new XMLParser();   
        String xml = "";
        // The page of posts this task loaded; info, which the shown list reads, is left alone
        // until onPostExecute.
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
	
		@Override
	    protected void onPreExecute() {
			super.onPreExecute();
			// Each task makes a new dialog and stores it in the shared pDialog field, which
			// onProgressUpdate and onPostExecute dismiss.
			pDialog = new ProgressDialog(Bbs.this);
			pDialog.setMessage(getResources().getString(R.string.wait));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
		}
		
		protected void onProgressUpdate( String... values ) {
			// Only the three known messages open a dialog; any other value is ignored. no_id leads
			// to Login, while no_data and network_error close the screen.
			if( values[ 0 ].equals(getResources().getString(R.string.no_id)) ){
				pDialog.dismiss();
				builder.setTitle(R.string.title_error);
				builder.setMessage(values[0]);
				builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						ok_onClick();
					}
				});
				
				AlertDialog alert = builder.create();
				alert.show();
			}else if( values[ 0 ].equals(getResources().getString(R.string.no_data)) ){
				pDialog.dismiss();
				builder.setTitle(R.string.title_error);
				builder.setMessage(values[0]);
				builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				
				AlertDialog alert = builder.create();
				alert.show();
			}else if( values[ 0 ].equals(getResources().getString(R.string.network_error)) ){
				pDialog.dismiss();
				builder.setTitle(R.string.title_error);
				builder.setMessage(values[0]);
				builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean isSuccess = false;
			
			if( userid.equals("") ){
				this.publishProgress( getResources().getString(R.string.no_id) );
			}else{							
				// Requests maxNum posts starting at offset pageNum for this user and team.
				xml = parser.getTeamBbs(pageNum, maxNum, URL, userid, teamId);

                if( xml != null ){
                    Document doc = parser.getDomElement(xml);
                	
                	if(doc != null){
        	    		NodeList nl = doc.getElementsByTagName(KEY_BBS_TEAM);
        	    		int size = nl.getLength();
        	    		
        	    		// A short page after the first ends paging. Example: offset 10 returns 0
        	    		// elements, finish becomes true, and isSuccess stays false, so
        	    		// onPostExecute shows the finish toast. A first page of 3 posts does not
        	    		// set finish.
        	    		if( size < maxNum && !first ){
        	    			finish = true;
        	    		}
        	    		
                		for (int i = 0; i < nl.getLength(); i++) {

                			HashMap<String, String> map = new HashMap<String, String>();
                			
                            Element e = (Element) nl.item(i);
                            
                            String value = "";
                            String sFindStr = "";
                            
                            // Server placeholder tokens are turned back into &, ", ', < and >
                            // before storing; the comment and comment-string fields go through the
                            // same steps.
                            sFindStr = parser.getValue(e, KEY_BBS_TEAMNAME);
                            sFindStr = sFindStr.replaceAll(";;;@@aaa@@;;;", "&");
                            sFindStr = sFindStr.replaceAll(";;;@@bbb@@;;;", "\"");
                            sFindStr = sFindStr.replaceAll(";;;@@ccc@@;;;", "'");
                            sFindStr = sFindStr.replaceAll(";;;@@ddd@@;;;", "<");
                            sFindStr = sFindStr.replaceAll(";;;@@eee@@;;;", ">");
                            value = sFindStr;
                            map.put(KEY_BBS_TEAMNAME, value);
                            
                            map.put(KEY_BBS_ID, parser.getValue(e, KEY_BBS_ID));	//bbs_id
                            map.put(KEY_BBS_NUM, parser.getValue(e, KEY_BBS_NUM));	//bbs_no

                            map.put(KEY_BBS_USERID, parser.getValue(e, KEY_BBS_USERID)); //user_id
                            map.put(KEY_BBS_USERNAME, parser.getValue(e, KEY_BBS_USERNAME));	//name
                            map.put(KEY_BBS_AVATAR_URL, parser.getValue(e, KEY_BBS_AVATAR_URL));	//avatar
                           
                            sFindStr = parser.getValue(e, KEY_BBS_COMMENT);
                            sFindStr = sFindStr.replaceAll(";;;@@aaa@@;;;", "&");
                            sFindStr = sFindStr.replaceAll(";;;@@bbb@@;;;", "\"");
                            sFindStr = sFindStr.replaceAll(";;;@@ccc@@;;;", "'");
                            sFindStr = sFindStr.replaceAll(";;;@@ddd@@;;;", "<");
                            sFindStr = sFindStr.replaceAll(";;;@@eee@@;;;", ">");
                            value = sFindStr;
                            map.put(KEY_BBS_COMMENT, value);
                            
                            map.put(KEY_BBS_EVENTFLG, parser.getValue(e, KEY_BBS_EVENTFLG));	//event_flg
                            
                            map.put(KEY_BBS_DT, parser.getValue(e, KEY_BBS_DT));	//training_dt
                            map.put(KEY_BBS_TM, parser.getValue(e, KEY_BBS_TM));	//training_tm
                            
                            map.put(KEY_BBS_NUMPICS, parser.getValue(e, KEY_BBS_NUMPICS));	//numphotos
                            map.put(KEY_BBS_PICS, parser.getValue(e, KEY_BBS_PICS));	//photo_url small
                            // The video count key is filled from the KEY_BBS_VIDS child tag.
                            map.put(KEY_BBS_NUMVIDS, parser.getValue(e, KEY_BBS_VIDS));
                            
                            map.put(KEY_BBS_LIKEFLG, parser.getValue(e, KEY_BBS_LIKEFLG));	//likeflg
                            map.put(KEY_BBS_FNAMELIKE, parser.getValue(e, KEY_BBS_FNAMELIKE));	//like_users
                            map.put(KEY_BBS_STRINGLIKE, parser.getValue(e, KEY_BBS_STRINGLIKE));	//like
                            
                            map.put(KEY_BBS_EVENTPARTFLG, parser.getValue(e, KEY_BBS_EVENTPARTFLG));	//partflg
                            map.put(KEY_BBS_EVENTFRIENDPART, parser.getValue(e, KEY_BBS_EVENTFRIENDPART));	//eventpart
                            map.put(KEY_BBS_STRINGEVENT, parser.getValue(e, KEY_BBS_STRINGEVENT));	//eventstring
                            
                            map.put(KEY_BBS_NUMCOMM, parser.getValue(e, KEY_BBS_NUMCOMM));	//numcomment
                            sFindStr = parser.getValue(e, KEY_BBS_STRINGCOMM);
                            sFindStr = sFindStr.replaceAll(";;;@@aaa@@;;;", "&");
                            sFindStr = sFindStr.replaceAll(";;;@@bbb@@;;;", "\"");
                            sFindStr = sFindStr.replaceAll(";;;@@ccc@@;;;", "'");
                            sFindStr = sFindStr.replaceAll(";;;@@ddd@@;;;", "<");
                            sFindStr = sFindStr.replaceAll(";;;@@eee@@;;;", ">");
                            value = sFindStr;
                            map.put(KEY_BBS_STRINGCOMM, value);
                            
                            // Rows are collected here and only copied into info on the main
                            // thread, so the list never reads a half-filled page.
                            rows.add(map);
                            Log.v("info", "map " + rows);
                            // Success needs at least one element, so an empty page returns false.
                            isSuccess = true;
                		}
                	}else{
                		// The XML could not be parsed: the parser's error text and the app version
                		// are sent to the error server, any failure there is dropped, and a
                		// network error is shown.
                		String error_code = XMLParser.error;
                	    String terminal = Common.version;

                	    try{
                		    List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
                		    nameValuePair.add(new BasicNameValuePair("error_txt", error_code));
                		    nameValuePair.add(new BasicNameValuePair("terminalflg", terminal));

                		    String usedServer = Common.sendError();
                		    Common.connect( nameValuePair, usedServer );
                		}catch( Exception e ){
                		}
                		
                		this.publishProgress( getResources().getString(R.string.network_error) );
                	}
                }else{
                	
                	// A null response on the first page shows no_data, which closes the screen; on
                	// later pages it is a success when resume is set and a network error
                	// otherwise.
                	if( first ){
                		this.publishProgress( getResources().getString(R.string.no_data) );
                	}else if( resume ){
                		isSuccess = true;
                	}else{
                		
                		this.publishProgress( getResources().getString(R.string.network_error) );
                	}
                }
			}
			
			return isSuccess;
		}
		
		@Override 
		protected void onPostExecute(Boolean result){
			// Dismissed on every outcome, including those where onProgressUpdate already dismissed
			// it.
			pDialog.dismiss();
			if( result ){
				// The page is appended and a new adapter is bound over the whole list.
				info.addAll(rows);
				adapter = new BbsAdapter(Bbs.this, info);
				bbs_list.setAdapter(adapter);
				bbs_list.onRefreshComplete();
			}else if(finish) {	
				Toast.makeText(Bbs.this, getResources().getString(R.string.finish_messages), Toast.LENGTH_LONG).show();
				bbs_list.onRefreshComplete();
				bbs_list.setMode(Mode.PULL_FROM_START);
			}
		}
		
	}
	
	/**
	 * Called with the post's id in str[0] and its current like flag in str[1]; position is passed
	 * to the task as a string.
	 */
	public void postLike(int position, String... str) {
		String mPosition = String.valueOf(position);
		String mBbsId = str[0];
		String mLike = str[1];
		new PostlikeTask().execute(mBbsId, mPosition, mLike);
	}
	
	/**
	 * Sends a like or an unlike for one post and shows an error dialog on failure.
	 */
	public class PostlikeTask extends AsyncTask<String, String, Boolean> {
		String bbsNo, bbsId, strcline, like1, likeFlg, source;
		TextView likeContent;
		int position;
		
		@Override
		protected void onProgressUpdate( String... values ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(Bbs.this);
			builder.setTitle(R.string.title_error);
			builder.setMessage(values[0]);
			builder.setPositiveButton(R.string.ok_button, null);
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		@Override
        protected Boolean doInBackground(String... params) {
			bbsId = params[0];
			// The task's parameters arrive in the order bbsId, position, like flag.
			position = Integer.valueOf(params[1]);
			likeFlg = params[2];
			boolean isSuccess = false;
			
			if( userid.equals("") ){
				this.publishProgress( getResources().getString(R.string.no_id) );
			}else{
				
				//connect
				try{
					List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
					nameValuePair.add(new BasicNameValuePair("user_id", userid));
	    			nameValuePair.add(new BasicNameValuePair("bbs_id", bbsId));
	    			// The post number is always sent as "0"; posts are identified by bbs_id.
	    			nameValuePair.add(new BasicNameValuePair("bbs_no", "0"));
	    			nameValuePair.add(new BasicNameValuePair("group_id", teamId));
	    			
	    			String usedServer = "";
	    			// A flag of "0" adds a like and "1" removes it; any other value leaves
	    			// usedServer empty.
	    			if( likeFlg.trim().equals("0") ){
	    				usedServer = Common.postBbsLike();
	    			}else if( likeFlg.trim().equals("1") ){
	    				usedServer = Common.delBbsLike();
	    			}
						
					strcline = Common.connect( nameValuePair, usedServer );
					strcline = strcline.replaceAll("[^0-9]", "");	//0-9以外消す
				    
					// A reply whose digits read 0 is success; any other number returns false. A
					// reply with no digits makes Integer.valueOf throw, and the catch shows
					// connection_error.
					int result = Integer.valueOf(strcline);
					if( result == 0 ){
						isSuccess = true;
					}

				}catch( Exception e ){
					e.printStackTrace();
					Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
					
					this.publishProgress( getResources().getString(R.string.connection_error) );
				}
			}
			
			return isSuccess;
        }
		
		@Override
		protected void onPostExecute(Boolean result){
			if(result){			
			}else{
			}
		}
		
	}
	
	/**
	 * Stores the post id in bbsid for later use.
	 */
	public void postPicture(String bbsId) {
		bbsid = bbsId;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		if(requestCode == REQUEST_PICK_PICTURE && resultCode == RESULT_OK) {
			// Created on the main thread, where onActivityResult runs, so posted work comes back
			// there from the query thread.
			Handler handler = new Handler();
            // The content query runs off the main thread; only the upload screen is started on it.
            new Thread(new Runnable() {
				public void run() {
                    Uri mUri = intent.getData();
                    // A result without data is ignored.
                    if (mUri != null) {
                        Cursor cursor = null;
                        try {
                            cursor = getContentResolver().query(mUri, null, null, null, null);
                            // The file path is read from the DATA column by name, as a null
                            // projection leaves the column order to the provider. An empty
                            // cursor makes getString throw, and the exception is only printed.
                            cursor.moveToFirst();
                            String fileFullPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                            // Starting an activity belongs on the main thread, so the path is
                            // handed back through the handler.
                            handler.post(new Runnable() {
                                public void run() {
                                    pictures_onClick(fileFullPath);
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
            }).start();
		}
	}

	/**
	 * Opens ImgUpl with the picked file, the post id read from the "bbsid" preference, the team
	 * and the user, plus fixed source and update flags.
	 */
	private void pictures_onClick(String mFile) {
		SharedPreferences pref = getSharedPreferences("pref", Activity.MODE_PRIVATE);

		String file = mFile;
		String source = "4";
		String mBbsid = pref.getString("bbsid", "");
		String mTeamid = teamId;
		String muserId = userid;
		String updflgt = "0";
		
		Intent intent = new Intent(Bbs.this, ImgUpl.class);
		intent.putExtra("source", source);
		intent.putExtra("fileFullPath", file);
		intent.putExtra("bbsid", mBbsid);
		intent.putExtra("teamid", mTeamid);
		intent.putExtra("userid", muserId);
		intent.putExtra("updflg", updflgt);
		
		startActivity(intent);
		
	}

}
