/*
 * Renders bulletin-board posts from a list of string maps: one row per post, with its author,
 * text, likes, event state, a gallery of picture thumbnails and an inline block of its comments.
 * getView rebuilds every part of a recycled row from the post's map, and the click listeners it
 * attaches hand off to postLike, postPic, comment_onClick and moveScreen. postLike updates the
 * like row in place and writes the new like state back into the same map, so a later getView shows
 * it too. The like and picture actions go through the hosting Bbs screen, which the adapter casts
 * its activity to.
 */
package jp.fenrevex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import common.Common;

import friends.Bbs;
import friends.IndividualFriendView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.fenrevex.CommentBBS;
import jp.fenrevex.R;
import jp.fenrevex.image.GallerySelect;
import jp.fenrevex.image.ImageLoader;

import org.json.JSONArray;

public class BbsAdapter extends BaseAdapter{
	 private Activity activity;
	    /**
	     * One map per post, indexed by list position; the adapter keeps the caller's list and
	     * postLike writes into its maps, so changes are visible to the caller and to later binds.
	     */
	    ArrayList<HashMap<String, String>> data;
	    /**
	     * Static, so every new adapter instance overwrites it with an inflater from its own
	     * activity.
	     */
	    private static LayoutInflater inflater=null;
	    public ImageLoader imageLoader; 
		     
	    public BbsAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
	        activity = a;
	        data=d;
	        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
	        
	        imageLoader = new ImageLoader(activity.getApplicationContext());
	    }

	    public int getCount() {
	        return data.size();
	    }

	    /**
	     * Returns the position itself, not the post map, so callers that use getItem get an
	     * Integer index back.
	     */
	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }
	    
	    /**
	     * Rows are recycled, so every view whose state depends on the post (visibility, text,
	     * listeners, child views) must be set on every call; a branch that leaves a view untouched
	     * keeps whatever the previous post put there.
	     */
	    public View getView(final int position, View convertView, ViewGroup parent) {
	      
	    	View vi=convertView;
	        if(convertView==null)
	            vi = inflater.inflate(R.layout.cell_bbs, null);

	        ImageView bbs_avatar = (ImageView)vi.findViewById(R.id.bbs_avatar); 
	        
	        TextView bbs_edit_btn = (TextView)vi.findViewById(R.id.bbs_edit_post_btn);
	        
	        TextView bbs_userName_txt = (TextView)vi.findViewById(R.id.bbs_userName_txt);
	        TextView bbs_teamName_txt = (TextView)vi.findViewById(R.id.bbs_teamName_txt);
	        TextView bbs_date_txt = (TextView)vi.findViewById(R.id.bbs_date_txt);
	        TextView bbs_comment_txt = (TextView)vi.findViewById(R.id.bbs_comment_txt);

	        TableRow bbs_row_like = (TableRow)vi.findViewById(R.id.bbs_row_like);
	        TableRow bbs_row_event = (TableRow)vi.findViewById(R.id.bbs_row_event);
	        
	        TextView bbs_like = (TextView)vi.findViewById(R.id.bbs_like_content);
	        TextView bbs_event = (TextView)vi.findViewById(R.id.bbs_event_content);
 
	        LinearLayout bbs_gallery = (LinearLayout)vi.findViewById(R.id.bbs_gallery_pics);
	        LinearLayout bbs_table3 = (LinearLayout)vi.findViewById(R.id.bbs_table3);
	        
	        TextView event_btn = (TextView)vi.findViewById(R.id.bbs_event_btn);
	        TextView like_btn = (TextView)vi.findViewById(R.id.bbs_like);
	        TextView comment_btn = (TextView)vi.findViewById(R.id.bbs_comment);
	        TextView pic_btn = (TextView)vi.findViewById(R.id.bbs_updpict);
	        
	        // Keys read here must all be present: a missing key returns null and the trim or parse
	        // calls on it throw.
	        HashMap<String, String> bbs = data.get(position);
	        String mBBSUserId = bbs.get("bbsuserid").trim();
	        String mUserId= Bbs.KEY_USERID.trim();
	        final String mTeamId = Bbs.teamId.trim();
	        
	        // The edit button shows only on the current user's own posts; other posts get an
	        // avatar click that opens that poster's profile.
	        if(mBBSUserId.equals(mUserId)){
	        	bbs_edit_btn.setVisibility(View.VISIBLE);
	        	// A reused row may still hold another poster's profile link.
	        	bbs_avatar.setOnClickListener(null);
	        }else{
	        	bbs_edit_btn.setVisibility(View.INVISIBLE);
	        	
	        	bbs_avatar.setOnClickListener(new OnClickListener() {
	        		
					@Override
					public void onClick(View arg0) {
						Intent hist = new Intent(activity,IndividualFriendView.class);
						hist.putExtra("trainingId", mBBSUserId);
						activity.startActivity(hist);
						
					}
				});
	        	
	        }
	        
	    	int numComments = 0;
	    	// A blank comment count counts as 0; any other value must parse as an integer or
	    	// getView throws.
	    	if(bbs.get("bbsnumcomments").trim().length() > 0){
		    	numComments = Integer.valueOf(bbs.get("bbsnumcomments").trim());
	    	}
	    	if(numComments > 0){
	    		// Old comment cells are dropped first, so a recycled row never shows another
	    		// post's comments.
	    		bbs_table3.removeAllViews();
			    if(bbs_table3.getChildCount() == 0){
			        String mComment = bbs.get("bbsstringcomments");
			        
			        // The comment JSON arrives with these five characters replaced by placeholder
			        // tokens; each token is turned back into its character before parsing.
			        mComment = mComment.replaceAll(";;;@@aaa@@;;;", "&");
			        mComment = mComment.replaceAll(";;;@@bbb@@;;;", "\"");
			        mComment = mComment.replaceAll(";;;@@ccc@@;;;", "'");
			        mComment = mComment.replaceAll(";;;@@ddd@@;;;", "<");
			        mComment = mComment.replaceAll(";;;@@eee@@;;;", ">");
			        
			        try {            
					    JSONArray comments = new JSONArray(mComment);
					    // Each comment is an array: 0 number, 1 user id, 2 display name, 3 avatar
					    // path, 4 text, 5 date, 6 like flag, 7 like text, 8 picture count, 9
					    // picture JSON. The loop runs numComments times, and if the array is
					    // shorter the catch below stops it; cells already added stay.
					    for(int j = 0; j < numComments; j++){
						    JSONArray indComment = comments.getJSONArray(j);
						    String comment_bbsNum = indComment.getString(0);
						    final String comment_userid = indComment.getString(1);
						    final String comment_username = indComment.getString(2);
						    String comment_avatar = indComment.getString(3);
						    // The first three characters of the stored avatar path are dropped and
						    // the rest is appended to Common.server to form the image URL.
						    comment_avatar = Common.server + comment_avatar.substring(3);
						    String comment = indComment.getString(4);
						    String comment_date = indComment.getString(5);
						    String comment_likeflg = indComment.getString(6);
						    String comment_like = indComment.getString(7);
						    int comment_numPics = Integer.valueOf(indComment.getString(8).trim());
						    
						    // Inflating with a parent attaches the new cell to bbs_table3 and
						    // returns bbs_table3 itself, so the findViewById calls below search
						    // the whole comment block, not just this cell.
						    View com = activity.getLayoutInflater().inflate(R.layout.cell_bbs_comments, bbs_table3);
						    
						    LinearLayout commGallery = (LinearLayout)com.findViewById(R.id.bbs_comm_gallery);
						    // Each found view gets id 0 so that on the next loop pass findViewById
						    // skips it and finds the view in the newly added cell instead of the
						    // first comment's.
						    commGallery.setId(0);

					        if(comment_numPics > 0){
					        	
					        	String jsonString = indComment.getString(9);				        	
					        	
							    imageGallery(commGallery,jsonString);
							}
						    

						    ImageView comment_view = (ImageView)com.findViewById(R.id.bbs_commentAvatar);
						    comment_view.setId(0);
						    imageLoader.DisplayImage(comment_avatar, comment_view,50);
						    
						    TextView comName = (TextView)com.findViewById(R.id.bbs_commentCellName);
						    comName.setId(0);
						    comName.setText(comment_username);
						    
						    TextView comment_txt = (TextView)com.findViewById(R.id.bbs_comment2);
						    comment_txt.setId(0);
						    comment_txt.setText(comment);
						    
						    TextView commentDate = (TextView)com.findViewById(R.id.bbs_cellDCom);
						    commentDate.setId(0);
						    commentDate.setText(comment_date);
						    
						    TextView commentLike = (TextView)com.findViewById(R.id.stringlikecom);
						    commentLike.setId(0);
						    // The like text is set only when the flag is "1"; otherwise the
						    // freshly inflated cell keeps its layout default.
						    if(comment_likeflg.trim().equals("1")){
							    commentLike.setText(comment_like);
						    }
						    TextView edit_comment_btn = (TextView)com.findViewById(R.id.bbs_com_edit);
						    edit_comment_btn.setId(0);
						    
						    // Same rule as the post itself: the edit button is GONE for others'
						    // comments, whose avatar opens their profile instead.
						    if(comment_userid.equals(mUserId)){
						    	edit_comment_btn.setVisibility(View.VISIBLE);
			           
						    }else{
						    	edit_comment_btn.setVisibility(View.GONE);
						    	
						    	comment_view.setOnClickListener(new OnClickListener() {
					        		
									@Override
									public void onClick(View arg0) {
										Intent hist = new Intent(activity,IndividualFriendView.class);
										hist.putExtra("trainingId", comment_userid);
										activity.startActivity(hist);
										
									}
								});
						    	
						    }
						 
		                }
				    
				    

	              }catch (Exception e) {
					    
			    	}
			    }
		     
	        }else{
	        	bbs_table3.removeAllViews();
	        }
	    	// The team name is prefixed with a white star character.
	    	bbs_teamName_txt.setText("\u2606"+bbs.get("teamname"));
	    	bbs_userName_txt.setText(bbs.get("bbsusername"));
	    	bbs_date_txt.setText(bbs.get("bbsdt"));
	    	bbs_comment_txt.setText(bbs.get("bbscomment"));

	    	// A trimmed like text shorter than 2 hides the like row; longer than 2 shows it and
	    	// picks the button label from bbslikeflg. A length of exactly 2 matches neither
	    	// branch, so the row and button keep their recycled state.
	    	if(bbs.get("bbsstringlike").trim().length() < 2){
	    		bbs_row_like.setVisibility(View.GONE);
	    		bbs_like.setText("");
	    		like_btn.setText(R.string.likeb);
	    		
	    	}else if(bbs.get("bbsstringlike").trim().length() > 2){
	    		bbs_row_like.setVisibility(View.VISIBLE);
	    		bbs_like.setText(bbs.get("bbsstringlike"));
	    		if(bbs.get("bbslikeflg").trim().equals("0")){
			    	like_btn.setText(R.string.likeb);
	    		}else if(bbs.get("bbslikeflg").trim().equals("1")){
			    	like_btn.setText(R.string.cancel_like);
	    		}
	    	}
	    	
	    	final int mPosition=position;
	    	final String bbsId = bbs.get("bbsid").trim();
	    	// The position goes to comment_onClick as a string and is parsed back there.
	    	comment_btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					comment_onClick(bbsId,mUserId,mTeamId,String.valueOf(mPosition));
				}
			});
	    	
	    	// Only the digits of the like text are kept, e.g. text containing "12" gives "12";
	    	// text with no digits gives "", which postLike treats as 0 likes.
	    	final String numbLike = bbs.get("bbsstringlike").replaceAll("[^0-9]", "").trim();

	    	// Created during getView on the UI thread, so the posted runnable runs on that thread
	    	// after the click handler returns.
	    	final Handler handler = new Handler();
	    	like_btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
	    			handler.post(new Runnable(){ 
	    				public void run(){ 
	    					postLike(mPosition, like_btn, bbs_like, bbs_row_like,bbsId,numbLike);
					    		
	    				};
	    			});
				}
			});
	    	
	    	final Handler handlerPic = new Handler();
	    	pic_btn.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						handlerPic.post(new Runnable(){ 
		    				public void run(){ 
						    	postPic(bbsId);
		    				}
		    			});
					}
				});
	    	
	        
	    	// bbseventflg "0" hides the event row and button; "1" shows the button, and
	    	// bbseventpartflg decides its label and whether the event text row is shown. Other
	    	// flag values change nothing.
	    	if(bbs.get("bbseventflg").trim().equals("0")){
	    		bbs_row_event.setVisibility(View.GONE);
	    		bbs_event.setText("");
	    		event_btn.setVisibility(View.INVISIBLE);
	    		
	    	}else if(bbs.get("bbseventflg").trim().equals("1")){

	    		if(bbs.get("bbseventpartflg").trim().equals("1")){
			    	event_btn.setVisibility(View.VISIBLE);
			    	event_btn.setText(R.string.cancel_event);
		    		bbs_row_event.setVisibility(View.VISIBLE);
		    		bbs_event.setText(bbs.get("bbsstringevent"));
	    		}else if(bbs.get("bbseventpartflg").trim().equals("0")){
			    	event_btn.setVisibility(View.VISIBLE);
			    	event_btn.setText(R.string.participate_event);
	    			bbs_row_event.setVisibility(View.GONE);
	        		bbs_event.setText("");
	    		}
	    	}
	    
	        
	        
	    	imageLoader.DisplayImage(bbs.get("bbsuseravatar"), bbs_avatar,50);
	    	
	        final String mPics = bbs.get("bbspics");
	        // bbsnumpics must be an integer string; 0 hides the gallery, otherwise it is cleared
	        // and rebuilt from the bbspics JSON.
	        if(Integer.valueOf(bbs.get("bbsnumpics").trim()) == 0){
	        	bbs_gallery.removeAllViews();
	        	bbs_gallery.setVisibility(View.GONE);	        	
	        }else{
	        	bbs_gallery.removeAllViews();
	        	bbs_gallery.setVisibility(View.VISIBLE);
	        	imageGallery(bbs_gallery,mPics);
	        }
        
	    	

	        return vi;
	    }
	    
	    /**
	     * params holds the post id then the digits-only like count from getView. Whether this tap
	     * likes or cancels is decided by the button's current label, and the same label, the like
	     * text, bbslikeflg and bbsstringlike are all updated here before Bbs.postLike is called.
	     */
	    private void postLike(int position, TextView like, 
	    		TextView like_content, TableRow mrow_like, String... params){
	    	
	    	String bbsId= params[0];
	    	String numbLike = params[1];
	    	// The like runs on the Bbs screen that holds this adapter.
	    	Bbs bbs = (Bbs) activity;
	    	final TextView like_btn = like;
	    	final TextView like_con = like_content;
	    	final TableRow row_like = mrow_like;
            
            HashMap<String, String> map = data.get(position);
            
            
	    	int numLikes =0;
	    	// The singular person string is used for counts of 0 or 1, the plural for counts above
	    	// 1.
	    	String per = activity.getResources().getString(R.string.person);

			if(!numbLike.equals("")){
		    	numLikes =Integer.valueOf(numbLike);
			}
			if(numLikes > 1){
		    	per = activity.getResources().getString(R.string.persons);
			}
			
            // Liking: if the like text already holds more than 3 characters, others have liked, so
            // the text becomes you plus the count (at least 1) and the person word; otherwise it
            // becomes the plain "you like" text and the row is shown.
            if(like_btn.getText().toString().equals(activity.getResources().getString(R.string.likeb))){				
				like_btn.setText(activity.getResources().getString(R.string.cancel_like));
			    map.put("bbslikeflg", "1");
			    if(like_con.getText().toString().trim().length() > 3){
				  	if(numLikes==0) numLikes = 1;			
			        String like_txt = "\u266A"+activity.getResources().getString(R.string.you)
			        		+activity.getResources().getString(R.string.more)
			        		+ numLikes + per
			        		+ activity.getResources().getString(R.string.like);
			        like_con.setText(like_txt);
			        
	                map.put("bbsstringlike", like_txt);
	                String ownflg = "0";
	                // ownflg is "0" on every like path and "1" on every cancel path.
	                bbs.postLike(position, bbsId,ownflg);
			    }else{
			        String like_txt = "\u266A"+activity.getResources().getString(R.string.you_like);
			        like_con.setText(like_txt);
			        row_like.setVisibility(View.VISIBLE);
	                map.put("bbsstringlike", like_txt);
	                String ownflg = "0";
	                bbs.postLike(position, bbsId,ownflg);
	            }
		    	
			}else if(like_btn.getText().toString().equals(activity.getResources().getString(R.string.cancel_like))){
				like_btn.setText(activity.getResources().getString(R.string.likeb));
			    map.put("bbslikeflg", "0");
			    // Cancelling: a count of 1 shows the name stored in bbsfliked; any other nonzero
			    // count shows that count; a count of 0 shows the bbsfliked name if it is longer
			    // than 1 character, else clears and hides the like row.
			    if(numLikes == 1){
			    	String name = map.get("bbsfliked");
	        		String mlike = "\u266A"+ name
	        				+activity.getResources().getString(R.string.like);
			        like_con.setText(mlike);
			        
	                map.put("bbsstringlike", mlike);
	                String ownflg = "1";
	                bbs.postLike(position, bbsId,ownflg);
		    	}else if(numLikes != 0){
		    		String mlike = "\u266A"+ numLikes + 
		    				activity.getResources().getString(R.string.like);
			        like_con.setText(mlike);
			        
	                map.put("bbsstringlike", mlike);
	                String ownflg = "1";
	                bbs.postLike(position, bbsId,ownflg);
		    	}else if(numLikes == 0){  
		    		String name = map.get("bbsfliked");
		    		if(name.trim().length() > 1){
		        		String mlike = "\u266A"+ name
		        				+activity.getResources().getString(R.string.like);
				        like_con.setText(mlike);				        
		                map.put("bbsstringlike", mlike);
		                String ownflg = "1";
		                bbs.postLike(position, bbsId,ownflg);

		    		}else{
				        like_con.setText("");
				        row_like.setVisibility(View.GONE);	    		
		                map.put("bbsstringlike", "");
		                String ownflg = "1";
		                bbs.postLike(position, bbsId,ownflg);
		    		}
		    	}	
	    	}
            
	    }
	    
	    
		/**
		 * Saves the post id before opening the image picker, since the picker result arrives later
		 * in the activity with no link to this row.
		 */
		private void postPic(String bbsId){
			String mBBSid = bbsId;
	        SharedPreferences preference = activity.getSharedPreferences
	        		("pref",Activity.MODE_PRIVATE);
	        SharedPreferences.Editor editor = preference.edit();
	        editor.putString("bbsid", mBBSid);
	        // commit writes synchronously, so the id is stored before the picker starts.
	        editor.commit();
	        
			    Intent intent = new Intent(Intent.ACTION_PICK);
		    intent.setType("image/*");
		    // The picker result comes back to the Bbs screen, which checks this request code.
		    activity.startActivityForResult(intent, Bbs.REQUEST_PICK_PICTURE);
		}
		

		
	    /**
	     * params are post id, user id, team id and the position as a string, in that order.
	     */
	    private void comment_onClick(String... params){
	    	String bbsId= params[0];
	    	String userid= params[1];
	    	String teamId= params[2];
	    	int position = Integer.valueOf(params[3]);
            
            HashMap<String, String> map = data.get(position);
            
            boolean picture = false;

    	    Intent in = new Intent(activity, CommentBBS.class);
    	    in.putExtra("picture",picture);
    	    in.putExtra("userid",userid);
    	    in.putExtra("bbsid",bbsId);
    	    in.putExtra("teamid", teamId);
    	    // The post's whole map is sent as a serializable extra to the comment screen.
    	    in.putExtra("info", map);
    	    activity.startActivity(in);		
		    
	    }   
	    
	    /**
	     * Opens the full-size viewer with every picture URL of one gallery and the index of the
	     * tapped one.
	     */
	    public void moveScreen(String[] params,int position){
	    	String[] arrayFile = params;
	    	int mPosition = position;
    	    Intent in = new Intent(activity, GallerySelect.class);
    	    in.putExtra("arrayFile", arrayFile);
    	    in.putExtra("position",mPosition);
    	    activity.startActivity(in);		
	    	
	    }

	/**
	 * Parses a JSON array of picture paths and lays thumbnails into the given layout in horizontal
	 * rows of at most three. Any exception, such as bad JSON or a path shorter than three
	 * characters, is swallowed and leaves whatever rows were already added.
	 */
	void imageGallery(LinearLayout gallery, String picComments){
		String mPics = picComments;
		LinearLayout bbs_gallery = gallery;
        try {            
            JSONArray picsArray = new JSONArray(mPics);
            if(picsArray.length() > 0){
            	int niv = 0;
            	int nivrow = 0;

                LinearLayout ll = new LinearLayout(activity);
        		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
        				LinearLayout.LayoutParams.WRAP_CONTENT,
        				LinearLayout.LayoutParams.WRAP_CONTENT);
        		ll.setOrientation(LinearLayout.HORIZONTAL);
        		
        		// rowFlg false means the next picture must start a new row; row1Flg stays true
        		// only until the first row of three is full.
        		boolean rowFlg = true;
        		boolean row1Flg = rowFlg;
        		
    	        final Handler handler = new Handler();

 			
		       final int imgNum = picsArray.length();
		       //full-size URLs for the viewer
		       String[] arrayFile = new String[imgNum];
    	       // Full-size URLs are the thumbnail URLs with "_sq_s" removed, and all are built
    	       // before any thumbnail so each click can pass the complete list.
    	       for( int j = 0; j < imgNum; j++ ){
    	    	    String mPic = picsArray.getString(j);
	    	    	mPic = Common.server + mPic.substring(3);
	    	    	
	    	    	String pict = mPic.replaceAll("_sq_s", "");
	    	    	arrayFile[j] = pict;

    	       }    	    	
    	       //one thumbnail per picture
			   for(int i=0; i< imgNum; i++){
	    	    	String pic = picsArray.getString(i);
	    	    	
			    	pic = Common.server + pic.substring(3);
			    	// Equals i, the picture's index in arrayFile, captured before niv is
			    	// incremented.
			    	final int picPosition = niv;

			    	   	
			    	ImageView iv = new ImageView(activity);
		    		niv++;
		    		imageLoader.DisplayImage(pic, iv,50);
		    		// Thumbnail ids run from 1 to the picture count.
		    		iv.setId(i+1);
		    			
		    		iv.setOnClickListener(new OnClickListener() {
			        
		    			public void onClick(View viewedit) {
		    				handler.post(new Runnable(){ 
			    				public void run(){ 
				    				moveScreen(arrayFile,picPosition);
			    				};
			    			});
			    			
		    			}
		    		});
	
					nivrow++;
					// With more than three pictures, rows fill in threes; e.g. seven pictures give
					// rows of 3, 3 and 1: picture 4 and picture 7 each start a new row, and the
					// last row is added when niv reaches imgNum.
					if(imgNum > 3){
						if(row1Flg){
							if(nivrow <= 3){
								ll.addView(iv,llp); //la agrego en la horizontal
								if(nivrow == 3){
						    		rowFlg = false;
						    		row1Flg = false;
						    		nivrow = 0;
						    		bbs_gallery.addView(ll); 
					    		}
					    		else if(niv == imgNum){
						    		bbs_gallery.addView(ll); 
					    		}
							}
						}else if(!rowFlg){
				    		LinearLayout nll = new LinearLayout(activity);
			    			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			    					LinearLayout.LayoutParams.WRAP_CONTENT,
			    					LinearLayout.LayoutParams.WRAP_CONTENT);
			    			nll.setOrientation(LinearLayout.HORIZONTAL);
			    			
			    			ll = nll;
				    		rowFlg = true;
			    			
				    		ll.addView(iv,lp); //la agrego en la horizontal

				    		if(niv == imgNum){
					    		bbs_gallery.addView(ll); 
				    		}
				    		
				    	}else
				    		if(nivrow <= 3){
			    		
				    		ll.addView(iv,llp); //la agrego en la horizontal
				    		
				    		if(nivrow == 3){
					    		rowFlg = false;
					    		nivrow = 0;
					    		
					    		bbs_gallery.addView(ll); 
				    		}
				    		else if(niv == imgNum){
					    		bbs_gallery.addView(ll); 
				    		}
				    		
				    	}
	
					}else{
		    		
						// Three or fewer pictures all go in one row, added to the gallery after
						// the last one.
						ll.addView(iv,llp); //la agrego en la horizontal
						if(niv == imgNum){
				    		bbs_gallery.addView(ll); 
						}
					
					}
			    }
	 
			}
        }catch (Exception e) {

        }
		
	}   
}
