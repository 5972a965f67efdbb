package app.activity;

import androidx.activity.OnBackPressedDispatcher;

import g.o.o_2;

/** Gives access to an OnBackPressedDispatcher. */
public interface BackPressedOwner extends o_2 {

  /** Returns the {@link OnBackPressedDispatcher}. */
  OnBackPressedDispatcher getOnBackPressedDispatcher();
}
