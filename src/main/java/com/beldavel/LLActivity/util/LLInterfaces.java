/*
 * Groups the listener contract LLActivity calls into.
 */
package com.beldavel.LLActivity.util;

import android.content.Intent;

public class LLInterfaces
{
	/**
	 * Lifecycle listener registered with LLActivity.AddHandler.
	 */
	public interface ILLActivityListener
	{
		/**
		 * True consumes the result; the tests expect later listeners to be skipped then, except
		 * for request code 5000.
		 */
		boolean onActivityResult(int requestCode, int resultCode, Intent data);

		void onPause();

		void onResume();

		void onStop();

		void onDestroy();
	}
}
