/*
 * Reads the URL array and start index from the intent, then drives a ViewPager whose
 * GalleryAdapter builds one ImageView per page and fills it through a single ImageLoader. Page
 * changes update the counter through showPosition.
 */
package jp.fenrevex.image;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.fenrevex.R;

/**
 * Full-screen picture viewer. The "arrayFile" extra holds the full-size picture URLs and
 * "position" the index shown first; swiping moves between the pictures and Back closes it.
 */
public class GallerySelect extends Activity {

	private String[] arrayFile;
	private ViewPager pager;
	private TextView counter;
	private ImageLoader imageLoader;
	private int size;

	private IntentFilter intentFilter;
	private BroadcastReceiver receiver;

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(receiver, intentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		unregisterReceiver(receiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		intentFilter = new IntentFilter();
		intentFilter.addAction("com.package.ACTION_LOGOUT");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("onReceive", "Logout in progress");
				finish();
			}
		};

		setContentView(R.layout.layout_gallery_select);

		Intent intent = getIntent();
		arrayFile = intent.getStringArrayExtra("arrayFile");
		int position = intent.getIntExtra("position", 0);

		imageLoader = new ImageLoader(this);
		// Pictures are decoded at about the screen width.
		size = getResources().getDisplayMetrics().widthPixels;

		counter = (TextView) findViewById(R.id.gallery_position);
		pager = (ViewPager) findViewById(R.id.gallery_pager);
		pager.setAdapter(new GalleryAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPosition(position);
			}
		});
		pager.setCurrentItem(position);
		// Called directly because selecting index 0 at start is no page change, so the listener is
		// not told.
		showPosition(position);
	}

	/**
	 * Shows "n / total", n counted from 1.
	 */
	private void showPosition(int position) {
		// Example: the third of five pictures shows "3 / 5".
		counter.setText((position + 1) + " / " + arrayFile.length);
	}

	/**
	 * One ImageView page per URL, loaded through ImageLoader.
	 */
	private class GalleryAdapter extends PagerAdapter {

		/**
		 * One page per URL; the pager never asks for an index outside 0 to length - 1.
		 */
		@Override
		public int getCount() {
			return arrayFile.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(GallerySelect.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Revisiting a page calls this again; ImageLoader's memory cache returns a picture
			// already decoded at this size without downloading it.
			imageLoader.DisplayImage(arrayFile[position], imageView, size);
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The pager removes pages it no longer keeps near the current one; object is the view
			// returned by instantiateItem.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Works because instantiateItem returns the page view itself as its key.
			return view == object;
		}
	}
}
