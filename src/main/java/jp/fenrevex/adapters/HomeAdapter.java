/*
 * Shows training totals as three swipeable pages, each built from one shared layout whose ten text
 * views get the swim, bike, run, other and total distance and time for one group of figures. The
 * constructor copies thirty values out of the given map into string fields once, grouped by the
 * prefixes w, m and y. instantiateItem then inflates a page, looks up its views into the shared
 * view fields and calls fillPage with the page position to pick the group: w for 0, m for 1 and y
 * for 2. Pages are plain Views, so the pager tells them apart by identity.
 */
package jp.fenrevex.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedHashMap;

import jp.fenrevex.R;

public class HomeAdapter extends PagerAdapter {

	/**
	 * These hold the views of the most recently inflated page only. Each instantiateItem call
	 * overwrites all ten, so they point at a given page only until the next page is built.
	 */
	public TextView swimDis, swimTm, bikeDis, bikeTm, runDis,
	runTm, otherDis, otherTm, totalDis, totalTm;
	private final Context mContext;
	/**
	 * The empty map created here is replaced by the constructor's argument, so this field ends up
	 * as the caller's own map.
	 */
	public HashMap<String,String>data = new LinkedHashMap<String,String>();
	
	/**
	 * Thirty cached strings: the first letter names the group (y, m, w) and the rest names the
	 * sport and whether the value is a distance or a time. Each one stays null when the map is too
	 * small or lacks its key.
	 */
	public String yswimDis, yswimTm, ybikeDis, ybikeTm, yrunDis,
	yrunTm, yotherDis, yotherTm, ytotalDis, ytotalTm, 
	mswimDis, mswimTm, mbikeDis, mbikeTm, mrunDis,
	mrunTm, motherDis, motherTm, mtotalDis, mtotalTm, 
	wswimDis, wswimTm, wbikeDis, wbikeTm, wrunDis,
	wrunTm, wotherDis, wotherTm, wtotalDis, wtotalTm;
	
	public HomeAdapter(Context context, HashMap<String, String> trainingData) {

		mContext = context;
		data = trainingData;
		// Maps with zero or one entry skip every lookup and leave all thirty strings null, so
		// fillPage then passes null to every setText.
		if (data.size() > 1) {
			yswimDis = data.get("yswimdis");
			yswimTm = data.get("yswimtm");
			ybikeDis = data.get("ybikedis");
			ybikeTm = data.get("ybiketm");
			yrunDis = data.get("yrundis");
			yrunTm = data.get("yruntm");
			yotherDis = data.get("yotherdis");
			yotherTm = data.get("yothertm");
			ytotalDis = data.get("ytotaldis");
			ytotalTm = data.get("ytotaltm");
			
			mswimDis = data.get("mswimdis");
			mswimTm = data.get("mswimtm");
			mbikeDis = data.get("mbikedis");
			mbikeTm = data.get("mbiketm");
			mrunDis = data.get("mrundis");
			mrunTm = data.get("mruntm");
			motherDis = data.get("motherdis");
			motherTm = data.get("mothertm");
			mtotalDis = data.get("mtotaldis");
			mtotalTm = data.get("mtotaltm");
			
			wswimDis = data.get("wswimdis");
			wswimTm = data.get("wswimtm");
			wbikeDis = data.get("wbikedis");
			wbikeTm = data.get("wbiketm");
			wrunDis = data.get("wrundis");
			wrunTm = data.get("wruntm");
			wotherDis = data.get("wotherdis");
			wotherTm = data.get("wothertm");
			wtotalDis = data.get("wtotaldis");
			wtotalTm = data.get("wtotaltm");
		}
    }

    @Override
    public int getCount() {
        // Fixed at three pages to match cases 0 to 2 in fillPage().
        return 3;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the page is added to the container explicitly below.
        View itemView = inflater.inflate(R.layout.adapter_home, container, false);
        
        swimDis = (TextView)itemView.findViewById(R.id.swimDis);
        swimTm = (TextView)itemView.findViewById(R.id.swimTm);
        bikeDis= (TextView)itemView.findViewById(R.id.bikeDis);
        bikeTm = (TextView)itemView.findViewById(R.id.bikeTm);
        runDis = (TextView)itemView.findViewById(R.id.runDis);
        runTm = (TextView)itemView.findViewById(R.id.runTm);
        otherDis = (TextView)itemView.findViewById(R.id.otherDis);
        otherTm = (TextView)itemView.findViewById(R.id.otherTm);
        totalDis= (TextView)itemView.findViewById(R.id.totalDis);
        totalTm= (TextView)itemView.findViewById(R.id.totalTm);
        
        // Must run after the lookups above, since fillPage() writes into those views.
        fillPage(position);

        // The page must be in the container before it is returned, since destroyItem later removes
        // this same view.
        container.addView(itemView, 0);

        // Return the View
        return itemView;
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the View that instantiateItem returned, so this cast holds.
        View vw = (View)object;
        container.removeView(vw);
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The identity check works because instantiateItem returns the page view itself as its key
        // object.
        return view == object;
    }
    
    private void fillPage(int position) {
    	// Any position outside 0 to 2 leaves the page with the layout's own text.
    	switch (position) {
		case 0:
			swimDis.setText(wswimDis);
			swimTm.setText(wswimTm);
			bikeDis.setText(wbikeDis);
			bikeTm.setText(wbikeTm);
			runDis.setText(wrunDis);
			runTm.setText(wrunTm);
			otherDis.setText(wotherDis);
			otherTm.setText(wotherTm);
			totalDis.setText(wtotalDis);
			totalTm.setText(wtotalTm);
			break;
		case 1:
			swimDis.setText(mswimDis);
			swimTm.setText(mswimTm);
			bikeDis.setText(mbikeDis);
			bikeTm.setText(mbikeTm);
			runDis.setText(mrunDis);
			runTm.setText(mrunTm);
			otherDis.setText(motherDis);
			otherTm.setText(motherTm);
			totalDis.setText(mtotalDis);
			totalTm.setText(mtotalTm);			
			break;
		case 2:
			swimDis.setText(yswimDis);
			swimTm.setText(yswimTm);
			bikeDis.setText(ybikeDis);
			bikeTm.setText(ybikeTm);
			runDis.setText(yrunDis);
			runTm.setText(yrunTm);
			otherDis.setText(yotherDis);
			otherTm.setText(yotherTm);
			totalDis.setText(ytotalDis);
			totalTm.setText(ytotalTm);
			break;
		default:
			break;
		}
	}
}
