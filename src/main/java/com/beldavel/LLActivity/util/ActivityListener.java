/*
 * Gives every lifecycle callback an empty default, so a subclass overrides only what it needs;
 * returning false from onActivityResult lets later listeners see the result too.
 */
package com.beldavel.LLActivity.util;

import android.content.Intent;

/**
 * Base for listeners: every callback does nothing and no result is consumed.
 */
public abstract class ActivityListener implements LLInterfaces.ILLActivityListener
{
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) { return false; }

	@Override
	public void onPause() {}

	@Override
	public void onResume() {}

	@Override
	public void onStop() {}

	@Override
	public void onDestroy() {}
}
