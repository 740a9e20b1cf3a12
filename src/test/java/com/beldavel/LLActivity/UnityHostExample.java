/*
 * Drives LLActivity as the game would: launch with a referrer, register a visibility callback, go
 * to the background and back, show a toast and a popup, click one button, then read the referrer
 * values and the update check. Each step prints its result. Every input comes from a system
 * property with a default, so a run can be steered from the command line without edits. It reuses
 * LLActivityTest's helpers to fake process importance and drain the main looper.
 */
package com.beldavel.LLActivity;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric plays Android and this class plays the game's scripts.
 * mvn -B test -Dtest=UnityHostExample [-Dreferrer=... -Dtoast=... -Dtitle=... -Dmessage=...
 *     -Dbuttons=Yes,No,Later -Dclick=0|1|2 -Dllactivity.store.url=...]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	static ILLLibSetCallback printing(final String name) {
		return new ILLLibSetCallback() {
			@Override
			public void OnCallback() { System.out.println(name + " callback"); }

			@Override
			public void OnCallback(boolean state) { System.out.println(name + " callback: " + state); }
		};
	}

	@Test
	public void run() {
		Intent launch = new Intent(Intent.ACTION_MAIN)
				.putExtra(Intent.EXTRA_REFERRER, Uri.parse(System.getProperty("referrer", "https://example.com/page")));
		ActivityController<LLActivity> controller = Robolectric.buildActivity(LLActivity.class, launch).setup();

		LLActivity.LLActivitySetDebugEnable(true);
		LLActivity.LLActivitySetCallbackChangeVisibleState(printing("Visibility"));
		// CACHED importance makes the pause and stop count as leaving view; with FOREGROUND
		// nothing would print.
		LLActivityTest.setProcessImportance(controller.get(), ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
		controller.pause().stop();
		// Draining between the halves prints the false callback before the true one.
		LLActivityTest.idle();
		controller.restart().start().resume();
		LLActivityTest.idle();

		LLActivity.LLActivityShowToast(System.getProperty("toast", "Hello from the game"));
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

		// A limit of -1 keeps trailing empty entries, so "Yes,No," yields three texts with an
		// empty third, which hides the neutral button.
		String[] buttons = System.getProperty("buttons", "Yes,No,Later").split(",", -1);
		LLActivity.LLActivityShowPopup(System.getProperty("title", "Update"), System.getProperty("message", "Update now?"),
				true, buttons, printing("Positive"), printing("Negative"), printing("Neutral"), true);
		LLActivityTest.idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
		int[] roles = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
		// The role constants are -1, -2 and -3 for positive, negative and neutral, so buttons
		// print as 1, 2 and 3.
		for (int role : roles)
			System.out.println("Button " + -role + ": " + dialog.getButton(role).getText());
		// The click value indexes roles, so 0 is positive, 1 negative and 2 neutral; anything else
		// throws before any click.
		dialog.getButton(roles[Integer.parseInt(System.getProperty("click", "0"))]).performClick();
		LLActivityTest.idle();

		LLActivity.LLActivityProcessReferrer();
		System.out.println("Referrer: " + LLActivity.LLActivityGetReferrerString() + " info=" + LLActivity.LLActivityGetReferrerInfo()
				+ " scheme=" + LLActivity.LLActivityGetReferrerScheme() + " valid=" + LLActivity.LLActivityGetIsReferrerInfoValid());
		System.out.println("Need to update: " + LLActivity.LLActivityIsNeedToUpdate());
	}
}
