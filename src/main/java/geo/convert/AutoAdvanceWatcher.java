/*
 * Moves focus from one EditText to the next once the watched text reaches minLength characters,
 * which is 2 unless the three-argument constructor sets it. Only afterTextChanged does anything,
 * and any exception thrown inside it is caught and dropped.
 */
package geo.convert;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class AutoAdvanceWatcher implements TextWatcher{
	private EditText currentField;
	private EditText nextField;
	int minLength = 2; // длина строки с которой переходить на следующее поле

	
	
	public AutoAdvanceWatcher(EditText mCurrentField, EditText  mNextField)
	{
	currentField = mCurrentField;	
	nextField = mNextField;	
	}

	
	public AutoAdvanceWatcher(EditText mCurrentField, EditText  mNextField, int mMinimLength)
	{
	currentField = mCurrentField;	
	nextField = mNextField;	
	minLength = mMinimLength;
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		try{
		
		// The test is >=, so every later edit that leaves the text at or above minLength requests
		// focus on nextField again.
		if(s.toString().length() >= minLength) {
			nextField.requestFocus();
			}}
			catch(Exception ex)
			{}
		
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
