/*
 * Lets the user pick a time-like value on six number pickers and returns it to the calling
 * activity as text. On OK each picker's current value is read and the six are joined as three
 * pairs separated by colons. The text is placed in the "select_tm" extra with RESULT_OK. Cancel
 * returns RESULT_CANCELED with no data, and both buttons finish the activity.
 */
package jp.fenrevex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class Select_tm extends Activity {
	// Properties
	public NumberPicker numberPicker1;
	public NumberPicker numberPicker2;
	public NumberPicker numberPicker3;
	public NumberPicker numberPicker4;
	public NumberPicker numberPicker5;
	public NumberPicker numberPicker6;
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
		
		setContentView(R.layout.select_tm);
		
		btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pickers are looked up on each OK press, so these fields stay null until the
				// first press.
				numberPicker1 = (NumberPicker) findViewById(R.id.numberPicker1);
				numberPicker2 = (NumberPicker) findViewById(R.id.numberPicker2);
				numberPicker3 = (NumberPicker) findViewById(R.id.numberPicker3);
				numberPicker4 = (NumberPicker) findViewById(R.id.numberPicker4);
				numberPicker5 = (NumberPicker) findViewById(R.id.numberPicker5);
				numberPicker6 = (NumberPicker) findViewById(R.id.numberPicker6);
				
				String strValue1 = String.valueOf(numberPicker1.getCurrent());
				String strValue2 = String.valueOf(numberPicker2.getCurrent());
				String strValue3 = String.valueOf(numberPicker3.getCurrent());
				String strValue4 = String.valueOf(numberPicker4.getCurrent());
				String strValue5 = String.valueOf(numberPicker5.getCurrent());
				String strValue6 = String.valueOf(numberPicker6.getCurrent());
				
				// Every value is kept as read, zeros included, with no trimming, padding or width
				// check: values 0,1,3,0,0,5 give "01:30:05", and the text is only as wide as the
				// joined values.
				String select_tm = strValue1 + 
								   strValue2 + ":" +
								   strValue3 +
								   strValue4 + ":" +
								   strValue5 +
								   strValue6;
				
				Intent intent = new Intent(); 
				intent.putExtra("select_tm", select_tm);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel sets no intent, so the caller receives no "select_tm" extra.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
