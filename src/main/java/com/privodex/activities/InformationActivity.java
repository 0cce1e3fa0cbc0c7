/*
 * Shows a fixed information text in two typefaces under the shared custom action bar, and hands
 * back the Session it was started with. The session arrives as the "extra_session" extra and is
 * kept across recreation through the saved state. A child activity's result can replace it.
 * Leaving by back or the home button always returns it with RESULT_OK.
 */
package com.privodex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privodex.customtypeface.CustomTypefaceSpan;
import com.privodex.customtypeface.SpannableBuilder;
import com.privodex.model.Session;

import unnamed.R;

public class InformationActivity extends BaseActivity {

	ViewGroup contentContainer;
	TypefaceSpan primarySpan;
	TypefaceSpan secondarySpan;
	TextView messageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information);

		contentContainer = (ViewGroup) findViewById(R.id.information_container);

		// Both spans get an empty family name; the typefaces come from the robotoBold and
		// robotoLight fields inherited from BaseActivity.
		primarySpan = new CustomTypefaceSpan("", robotoBold);
		secondarySpan = new CustomTypefaceSpan("", robotoLight);

		messageView = (TextView) findViewById(R.id.information_message);
		SpannableString message = SpannableBuilder.buildOffsetSpannable(this,
				getString(R.string.information_text), primarySpan, secondarySpan, 22);
		messageView.setText(message);

		setupCustomActionBar(getString(R.string.information_title), false, contentContainer, false);

		Intent intent = getIntent();
		// On recreation the saved bundle takes precedence over the launch intent, so a session
		// updated after launch is not replaced by the one it started with.
		if (savedInstanceState != null) {
			session = (Session) savedInstanceState.getSerializable("extra_session");
		} else {
			session = (Session) intent.getSerializableExtra("extra_session");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null && data.hasExtra("extra_session")) {
			session = (Session) data.getSerializableExtra("extra_session");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		// Only getIntent() changes; session was read once in onCreate and is not reloaded from the
		// new intent.
		this.setIntent(newIntent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("extra_session", session);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("extra_session", session);
		setResult(RESULT_OK, intent);
		finish();
	}
}
