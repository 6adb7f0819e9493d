package com.zalrizo.personalmobileradio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;

/**
 * The start (not a test): Robolectric plays the phone. It gives the device an ANDROID_ID and the
 * media framework the app's sounds, launches MainActivity as the launcher does, prints what the
 * LCD shows and saves a screenshot of the main screen to target/main-screen.png.
 * Run with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	/** What a phone has before the app starts: an ANDROID_ID and a media framework that decodes its sounds. */
	public static void preparePhone(String androidId) {
		// Set before any activity starts, because the app's service name begins with this id.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, androidId);
		// Every sound is reported as 200 ms long with no preparation delay, so the app's players
		// can prepare it.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(200, 0));
	}

	public static String lcd(MainActivity activity, int id) {
		// The cast assumes that the id belongs to a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void start() throws Exception {
		preparePhone("pmr-phone-1");
		// setup runs create, start and resume, as the launcher does.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("LCD | " + lcd(activity, R.id.txtV_Inteface));
		System.out.println("LCD | " + lcd(activity, R.id.txtV_NodeName));
		System.out.println("LCD | " + lcd(activity, R.id.txtV_NetworkState));
		System.out.println("LCD | " + lcd(activity, R.id.txtV_RecordingTime));
		System.out.println("LCD | " + lcd(activity, R.id.txtV_NodesNum));
		View screen = activity.getWindow().getDecorView();
		// This uses the window size after setup. A zero width or height would make createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The relative path needs a target directory in the working directory, as a Maven build
		// has.
		try (FileOutputStream png = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("screenshot: target/main-screen.png");
	}
}
