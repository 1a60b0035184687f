/*
 * Binds friend maps to list rows showing surname, name, relation and avatar. A numeric mode,
 * parsed once in the constructor, decides whether each row's relation cell is shown.
 */
package jp.fenrevex.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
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

/**
 * Adapter for friend list rows. The display mode is read once from ListFriendsMain.source when
 * the adapter is built.
 */
public class FriendsAdapter extends BaseAdapter {
	    private Activity activity;
	    ArrayList<HashMap<String, String>> data;
	    private static LayoutInflater inflater=null;
	    public ImageLoader imageLoader;
	    
	    /**
	     * Defaults to 1, which shows the relation cell, when the source is null or has no digits.
	     */
	    int mSource = 1;
		 String source; 

	    public FriendsAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
	    	source = ListFriendsMain.source;
	    		
			if(source!=null){
				// Non-digit characters are stripped before parsing, e.g. "a2" gives mode 2.
				source = source.replaceAll("[^0-9]", "");
				source = source.trim();
				if(source.length() > 0)
				mSource = Integer.valueOf(source);
			}

	    	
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
	            vi = inflater.inflate(R.layout.cell_friends_adapter, null);
	 
	        TextView surname_friend = (TextView)vi.findViewById(R.id.surname_friend); // apellido del amigo
	        TextView name_friend = (TextView)vi.findViewById(R.id.name_friend); // nombre del amigo
	        TextView relation = (TextView)vi.findViewById(R.id.relation); // relación
	        
	        ImageView avatar = (ImageView)vi.findViewById(R.id.avatar);
	        
	        TableRow	relation_cell = (TableRow) vi.findViewById(R.id.relation_friends);
	 
	        HashMap<String, String> friends = data.get(position);
	        surname_friend.setText(friends.get("surname"));
	        name_friend.setText(friends.get("name"));
	        relation.setText(friends.get("relation"));
	        
	    	// Mode 1 shows the relation cell; modes 2 and 3 make it INVISIBLE, keeping its space.
	    	// Any other mode leaves the cell as the inflated or recycled row had it.
	    	if(mSource == 2){			
		    	relation_cell.setVisibility(View.INVISIBLE);
			}else if(mSource == 1){
		    	relation_cell.setVisibility(View.VISIBLE);
			}else if(mSource == 3){
		    	relation_cell.setVisibility(View.INVISIBLE);			    			
			}
	        // The avatar loads through ImageLoader, which is built once per adapter from the
	        // application context.
	        imageLoader.DisplayImage(friends.get("avatar_url"), avatar,50);
	        return vi;
	    }
}
