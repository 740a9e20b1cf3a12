// Stand-in for outside save-restoring code that is not served: a plain hook that does nothing.
package com.savegame;

import android.app.Activity;

public class SavesRestoringPortable
{
	public static void DoSmth(Activity activity) {
	}
}
