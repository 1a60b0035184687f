/*
 * Binds friend-search results to rows showing name, relation, prefecture, an about text, a star
 * for existing friends and the avatar. Rows with a positive relation count get a click on their
 * relation cell that opens ListFriendsMain in mode 3 for that person.
 */
package jp.fenrevex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import friends.ListFriendsMain;

import java.util.ArrayList;
import java.util.HashMap;

import jp.fenrevex.R;
import jp.fenrevex.image.ImageLoader;

public class FriendsSearchAdapter extends BaseAdapter {
	    private Activity activity;
	    ArrayList<HashMap<String, String>> data;
	    private static LayoutInflater inflater=null;
	    public ImageLoader imageLoader;
	    /**
	     * Set to 3 by each relation click and sent as the source extra.
	     */
	    private int source = 0;
		/**
		 * Overwritten with the current row's id on every getView call.
		 */
		private String friendid = "";
		

	    public FriendsSearchAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
	    	
		        activity = a;
		        data=d;
		        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
		        
		        imageLoader = new ImageLoader(activity.getApplicationContext());
	    }

	    public int getCount() {
	        return data.size();
	    }

	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }
	    
	    public View getView(int position, View convertView, ViewGroup parent) {
	      
	    	View vi=convertView;
	        if(convertView==null)
	            vi = inflater.inflate(R.layout.cell_search_result_adapter, null);
	 
	        TextView surname_friend = (TextView)vi.findViewById(R.id.surname_friend); 
	        TextView name_friend = (TextView)vi.findViewById(R.id.name_friend);
	        TextView relation = (TextView)vi.findViewById(R.id.relation); 
	        TextView prefecture_txt= (TextView)vi.findViewById(R.id.prefecture);
	        TextView about_txt= (TextView)vi.findViewById(R.id.about_txt);
	        ImageView ic_star_yellow = (ImageView)vi.findViewById(R.id.ic_star_yellow);
	        ImageView avatar = (ImageView)vi.findViewById(R.id.avatar);
	        
	        TableRow table_relation = (TableRow) vi.findViewById(R.id.table_relation_search);
	 
	        HashMap<String, String> friends = data.get(position);
	    
	        surname_friend.setText(friends.get("surname"));
	        name_friend.setText(friends.get("name"));
	        relation.setText(friends.get("relation"));
	        prefecture_txt.setText(friends.get("prefecture"));
	        String mAbout = friends.get("about");
	        
	        // The about text arrives with these five characters replaced by placeholder tokens,
	        // each turned back into its character here.
	        mAbout = mAbout.replaceAll(";;;@@aaa@@;;;", "&");
	        mAbout = mAbout.replaceAll(";;;@@bbb@@;;;", "\"");
	        mAbout = mAbout.replaceAll(";;;@@ccc@@;;;", "'");
	        mAbout = mAbout.replaceAll(";;;@@ddd@@;;;", "<");
	        mAbout = mAbout.replaceAll(";;;@@eee@@;;;", ">");
	        about_txt.setText(mAbout);        
	        friendid = friends.get("id");
	        // each row's listener keeps its own friend id
	        final String rowFriendId = friendid;
	        
	        	       
	        // relation must be an integer string; only a count above 0 gets a listener, and the
	        // listener is cleared otherwise so a recycled row does not keep the previous person's
	        // click.
	        if(Integer.valueOf(friends.get("relation")) > 0){
	        	table_relation.setOnClickListener(new OnClickListener() {
	        	    
					@Override
	                    public void onClick(View v) {
	                		source = 3;
	            	    	Intent in = new Intent(activity, ListFriendsMain.class);
	            	    	in.putExtra("source",source);
	            	    	in.putExtra("friendid",rowFriendId);
	            	    	activity.startActivity(in);
	                    }
	                });
	        	} else table_relation.setOnClickListener(null);
	        // friendflg must be an integer string; 1 shows the star, 0 hides it while keeping its
	        // space, and other values leave it as before.
	        int friendflg = Integer.valueOf(friends.get("friendflg"));
	        if(friendflg == 1){
	        	ic_star_yellow.setVisibility(View.VISIBLE);
	        }else if(friendflg == 0){	
	        	ic_star_yellow.setVisibility(View.INVISIBLE);
	        }			        
	        
	        
	        imageLoader.DisplayImage(friends.get("avatar_url"), avatar,50);
	        return vi;
	    }
}
