package com.lanraro.maher;

import android.widget.Toast;

final class Audio275956$19 implements Runnable {
    final Audio275956 audio;

    Audio275956$19(Audio275956 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 before showing the long failure toast.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
