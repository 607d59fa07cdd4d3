/*
 * Launches the start screens with Robolectric one after another, each built from the intent the
 * one before it started, so the test follows the same hand-offs a user would. The shared helpers
 * split the work: shot settles the main looper and then renders the window, and next takes the
 * started intent off the shadow's queue and checks its target class. The first test depends on
 * state kept across activities within one test, because the later splash is expected to skip the
 * terms.
 */
package com.torlenex.android.landcalculator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start as a user makes it: the launcher SplashScreenII, the terms on the first start, the main map
 * once they are accepted and straight away on later starts. Writes a PNG of each screen it opens to
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	/**
	 * Pending main-looper work runs before drawing so the view has been laid out, since a width or
	 * height of 0 would make createBitmap throw. Files are named by the activity's simple class
	 * name, so a second shot of the same class overwrites the first.
	 */
	static void shot(Activity activity) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View v = activity.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File dir = new File(System.getProperty("user.dir"), "target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, activity.getClass().getSimpleName() + ".png"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * getNextStartedActivity removes the intent from the shadow's queue, so each started activity
	 * can be taken only once. With none started it returns null, and getComponent then throws.
	 */
	static Intent next(Activity activity, Class<?> expected) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void firstStartGoesThroughTheTermsLaterStartsStraightToTheMap() throws Exception {
		SplashScreenII splash = Robolectric.buildActivity(SplashScreenII.class).setup().get();
		shot(splash);
		assertTrue(splash.isFinishing());
		TOSAgreement terms = Robolectric.buildActivity(TOSAgreement.class, next(splash, TOSAgreement.class)).setup().get();
		shot(terms);

		terms.findViewById(R.id.btn_view_terms).performClick();
		TermsOfService tos = Robolectric.buildActivity(TermsOfService.class, next(terms, TermsOfService.class)).setup().get();
		assertEquals("file:///android_asset/tos/tos.html", shadowOf((WebView) tos.findViewById(R.id.webview)).getLastLoadedUrl());
		assertTrue(new String(tos.getAssets().open("tos/tos.html").readAllBytes(), "UTF-8").contains("Terms of Service"));

		terms.findViewById(R.id.btn_accept).performClick();
		assertTrue(terms.isFinishing());
		MainMapActivity map = Robolectric.buildActivity(MainMapActivity.class, next(terms, MainMapActivity.class)).setup().get();
		shot(map);

		// This splash is built after the accept tap in the same test, and it must go straight to
		// the map.
		SplashScreenII later = Robolectric.buildActivity(SplashScreenII.class).setup().get();
		next(later, MainMapActivity.class);
		assertTrue(later.isFinishing());
	}

	@Test
	public void olderSplashOpensTheMainMapAfterItsPause() {
		SplashScreen old = Robolectric.buildActivity(SplashScreen.class).setup().get();
		assertNull(shadowOf(old).getNextStartedActivity());
		// Nothing starts before the clock moves, so 1300 ms must cover the splash's pause.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		next(old, MainMapActivity.class);
		assertTrue(old.isFinishing());
	}
}
