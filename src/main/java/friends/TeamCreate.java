/*
 * Shows the team-creation screen, with a button that opens the prefecture picker and a row of
 * navigation text views that jump to other screens. Each click listener set up in onCreate hands
 * off to a private handler, which builds an explicit Intent. Most of those handlers also finish
 * this screen so it is not kept behind the new one. A broadcast with the logout action closes the
 * screen through two receivers: one is registered in onCreate and released in onDestroy, the other
 * is registered in onResume and released in onPause.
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
import android.widget.Button;
import android.widget.TextView;

import home.Home;

import jp.fenrevex.More;
import jp.fenrevex.R;
import jp.fenrevex.Record;
import jp.fenrevex.Training;

import slidingmenu.Prefecture;

public class TeamCreate extends Activity
{
	public TextView home;
	public TextView diaries;
	public TextView record;
	public TextView friends_2;
	public TextView more;
	public Button button_member;
	public Button button_prefecture;
	//SharedPreferenceインスタンス
	public SharedPreferences pref;
	public TextView textUserName;
	
	// BroadcastReceiver受信用変数
  private BroadcastReceiver receiver;
  /**
   * Keeps the receiver registered in onCreate. The receiver field is replaced on every onResume
   * and would no longer point to it when onDestroy needs to unregister it.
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
		
		setContentView(R.layout.layout_team_create);
		
		pref = getSharedPreferences("pref", Activity.MODE_PRIVATE);
		
		home = (TextView)findViewById(R.id.home);
		diaries = (TextView)findViewById(R.id.diaries);
		record = (TextView)findViewById(R.id.record);
		more = (TextView)findViewById(R.id.more);
		friends_2 = (TextView)findViewById(R.id.friends);
		// These ids must exist in layout_team_create; if one is missing, findViewById returns null
		// and the setOnClickListener calls below throw.
		button_member = (Button)findViewById(R.id.team_addMember);
		button_prefecture = (Button)findViewById(R.id.prefecture_btn);
		
		// The listeners only forward to the private handlers below, so any change to what a click
		// does belongs in those methods.
		button_member.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				member_btn_onClick();
				
			}
		});
		
		button_prefecture.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				prefecture_btn_onClick();
				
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
    

	}
	
	private void member_btn_onClick(){
		
    }
	
	private void prefecture_btn_onClick(){
		// There is no finish() here, so pressing back on the prefecture screen returns to this
		// one.
		Intent intent = new Intent(TeamCreate.this, Prefecture.class);
		startActivity(intent);
    }
	
	private void home_onClick()
    {
	    Intent intent = new Intent(TeamCreate.this, Home.class);
	    // REORDER_TO_FRONT moves an existing Home activity to the top instead of stacking a new
	    // one, and finish() then drops this screen from the stack.
	    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    startActivity(intent);
	    finish();
    }
    
    private void diaries_onClick()
    {
	    // The other tabs start a new instance with no flags and close this screen, so going back
	    // from them does not land here.
	    Intent intent = new Intent(TeamCreate.this, Training.class);
	    startActivity(intent);
	    finish();
    }
    
    private void record_onClick()
    {
    	Intent intent = new Intent(TeamCreate.this, Record.class);
	    startActivity(intent);
	    finish();
    }
    
    private void friends_onClick()
    {
    	
    }
    
    private void more_onClick()
    {
    	Intent intent = new Intent(TeamCreate.this, More.class);
	    startActivity(intent);
	    finish();
    }

}
