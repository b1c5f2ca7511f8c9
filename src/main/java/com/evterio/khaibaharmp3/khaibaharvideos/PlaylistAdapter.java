/*
 * Fills list rows from a Playlist. Each row shows a title, a duration and description line, a
 * marker for the player's current track, a date, and a cache status taken from the optional
 * PlaylistListener. Rows are recycled through a ViewHolder kept in each view's tag, so subviews
 * are looked up only when a row is first inflated. Replacing the playlist or the state store
 * notifies observers so the attached list redraws. A null playlist shows as an empty list.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.Context;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

/**
 * Links a playlist to an adapter view such as a ListView.
 */
public final class PlaylistAdapter extends BaseAdapter {
	/** Context to load item layout. */
	private LayoutInflater inflater;

	/** List entries. */
	private Playlist playlist;

	/** Tells how to store playlist states. */
	private PlaylistListener stateStore;

	/** Tells whether HTML is enabled for converting descriptions. */
	private boolean htmlEnabled;

	/** Layout for the specific item view type. */
	private final int itemLayoutId;

	/** PlaylistAdapter may be given an optional PlaylistListener. */
	public PlaylistAdapter(
		final Context context,
		final Playlist playlist,
		final PlaylistListener stateStore,
		final int itemLayoutId
	) {
		inflater = LayoutInflater.from(context);

		this.playlist = playlist;
		this.stateStore = stateStore;

		this.itemLayoutId = itemLayoutId;
	}

	/** Replaces the shown playlist. */
	public final void setPlaylist(final Playlist newList) {
		playlist = newList;
		// Observers are notified so the list redraws against the new data.
		notifyDataSetChanged();
	}

	public final void setStateStore(final PlaylistListener newStore) {
		stateStore = newStore;
		notifyDataSetChanged();
	}

	@Override
	public final int getCount() {
		if (playlist == null) return 0;
		return playlist.size();
	}

	@Override
	public final Object getItem(final int position) {
		if (playlist == null) return null;
		return playlist.getItem(position);
	}

	@Override
	public final long getItemId(final int position) {
		// Ids are the row positions, so the id of an entry changes when the playlist reorders.
		return (long) position;
	}

	@Override
	public final int getItemViewType(final int position) {
		return 0;
	}

	@Override
	public final View getView(final int position, final View view,
	final ViewGroup parent) {
		View v = view;
		ViewHolder holder = null;

		// Retrieve or initialize the list item holder.
		if (v == null) {
			// The parent supplies layout parameters, and false keeps the row detached so the list
			// view can add it itself.
			v = inflater.inflate(itemLayoutId, parent, false);

			if (v != null) {
				holder = new ViewHolder();
				holder.titleView = (TextView) v.findViewById(R.id.title);
				holder.descriptionView =
					(TextView) v.findViewById(R.id.description);
				holder.playMarkerView =
					(ImageView) v.findViewById(R.id.play_marker);
				holder.statusView = (TextView) v.findViewById(R.id.status);
				holder.dateView = (TextView) v.findViewById(R.id.date);

				// Storing the holder in the tag lets recycled rows skip findViewById on later
				// calls.
				v.setTag(holder);
			}

		} else {
			holder = (ViewHolder) v.getTag();
		}

		// Check for display values.
		if (playlist != null && holder != null) {
			final AudioItem item = playlist.getItem(position);

			if (item != null) {
				// Update list text content.
				if (holder.titleView != null) {
					holder.titleView.setText(item.getTitle());
				}

				if (holder.descriptionView != null) {
					String descDuration = "";
					String description = "";

					if (item.getDuration() > 0) {
						descDuration = TimeFormatter.formatDuration(item.getDuration());
					}

					if (item.getDescription() != null) {
						if (htmlEnabled) {
							description = Html.fromHtml(
								item.getDescription()).toString();
						} else {
							description = item.getDescription();
						}
					}

					// The capacity leaves three extra characters for the separator. For example, a
					// duration of 3:05 and a description of Intro give "3:05 - Intro". A
					// description alone is shown without the separator.
					final StringBuilder buf = new StringBuilder(
						descDuration.length() + description.length() + 3);
					buf.append(descDuration);

					if (description.length() > 0) {
						if (descDuration.length() > 0) {
							buf.append(" - ");
						}
						buf.append(description);
					}

					holder.descriptionView.setText(buf);
				}

				// Show the playlist service state.
				if (holder.playMarkerView != null) {
					// Only the playlist's current index gets a marker, chosen from the player
					// state: current-track when stopped, paused when paused, playing otherwise.
					if (playlist.isCurrentIndex(position)) {
						if (playlist.getPlayerState() == PlayerState.Stopped) {
							holder.playMarkerView.setImageResource(
								R.drawable.indicator_current_track);
						} else if (playlist.getPlayerState() == PlayerState.Paused) {
							holder.playMarkerView.setImageResource(
								R.drawable.indicator_paused);
						} else {
							holder.playMarkerView.setImageResource(
								R.drawable.indicator_playing);
						}

						holder.playMarkerView.setVisibility(View.VISIBLE);
					} else {
						holder.playMarkerView.setVisibility(View.INVISIBLE);
					}
				}

				// Display the published date.
				if (holder.dateView != null) {
					// The raw date text is set first, so a null or empty date still clears any
					// recycled text.
					holder.dateView.setText(item.getDate());
				}
				if (holder.dateView != null && item.getDate() != null && item.getDate().length() > 0) {
					final Date date = DateParser.parse(item.getDate());
					final Date now = new Date();

					// Dates that DateParser can read become relative spans such as "5 min. ago" at
					// minute resolution; unreadable dates stay as raw text.
					if (date != null) {
						holder.dateView.setText(
							DateUtils.getRelativeTimeSpanString(
								date.getTime(),
								now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE).toString());
					} else {
						holder.dateView.setText(item.getDate());
					}
				}

				// Show the cache item state and progress.
				if (holder.statusView != null && stateStore != null) {
					final CacheStatus status =
						stateStore.getStatus(item.getUri());

					// For PAUSED, a positive offset shows the paused time, plus a percent when the
					// duration is known; a zero offset shows the status label.
					if (status == CacheStatus.PAUSED) {
						final Context context = holder.statusView.getContext();
						final int offsetTime = stateStore.getProgress(item.getUri());

						if (offsetTime > 0) {
							final int duration = item.getDuration();
							if (duration > 0) {
								// The offset is divided by 1000 before it is passed with the
								// duration, so an offset of 90000 passes 90.
								holder.statusView.setText(
									context.getString(
									R.string.paused_at_x_with_percent,
									TimeFormatter.formatTime(offsetTime),
									TimeFormatter.formatPercent(offsetTime / 1000, duration)
									));
							} else {
								holder.statusView.setText(
									context.getString(
									R.string.paused_at_x,
									TimeFormatter.formatTime(offsetTime)
									));
							}
						} else {
							holder.statusView.setText(status.getLabel(
								context));
						}

					} else if (status == CacheStatus.STOPPED) {
						final Context context = holder.statusView.getContext();
						final int offsetTime = stateStore.getProgress(item.getUri());

						if (offsetTime > 0) {
							final int duration = item.getDuration();
							if (duration > 0) {
								holder.statusView.setText(
									context.getString(
									R.string.paused_at_x_with_percent,
									TimeFormatter.formatTime(offsetTime),
									TimeFormatter.formatPercent(offsetTime / 1000, duration)
									));
							} else {
								holder.statusView.setText(
									context.getString(
									R.string.paused_at_x,
									TimeFormatter.formatTime(offsetTime)
									));
							}
						} else {
							holder.statusView.setText("");
						}

					} else if (status == CacheStatus.READY ||
					status == CacheStatus.ERROR ||
					status == CacheStatus.CANCELLED) {
						holder.statusView.setText("");
					} else {
						holder.statusView.setText(
							status.getLabel(
							holder.statusView.getContext()));
					}

				} else if (holder.statusView != null) {
					holder.statusView.setText("");
				}

			} else {
				// A null item gets an error title naming its position, and its description is
				// cleared.
				if (holder.titleView != null) {
					holder.titleView.setText("Error: item " + position +
						" is null");
				}

				if (holder.descriptionView != null) {
					holder.descriptionView.setText("");
				}
			}
		}

		return v;
	}

	@Override
	public final int getViewTypeCount() {
		// A single row layout, matching getItemViewType, which always returns 0.
		return 1;
	}

	@Override
	public final boolean hasStableIds() {
		return true;
	}
}
