/*
 * Shows the team settings menu, where the two team entries and the bottom navigation row each lead
 * to another screen through a private click handler. onCreate wires every text view to its
 * handler. Handlers that leave build an explicit Intent and finish() this screen so it does not
 * stay on the back stack. A logout broadcast closes the screen through two receivers: one
 * registered in onCreate and released in onDestroy, and another created on each onResume and
 * released in onPause.
 */
package friends;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import home.Home;

import jp.fenrevex.More;
import jp.fenrevex.R;
import jp.fenrevex.Record;
import jp.fenrevex.Training;

public class TeamSettings extends Activity
{
	public TextView home;
	public TextView diaries;
	public TextView record;
	public TextView friends_2;
	public TextView more;
	public TextView team_create;
	public TextView team_manage;
	//SharedPreferenceインスタンス
	public SharedPreferences pref;
	
	// BroadcastReceiver受信用変数
  private BroadcastReceiver receiver;
  /**
   * Holds on to the receiver from onCreate, because the receiver field is overwritten on every
   * onResume and onDestroy needs the first instance to unregister it.
   */
  private BroadcastReceiver receiverCreate;
  private IntentFilter intentFilter;
	 
  @Override
  protected void onResume() {
      super.onResume();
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
  }
  
  @Override
  protected void onPause() {
      super.onPause();
      // Receiverを解除
      unregisterReceiver(receiver);
  }

  @Override
  protected void onDestroy() {
      super.onDestroy();
      // The receiver registered in onCreate stays while this screen is paused, so a logout still
      // closes it; it is released here.
      unregisterReceiver(receiverCreate);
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
    receiverCreate = receiver;
		
		setContentView(R.layout.layout_team_settings);
		
		pref = getSharedPreferences("pref", Activity.MODE_PRIVATE);
		
		// The team entries and the navigation row all come from layout_team_settings; a missing id
		// yields null and makes the listener setup below fail.
		team_create = (TextView)findViewById(R.id.create_team);
		team_manage = (TextView)findViewById(R.id.manage_team);
		home = (TextView)findViewById(R.id.home);
		diaries = (TextView)findViewById(R.id.diaries);
		record = (TextView)findViewById(R.id.record);
		more = (TextView)findViewById(R.id.more);
		friends_2 = (TextView)findViewById(R.id.friends);
		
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
    
    team_create.setOnClickListener(new View.OnClickListener() {
		  
      @Override
      public void onClick(View v) {
    	  team_create_onClick();
		  
      }
    });
    
    team_manage.setOnClickListener(new View.OnClickListener() {
		  
      @Override
      public void onClick(View v) {
    	  team_manage_onClick();
		  
      }
    });
	}
    
    private void team_create_onClick()
    {
    	// Opening team creation finishes this menu, so pressing back on TeamCreate does not return
    	// to it.
    	Intent intent = new Intent(TeamSettings.this, TeamCreate.class);
	    startActivity(intent);
	    finish();
    }
    
    private void team_manage_onClick()
    {
    	
    }
	
	private void home_onClick()
    {
	    Intent intent = new Intent(TeamSettings.this, Home.class);
	    // With REORDER_TO_FRONT, an existing Home activity is moved to the top rather than
	    // recreated, and then this menu closes.
	    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    startActivity(intent);
	    finish();
    }
    
    private void diaries_onClick()
    {
	    // Training, Record and More each start as a plain new instance, and this screen finishes
	    // so the new screen takes its place.
	    Intent intent = new Intent(TeamSettings.this, Training.class);
	    startActivity(intent);
	    finish();
    }
    
    private void record_onClick()
    {
    	Intent intent = new Intent(TeamSettings.this, Record.class);
	    startActivity(intent);
	    finish();
    }
    
    private void friends_onClick()
    {
    	
    }
    
    private void more_onClick()
    {
    	Intent intent = new Intent(TeamSettings.this, More.class);
	    startActivity(intent);
	    finish();
    }

}
