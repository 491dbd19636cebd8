/*
 * Hosts a WebView fragment that shows either a bundled help page or the root page of a chosen
 * server, under a yellow frame overlay. onCreate counts launches and stores the first-launch time
 * in preferences, then creates or recovers the fragment and hands it the stored host. It shows an
 * about dialog on the last day of a trial lease, and after the lease it shows a trial dialog and
 * blocks loading. The user can switch between the action bar and a movable floating button; that
 * choice and the button position are kept in preferences. A back press with no web history opens a
 * short window in which the button or menu quits, and a delayed handler message closes that window
 * again.
 */
package com.teltator.music314;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class PiActivity extends AppCompatActivity
implements ServerDialogListener {
	WebViewFragment webFragment;
	/**
	 * Time of the last back press that found no web history. With the initial 0, quitMode is
	 * false.
	 */
	long quitShouldAppear = 0;
	/**
	 * Key for the first-launch time, which is read with the current time as its default.
	 */
	static final String INSTALL_MILLIS_KEY = "installMillis_1.3.2";
	FilterView filterView;
	MyHandler myHandler;
	ViewGroup topView;

	/**
	 * Holds the activity only weakly, so a pending delayed message does not keep it reachable; if
	 * it is gone, the message is dropped.
	 */
	static class MyHandler extends Handler {
		static final int HANDLER_REFRESH = 1;
		WeakReference<PiActivity> weak;

		MyHandler(WeakReference<PiActivity> w) {
			super();
			weak = w;
		}

		@Override
		public void handleMessage(Message msg) {
			PiActivity activity = weak.get();
			if (activity != null) {
				switch (msg.what) {
				case HANDLER_REFRESH:
					// Re-runs the overridden invalidateOptionsMenu, so the button icon and quit
					// item revert once the window has passed.
					activity.invalidateOptionsMenu();
					break;
				default:
					super.handleMessage(msg);
					break;
				}
			}
		}
	}

	public static class WebViewFragment extends Fragment {
		WebView web;
		TextView error;
		/**
		 * Posts the spinner timeout on the thread that created the fragment.
		 */
		final Handler handler = new Handler();
		/**
		 * An empty or null host shows the help page instead of a server.
		 */
		String host = "";
		/**
		 * Set by the activity; while true, loadHost shows the trial-expired message instead of
		 * loading.
		 */
		boolean expired;
		static final int VIEW_STATE_ERROR = 0;
		static final int VIEW_STATE_BUSY = 1;
		static final int VIEW_STATE_READY = 2;
		int viewState;
		static final int VIEW_EVENT_INIT = 0;
		static final int VIEW_EVENT_START = 1;
		static final int VIEW_EVENT_ERROR = 2;
		static final int VIEW_EVENT_DONE = 3;
		static final int VIEW_EVENT_TIMEOUT = 4;

		public WebViewFragment() { super(); }

		// This event is fired 2nd, after construction, before onViewCreated()
		//			otherwise we'd start loading the web before the layout had our WebView and adjacent Views
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_webview, container, false);

			web = (WebView) rootView.findViewById(R.id.web_view);
			error = (TextView) rootView.findViewById(R.id.web_view_empty);
			WebSettings webSettings = web.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDomStorageEnabled(true);
			web.setWebViewClient(new MyViewClient());
			web.setWebChromeClient(new MyChromeClient());

			// INIT also hides the WebView. It becomes visible only on DONE while in the BUSY
			// state.
			updateUiState(VIEW_EVENT_INIT, -1);
			// The non-short-circuit | evaluates both sides; "".equals(null) is false, so a null
			// host still reaches loadHelp.
			if (host == null | "".equals(host)) {
				loadHelp();
			}
			else {
				loadHost();
			}

			return rootView;
		}

		/**
		 * May run before onCreateView, while web is null. In that case loadHost does nothing, and
		 * the stored host is loaded when onCreateView runs.
		 */
		void setHost(String h) {
			host = h;
			loadHost();
		}

		void loadHelp() {
			String url = "file:///android_asset/tips.html";
			if (web != null) {
				// Clearing history keeps back presses from returning to pages of the previous host
				// or the help page.
				web.clearHistory();
				web.loadUrl(url);
			}
		}

		void loadHost() {
			String url = "http://" + host + "/";
			// Expiry wins over a valid host. A valid host that has not expired loads; every other
			// case shows a message, as a load that fails at once: START first lets ERROR show it.
			if (web != null &&
				ServerDialogListFragment.hostIsValid(host) &&
				!expired) {
				web.clearHistory();
				web.loadUrl(url);
			}
			else if (web != null && expired) {
				web.clearHistory();
				updateUiState(VIEW_EVENT_START, -1);
				updateUiState(VIEW_EVENT_ERROR, R.string.dialog_trial_expired);
			}
			else if (web != null) {
				web.clearHistory();
				updateUiState(VIEW_EVENT_START, -1);
				updateUiState(VIEW_EVENT_ERROR, R.string.no_server);
			}
		}

		/**
		 * Returns false when there is no history to step back through; the activity then opens its
		 * quit window.
		 */
		public boolean goBack() {
			boolean handled = false;
			if (web != null && web.canGoBack()) {
				web.goBack();
				handled = true;
			}
			return handled;
		}

		class MyViewClient extends WebViewClient {
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Only the page itself failing counts; a failed image or script on it does not.
				if (request.isForMainFrame()) {
					updateUiState(VIEW_EVENT_ERROR, R.string.error_server);
					view.clearHistory();
				}
			}

			/**
			 * The older overload carries no request, so every error it reports counts as a page
			 * failure.
			 */
			@Override
			public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
				updateUiState(VIEW_EVENT_ERROR, R.string.error_server);
				view.clearHistory();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				updateUiState(VIEW_EVENT_START, -1);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				updateUiState(VIEW_EVENT_DONE, -1);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false keeps every link inside this WebView.
				return false;
			}
		}

		class MyChromeClient extends WebChromeClient {
			@Override
			public void onProgressChanged(WebView view, int progress) {
			}
		}

		/**
		 * Looks up the sibling views through web's parent on each call, so it requires web to have
		 * been set by onCreateView. The msg argument is a string resource id and is used only for
		 * ERROR.
		 */
		void updateUiState(int event, int msg) {
			TextView err = (TextView) ((View) web.getParent()).findViewById(R.id.web_view_empty);
			View shade = ((View) web.getParent()).findViewById(R.id.web_view_shade);
			View spinner = ((View) web.getParent()).findViewById(R.id.web_view_progress);

			if (event == VIEW_EVENT_INIT) {
				viewState = VIEW_STATE_READY;
				err.setVisibility(View.INVISIBLE);
				shade.setVisibility(View.INVISIBLE);
				spinner.setVisibility(View.INVISIBLE);
				web.setVisibility(View.INVISIBLE);
			}
			else if (event == VIEW_EVENT_TIMEOUT) {
				// hide the spinner once the start timeout has passed
				spinner.setVisibility(View.INVISIBLE);
			}
			else if (event == VIEW_EVENT_START) {
				viewState = VIEW_STATE_BUSY;
				err.setVisibility(View.INVISIBLE);
				shade.setVisibility(View.INVISIBLE);
				spinner.setVisibility(View.VISIBLE);
				// be careful, these assumes they are rare events
				//			concurrent events could cause race conditions...
				handler.postDelayed(
					new Runnable() {
					@Override
					public void run() {
						updateUiState(VIEW_EVENT_TIMEOUT, -1);
					} },
					Constants.QUIT_VISIBLE_MILLIS);
			}
			else if (event == VIEW_EVENT_DONE && viewState == VIEW_STATE_BUSY) {
				viewState = VIEW_STATE_READY;
				err.setVisibility(View.INVISIBLE);
				shade.setVisibility(View.INVISIBLE);
				spinner.setVisibility(View.INVISIBLE);
				web.setVisibility(View.VISIBLE);
			}
			else if (event == VIEW_EVENT_DONE && viewState == VIEW_STATE_ERROR) {
				// ignore happens after we already registered an error
				//				doesn't make sense to re-enable web view
			}
			else if (event == VIEW_EVENT_ERROR && viewState == VIEW_STATE_BUSY) {
				viewState = VIEW_STATE_ERROR;
				err.setText(msg);
				err.setVisibility(View.VISIBLE);
				shade.setVisibility(View.VISIBLE);
				spinner.setVisibility(View.INVISIBLE);
				web.setVisibility(View.INVISIBLE);
			}
			else if (event == VIEW_EVENT_ERROR && viewState == VIEW_STATE_READY) {
				// an error after the page is already showing is ignored
			}
		}
	}

	@Override
	public void onDialogPositiveClick(String currentHost) {
		webFragment.setHost(currentHost);
	}

	/**
	 * With bar true, the full band frame and action bar are shown and the button is hidden. With
	 * bar false, only black rounded corners remain, the bar is hidden and the button appears.
	 */
	private void showActionBarOrFab(boolean bar) {
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		VersionedUtilities vu = VersionedUtilities.newInstance();
		View decor = getWindow().getDecorView();

		if (bar) {
			filterView.setBandStyle(FilterView.STYLE_BAND, true, false);
			vu.setSystemUiVisibility(decor);
			getSupportActionBar().show();
			fab.hide();
		}
		else {
			filterView.setBandStyle(FilterView.STYLE_ERASER, true, false);
			vu.setSystemUiVisibility(decor);
			getSupportActionBar().hide();
			fab.show();
		}
		// remember the choice for the next resume or focus change
		getPreferences(MODE_PRIVATE).edit().putBoolean("minimizeActionBar", !bar).apply();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Reapplies the stored choice each time the window regains focus, such as after a
			// dialog closes.
			showActionBarOrFab(!minimizeActionBar());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		showActionBarOrFab(!minimizeActionBar());
	}

	boolean minimizeActionBar() {
		// Defaults to false, so a first run shows the action bar.
		return getPreferences(MODE_PRIVATE).getBoolean("minimizeActionBar", false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reloads only once the fragment has created its WebView.
		if (webFragment != null && webFragment.web != null) {
			webFragment.web.reload();
		}
	}

	/**
	 * Cycles the button and the toolbar together through six gravity positions and persists the
	 * index.
	 */
	class FabMover {
		final int[] gravities = { Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
			Gravity.TOP | Gravity.RIGHT, Gravity.BOTTOM | Gravity.LEFT,
			Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, Gravity.BOTTOM | Gravity.RIGHT };
		int fabIndex;

		void load() {
			// The default, length minus one, is 5: bottom right.
			fabIndex = getPreferences(MODE_PRIVATE).getInt("fabIndex", gravities.length - 1);
			setFab();
		}

		void setFab() {
			// move the FloatingActionButton and the toolbar to the specified position
			FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
			CoordinatorLayout.LayoutParams lp =
				(CoordinatorLayout.LayoutParams) fab.getLayoutParams();
			// The modulo maps a stored index past the end back into range; for example, 7 becomes
			// 1, top centre.
			lp.gravity = gravities[fabIndex % gravities.length];
			fab.setLayoutParams(lp);

			Toolbar actionBar = (Toolbar) findViewById(R.id.my_toolbar);
			CoordinatorLayout.LayoutParams layoutParams =
				(CoordinatorLayout.LayoutParams) actionBar.getLayoutParams();
			layoutParams.gravity = gravities[fabIndex % gravities.length];
			actionBar.setLayoutParams(layoutParams);

			// snapshot new fab position for next app start
			getPreferences(MODE_PRIVATE).edit().putInt("fabIndex", fabIndex).apply();
		}

		void moveFab() {
			// Wraps around; for example, 5 becomes 0, top left.
			fabIndex = (fabIndex + 1) % gravities.length;
			setFab();
		}
	}

	/**
	 * Its methods call findViewById, so load must run after setContentView.
	 */
	final FabMover fabMover = new FabMover();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myHandler = new MyHandler(new WeakReference<PiActivity>(this));

		setContentView(R.layout.activity_pi);
		topView = (ViewGroup) findViewById(R.id.top_view);

		Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(myToolbar);
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Within the quit window a click finishes the activity; otherwise it restores the
				// action bar.
				if (quitMode()) {
					finish();
				}
				else {
					// bring the action bar back
					showActionBarOrFab(true);
				}
			}
		});
		fab.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				fabMover.moveFab();
				return true;
			}
		});
		fabMover.load();

		filterView = new FilterView(this);
		filterView.setBandStyle(FilterView.STYLE_BAND, true, false);
		// Added as the last child, so it is drawn over the views already in topView.
		topView.addView(filterView);

		long nowThen = System.currentTimeMillis();
		long installMillis = getPreferences(MODE_PRIVATE).getLong(
			INSTALL_MILLIS_KEY, nowThen);
		long inUse = nowThen - installMillis;
		long timesLaunched = getPreferences(MODE_PRIVATE).getLong(
			"timesLaunched", 0) + 1;
		String serverDomain = getPreferences(MODE_PRIVATE).getString(
			"serverDomain", "");
		// Writes the install time back, so later launches read the same first-launch value.
		getPreferences(MODE_PRIVATE).edit()
			.putLong(INSTALL_MILLIS_KEY, installMillis)
			.putLong("timesLaunched", timesLaunched)
			.apply();

		// to render future updates, after rotating and restarting, we must get the current instances
		//			of our 'Fragments' from the 'FragmentManager' 
		if (savedInstanceState == null) {
			webFragment = new WebViewFragment();
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.placeholder, webFragment)
				.commit();
		} else {
			webFragment = (WebViewFragment) getSupportFragmentManager()
				.findFragmentById(R.id.placeholder);
		}

		webFragment.expired = false;
		// If the fragment's view already exists, the load runs now, before the check below can set
		// expired. Otherwise onCreateView loads later and sees the final flag.
		webFragment.setHost(serverDomain);

		// if we're a trial, be sure to show our nag screen
		// on first start,
		//   record now as install time and do NOT throw a popup 
		// within the last day of the lease,
		//   show the about screen
		// after the lease has run out,
		//   show the trial screen and stop loading the server
		if (AboutDialogFragmentCustom.leaseLengthMillis() <= 30 * Constants.DAY_MILLIS &&
			nowThen != installMillis) {
			if (inUse > AboutDialogFragmentCustom.leaseLengthMillis()) {
				new TrialDialogFragment().show(getSupportFragmentManager(), "trial");
				webFragment.expired = true;
			}
			else if (inUse + Constants.DAY_MILLIS >
				AboutDialogFragmentCustom.leaseLengthMillis()) {
				new AboutDialogFragmentCustom().show(getSupportFragmentManager(), "about");
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Never calls super, so back alone does not finish the activity. Quitting happens through
		// the button or the quit item during the window.
		if (webFragment.goBack()) {
		}
		else {
			quitShouldAppear = System.currentTimeMillis();
			invalidateOptionsMenu();
			// After 2000 ms the refresh message reverts the button icon and hides the quit item.
			myHandler.sendEmptyMessageDelayed(
				MyHandler.HANDLER_REFRESH, Constants.QUIT_VISIBLE_MILLIS);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_pi, menu);
		MenuItem menuItem = menu.findItem(R.id.action_quit);
		// Hidden at inflation; onPrepareOptionsMenu decides its visibility each time the menu is
		// prepared.
		menuItem.setVisible(false);
		return true;
	}

	// switch the fab icon between quit and unfold
	@Override
	public void invalidateOptionsMenu() {
		// Each menu invalidation also swaps the button icon between close and unfold, according to
		// quitMode.
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setImageResource(quitMode() ?
			R.drawable.ic_close_white_24dp :
			R.drawable.ic_unfold_more_white_24dp);
		super.invalidateOptionsMenu();
	}

	// handle action bar menu items
	@Override
	public boolean onOptionsItemSelected(MenuItem theItem) {
		int id = theItem.getItemId();
		if (id == R.id.action_servers) {
			new ServerDialogListFragment().show(getSupportFragmentManager(), "server");
		}
		else if (id == R.id.action_about) {
			new AboutDialogFragmentCustom().show(getSupportFragmentManager(), "about");
		}
		else if (id == R.id.action_help) {
			webFragment.loadHelp();
		}
		else if (id == R.id.action_hide) {
			showActionBarOrFab(false);
		}
		else if (id == R.id.action_quit) {
			// Calls the superclass directly, bypassing the web-history check in the override.
			super.onBackPressed();
		}
		// Every branch falls through to the superclass, and its result is returned.
		return super.onOptionsItemSelected(theItem);
	}

	boolean quitMode() {
		long now = System.currentTimeMillis();
		// The window is 2000 * 3 / 4 = 1500 ms. For example, a click 1.2 s after back quits, while
		// one at 1.6 s only restores the action bar.
		return now - quitShouldAppear < Constants.QUIT_VISIBLE_MILLIS * 3 / 4;
	}

	// the quit item is only visible shortly after back was pressed
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(R.id.action_quit);
		mi.setVisible(quitMode());
		return super.onPrepareOptionsMenu(menu);
	}
}
