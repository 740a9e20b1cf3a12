/*
 * Hosts the Unity player as a full-screen activity and adds native services that static methods
 * expose to the game: a toast, a dialog with up to three buttons, an update check against a store
 * page, referrer parsing and a visibility callback. onCreate stores the instance in selfInstance
 * and creates the handler list and visibility proxy, so every static entry point depends on it
 * having run. Lifecycle events and activity results are forwarded to registered listeners, while
 * onStop and onRestart report background and foreground through the static proxy. Referrer and
 * version results stay in instance fields that later static calls read.
 */
package com.beldavel.LLActivity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.beldavel.LLActivity.util.ActivityListener;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLInterfaces;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.savegame.SavesRestoringPortable;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;
import java.util.Vector;

import org.jsoup.Jsoup;

public class LLActivity extends UnityPlayerActivity
{
	private static final String TAG = LLActivity.class.getSimpleName();
	/**
	 * Authority values that ProcessReferrer checks for android-app referrers; the crawler one
	 * marks the referrer invalid.
	 */
	private static final String APP_CRAWLER_PACKAGE = "com.google.appcrawler";
	private static final String GOOGLE_QUICK_SEARCH_PACKAGE = "com.google.android.googlequicksearchbox";

	/**
	 * Local Singleton LLActivity
	 */
	public static LLActivity selfInstance = null;
	/**
	 * Schemes that ProcessReferrer recognises; any other scheme leaves referrerScheme empty.
	 */
	private static final String ANDROID_APP_SCHEME = "android-app";
	private static final String HTTPS_SCHEME = "https";
	private static final String HTTP_SCHEME = "http";
	/**
	 * Listeners receive each lifecycle event and activity result in the order they were added; a
	 * Vector is a synchronized list, and onDestroy clears it after the last dispatch.
	 */
	private List<LLInterfaces.ILLActivityListener> handlers;

	/**
	 * Static so the static Unity entry point can reach it; each onCreate assigns a fresh proxy, so
	 * a callback set on an earlier instance is not carried over.
	 */
	private static BeldaVelCallbackProxy callbackChangeVisibleState;
	/**
	 * Set by onStop when no foreground process holds this package, so onRestart reports a return
	 * only after a reported move to the background.
	 */
	boolean isBackground;

	/**
	 * Caches filled lazily by the version getters; an empty string means not fetched yet.
	 */
	String currentAppVersion = "";
	String onlineAppVersion = "";
	/**
	 * Results of ProcessReferrer, read by the static getters.
	 */
	String referrerString = "";
	String referrerInfo = "";
	String referrerScheme = "";
	boolean isReferrerInfoValid = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so before the Unity player is set up.
		SavesRestoringPortable.DoSmth(this);

		super.onCreate(savedInstanceState);

		// Makes in full screen
		View decorView = getWindow().getDecorView();
		decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
				// Set the content to appear under the system bars so that the
				// content doesn't resize when the system bars hide and show.
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				// Hide navigation bar
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				// Hide status bar
				| View.SYSTEM_UI_FLAG_FULLSCREEN );

		// Published here because AddHandler callers and every static entry point reach the
		// activity through this field.
		selfInstance = this;
		handlers = new Vector<LLInterfaces.ILLActivityListener>();
		callbackChangeVisibleState = new BeldaVelCallbackProxy();

		LLCustomDebug.logDebug(TAG, "Start LLActivity");
	}

	@SuppressLint("NewApi")
	@Override
	public Uri getReferrer() {
		// From API 22 the framework supplies the referrer; earlier versions read the intent
		// extras, first EXTRA_REFERRER as a Uri, then EXTRA_REFERRER_NAME parsed from a string,
		// else null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
			return super.getReferrer();
		else {
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			if (extras == null) {
				return null;
			}
			Uri referrerUrl = (Uri) extras.get(Intent.EXTRA_REFERRER);
			if (referrerUrl != null) {
				return referrerUrl;
			}
			String referrer = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
			if (referrer != null) {
				try {
					return Uri.parse(referrer);
				} catch (ParseException e) {
					LLCustomDebug.logDebug(TAG,"Uri parsing error: " + e.getMessage());
					return null;
				}
			}
			return null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LLCustomDebug.logDebug(TAG, "onActivityResult(" + requestCode + ","+ resultCode + "," + data + ")");

		// A listener returning true consumes the result, which stops dispatch and skips super. For
		// request code 5000 the loop goes on to every listener and super is still called: with two
		// listeners both returning true, code 5000 reaches both, code 1 only the first.
		boolean eat = false;
		for(LLInterfaces.ILLActivityListener listener : handlers)
		{
			eat = listener.onActivityResult(requestCode, resultCode, data);
			// ok, so eat it
			if(eat && requestCode != 5000)
				return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause()
	{
		// Listeners see the pause before the Unity player does, and see resume after it, since
		// onResume calls super first.
		for(LLInterfaces.ILLActivityListener listener : handlers)
		{
			listener.onPause();
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		for(LLInterfaces.ILLActivityListener listener : handlers)
		{
			listener.onResume();
		}
	}

	@Override
	protected void onStop() {
		for(LLInterfaces.ILLActivityListener listener : handlers)
		{
			listener.onStop();
		}

		// Only reports hidden when the process check finds this package outside the foreground;
		// otherwise the stop sends nothing and isBackground stays unchanged.
		if(isBackgroundRunning(this))
		{
			LLCustomDebug.logDebug(TAG,"isBackgroundRunning: true");
			isBackground = true;
			callbackChangeVisibleState.OnCallback(false);
		}

		super.onStop();
	}

	@Override
	protected void onRestart() {
		// Mirrors onStop: true is sent only after a false was sent, keeping the two calls paired.
		if(isBackground)
		{
			LLCustomDebug.logDebug(TAG,"isBackgroundRunning: false");
			isBackground = false;
			callbackChangeVisibleState.OnCallback(true);
		}
		super.onRestart();
	}

	@Override
	public void onDestroy()
	{
		for(LLInterfaces.ILLActivityListener listener : handlers)
		{
			listener.onDestroy();
		}

		// Cleared after the final dispatch so the list holds no listener once the activity is
		// gone.
		handlers.clear();
		super.onDestroy();
	}

	public static LLActivity getSelfInstance()
	{
		return selfInstance;
	}

	public void AddHandler(LLInterfaces.ILLActivityListener listener)
	{ 
		handlers.add(listener);
	}
	
	/**
	 * The ActivityListener goes into the same list, so it must implement ILLActivityListener for
	 * this add to compile.
	 */
	public void AddHandler(final ActivityListener handler)
	{
		handlers.add(handler);
	}

	public void RemoveHandler(LLInterfaces.ILLActivityListener listener)
	{
		handlers.remove(listener);
	}

	/**
	 * Each call resets scheme and validity, but referrerString and referrerInfo keep earlier
	 * values when there is no referrer or the scheme is neither http(s) nor android-app.
	 */
	public void ProcessReferrer() {
		Uri uri = getReferrer();
		referrerScheme = "";
		isReferrerInfoValid = false;
		if (uri != null) {
			referrerString = uri.toString();
			isReferrerInfoValid = true;
			if (HTTP_SCHEME.equals(uri.getScheme()) || HTTPS_SCHEME.equals(uri.getScheme())) {
				referrerInfo = uri.getHost();
				referrerScheme = uri.getScheme();
			} else if (ANDROID_APP_SCHEME.equals(uri.getScheme())) {
				referrerInfo = uri.getHost();
				referrerScheme = uri.getScheme();

				String authority = uri.getAuthority();
				if(GOOGLE_QUICK_SEARCH_PACKAGE.equals(authority)){
					referrerInfo = authority;
					referrerScheme = uri.getScheme();
				} else if(APP_CRAWLER_PACKAGE.equals(authority)) {
					isReferrerInfoValid = false;
				} else {
					referrerInfo = authority;
					referrerScheme = uri.getScheme();
				}
			}
		}
	}

	/**
	 * Returns false only when a process with foreground importance lists this package; a missing
	 * ActivityManager, a null process list or no match all count as background.
	 */
	private static boolean isBackgroundRunning(Context context)
	{
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		if (activityManager != null) {
			List<ActivityManager.RunningAppProcessInfo> processes =
					activityManager.getRunningAppProcesses();
			if (processes == null)
				return true;

			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					if (process.pkgList != null) {
						for (String packageName : process.pkgList) {
							if (packageName.equals(context.getPackageName())) {
								LLCustomDebug.logDebug(TAG, "isBackgroundRunning: false");
								return false;
							}
						}
					}
				}
			}
		}

		return true;
	}

	private void showToast(String messageToast) {
		// Uses the static instance as context; through LLActivityShowToast it is the same object
		// as this.
		Toast.makeText(LLActivity.selfInstance, messageToast, Toast.LENGTH_SHORT).show();
	}

	/**
	 * buttonTexts is read by index, 0 positive, 1 negative, 2 neutral as in LLButtonOnPopup; null
	 * or empty entries are skipped and indices from 3 up are ignored. All buttons share one
	 * listener that picks the callback by the button pressed.
	 */
	void showPopup(final String title, final String message, boolean isCancelable, String []buttonTexts,
				   ILLLibSetCallback[] ButtonCallbacks, final boolean isBoldAcceptButton) {

		DialogInterface.OnClickListener dialogClickListener = getDialogClickListener(ButtonCallbacks);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(isCancelable);

		if (message != null) {
			builder.setMessage(message);
		}
		if (title != null && !title.isEmpty()) {
			builder.setTitle(title);
		}

		int ButtonsCount = buttonTexts != null ? buttonTexts.length : 0;
		for (int i = 0; i < ButtonsCount; i++) {
			if(buttonTexts[i] == null || buttonTexts[i].isEmpty())
				continue;

			switch (i) {
				case LLButtonOnPopup.Positive:
					builder.setPositiveButton(buttonTexts[i], dialogClickListener);
					break;
				case LLButtonOnPopup.Negative:
					builder.setNegativeButton(buttonTexts[i], dialogClickListener);
					break;
				case LLButtonOnPopup.Neutral:
					builder.setNeutralButton(buttonTexts[i], dialogClickListener);
					break;
				default:
					break;
			}
		}

		final AlertDialog dialog = builder.create();
		// Buttons exist only once the dialog is shown, so the positive button is styled in the
		// show listener; getButton gives null when no positive text was set.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface shownDialog) {
				Button buttonPositive = ((AlertDialog) shownDialog).getButton(AlertDialog.BUTTON_POSITIVE);
				if (null != buttonPositive) {
					int buttonTextStyle = Typeface.NORMAL;
					if (isBoldAcceptButton) {
						buttonTextStyle = Typeface.BOLD;
					}
					buttonPositive.setTransformationMethod(null); // Used to remove ALL CAPS text
					buttonPositive.setTypeface(Typeface.DEFAULT, buttonTextStyle);
				}
			}
		});
		dialog.show();
	}

	/**
	 * Builds one proxy per button kind even when its callback is absent; ButtonCallbacks follows
	 * the same index order as buttonTexts and entries past index 2 are ignored.
	 */
	private DialogInterface.OnClickListener getDialogClickListener(ILLLibSetCallback[] ButtonCallbacks){
		final BeldaVelCallbackProxy positiveCallback = new BeldaVelCallbackProxy();
		final BeldaVelCallbackProxy negativeCallback = new BeldaVelCallbackProxy();
		final BeldaVelCallbackProxy neutralCallback = new BeldaVelCallbackProxy();
		int ButtonsCount = ButtonCallbacks != null ? ButtonCallbacks.length : 0;
		for (int i = 0; i < ButtonsCount; i++) {
			switch (i) {
				case LLButtonOnPopup.Positive:
					positiveCallback.setCallback(ButtonCallbacks[i], BeldaVelCallbackProxy.HandlerMode.SaveThread);
					break;
				case LLButtonOnPopup.Negative:
					negativeCallback.setCallback(ButtonCallbacks[i], BeldaVelCallbackProxy.HandlerMode.SaveThread);
					break;
				case LLButtonOnPopup.Neutral:
					neutralCallback.setCallback(ButtonCallbacks[i], BeldaVelCallbackProxy.HandlerMode.SaveThread);
					break;
				default:
					break;
			}
		}

		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which holds a DialogInterface button constant rather than an array index, so it
				// is mapped back to the matching proxy here.
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						LLCustomDebug.logDebug(TAG, "BUTTON_POSITIVE click");
						positiveCallback.OnCallback();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						LLCustomDebug.logDebug(TAG, "BUTTON_NEGATIVE click");
						negativeCallback.OnCallback();
						break;

					case DialogInterface.BUTTON_NEUTRAL:
						LLCustomDebug.logDebug(TAG, "BUTTON_NEUTRAL click");
						neutralCallback.OnCallback();
						break;
				}
			}
		};
	}

	private boolean isNeedToUpdate() {
		// Versions are compared part by part between the dots; a longer run of digits is the larger
		// number, and a missing part counts as 0. When the online lookup fails, the current version
		// is used instead, so the result is false.
		String[] current = getCurrentAppVersion().split("\\."), online = getOnlineAppVersion().split("\\.");
		for (int i = 0; i < Math.max(current.length, online.length); i++) {
			String c = i < current.length ? current[i] : "0", o = i < online.length ? online[i] : "0";
			int diff = c.length() != o.length() ? c.length() - o.length() : c.compareTo(o);
			if (diff != 0)
				return diff < 0;
		}
		return false;
	}

	/**
	 * Caches the installed versionName; on failure returns 1.0 without caching, so the next call
	 * asks again.
	 */
	private String getCurrentAppVersion() {

		if(currentAppVersion.isEmpty()) {
			try {
				currentAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (Exception e) {
				LLCustomDebug.logDebug(TAG, "Fail to get online current app version: " + e.getMessage());
				return "1.0";
			}
		}
		LLCustomDebug.logDebug(TAG,"Current version: " + currentAppVersion);
		return currentAppVersion;
	}

	private String getOnlineAppVersion() {
		if(onlineAppVersion.isEmpty()) {
			try {
				// Fetches the store page, whose base URL the llactivity.store.url system property
				// can override, with the package name and an English language parameter appended
				// and a 3 second timeout, then takes the own text of the first element matching
				// the selector. No match makes first() null, and the resulting exception falls
				// back to the current version without caching.
				onlineAppVersion = Jsoup.connect(System.getProperty("llactivity.store.url", "https://play.google.com/store/apps/details?id=") + getPackageName() + "&hl=en")
						.timeout(3000)
						.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
						.referrer("http://www.google.com")
						.get()
						.select("div.hAyfc:nth-child(4) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1)")
						.first()
						.ownText();
			} catch (Exception e) {
				LLCustomDebug.logDebug(TAG, "Fail to get online app version: " + e.getMessage());
				return getCurrentAppVersion();
			}
		}

		LLCustomDebug.logDebug(TAG,"Online version: " + onlineAppVersion);
		return onlineAppVersion;
	}

	//------------------------------------------
	// UNITY MESSAGES
	//------------------------------------------

	public static void LLActivitySetDebugEnable(boolean isEnable) {
		LLCustomDebug.setEnable(isEnable);
	}

	/**
	 * Replaces the target of the proxy created in onCreate, so it needs onCreate to have run
	 * first; it uses the same SaveThread mode as the dialog buttons.
	 */
	public static void LLActivitySetCallbackChangeVisibleState(ILLLibSetCallback callback){
		callbackChangeVisibleState.setCallback(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
	}

	public static void LLActivityShowToast(String messageToast) {
		if (getSelfInstance() != null)
			getSelfInstance().showToast(messageToast);
	}

	public static void LLActivityShowPopup(String title, String message, boolean isCancelable, String []buttonTexts,
									ILLLibSetCallback onClickPositive,
									ILLLibSetCallback onClickNegative,
									ILLLibSetCallback onClickNeutral, boolean isBoldAcceptButton) {
		if (getSelfInstance() != null) {
			// Array order must match the LLButtonOnPopup indices used by showPopup.
			ILLLibSetCallback[] ButtonCallbacks = {onClickPositive, onClickNegative, onClickNeutral};
			getSelfInstance().showPopup(title, message, isCancelable, buttonTexts, ButtonCallbacks, isBoldAcceptButton);
		}
	}

	public static boolean LLActivityIsNeedToUpdate() {
		boolean res = false;
		// Without an instance the check is skipped and false means no update.
		if (getSelfInstance() != null)
			res = getSelfInstance().isNeedToUpdate();
		return res;
	}

	public static void LLActivityProcessReferrer(){
		// Needs an existing instance; the getters below return whatever the last ProcessReferrer
		// call stored.
		getSelfInstance().ProcessReferrer();
	}

	public static String LLActivityGetReferrerInfo(){
		return getSelfInstance().referrerInfo;
	}

	public static String LLActivityGetReferrerScheme(){
		return getSelfInstance().referrerScheme;
	}

	public static String LLActivityGetReferrerString(){
		return getSelfInstance().referrerString;
	}

	public static boolean LLActivityGetIsReferrerInfoValid(){
		return getSelfInstance().isReferrerInfoValid;
	}

	/**
	 * Indices into the button text and callback arrays, not the DialogInterface button constants.
	 */
	static class LLButtonOnPopup{
		public static final int Positive = 0;
		public static final int Negative = 1;
		public static final int Neutral = 2;
	}
}
