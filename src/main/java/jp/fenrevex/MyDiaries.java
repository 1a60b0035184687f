/*
 * Loads one saved training diary entry for editing and sends the edited entry back. onCreate reads
 * the training id and the stored user id, then starts GetDataTask, which fills the form and lays
 * out thumbnail rows, while PostDataTask validates the fields and sends them when register is
 * tapped. Distance and time fields are not typed in: each tap opens Select_distance or Select_tm,
 * and onActivityResult routes the reply to the right field by request code. Picking a picture
 * resolves its file path on a worker thread and then opens ImgUpl on the main thread, and tapping
 * a thumbnail opens GallerySelect at that position. A logout broadcast finishes the screen, and
 * the shared success flag decides whether leaving shows the posted toast.
 */
package jp.fenrevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import common.Common;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.fenrevex.image.GallerySelect;
import jp.fenrevex.image.ImageLoader;
import jp.fenrevex.image.ImgUpl;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

/**
 * The edit fields, buttons and thumbnailRows are looked up only when a user id is stored, so every
 * handler that touches them relies on onCreate having taken that branch.
 */
public class MyDiaries extends Activity {

	// R.layout.layout_mydiaries
	public TextView TextView1;
	public Button back;
	public Button btnRegist;
	public Button btnImageUpd;
	private ProgressDialog pDialog;
	ProgressDialog progressDialog;
	SharedPreferences pref;
	String userid = "";
	
	public EditText editTrainDate;		// 日付
	public EditText editTrainTitle;	// タイトル
	public EditText editTrainContent;	// コンテント
	public EditText editSwimDis;
	public EditText editSwimTm;
	public EditText editBikeDis;
	public EditText editBikeTm;
	public EditText editRunDis;
	public EditText editRunTm;
	public EditText editOtherDis;
	public EditText editOtherTm;
	public EditText editOther;

	public LinearLayout thumbnailRows;

	ImageLoader imageLoader;

	/**
	 * Sport codes given to btnDistance_onClick and btnTime_onClick; each picks the request code,
	 * and so the field, that a picker result fills.
	 */
	public static final int SWIM_CD = 1;
	public static final int BIKE_CD = 2;
	public static final int RUN_CD = 3;
	public static final int OTHER_CD = 4;
	/**
	 * Request codes pair up per sport: 1, 3, 5 and 7 carry distances and 2, 4, 6 and 8 carry times
	 * for swim, bike, run and other, while 9 marks a picked picture. They must stay distinct,
	 * because onActivityResult routes results by these values alone.
	 */
	public static final int REQUEST_CODE=1,
			REQUEST_CODE2=2,
			REQUEST_CODE3=3,
			REQUEST_CODE4=4,
			REQUEST_CODE5=5,
			REQUEST_CODE6=6,
			REQUEST_CODE7=7,
			REQUEST_CODE8=8,
			REQUEST_PICK_PICTURE=9;
	/**
	 * Training id from the launching intent, used for the load, the update and the ImgUpl extra;
	 * if the extra is absent it stays null, and String.valueOf and StringBuilder.append both turn
	 * that into the text "null".
	 */
	CharSequence trainId;
	/**
	 * Sent unchanged as the "source" extra each time ImgUpl is opened.
	 */
	String source="1";
	/**
	 * From the "mSource" extra, default 0; back_onClick treats 1 as returning to the caller and
	 * any other value as restarting Training.
	 */
	private int mSource;
    private BroadcastReceiver receiver;
    private IntentFilter intentFilter;

	/**
	 * Set only by PostDataTask after the server accepts the update and never reset here, so every
	 * later back press shows the posted toast.
	 */
	private boolean success=false;

	/**
	 * Read from preferences; 1 and 0 choose a title layout, and any other value leaves the title
	 * as inflated.
	 */
	private int language;
	private TextView titleView;
	
    protected void onResume() {
    	super.onResume();    	
    	registerReceiver(receiver, intentFilter);
    }
 
    /**
     * Unregisters the receiver registered in onResume, so the two calls must stay paired.
     */
    protected void onPause() {
    	super.onPause();
    	// Placed in onPause so the fade applies to the transition that is taking this screen away.
    	overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    	unregisterReceiver(receiver);	    
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// List of IntentFilter will know what Activity depends broadcast //
        intentFilter = new IntentFilter();
        // The receiver matches only this one action.
        intentFilter.addAction("com.package.ACTION_LOGOUT");
        
        // If intent was received at above filter, BroadcastReceiver known what action to do //
        receiver = new BroadcastReceiver() 
        {
            @Override
            public void onReceive(Context context, Intent intent) 
            {
                Log.d("onReceive","Logout in progress");
                finish();               
            }
        };        
        registerReceiver(receiver, intentFilter);

		setContentView(R.layout.layout_mydiaries);

		back = (Button)findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				back_onClick();
			}
		});
		
		
		Intent intent = getIntent();
		// Both extras are read before the user id check, so a missing trainingId still reaches the
		// load request.
		trainId = intent.getCharSequenceExtra("trainingId");
		mSource = intent.getIntExtra("mSource", 0);

        pref = getSharedPreferences("pref",MODE_PRIVATE);
        // The id is trimmed, so an id of only spaces counts as empty and leads to the no-id alert
        // below.
        userid = pref.getString("userid", "");
		userid = userid.trim();
		language = pref.getInt("language", 0);

		
		titleView = (TextView)findViewById(R.id.tittle);

		Typeface font = Typeface.createFromAsset( getAssets(), "fonts/myfont.ttf" );

		switch(language) {
		case 1:
			// Language 1: the title is centred both ways with a 10 pixel left margin and keeps its
			// default typeface.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)titleView.getLayoutParams();
			params.setMargins(10, 0, 0, 0);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			titleView.setLayoutParams(params);
			break;
		case 0:
			RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)titleView.getLayoutParams();
			// Language 0: the title sits to the right of the back button, is centred horizontally
			// and uses the asset font.
			params2.addRule(RelativeLayout.RIGHT_OF, back.getId());

			params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
			titleView.setLayoutParams(params2);
			titleView.setTypeface(font);
			break;
		}

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.image_title);		// 갭쳐이미지 업로드
        progressDialog.setMessage(getResources().getString(R.string.wait));
        progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// create the alert dialog box
		// 팝업메시지 생성
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		// With no user id only the error alert is shown; no load starts and no field or button
		// listener is set up.
		if (userid.equals("")) {
			alertDialog.setTitle(R.string.title_error);
			alertDialog.setMessage(R.string.no_id);
			alertDialog.setPositiveButton(R.string.ok_button, null);
			alertDialog.show();
		}
		else {


       		// Hand-built multipart/form-data body with a fixed boundary line, holding a userid
       		// part and a trainingid part, each followed by CRLF and the boundary.
       		StringBuilder data = new StringBuilder();
       		data.append("--0xKhTmLbOuNdArY\r\n");
       		data.append("Content-Disposition: form-data; name=\"userid\"\r\n\r\n");
       		data.append(userid).append("\r\n--0xKhTmLbOuNdArY\r\n");
       		
       		data.append("Content-Disposition: form-data; name=\"trainingid\"\r\n\r\n");
       		data.append(trainId).append("\r\n--0xKhTmLbOuNdArY\r\n");

       		String sendData = data.toString();
       		String user = userid;
     		String trainingId = String.valueOf(trainId);
		   
       		// The task starts before the fields below are looked up, but its onPostExecute runs on
       		// the main thread only after onCreate has returned, so the fields are assigned by the
       		// time it writes to them.
       		new GetDataTask().execute(sendData, trainingId, user);

			editTrainDate = (EditText)findViewById(R.id.editTrainDate);		// 트레이닝일자
			editTrainTitle = (EditText)findViewById(R.id.editTrainTitle);		// 타이틀
			editTrainContent = (EditText)findViewById(R.id.editTrainContent);	// 콘턴트

			editSwimDis = (EditText)findViewById(R.id.editSwimDis);
			editSwimTm = (EditText)findViewById(R.id.editSwimTm);
			editBikeDis = (EditText)findViewById(R.id.editBikeDis);
			editBikeTm = (EditText)findViewById(R.id.editBikeTm);
			editRunDis = (EditText)findViewById(R.id.editRunDis);
			editRunTm = (EditText)findViewById(R.id.editRunTm);
			editOtherDis = (EditText)findViewById(R.id.editOtherDis);
			editOtherTm = (EditText)findViewById(R.id.editOtherTm);
			editOther = (EditText)findViewById(R.id.editOther);

			thumbnailRows = (LinearLayout)findViewById(R.id.gG);

			// The date field opens a picker instead of taking typed text.
			editTrainDate.setOnClickListener(new OnClickListener() {			// 일자 선택
				public void onClick(View v) {
					editTrainDate_onClick();
				}
			});	

			// Each distance and time field starts a picker screen with its sport code; the chosen
			// value comes back through onActivityResult.
			editSwimDis.setOnClickListener(new OnClickListener() {			
				public void onClick(View v) {
					btnDistance_onClick(SWIM_CD);
				}
			});

			editSwimTm.setOnClickListener(new OnClickListener() {			
				public void onClick(View v) {
					btnTime_onClick(SWIM_CD);
				}
			});

			editBikeDis.setOnClickListener(new OnClickListener() {			
				public void onClick(View v) {
					btnDistance_onClick(BIKE_CD);
				}
			});

			editBikeTm.setOnClickListener(new OnClickListener() {			
				public void onClick(View v) {
					btnTime_onClick(BIKE_CD);
				}
			});

			editRunDis.setOnClickListener(new OnClickListener() {			
				public void onClick(View v) {
					btnDistance_onClick(RUN_CD);
				}
			});

			editRunTm.setOnClickListener(new OnClickListener() {			
				public void onClick(View v) {
					btnTime_onClick(RUN_CD);
				}
			});

			editOtherDis.setOnClickListener(new OnClickListener() {			
				public void onClick(View v) {
					btnDistance_onClick(OTHER_CD);
				}
			});

			editOtherTm.setOnClickListener(new OnClickListener() {			
				public void onClick(View v) {
					btnTime_onClick(OTHER_CD);
				}
			});

			btnRegist = (Button)findViewById(R.id.btnRegist);
			btnRegist.setOnClickListener(new OnClickListener() {			// 레지스트 버튼
				public void onClick(View v) {
					btnRegist_onClick();
				}
			});	

			btnImageUpd = (Button)findViewById(R.id.btnImageUpd);
			btnImageUpd.setOnClickListener(new OnClickListener() {			// 갭쳐이미지업로드
				public void onClick(View v) {
					// Any image picker can answer; its reply returns as REQUEST_PICK_PICTURE.
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					startActivityForResult(intent, REQUEST_PICK_PICTURE);
				}
			});
		}
	}

	/**
	 * Writes the picked date as year/MM/dd: monthOfYear counts from zero, so it gets 1 added, and
	 * month and day are zero-padded to two digits, e.g. monthOfYear 2 and dayOfMonth 5 give "03"
	 * and "05".
	 */
	private void editTrainDate_onClick() {
		DatePickerDialog.OnDateSetListener DateSetListener =
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(
							DatePicker datePicker, int year, int monthOfYear, int dayOfMonth
						) {
						String month = String.valueOf(monthOfYear + 1);
						if (month.length() == 1) {
							month = "0" + month;
						}
						String day = String.valueOf(dayOfMonth);
						if (day.length() == 1) {
							day = "0" + day;
						}
						editTrainDate.setText(String.valueOf(year) + "/" + month + "/" + day);
					}
				};
		
		// The picker opens at the device's current date, not at the date already in the field.
		final Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog datePickerDialog = new DatePickerDialog(
				this, 
				DateSetListener, 
				year, month, day
			);
		datePickerDialog.show();
	}
	
	/**
	 * Maps a sport code to its odd distance request code; a code other than the four sport codes
	 * starts nothing.
	 */
	private void btnDistance_onClick(int value) {
		Intent intent = new Intent(this, Select_distance.class);

		if(value == SWIM_CD) {
			startActivityForResult(intent, REQUEST_CODE);
		} else if(value == BIKE_CD) {
			startActivityForResult(intent, REQUEST_CODE3);
		} else if(value == RUN_CD) {
			startActivityForResult(intent, REQUEST_CODE5);
		} else if(value == OTHER_CD) {
			startActivityForResult(intent, REQUEST_CODE7);
		}
	}
	
	/**
	 * Same as the distance picker but with Select_tm and the even request codes.
	 */
	private void btnTime_onClick(int value) {
		Intent intent = new Intent(this, Select_tm.class);
		
		if(value == SWIM_CD) {
			startActivityForResult(intent, REQUEST_CODE2);
		} else if(value == BIKE_CD) {
			startActivityForResult(intent, REQUEST_CODE4);
		} else if(value == RUN_CD) {
			startActivityForResult(intent, REQUEST_CODE6);
		} else if(value == OTHER_CD) {
			startActivityForResult(intent, REQUEST_CODE8);
		}
	}
	
	/**
	 * A result other than RESULT_OK, such as backing out of a picker, leaves the field as it was.
	 * Distances are read from the "select_distance" extra and times from "select_tm".
	 */
	@Override
	protected void onActivityResult(
			final int requestCode, final int resultCode, final Intent intent
		) {
		if(requestCode == REQUEST_CODE) {
			if(resultCode == RESULT_OK) {
				CharSequence strValue = intent
						.getCharSequenceExtra("select_distance");
				editSwimDis.setText(strValue);
			}
		} else if(requestCode == REQUEST_CODE2) {
			if(resultCode == RESULT_OK) {
				CharSequence strValue = intent
						.getCharSequenceExtra("select_tm");
				editSwimTm.setText(strValue);
			}
		} else if(requestCode == REQUEST_CODE3) {
			if(resultCode == RESULT_OK) {
				CharSequence strValue = intent
						.getCharSequenceExtra("select_distance");
				editBikeDis.setText(strValue);
			}
		} else if(requestCode == REQUEST_CODE4) {
			if(resultCode == RESULT_OK) {
				CharSequence strValue = intent
						.getCharSequenceExtra("select_tm");
				editBikeTm.setText(strValue);
			}
		} else if(requestCode == REQUEST_CODE5) {
			if(resultCode == RESULT_OK) {
				CharSequence strValue = intent
						.getCharSequenceExtra("select_distance");
				editRunDis.setText(strValue);
			}
		} else if(requestCode == REQUEST_CODE6) {
			if(resultCode == RESULT_OK) {
				CharSequence strValue = intent
						.getCharSequenceExtra("select_tm");
				editRunTm.setText(strValue);
			}
		} else if(requestCode == REQUEST_CODE7) {
			if(resultCode == RESULT_OK) {
				CharSequence strValue = intent
						.getCharSequenceExtra("select_distance");
				editOtherDis.setText(strValue);
			}
		} else if(requestCode == REQUEST_CODE8) {
			if(resultCode == RESULT_OK) {
				CharSequence strValue = intent
						.getCharSequenceExtra("select_tm");
				editOtherTm.setText(strValue);
			}
		} else if(requestCode == REQUEST_PICK_PICTURE && resultCode == RESULT_OK) {
			// Created here on the main thread, so work posted to it from the worker thread below
			// runs on the main thread, where the next screen is started.
			final Handler handler = new Handler();
			new Thread(new Runnable() {
				String fileFullPath;
				@Override
				public void run() {
					Uri photo = intent.getData(); // 사진데이터 

					// A reply without data does nothing.
					if(photo != null) {

						Cursor c = null;
						try {

							// 사진 데이터를 테이블에서 읽어옴.
							c = getContentResolver().query(photo, null, null, null, null);
							// If the query returns null or no rows, the calls here throw, the
							// catch prints the trace and ImgUpl is not opened.
							c.moveToFirst();
							// The file path is read from the first row's data column.
							fileFullPath = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
							
							// Marks this activity's own result as OK for whatever started it.
							setResult(RESULT_OK);
							// ****** 새로 시작하는 ImgUpl 엑티비티의 스레드와 현재 MyDiaries 엑티비티의 핸들러를 연결하여 사용함.
							handler.post(new Runnable() {
								@Override
								public void run() {
									moveScreen(fileFullPath);
								}
							});
						} catch(Exception e) {
							e.printStackTrace();
						} finally {
							if (c != null) {
								c.close();
							}
						}
					}
				}
			}).start();
		}
	}

	/**
	 * Opens ImgUpl with the picked file path, the training id and the fixed source value.
	 */
	public void moveScreen(String fileFullPath) {
		Intent intent = new Intent(this, ImgUpl.class);
		intent.putExtra("fileFullPath", fileFullPath);
		intent.putExtra("trainingId", trainId);
		intent.putExtra("source",source);
		startActivity(intent);
	}

	// 이미지 다이얼로그 생성 객체
	public void moveScreen(String[] arrayFile, int position) {
		// Opens GallerySelect with the array of image URLs and the index of the tapped thumbnail.
		Intent intent = new Intent(this, GallerySelect.class);
		intent.putExtra("arrayFile", arrayFile);
		intent.putExtra("position", position);
		startActivity(intent);
	} 

	void downloadFile(String picUrl, Bitmap bmImg) {
		URL myFileUrl = null; 
        try {
            myFileUrl= new URL(picUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            HttpURLConnection conn= (HttpURLConnection)myFileUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bmImg = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
	}

    private void btnRegist_onClick() {
		// Checking the fields and sending them both happen inside PostDataTask.
		new PostDataTask().execute();
	}

	/**
	 * Also called by PostDataTask after a successful post. With mSource 1 the screen just
	 * finishes; otherwise Training is started with FLAG_ACTIVITY_CLEAR_TOP, which clears the
	 * activities above Training if it is already in the task, and then this screen finishes. A
	 * successful post adds the toast first in both paths.
	 */
	private void back_onClick() {
		if(mSource == 1) {
			if(success) {
				Toast.makeText(this, getResources().getString(R.string.posted), Toast.LENGTH_LONG).show();
				finish();
			} else {
				finish();
			}
		}
		else {
			if(success) {
				Toast.makeText(this, getResources().getString(R.string.posted), Toast.LENGTH_LONG).show();
		   		Intent back = new Intent(getApplicationContext(), Training.class);
				back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(back);
				finish();
			} else {
		   		Intent back = new Intent(getApplicationContext(), Training.class);
				back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(back);
				finish();
			}
		}
	}

	/**
	 * Loads one diary entry and its thumbnail list in the background, then fills the form on the
	 * main thread. The params are, in order, the multipart body, the training id and the user id.
	 */
	class GetDataTask extends AsyncTask<String, String, Boolean> {

		String strValue;
		String sendData;
		String trainingId;
		String userid;
		/**
		 * Image count parsed from the thumbnail reply; stays 0 when the reply reports no images.
		 */
		int imgNum;		// 이미지 수
		/**
		 * Thumbnail URLs in the order the server lists them; arrayFile holds the same URLs with
		 * "_sq_s" removed and is what GallerySelect receives.
		 */
		String[] arrayOrder;
		String[] arrayFile;
		private boolean images = false;
		/**
		 * These stay null unless the load reply's flag is "0"; onPostExecute still sets them, and
		 * TextView.setText(null) leaves the fields blank.
		 */
		private String trainingDt, title, content, otherName, swimDis, bikeDis, runDis, otherDis, swimTm, bikeTm, runTm, otherTm;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// pDialog is shared with PostDataTask: each task makes a new dialog before showing it,
			// and later dismiss calls reach the newest one.
			pDialog = new ProgressDialog(MyDiaries.this);			
			pDialog.setMessage(getResources().getString(R.string.wait));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Messages published in the background replace the spinner text; the dialog stays
			// until onPostExecute.
			pDialog.setMessage(values[0]);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			sendData = params[0];
			trainingId = params[1];
			userid = params[2];

			boolean isSuccess = false;

			try {

			   	String usedServer = Common.retrieveDiary();

		   		String strcline = Common.connect(sendData, usedServer);
		   		
				// The reply is a JSON array: element 0 is a flag, and only "0" leads to element 1,
				// a row read by position.
				JSONArray jsonResult = new JSONArray(strcline);
				String flg = jsonResult.getString(0);

				if(flg.equals("0")) {

					JSONArray jsonRow = jsonResult.getJSONArray(1);

					trainingDt = jsonRow.getString(0);	// 日
					title = jsonRow.getString(1);		// タイトル
					content = jsonRow.getString(2);		// コンテント
					otherName = jsonRow.getString(3);	// その他名称
					// Positions 4 to 7 are distances and 8 to 11 are times, each in swim, bike,
					// run, other order.
					swimDis = jsonRow.getString(4);
					bikeDis = jsonRow.getString(5);
					runDis = jsonRow.getString(6);
					otherDis = jsonRow.getString(7);
					swimTm = jsonRow.getString(8);
					bikeTm = jsonRow.getString(9);
					runTm = jsonRow.getString(10);
					otherTm = jsonRow.getString(11);

					// A second request fetches the thumbnail list with the training and user ids
					// as form pairs; the list grows past its initial capacity as needed.
					List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1); 
					nameValuePair.add(new BasicNameValuePair("trainingid", trainingId));
					nameValuePair.add(new BasicNameValuePair("userid", userid));

					String url = Common.thumbnail();
					
					strValue = Common.doPost(url, nameValuePair);

					if(strValue != null) {
						// A reply starting with "0" means no images; otherwise it is a count, a
						// comma, then that many paths each ending in a comma. An empty reply makes
						// this substring throw, which the outer catch reports as a connection
						// error.
						String noImage = strValue.substring(0, 1);

						if(!noImage.equals("0")) {

							images = true;
							String strPic = strValue;
							int startIdx = 0;
							int endIdx = 0; 

							try {
								// startIdx is still 0 after the count is read, so the loop scans
								// fileNames from its start. For example,
								// "2,../a/x_sq_s.jpg,../a/y_sq_s.jpg," gives count 2, and each
								// path loses its first three characters and gets Common.server in
								// front, giving Common.server + "a/x_sq_s.jpg".
								endIdx = strPic.indexOf(",", startIdx);
								int ImageNum = Integer.valueOf(strPic.substring(startIdx, endIdx));
								imgNum = ImageNum;

								arrayOrder = new String[ImageNum];
								arrayFile = new String[ImageNum];
								String fileNames = strPic.substring(endIdx+1);

								// 이미지를 불러오기 위한 URL String 값 만들기
								String strUrl = Common.server;
								String picUrl;
								String fileName;

								// Each pass takes the text up to the next comma; a path with no
								// comma after it makes indexOf return -1, substring throws, and
								// the inner catch publishes the loading message.
								for(int i = 0; i < ImageNum; i++) {

									endIdx = fileNames.indexOf(",", startIdx);
									picUrl = fileNames.substring(startIdx, endIdx);
					                picUrl = strUrl + picUrl.substring(3);
									startIdx = endIdx+1;

									arrayOrder[i] = picUrl;
									fileName = picUrl.replaceAll("_sq_s", "");
									arrayFile[i] = fileName;
								}
							} catch(Exception e) {
								e.printStackTrace();
								publishProgress(getResources().getString(R.string.loading));
							}
						}

					} else {

						publishProgress(getResources().getString(R.string.error_sending));
					}
				}
			} catch(Exception e) {
				// Any network or JSON failure ends here, leaving the entry fields null.
				e.printStackTrace();
				publishProgress(getResources().getString(R.string.connection_error));
			}

			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// Runs on the main thread and fills the form whatever the load returned.
			pDialog.dismiss();

		   	editTrainDate.setText(trainingDt);
		   	editTrainTitle.setText(title);
		   	editTrainContent.setText(content);
		   	// Pins the field to its current measured width, so loaded text of any length does not
		   	// change it.
		   	editTrainContent.setWidth(editTrainContent.getWidth());

		   	editSwimDis.setText(swimDis);
		   	editSwimTm.setText(swimTm);
		   	editBikeDis.setText(bikeDis);
		   	editBikeTm.setText(bikeTm);
		   	editRunDis.setText(runDis);
		   	editRunTm.setText(runTm);
		   	editOtherDis.setText(otherDis);
		   	editOtherTm.setText(otherTm);
		   	editOther.setText(otherName);
		   	editOther.setWidth(editOther.getWidth());

			if(images) {

				// Each thumbnail is requested through ImageLoader with its URL and its ImageView.
				imageLoader = new ImageLoader(MyDiaries.this);		// 이미지 다이얼로그 생성 객체

				// niv counts images placed and nivrow their position in the current row; rowFlg
				// false means the next image starts a new row, and row1Flg stays true while the
				// first row fills.
				int niv = 0;
				int nivrow = 0;
				// 리니어 레이아웃
				LinearLayout ll = new LinearLayout(MyDiaries.this);
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				boolean rowFlg = true;
				boolean row1Flg = true;
				
				final android.os.Handler handler = new android.os.Handler();
				
				for(int i=0; i<imgNum; i++) {

					String url = arrayOrder[i];
					ImageView iv = new ImageView(MyDiaries.this);
					// Final copy of niv taken before the increment, so each listener opens
					// GallerySelect at its own 0-based index, equal to i.
					final int selectNum = niv++;

					imageLoader.DisplayImage(url, iv, 50);


					// The views get ids 1 to imgNum.
					iv.setId(i + 1);
					iv.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(final View v) {
							
							// The click already runs on the main thread; the post only delays
							// moveScreen until the click handling returns.
							handler.post(new Runnable() {
								@Override
								public void run() {
									moveScreen(arrayFile, selectNum);		// 스크린 이동(선택된 이미지가 나옴)
								}
							});
						}
					});
					nivrow++;

					// Thumbnails are laid out in rows of at most four. Each row is added to thumbnailRows
					// once: when it reaches four, or when the last image (niv == imgNum) lands in
					// it. For example, 9 images give rows of 4, 4 and 1, and 3 images give a
					// single row.
					if(imgNum>4) {
						if(row1Flg) {
							if(nivrow<=4) {
								ll.addView(iv, llp);
								if(nivrow==4) {
									rowFlg = false;
									row1Flg = false;
									nivrow = 0;
									thumbnailRows.addView(ll);
								} else if(niv==imgNum) {
									thumbnailRows.addView(ll);
								}
							}
						} else {
							// After a full row, nivrow was reset to 0 and is now 1, so this image
							// opens a new row; for example, image 5 of 9 lands here, images 6 to 8
							// fill that row, and image 9 starts a third row that is added at once.
							if(!rowFlg) {		// 신규 생성한 경우
								LinearLayout nll = new LinearLayout(MyDiaries.this);
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
								nll.setOrientation(LinearLayout.HORIZONTAL);
								ll = nll;
								rowFlg = true;
								ll.addView(iv, lp);
								if(niv==imgNum) {
									thumbnailRows.addView(ll);
								}
							} else if(nivrow<=4) {
								ll.addView(iv, llp);

								if(nivrow==4) {
									rowFlg = false;
									nivrow = 0;
									thumbnailRows.addView(ll);
								} else if(niv==imgNum) {
									thumbnailRows.addView(ll);
								}
							}
						}
					} else {
						// With four or fewer images everything goes into one row, which is added
						// when the last image is placed; a count of 0 adds nothing.
						ll.addView(iv, llp);
						if(niv==imgNum) {
							thumbnailRows.addView(ll);
						}
					}
				}
			}
		}

	}
	
	/**
	 * Checks and sends the edited entry in the background; problems come back through
	 * publishProgress as alert dialogs, and the boolean result decides whether the screen is left.
	 */
	class PostDataTask extends AsyncTask<Void, String, Boolean> {
		
		String password;		
		String usermail;		
		/**
		 * Built when the task is created, on the main thread where execute is called, and reused
		 * for every alert this task shows.
		 */
		AlertDialog.Builder builder = new AlertDialog.Builder(MyDiaries.this);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(MyDiaries.this);			
			pDialog.setMessage(getResources().getString(R.string.sending));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Each published message closes the spinner first, so the error alert is not left
			// under it.
			if(values[0] == getResources().getString(R.string.date_error)) {
				pDialog.dismiss();
				builder.setTitle(R.string.title_error);
				builder.setMessage(values[0]);
				builder.setPositiveButton(R.string.ok_button, null);
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				// Every other message is an error: it stays shown over the form.
				pDialog.dismiss();
				builder.setTitle(R.string.title_error);
				builder.setMessage(values[0]);
				builder.setPositiveButton(R.string.ok_button, null);
				builder.create().show();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {

	        // Writes the activity's pref and userid fields again, so the id checked is the one
	        // stored at send time.
	        pref = getSharedPreferences("pref", MODE_PRIVATE);
	        userid = pref.getString("userid", "");
			userid = userid.trim();
			
			String trainingDt = "";
			String title = "";
			String content = "";
			String other = "";    			
			String swimDis = "";
			String bikeDis = "";
			String runDis = "";
			String otherDis = "";
			String swimTm = "";
			String bikeTm = "";
			String runTm = "";
			String otherTm = "";

			// Only the title is trimmed, for the empty check; the date, other name, distances and
			// times are sent as typed.
			trainingDt = editTrainDate.getText().toString();
			title =editTrainTitle.getText().toString().trim();
			other =editOther.getText().toString();

			swimDis =editSwimDis.getText().toString();    			
			bikeDis =editBikeDis.getText().toString();    			
			runDis =editRunDis.getText().toString();    			
			otherDis =editOtherDis.getText().toString();    			

			swimTm =editSwimTm.getText().toString();    			
			bikeTm =editBikeTm.getText().toString();    			
			runTm =editRunTm.getText().toString();    			
			otherTm =editOtherTm.getText().toString();    			

			content =editTrainContent.getText().toString();

			boolean isSuccess = false;

			// The checks run in order, no id first and then an empty title; either one publishes
			// its message and returns false without contacting the server.
			if(userid.equals("")) {
				publishProgress(getResources().getString(R.string.no_id));
			}
			else if(title.length() == 0) {
				publishProgress(getResources().getString(R.string.no_title));
			}
			else {
				// 構築
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
				// Fourteen form pairs, sent under the server's field keys.
				nameValuePair.add(new BasicNameValuePair("trainingid", String.valueOf(trainId)));
				nameValuePair.add(new BasicNameValuePair("userid", userid));
				nameValuePair.add(new BasicNameValuePair("trainingdate", trainingDt));
				nameValuePair.add(new BasicNameValuePair("trainingttl", title));
				nameValuePair.add(new BasicNameValuePair("trainingdet", content));
				nameValuePair.add(new BasicNameValuePair("othernam", other));
				nameValuePair.add(new BasicNameValuePair("swimdis", swimDis));
				nameValuePair.add(new BasicNameValuePair("bikedis", bikeDis));
				nameValuePair.add(new BasicNameValuePair("rundis", runDis));
				nameValuePair.add(new BasicNameValuePair("otherdis", otherDis));
				nameValuePair.add(new BasicNameValuePair("swimtm", swimTm));
				nameValuePair.add(new BasicNameValuePair("biketm", bikeTm));
				nameValuePair.add(new BasicNameValuePair("runtm", runTm));
				nameValuePair.add(new BasicNameValuePair("othertm", otherTm));

				try { 

					String strcline = Common.connect(nameValuePair, Common.update());	// ⇒ String

					// Only the first character of the reply counts: "0" is success, "1" gives
					// diary_error and any other character gives diary_repeated; an empty reply
					// throws here and ends in the connection error message.
					String flg = strcline.substring(0, 1);

					if(flg.equals("0")) {
						isSuccess = true;
						// Sets the activity's flag as well, so the posted toast also shows if the
						// user presses back later.
						success = true;
					} else if(flg.equals("1")) {
						publishProgress(getResources().getString(R.string.diary_error));
					} else {
			        	publishProgress(getResources().getString(R.string.diary_repeated));
					}
				} catch(Exception e) {
					e.printStackTrace();
		        	publishProgress(getResources().getString(R.string.connection_error));
				}
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			// Dismisses the spinner again even if an error alert already closed it; the alert
			// itself stays open.
			pDialog.dismiss();
			
			// The screen is left only after a successful post, so a refused entry stays to be corrected.
			if(result) {
				back_onClick();
			}
		}
	}
}
