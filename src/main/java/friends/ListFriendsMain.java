/*
 * Loads a friend list from one of three XML endpoints chosen by the "source" extra and parses each
 * friend node into a map for FriendsAdapter. GetDataTask fills the rows in the background and, in
 * parallel, fills arrayId (and f_name/f_surname in mode 2). The click listener set in
 * onPostExecute reads those arrays by list position, so the arrays and the adapter rows must keep
 * the same index order. A logout broadcast finishes the screen, and the notification icon follows
 * the stored preference. Menu taps open another screen and finish this one.
 */
package friends;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import common.Common;

import home.Home;

import java.util.ArrayList;
import java.util.HashMap;

import jp.fenrevex.More;
import jp.fenrevex.R;
import jp.fenrevex.Record;
import jp.fenrevex.SendMessage;
import jp.fenrevex.Training;
import jp.fenrevex.adapters.FriendsAdapter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utils.XMLParser;

/**
 * Friend list screen. The "source" extra selects the mode: 3 lists friends shared with "friendid",
 * 2 opens SendMessage on tap, 4 lists the friend requests and opens the profile to accept one, and
 * any other value opens IndividualFriendView.
 */
public class ListFriendsMain extends Activity {
	ListView list;
	FriendsAdapter adapter;
	public TextView home;
	public TextView diaries;
	public TextView record;
	public TextView friends_2;
	public TextView more;
	public Button back;
	
	private ProgressDialog pDialog;
	
	private BroadcastReceiver receiver;
	private IntentFilter intentFilter;
	
	SharedPreferences pref;
	
	/**
	 * Index i holds the id of the i-th friend node, which is also the i-th list row.
	 */
	public String[] arrayId = null;
	/**
	 * Allocated only in mode "2" and left null otherwise; only the mode "2" click branch reads
	 * f_name and f_surname.
	 */
	public String[] f_name = null;
	public String[] f_surname = null;
	private String userid = "";
	/**
	 * Set only in mode "3", from the "friendid" extra, and sent together with userid to the
	 * common-friends endpoint.
	 */
	private String f_id = "";
	/**
	 * Static, so all instances share it; each list sets it again from its own intent when it is
	 * created or resumed.
	 */
	public static String source;
	
	ImageView ic_noti; 
	boolean notifications;
	
	//All static variables
	static final String URL = Common.getFriendInfo();
    // XML node keys
    static final String KEY_FRIEND = "friend"; // parent node
    static final String KEY_ID = "id";
    /**
     * Map keys for each row; the row maps built from them are what FriendsAdapter receives.
     */
    public static final String KEY_SURNAME = "surname";
    public static final String KEY_NAME = "name";
    public static final String KEY_RELATION = "relation";
    public static final String KEY_AVATAR_URL = "avatar_url";
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// The receiver is registered in onCreate and stays registered through onPause, so
    	// unregistering here before registering again keeps a single registration until onDestroy
    	// removes it.
    	if (receiver != null) unregisterReceiver(receiver);
    	registerReceiver(receiver, intentFilter);
    	// Missing extras default to 1, which selects the IndividualFriendView path.
    	source = String.valueOf(getIntent().getIntExtra("source", 1));
        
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
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (receiver != null) unregisterReceiver(receiver);
    }
    
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		intentFilter = new IntentFilter();
        intentFilter.addAction("com.package.ACTION_LOGOUT");
        
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("onReceive","Logout in progress");
                finish();
            }
        };
        
        registerReceiver(receiver, intentFilter);
        
		setContentView(R.layout.layout_friends_search);
        
		pref = getSharedPreferences("pref", MODE_PRIVATE);
		userid = pref.getString("userid", "");
    	userid = userid.trim();
    	
    	notifications = pref.getBoolean("notifications", false);
    	
    	/** read which screen opened this list */
    	Intent intent = getIntent();
    	// The int extra is turned into a string, so every mode check below compares against "2",
    	// "3" or "4".
    	source = String.valueOf(intent.getIntExtra("source", 1));
    	
    	if(source.equals("3")){
    		f_id = intent.getStringExtra("friendid");
    	}
		
		home = (TextView) findViewById(R.id.home);
		diaries = (TextView) findViewById(R.id.diaries);
		record = (TextView) findViewById(R.id.record);
		friends_2 = (TextView) findViewById(R.id.friends);
		more = (TextView) findViewById(R.id.more);

		back = (Button) findViewById(R.id.back);
		ic_noti = (ImageView) findViewById(R.id.ic_noti);
		
		if(notifications){
        	ic_noti.setVisibility(View.VISIBLE);
        }else{
        	ic_noti.setVisibility(View.INVISIBLE);
        }
		
		/** perform this action when the any menu button is clicked */
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back_onClick();
			}
		});
		home.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				home_onClick();
			}
		});
		diaries.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				diaries_onClick();
			}
		});
		record.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				record_onClick();
			}
		});
		friends_2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				friends_onClick();
			}
		});
		more.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				more_onClick();
			}
		});
		
		// Started only after every view is bound, since onPostExecute looks up the list view and
		// uses the bound fields.
		new GetDataTask().execute();
	}
	
	/** perform this action when the any menu button is clicked */
	private void back_onClick(){
		finish();
	}
	private void home_onClick(){
		Intent next_view = new Intent(this, Home.class);
		
		next_view.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(next_view);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
		finish();
	}
	private void diaries_onClick(){
		Intent next_view = new Intent(this, Training.class);
		
		startActivity(next_view);
		
		finish();
	}
	private void record_onClick(){
		Intent next_view = new Intent(this, Record.class);
		
		startActivity(next_view);
		
		finish();
	}
	private void friends_onClick(){
		Intent next_view = new Intent(this, FriendsDiariesMain.class);
		
		next_view.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(next_view);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
		finish();
	}
	private void more_onClick(){
		Intent next_view = new Intent(this, More.class);
		
		startActivity(next_view);
		
		finish();
	}
	/**
	 *  Get and Show Search List
	 *  Background Async Task
	 * **/
	class GetDataTask extends AsyncTask<Void, String, Boolean>{
		
		/**
		 * Each task has its own parser and result list, so a new task starts with empty rows.
		 */
		XMLParser parser = new XMLParser();
	    String xml = "";
	    
	    String friendid = "";

		ArrayList<HashMap<String, String>> info = new ArrayList<HashMap<String, String>>();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Showing progress dialog before making http request
			pDialog = new ProgressDialog(ListFriendsMain.this);
			pDialog.setMessage(ListFriendsMain.this.getResources().getString(R.string.wait));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			boolean DONE = false;
			
			// Mode 3 asks for friends common to userid and f_id, mode 4 asks for the pending
			// requests, and any other mode loads the plain friend list.
			if(source.equals("3")){
				String murl = Common.getComFriend();
				xml = parser.getCommonFriends(murl, userid, f_id);
			}else if(source.equals("4")){
				xml = parser.getXmlFromUrl(Common.friendRequest(), userid);
			}else{
				xml = parser.getXmlFromUrl(URL, userid);
			}
			
			Document doc = parser.getDomElement(xml); // getting DOM element
			NodeList nl = doc.getElementsByTagName(KEY_FRIEND);
			// looping through all friend nodes <friend>
			
			int countCh = nl.getLength();
			// The arrays are sized to the node count; zero nodes give empty arrays and an empty
			// list with nothing to tap.
			arrayId = new String[countCh];
			/** arrays for the user details */
			if(source.trim().equals("2")){
				f_name = new String[countCh];
				f_surname = new String[countCh];
			}
			
			for (int i = 0; i < nl.getLength(); i++) {
				// creating new HashMap
				HashMap<String, String> map = new HashMap<String, String>();
				Element e = (Element) nl.item(i);
				// adding each child node to HashMap key => value
				map.put(KEY_ID, parser.getValue(e, KEY_ID));
				map.put(KEY_SURNAME, parser.getValue(e, KEY_SURNAME));
				map.put(KEY_NAME, parser.getValue(e, KEY_NAME));
				if(source.equals("3")){
					// In mode 3 the relation column is fixed at "0" rather than read from the
					// node.
					map.put(KEY_RELATION, "0");
				}else{
					map.put(KEY_RELATION, parser.getValue(e, KEY_RELATION));
				}
				map.put(KEY_AVATAR_URL, parser.getValue(e, KEY_AVATAR_URL));
				
				// The same id as the row map, kept in an array so the click handler can look it up
				// by position.
				arrayId[i] = parser.getValue(e, KEY_ID);
				
				if(source.trim().equals("2")){
					f_name[i] = parser.getValue(e, KEY_NAME);
					f_surname[i] = parser.getValue(e, KEY_SURNAME);
				}
				
				// adding HashList to ArrayList
				info.add(map);
			}
			return DONE;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// The screen was left while loading: its list and dialog are gone with it.
			if (isFinishing()) return;
			/**Updating parsed XML data into ListView*/
			list = (ListView) findViewById(R.id.list);
			// Rows reach the adapter in node order, which matches the order of the arrays.
			adapter = new FriendsAdapter(ListFriendsMain.this, info);

			list.setAdapter(adapter);
			
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// The tapped position indexes the arrays directly; for example, the third row
					// (position 2) reads arrayId[2], the id of the third friend node.
					String friendId = arrayId[position];
					
					if(source.equals("2")){
						String name = f_name[position];
						String surname = f_surname[position];
						
						//go to send message page
						Intent nextView = new Intent(ListFriendsMain.this, SendMessage.class);
						nextView.putExtra("userid", userid);
						nextView.putExtra("friendid", friendId); //id of friend
						nextView.putExtra("name", name);
						nextView.putExtra("surname", surname);
						nextView.putExtra("source", 1);
						
						startActivity(nextView);
					}else{
						// go to individual friend page
						Intent nextView = new Intent(ListFriendsMain.this, IndividualFriendView.class);
						// Integer.valueOf("3") forwards the int 3, the same type
						// IndividualFriendView would read for an int "source" extra.
						if(source.equals("3")){
							// Mode 3 forwards its source and mode 4 (a request) opens the profile
							// as one to accept; otherwise IndividualFriendView gets no "source" extra.
							nextView.putExtra("source", Integer.valueOf(source));
						}else if(source.equals("4")){
							nextView.putExtra("source", 2);
						}
						// The friend's id is sent under the "trainingId" extra key.
						nextView.putExtra("trainingId", friendId);
						
						startActivity(nextView);
					}
				}
			});
			
			// The dialog is dismissed only after the list and its listener are in place; if the
			// screen is finishing, the early return skips this.
			pDialog.dismiss();
		}
	}
}
