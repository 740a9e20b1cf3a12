/*
 * Robolectric tests that drive LLActivity through its lifecycle, its static game-facing entry
 * points and Android shadows. Every callback and listener appends a string to the shared heard
 * list, and each test compares that list with the exact sequence it expects, so order matters.
 * Each test builds the activity with setup(), after which getSelfInstance returns that newest
 * instance. Helpers drain the main looper so posted work runs, and read logs under the LLActivity
 * tag. The update tests point LLActivity at a local StoreServer through a system property.
 */
package com.beldavel.LLActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;

import com.beldavel.LLActivity.util.ActivityListener;
import com.beldavel.LLActivity.util.LLInterfaces;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;
import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class LLActivityTest
{
	/**
	 * Synchronized because callbacks can arrive on the game HandlerThread while the test thread
	 * reads the list.
	 */
	final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

	ILLLibSetCallback recorder(final String name) {
		return new ILLLibSetCallback() {
			@Override
			public void OnCallback() { heard.add(name); }

			@Override
			public void OnCallback(boolean state) { heard.add(name + " " + state + " " + Thread.currentThread().getName()); }
		};
	}

	/**
	 * Logs each lifecycle call as "name event"; eat is what onActivityResult returns, so true
	 * consumes the result.
	 */
	class Recording extends ActivityListener {
		final String name;
		final boolean eat;

		Recording(String name, boolean eat) { this.name = name; this.eat = eat; }

		@Override
		public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
			heard.add(name + " result " + requestCode);
			return eat;
		}

		@Override
		public void onPause() { heard.add(name + " pause"); }

		@Override
		public void onResume() { heard.add(name + " resume"); }

		@Override
		public void onStop() { heard.add(name + " stop"); }

		@Override
		public void onDestroy() { heard.add(name + " destroy"); }
	}

	/**
	 * Runs the tasks queued on the main looper so far; dialogs and callbacks that arrive through
	 * it are checked only after this.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * True only for an exact message match under the LLActivity tag.
	 */
	static boolean logged(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LLActivity"))
			if (item.msg.equals(message))
				return true;
		return false;
	}

	@Test
	public void launchGoesFullScreenAndBecomesTheSingleton() {
		LLActivity activity = Robolectric.buildActivity(LLActivity.class).setup().get();
		assertSame(activity, LLActivity.getSelfInstance());
		int flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		// Masks out every other bit, so the test requires only that these three flags are set.
		assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility() & flags);
		assertTrue(logged("Start LLActivity"));
	}

	@Test
	public void debugSwitchTurnsTheLogOffAndOn() {
		// The switch is static and outlives the activity, so it is turned back on before the
		// second build.
		LLActivity.LLActivitySetDebugEnable(false);
		Robolectric.buildActivity(LLActivity.class).setup();
		assertFalse(logged("Start LLActivity"));
		LLActivity.LLActivitySetDebugEnable(true);
		Robolectric.buildActivity(LLActivity.class).setup();
		assertTrue(logged("Start LLActivity"));
	}

	@Test
	public void lifecycleReachesEveryListenerUntilRemovedOrDestroyed() {
		ActivityController<LLActivity> controller = Robolectric.buildActivity(LLActivity.class).setup();
		LLActivity activity = controller.get();
		activity.AddHandler(new Recording("a", false));
		LLInterfaces.ILLActivityListener listener = new Recording("b", false);
		LLInterfaces.ILLActivityListener removed = new Recording("removed", false);
		activity.AddHandler(listener);
		activity.AddHandler(removed);
		activity.RemoveHandler(removed);
		// Listeners are added after setup, so the first event they see is this pause; "removed" is
		// never called.
		controller.pause().resume().pause().stop().destroy();
		assertEquals(List.of("a pause", "b pause", "a resume", "b resume", "a pause", "b pause", "a stop", "b stop", "a destroy", "b destroy"), heard);
		heard.clear();
		// After destroy, a direct onPause is expected to reach no listener at all.
		activity.onPause();
		assertEquals(List.of(), heard);
	}

	@Test
	public void aConsumingListenerStopsTheLaterOnesExceptForCode5000() {
		LLActivity activity = Robolectric.buildActivity(LLActivity.class).setup().get();
		activity.AddHandler(new Recording("first", false));
		activity.AddHandler(new Recording("eater", true));
		activity.AddHandler(new Recording("last", false));
		// For 7, first sees it and eater consumes it, so last is skipped; for 5000, all three see
		// it although eater returns true.
		for (int requestCode : new int[] {7, 5000}) {
			Intent intent = new Intent("pick");
			activity.startActivityForResult(intent, requestCode);
			shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
		}
		assertEquals(List.of("first result 7", "eater result 7", "first result 5000", "eater result 5000", "last result 5000"), heard);
	}

	/**
	 * Fakes a process list with one entry for this package at the given importance: CACHED yields
	 * visibility callbacks in the tests and FOREGROUND yields none.
	 */
	static void setProcessImportance(Activity activity, int importance) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				activity.getPackageName(), 1, new String[] {activity.getPackageName()});
		process.importance = importance;
		shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
	}

	@Test
	public void visibilityCallbackGoesToTheThreadThatSetIt() throws Exception {
		final ActivityController<LLActivity> controller = Robolectric.buildActivity(LLActivity.class).setup();
		HandlerThread game = new HandlerThread("game");
		game.start();
		final CountDownLatch set = new CountDownLatch(1);
		// Registering on the game thread lets the proxy capture that thread's Looper; the latch
		// waits until the registration has run.
		new android.os.Handler(game.getLooper()).post(() -> {
			LLActivity.LLActivitySetCallbackChangeVisibleState(recorder("visible"));
			set.countDown();
		});
		assertTrue(set.await(5, TimeUnit.SECONDS));
		setProcessImportance(controller.get(), ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
		controller.pause().stop().restart().start().resume();
		// The calls were queued on the game looper, so it must be drained before reading heard.
		shadowOf(game.getLooper()).idle();
		assertEquals(List.of("visible false game", "visible true game"), heard);
		game.quit();
	}

	@Test
	public void noVisibilityCallbackWhileTheAppStaysInTheForeground() {
		ActivityController<LLActivity> controller = Robolectric.buildActivity(LLActivity.class).setup();
		// Registered from the test thread, which is the main looper thread here.
		LLActivity.LLActivitySetCallbackChangeVisibleState(recorder("visible"));
		setProcessImportance(controller.get(), ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		controller.pause().stop().restart().start().resume();
		idle();
		assertEquals(List.of(), heard);
	}

	@Test
	public void toastShowsTheText() {
		Robolectric.buildActivity(LLActivity.class).setup();
		LLActivity.LLActivityShowToast("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Passes three recorders and the bold flag, then idles so the dialog is shown before it is
	 * read.
	 */
	AlertDialog popup(String[] texts, boolean bold) {
		Robolectric.buildActivity(LLActivity.class).setup();
		LLActivity.LLActivityShowPopup("Title", "Message", true, texts,
				recorder("positive"), recorder("negative"), recorder("neutral"), bold);
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void popupButtonRunsItsCallbackAndAcceptIsBold() {
		// Texts map by index to positive, negative and neutral, so "Later" at index 2 lands on the
		// neutral button.
		AlertDialog dialog = popup(new String[] {"Yes", "No", "Later"}, true);
		assertEquals("Title", shadowOf(dialog).getTitle());
		assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		assertEquals(Typeface.BOLD, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getTypeface().getStyle());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(List.of("negative"), heard);
	}

	@Test
	public void popupSkipsEmptyTextsAndKeepsAcceptPlainWithoutBold() {
		// Index 1 is null and index 2 is empty, so the negative and neutral buttons are expected
		// to be GONE; no assertion covers the fourth entry.
		AlertDialog dialog = popup(new String[] {"OK", null, "", "Extra"}, false);
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
		assertEquals(Typeface.NORMAL, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getTypeface().getStyle());
	}

	/**
	 * Sets the store URL prefix before building a fresh activity, then asks for the check.
	 */
	static boolean needToUpdate(HttpServer store) {
		System.setProperty("llactivity.store.url", "http://127.0.0.1:" + store.getAddress().getPort() + "/store/apps/details?id=");
		Robolectric.buildActivity(LLActivity.class).setup();
		return LLActivity.LLActivityIsNeedToUpdate();
	}

	@Test
	public void updateCheckComparesTheInstalledVersionWithTheStorePage() throws Exception {
		// Port 0 lets the system pick a free port for each server.
		HttpServer newer = StoreServer.start(0, "com.beldavel.LLActivity=1.1");
		HttpServer same = StoreServer.start(0, "com.beldavel.LLActivity=1.0");
		// With store 1.1 the answer is true and with 1.0 false, so the installed version is 1.0 at
		// this point.
		assertTrue(needToUpdate(newer));
		assertFalse(needToUpdate(same));
		HttpServer older = StoreServer.start(0, "com.beldavel.LLActivity=1.9");
		// Installed 1.10 against store 1.9 must give false: parts compare as numbers, since 10 >
		// 9, whereas the strings alone would order "1.9" after "1.10".
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.beldavel.LLActivity").versionName = "1.10";
		assertFalse(needToUpdate(older));
		older.stop(0);
		newer.stop(0);
		// A stopped server cannot be reached, and then no update is reported.
		assertFalse(needToUpdate(newer));
		same.stop(0);
		System.clearProperty("llactivity.store.url");
	}

	static void processReferrer(String referrer) {
		// The referrer travels as a Uri in EXTRA_REFERRER on the launch intent.
		Intent launch = new Intent().putExtra(Intent.EXTRA_REFERRER, Uri.parse(referrer));
		Robolectric.buildActivity(LLActivity.class, launch).setup();
		LLActivity.LLActivityProcessReferrer();
	}

	/**
	 * Joins the four values with single spaces, so an empty value shows up as a double space.
	 */
	static String referrer() {
		return LLActivity.LLActivityGetReferrerString() + " " + LLActivity.LLActivityGetReferrerInfo() + " "
				+ LLActivity.LLActivityGetReferrerScheme() + " " + LLActivity.LLActivityGetIsReferrerInfoValid();
	}

	@Test
	public void referrerGivesHostOrAuthorityAndScheme() {
		// An https URL gives its host as info; an android-app URI gives its authority; a bare
		// package name has no scheme, so the scheme is empty.
		processReferrer("https://example.com/page");
		assertEquals("https://example.com/page example.com https true", referrer());
		processReferrer("android-app://com.other.app/path");
		assertEquals("android-app://com.other.app/path com.other.app android-app true", referrer());
		processReferrer("com.other.app");
		assertEquals("com.other.app", LLActivity.LLActivityGetReferrerString());
		assertEquals("", LLActivity.LLActivityGetReferrerScheme());
	}

	@Test
	public void referrerFromTheCrawlerOrNoneIsInvalid() {
		processReferrer("android-app://com.google.appcrawler");
		assertFalse(LLActivity.LLActivityGetIsReferrerInfoValid());
		LLActivity activity = LLActivity.getSelfInstance();
		activity.setIntent(new Intent());
		// Activity.getReferrer falls back to the mReferrer field after the intent extras, so both
		// are cleared to leave no referrer at all.
		ReflectionHelpers.setField(Activity.class, activity, "mReferrer", null);
		LLActivity.LLActivityProcessReferrer();
		// The expected line keeps the earlier string and info, while the scheme is empty and
		// validity is false.
		assertEquals("android-app://com.google.appcrawler com.google.appcrawler  false", referrer());
	}
}
