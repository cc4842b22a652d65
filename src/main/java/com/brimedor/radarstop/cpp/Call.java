package com.brimedor.radarstop.cpp;

/**
 * direct native call interface.
 **/
public class Call {
  /* initialize the native side */
  public static native int init();

  /* returns whether or not init has been successfully called */
  public static native int initialized();

  /* signal backgrounding state to the loop */
  public static native void signalPause();

  /* signal foregrounding state to the loop */
  public static native void signalResume();

  /* set the dimensions of the rendering area of the screen */
  public static native void setViewSize(int to_x, int to_y);

  /**
   * Passes a minimum width size to the native side. Like every method here, it throws
   * UnsatisfiedLinkError if called before the native library is loaded.
   */
  public static native void pris(int min_width_size);

  /**
   * The array is built in native code and a native method may return null, so check it before
   * indexing.
   */
  public static native int[] getViewBits();

  /* signal a software keyboard/trackball event to the loop */
  public static native int keyPress(int key_code, int ctrl_state, int scan_code);

  /* signal a software keyboard/trackball event to the loop */
  public static native int keyRelease(int key_code, int ctrl_state, int scan_code);

  /* signal a dedicated hardware key press to the loop */
  public static native int hardwareKeyPress(int if_key);

  /* signal a dedicated hardware key release to the loop */
  public static native int hardwareKeyRelease(int if_key);

  /* send a motion event to the loop */
  public static native int motionEvent(int event_type, int buffer_index, int touch_position);

  /* send location information to the loop */
  public static native int sendLocationEvent(int event_type, String loc);

  /* send battery status information to the loop */
  public static native int sendBatteryStatus(int level, int health, int plugged, int status);

  /* send a signal to begin exit procedures */
  public static native int signalExit();

  /* run the main loop given a filesystem path to the data directory */
  public static native int loop(String data_path);
}
