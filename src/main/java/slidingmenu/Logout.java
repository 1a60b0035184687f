/*
 * Confirmation screen for signing out. Choosing logout tells other open screens to close through a
 * broadcast, wipes the stored login and temporary-registration preferences, and returns to Main.
 * Choosing cancel only closes this screen.
 */
package slidingmenu;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.fenrevex.Main;
import jp.fenrevex.R;

public class Logout extends Activity {

	public TextView logout, cancel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Layout
		setContentView(R.layout.layout_logout);

		logout = (TextView) findViewById(R.id.logout);
		cancel = (TextView) findViewById(R.id.cancel);

		// Listener
		logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout_onClick();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel_onClick();
			}
		});
	}

	// メニュー：ログアウトボタン
	private void logout_onClick() {
		Intent broadcastIntent = new Intent();
		// Screens that registered a receiver for this action, such as the account editor, finish
		// when they receive it.
		broadcastIntent.setAction("com.package.ACTION_LOGOUT");
		sendBroadcast(broadcastIntent);
		// ログイン情報を消去
		SharedPreferences sp = getSharedPreferences("pref", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// clear removes every key in "pref", including userid, so screens that read it later get
		// their empty default.
		editor.clear();
		editor.apply();
		// 仮登録IDを消去
		SharedPreferences sp2 = getSharedPreferences("TEMP", MODE_PRIVATE);
		SharedPreferences.Editor editor2 = sp2.edit();
		editor2.clear();
		editor2.apply();
		Intent logout = new Intent(getApplicationContext(), Main.class);
		// CLEAR_TOP closes the activities that sit above an existing Main in this task, so back
		// does not lead into the logged-in screens.
		logout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(logout);
		finish();
	}

	// メニュー：キャンセル
	private void cancel_onClick() {
		finish();
	}

}
