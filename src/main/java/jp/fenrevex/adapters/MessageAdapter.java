/*
 * Binds a list of message maps to list rows, one map per row, filling in the name, text, date,
 * three flag icons and an avatar. When the list passes back an old row, it is rebound in place
 * rather than inflated again. Avatars are loaded through an ImageLoader that is created once per
 * adapter.
 */
package jp.fenrevex.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.fenrevex.R;
import jp.fenrevex.image.ImageLoader;

public class MessageAdapter extends BaseAdapter{
	
	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	/**
	 * This is static, so each new adapter replaces the inflater that every instance uses.
	 */
	private static LayoutInflater inflater=null;
	 public ImageLoader imageLoader; 
	    
	 public MessageAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
	        activity = a;
	        data=d;
	        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        imageLoader=new ImageLoader(activity.getApplicationContext());
	    }
	    
	    public int getCount() {
	        return data.size();
	    }

	    public Object getItem(int position) {
	        // Returns the position itself, not the map, so callers that want the message must
	        // index the list they passed in.
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }
	    
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        View vi = convertView;
	        if(convertView==null)
	            vi = inflater.inflate(R.layout.cell_messages, null);

	        TextView name_friend = (TextView)vi.findViewById(R.id.name_friend);
	        TextView message_txt = (TextView)vi.findViewById(R.id.message_txt);
	        TextView date_txt = (TextView)vi.findViewById(R.id.date_txt);
	        ImageView star = (ImageView)vi.findViewById(R.id.ic_star);
	        ImageView avatar = (ImageView)vi.findViewById(R.id.avatar);
	        ImageView reply_ic = (ImageView)vi.findViewById(R.id.reply_ic);
	        ImageView ic_attachment = (ImageView)vi.findViewById(R.id.ic_attachment);
	        
	        HashMap<String, String> mail = data.get(position);
	        
	        name_friend.setText(mail.get("name"));
			// The stored text carries placeholder tokens for &, ", ', < and >, and each is turned
			// back into its character. The tokens contain no regex metacharacters, so replaceAll
			// matches them literally. A missing message key throws here.
			String mMessage = mail.get("message").replaceAll(";;;@@aaa@@;;;","&").replaceAll(";;;@@bbb@@;;;","\"").replaceAll(";;;@@ccc@@;;;","'").replaceAll(";;;@@ddd@@;;;","<").replaceAll(";;;@@eee@@;;;",">");
			message_txt.setText(mMessage);
			
			date_txt.setText(mail.get("date2"));
			
			String readFlg;
			readFlg = mail.get("readflg");
			// Integer.valueOf throws if attachment or lastmessage is missing or is not a number.
			// Values other than 0 and 1 leave the icon's visibility as the reused row had it.
			int attachment = Integer.valueOf(mail.get("attachment"));
			if (attachment == 1) {
				ic_attachment.setVisibility(View.VISIBLE);
			}else if(attachment == 0){
				ic_attachment.setVisibility(View.INVISIBLE);
			}
			
			int last = Integer.valueOf(mail.get("lastmessage"));
			// A read flag of exactly one space hides the star, and any other value shows it. A
			// missing flag throws on equals.
			if (readFlg.equals(" ")) {
				star.setVisibility(View.INVISIBLE);
			}else if(!readFlg.equals(" ")){
				star.setVisibility(View.VISIBLE);
			}
			
			if (last == 1) {
				reply_ic.setVisibility(View.VISIBLE);
			}else if (last == 0) {
				reply_ic.setVisibility(View.INVISIBLE);
			}
			imageLoader.DisplayImage(mail.get("avatar_url"), avatar, 50);
	        return vi;
	    }
}
