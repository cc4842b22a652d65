/*
 * The host's part of a start: Robolectric stands in for the device. It launches PreLauncher as the
 * home screen would, lets its storage check finish, follows the intent it starts to Launcher (with
 * the "cmdline" system property as that intent's extra), lets the engine stand-in (stubs/amm) run,
 * then closes the app. It prints where the data was copied and what the engine received.
 * Run by README's start command: mvn test-compile surefire:test@start -Dcmdline="..."
 */
package com.brimedor.radarstop.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brimedor.radarstop.Launcher;
import com.brimedor.radarstop.PreLauncher;
import com.brimedor.radarstop.cpp.Callback;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Path engineLog = Paths.get(System.getenv("AMM_LOG"));
		Files.deleteIfExists(engineLog);

		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		PreLauncher pre = Robolectric.buildActivity(PreLauncher.class, home).setup().get();
		Intent next = null;
		for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(pre).getNextStartedActivity();
		}
		if (next == null)
			throw new AssertionError("PreLauncher started nothing: its storage check failed or did not end");

		String root = Callback.GetAppDataPath();
		System.out.println("Data copied under " + root + ":");
		try (Stream<Path> files = Files.walk(Paths.get(root))) {
			files.sorted().forEach(p -> System.out.println("  " + p + (new File(p.toString()).isDirectory() ? "/" : "")));
		}

		next.putExtra("cmdline", System.getProperty("cmdline", ""));
		System.out.println("PreLauncher started " + next.getComponent().getClassName() + " with cmdline \""
				+ next.getStringExtra("cmdline") + "\"");
		ActivityController<Launcher> launcher = Robolectric.buildActivity(Launcher.class, next).setup();
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(200);
		launcher.pause().stop().destroy();

		System.out.println("The engine stand-in received:");
		for (String line : Files.readAllLines(engineLog))
			System.out.println("  " + line);
	}
}
