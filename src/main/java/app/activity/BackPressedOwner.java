package app.activity;

import androidx.activity.OnBackPressedDispatcher;

import androidx.lifecycle.LifecycleOwner;

/** Gives access to an OnBackPressedDispatcher. */
public interface BackPressedOwner extends LifecycleOwner {

  /** Returns the {@link OnBackPressedDispatcher}. */
  OnBackPressedDispatcher getOnBackPressedDispatcher();
}
