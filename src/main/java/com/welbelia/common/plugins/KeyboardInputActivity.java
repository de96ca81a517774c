/*
 * Fills a prompt and an edit field from the starting intent's extras and, on OK, hands the edited
 * text back through setResult.
 */
package com.welbelia.common.plugins;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welbelia.common.R;

/**
 * Asks for a line of text for the engine. OK returns RESULT_OK with the text under "textValue";
 * back leaves the result cancelled.
 */
public class KeyboardInputActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.keyboard_input);

		Intent intent = getIntent();
		((TextView)findViewById(R.id.textView1)).setText(intent.getStringExtra("prompt"));
		final EditText editText = (EditText)findViewById(R.id.editText1);
		editText.setText(intent.getStringExtra("initialValue"));
		// The numpad extra defaults to false, which keeps the layout's own input type.
		if (intent.getBooleanExtra("numpad", false)) {
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		}

		((Button)findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent result = new Intent();
				// Read at click time, so the result holds what was typed rather than initialValue.
				result.putExtra("textValue", editText.getText().toString());
				setResult(RESULT_OK, result);
				// setResult comes before finish, so the caller receives RESULT_OK with the text.
				finish();
			}
		});
	}
}
