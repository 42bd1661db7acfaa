/*
 * Runnable that the Audio270645 screen runs when track info cannot be loaded; it holds only the
 * activity.
 */
package com.lanraro.maher;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast that track info was unavailable.
 */
final class Audio270645_InfoFailureRunnable implements Runnable
{
    final Audio270645 outer;

    Audio270645_InfoFailureRunnable(Audio270645 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The activity itself is the toast's Context.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
