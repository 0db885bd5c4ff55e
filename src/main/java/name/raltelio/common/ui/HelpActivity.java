/*
 * Shows a help page in a dark WebView, taking the URL, the title resource and a key from the
 * launching intent's extras, with a bundled asset page when no URL is given. After each resume, a
 * delayed message appends the package version name to the title once per instance, tracked by
 * versionSet.
 */
package name.raltelio.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;

import name.raltelio.common.BaseApp;
import name.raltelio.common.Utility;

public class HelpActivity extends Activity {
	
	private static class AfterResumeHandler extends Utility.ContextualHandler<HelpActivity> {
		public AfterResumeHandler(HelpActivity context) { super(context); }
		@Override
		protected void handle(HelpActivity context, Message msg) {
			// versionSet keeps each later resume from appending the version a second time.
			if (!context.versionSet) {
				PackageManager pkgMgr = context.getPackageManager();
				try {
					PackageInfo pkgInfo = pkgMgr.getPackageInfo(context.getPackageName(), 0);
					context.setTitle(context.getTitle() + " (" + pkgInfo.versionName + ")");				
				} catch (PackageManager.NameNotFoundException e) {
				}
				// Set even when the lookup fails, so no later resume retries it.
				context.versionSet = true;
			}
		}		
	}
	
	/**
	 * Static, so the most recently constructed instance sets the tag that every instance logs
	 * under.
	 */
	static String TAG;
	private static final BaseApp.LogFlag DOLOG = BaseApp.DOLOG;
	
	boolean versionSet = false;
	String flurryKey = null;

	public HelpActivity() {
		// tag follows the runtime class, so subclasses log under their own name
		TAG = getClass().getSimpleName();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int title = 0;
		String url = null;
		
		// Requested before setContentView, since window features must be requested before content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);
		WebView helpView = (WebView)findViewById(R.id.help_content);
		helpView.getSettings().setBuiltInZoomControls(false);
		helpView.setBackgroundColor(Color.rgb(24, 24, 24));

		Intent intent = getIntent();
		if (intent != null) {
			url = intent.getStringExtra("url");
			title = intent.getIntExtra("title", 0);
			flurryKey = intent.getStringExtra("flurry_key");
		}

		if (title != 0)
			setTitle(title);
		
		if (url == null) url = "file:///android_asset/help.html";
		
		helpView.loadUrl(url);		
	}
	

	@Override
	protected void onStart() {
		if (DOLOG.value) Log.d(TAG, "onStart");
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	    // The 10 ms delay runs the title change later, after onResume has returned.
	    new AfterResumeHandler(this).sendEmptyMessageDelayed(0, 10);
	}

	@Override
	public void onStop() {
		if (DOLOG.value) Log.d(TAG, "onStop");
		super.onStop();
	}

}
