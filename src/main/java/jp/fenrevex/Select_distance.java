/*
 * Lets the user pick a distance on five number pickers and returns it to the calling activity as
 * text. On OK the pickers are looked up, and their current values are joined as three values, a
 * decimal point and two values, with leading zeros dropped from the first two positions. The text
 * is put in the "select_distance" extra with RESULT_OK. Cancel returns RESULT_CANCELED with no
 * data, and both buttons finish the activity.
 */
package jp.fenrevex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class Select_distance extends Activity {
	// Properties
	public NumberPicker numberPicker1;
	public NumberPicker numberPicker2;
	public NumberPicker numberPicker3;
	public NumberPicker numberPicker4;
	public NumberPicker numberPicker5;
	public Button btnOk;
	public Button btnCancel;
		
	@Override
	public void onPause() {
		super.onPause();
		 
		// Fades the transition when this picker closes or is covered.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	};  

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.select_distance);

		btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The lookups happen on each OK press rather than in onCreate, so these fields
				// stay null until the first press.
				numberPicker1 = (NumberPicker) findViewById(R.id.numberPicker1);
				numberPicker2 = (NumberPicker) findViewById(R.id.numberPicker2);
				numberPicker3 = (NumberPicker) findViewById(R.id.numberPicker3);
				numberPicker4 = (NumberPicker) findViewById(R.id.numberPicker4);
				numberPicker5 = (NumberPicker) findViewById(R.id.numberPicker5);
				
				String strValue1 = String.valueOf(numberPicker1.getCurrent());
				String strValue2 = String.valueOf(numberPicker2.getCurrent());
				String strValue3 = String.valueOf(numberPicker3.getCurrent());
				String strValue4 = String.valueOf(numberPicker4.getCurrent());
				String strValue5 = String.valueOf(numberPicker5.getCurrent());
				
				// The second value is blanked only when the first is also 0, so a middle zero is
				// kept: 0,0,5,2,0 gives "5.20", 0,1,5,2,0 gives "15.20" and 1,0,5,2,0 gives
				// "105.20". The third value and both decimals are never trimmed, so all zeros give
				// "0.00".
				if (strValue1.equals("0")){
					strValue1 = "";
					if (strValue2.equals("0")) {
						strValue2 = "";
					}
				}
				
				String select_distance = strValue1 + 
						strValue2 +
						strValue3 + "." +
						strValue4 +
						strValue5;
				
				Intent intent = new Intent(); 
				intent.putExtra("select_distance", select_distance);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel sets no intent, so the caller receives no "select_distance" extra.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
