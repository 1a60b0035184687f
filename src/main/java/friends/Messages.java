/*
 * Shows the signed-in user's message threads in a pull-to-refresh list, fetched ten at a time as
 * XML from the messages service and bound through MessageAdapter. onCreate reads the user id and
 * settings from the "pref" preferences, wires the bottom tab bar and starts the first GetDataTask.
 * Pulling from the top resets the offset and state for a fresh load, while pulling from the bottom
 * advances pageNum by maxNum through load_more. Each task works on copies of the rows and id
 * arrays and swaps them in only in onPostExecute, where the item click listener maps a row to its
 * message id and unread flag. The flags loadMore, update, first and finish tell the task which
 * pull started it and whether paging has reached the end, and a logout broadcast closes the
 * screen.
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
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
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
import jp.fenrevex.adapters.MessageAdapter;
import jp.fenrevex.login.Login;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utils.XMLParser;

public class Messages extends Activity {

	// All static variables
	static final String URL = Common.getMessages();

	/**
	 * Tag name of each message element in the reply; the other keys name its child values and are
	 * also the keys of each row map handed to MessageAdapter.
	 */
	static final String KEY_MAIL = "mail"; 
	public static final String KEY_LAST = "lastmessage";
	public static final String KEY_ATTACH = "attachment";
	static final String KEY_ID = "id";
	static final String KEY_FRIENDID = "friendid";
	public static final String KEY_NAME = "name";
	public static final String KEY_AVATAR_URL = "avatar_url";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_DATE1 = "date1";
	public static final String KEY_DATE2 = "date2";
	public static final String KEY_READ = "readflg";
	public Button back;
	public TextView home, diaries, record, friends_2, more;
	/**
	 * Parallel to info: entry n holds the id and read flag of the n-th row. Both are null before
	 * the first load and right after a refresh.
	 */
	public String[] arrayId = null;
	public String[] unreadFlg = null;
	int language;
	
	PullToRefreshListView messages_list;

	private ProgressDialog pDialog;
	private ArrayList<HashMap<String, String>> info = new ArrayList<HashMap<String, String>>();
	String userid = "";
	/**
	 * Offset sent with each request. It moves in steps of maxNum, so with maxNum 10 the pages
	 * start at 0, 10, 20, and a failed load-more steps it back.
	 */
	int pageNum;
	int maxNum;
	/**
	 * finish is set once a later page brings fewer than maxNum rows, after which bottom pulls only
	 * close the indicator. update marks a pull from the top and loadMore a pull from the end,
	 * which also hides the progress dialog. first marks the first page, where a short page does
	 * not end paging and a missing reply shows the no-messages dialog.
	 */
	public boolean finish=false;
	public boolean update=false;
	public boolean loadMore=false;
	public boolean first=true;
	
	SharedPreferences pref;
	
	private ImageView compose_btn;
	private ImageView ic_noti;
	MessageAdapter adapter;

	boolean notifications;
	
	private BroadcastReceiver receiver;
	private IntentFilter intentFilter;
	
	/**
	 * Unregisters before registering so the logout receiver is registered once, whether onCreate
	 * or an earlier resume registered it; the notification flag is reread on each resume so the
	 * badge follows the stored setting.
	 */
	@Override
    protected void onResume() {
        super.onResume();
        if (receiver != null) unregisterReceiver(receiver);
        registerReceiver(receiver, intentFilter);
        notifications = pref.getBoolean("notifications", false);
        if(notifications){
        	ic_noti.setVisibility(View.VISIBLE);
        }else{
        	ic_noti.setVisibility(View.INVISIBLE);
        }
    }
	
	@Override
    protected void onPause() {
        super.onPause();
    	// Fades the transition that runs while this screen leaves.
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

		// Any ACTION_LOGOUT broadcast closes this screen.
		intentFilter = new IntentFilter();
        intentFilter.addAction("com.package.ACTION_LOGOUT");
        receiver = new BroadcastReceiver() {
               @Override
               public void onReceive(Context context, Intent intent) {
                       finish();
               }
       };	
		registerReceiver(receiver, intentFilter);
		
		setContentView(R.layout.layout_friends_messages);
		
		messages_list = (PullToRefreshListView) findViewById(R.id.list_message);
		
		// BOTH lets the list be pulled from the top to reload and from the bottom to fetch the
		// next page; the labels below are set separately for each direction.
		messages_list.setMode(PullToRefreshBase.Mode.BOTH);
		// label
		messages_list.setPullLabel(getResources().getString(R.string.pull_refresh), PullToRefreshBase.Mode.PULL_FROM_START);
		messages_list.setReleaseLabel(getResources().getString(R.string.release_refresh), PullToRefreshBase.Mode.PULL_FROM_START);
		messages_list.setRefreshingLabel(getResources().getString(R.string.refreshing), PullToRefreshBase.Mode.PULL_FROM_START);
		messages_list.setPullLabel(getResources().getString(R.string.pull_load), PullToRefreshBase.Mode.PULL_FROM_END);
		messages_list.setReleaseLabel(getResources().getString(R.string.release_load), PullToRefreshBase.Mode.PULL_FROM_END);
		messages_list.setRefreshingLabel(getResources().getString(R.string.loading), PullToRefreshBase.Mode.PULL_FROM_START);

		messages_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The current mode tells which end was pulled. From the end, a finished list just
				// closes the indicator and turns off bottom pulls; otherwise the next page loads.
				if (String.valueOf(messages_list.getCurrentMode())=="PULL_FROM_END"){
					if (finish){
						messages_list.onRefreshComplete();
						messages_list.setMode(PullToRefreshBase.Mode.PULL_FROM_START);	
					}
					else{
						first=false;
						load_more();	
					}
				}
				else{
					// Builds the last-updated label as year/month/day hour:minute:second. Calendar
					// months start at 0, hence the +1, and fields are not zero-padded, so 9:05:03
					// shows as 9:5:3.
					Calendar c = Calendar.getInstance(); 
					String date = String.valueOf((c.get(Calendar.YEAR))) + "/" + String.valueOf((c.get(Calendar.MONTH)+1)) + "/" + String.valueOf((c.get(Calendar.DAY_OF_MONTH))); 
					String time = String.valueOf((c.get(Calendar.HOUR_OF_DAY))) + ":" + String.valueOf((c.get(Calendar.MINUTE))) + ":" + String.valueOf((c.get(Calendar.SECOND)));
					messages_list.setLastUpdatedLabel(getResources().getString(R.string.refresh) + date + " " + time);
					// A reload starts over with offset 0, paging re-enabled in both directions and
					// empty rows, so the task rebuilds the list from the first page.
					pageNum=0;

					update = true;
					finish = false;
					first=true;    
					info = new ArrayList<HashMap<String, String>>();    
					// the id lists are rebuilt together with the list contents
					arrayId = null;
					unreadFlg = null;
					messages_list.setMode(PullToRefreshBase.Mode.BOTH);
					new GetDataTask().execute();    
				}

			}
		});

		// get user id from shared preferences
		pref = getSharedPreferences("pref",Activity.MODE_PRIVATE);
		// An empty id makes the task show the no-id dialog, which leads to Login.
		userid = pref.getString("userid", "");
		// trim the user id
		userid = userid.trim();

		//get settings from shared preferences
		language = pref.getInt("language", 0);
		notifications = pref.getBoolean("notifications", false);

		home = (TextView)findViewById(R.id.home);
		diaries = (TextView)findViewById(R.id.diaries);
		record = (TextView)findViewById(R.id.record);
		friends_2 = (TextView)findViewById(R.id.friends);
		more = (TextView)findViewById(R.id.more);
		back = (Button)findViewById(R.id.back);
		compose_btn = (ImageView)findViewById(R.id.compose_btn);
		ic_noti = (ImageView)findViewById(R.id.ic_noti);

		if(notifications){
			ic_noti.setVisibility(View.VISIBLE);
		}else{
			ic_noti.setVisibility(View.INVISIBLE);
		}
		
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/myfont.ttf");
		// Language 0 gives four tab labels the bundled font while the home label keeps the
		// default; language 1 changes nothing.
		switch (language){
		case 0:
			diaries.setTypeface(font);
			record.setTypeface(font);
			friends_2.setTypeface(font);
			more.setTypeface(font);
			break;
		case 1:
			break;
		}
		pageNum=0;
		// Page size sent to the server, and the count below which a later page counts as the last.
		maxNum=10;

	
		compose_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				compose_onClick();
			}
		});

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

		new GetDataTask().execute();
	}

	/**
	 * Opens the friend picker with source 2 passed as an extra.
	 */
	private void compose_onClick(){
		int source = 2;
		Intent compose = new Intent(this, ListFriendsMain.class);
		compose.putExtra("source", source);
		startActivity(compose);
	}
	
	/**
	 * Advances the offset by one page before starting the task; onPostExecute steps it back if the
	 * page does not arrive.
	 */
	private void load_more() {
		loadMore = true;
		pageNum = pageNum+maxNum;
		new GetDataTask().execute();
		
	}

	private void back_onClick(){
		finish();
	}

	/**
	 * Home and friends bring an existing instance to the front instead of stacking a new one, and
	 * every tab finishes this screen.
	 */
	private void home_onClick(){
		 Intent intent = new Intent(this, Home.class);
		 intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		 startActivity(intent);
		 finish();
	 	}

	private void diaries_onClick(){
		 Intent intent = new Intent(this, Training.class);
		 startActivity(intent);
		 finish();
	 	}

	private void record_onClick(){
		 Intent intent = new Intent(this, Record.class);
		 startActivity(intent);
		 finish();
	 	}

	private void friends_onClick(){

		 Intent intent = new Intent(this, FriendsDiariesMain.class);
		 intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		 startActivity(intent);
		 finish();
	 	}

	private void more_onClick(){
		 Intent intent = new Intent(this, More.class);
		 startActivity(intent);
		 finish();
	 	}

	
	/**
	 * Fetches one page at offset pageNum, appends its rows and ids to copies of info and the id
	 * arrays, then puts the copies in their place and rebinds the list.
	 */
	class GetDataTask extends AsyncTask<Void, String, Boolean> {
		XMLParser parser = new XMLParser();
		String xml = "";

		String friendid = "";
		AlertDialog.Builder builder = new AlertDialog.Builder(Messages.this);
		// Copied on the UI thread when the task is made, so the background thread never changes
		// the list that is shown or the ids its rows map to.
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>(info);
		/**
		 * Captured along with rows so the click listener built in onPostExecute indexes the same
		 * arrays the rows came from.
		 */
		String[] ids = arrayId;
		String[] flags = unreadFlg;
		
		protected void onPreExecute() {
			// Showing progress dialog
			super.onPreExecute();
			pDialog = new ProgressDialog(Messages.this);
			pDialog.setMessage(getResources().getString(R.string.wait));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			// A load-more pull shows only the list's own footer indicator, with no dialog.
			if  (!loadMore){
				pDialog.show();
			}
		}


		/**
		 * Chooses the dialog by matching the published text against the error strings. A missing
		 * id leads to Login on OK, while no messages or a network error close this screen on OK.
		 */
		protected void onProgressUpdate(String... values) {
			if (values[0].equals(getResources().getString(R.string.no_id))){
				pDialog.dismiss();
				builder.setTitle(R.string.title_error);
				builder.setMessage(values[0]);
				builder.setPositiveButton(R.string.ok_button,new DialogInterface.OnClickListener() {


					public void onClick(DialogInterface dialog, int which) {
						ok_onClick();
					}
					
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			else if(values[0].equals(getResources().getString(R.string.no_messages))){
				pDialog.dismiss();
				builder.setTitle(R.string.title_error);
				builder.setMessage(values[0]);
				builder.setPositiveButton(R.string.ok_button,new DialogInterface.OnClickListener() {


					public void onClick(DialogInterface dialog, int which) {

						finish();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			else if(values[0].equals(getResources().getString(R.string.network_error))){
				pDialog.dismiss();
				builder.setTitle(R.string.title_error);
				builder.setMessage(values[0]);
				builder.setPositiveButton(R.string.ok_button,new DialogInterface.OnClickListener() {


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
			boolean isSuccess=false;
			// Without a stored user id, nothing is requested and the task returns false.
			if (userid.equals("")){
				publishProgress(getResources().getString(R.string.no_id));
			}

			else {
					// Asks for maxNum messages starting at pageNum; a null reply is handled below
					// as no messages.
					xml = parser.getXmlMessage(maxNum,pageNum,URL,userid);
					if (xml!=null){
						Document doc = parser.getDomElement(xml); 
						if (doc!=null){
							NodeList nl = doc.getElementsByTagName(KEY_MAIL);
							int size=nl.getLength();
							// A short page ends paging only after the first page. For example, 7
							// of 10 rows on the second load sets finish, while 7 on the first load
							// does not.
							if (size<maxNum){
								if (!first)finish=true;
							}

							// Grows both arrays by this page's size and copies the old entries to
							// the front. For example, 10 old ids and 7 new give length 17, with
							// the new ones going to indexes 10 to 16.
							if (ids!=null){
								String [] mArrayId =  ids;
								String [] mUnreadFlg =  flags;
								ids = new String[mArrayId.length+size];
								flags = new String[mUnreadFlg.length+size];
								for (int z=0;z<mArrayId.length;z++){
									ids[z]=mArrayId[z];
									flags[z]=mUnreadFlg[z];
								}
							}

							else{
								ids = new String[size];
								flags = new String[size];
							}

							for (int i = 0; i < size; i++) {
								// creating new HashMap
								HashMap<String, String> map = new HashMap<String, String>();
								Element e = (Element) nl.item(i);
								// adding each child node to HashMap key => value
								map.put(KEY_ID, parser.getValue(e, KEY_ID));
								map.put(KEY_FRIENDID, parser.getValue(e, KEY_FRIENDID));
								map.put(KEY_NAME, parser.getValue(e, KEY_NAME));
								map.put(KEY_AVATAR_URL, parser.getValue(e, KEY_AVATAR_URL));
								map.put(KEY_MESSAGE, parser.getValue(e, KEY_MESSAGE));
								map.put(KEY_DATE1, parser.getValue(e, KEY_DATE1));
								map.put(KEY_DATE2, parser.getValue(e, KEY_DATE2));
								map.put(KEY_READ, parser.getValue(e, KEY_READ));
								map.put(KEY_LAST, parser.getValue(e, KEY_LAST));
								map.put(KEY_ATTACH, parser.getValue(e, KEY_ATTACH));

								// When old entries are present, the new ones go after them at
								// length-size+i; otherwise the array holds only this page and
								// index i is used.
								if(ids.length>size)  {
									ids[ids.length-size+i]=parser.getValue(e, KEY_ID);
									flags[flags.length-size+i]=parser.getValue(e, KEY_READ);
								}
								else {
									ids[i]=parser.getValue(e, KEY_ID);
									flags[i]=parser.getValue(e, KEY_READ);
								}
								rows.add(map);
								// Success needs at least one row, so a parsed reply with no mail
								// elements returns false.
								isSuccess=true;
							}
						}
						else{
							// An unparsable reply sends the parser's error text and the app
							// version to the error endpoint, ignores any failure of that report
							// and shows the network error dialog.
							String error_code=XMLParser.error;
							String terminal = Common.version;
							try{
								List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(
										1);
								nameValuePair.add(new BasicNameValuePair("error_txt", error_code));
								nameValuePair.add(new BasicNameValuePair("terminalflg", terminal));
								Common.connect(nameValuePair, Common.sendError());
							}catch(Exception error){
							}
							publishProgress(getResources().getString(R.string.network_error));
						}
					}
					else{
						// A missing reply on a later page shows nothing, and onPostExecute just
						// closes the indicator.
						if (first){
							publishProgress(getResources().getString(R.string.no_messages));
						}
					}
				}
			return isSuccess;
		}


		protected void onPostExecute(Boolean result) {
			pDialog.dismiss();
			if (result){
				// Only here, on the UI thread, do the copies replace the shown state, and the
				// adapter and click listener are rebuilt for them.
				info = rows;
				arrayId = ids;
				unreadFlg = flags;
				adapter=new MessageAdapter(Messages.this, info);
				
				messages_list.setAdapter(adapter);
				
				messages_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// the pull-to-refresh header occupies position 0
						String messageId=ids[position-1];
						String unreadflg=flags[position-1];
						Intent intent = new Intent(Messages.this,IndividualMessage.class);
						intent.putExtra("trainingId", messageId);
						intent.putExtra("unread",unreadflg);
						startActivity(intent);
						// Opening a message finishes this screen.
						finish();
					}
				});
				// Closes whichever pull started this load and clears its flag.
				if (loadMore){
					messages_list.onRefreshComplete();
					loadMore=false;
				}
				else if (update){
					messages_list.onRefreshComplete();
					update=false;
				}
			}
			
			else if (finish){
				// Reached when a later page came back with no rows. It tells the user, closes the
				// indicator and stops bottom pulls.
				Toast.makeText(Messages.this, getResources().getString(R.string.finish_messages), Toast.LENGTH_LONG).show();
				messages_list.onRefreshComplete();
				messages_list.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				loadMore=false;
			}
			else {
				// No reply, an unreadable one or no rows: the pull indicator closes, and a next
				// page that did not come is asked for again on the next pull.
				if (loadMore) pageNum = pageNum-maxNum;
				messages_list.onRefreshComplete();
				loadMore=false;
				update=false;
			}

		}
	}
	
	/**
	 * Returns to Login, clearing the activities above it in the task. This runs after the no-id
	 * error.
	 */
	private void ok_onClick() {
		
		Intent myIntent = new Intent(Messages.this, Login.class);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
        finish();
	}



}
