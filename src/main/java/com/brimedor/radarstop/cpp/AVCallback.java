package com.brimedor.radarstop.cpp;

/**
 * audio+video callback ifc.
 **/
public class AVCallback {
  /* implementations interface declaration */
  public interface Interface {
    int GetScreenWidth();
    int GetScreenHeight();
    float GetDpiX();
    float GetDpiY();
    int Invalidate(int to_x, int to_y);
    Object GetHandler();
    int HasMultitouch();
    int GetVolume();
    void SetVolume(int volume, int show);
    void ShowAlertAndExit(String title, String text);
  }

  /**
   * Single static target; while it is null, every method below returns 0, 0.0f or null, or does
   * nothing.
   */
  private static Interface impl;

  /* set audio+video implementation instance */
  public static void setListener(Interface iface) {
    // Replaces any earlier implementation; passing null brings back the defaults.
    impl = iface;
  }

  /* return the width of the screen */
  public static int GetScreenWidth() {
    if (impl != null)
      return impl.GetScreenWidth();
    return 0;
  }

  /* return the height of the screen */
  public static int GetScreenHeight() {
    if (impl != null)
      return impl.GetScreenHeight();
    return 0;
  }

  /* return the horizontal resolution */
  public static float GetDpiX() {
    if (impl != null)
      return impl.GetDpiX();
    return 0.0f;
  }

  /* return the vertical resolution */
  public static float GetDpiY() {
    if (impl != null)
      return impl.GetDpiY();
    return 0.0f;
  }

  /* initiate a screen refresh */
  public static int Invalidate(int to_x, int to_y) {
    // A 0 result can mean no implementation is set, or the implementation's own 0.
    if (impl != null)
      return impl.Invalidate(to_x, to_y);
    return 0;
  }

  /* retrieve the Handler for posting (asynchronous) messages */
  public static Object GetHandler() {
    if (impl != null)
      return impl.GetHandler();
    // Typed as Object, so callers must cast the result themselves.
    return null;
  }

  /* return whether or not the device has multitouch support */
  public static int HasMultitouch() {
    if (impl != null)
      return impl.HasMultitouch();
    return 0;
  }

  /* return the current audio stream's volume level */
  public static int GetVolume() {
    if (impl != null)
      return impl.GetVolume();
    return 0;
  }

  /* set the current audio stream's volume level */
  public static void SetVolume(int volume, int show) {
    if (impl != null)
      impl.SetVolume(volume, show);
  }

  /* show an alert dialog before exiting */
  public static void ShowAlertAndExit(String title, String text) {
    if (impl != null)
      impl.ShowAlertAndExit(title, text);
  }
}
