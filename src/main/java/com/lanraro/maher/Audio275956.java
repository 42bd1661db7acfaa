/*
 * Activity that keeps the track-info state for dialog 2 and shows it. Loader callbacks write the
 * trackInfo fields and call showDialog(2). Android then calls onCreateDialog once to inflate the
 * view, and onPrepareDialog on every show, which runs updateTrackInfoViews to copy the fields into
 * that view. showingTrackInfo is the shared flag: it is set just before showDialog and cleared by
 * the dialog's OK button or by cancel.
 */
package com.lanraro.maher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Holds only what its nested listeners and runnables call: the trackInfo* fields and the info
 * dialog (dialog 2) that showTrackInfo shows, each as in Audio270646. It has no screen, playlist or
 * manifest entry of its own.
 */
public class Audio275956 extends Activity {
	/**
	 * Set when onCreateDialog inflates dialog 2; while it is null, updateTrackInfoViews does
	 * nothing.
	 */
	private View trackInfoView;
	/**
	 * Gates updateTrackInfoViews: the views are only filled while this is true.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset the info dialog is moved to; this class only ever resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * The live stream uri whose statistics page failed with -1 or -3 (StreamInfoListener sets it).
	 */
	volatile String lastBadHtml;

	/**
	 * Created when the activity is constructed, so it posts to that thread's looper, which is the
	 * main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Called with a loader's result. The dialog swap is posted, so it runs on the main thread
	 * whichever thread delivered the result. A stream title goes below the item title after a
	 * blank line; artist, album and year are cleared.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
		handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(3);

				trackInfoTitle = audioItem.title;
				trackInfoShoutcast = "";
				// TrackInfo.empty() is compared by reference, so only that exact object counts as
				// no info.
				if (trackInfo != null && trackInfo != TrackInfo.empty()) {
					String separator = System.getProperty("line.separator");
					if (trackInfo.getStreamTitle().length() > 0) {
						// With a newline separator, item title Radio and stream title Song give
						// Radio, a blank line, then Song.
						trackInfoTitle = audioItem.title + separator + separator + trackInfo.getStreamTitle();
					}
					// Five lines: online or offline as online is nonzero or zero, then current and
					// unique listeners, peak, maximum, and bitrate.
					trackInfoShoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
							getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator +
							getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator +
							getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator +
							getString(R.string.metadata_bitrate, trackInfo.bitrate);
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = audioItem.description;

				// The views are not filled here; showDialog(2) calls onPrepareDialog, which fills
				// them.
				refreshTrackInfo();
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}

	/**
	 * Audio270646 stops its refresh item's spinner here. This activity has no options menu, so
	 * there is no refresh action to hide.
	 */
	void hideRefreshAction() {
	}

	/**
	 * New text starts at the top of the info dialog.
	 */
	void refreshTrackInfo() {
		// The scroll posted by updateTrackInfoViews reads this field when it runs, so a reset made
		// just after that call still applies.
		trackInfoScrollY = 0;
	}

	/**
	 * Fills the info dialog's views from the trackInfo* fields and hides every section whose text
	 * is empty.
	 */
	void updateTrackInfoViews() {
		// Does nothing before dialog 2 has been created or while showingTrackInfo is false. A null
		// or empty title is replaced by the track_has_no_title string, while the other sections
		// are hidden instead.
		if (showingTrackInfo && trackInfoView != null) {
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
					trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

			// Index i of texts goes with row i of sections, whose third id is the TextView; both
			// arrays must keep the same order.
			String[] texts = { trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription };
			int[][] sections = {
					{ R.id.artist_heading, R.id.artist_line, R.id.artist_text },
					{ R.id.album_heading, R.id.album_line, R.id.album_text },
					{ R.id.year_heading, R.id.year_line, R.id.year_text },
					{ R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text },
					{ R.id.description_heading, R.id.description_line, R.id.description_text } };
			for (int i = 0; i < texts.length; i++) {
				// Example: an empty artist sets artist_heading, artist_line and artist_text all to
				// GONE; null counts as empty.
				int visibility = texts[i] != null && texts[i].length() > 0 ? View.VISIBLE : View.GONE;
				for (int id : sections[i]) {
					trackInfoView.findViewById(id).setVisibility(visibility);
				}
				((TextView) trackInfoView.findViewById(sections[i][2])).setText(texts[i]);
			}

			// Posted because the view has no laid-out height yet.
			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			scrollView.post(new Runnable() {
				@Override
				public final void run() {
					scrollView.scrollTo(0, trackInfoScrollY);
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 2 is built here; other ids go to Activity's default.
		if (id != 2) {
			return super.onCreateDialog(id);
		}

		// Android keeps the dialog built here until removeDialog(2), so this inflation runs once
		// and later shows reuse the same view, which the field keeps for updateTrackInfoViews.
		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		// Both closing paths clear showingTrackInfo.
		return new AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// This runs on every showDialog(2), after the callers have set showingTrackInfo, so
			// the fields reach the views.
			updateTrackInfoViews();
		}
	}

	/**
	 * Bound to one item, so the track info goes to showTrackInfo together with that item.
	 */
	static final class StreamInfoListener implements RemoteTrackInfoLoader.Listener {
		final Audio275956 audio;
		final AudioItem item;

		StreamInfoListener(Audio275956 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfoLoaded(TrackInfo trackInfo) {
			// Forwards from whatever thread the loader calls back on; showTrackInfo posts to the
			// main thread.
			audio.showTrackInfo(item, trackInfo);
		}

		@Override
		public final void onError(String uri, int error) {
			// Only error codes -3 and -1 store the stream uri in lastBadHtml. All other codes
			// are ignored.
			switch (error) {
				case -3:
				case -1:
					audio.lastBadHtml = uri;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Fills the trackInfo fields from a finished tag load for one item, then shows dialog 2.
	 */
	static final class MetadataListener implements TrackMetadataListener {
		final Audio275956 audio;
		final AudioItem item;

		MetadataListener(Audio275956 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onMetadataLoaded(TrackMetadata metadata) {
			audio.removeDialog(3);
			audio.hideRefreshAction();

			audio.trackInfoTitle = item.title;
			// Null tags blank artist, album and year so that values from a previously shown track do
			// not remain.
			if (metadata != null) {
				// Tag values are copied as they stand; a null artist stays null and its section is
				// then hidden.
				audio.trackInfoArtist = metadata.artist;
				audio.trackInfoAlbum = metadata.album;
				audio.trackInfoYear = metadata.year;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			// While showingTrackInfo is still false this call does nothing; the views are filled
			// when showDialog(2) triggers onPrepareDialog.
			audio.updateTrackInfoViews();
			audio.showingTrackInfo = true;
			audio.refreshTrackInfo();
			// Fields are filled and views updated before dialog 2 is shown.
			audio.showDialog(2);
		}
	}

	/**
	 * Shows dialog 2 with only the item's title and description, with all tag fields blanked.
	 */
	static final class ItemInfoRunnable implements Runnable {
		final Audio275956 audio;
		final AudioItem item;

		ItemInfoRunnable(Audio275956 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			audio.hideRefreshAction();
			audio.refreshTrackInfo();

			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.updateTrackInfoViews();
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}

	/**
	 * Run when no track info could be loaded. Only dialog 3 and a toast are touched; the trackInfo
	 * fields stay as they were.
	 */
	static final class InfoFailureRunnable implements Runnable {
		final Audio275956 audio;

		InfoFailureRunnable(Audio275956 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			// Dismisses dialog 3 before showing the long failure toast.
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
