package com.brimedor.radarstop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs a Launcher, as the app starts it, around each test; reads what the engine stand-in recorded.
 */
public abstract class EngineHost {
	private static final Path LOG = Paths.get(System.getenv("AMM_LOG"));
	protected ActivityController<Launcher> controller;
	protected Launcher launcher;

	/** Host settings that the Launcher reads while it is created. */
	protected void beforeLaunch() {
	}

	@Before
	public void launch() throws Exception {
		beforeLaunch();
		Files.deleteIfExists(LOG);
		controller = Robolectric.buildActivity(Launcher.class, new Intent().putExtra("cmdline", "-test")).setup();
		launcher = controller.get();
		awaitEngine("loop -test");
	}

	@After
	public void close() {
		if (!launcher.isDestroyed())
			controller.pause().stop().destroy();
	}

	public static List<String> engineLog() throws IOException {
		return Files.exists(LOG) ? Files.readAllLines(LOG) : new ArrayList<String>();
	}

	/** The engine's lines that start with one of prefixes, after the main looper has run what is due. */
	public static List<String> engineLog(String... prefixes) throws IOException {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> lines = new ArrayList<String>();
		for (String line : engineLog())
			for (String prefix : prefixes)
				if (line.startsWith(prefix)) {
					lines.add(line);
					break;
				}
		return lines;
	}

	public static void awaitEngine(String line) throws Exception {
		for (int i = 0; i < 500 && !engineLog().contains(line); ++i)
			Thread.sleep(10);
		if (!engineLog().contains(line))
			throw new AssertionError("the engine never received: " + line);
	}
}
