package jp.fenrevex.adapters;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

/**
 * Records the position of the latest spinner selection in language, which starts at 0, and logs
 * it; clearing the selection leaves it unchanged.
 */
public class SpinnerOnItemSelectedAdapter implements AdapterView.OnItemSelectedListener {

	public int language;

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {

		language = pos;
		Log.v("pictures", "position " + language);

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		 // Do nothing.
	}
}
