/*
 * Shows the privacy text from the app's bundled assets in a WebView and lets the user accept it
 * with a checkbox and a button. The checkbox listener keeps the shared accepted flag and recolours
 * and relabels the button. The button click reads that flag. Only when it is true does the click
 * store is_privacy_accepted in the default SharedPreferences and set RESULT_OK. The activity then
 * finishes in both cases.
 */
package ru.aldevo.privacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.franmontiel.localechanger.LocaleChanger;

import java.io.File;

import ru.aldevo.aldevoII.R;
import ru.aldevo.util.AppUtils;

public class PrivacyContentActivity extends AppCompatActivity implements View.OnClickListener {

	private Button acceptButton;
	private CheckBox acceptCheckBox;
	private Context appContext;
	/**
	 * Written only by the checkbox listener and read only by the button click, so the button acts
	 * on the last checkbox state. It starts false, so an untouched checkbox means exit.
	 */
	private Boolean accepted = false;

	private void loadPage() {
		String securityRoot = "file://" + Environment.getExternalStorageDirectory() + File.separator + "data"
				+ File.separator + "images/";

		WebView webView = (WebView) findViewById(R.id.webView);

		// Returning true consumes long presses, so the WebView's default long-press handling does
		// not run. setLongClickable(false) below adds to this.
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View paramView) {
				return true;
			}
		});
		webView.setLongClickable(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.setLayerType(2, null);
		} else {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.getSettings().setJavaScriptEnabled(false);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);

		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setBackgroundResource(R.color.main_screen);
		webView.loadUrl("file:///android_asset/privacy" + (AppUtils.language.equals("ru") ? "" : "/en") + "/index.html");
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context through LocaleChanger so the strings loaded here, such as
		// Continue and Exit, follow the locale it has configured.
		super.attachBaseContext(LocaleChanger.configureBaseContext(newBase));
	}

	@Override
	public void onClick(View view) {
		view.getId();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.privacy_content);

		appContext = getApplicationContext();
		
	    acceptCheckBox = (CheckBox) findViewById(R.id.cbAccept);
	    // The listener uses acceptButton, which is assigned a few lines below. That is still in
	    // onCreate, before the user can change the checkbox.
	    acceptCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
	      @Override
	      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        accepted = isChecked;
			if (isChecked) {
				acceptButton.setText(getString(R.string.Continue));
				acceptButton.setBackgroundColor(getResources().getColor(R.color.header_green));
			} else {
				acceptButton.setText(getString(R.string.Exit));
				acceptButton.setBackgroundColor(getResources().getColor(R.color.header_red));
			}
	      }
	    });
	    
		acceptButton = (Button) findViewById(R.id.bAccept);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (accepted) {
					// apply() writes the flag in the background. Passing back the same Intent with
					// RESULT_OK lets the caller see that acceptance happened.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean("is_privacy_accepted", true);
					edit.apply();
					setResult(RESULT_OK, getIntent());
				}
				// Runs whether or not the box is checked. An unchecked box therefore closes the
				// screen with the default RESULT_CANCELED and stores nothing.
				finish();
			}
		  });
		
	    
		loadPage();
	}
}
