/*
 * Shows one user's profile and offers a message or request button whose role depends on the screen
 * that opened it. onCreate finishes at once when the "finish" extra is true; otherwise it reads
 * the friend id and source from the intent, looks up the views, adjusts the button for the source
 * and starts GetDataTask. The task posts the own and the friend's user id to the profile endpoint,
 * reads the JSON array reply by fixed positions and starts the avatar load. onPostExecute fills in
 * the text fields, blanking each one whose visibility level is 4. message_onClick opens
 * SendMessage with the shown names and both ids, and a logout broadcast closes the screen.
 */
package friends;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import common.Common;

import home.Home;

import java.util.ArrayList;
import java.util.List;

import jp.fenrevex.More;
import jp.fenrevex.R;
import jp.fenrevex.Record;
import jp.fenrevex.SendMessage;
import jp.fenrevex.Training;
import jp.fenrevex.image.ImageLoader;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class IndividualFriendView extends Activity {
	public TextView message_btn, surname_txt, name_txt,sex_txt, dob_txt,about_txt,team_txt,prefecture_txt;
	public ImageView avatar;
	String userid = "";
	
	/**
	 * Friend's user id from the "trainingId" extra; String.valueOf turns an absent extra into the
	 * text "null".
	 */
	String f_userId;
	public ImageLoader imageLoader; 
	
	private BroadcastReceiver receiver;
	private IntentFilter intentFilter;
	
	// Shared preferences
	SharedPreferences pref;
	/**
	 * Which screen opened this one: 0 when the extra is missing, 1 from search results, 2 for a
	 * friend request, 3 also handled in onCreate.
	 */
	public int source;
	public TextView home, diaries, record, more, friends_2;	 	
	public Button back;
	
	public ImageView ic_noti;

    boolean notifications;
	
	boolean message_result;
	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(receiver, intentFilter);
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
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);	
		unregisterReceiver(receiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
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
     
        // Lets a caller close this screen by sending an intent with "finish" set to true; it
        // finishes before any layout is set, so no views are looked up and no task starts.
        boolean finish = getIntent().getBooleanExtra("finish", false);
        
        if(finish){
            finish();
        } else {
		
			setContentView(R.layout.layout_individual_friend_view);
			Intent intent = getIntent();
			f_userId = String.valueOf(intent.getCharSequenceExtra("trainingId"));	
					
			 pref = getSharedPreferences("pref", MODE_PRIVATE);
			 userid = pref.getString("userid", "");
			 userid = userid.trim();
			 source = intent.getIntExtra("source", 
					 0);
			 notifications = pref.getBoolean("notifications", false);
			 	 
			 home = (TextView)findViewById(R.id.home);
		     diaries = (TextView)findViewById(R.id.diaries);
		     record = (TextView)findViewById(R.id.record);
		     friends_2 = (TextView)findViewById(R.id.friends);
		     more = (TextView)findViewById(R.id.more);
			 back = (Button)findViewById(R.id.back);
			 ic_noti = (ImageView)findViewById(R.id.ic_noti);
			 
			 if (notifications) {
				 ic_noti.setVisibility(View.VISIBLE);
			 } else {
				 ic_noti.setVisibility(View.INVISIBLE);
			 }
			 surname_txt = (TextView)findViewById(R.id.surname_txt);
			 name_txt = (TextView)findViewById(R.id.name_txt);
			 sex_txt = (TextView)findViewById(R.id.sex_txt);
			 dob_txt = (TextView)findViewById(R.id.dob_txt);
			 message_btn = (TextView)findViewById(R.id.message_btn);
			 
			 // Source 1 removes the button from the layout (GONE), 3 hides it but keeps its space
			 // (INVISIBLE), 2 relabels it to accept the request, and 0 or any other value keeps
			 // the layout's label.
			 switch(source){
				 case 1:
					 message_btn.setVisibility(View.GONE);
					 break;
					 
				 case 2:
					 //Button accepts the friend request
					 message_btn.setText(R.string.accept_request);
					 break;
					 
				 case 3:
					 message_btn.setVisibility(View.INVISIBLE);
					 break;
					 
				 default:
					 break;
			 }
			 
			 about_txt = (TextView)findViewById(R.id.about_txt);
			 team_txt = (TextView)findViewById(R.id.team_txt);
			 prefecture_txt = (TextView)findViewById(R.id.prefecture_txt);
			 	 
			 // Started after every profile view is looked up, because onPostExecute writes into
			 // them.
			 new GetDataTask().execute();
			 
			 message_btn.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					 message_onClick();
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
		}
	}
	
	 /**
	  * Loads the profile on a worker thread into its own fields, which onPostExecute then copies
	  * into the views on the main thread.
	  */
	 class GetDataTask extends AsyncTask<Void, String, Boolean> {		 		 
		 	/**
		 	 * Only teams starts as the empty string, so team_txt is cleared when the user has no
		 	 * teams; the other strings start as null.
		 	 */
		 	String surname, name, avatarurl, fullpic, sex, dob, prefecture, about,teams="";
         	int visSex, visDob, visPrefecture, visAbout,  numTeams;

			@Override
			protected Boolean doInBackground(Void... params) {
				 boolean result = true;
                 imageLoader = new ImageLoader(IndividualFriendView.this); 
					// Request parameters: own user id and friend's user id
					 List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
		        	 nameValuePair.add(new BasicNameValuePair("userid", userid));
		        	 nameValuePair.add(new BasicNameValuePair("f_user_id", f_userId));
		        		
			        // Call and pass values to server
		        	try {
		        		//Calls the function connect  and pass the variables
			        	String strcline = Common.connect(nameValuePair, Common.getIndFriendInfo());
			        	// Fields are read by position: 1 and 2 names, 3 avatar path, 7 to 14 pairs
			        	// of visibility level and value for sex, birth date, prefecture and about,
			        	// 19 team count, 20 team rows.
			        	JSONArray profile = new JSONArray(strcline);

			        	surname = profile.getString(1);
			        	name = profile.getString(2);
			        	avatarurl = profile.getString(3);
			        	// The first three characters of the path are dropped before Common.server
			        	// is put in front to form the full URL.
			        	avatarurl = avatarurl.substring(3);
						avatarurl = Common.server + avatarurl;
	                	// Same URL with every occurrence of "_sq_s" removed.
	                	fullpic = avatarurl.replaceAll("_sq_s","");
	                	// Integer.valueOf throws NumberFormatException on non-numeric text, which
	                	// the catch below handles like any other parse or network failure.
	                	visSex = Integer.valueOf(profile.getString(7));
	                	sex = profile.getString(8);	
	                	visDob = Integer.valueOf(profile.getString(9));
				    	dob = profile.getString(10);
	                	visPrefecture = Integer.valueOf(profile.getString(11));
				    	prefecture = profile.getString(12);
	                	visAbout = Integer.valueOf(profile.getString(13));
				    	about = profile.getString(14);
				    	numTeams = Integer.valueOf(profile.getString(19));
				    	// Team rows are read only when the count is positive; each row holds the
				    	// name at index 1 and the status at index 2. For example, rows ("A",
				    	// status 1) and ("B", status 3) give "A\r\n".
				    	if (numTeams > 0) {
				    		JSONArray teamRows = profile.getJSONArray(20);
				    		StringBuilder teamList = new StringBuilder();
				    		for (int i = 0; i < teamRows.length(); i++) { 
				    			JSONArray teamRow = teamRows.getJSONArray(i);
				    			int userTeamStatus = Integer.valueOf(teamRow.getString(2));
				    			// Teams with status 3 are not listed
					    		if (userTeamStatus != 3) {
					    			teamList.append(teamRow.getString(1)).append("\r\n");
					    		}
				    		}
				    		teams = teamList.toString();
				    	}

				    	avatar = (ImageView)findViewById(R.id.avatar);
		    			imageLoader.DisplayImage(avatarurl, avatar, 70);
		        	}
		        	catch(Exception e) {
		        		e.printStackTrace();
		        		// Publishes the connection error message as a progress update; the method
		        		// still returns true, so onPostExecute writes the field values as they
		        		// stand.
		        		publishProgress(getResources().getString(R.string.connection_error));
		        	}
		    	
					return result;
				}
				
				@Override
				protected void onPostExecute(final Boolean result) {

					if(result) {
						    //Fill in surname and name here
						    surname_txt.setText(surname);
						    name_txt.setText(name);
						    
						    //Hide sex when its visibility level is 4
						    if(visSex!=4) {
						    	sex_txt.setText(sex);
						    } else {
						    	sex_txt.setText("");
						    }
						    //Hide dob when its visibility level is 4
						    if(visDob!=4) {
						    	dob_txt.setText(dob);
						    } else {
						    	dob_txt.setText("");
						    }
						    //Hide prefecture when its visibility level is 4
						    if(visPrefecture!=4) {
						    	prefecture_txt.setText(prefecture);
						    } else {
						    	prefecture_txt.setText("");
						    }
						    //Hide about when its visibility level is 4
						    if(visAbout!=4) {
						    	about_txt.setText(about);
						    } else {
						    	about_txt.setText("");
						    }
						    
						    // Each listed team name ends in a CRLF, so the text view shows one
						    // team per line.
						    team_txt.setText(teams);
			         } 	
			    }
			}	
	
		private void message_onClick() {
				// Names come from the text views, so they are empty if the profile has not loaded
				// yet.
				String surname_f = surname_txt.getText().toString();
		        String name_f = name_txt.getText().toString();
		        
		        Intent myIntent = new Intent(IndividualFriendView.this, SendMessage.class);
		        // Source 0 is passed on as 1 and source 2 stays 2; for any other source no
		        // "source" extra is added.
		        if(source==0) {
		        	myIntent.putExtra("source", 1);
		        } else if (source==2){
		        	myIntent.putExtra("source", 2);
		        }

		        myIntent.putExtra("surname", surname_f);
				myIntent.putExtra("name", name_f);
				myIntent.putExtra("userid", userid);
				myIntent.putExtra("friendid", f_userId);
		        startActivity(myIntent);  
		}
		
	    private void back_onClick() {
	    	finish();
		}
	    
	    /**
	     * Goes to home screen
	     */
	    private void home_onClick() {
	    	Intent myIntent = new Intent(IndividualFriendView.this, Home.class);
	    	// REORDER_TO_FRONT brings an existing Home instance forward instead of stacking a new
	    	// one, and finish removes this profile screen.
	    	myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    	startActivity(myIntent);
	    	finish();	
		}
	    
	    /**
	     * Goes to training diaries
	     */
	    private void diaries_onClick() {
	    	Intent myIntent = new Intent(IndividualFriendView.this, Training.class);
	    	startActivity(myIntent);
	    	finish();	
		}
	    
	    /**
	     * Goes to user records
	     */
	    private void record_onClick() {
	    	Intent myIntent = new Intent(IndividualFriendView.this, Record.class);
	    	startActivity(myIntent);
	    	finish();	
		}
	    
	    /**
	     * Goes to friends and groups
	     */
	    private void friends_onClick() {
	    	// FriendsDiariesMain is reordered to the front like Home; Training, Record and More
	    	// are started as new instances.
	    	Intent myIntent = new Intent(IndividualFriendView.this, FriendsDiariesMain.class);
	    	myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    	startActivity(myIntent);
	    	finish();	
		}
	    
	    /**
	     * Goes to more options
	     */
	    private void more_onClick() {   	
	    	Intent myIntent = new Intent(IndividualFriendView.this, More.class);
	    	startActivity(myIntent);
	    	finish();	
		}
}
