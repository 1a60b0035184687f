/*
 * Shows a paged, pull-to-refresh list of diary posts with their likes, comments and pictures, and
 * lets the user like, comment, edit and attach a picture. GetDataTask sends userid, pageNum and
 * maxNum to the server in the background and downloads comment avatars and comment pictures into
 * bitmapUrl. It then hands the JSON text to populate, which inflates one cell per post into the
 * list, each with nested comment cells and picture galleries. A pull from the start resets pageNum
 * to 0 and sets update, so populate clears the old cells first; a pull from the end advances
 * pageNum by maxNum and appends. Like taps change the labels at once and send PostlikeTask, which
 * puts the original like text back if the server does not confirm. A picture tap stores the post's
 * ids in fields, opens the system picker, and on its result writes the path and ids to the "TEMP"
 * preferences before opening ImgUpl.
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
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import common.Common;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import jp.fenrevex.Comment;
import jp.fenrevex.MyDiaries;
import jp.fenrevex.R;
import jp.fenrevex.image.GallerySelect;
import jp.fenrevex.image.ImageLoader;
import jp.fenrevex.image.ImgUpl;
import jp.fenrevex.login.Login;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

import slidingmenu.EditMenu;

public class FriendsDiariesTab extends Activity {
	/**
	 * Request code given to startActivityForResult by the picture button and matched in
	 * onActivityResult.
	 */
	public final static int REQUEST_PICK_PICTURE = 1;
	public Button testButton;
	public String[] arrayFile;
	public String[] arrayOrder;
	LinearLayout diaryList;
	LinearLayout scrollContent;
	SharedPreferences pref;
	/**
	 * Decoded bitmaps keyed by full image URL, filled by GetDataTask on its worker thread; each
	 * put is synchronized on the map itself.
	 */
	public HashMap<String,Bitmap> bitmapUrl = new LinkedHashMap<String,Bitmap>();
	PullToRefreshScrollView pullToRefreshView;
	/**
	 * Passed as the "source" extra to EditMenu and ImgUpl.
	 */
	String source = "2";
	/**
	 * Logged-in user id read from the "pref" preferences; an empty value makes both tasks report
	 * no_id instead of contacting the server.
	 */
	String userid = "";
	/**
	 * bbsid, fuserid, trainingid and updFlg are set when a post's picture button is tapped and
	 * read by pictures_onClick after the picker returns, because the picker result itself carries
	 * only the image.
	 */
	String bbsid;
	String fuserid;
	String trainingid;
	String updFlg;
	int px60;
	int px40;
	/**
	 * Row offset sent as "pagenum"; maxNum is the page size sent as "maxnum" (5 from onCreate), so
	 * pages start at 0, 5, 10 and so on.
	 */
	Integer pageNum = 0;
	Integer maxNum = 0;
    int px50;
	int px70;
	int px3;
	int px10;
	int px5;
	int px30;
	Integer numToLoad=0;
	Integer maxNumbSend = 1;
	/**
	 * finish is set once the server returns an empty page and stops further load-more requests;
	 * update tells the next populate to clear the list before adding rows.
	 */
	public boolean finish = false;
	public boolean update = false;
	/**
	 * Recreated by every GetDataTask in onPreExecute and dismissed by populate or onPostExecute.
	 */
	private ProgressDialog pDialog;
	public ImageLoader imageLoader;
	/**
	 * The logout filter and receiver are built in onCreate and registered there and in onResume;
	 * onPause unregisters the receiver.
	 */
	private IntentFilter intentFilter;
	private BroadcastReceiver receiver;
	
	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with unregisterReceiver in onPause so the logout broadcast is handled while this
		// screen is in the foreground.
		registerReceiver(receiver, intentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);     
		// Started inside the hub, this tab gets resources of its own; they take the app's
		// language, which Main chose.
		getResources().updateConfiguration(getApplication().getResources().getConfiguration(), null);
		// Any broadcast with the logout action finishes this activity, so the screen cannot stay
		// open after the user logs out.
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.package.ACTION_LOGOUT");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("onReceive","Logout in progress");
				//Close this screen on logout
				finish();
			}
		};
		registerReceiver(receiver, intentFilter);
		setContentView(R.layout.tab_friends_diaries);
		
		// The trimmed id is what every request sends; whitespace alone therefore counts as no id.
		pref = getSharedPreferences("pref", Activity.MODE_PRIVATE);
        userid=pref.getString("userid","");
    	userid = userid.trim();
    	
		// First request starts at offset 0 and asks for 5 rows.
		pageNum = 0;
		maxNum = 5;
		pullToRefreshView = (PullToRefreshScrollView) findViewById(R.id.sV);
		// BOTH lets the user pull from the top to refresh and from the bottom to load more; the
		// labels below are set per direction.
		pullToRefreshView.setMode(PullToRefreshBase.Mode.BOTH);
		pullToRefreshView.setPullLabel(getResources().getString(R.string.pull_refresh), PullToRefreshBase.Mode.PULL_FROM_START);
		pullToRefreshView.setReleaseLabel(getResources().getString(R.string.release_refresh), PullToRefreshBase.Mode.PULL_FROM_START);
		pullToRefreshView.setRefreshingLabel(getResources().getString(R.string.refreshing),PullToRefreshBase.Mode.PULL_FROM_START);
		//Labels for loading more at the end
		pullToRefreshView.setPullLabel(getResources().getString(R.string.pull_load), PullToRefreshBase.Mode.PULL_FROM_END);
		pullToRefreshView.setReleaseLabel(getResources().getString(R.string.release_load), PullToRefreshBase.Mode.PULL_FROM_END);
		pullToRefreshView.setRefreshingLabel(getResources().getString(R.string.loading),PullToRefreshBase.Mode.PULL_FROM_START);

		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// A pull from the end loads the next page, unless finish is already set; in that
				// case it closes the indicator and leaves only pull-from-start, so the user cannot
				// request past the last page.
				if(String.valueOf(pullToRefreshView.getCurrentMode()) == "PULL_FROM_END")
					if (finish){
						pullToRefreshView.onRefreshComplete();
						pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}else
						load_more();	
				else {
					// Builds the "last updated" label; Calendar months are zero-based, hence the
					// +1, and no field is zero-padded.
					Calendar c = Calendar.getInstance();
			        
			        String date = String.valueOf(c.get(Calendar.YEAR)) + "/" + String.valueOf(c.get(Calendar.MONTH)+1) + "/" + String.valueOf(c.get(Calendar.DATE));
			        String time = String.valueOf(c.get(Calendar.HOUR_OF_DAY)) + ":" + String.valueOf(c.get(Calendar.MINUTE)) + ":" + String.valueOf(c.get(Calendar.SECOND));
			        
			        // Update the LastUpdatedLabel
			        pullToRefreshView.setLastUpdatedLabel(getResources().getString(R.string.refresh) + date + " " + time );
			        // Do work to refresh the list here.
			        pageNum = 0;
			        update = true;
			        finish = false;
			        pullToRefreshView.setMode(PullToRefreshBase.Mode.BOTH);
			        new GetDataTask().execute();
				}
			}
			
		});
		
		// Initial load of the first page, which also shows the wait dialog because page is 0.
		new GetDataTask().execute();
	}
	
	/**
	 * Advances the offset by one page before fetching; with maxNum 5 the offsets go 0, 5, 10. The
	 * new task appends because update stays false.
	 */
	private void load_more() {
		pageNum = pageNum + maxNum;
		new GetDataTask().execute();
	}
	
	/**
	 * Builds the visible list from the JSON text. Each row is an array read by position: 0 poster
	 * id, 1 name, 2 picture path, 3 training id, 4 date, 5 title, 6 content, 7 to 10 distances, 11
	 * to 14 times, 15 picture count, 16 pictures, 17 own-like flag, 18 liker name, 19 like text,
	 * 20 bbsId, 21 comment count, 22 comments. Any failed read jumps to the catch, which keeps the
	 * cells already added.
	 */
	void populate(String strcline,String url) {
		imageLoader = new ImageLoader(this);
		diaryList = (LinearLayout)findViewById(R.id.lLfD);
		
		if (update){
			diaryList.removeAllViews();
			update = false;
		}
    	try {
    		JSONArray rows = new JSONArray(strcline);
    		for (int i = 0; i < rows.length(); i++) {
    			JSONArray row = rows.getJSONArray(i);
    			String fUserId = row.getString(0);
    			String userName = row.getString(1);
    			String userPicture = row.getString(2);
    			// Drops the first three characters of the stored path before prefixing the server,
    			// so "xyzimg/a.jpg" becomes Common.server + "img/a.jpg"; a path shorter than three
    			// characters throws and ends the list.
    			userPicture = userPicture.substring(3);
    			userPicture = Common.server + userPicture;
    			final String trainingId = row.getString(3);
    			String diaryDate = row.getString(4);
    			String diaryTitle = row.getString(5);
    			String diaryContent = row.getString(6);
    			String swimDistance = row.getString(7);
    			String bikeDistance = row.getString(8);
    			String runDistance = row.getString(9);
    			String otherDistance = row.getString(10);
    			String swimTime = row.getString(11);
    			String bikeTime = row.getString(12);
    			String runTime = row.getString(13);
    			String otherTime = row.getString(14);
    			String numPics1 = row.getString(15);
    			String ownLikeFlg = row.getString(17);
    			String nameLike = row.getString(18);
    			String like1 = row.getString(19);
    			// Keeps only the digits of the like text, so a text holding "3" and words yields
    			// "3"; a text without digits yields an empty string, which the click handlers
    			// treat as zero.
    			String numbLike = like1.replaceAll("[^0-9]", "");
    			Integer bbsId = Integer.valueOf(row.getString(20));
    			String numberComment1 = row.getString(21);

    			// Inflating with a root attaches the cell and returns the root, so child is
    			// diaryList itself and findViewById returns the first matching view in the whole
    			// list. Every view found below therefore gets its id changed right after lookup,
    			// so the next row's lookup reaches its own newly inflated cell instead of an
    			// earlier one.
    			View child = getLayoutInflater().inflate(R.layout.cell_every, diaryList);

    			final TextView edit_post_btn = (TextView)child.findViewById(R.id.edit_post_btn);
    			ImageView avatar = (ImageView)child.findViewById(R.id.cellAvatar);
    			// Only the poster's own cells show the edit button, which opens MyDiaries with
    			// source 1; other cells hide it and make the avatar open IndividualFriendView with
    			// the poster's id under the "trainingId" key.
    			if (fUserId.equals(userid)) {
    				edit_post_btn.setVisibility(View.VISIBLE);
    				edit_post_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent edit_post = new Intent(FriendsDiariesTab.this,MyDiaries.class);
							int source = 1;
							edit_post.putExtra("trainingId",trainingId);
							edit_post.putExtra("mSource",source);
							startActivity(edit_post);
							}
						});
				} else {
					edit_post_btn.setVisibility(View.INVISIBLE);
					avatar.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(FriendsDiariesTab.this,IndividualFriendView.class);
							intent.putExtra("trainingId", fUserId);
							startActivity(intent);
							}
						});
    			}
    			// Resetting the ids is what lets the next row's findViewById skip this cell's
    			// views.
    			edit_post_btn.setId(0);
    			avatar.setId(0);
    			imageLoader.DisplayImage(userPicture, avatar,50);
    			TextView cellName = (TextView)child.findViewById(R.id.cellName);
    			cellName.setId(0);
    			cellName.setText(userName);	    	
    			TextView cellDate = (TextView)child.findViewById(R.id.cellDate);
    			cellDate.setId(0);
    			cellDate.setText(diaryDate);
    			TextView cellSwimDis = (TextView)child.findViewById(R.id.cellDisSwim);
    			cellSwimDis.setId(0);
    			cellSwimDis.setText(swimDistance);
    			TextView cellBikeDis = (TextView)child.findViewById(R.id.cellDisBike);
    			cellBikeDis.setId(0);
    			cellBikeDis.setText(bikeDistance);
    			TextView cellRunDis = (TextView)child.findViewById(R.id.cellDisRun);
    			cellRunDis.setId(0);
    			cellRunDis.setText(runDistance);
    			TextView cellOtherDis = (TextView)child.findViewById(R.id.cellDisOther);
    			cellOtherDis.setId(0);
    			cellOtherDis.setText(otherDistance);
    			TextView cellSwimTm = (TextView)child.findViewById(R.id.cellSwimTm);
    			cellSwimTm.setId(0);
    			cellSwimTm.setText(swimTime);
		    	TextView cellBikeTm = (TextView)child.findViewById(R.id.cellBikeTm);
		    	cellBikeTm.setId(0);
		    	cellBikeTm.setText(bikeTime);
		    	TextView cellRunTm = (TextView)child.findViewById(R.id.cellRunTm);
		    	cellRunTm.setId(0);
		    	cellRunTm.setText(runTime);
		    	TextView cellOtherTm = (TextView)child.findViewById(R.id.cellOtherTm);
		    	cellOtherTm.setId(0);
		    	cellOtherTm.setText(otherTime);
    			TextView cellTitle = (TextView)child.findViewById(R.id.cellTitle);
    			cellTitle.setId(0);
    			cellTitle.setText(diaryTitle);
    			TextView cellContent = (TextView)child.findViewById(R.id.cellContent);
    			cellContent.setId(0);
    			cellContent.setText(diaryContent);
 		    	LinearLayout galleryLayout = (LinearLayout)child.findViewById(R.id.galleryPics);
 		    	galleryLayout.setId(0);
 		    	
 		    	// Packs the pictures as a count followed by comma-terminated URLs, so two pictures
 		    	// give "2,urlA,urlB,", the format imageGallery splits.
 		    	if (!numPics1.equals("0")) {
	 		    	JSONArray gPics = row.getJSONArray(16);
	 		    	StringBuilder pics = new StringBuilder();
	 		    	pics.append(gPics.length() + ",");
	 		    	for (int k = 0; k < gPics.length(); k++) {
	 		    		String pic1 = gPics.getString(k);
	 		    		pic1 = pic1.substring(3);
		 		    	pic1 = Common.server + pic1;
		 		    	pics.append(pic1 + ",");
	 		    	}
	 		    	String picsG = String.valueOf(pics);
	 		    	imageGallery(galleryLayout,picsG);
	
 		    	}
	    		    	
	 		    //like
	 		    final TextView like = (TextView)child.findViewById(R.id.like);
	 		    like.setId(0);
	 		    // The label text chosen here is what like_onClick later compares to decide between
	 		    // liking and cancelling.
	 		    if (ownLikeFlg.equals("1")) {
	 		    	like.setText(getResources().getString(R.string.cancel_like));
	 		    }else {
	 		    	like.setText(getResources().getString(R.string.likeb));
	 		    }
	 		    final String likeId = "1" + bbsId;
	 		    // The like label, like row and like text get ids built from bbsId. For example,
	 		    // bbsId 42 gives label 142, row 1042 and text 42. Such ids can repeat across posts
	 		    // (post 142's text is 142 too), so the tap hands like_onClick the views themselves.
	 		    like.setId(Integer.valueOf(likeId));
	 		    final String rowId = "10" + bbsId;
	 		    
	 		    final TableRow rowLike = (TableRow)child.findViewById(R.id.rowLike);
	 		    rowLike.setId(Integer.valueOf(rowId));
	 		    final TextView likeContent = (TextView)child.findViewById(R.id.likeContent);
	 		    likeContent.setId(Integer.valueOf(bbsId));
	 		    // The flag, count, name and text captured here are the values from this load;
	 		    // every tap passes these same original values, and only the label and text views
	 		    // carry the current state.
	 		    like.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						like_onClick(bbsId,like,rowLike,likeContent,ownLikeFlg,numbLike,nameLike,like1);
						}
					});
	 		    likeContent.setText(like1);
	 		    // Single-character or empty like text keeps the like row in its layout default
	 		    // state.
	 		    if (like1.length() > 1) {
	 		    	rowLike.setVisibility(View.VISIBLE);
	 		    }
	 		    
	 		    //comment
	 		    TextView commentb = (TextView)child.findViewById(R.id.comment);
	 		    commentb.setId(0);
	 		    // With updflg "0", comment_onClick ignores any comment text and opens an empty
	 		    // comment for this post.
	 		    commentb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String bbsNo = "0";
						comment_onClick(bbsId,userid,fUserId,trainingId,"0",bbsNo);
						}
					});
			    
	 		    TextView updpict = (TextView)child.findViewById(R.id.updpict);
	 		    updpict.setId(0);
	 		    // The picker result returns only the image, so the target post's ids are kept in
	 		    // fields for pictures_onClick; updFlg "0" goes with them into the "TEMP"
	 		    // preferences.
	 		    updpict.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						bbsid = String.valueOf(bbsId);
						fuserid = fUserId;
						trainingid = trainingId;
						updFlg = "0";
						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setType("image/*");
						startActivityForResult(intent, REQUEST_PICK_PICTURE);
						}
					});
	 		    
	 		    LinearLayout table2 = (LinearLayout)child.findViewById(R.id.table2);
	 		    table2.setId(0);
	 		    
		    	// Comment rows are arrays read by position: 0 bbsNo, 1 commenter id, 2 name, 3
		    	// picture path, 4 text, 5 date, 6 own-like flag, 7 like text, 8 picture count, 9
		    	// pictures.
		    	if (!numberComment1.equals("0")) {
			    	JSONArray commentRows = row.getJSONArray(22);
			    	for (int j = 0; j < commentRows.length(); j++) {
		    			JSONArray commentRow = commentRows.getJSONArray(j);
		    			String bbsNo = commentRow.getString(0);
		    			final String commentId = commentRow.getString(1);
		    			String userNameCom = commentRow.getString(2);
		    			String userPicCom = commentRow.getString(3);
		    			userPicCom = userPicCom.substring(3);
		    			userPicCom = Common.server + userPicCom;
		    			final String comment = commentRow.getString(4);
		    			final String dateCom = commentRow.getString(5);
		    			String likeFlg2 = commentRow.getString(6);
		    			String stringLikeCom = commentRow.getString(7);
		    			final String numbLikeC = stringLikeCom.replaceAll("[^0-9]", "");
		    			String numPicCom = commentRow.getString(8);
		    			// As with the post cell, this returns table2, so each lookup below is
		    			// followed by an id change.
		    			View childC = getLayoutInflater().inflate(R.layout.cell_comments, table2);

		    			ImageView commentAvatar = (ImageView)childC.findViewById(R.id.commentAvatar);
		    			commentAvatar.setId(0);
		    			imageLoader.DisplayImage(userPicCom, commentAvatar,50);
		    			TextView commentCellName = (TextView)childC.findViewById(R.id.commentCellName);
		    			commentCellName.setId(0);
		    			commentCellName.setText(userNameCom);	    	
		    			TextView comment2 = (TextView)childC.findViewById(R.id.comment2);
		    			comment2.setId(0);
		    			comment2.setText(comment);
				    	LinearLayout commentGalleryLayout = (LinearLayout)childC.findViewById(R.id.gCT);
				    	commentGalleryLayout.setId(0);
			    		
				    	if (!numPicCom.equals("0")) {
				    		JSONArray apic = commentRow.getJSONArray(9);
				    		StringBuilder picComments1 = new StringBuilder();
				    		picComments1.append(apic.length() + ",");
				    		for (int k = 0; k < apic.length(); k++) {
				    			String picCom = apic.getString(k);
				    			picCom = picCom.substring(3);
				    			picCom = Common.server + picCom;
				    			picComments1.append(picCom + ",");
				    		}
				    		String picComments = String.valueOf(picComments1);
				    		imageGalleryC(commentGalleryLayout,picComments);
				    	}
				    	final TextView edit = (TextView)childC.findViewById(R.id.edit);
				    	edit.setId(0);
			    		
			    		// Comment like ids join a prefix, bbsId and bbsNo. For example, bbsId 42
			    		// and bbsNo 3 give a label id of 1423 and a text id of 2423. These can
			    		// repeat too, so likeC_onClick gets the views themselves.
			    		final String likeComBId = "1" + bbsId +bbsNo;
			    		final String likeComId = "2" + bbsId +bbsNo;
			    		final TextView stringLikeC = (TextView)childC.findViewById(R.id.stringlikecom);
			    		stringLikeC.setId(Integer.valueOf(likeComId));
			    		stringLikeC.setText(stringLikeCom);
		    			final TextView likeCom = (TextView)childC.findViewById(R.id.likecom);
		    			likeCom.setId(Integer.valueOf(likeComBId));
		    			if (likeFlg2.equals("1")) {
			    			likeCom.setText(getResources().getString(R.string.cancel_like));
			    		}else {
			    			likeCom.setText(getResources().getString(R.string.likeb));
			    		}
		    			likeCom.setOnClickListener(new View.OnClickListener() {
			    			@Override
			    			public void onClick(View v) {
			    				likeC_onClick(bbsId,likeCom,stringLikeC,likeFlg2,numbLikeC,stringLikeCom,bbsNo);
			    				}
			    			});
			    		//compare id number
				    	int userId = Integer.valueOf(userid.replaceAll("[^0-9]", ""));
				    	int userIdCom = Integer.valueOf(commentId.replaceAll("[^0-9]", ""));
				    	if (userId == userIdCom) {
			    			edit.setVisibility(View.VISIBLE);
			    			edit.setOnClickListener(new View.OnClickListener() {
			    				@Override
				    			public void onClick(View v) {
				    				Intent edit = new Intent(FriendsDiariesTab.this,EditMenu.class);
				    				edit.putExtra("source", source);
				    				edit.putExtra("userid", userid);
				    				edit.putExtra("fuserid", fUserId);
				    				edit.putExtra("trainid", trainingId);
				    				edit.putExtra("bbsId", String.valueOf(bbsId));
				    				edit.putExtra("updflg","1");
				    				edit.putExtra("bbsNo", bbsNo);
				    				edit.putExtra("commenttxt", comment);
				    				startActivity(edit);
				    				}
					    			});
				    	}

		    	//date
		    	TextView cellDCom = (TextView)childC.findViewById(R.id.cellDCom);
		    	cellDCom.setId(0);
		    	cellDCom.setText(dateCom);	    	
		    	}
    		}	
    	}
	   // Closes the pull indicator once every row has been added.
	   pullToRefreshView.onRefreshComplete();
	} catch (Exception e) {
		// A row that cannot be read ends the list there: the indicator is closed and the error shown.
		e.printStackTrace();
		pullToRefreshView.onRefreshComplete();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_error);
		builder.setMessage(R.string.data_error);
		builder.setPositiveButton(R.string.ok_button, null);
		builder.create().show();
	}
	   // Runs after both the success and the error path, so the wait dialog of this load always
	   // closes.
	   pDialog.dismiss();
	}
	
	/**
	 * Shows the cached bitmap for the URL; a URL not in bitmapUrl gives null, which leaves the
	 * view without an image.
	 */
	void downloadFile(String userPicture,ImageView avatar) {

		Bitmap bmImg = bitmapUrl.get(userPicture);
    	avatar.setImageBitmap(bmImg);
	   }
	void downloadFileComment(String userPicCom,ImageView commentAvatar) {

		Bitmap bmImg = bitmapUrl.get(userPicCom);
		commentAvatar.setImageBitmap(bmImg);
	   } 
	/**
	 * Opens Login with CLEAR_TOP, then closes this screen; used when no user id is stored.
	 */
	private void ok_onClick() {
		Intent login = new Intent(getApplicationContext(), Login.class);
		login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(login);
    	finish();
	}
	/**
	 * Refetches with the current pageNum and update flag, so a failed load-more retries the same
	 * page.
	 */
	private void retry() {
		new GetDataTask().execute();
	}
	/**
	 * Splits "count,url1,url2," into thumbnails laid out four per row. Rows are added to the
	 * gallery when they reach four or when the last image is placed: nine images give rows of 4, 4
	 * and 1, three give one row of 3. arrayFile holds each URL with "_sq_s" removed and is what a
	 * tap passes on.
	 */
	void imageGallery(LinearLayout galleryLayout,String picsG) {
		imageLoader = new ImageLoader(this);

    	int startIdx = 0;
    	int endIdx = picsG.indexOf(",", startIdx);
    	int ImageNum = Integer.valueOf(picsG.substring(startIdx, endIdx));
    	String[] arrayFile = new String[ImageNum];
    	String fileNames = picsG.substring(endIdx + 1);

    	//gallery layout
    	
    			int niv = 0;
    			int nivrow=0;
    			LinearLayout rowLayout = null;
    			RelativeLayout.LayoutParams params1 = null;
    			
    			params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	    	params1.setMargins(px10, 0, 0, 0);
    	    	
    		    	rowLayout = new LinearLayout(this);
    	    		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
    	    		
    		    	boolean rowFlg = true;
    		    	boolean row1Flg = true;
    		    	for (int i = 0;i < ImageNum; i++) {
    		    		// Each URL runs up to its trailing comma; a missing comma makes indexOf
    		    		// return -1 and substring throw, which reaches populate's catch.
    		    		endIdx = fileNames.indexOf(",",startIdx);
    		    		String thumUrl = fileNames.substring(startIdx, endIdx);
    		    		arrayFile[i] = thumUrl.replaceAll("_sq_s", "");
    			    	
    			    	startIdx = endIdx + 1;
    			    	
    		    	ImageView imageView=new ImageView(this);
    		    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    		    	params.setMargins(5, 5, 5, 5);
    		    	imageView.setLayoutParams(params);

    		    	// Layout params sizes are in pixels, so each thumbnail is 70 by 70 pixels
    		    	// whatever the screen density.
    		    	imageView.getLayoutParams().height = 70;
    		    	imageView.getLayoutParams().width = 70;
    		    	// The index is copied into a local so each click listener keeps its own
    		    	// position.
    		    	int selectNum = niv;
    		    	niv = niv + 1;
    		    	imageLoader.DisplayImage(thumUrl, imageView,50);

    		    	// Ids 1 to N only need to be unique within this gallery; nothing here looks
    		    	// them up.
    		    	imageView.setId(i+1);
    		    	imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
    			    	runOnUiThread(new Runnable() {
    			    				@Override
    			    				public void run() {
    			    					
    			    					moveScreen(arrayFile, selectNum);
    			    					
    			    				}
    			    			});
    		    	}
    		    	});
    		    	// nivrow counts images in the current row and is reset after every fourth; niv
    		    	// counts all images placed, and niv == ImageNum marks the last one.
    		    	nivrow = nivrow + 1;
    		    	//if more than 4 pictures make second row
    		    	if (ImageNum > 4) {
	    			    	 //if first row
	    			    	if (row1Flg) {
	    			    		
	    			    		if (nivrow <= 4) {
		    			    		rowLayout.addView(imageView);
		    			    		if (nivrow == 4) {
		    			    			rowFlg = false;
		    			    			row1Flg = false;
		    			    			nivrow=0;
		    			    			galleryLayout.addView(rowLayout);
		    			    		}else if (niv == ImageNum) {
		    			    			galleryLayout.addView(rowLayout);}
	    			    			}
	    			    		}else {
		    			    	//if second row
	    			    		if (!rowFlg) {
		    			    		rowLayout = new LinearLayout(this);
		    			    		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		    			    		rowFlg = true;
		    			    		rowLayout.addView(imageView);
		    			    		if (niv == ImageNum) {
		    			    			galleryLayout.addView(rowLayout);
		    			    		}
		    			    		
		    			    		
		    			    	}else {if (nivrow <= 4) {
		    			    		rowLayout.addView(imageView);
		    			    		if (nivrow == 4) {
		    			    			rowFlg = false;
		    			    			nivrow=0;
		    			    			galleryLayout.addView(rowLayout);
		    			    		}else if (niv == ImageNum) {
		    			    			galleryLayout.addView(rowLayout);
		    			    		}
		    			    		
		    			    		}
	    			    		}
	    			    	}
    		    	}
    		    		else {	
    		    			rowLayout.addView(imageView);
    		    			if (niv == ImageNum) {
    		    				galleryLayout.addView(rowLayout);
    		    			}
    		    		}
    		    	}
	}
	
	/**
	 * Same layout as imageGallery, four thumbnails per row, but for a comment's pictures and added
	 * to the comment's gallery.
	 */
	void imageGalleryC(LinearLayout commentGalleryLayout,String picComments) {
		imageLoader = new ImageLoader(this);
    	int startIdx = 0;
    	int endIdx = picComments.indexOf(",", startIdx);
    	int ImageNum = Integer.valueOf(picComments.substring(startIdx, endIdx));
    	String[] arrayFile = new String[ImageNum];
    	String fileNames = picComments.substring(endIdx + 1);
    	//gallery layout
    			int niv = 0;
    			int nivrow=0;
    			
		    	LinearLayout rowLayout = new LinearLayout(this);
		    	rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		    	boolean rowFlg = true;
		    	boolean row1Flg = true;
		    	for (int i = 0;i < ImageNum; i++) {
		    		endIdx = fileNames.indexOf(",",startIdx);
		    		String thumUrl = fileNames.substring(startIdx, endIdx);
		    		arrayFile[i] = thumUrl.replaceAll("_sq_s", "");
			    	startIdx = endIdx + 1;

		    	ImageView imageView=new ImageView(this);
		    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    	params.setMargins(5, 5, 5, 5);
		    	imageView.setLayoutParams(params);
		    	imageView.getLayoutParams().height = 70;
		    	imageView.getLayoutParams().width = 70;
		    	int selectNum = niv;
		    	niv = niv + 1;
		    	imageLoader.DisplayImage(thumUrl, imageView,50);
		    	
		    	imageView.setId(i+1);
		    	imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			    	runOnUiThread(new Runnable() {
			    				@Override
			    				public void run() {
			    					
			    					moveScreen(arrayFile, selectNum);
			    					
			    				}
			    			});
		    	}
		    	});
		    	nivrow = nivrow + 1;
		    	//if more than 4 pictures make second row
		    	if (ImageNum > 4) {
    			    	 //if first row
    			    	if (row1Flg) {
    			    		
    			    		if (nivrow <= 4) {
    	    			    		rowLayout.addView(imageView);
    	    			    		if (nivrow == 4) {
    	    			    			rowFlg = false;
    	    			    			row1Flg = false;
    	    			    			nivrow=0;
        			    				commentGalleryLayout.addView(rowLayout);
    	    			    		}else if (niv == ImageNum) {
    	        			    		commentGalleryLayout.addView(rowLayout);}
    			    			}
    			    		}else {
    	    			    	//if second row
    			    		if (!rowFlg) {
    			    		rowLayout = new LinearLayout(this);
    			    		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
    			    		rowFlg = true;
    			    		rowLayout.addView(imageView);
    			    		
    			    		if (niv == ImageNum) {
    				    		commentGalleryLayout.addView(rowLayout);
    	    			    	}
    			    		
    			    	}else {if (nivrow <= 4) {
    			    		rowLayout.addView(imageView);
    			    		if (nivrow == 4) {
    			    			rowFlg = false;
    			    			nivrow=0;
    			    			commentGalleryLayout.addView(rowLayout);
    			    		}else if (niv == ImageNum) {
        			    		commentGalleryLayout.addView(rowLayout);
    			    			}
    			    		}
    		    			}
    			    	}
		    	}
		    		else {	
		    			rowLayout.addView(imageView);
		    			if (niv == ImageNum) {
		    				commentGalleryLayout.addView(rowLayout);
		    			}
		    		}
		    	}
	}
	
	/**
	 * Opens GallerySelect with the full list of picture URLs and the index of the tapped
	 * thumbnail.
	 */
	public  void moveScreen(String arrayFile[], int position){
		Intent intent = new Intent(this,GallerySelect.class);
		intent.putExtra("arrayFile", arrayFile);
		intent.putExtra("position", position);
		startActivity(intent);
	}
	
	/**
	 * values order: own-like flag, like count digits, like text, bbsNo.
	 */
	private void likeC_onClick(Integer bbsId, TextView like, TextView likeContent, String... values) {
		String ownLikeFlgt = values[0];
		String numbLiket = values[1];
		String like1 = values[2];
		String bbsNo = values[3];
		String source1 = "comment";
		String likeFlg;
		int numbLike = 0;
		
		// A flag that is not a number throws NumberFormatException here, before any request is
		// sent.
		int ownLikeFlg = Integer.valueOf(ownLikeFlgt);
		if (!numbLiket.equals("")){
				numbLike = Integer.valueOf(numbLiket);}
		
		if(like.getText().toString().equals(getResources().getString(R.string.likeb))) {
			likeFlg = "0";
			new PostlikeTask(likeContent).execute(String.valueOf(bbsId),likeFlg,like1,source1,bbsNo);
				like.setText(getResources().getString(R.string.cancel_like));
				if (likeContent.getText().toString().length() > 1) {
					if (ownLikeFlg == 1) {
						likeContent.setText(getResources().getString(R.string.note) + numbLike + getResources().getString(R.string.people));
					}else {
						numbLike = numbLike + 1;
						likeContent.setText(getResources().getString(R.string.note) + numbLike + getResources().getString(R.string.people));
					}
				}else {
					// An empty or one-character text means nobody liked yet, so the new count is
					// shown as at least 1.
					if (numbLike == 0 ) numbLike = 1;
					likeContent.setText(getResources().getString(R.string.note) + numbLike + getResources().getString(R.string.people));
				}
		} else if(like.getText().toString().equals(getResources().getString(R.string.cancel_like))){
			likeFlg = "1";
			new PostlikeTask(likeContent).execute(String.valueOf(bbsId),likeFlg,like1,source1,bbsNo);
				like.setText(getResources().getString(R.string.likeb));
				// Cancelling a like that was this user's own with a count of 0 or 1 leaves nobody,
				// so the text is cleared.
				if (ownLikeFlg == 1 && (numbLike == 1 || numbLike == 0)){
						likeContent.setText("");
				}else if (likeContent.getText().toString().length() > 1) {
					if (numbLike > 0) {
						numbLike = numbLike - 1;
						likeContent.setText(getResources().getString(R.string.note) + numbLike + getResources().getString(R.string.people));
					}else {
						likeContent.setText("");	
						}
					}else {
						likeContent.setText("");
					}
			}
	}
	
	/**
	 * values order: own-like flag, like count digits, liker name, like text. The label, row and
	 * text are the post's own views from populate.
	 */
	private void like_onClick(Integer bbsId, TextView like, TableRow rowLike, TextView likeContent, String... values) {
		String ownLikeFlg = values[0];
		String numbLiket = values[1];
		String nameLike = values[2];
		String like1 = values[3];
		String source1 = "post";
		String likeFlg;
		String per = getResources().getString(R.string.person);
		int numbLike = 0;
		if (!numbLiket.equals("")) numbLike = Integer.valueOf(numbLiket);
		// The plural is chosen from the count loaded with the page, not the adjusted one.
		if (numbLike > 1) per = getResources().getString(R.string.persons);

		if(like.getText().toString().equals(getResources().getString(R.string.likeb))) {
			likeFlg = "0";
			new PostlikeTask(likeContent).execute(String.valueOf(bbsId),likeFlg,like1,source1);
				if (likeContent.getText().toString().length() > 1) {
					// A shown text with a count of 0 is displayed as 1.
					if (numbLike == 0) numbLike = 1;
					like.setText(getResources().getString(R.string.cancel_like));
					likeContent.setText("\u266a" + getResources().getString(R.string.you) + getResources().getString(R.string.more) + numbLike + per + getResources().getString(R.string.like));
				}else {
					like.setText(getResources().getString(R.string.cancel_like));
					likeContent.setText("\u266a" + getResources().getString(R.string.you_like));
				}
		} else if(like.getText().toString().equals(getResources().getString(R.string.cancel_like))){
			likeFlg = "1";
			new PostlikeTask(likeContent).execute(String.valueOf(bbsId),likeFlg,like1,source1);
				like.setText(getResources().getString(R.string.likeb));
				if (ownLikeFlg.equals("1") && numbLike == 0){
						likeContent.setText("");
				}else {if (numbLike == 1 ) {
						likeContent.setText("\u266a" + nameLike + getResources().getString(R.string.like));
					}else {if (numbLike == 0) {
						if (nameLike.length() > 1) {
							likeContent.setText("\u266a" + nameLike + getResources().getString(R.string.like));
						}else
							likeContent.setText("");
					}else
						likeContent.setText("\u266a" + numbLike + per +  getResources().getString(R.string.like));
					}
			}
		
		}
		// The row follows the new text with the same threshold populate uses, so clearing the text
		// also hides the row.
		if (likeContent.length() > 1) {
			rowLike.setVisibility(View.VISIBLE);
		} else rowLike.setVisibility(View.GONE);

	}
	
	/**
	 * values order: user id, poster id, training id, update flag, bbsNo, and a sixth comment text
	 * read only when the flag is "1". The text defaults to empty and the picture extra is always
	 * false here.
	 */
	private void comment_onClick(Integer bbsId, String... values) {
		String userid = values[0];
		String fUserId = values[1];
		String trainingId = values[2];
		String updflg = values[3];
		String bbsNo = values[4];
		String commenttxt = "";
		if (updflg.equals("1")) commenttxt = values[5];
		String bbsIds = String.valueOf(bbsId);
		boolean picture = false;
		Intent comment = new Intent(getApplicationContext(),Comment.class);
		comment.putExtra("picture", picture);
		comment.putExtra("userid", userid);
		comment.putExtra("fuserid", fUserId);
		comment.putExtra("trainid", trainingId);
		comment.putExtra("bbsId", bbsIds);
		comment.putExtra("updflg",updflg);
		comment.putExtra("bbsNo", bbsNo);
		comment.putExtra("commenttxt", commenttxt);
		
		startActivity(comment);
	}
	
	 /**
	  * The MediaStore lookup runs on a new thread; the Handler is created here on the main thread
	  * so pictures_onClick, which starts an activity, is posted back to it. A null Uri or a failed
	  * lookup ends without opening ImgUpl.
	  */
	 @Override
	    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
	        // check response for image request
	        if (requestCode == REQUEST_PICK_PICTURE) {
	            // Check for  "OK"
	            if (resultCode == Activity.RESULT_OK) {
	            	final Handler handler = new Handler();
	            	new Thread(new Runnable() {
	            	      public void run() {
	                // Extract Url from response
	                Uri photoUri = intent.getData();
	                // If it's a non-existent Uri return
	                if (photoUri == null) {
	                    return;
	                }
	                // Get actual path from uri
	                Cursor cursor = null;
	                try {		                  		               	                
	    				cursor = getContentResolver().query(photoUri, null, null, null, null);
    					// An empty cursor makes moveToFirst false and the getString below throw,
    					// which the catch only prints.
    					cursor.moveToFirst();
    					// The picked row's data column is stored as the selected picture path that
    					// ImgUpl reads from "TEMP".
    					String fileFullPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
						SharedPreferences preference = getSharedPreferences(
							"TEMP", Activity.MODE_PRIVATE);
						SharedPreferences.Editor editor = preference.edit();				
		        		editor.putString("select_pict",fileFullPath);
						editor.commit();
						handler.post(new Runnable() {
		            		@Override
		            		public void run() {
		            			pictures_onClick();		            			
		            		}
	                });
	            	} catch (Exception e) {
	    				e.printStackTrace();
	    			} finally {
	    				if (cursor != null) {
	    					cursor.close();
	    				}
	    			}
	        }
	            }).start();
	        }
	    }
	}
	
	/**
	 * Writes the post's ids next to "select_pict" in the "TEMP" preferences, so ImgUpl can read
	 * both, then opens it with this screen's source. commit writes synchronously, so the values
	 * are stored before the activity starts.
	 */
	private void pictures_onClick () {
		String bbsidt = bbsid;
		String fUserIdt = fuserid;
		String trainingIdt = trainingid;
		String updflgt = updFlg;
		
		
        SharedPreferences preference = getSharedPreferences("TEMP", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        
		editor.putString("fuserid", fUserIdt);
		editor.putString("trainid", trainingIdt);
		editor.putString("bbsid", bbsidt);
		editor.putString("updflg", updflgt);
		editor.commit();		
		
		Intent intent = new Intent(this, ImgUpl.class);
		intent.putExtra("source", source);
			startActivity(intent);
	}
	
	/**
	 * Each instance fetches one page. page is copied from pageNum when the task is created, so the
	 * wait dialog appears only for the first page. The builder is shared by the error dialogs.
	 */
	class GetDataTask extends AsyncTask<Void, String, Boolean> { 
		AlertDialog.Builder builder = new AlertDialog.Builder(FriendsDiariesTab.this);
		String strcline;
		String url;
		int page = pageNum;
		@Override  
		protected void onPreExecute() {  
			super.onPreExecute();  
            pDialog = new ProgressDialog(FriendsDiariesTab.this);
            pDialog.setMessage(getResources().getString(R.string.wait));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            if(page == 0)
                pDialog.show();
		}
		@Override  
		protected void onProgressUpdate(String... values) {  
			// no_id leads to a dialog whose OK opens Login; data_error leads to a dialog whose OK
			// reruns the fetch. Every update then sets pDialog's message to the same text and
			// shows it.
			if (values[0].equals(getResources().getString(R.string.no_id))) {
				pDialog.dismiss();
				builder.setTitle(R.string.title_error);
				builder.setMessage(values[0]);
				builder.setPositiveButton(R.string.ok_button,
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ok_onClick();
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
			}else if (values[0].equals(getResources().getString(R.string.data_error))) {

				pDialog.dismiss();
				builder.setTitle(R.string.title_error);
				builder.setMessage(values[0]);
				builder.setPositiveButton(R.string.ok_button,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							retry();
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
			}
				
			if (values[0].equals(getResources().getString(R.string.wait))) {
				pDialog.setMessage(values[0]);
				pDialog.show();
			}
            pDialog.setMessage(values[0]);
            pDialog.show();
		}

		/**
		 * Returns false only when there is no user id; any other outcome, including an exception
		 * after data_error is published, returns true, so onPostExecute goes on to populate. A
		 * reply of two characters or fewer, such as "[]", sets finish instead.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean isSuccess = false;
			url = Common.server;
	
			if (userid.equals("")) {
				publishProgress(getResources().getString(R.string.no_id));
				} else {
	    		try 
            	{
	    			
              	List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);              
              	nameValuePair.add(new BasicNameValuePair("userid",userid));
              	nameValuePair.add(new BasicNameValuePair("pagenum",String.valueOf(pageNum)));
              	nameValuePair.add(new BasicNameValuePair("maxnum",String.valueOf(maxNum)));

              	strcline = Common.connect(nameValuePair, Common.diaryHistory());
	    			if (strcline.length() > 2) {
						JSONArray rows = new JSONArray(strcline);
						for (int i = 0; i < rows.length(); i++) {
			    			JSONArray row = rows.getJSONArray(i);
			    			String numberComment1 = row.getString(21);
						    URL myFileUrl =null;
						    Bitmap bmImg;
							if (!numberComment1.equals("0")) {
						    	JSONArray commentRows = row.getJSONArray(22);
						    	for (int j = 0; j < commentRows.length(); j++) {
					    			JSONArray commentRow = commentRows.getJSONArray(j);
					    			// Builds the cache key by joining the server and the raw path,
					    			// without the three-character trim populate applies.
					    			final String userPicCom = url + commentRow.getString(3);
					    			String numPicCom = commentRow.getString(8);
								    // Only URLs not yet cached are downloaded, so a refresh reuses
								    // bitmaps from earlier pages.
								    if (!bitmapUrl.containsKey(userPicCom)) {
										try {
								        	 myFileUrl= new URL(userPicCom);
								         } catch (MalformedURLException e) {
								                 e.printStackTrace();
								         }
								         try {
								        	 	 // A malformed URL leaves myFileUrl null or still
								        	 	 // holding the previous URL; a null makes
								        	 	 // openConnection throw a NullPointerException, which
								        	 	 // the inner IOException catch does not handle, so
								        	 	 // the outer catch publishes data_error.
								        	 	 HttpURLConnection conn= (HttpURLConnection)myFileUrl.openConnection();
					                             conn.setDoInput(true);
								                 conn.connect();
								                 bmImg = BitmapFactory.decodeStream(conn.getInputStream());
								                 synchronized (bitmapUrl) {
								                 	bitmapUrl.put(userPicCom, bmImg);
								                 }
								         } catch (IOException e) {
								        	 		e.printStackTrace();
								         }
								    }
								    if (!numPicCom.equals("0")) {
								    	JSONArray apic = commentRow.getJSONArray(9);
								    	for (int k = 0; k < apic.length() ; k++) {
								    		String picCom = url + apic.getString(k);
								    		if (!bitmapUrl.containsKey(picCom)) {
												try {
										        	 myFileUrl= new URL(picCom);
										         } catch (MalformedURLException e) {
										                 e.printStackTrace();
										         }
										         try {
										        	 	 HttpURLConnection conn= (HttpURLConnection)myFileUrl.openConnection();
							                             conn.setDoInput(true);
										                 conn.connect();
										                 bmImg = BitmapFactory.decodeStream(conn.getInputStream());
										                 synchronized (bitmapUrl) {
										                 	bitmapUrl.put(picCom, bmImg);
										                 }
										         } catch (IOException e) {
										        	 		e.printStackTrace();
										         }
								    		}
								        }
					    			}
					    		}
			    			}
						}
		    	 	}else {
		    	 		// An empty page marks the end of the data; later pulls from the end only
		    	 		// close the indicator.
		    	 		finish = true;
	    	 		}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
					publishProgress(getResources().getString(R.string.data_error));
				}
	    		isSuccess = true;
			}
		return isSuccess;
		}
		
		
		@Override
        protected void onPostExecute(Boolean result) {
            // result is false only when there is no user id. When finish is set, only the
            // indicator and the first page's dialog are closed and the list is left as is.
            if(result)
            		if (finish){
            			pullToRefreshView.onRefreshComplete();
            			pDialog.dismiss();
            		}
            			else populate(strcline,url);
            else {
                // Reached only when no user id is stored.
                publishProgress(getResources().getString(R.string.connection_error));
			}
        }
	}
	
	/**
	 * Sends one like or cancel to the server. It keeps the like text view and the text from load
	 * time so a failure can put that text back.
	 */
	class PostlikeTask extends AsyncTask<String, String, Boolean> { 
		String bbsId;
		String likeFlg;
		TextView likeContent;
		String like1;
		String strcline;
		String source;
		String bbsNo;
		
		PostlikeTask(TextView likeContent) {
			this.likeContent = likeContent;
		}
		
		@Override  
		protected void onProgressUpdate(String... values) {
			AlertDialog.Builder builder = new AlertDialog.Builder(FriendsDiariesTab.this);
			builder.setTitle(R.string.title_error);
			builder.setMessage(values[0]);
			builder.setPositiveButton(R.string.ok_button, null);
			AlertDialog alert = builder.create();
			alert.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			bbsId = params[0];
			likeFlg = params[1];
			like1 = params[2];
			source = params[3];
			// Only comment likes pass a fifth parameter, sent as "group_id".
			if (!source.equals("post")) bbsNo = params[4];
			boolean isSuccess = false;
			
			if (userid.equals("")) {
				publishProgress(getResources().getString(R.string.no_id));
			} else {
				try {
	              	List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);              
	              	nameValuePair.add(new BasicNameValuePair("userid",userid));
	              	nameValuePair.add(new BasicNameValuePair("bbsid",bbsId));
	              	nameValuePair.add(new BasicNameValuePair("likeflg",likeFlg));
	              	if (!source.equals("post")) nameValuePair.add(new BasicNameValuePair("group_id",bbsNo));
	              	//set server page for connection
	              	String usedServer;
	              	// Post likes and comment likes use different server pages; anything but "post"
	              	// goes to the comment page.
	              	if (source.equals("post")) usedServer = Common.trainingLike();
	              	else usedServer = Common.commentLike();
	              	
  	              	strcline = Common.connect(nameValuePair, usedServer);
	              	//Limit Server response text only allow numbers
					strcline = strcline.replaceAll("[^0-9]", "");
					int result = Integer.valueOf(strcline);
					if (result == 0){
						isSuccess = true;
					}
				} catch (Exception e) {
					e.printStackTrace();  
					Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
					publishProgress(getResources().getString(R.string.connection_error));
				}
      }
			return isSuccess;
		}
		
	    @Override
	    protected void onPostExecute(Boolean result) {
	        // On failure the text goes back to the load-time value and error_sending is shown; the
	        // like label keeps the state set by the click.
	        if(!result){
				likeContent.setText(like1);
				publishProgress(getResources().getString(R.string.error_sending));
	        }

		}
	}
	
}
