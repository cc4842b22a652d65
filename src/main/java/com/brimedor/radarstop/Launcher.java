/*
 * Hosts the native engine. onCreate sizes MainView from the display and registers this activity,
 * the GPS Pooler and an AVImpl as callback targets. It then loads the native library and runs
 * Call.loop on its own thread. Lifecycle changes, key presses, touches and battery broadcasts are
 * forwarded to the native side through Call, while AVImpl answers the native side's queries for
 * screen size, density, volume and redraws. onDestroy signals exit and waits for that thread to
 * end.
 */
package com.brimedor.radarstop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brimedor.radarstop.cpp.AVCallback;
import com.brimedor.radarstop.cpp.Call;
import com.brimedor.radarstop.cpp.Callback;
import com.brimedor.radarstop.gps.Pooler;

public class Launcher extends Activity {
	private static final String CMDLINE_EXTRA = "cmdline", WAKELOCK_NAME = "rs.wc";
	private Pooler gps;
	private AVImpl av;
	private TouchProcessor touch;
	private WakeLock wakelock;
	private MainView mainview;
	private Thread nativeThread;

	/**
	 * Created while the activity is constructed on the UI thread, so it posts to the main looper;
	 * AVImpl hands it out through GetHandler.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher);	
		mainview = findViewById(R.id.MainView);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mainview.SetScreenRes(dm.widthPixels, dm.heightPixels, dm.densityDpi);

		wakelock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
				WAKELOCK_NAME);

		touch = new TouchProcessor(mainview);
		gps = new Pooler(this);
		av = new AVImpl(this);

		// Targets are registered before nativeStart so they are in place when the loop begins.
		Callback.setCallbackTargets(this, gps);
		AVCallback.setListener(av);
		String cmdline = getIntent().getStringExtra(CMDLINE_EXTRA);
		if (null == cmdline)
			cmdline = "";
		nativeStart(cmdline);
		gps.Start();
	}

	@Override
	protected void onDestroy() {
		nativeStop();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The bright-screen wake lock is held only between onResume and onPause, each acquire
		// matched by a release.
		wakelock.release();
		Call.signalPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		wakelock.acquire();
		Call.signalResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Battery-changed is a sticky broadcast, so the receiver gets the current status as soon
		// as it is registered.
		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(batteryReceiver);
	}

	private void nativeStart(final String cmdline) {
		/* load C++ lib ("lib" prefix and ".so" suffix are added by the loader) */
		System.loadLibrary("amm");
		Call.init();
		nativeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Call.loop(cmdline);
			}
		});
		nativeThread.start();
	}

	private void nativeStop() {
		// Joins on the calling thread, so onDestroy blocks until Call.loop returns; an interrupt
		// of the waiting thread ends the wait early.
		Call.signalExit();
		try {
			if (nativeThread != null) {
				nativeThread.interrupt();
				nativeThread.join();
			}
		} catch (InterruptedException e) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held key is forwarded, and returning true consumes every key,
		// including Back and volume keys, before the system handles it.
		if (event.getRepeatCount() == 0)
			Call.hardwareKeyPress(keyCode);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (event.getRepeatCount() == 0)
			Call.hardwareKeyRelease(keyCode);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return touch.onTouchEvent(event);
	}

	final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Missing extras arrive as -1 (present as false), and present is sent as 1 or 0.
			int rawlevel = intent.getIntExtra("level", -1);
			int scale = intent.getIntExtra("scale", -1);
			boolean present = intent.getBooleanExtra("present", false);
			int plugged = intent.getIntExtra("plugged", -1);
			Call.sendBatteryStatus(rawlevel, scale, present ? 1 : 0, plugged);
		}
	};

	private class AVImpl implements AVCallback.Interface {
		private final DisplayMetrics dm = new DisplayMetrics();
		private final AudioManager am;
		final int maxvol;
		/**
		 * Computed once as 1 or 0, the int form that HasMultitouch returns.
		 */
		final int multitouch;

		public AVImpl(Context ctx) {
			am = (AudioManager) Launcher.this.getSystemService(Context.AUDIO_SERVICE);
			maxvol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			multitouch = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH) ? 1 : 0;
		}

		@Override
		public int GetScreenWidth() {
			return mainview.PixelWidth();
		}

		@Override
		public int GetScreenHeight() {
			return mainview.PixelHeight();
		}

		@Override
		public float GetDpiX() {
			// Metrics are read again on each call into the shared dm, so a changed display is
			// reflected.
			Launcher.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
			return dm.xdpi;
		}

		@Override
		public float GetDpiY() {
			Launcher.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
			return dm.ydpi;
		}

		@Override
		public Object GetHandler() {
			return handler;
		}

		@Override
		public int HasMultitouch() {
			return multitouch;
		}

		@Override
		public int GetVolume() {
			int currvol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Scales to 0–100 with integer division: with maxvol 15 and volume 7, 700/15 gives 46.
			return currvol * 100 / maxvol;
		}

		@Override
		public void SetVolume(int vol, int sysui) {
			if (vol < 0)
				vol = 0;
			else if (vol > 100)
				vol = 100;
			// Clamped to 0–100, then scaled down: 46 with maxvol 15 gives 690/100 = 6, so a level
			// read by GetVolume can map back to a lower step; FLAG_SHOW_UI shows the system volume
			// panel when sysui is nonzero.
			int currvol = maxvol * vol / 100;
			int flag = sysui != 0 ? AudioManager.FLAG_SHOW_UI : 0;
			am.setStreamVolume(AudioManager.STREAM_MUSIC, currvol, flag);
		}

		@Override
		public int Invalidate(int w, int h) {
			return mainview.Invalidate(w, h);
		}

		@Override
		public void ShowAlertAndExit(String title, String message) {
			// Prepares a Looper on the calling thread, which throws if that thread already has
			// one; Looper.loop then blocks that thread, and the OK button ends the process with
			// System.exit.
			Looper.prepare();
			AlertDialog dlg = new AlertDialog.Builder(Launcher.this).create();
			dlg.setTitle(title);
			dlg.setMessage(message);
			dlg.setButton("OK", new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					System.exit(0);
				}
			});
			dlg.setIcon(R.drawable.icon);
			dlg.show();
			Looper.loop();
		}
	}
}
