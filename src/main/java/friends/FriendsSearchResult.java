/*
 * Shows the users that match a search text passed in the launching intent. onCreate reads that
 * text and the stored user id from the "pref" preferences, wires the bottom navigation bar and
 * starts GetDataTask. The task fetches the search result XML off the main thread, turns each
 * friend element into a map of field values and copies each id into arrayId at the same index.
 * onPostExecute binds the maps to the list, shows the term and the row count, and opens
 * IndividualFriendView for a tapped row by looking up arrayId at that row's position. A logout
 * broadcast closes the screen.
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
import jp.fenrevex.Training;
import jp.fenrevex.adapters.FriendsSearchAdapter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utils.XMLParser;

public class FriendsSearchResult extends Activity {
	public TextView home, diaries, record, more, friends_2, search_term, num_result;	 	
	public Button back;
	
	private ProgressDialog pDialog;
	FriendsSearchAdapter adapter;
	/**
	 * Ids of the result rows in list order, so index i belongs to list position i. It stays null
	 * until the background task reaches a parsed document, and it is read by the row click
	 * listener.
	 */
	public String[] arrayId = null;
	public String searchTxt = "";
	public String userid = "";
	ListView list;
	
	// Shared preferences
	SharedPreferences pref;
	
	// XML node keys
	public static final String KEY_ID = "id";
	public static final String KEY_SURNAME = "surname";
	public static final String KEY_NAME = "name";
	public static final String KEY_RELATION = "relation";
	public static final String KEY_AVATAR_URL = "avatar_url";
	public static final String KEY_PREFECTURE = "prefecture";
	public static final String KEY_ABOUT = "about";
	public static final String KEY_FRIENDFLG = "friendflg";
	static final String KEY_FRIEND = "friend";
	
	/**
	 * Built once, when the class is first loaded, and shared by every instance of this screen.
	 */
	static final String URL = Common.searchFriends();
	
	ImageView ic_noti;

    boolean notifications;
	
	private BroadcastReceiver receiver;
	private IntentFilter intentFilter;
	
	@Override
	protected void onResume() {		
		super.onResume();
		registerReceiver(receiver, intentFilter);
		// Read again on every resume, so a change to the flag made on another screen shows when
		// the user comes back here.
		notifications = pref.getBoolean("notifications", false);
		 if (notifications) {
			 ic_noti.setVisibility(View.VISIBLE);
		 } else {
			 ic_noti.setVisibility(View.INVISIBLE);
		 }
	}
	
	@Override
	protected void onPause() {		
		super.onPause();
		// Applies a fade to the transition that runs as this screen is left.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);	 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		intentFilter = new IntentFilter();
        intentFilter.addAction("com.package.ACTION_LOGOUT");
        
        // Closes this screen when the logout action is broadcast, so it does not stay in the back
        // stack after logout.
        receiver = new BroadcastReceiver() {
          
    		@Override
    		public void onReceive(Context context, Intent intent) {
    				Log.d("onReceive","Logout in progress");
    				finish();			
    		}
    	};
    		
        registerReceiver(receiver, intentFilter);
		setContentView(R.layout.layout_friend_search_result);
		
		Intent intent = getIntent();
		// getStringExtra returns null when the extra is absent, and the value is passed to the
		// request and to search_term unchanged.
		searchTxt = intent.getStringExtra("searchtxt");
				
		pref = getSharedPreferences("pref", MODE_PRIVATE);
		userid = pref.getString("userid", "");
		// Surrounding whitespace is stripped; with no stored id the value is the empty string.
		userid = userid.trim();
		notifications = pref.getBoolean("notifications", false);
				 
		home = (TextView)findViewById(R.id.home);
        diaries = (TextView)findViewById(R.id.diaries);
        record = (TextView)findViewById(R.id.record);
        friends_2 = (TextView)findViewById(R.id.friends);
        more = (TextView)findViewById(R.id.more);
		back = (Button)findViewById(R.id.back);
		num_result = (TextView)findViewById(R.id.num_result);
		search_term = (TextView)findViewById(R.id.search_term);
		ic_noti = (ImageView)findViewById(R.id.ic_noti);
		
		 if (notifications) {
			 ic_noti.setVisibility(View.VISIBLE);
		 } else {
			 ic_noti.setVisibility(View.INVISIBLE);
		 }		
		 
		// Started only after the result views are looked up, because onPostExecute writes into
		// search_term and num_result.
		new GetDataTask().execute();
		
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
	}
    
    private void back_onClick() {
    	finish();
	}
    
    /**
     * Goes to home screen
     */
    private void home_onClick() {
    	Intent myIntent = new Intent(FriendsSearchResult.this, Home.class);
    	// REORDER_TO_FRONT brings an existing Home instance forward instead of stacking a new one,
    	// and finish removes this screen from the back stack.
    	myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    	startActivity(myIntent);
    	finish();	
	}
    
    /**
     * Goes to training diaries
     */
    private void diaries_onClick() {
    	// No flags are set here, so a new Training instance is started before this screen closes.
    	Intent myIntent = new Intent(FriendsSearchResult.this, Training.class);
    	startActivity(myIntent);
    	finish();	
	}
    
    /**
     * Goes to user records
     */
    private void record_onClick() {
    	Intent myIntent = new Intent(FriendsSearchResult.this, Record.class);
    	startActivity(myIntent);
    	finish();	
	}
    
    /**
     * Goes to friends and groups
     */
    private void friends_onClick() {
    	Intent myIntent = new Intent(FriendsSearchResult.this, FriendsDiariesMain.class);
    	myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    	startActivity(myIntent);
    	finish();	
	}
    
    /**
     * Goes to more options
     */
    private void more_onClick() {   	
    	Intent myIntent = new Intent(FriendsSearchResult.this, More.class);
    	startActivity(myIntent);
    	finish();	
	}
	
	/**
	 * Fetches and parses the search result on a worker thread, then builds the list on the main
	 * thread; info and arrayId are filled in the same loop so their indexes stay aligned.
	 */
	class GetDataTask extends AsyncTask<Void, String, Boolean> {
	    	private boolean result = false;
	    	ArrayList<HashMap<String, String>> info = new ArrayList<HashMap<String,String>>();
	    	XMLParser parser = new XMLParser();
	    	String xml = "";
	    	String friendid = "";
	    	
	    	protected void onPreExecute() {
	    		super.onPreExecute();
	    		pDialog = new ProgressDialog(FriendsSearchResult.this);            
				pDialog.setMessage(getResources().getString(R.string.wait));     
               	pDialog.setIndeterminate(false);
               	// Cancelable only means the back key can close the dialog; the task keeps running
               	// and dismisses it again in onPostExecute.
               	pDialog.setCancelable(true);
                pDialog.show();
	    	}
	    	
			@Override
			protected Boolean doInBackground(Void... params) {
				
				
				// When this returns null, parsing is skipped, info stays empty and the list shows
				// zero rows.
				xml = parser.getXmlSearchResult(URL,userid,searchTxt);
						
		        // Check if no error occured
				if(xml!=null) {
					Document doc = parser.getDomElement(xml); // getting DOM element             
		            NodeList nl = doc.getElementsByTagName(KEY_FRIEND);          
		            int total = nl.getLength();
		            // Sized to the number of friend elements, for example 3 elements give slots 0
		            // to 2, so every row position has an id.
		            arrayId = new String[total];
		            
		            // Looping through all the items and adding them to Hashmap
		            for (int i = 0; i < nl.getLength(); i++) {
		            	// creating new Hashmap
		            	HashMap<String, String> map = new HashMap<String, String>();
		            	Element e = (Element) nl.item(i);
		            	
		            	// adding each child node to Hashmap key => values
		                map.put(KEY_ID, parser.getValue(e, KEY_ID));
		                map.put(KEY_SURNAME, parser.getValue(e, KEY_SURNAME));
		                map.put(KEY_NAME, parser.getValue(e, KEY_NAME));
		                map.put(KEY_RELATION, parser.getValue(e, KEY_RELATION));
		                map.put(KEY_AVATAR_URL, parser.getValue(e, KEY_AVATAR_URL));
		                map.put(KEY_PREFECTURE, parser.getValue(e, KEY_PREFECTURE));
		                map.put(KEY_ABOUT, parser.getValue(e, KEY_ABOUT));
		                map.put(KEY_FRIENDFLG, parser.getValue(e, KEY_FRIENDFLG));
		                // Same value as the map's KEY_ID, kept apart so the click handler can find
		                // the id by position without reading the adapter.
		                arrayId[i] = parser.getValue(e, KEY_ID);
		                info.add(map);
		            }
				} 	    		
				return result;
			}
			
			protected void onPostExecute(Boolean result) {
				list = (ListView)findViewById(R.id.list_search_result);
				
	            // The adapter is created here and not in doInBackground because views may only be
	            // touched on the main thread.
	            adapter = new FriendsSearchAdapter(FriendsSearchResult.this, info);
			     
	            // Binding data
	            list.setAdapter(adapter);
	            
	            // Taken from the list after the adapter is bound, so it is the row count the
	            // adapter reports; with a null response it is "0".
	            String size = String.valueOf(list.getCount());
	            search_term.setText(searchTxt);
	            num_result.setText(size);
			     
	            // Click event for single list row
	            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    		// Source 1 tells IndividualFriendView to remove its message button from
			    		// the layout.
			    		int source = 1; //From search result			    		
			    		String friendId = arrayId[position];
			    		Intent myIntent = new Intent(FriendsSearchResult.this, IndividualFriendView.class);
			    		//Pass friend id
			    		myIntent.putExtra("trainingId",friendId); 
			    		myIntent.putExtra("source",source); 
			            startActivity(myIntent);
			    	}
				});
	            
	            // Dismissed only after the list, term and count are set, so the dialog covers the
	            // whole load.
	            pDialog.dismiss();
			}
		}
}
