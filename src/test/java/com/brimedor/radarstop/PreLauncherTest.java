/*
 * Tests PreLauncher's first start: a background storage check copies the bundled data under
 * external storage, then the activity opens Launcher and finishes, or it shows an alert if the
 * check fails. A progress spinner appears only when the check runs past 1.5 s. Each test clears
 * Callback's static activity and captures AsyncTask work in background, so the check runs only
 * when the test calls it, and the main looper then delivers its result.
 */
package com.brimedor.radarstop;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;

import com.brimedor.radarstop.cpp.Callback;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The start and its storage check. */
@RunWith(RobolectricTestRunner.class)
public class PreLauncherTest {
	private final List<Runnable> background = new ArrayList<Runnable>();
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final File root = new File(Environment.getExternalStorageDirectory(), "Android/data/radarstop");

	@Before
	public void firstStartOfTheProcess() throws Exception {
		// Callback keeps its activity in a static field that outlives a single test; setting it to
		// null makes every test look like the first start of the process.
		Field act = Callback.class.getDeclaredField("act");
		act.setAccessible(true);
		act.set(null, null);
		// Queued AsyncTask work lands in background instead of running, so a test decides when the
		// check runs and can look at the state before it ends.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
	}

	private PreLauncher startAndRunCheck() {
		PreLauncher pre = Robolectric.buildActivity(PreLauncher.class).setup().get();
		// Runs the one queued check on the test thread; idling the main looper then delivers its
		// result to the activity.
		background.remove(0).run();
		shadowOf(getMainLooper()).idle();
		return pre;
	}

	private static void assertStartsLauncher(PreLauncher pre) {
		Intent next = shadowOf(pre).getNextStartedActivity();
		assertEquals(Launcher.class.getName(), next.getComponent().getClassName());
		assertTrue(pre.isFinishing());
	}

	private void assertCopied(String asset) throws Exception {
		assertArrayEquals(ctx.getAssets().open(asset).readAllBytes(), Files.readAllBytes(new File(root, asset).toPath()));
	}

	@Test
	public void firstStartCopiesTheBundledDataThenOpensLauncher() throws Exception {
		PreLauncher pre = startAndRunCheck();
		assertStartsLauncher(pre);
		assertEquals(root.getPath(), Callback.GetAppDataPath());
		assertCopied("App/app.inf");
		for (String dir : new String[] {"Maps/komunikaty", "Maps/MapaMapAddins", "LOGS"})
			assertTrue(dir, new File(root, dir).isDirectory());
		// The stored app version is 1 after the first copy; onlyANewerVersionCopiesOverStoredFiles
		// sets it back to 0 to force another copy.
		assertEquals(1, ctx.getSharedPreferences("DataSync", 0).getInt("AppVer", 0));
		assertNull(ShadowDialog.getLatestDialog());

		assertStartsLauncher(Robolectric.buildActivity(PreLauncher.class).setup().get());
		assertTrue("once the callbacks are set, no second check", background.isEmpty());
	}

	@Test
	public void spinnerShowsOnlyWhenTheCheckTakesOverOneAndAHalfSeconds() {
		PreLauncher pre = Robolectric.buildActivity(PreLauncher.class).create().get();
		// At 1499 ms nothing shows yet; one more millisecond reaches the 1.5 s delay.
		ShadowLooper.idleMainLooper(1499, MILLISECONDS);
		assertNull(ShadowDialog.getLatestDialog());
		ShadowLooper.idleMainLooper(1, MILLISECONDS);
		ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		assertEquals(ctx.getString(R.string.app_init_msg), shadowOf(spinner).getMessage());

		background.remove(0).run();
		shadowOf(getMainLooper()).idle();
		assertFalse(spinner.isShowing());
		assertStartsLauncher(pre);
	}

	@Test
	public void failedCheckShowsAnAlertWhoseButtonClosesTheApp() throws Exception {
		root.mkdirs();
		// A plain file named App takes the place of the folder the check needs, so the check
		// fails.
		new File(root, "App").createNewFile();
		PreLauncher pre = startAndRunCheck();
		assertNull(shadowOf(pre).getNextStartedActivity());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ctx.getString(R.string.app_name), shadowOf(alert).getTitle());
		assertEquals(ctx.getString(R.string.app_init_failed_msg), shadowOf(alert).getMessage());
		Button ok = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("OK", ok.getText());
		// Showing the alert does not finish the activity; only the button's click does.
		assertFalse(pre.isFinishing());
		ok.performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(pre.isFinishing());
	}

	@Test
	public void onlyANewerVersionCopiesOverStoredFiles() throws Exception {
		assertTrue(new DataSync(ctx, root.getPath()).StartupCheck());
		File inf = new File(root, "App/app.inf");
		Files.write(inf.toPath(), "edited".getBytes());
		assertTrue(new DataSync(ctx, root.getPath()).StartupCheck());
		assertEquals("edited", new String(Files.readAllBytes(inf.toPath())));

		// Lowering AppVer below the bundled version makes the next check copy App/app.inf again,
		// over the edited file.
		ctx.getSharedPreferences("DataSync", 0).edit().putInt("AppVer", 0).commit();
		assertTrue(new DataSync(ctx, root.getPath()).StartupCheck());
		assertCopied("App/app.inf");
	}
}
