/*
 * Lists the teams returned for the stored user id and opens a team's board when a row is tapped.
 * onCreate copies the app's configuration into this activity's resources, registers the logout
 * receiver, saves the id in KEY_USERID and starts GetDataTask. That task parses each team element
 * into a row map plus parallel id and participation arrays before binding TeamsAdapter.
 * join_leave_team runs JoinLeaveTask, which posts the user and team to the join or leave service
 * and counts a reply of "0" as success.
 */
package friends;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.ListView;

import common.Common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.fenrevex.R;
import jp.fenrevex.adapters.TeamsAdapter;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utils.XMLParser;

public class Team extends Activity {

	private ProgressDialog pDialog;

	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "teamname";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_PREFECTURE = "prefecture";
	public static final String KEY_AVATAR_URL = "avatar_url";
	public static final String KEY_ADMIN = "adminflg";
	public static final String KEY_STATUS = "statusflg";
	public static final String KEY_PRIVACY = "privacyflg";
	public static final String KEY_PARTICIPANT = "partflg";
	/**
	 * Static copy of the user id, set in onCreate and read by JoinLeaveTask instead of the
	 * instance field.
	 */
	static String KEY_USERID = "";
	static final String KEY_TEAM = "team";

	public String muserid;

	public SharedPreferences pref;
	private ListView list;
	/**
	 * Filled in the background by GetDataTask; entry i belongs to list position i, since this
	 * plain ListView has no header row.
	 */
	private String[] arrayId=null;
	private String[] arrayParti=null;
	private String userid = "";

	static final String URL = Common.getTeams();

	private BroadcastReceiver receiver;
	private IntentFilter intentFilter;
	private TeamsAdapter adapter;

	/**
	 * Unregisters first so the logout receiver is registered once across onCreate and later
	 * resumes.
	 */
	protected void onResume() {
		super.onResume();
		if (receiver != null) unregisterReceiver(receiver);
		registerReceiver(receiver, intentFilter);
	}

	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) unregisterReceiver(receiver);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Started inside the hub, this tab gets resources of its own; they take the app's
		// language, which Main chose.
		getResources().updateConfiguration(getApplication().getResources().getConfiguration(), null);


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

		setContentView(R.layout.tab_team);


		// get user id from shared preferences
		pref = getSharedPreferences("pref",Activity.MODE_PRIVATE);
		userid = pref.getString("userid", "");

		// trim the user id
		userid = userid.trim();
		KEY_USERID = userid;
		getData();

	}

	private void getData() {
		new GetDataTask().execute();
	}

	/**
	 * Expects four strings in the order team id, name, action and list position, and hands them on
	 * to JoinLeaveTask unchanged.
	 */
	public void join_leave_team(String... teamId_Name_Action_Position) {
		String teamId = teamId_Name_Action_Position[0];
		String teamName = teamId_Name_Action_Position[1];
		String action = teamId_Name_Action_Position[2];
		String mPosition = teamId_Name_Action_Position[3];
		new JoinLeaveTask().execute(teamId,teamName,action,mPosition);

	}

	// AsyncTask to load the teams without blocking the UI thread
	class GetDataTask extends AsyncTask<Void, String, Boolean> {

		AlertDialog.Builder builder = new AlertDialog.Builder(Team.this);
		XMLParser parser = new XMLParser();
		String xml = "";
		/**
		 * Each task builds its own row list, so a failed parse leaves it empty.
		 */
		ArrayList<HashMap<String, String>> info = new ArrayList<HashMap<String, String>>();

		protected void onPreExecute() {
			// Showing progress dialog
			super.onPreExecute();
			pDialog = new ProgressDialog(Team.this);
			pDialog.setMessage(getResources().getString(R.string.wait));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}


		@Override
		protected void onProgressUpdate(String... values) {
			if (values[0].equals(getResources().getString(R.string.data_error))){
				pDialog.dismiss();
				builder.setTitle(R.string.title_error);
				builder.setMessage(values[0]);
				builder.setPositiveButton(R.string.ok_button,null);
				AlertDialog alert = builder.create();
				alert.show();
			}
		}


		@Override
		protected Boolean doInBackground(Void... params) {
			boolean isSuccess=false;

			xml = parser.getTeams(URL, userid);
			Document doc = parser.getDomElement(xml); 
			// Any non-null document counts as success, even one with no team elements, which gives
			// an empty list.
			if (doc!=null){
				NodeList nl = doc.getElementsByTagName(KEY_TEAM);
				int size=nl.getLength();
				arrayId=new String[size];
				arrayParti=new String[size];
				for (int i = 0; i < nl.getLength(); i++) {
					// creating new HashMap
					HashMap<String, String> map = new HashMap<String, String>();
					Element e = (Element) nl.item(i);

					/// adding each child node to HashMap key => value
					map.put(KEY_ID, parser.getValue(e, KEY_ID));
					map.put(KEY_NAME, parser.getValue(e, KEY_NAME));
					map.put(KEY_PREFECTURE, parser.getValue(e, KEY_PREFECTURE));
					map.put(KEY_AVATAR_URL, parser.getValue(e, KEY_AVATAR_URL));
					// restore the characters escaped by the server
					String mDescription = parser.getValue(e, KEY_DESCRIPTION);
					// Each marker stands for one character, and a description without markers
					// passes through unchanged.
					mDescription = mDescription.replaceAll(";;;@@aaa@@;;;", "&");
					mDescription = mDescription.replaceAll(";;;@@bbb@@;;;", "\"");
					mDescription = mDescription.replaceAll(";;;@@ccc@@;;;", "'");
					mDescription = mDescription.replaceAll(";;;@@ddd@@;;;", "<");
					mDescription = mDescription.replaceAll(";;;@@eee@@;;;", ">");
					map.put(KEY_DESCRIPTION, mDescription);
					map.put(KEY_ADMIN, parser.getValue(e, KEY_ADMIN));
					map.put(KEY_STATUS, parser.getValue(e, KEY_STATUS));
					map.put(KEY_PRIVACY, parser.getValue(e, KEY_PRIVACY));
					map.put(KEY_PARTICIPANT, parser.getValue(e, KEY_PARTICIPANT));
					arrayId[i]=parser.getValue(e, KEY_ID);
					arrayParti[i]=parser.getValue(e, KEY_PARTICIPANT);
					info.add(map);
				}
				isSuccess=true;
			}
			else{
				// The error dialog offers only OK, which closes the dialog and leaves this screen
				// open.
				publishProgress(getResources().getString(R.string.data_error));
			}
			return isSuccess;
		}


		@Override
		protected void onPostExecute(Boolean result) {
			// Binds the adapter whether or not loading worked, so a failure shows an empty list
			// once the progress dialog closes.
			list = (ListView)findViewById(R.id.list_view_teams);
			adapter=new TeamsAdapter(Team.this, info);

			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					String teamId = arrayId[position];
					// The row's map, which the join and withdraw buttons update.
					String mParti = info.get(position).get(KEY_PARTICIPANT);
					// Starts TeamBBS with the team id and participation flag; this tab is not
					// finished, so it stays beneath the board.
					Intent intent = new Intent(Team.this, TeamBBS.class);
					//add data to intent
					intent.putExtra("teamid", teamId);
					intent.putExtra("participant", mParti);
					startActivity(intent);	        
				}
			});
			pDialog.dismiss();
		}

	}

	public class JoinLeaveTask extends AsyncTask<String, String, Boolean> {
		String teamId = "";
		String teamName;
		String action;
		String userId;
		String position;
		@Override
		protected Boolean doInBackground(String... params) {
			boolean isSuccess=false;
			teamId = params[0];
			teamName = params[1];
			action = params[2];
			position = params[3];
			// Reads the static id; an empty id skips the request and returns false.
			userId = KEY_USERID;
			if (!userId.equals("")){

				String url = "";
				String strcline="";
				try{
					List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(
							1);
					nameValuePair.add(new BasicNameValuePair("user_id", userId));
					nameValuePair.add(new BasicNameValuePair("group_id", teamId));
					nameValuePair.add(new BasicNameValuePair("group_nam", teamName));
					// The trimmed action selects the endpoint, either join or leave.
					if(action.trim().equals("join")){
						url = Common.joinTeam();
					}
					else if(action.trim().equals("leave")){
						url = Common.leaveTeam();
					}
					strcline = Common.connect(nameValuePair, url);
					// Only a trimmed reply of exactly "0" counts as success, and any exception
					// while posting leaves the result false.
					if(strcline.trim().equals("0")){
						isSuccess =true;
					}
				}catch(Exception error){

				}
			}
			return isSuccess;
		}


		@Override
		protected void onPostExecute(Boolean result) {
			if(result){

			}
		}

	}


}
