/*
 * Decides whether an editor action counts as an enter press.
 */
package com.Allabex.Utilities;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

/**
 * Utilities for UI Events
 */
public class EventUtils
{
  private EventUtils()
  {
  }

  /**
   * True for Done or Go, or for an unspecified action on key-down.
   */
  public static boolean enterWasPressed(int actionId, KeyEvent event)
  {
    return (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN)
           || actionId == EditorInfo.IME_ACTION_DONE
           || actionId == EditorInfo.IME_ACTION_GO;
  }
}
