/*
 * Lets a user enter an address and either browse the page or read its raw markup, then save or
 * share that markup. Typing a search action, tapping the search icon or switching tabs builds a
 * URL and loads it into one of two WebViews; the mode field decides which. Each WebView's
 * page-start callback also fetches the same address through RequestNetwork, and the shared
 * listener stores the body in code and enables the download and share buttons. onCreate wires
 * views in initialize first, then runs initializeLogic only once storage permission is settled,
 * because that step creates the save folder.
 */
package com.veltazo.sourcecode.website;

import adrt.ADRTLogCatReader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.ArrayList;
import java.util.Random;

public class MainActivity extends Activity {

	private String name = "";
	private String code = "";
	/**
	 * Back-press budget, set to 2 in initializeLogic and counted down in onBackPressed when
	 * neither WebView has history.
	 */
	private double exit_count = 0;
	/**
	 * Kept as a double and compared only with 1 and 0; any other value makes the load handlers do
	 * nothing.
	 */
	private double mode = 0;
	
	/**
	 * One Intent reused on every rate tap; its action and data are set again each time before
	 * starting it.
	 */
	private Intent rate_us = new Intent();
	/**
	 * Read by both WebView clients when a page starts, not when they are built, so its assignment
	 * at the end of initialize still reaches them.
	 */
	private RequestNetwork.RequestListener requestListener;
	
	private LinearLayout toolbar;
	private LinearLayout searchbar;
	private LinearLayout body;
	private LinearLayout bottom_nav;
	private LinearLayout ads_container;
	private LinearLayout download_cont;
	private LinearLayout rate_cont;
	private LinearLayout share_cont;
	private ImageView download;
	private ImageView rate;
	private ImageView share;
	private LinearLayout search_box;
	private EditText edittext1;
	private ImageView search_img;
	private LinearLayout progress_cont;
	private WebView html;
	private WebView web;
	private ProgressBar progressbar1;
	private LinearLayout web_cont;
	private LinearLayout html_cont;
	private ImageView web_img;
	private ImageView html_img;
	
	private RequestNetwork rn;
	private AlertDialog.Builder dlg;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.main);
		
		// Banner ad anchored to the bottom of the content view
		AppLovinSdk.initializeSdk(this);
		// The banner is added straight onto the activity's content frame, so FrameLayout gravity
		// can pin it to the bottom over the inflated layout.
		AppLovinAdView adView = new AppLovinAdView(AppLovinAdSize.BANNER, this);
		((ViewGroup) findViewById(android.R.id.content)).addView(adView);
		AppLovinSdkUtils.dpToPx(this, AppLovinSdkUtils.isTablet(this) ? 90 : 50);
		adView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		adView.loadNextAd();
		
		// Views must be bound before initializeLogic touches them in either branch below.
		initialize(_savedInstanceState);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
									// On API 23 and later, initializeLogic waits for
									// onRequestPermissionsResult instead of running here.
									requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
					} else {
							initializeLogic();
			}
		} else {
					initializeLogic();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Request 1000 runs initializeLogic whatever the grant results are, so the screen still
		// starts if storage access is refused.
		switch (requestCode) {
			case 1000:
			initializeLogic();
			break;
			default:
			break;
		}
	}
	private void initialize(Bundle _savedInstanceState) {
		toolbar = (LinearLayout) findViewById(R.id.toolbar);
		searchbar = (LinearLayout) findViewById(R.id.searchbar);
		body = (LinearLayout) findViewById(R.id.body);
		bottom_nav = (LinearLayout) findViewById(R.id.bottom_nav);
		ads_container = (LinearLayout) findViewById(R.id.ads_container);
		download_cont = (LinearLayout) findViewById(R.id.download_cont);
		rate_cont = (LinearLayout) findViewById(R.id.rate_cont);
		share_cont = (LinearLayout) findViewById(R.id.share_cont);
		download = (ImageView) findViewById(R.id.download);
		rate = (ImageView) findViewById(R.id.rate);
		share = (ImageView) findViewById(R.id.share);
		search_box = (LinearLayout) findViewById(R.id.search_box);
		edittext1 = (EditText) findViewById(R.id.edittext1);
		search_img = (ImageView) findViewById(R.id.search_img);
		progress_cont = (LinearLayout) findViewById(R.id.progress_cont);
		html = (WebView) findViewById(R.id.html);
		html.getSettings().setJavaScriptEnabled(true);
		html.getSettings().setSupportZoom(true);
		web = (WebView) findViewById(R.id.web);
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setSupportZoom(true);
		progressbar1 = (ProgressBar) findViewById(R.id.progressbar1);
		web_cont = (LinearLayout) findViewById(R.id.web_cont);
		html_cont = (LinearLayout) findViewById(R.id.html_cont);
		web_img = (ImageView) findViewById(R.id.web_img);
		html_img = (ImageView) findViewById(R.id.html_img);
		// One RequestNetwork and one dialog builder are shared by all handlers below.
		rn = new RequestNetwork(this);
		dlg = new AlertDialog.Builder(this);
		
		// The builder is reused, so each tap gives it a fresh EditText view before showing a new
		// dialog.
		download_cont.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				dlg.setTitle("put your html file name");
				dlg.setMessage("create unique names every time you save. otherwise it will replace the old code");
				final EditText input = new EditText(MainActivity.this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				input.setLayoutParams(lp);
				dlg.setView(input);
				dlg.setPositiveButton("save", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface _dialog, int _which) {
						String fileName = input.getText().toString();
						// Writes the last fetched body to the external storage dir plus "/html
						// codes/" plus name plus ".html"; an empty name gives a file named
						// ".html", and an existing name is overwritten.
						FileUtil.writeFile(FileUtil.getExternalStorageDir().concat("/html codes/".concat(fileName.concat(".html"))), code);
					}
				});
				dlg.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface _dialog, int _which) {
						
					}
				});
				dlg.create().show();
			}
		});
		
		// Opens the app's store listing through an ACTION_VIEW intent.
		rate_cont.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				rate_us.setAction(Intent.ACTION_VIEW);
				rate_us.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.veltazo.sourcecode.website"));
				startActivity(rate_us);
			}
		});
		
		share_cont.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// Shares the last fetched body as plain text through the system chooser.
				intent.putExtra(Intent.EXTRA_TEXT, code);
				startActivity(Intent.createChooser(intent, "Share using"));
			}
		});
		
		edittext1.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence _text, int _start, int _before, int _count) {
				// The search-key handler is attached inside onTextChanged, so it is set only after
				// the field's text has changed at least once, and each change replaces it with an
				// identical one.
				edittext1.setOnEditorActionListener(new TextView.OnEditorActionListener(){
					@Override
					public boolean onEditorAction(TextView _view, int _actionId, KeyEvent _event) {
						boolean _handled = false;
						// Only the keyboard's search action is consumed; any other action returns
						// false and falls through to default handling.
						if (_actionId == EditorInfo.IME_ACTION_SEARCH) {
							edittext1.setEnabled(false);
							edittext1.setEnabled(true);
							if (mode == 1) {
								if (!edittext1.getText().toString().toLowerCase().contains("https://") && !edittext1.getText().toString().toLowerCase().contains("http://")) {
									web.loadUrl("https://".concat(edittext1.getText().toString()));
								}
								else {
									web.loadUrl(edittext1.getText().toString().replace(" ", ""));
								}
							}
							else {
								if (mode == 0) {
									if (!edittext1.getText().toString().toLowerCase().contains("https://") && !edittext1.getText().toString().toLowerCase().contains("http://")) {
										html.loadUrl("view-source:".concat("https://".concat(edittext1.getText().toString())));
									}
									else {
										html.loadUrl("view-source:".concat(edittext1.getText().toString()));
									}
								}
							}
							_handled = true;
						}
						return _handled;
					}
				});
			}
			
			@Override
			public void beforeTextChanged(CharSequence _text, int _start, int _before, int _count) {
				
			}
			
			@Override
			public void afterTextChanged(Editable _editable) {
				
			}
		});
		
		// Same URL building as the search action, but the field's enabled state is toggled after
		// loading rather than before.
		search_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				if (mode == 1) {
					if (!edittext1.getText().toString().toLowerCase().contains("https://") && !edittext1.getText().toString().toLowerCase().contains("http://")) {
						web.loadUrl("https://".concat(edittext1.getText().toString()));
					}
					else {
						web.loadUrl(edittext1.getText().toString().replace(" ", ""));
					}
				}
				else {
					if (mode == 0) {
						if (!edittext1.getText().toString().toLowerCase().contains("https://") && !edittext1.getText().toString().toLowerCase().contains("http://")) {
							html.loadUrl("view-source:".concat("https://".concat(edittext1.getText().toString())));
						}
						else {
							html.loadUrl("view-source:".concat(edittext1.getText().toString()));
						}
					}
				}
				edittext1.setEnabled(false);
				edittext1.setEnabled(true);
			}
		});
		
		// The html view shows pages as source, so it becomes visible as soon as loading starts and
		// no progress view is used.
		html.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageStarted(WebView _view, String _url, Bitmap _favicon) {
				String _address = _url.replace("view-source:", "");
				edittext1.setText(_address);
				// The source text saved or shared comes from this separate GET, not from the
				// WebView, and arrives later through requestListener.
				rn.startRequestNetwork("GET", _address, "a", requestListener);
				web.setVisibility(View.GONE);
				progress_cont.setVisibility(View.GONE);
				html.setVisibility(View.VISIBLE);
				super.onPageStarted(_view, _url, _favicon);
			}
			
			@Override
			public void onPageFinished(WebView _view, String _url) {
				super.onPageFinished(_view, _url);
			}
		});
		
		// In web mode the page stays hidden behind the progress view from start to finish.
		web.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageStarted(WebView _view, String _url, Bitmap _favicon) {
				// Each page start, including redirects, begins a new fetch so code follows the
				// page being shown.
				rn.startRequestNetwork("GET", _url, "a", requestListener);
				progress_cont.setVisibility(View.VISIBLE);
				html.setVisibility(View.GONE);
				web.setVisibility(View.GONE);
				super.onPageStarted(_view, _url, _favicon);
			}
			
			// Puts the final URL back in the field, so later mode switches reload the page
			// actually reached.
			@Override
			public void onPageFinished(WebView _view, String _url) {
				edittext1.setText(_url);
				html.setVisibility(View.GONE);
				web.setVisibility(View.VISIBLE);
				progress_cont.setVisibility(View.GONE);
				super.onPageFinished(_view, _url);
			}
		});
		
		// Switching to web mode reloads the field's address at once in the web view, stripping
		// spaces in both branches.
		web_cont.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				web_img.setImageResource(R.drawable.web);
				html_img.setImageResource(R.drawable.html1);
				mode = 1;
				if (!edittext1.getText().toString().toLowerCase().contains("http://") && !edittext1.getText().toString().toLowerCase().contains("https://")) {
					web.loadUrl("https://".concat(edittext1.getText().toString().replace(" ", "")));
				}
				else {
					web.loadUrl(edittext1.getText().toString().replace(" ", ""));
				}
				html.setVisibility(View.GONE);
			}
		});
		
		html_cont.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				html_img.setImageResource(R.drawable.html);
				web_img.setImageResource(R.drawable.web1);
				mode = 0;
				if (!edittext1.getText().toString().toLowerCase().contains("http://") && !edittext1.getText().toString().toLowerCase().contains("https://")) {
					html.loadUrl("view-source:".concat("https://".concat(edittext1.getText().toString().replace(" ", ""))));
				}
				else {
					html.loadUrl("view-source:".concat(edittext1.getText().toString().replace(" ", "")));
				}
				web.setVisibility(View.GONE);
			}
		});
		
		// Built last in initialize; the fetches only start from page callbacks after the user
		// loads something, by which point the field is set.
		requestListener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _tag, String _response) {
				download_cont.setEnabled(true);
				share_cont.setEnabled(true);
				// Replaces the stored body on every response, so code always holds the newest
				// fetch that succeeded.
				code = _response;
			}
			
			@Override
			public void onErrorResponse(String _tag, String _message) {
				// A failed fetch leaves code with the previous page's body, so download and share
				// are disabled until the next response.
				download_cont.setEnabled(false);
				share_cont.setEnabled(false);
			}
		};
	}
	
	/**
	 * Runs once after permission handling, leaving both WebViews and the progress view hidden
	 * until the first load.
	 */
	private void initializeLogic() {
		// mode 1 loads pages in web, 0 loads them as view-source in html. The screen starts in
		// web mode.
		mode = 1;
		download_cont.setEnabled(false);
		share_cont.setEnabled(false);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		html.setVisibility(View.GONE);
		web.setVisibility(View.GONE);
		progress_cont.setVisibility(View.GONE);
		// Creates the save folder the download dialog writes into, only if it is not already
		// there.
		if (!FileUtil.isExistFile(FileUtil.getExternalStorageDir().concat("/html codes"))) {
			FileUtil.makeDir(FileUtil.getExternalStorageDir().concat("/html codes"));
		}
		// Two presses with no history are needed to leave: the first drops it to 1 and shows a
		// hint, the second reaches 0 and finishes.
		exit_count = 2;
		web_img.setImageResource(R.drawable.web);
	}
	
	@Deprecated
	public void showMessage(String _s) {
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}
	
	@Deprecated
	public int getLocationX(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[0];
	}
	
	@Deprecated
	public int getLocationY(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[1];
	}
	
	/**
	 * Both bounds are inclusive: for 3 and 5, nextInt(3) gives 0 to 2, plus 3 gives 3 to 5; _max
	 * below _min makes the bound non-positive and nextInt throws.
	 */
	@Deprecated
	public int getRandom(int _min, int _max) {
		Random random = new Random();
		return random.nextInt(_max - _min + 1) + _min;
	}
	
	/**
	 * Returns the positions of checked rows as Doubles in ascending key order.
	 */
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		// The array can hold false entries for rows that were unchecked, which the loop skips; it
		// is null when the list has no choice mode.
		SparseBooleanArray _arr = _list.getCheckedItemPositions();
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			if (_arr.valueAt(_iIdx))
			_result.add(Double.valueOf(_arr.keyAt(_iIdx)));
		}
		return _result;
	}
	
	/**
	 * Converts dp to pixels with the current density, e.g. 16 at density 2.0 gives 32.0.
	 */
	@Deprecated
	public float getDip(int _input) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
	}
	
	@Deprecated
	public int getDisplayWidthPixels() {
		return getResources().getDisplayMetrics().widthPixels;
	}
	
	@Deprecated
	public int getDisplayHeightPixels() {
		return getResources().getDisplayMetrics().heightPixels;
	}
	
	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
		super.onActivityResult(_requestCode, _resultCode, _data);
	}
	
	@Override
	public void onBackPressed() {
		// When either view has history both are stepped back together, and the exit count is left
		// unchanged.
		if (html.canGoBack() || web.canGoBack()) {
			html.goBack();
			web.goBack();
		}
		else {
			exit_count--;
			if (exit_count == 0) {
				SketchwareUtil.showMessage(getApplicationContext(), "visit again ❤️");
				finish();
			}
			else {
				SketchwareUtil.showMessage(getApplicationContext(), "click again to exit");
			}
		}
	}
}
