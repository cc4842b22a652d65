/*
 * Entry activity that prepares storage before the main screen. On first start it runs
 * DataSync.StartupCheck on a background thread, showing a spinner only if the check takes longer
 * than 1.5 seconds, then starts Launcher or shows a failure alert. When Callback already reports
 * initialized, it starts Launcher at once and finishes.
 */
package com.brimedor.radarstop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.brimedor.radarstop.cpp.Callback;

public class PreLauncher extends Activity {
	private static final int EXIT_MSG = 1;
	/**
	 * Static so the exit message can carry the activity in msg.obj; EXIT_MSG finishes that
	 * activity.
	 */
	private static Handler h = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == EXIT_MSG) {
				PreLauncher activity = (PreLauncher) msg.obj;
				activity.finish();
			} else {
				super.handleMessage(msg);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!Callback.initialized()) {
			// Targets are set before the task, which then reads the data path through
			// Callback.GetAppDataPath.
			Callback.setCallbackTargets(this, null);
			(new AsyncStartupCheck()).execute((Void) null);
		} else {
			Intent i = new Intent(this, Launcher.class);
			startActivity(i);
			finish();
		}
	}

	private class AsyncStartupCheck extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog dlg;
		Runnable delayed_show;

		@Override
		protected void onPostExecute(Boolean result) {
			if (dlg.isShowing())
				dlg.dismiss();

			if (result) {
				Intent i = new Intent(PreLauncher.this, Launcher.class);
				startActivity(i);
				finish();
			} else {
				AlertDialog dlg = (new AlertDialog.Builder(PreLauncher.this)).create();
				dlg.setTitle(R.string.app_name);
				dlg.setMessage(getString(R.string.app_init_failed_msg));
				dlg.setCancelable(false);
				// The same message serves cancel and the OK button, so either path finishes the
				// activity without starting Launcher.
				Message msg = h.obtainMessage(EXIT_MSG, PreLauncher.this);
				dlg.setCancelMessage(msg);
				dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.app_ok), msg);
				dlg.show();
			}
		}

		@Override
		protected void onPreExecute() {
			dlg = new ProgressDialog(PreLauncher.this);
			dlg.setTitle(R.string.app_name);
			dlg.setMessage(getString(R.string.app_init_msg));
			dlg.setIndeterminate(true);
			dlg.setCancelable(false);
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			delayed_show = new Runnable() {
				@Override
				public void run() {
					dlg.show();
				}
			};
			// The delayed show is removed in doInBackground, so a quick check never shows the
			// dialog; onPostExecute dismisses it if it did appear.
			h.postDelayed(delayed_show, 1500);
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			DataSync ds = new DataSync(PreLauncher.this, Callback.GetAppDataPath());
			boolean ok = ds.StartupCheck();
			h.removeCallbacks(delayed_show);
			return ok;
		}
	}
}
