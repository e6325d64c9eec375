// Stand-in for Vitamio's io.vov.vitamio.LibsChecker: there are no native libraries to check
// here (the stand-in MediaPlayer needs none), so the check always passes.
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {

	private LibsChecker() {
	}

	public static boolean checkVitamioLibs(Activity activity) {
		// Vitamio's checker may start its library setup and return false.
		return true;
	}
}
