/*
 * Drives MainActivity under Robolectric against a loopback HttpServer that each test starts on a
 * free port. open grants storage and builds the activity, search types an address and taps search,
 * and load waits until the private field code holds the served page. save drives the name dialog.
 * The tests read private state such as mode and code by reflection. served counts finished
 * responses, so a test can wait on a fetch that never sets code.
 */
package com.veltazo.sourcecode.website;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.applovin.adview.AppLovinAdView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private HttpServer server;
	/**
	 * The server thread increments this only after the exchange is closed, so served reaching 1
	 * means the body has been fully sent.
	 */
	private final AtomicInteger served = new AtomicInteger();

	/** A loopback server that answers each path with "<p>path</p>", and /missing with 404. */
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port; address reads the real port back. A backlog
		// of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = page(path).getBytes(StandardCharsets.UTF_8);
			// The length is sent up front, so the client reads exactly the body; /missing gets a
			// 404, which makes the fetch fail.
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
			served.incrementAndGet();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * For example, "/page" gives "<p>/page</p>", the text the tests expect in code.
	 */
	private static String page(String path) {
		return "<p>" + path + "</p>";
	}

	private String address(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static MainActivity open() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Types an address and taps search, with the web views' callbacks on as a device fires them. */
	private static void search(MainActivity activity, String address) {
		// Turns on the shadow's page-load client callbacks for both web views, since the shadow
		// WebView fires none by default.
		shadowOf((WebView) activity.findViewById(R.id.web)).performSuccessfulPageLoadClientCallbacks();
		shadowOf((WebView) activity.findViewById(R.id.html)).performSuccessfulPageLoadClientCallbacks();
		((EditText) activity.findViewById(R.id.edittext1)).setText(address);
		activity.findViewById(R.id.search_img).performClick();
	}

	/** Runs the main looper until done holds, or five seconds have passed. */
	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// The 5000 ms deadline keeps a stuck fetch from hanging the test; the caller's assertion
		// then reports the failure.
		long end = System.currentTimeMillis() + 5000;
		// Idling once before the first check runs work that is already queued, even when done is
		// true at once.
		shadowOf(Looper.getMainLooper()).idle();
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			// Sleeping gives the request thread time to finish, and the idle then runs any
			// callback it posted to the main looper.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void load(MainActivity activity, String path) throws InterruptedException {
		search(activity, address(path));
		idleUntil(() -> page(path).equals(ReflectionHelpers.getField(activity, "code")));
		// Re-asserting after the wait makes a timeout fail here and show the value code actually
		// held.
		assertEquals(page(path), ReflectionHelpers.getField(activity, "code"));
	}

	/**
	 * Taps download, types the name into the dialog's EditText and presses the given button, then
	 * idles so any write posted from the click runs.
	 */
	private static void save(MainActivity activity, String name, int button) {
		activity.findViewById(R.id.download_cont).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the resource id the icon was created from, so tab state can be compared with
	 * R.drawable ids.
	 */
	private static int drawable(MainActivity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void opensInWebModeWithBannerAtTheBottom() {
		MainActivity activity = open();
		// mode is a double field, so it is compared with a tolerance of 0.
		assertEquals(1.0, (double) ReflectionHelpers.getField(activity, "mode"), 0);
		// Before any fetch, save and share are disabled and the web, html and progress views are
		// hidden.
		assertFalse(activity.findViewById(R.id.download_cont).isEnabled());
		assertFalse(activity.findViewById(R.id.share_cont).isEnabled());
		for (int id : new int[] {R.id.web, R.id.html, R.id.progress_cont}) {
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
		}
		assertEquals(R.drawable.web, drawable(activity, R.id.web_img));
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The banner is expected as the last child of the content frame, pinned to the bottom by
		// its gravity.
		View banner = content.getChildAt(content.getChildCount() - 1);
		assertTrue(banner instanceof AppLovinAdView);
		assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
	}

	@Test
	public void asksForStorageAndStartsWhateverTheAnswer() {
		// No permissions are granted here, so the activity has to ask and the request's code can
		// be checked.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(1000, request.requestCode);
		// Before the answer, share reads enabled; after both permissions are denied it reads
		// disabled and web stays hidden, and the activity keeps running.
		assertTrue(activity.findViewById(R.id.share_cont).isEnabled());
		activity.onRequestPermissionsResult(1000, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertFalse(activity.findViewById(R.id.share_cont).isEnabled());
		assertEquals(View.GONE, activity.findViewById(R.id.web).getVisibility());
	}

	@Test
	public void rateOpensTheStorePage() {
		MainActivity activity = open();
		activity.findViewById(R.id.rate_cont).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// Only the path and query are checked, so the scheme and host of the store link may vary.
		assertTrue(intent.getDataString().endsWith("/store/apps/details?id=com.veltazo.sourcecode.website"));
	}

	@Test
	public void helpersAnswerFromTheScreen() {
		MainActivity activity = open();
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// At a density of 2.0, getDip(16) must return 32.
		assertEquals(16 * metrics.density, activity.getDip(16), 0.001f);
		assertEquals(metrics.widthPixels, activity.getDisplayWidthPixels());
		assertEquals(metrics.heightPixels, activity.getDisplayHeightPixels());
		assertTrue(activity.getLocationX(activity.findViewById(R.id.share_cont)) > activity.getLocationX(activity.findViewById(R.id.web_cont)));
		assertTrue(activity.getLocationY(activity.findViewById(R.id.bottom_nav)) > activity.getLocationY(activity.findViewById(R.id.toolbar)));
		Set<Integer> rolled = new HashSet<>();
		// 500 rolls must hit every value from 1 to 6, which checks that both bounds are inclusive;
		// with uniform rolls, the chance of missing a given face is (5/6)^500.
		for (int i = 0; i < 500; i++) {
			rolled.add(activity.getRandom(1, 6));
		}
		assertEquals(new HashSet<>(Arrays.asList(1, 2, 3, 4, 5, 6)), rolled);
		ListView list = new ListView(activity);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Positions 0 and 2 are checked and 0 is then unchecked, so only 2 remains, returned as
		// the Double 2.0.
		list.setItemChecked(0, true);
		list.setItemChecked(2, true);
		list.setItemChecked(0, false);
		assertEquals(Arrays.asList(2.0), activity.getCheckedItemPositionsToArray(list));
		activity.showMessage("hello");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loadsTypedAddressAsPage() throws Exception {
		MainActivity activity = open();
		EditText field = activity.findViewById(R.id.edittext1);
		WebView web = activity.findViewById(R.id.web);
		field.setText("example.com");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("https://example.com", shadowOf(web).getLastLoadedUrl());

		// A real load over loopback enables save and share and writes the loaded address back into
		// the field.
		load(activity, "/page");
		assertTrue(activity.findViewById(R.id.download_cont).isEnabled());
		assertTrue(activity.findViewById(R.id.share_cont).isEnabled());
		assertEquals(address("/page"), field.getText().toString());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertTrue(field.isEnabled());
	}

	@Test
	public void switchesToSourceAndBackToPage() throws Exception {
		MainActivity activity = open();
		WebView web = activity.findViewById(R.id.web);
		WebView html = activity.findViewById(R.id.html);
		load(activity, "/page");
		// Clearing code makes the wait below pass only once the switch to source has fetched the
		// page again.
		ReflectionHelpers.setField(activity, "code", null);
		activity.findViewById(R.id.html_cont).performClick();
		idleUntil(() -> page("/page").equals(ReflectionHelpers.getField(activity, "code")));
		assertEquals("view-source:" + address("/page"), shadowOf(html).getLastLoadedUrl());
		assertEquals(View.VISIBLE, html.getVisibility());
		assertEquals(View.GONE, web.getVisibility());
		assertEquals(R.drawable.html, drawable(activity, R.id.html_img));
		assertEquals(R.drawable.web1, drawable(activity, R.id.web_img));
		// While source mode is on, a new search loads into the html view with the "view-source:"
		// prefix.
		load(activity, "/source");
		assertEquals("view-source:" + address("/source"), shadowOf(html).getLastLoadedUrl());

		// Switching back loads the last address, /source, in the web view and swaps the icons
		// again.
		activity.findViewById(R.id.web_cont).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(address("/source"), shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, html.getVisibility());
		assertEquals(R.drawable.web, drawable(activity, R.id.web_img));
		assertEquals(R.drawable.html1, drawable(activity, R.id.html_img));
	}

	@Test
	public void sharesTheFetchedBody() throws Exception {
		MainActivity activity = open();
		load(activity, "/page");
		// The share expects code sent as plain text through a chooser titled "Share using".
		activity.findViewById(R.id.share_cont).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share using", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(page("/page"), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void fetchErrorLeavesSaveAndShareDisabled() throws Exception {
		MainActivity activity = open();
		search(activity, address("/missing"));
		// A failed fetch never sets code, so the test waits on the served count instead, then
		// sleeps 300 ms so the error callback can be posted before the final idle.
		idleUntil(() -> served.get() == 1);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.findViewById(R.id.download_cont).isEnabled());
		assertFalse(activity.findViewById(R.id.share_cont).isEnabled());
	}

	@Test
	public void savesTheFetchedBodyUnderTheTypedName() throws Exception {
		MainActivity activity = open();
		File folder = new File(Environment.getExternalStorageDirectory(), "html codes");
		// delete succeeds on a directory only when it exists and is empty, so this checks that the
		// activity created the folder at start and that it holds nothing yet.
		assertTrue(folder.delete());
		load(activity, "/first");
		save(activity, "page", DialogInterface.BUTTON_POSITIVE);
		File file = new File(folder, "page.html");
		assertEquals(page("/first"), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		load(activity, "/b");
		// Saving again under the same name overwrites page.html with the newer body, /b.
		save(activity, "page", DialogInterface.BUTTON_POSITIVE);
		assertEquals(page("/b"), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// The negative button must write no file.
		save(activity, "other", DialogInterface.BUTTON_NEGATIVE);
		assertFalse(new File(folder, "other.html").exists());
	}

	@Test
	public void backStepsThroughHistoryThenExitsOnTheSecondPress() {
		MainActivity activity = open();
		WebView web = activity.findViewById(R.id.web);
		shadowOf(web).pushEntryToHistory("http://127.0.0.1/a");
		shadowOf(web).pushEntryToHistory("http://127.0.0.1/b");
		// With two history entries, the first press steps back in the web view and leaves nothing
		// to go back to.
		activity.onBackPressed();
		assertFalse(web.canGoBack());
		assertFalse(activity.isFinishing());
		// With no history left, the second press only warns, and the third finishes the activity.
		activity.onBackPressed();
		assertEquals("click again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertEquals("visit again ❤️", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
