/*
 * Lets a logged-in user view and edit account details. onCreate reads the stored userid and
 * notification flag from "pref", wires the footer navigation and buttons, and starts GetDataTask,
 * which posts the userid to the account endpoint and fills the current name and mail labels. The
 * update button checks the mail and new-password pairs on the UI thread, then PostDataTask sends
 * every edited field with the old password to the update endpoint. Both tasks share the single
 * pDialog field and report errors through an alert built in onProgressUpdate. Logout broadcasts
 * close the screen through receivers registered in onCreate and onResume.
 */
package usersettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import common.Common;

import friends.FriendsDiariesMain;

import home.Home;

import java.util.ArrayList;
import java.util.List;

import jp.fenrevex.More;
import jp.fenrevex.R;
import jp.fenrevex.Record;
import jp.fenrevex.Training;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import utils.BuildString;

public class ModifyAccount extends Activity {

	private IntentFilter intentFilter;
	/**
	 * Each onResume replaces this with a new instance, so onPause unregisters only the receiver
	 * from the latest resume. receiverCreate keeps the onCreate registration for onDestroy.
	 */
	private BroadcastReceiver receiver;
	private BroadcastReceiver receiverCreate;
	private SharedPreferences pref;
	private TextView home, diaries, record, friends, more, hide_key_btn;
	private LinearLayout footer;
	private Button back, update_btn;
	/**
	 * Both tasks' onPreExecute assign this field, so every dismiss call acts on the dialog of the
	 * task started most recently.
	 */
	private ProgressDialog pDialog;
	/**
	 * Stays empty until onCreate reads it. If it is still empty, both tasks skip the network call.
	 */
	private String userid = "";
	private boolean notifications;
	private ImageView ic_noti;
	private TextView name_txt, mail_txt;
	private EditText surname_edit, name_edit, phonetic_surname_edit, phonetic_name_edit, mail_edit,
			mail_confirm_edit, old_pass_edit, new_pass_edit, new_pass_confirm_edit;

	/**
	 * Registers a fresh logout receiver each time the screen becomes visible and refreshes the
	 * notification icon, because the flag in "pref" may have changed on another screen. This
	 * relies on pref having been set in onCreate, which the lifecycle runs first.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Broadcast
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

		// notifications
		notifications = pref.getBoolean("notifications", false);
		if(notifications){
			ic_noti.setVisibility(View.VISIBLE);
		} else {
			ic_noti.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Applies the platform fade animations to the transition, then releases the receiver that
		// onResume registered.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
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

		// Broadcast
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
		// A separate handle is needed because onResume overwrites receiver, and this registration
		// must survive until onDestroy.
		receiverCreate = receiver;

		// Layout
		setContentView(R.layout.layout_modify_account);

		// Both values are read once here, and onResume reads notifications again.
		pref = getSharedPreferences("pref", MODE_PRIVATE);
		userid = pref.getString("userid", "");
		notifications = pref.getBoolean("notifications", false);

		home = (TextView) findViewById(R.id.home);
		diaries = (TextView) findViewById(R.id.diaries);
		record = (TextView) findViewById(R.id.record);
		friends = (TextView) findViewById(R.id.friends);
		more = (TextView) findViewById(R.id.more);
		ic_noti = (ImageView) findViewById(R.id.ic_noti);
		back = (Button) findViewById(R.id.back);
		update_btn = (Button) findViewById(R.id.update_btn);
		hide_key_btn = (TextView) findViewById(R.id.hide_key_btn);
		footer = (LinearLayout) findViewById(R.id.footer);
		name_txt = (TextView) findViewById(R.id.name_txt);
		mail_txt = (TextView) findViewById(R.id.mail_txt);
		surname_edit = (EditText) findViewById(R.id.surname_edit);
		name_edit = (EditText) findViewById(R.id.name_edit);
		phonetic_surname_edit = (EditText) findViewById(R.id.phonetic_surname_edit);
		phonetic_name_edit = (EditText) findViewById(R.id.phonetic_name_edit);
		mail_edit = (EditText) findViewById(R.id.mail_edit);
		mail_confirm_edit = (EditText) findViewById(R.id.mail_confirm_edit);
		old_pass_edit = (EditText) findViewById(R.id.old_pass_edit);
		new_pass_edit = (EditText) findViewById(R.id.new_pass_edit);
		new_pass_confirm_edit = (EditText) findViewById(R.id.new_pass_confirm_edit);

		final View activityRootView = findViewById(R.id.activityRoot);
		// The global layout callback runs after every relayout, including when the soft keyboard
		// opens or closes, so the footer and hide button follow the keyboard state.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				activityRootView.getWindowVisibleDisplayFrame(r);
				// The visible frame shrinks while the keyboard is up. For example, with a
				// 1920-pixel root and a keyboard of 800, the frame is 1120 tall, so the difference
				// is 800 and the keyboard counts as shown. A status bar of about 75 alone stays
				// under the 100 threshold, so the footer remains.
				int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
				if (heightDiff > 100) {
					hide_key_btn.setVisibility(View.VISIBLE);
					footer.setVisibility(View.GONE);
				} else {
					hide_key_btn.setVisibility(View.INVISIBLE);
					footer.setVisibility(View.VISIBLE);
				}
			}
		});

		hide_key_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// The button is visible only while the keyboard is shown, so toggling here hides
				// it. The layout listener then brings the footer back.
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				hide_key_btn.setVisibility(View.INVISIBLE);
			}
		});

		// INVISIBLE rather than GONE keeps the icon's space in the layout.
		if(notifications){
			ic_noti.setVisibility(View.VISIBLE);
		} else {
			ic_noti.setVisibility(View.INVISIBLE);
		}

		// Listener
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
		friends.setOnClickListener(new View.OnClickListener() {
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
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				back_OnClick();
			}

		});
		update_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				update_OnClick();
			}

		});

		// Runs once per creation, so the name and mail labels stay empty until the fetch succeeds.
		new GetDataTask().execute();
	}

	// ホーム
	private void home_onClick() {
		Intent intent = new Intent(this, Home.class);
		// REORDER_TO_FRONT brings an existing Home instance forward instead of creating another,
		// and finish removes this screen from the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}

	private void diaries_onClick() {
		Intent intent = new Intent(this, Training.class);
		startActivity(intent);
		finish();
	}

	// 記録
	private void record_onClick() {
		Intent intent = new Intent(this, Record.class);
		startActivity(intent);
		finish();
	}

	// 友だち
	private void friends_onClick() {
		Intent intent = new Intent(this, FriendsDiariesMain.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}

	// その他
	private void more_onClick() {
		Intent intent = new Intent(this, More.class);
		startActivity(intent);
		finish();
	}

	// 戻る
	private void back_OnClick() {
		finish();
	}

	// アカウント情報更新ボタン
	private void update_OnClick() {
		// Values are trimmed, so input made only of spaces counts as empty.
		String mMail = mail_edit.getText().toString().trim();
		String mMailConf = mail_confirm_edit.getText().toString().trim();
		String mNewPass = new_pass_edit.getText().toString().trim();
		String mNewPassConf = new_pass_confirm_edit.getText().toString().trim();

		// メールアドレス確認
		boolean mailVer = false;
		// Mail is optional. Both fields empty passes. A filled field needs an "@" and an exact
		// match with the confirmation, so "a@b" against "a@b " passes after trimming. An empty
		// mail with a filled confirmation is rejected.
		if (mMail.length() > 0) {
			if (mMail.contains("@")) {
				if (mMail.equals(mMailConf)) {
					mailVer = true;
				} else {
					Toast.makeText(getApplicationContext(), R.string.mail_different, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.mail_format, Toast.LENGTH_LONG).show();
			}
		} else {
			if (mMailConf.length() != 0) {
				Toast.makeText(getApplicationContext(), R.string.mail_empty, Toast.LENGTH_LONG).show();
			} else {
				mailVer = true;
			}
		}

		// パスワード確認
		boolean passVer = false;
		// Same rule for the new password: both empty means no change and passes, and otherwise
		// they must match exactly. The old password is not checked here but inside PostDataTask.
		if (mNewPass.length() > 0) {
			if (mNewPass.equals(mNewPassConf)) {
				passVer = true;
			} else {
				Toast.makeText(getApplicationContext(), R.string.pass_different, Toast.LENGTH_LONG).show();
			}
		} else {
			if (mNewPassConf.length() != 0) {
				Toast.makeText(getApplicationContext(), R.string.password_empty, Toast.LENGTH_LONG).show();
			} else {
				passVer = true;
			}
		}

		// Both checks always run first, so one tap can show two toasts. The task starts only when
		// both checks pass.
		if (mailVer && passVer) {
			new PostDataTask().execute();
		}
	}

	// 現在の情報を取得
	class GetDataTask extends AsyncTask<Void, String, Boolean> {

		/**
		 * Created once per task and reused by every onProgressUpdate call, so each error alert
		 * takes the last title, message and button set.
		 */
		AlertDialog.Builder builder = new AlertDialog.Builder(ModifyAccount.this);
		String name;
		String mail;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(ModifyAccount.this);
			pDialog.setMessage(getResources().getString(R.string.loading));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		};

		@Override
		protected void onProgressUpdate(String... values) {
			pDialog.dismiss();
			builder.setTitle(R.string.title_error);
			builder.setMessage(values[0]);
			builder.setPositiveButton(R.string.ok_button, null);
			AlertDialog alert = builder.create();
			alert.show();
		};

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean isSuccess = false;
			// With no stored userid the task returns false without any request, and onPostExecute
			// then shows the connection error.
			if (!userid.equals("")) {
				try {
					// 生成系のデータ
					List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
					nameValuePair.add(new BasicNameValuePair("userid", userid));
					// エンコーディング
					String sendData = BuildString.createBoundaryMessage(nameValuePair);
					// APIのURLへnameValuePairを送信
					String strcline = Common.connect(sendData, Common.getAccount());
					if (strcline != null) {
						// 戻り値Flgの判断
						String successFlg = strcline.substring(0, 1);
						if (successFlg.trim().equals("0")) {
							int startIdx = strcline.indexOf(",") + 1;
							int endIdx = strcline.indexOf(";;;;");
							name = strcline.substring(startIdx, endIdx);
							startIdx = endIdx + 4;
							endIdx = strcline.indexOf(";;;;", startIdx);
							mail = strcline.substring(startIdx, endIdx);
							isSuccess = true;
						} else {
							publishProgress(getResources().getString(R.string.connection_error));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					publishProgress(getResources().getString(R.string.connection_error));
				}
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pDialog.dismiss();
			if (result) {
				name_txt.setText(name);
				mail_txt.setText(mail);
			} else {
				publishProgress(getResources().getString(R.string.connection_error));
			}
		}
	}

	// アカウント情報更新
	class PostDataTask extends AsyncTask<Void, String, Boolean> {

		AlertDialog.Builder builder = new AlertDialog.Builder(ModifyAccount.this);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(ModifyAccount.this);
			pDialog.setMessage(getResources().getString(R.string.sending));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		};

		@Override
		protected void onProgressUpdate(String... values) {
			pDialog.dismiss();
			builder.setTitle(R.string.title_error);
			builder.setMessage(values[0]);
			builder.setPositiveButton(R.string.ok_button, null);
			AlertDialog alert = builder.create();
			alert.show();
		};

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean isSuccess = false;
			// Every field is sent as typed and trimmed, so a blank field goes to the server as an
			// empty value.
			String mSurname = surname_edit.getText().toString().trim();
			String mName = name_edit.getText().toString().trim();
			String mPhSurname = phonetic_surname_edit.getText().toString().trim();
			String mPhName = phonetic_name_edit.getText().toString().trim();
			String mMail = mail_edit.getText().toString().trim();
			String mOldPass = old_pass_edit.getText().toString().trim();
			String mNewPass = new_pass_edit.getText().toString().trim();

			if (!userid.equals("")) {
				// The old password is required for any update, and without it the request is never
				// made.
				if (mOldPass.length() > 0) {
					try {
						// 生成系のデータ
						List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
						nameValuePair.add(new BasicNameValuePair("user_id", userid));
						nameValuePair.add(new BasicNameValuePair("name1_tx", mSurname));
						nameValuePair.add(new BasicNameValuePair("name2_tx", mName));
						nameValuePair.add(new BasicNameValuePair("namekana1_tx", mPhSurname));
						nameValuePair.add(new BasicNameValuePair("namekana2_tx", mPhName));
						nameValuePair.add(new BasicNameValuePair("mailaddress_tx", mMail));
						nameValuePair.add(new BasicNameValuePair("oldpass", mOldPass));
						nameValuePair.add(new BasicNameValuePair("password", mNewPass));
						// エンコーディング
						String sendData = BuildString.createBoundaryMessage(nameValuePair);
						// APIのURLへnameValuePairを送信
						String strcline = Common.connect(sendData, Common.updAccount());
						if (strcline != null) {
							// 戻り値Flgの判断
							String successFlg = strcline.substring(0, 1);
							// Flag "0" means success and "2" means a wrong old password. Any other
							// flag or a null reply returns false with no message.
							if (successFlg.trim().equals("0")) {
								isSuccess = true;
							} else if (successFlg.trim().equals("2")) {
								publishProgress(getResources().getString(R.string.pass_incorrect));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						publishProgress(getResources().getString(R.string.connection_error));
					}
				} else {
					publishProgress(getResources().getString(R.string.password_empty));
				}
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pDialog.dismiss();
			if (result) {
				Toast.makeText(ModifyAccount.this.getApplicationContext(), R.string.update_complete,
						Toast.LENGTH_LONG).show();
			}
		}
	}

}
