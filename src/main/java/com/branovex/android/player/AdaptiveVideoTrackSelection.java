package com.branovex.android.player;

import android.os.SystemClock;
import android.util.Log;

import com.branovex.android.SdkUtils;
import com.branovex.util.FormatUtils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.util.Util;

import java.util.concurrent.TimeUnit;

/**
 * Video track selection that picks a format through a bandwidth based,
 * flipping or iterating selection algorithm.
 **/
class AdaptiveVideoTrackSelection extends com.google.android.exoplayer2.trackselection.BaseTrackSelection {

	private final SelectionAlgorithm algorithm;
	private final SelectionContext selectionContext;
	private int selectedIndex;
	private int selectionReason;
	private String selectionMessage = "";

	private AdaptiveVideoTrackSelection(TrackGroup group, int[] tracks, SelectionContext selectionContext) {
		super(group, tracks);
		this.selectionContext = selectionContext;

		PlaybackConfig config = selectionContext.getSettings();

		this.selectedIndex = -1;
		this.selectionReason = C.SELECTION_REASON_ADAPTIVE;
		this.selectionMessage = "ABR";

		// config.retryCount selects the algorithm: 3 flips, 2 iterates, and any other value uses
		// the bandwidth algorithm.
		switch (config.retryCount) {
			case 3:
				this.algorithm = new FlipAlgorithm();
				break;
			case 2:
				this.algorithm = new IteratingAlgorithm();
				break;
			default:
				this.algorithm = new BandwidthAlgorithm();
				break;
		}

		// A manual format fixes the selection with reason 2 even when no format matches. In that
		// case the algorithm below still picks the index, but updateSelectedTrack will never change it.
		if (config.streamParams != null) {
			selectedIndex = findManualIndex(config);
			selectionReason = C.SELECTION_REASON_MANUAL;
		}

		if (selectedIndex < 0) {
			// Update the index for the first time through the algorithm
			selectedIndex = algorithm.selectIndex(0, Long.MIN_VALUE, this);
		}

		// Reason 2 pins the initial choice for the rest of playback, because updateSelectedTrack returns early.
		if (config.preferredTrackFlag) {
			selectionReason = C.SELECTION_REASON_MANUAL;
			selectionMessage = "Keep-Initial";
		}
	}

	@Override
	public int getSelectedIndex() {
		return selectedIndex;
	}

	@Override
	public int getSelectionReason() {
		return selectionReason;
	}

	@Override
	public Object getSelectionData() {
		return null;
	}

	/**
	 * totalBandwidthEstimateUs is compared against the buffer thresholds config.maxBufferUs and
	 * bufferForPlaybackUs, and is logged as a duration.
	 */
	@Override
	public void updateSelectedTrack(long playbackPositionUs, long totalBandwidthEstimateUs, long rebufferedUs,
			java.util.List<? extends com.google.android.exoplayer2.source.chunk.MediaChunk> queue,
			com.google.android.exoplayer2.source.chunk.MediaChunkIterator[] mediaChunkIterators) {
		if (selectionReason == C.SELECTION_REASON_MANUAL) {
			// No changes for a fixed selection (this can happen when the track has been manually selected)
			logSelection(totalBandwidthEstimateUs);
			return;
		}

		PlaybackConfig config = selectionContext.getSettings();
		long nowMs = SystemClock.elapsedRealtime();

		int lastSelectedIndex = selectedIndex;
		// The algorithm's message and reason are kept even when a buffer rule below reverts the
		// index; only the message is replaced.
		selectedIndex = algorithm.selectIndex(totalBandwidthEstimateUs, nowMs, this);
		selectionMessage = algorithm.getReasonMessage();
		selectionReason = algorithm.getReasonCode();

		if (selectedIndex == lastSelectedIndex) {
			logSelection(totalBandwidthEstimateUs);
			return;
		}

		Format currentFormat = getFormat(lastSelectedIndex);
		Format selectedFormat = getFormat(selectedIndex);
		// Upswitches need the value to reach maxBufferUs. Downswitches are blocked once it reaches
		// bufferForPlaybackUs. For example, with maxBufferUs at 10 s, an upswitch proposed at 8 s
		// is reverted.
		if (selectedFormat.bitrate > currentFormat.bitrate
				&& totalBandwidthEstimateUs < config.maxBufferUs) {
			selectionMessage = "Unchanged because Buffer < Min-Duration-For-Quality-Increase";
			selectedIndex = lastSelectedIndex;
		} else if (selectedFormat.bitrate < currentFormat.bitrate
				&& totalBandwidthEstimateUs >= config.bufferForPlaybackUs) {
			selectionMessage = "Unchanged because Buffer >= Max-Duration-For-Quality-Decrease";
			selectedIndex = lastSelectedIndex;
		}

		logSelection(totalBandwidthEstimateUs);
	}

	/**
	 * Returns true only for a fixed selection (reason 2). Even then it is false when
	 * outputFormatIndex is 2 and Util.areEqual(format, getSelectedFormat()) holds. It is always false for any other reason.
	 */
	boolean canReuseFormat(Format format, int outputFormatIndex) {
		if (getSelectionReason() == 2) {
			if (format != null && outputFormatIndex == 2) {
				return !Util.areEqual(format, getSelectedFormat());
			}
			return true;
		}

		return false;
	}

	/**
	 * After BaseTrackSelection finds the selections equal (same group and tracks), this selection
	 * decides instead: the result is the negation of canReuseFormat for the other selection's
	 * selected format and reason. TrackSelectorResult.isEquivalent compares selections this way.
	 */
	@Override
	public boolean equals(Object other) {
		boolean result = super.equals(other);
		if (result && other instanceof ExoTrackSelection) {
			ExoTrackSelection otherSelection = (ExoTrackSelection) other;
			result = !canReuseFormat(otherSelection.getSelectedFormat(), otherSelection.getSelectionReason());
		}
		return result;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * Returns the first format matching the manual parameters, or -1 with a warning when none
	 * matches.
	 */
	private int findManualIndex(PlaybackConfig config) {
		if (config.streamParams == null) return -1;


		for (int i = 0; i < length; i++) {
			Format format = getFormat(i);
			if (isSameFormat(config.streamParams, format)) {
				return i;
			}
		}

		Log.w("VideoTrackSelection", "No format matches manual format selection: " + describeFormat(config.streamParams));
		return -1;
	}

	private void logSelection(long totalBandwidthEstimateMs) {
		PlaybackConfig config = selectionContext.getSettings();
		BufferLoadControl bufferLoadControl = selectionContext.getLoadControl();
		BandwidthMeter bandwidthMeter = selectionContext.getBandwidthMeter();

		// SB prints maxBufferUs and then bufferForPlaybackUs, the thresholds that updateSelectedTrack uses to
		// block switches.
		Log.i(
				"VideoTrackSelection",
				String.format(
						"Track selection [T: %s (%s)] [BT: %s] [BM: %s] [BE: %s] [SB: %s/%s] [I: %d/%d] [F: %s]",
						SdkUtils.describeSwitchReason(selectionReason),
						selectionMessage,
						describeBandwidth(totalBandwidthEstimateMs, bufferLoadControl),
						describeBuffer(bufferLoadControl),
						describeBufferLevel(bandwidthMeter, config),
						FormatUtils.formatDuration(config.maxBufferUs, TimeUnit.MICROSECONDS),
						FormatUtils.formatDuration(config.bufferForPlaybackUs, TimeUnit.MICROSECONDS),
						selectedIndex,
						tracks.length,
						describeFormat(getSelectedFormat())));
	}

	/**
	 * All five fields must match. frameRate is compared with ==, so frame rates must match exactly.
	 */
	static boolean isSameFormat(Format format, Format otherFormat) {
		return format.width == otherFormat.width
				&& format.height == otherFormat.height
				&& format.bitrate == otherFormat.bitrate
				&& Util.areEqual(format.codecs, otherFormat.codecs)
				&& format.frameRate == otherFormat.frameRate;
	}

	private static String describeBandwidth(long totalBandwidthEstimateMs, BufferLoadControl bufferLoadControl) {
		if (bufferLoadControl != null) {
			return String.format("C:%s|Min:%s|Max:%s",
					FormatUtils.formatDuration(totalBandwidthEstimateMs, TimeUnit.MICROSECONDS),
					FormatUtils.formatDuration(bufferLoadControl.getLowMediaTimeUs(), TimeUnit.MICROSECONDS),
					FormatUtils.formatDuration(bufferLoadControl.getHighMediaTimeUs(), TimeUnit.MICROSECONDS));
		}

		return String.format("C:%s",
				FormatUtils.formatDuration(totalBandwidthEstimateMs, TimeUnit.MICROSECONDS));
	}

	private static String describeBuffer(BufferLoadControl bufferLoadControl) {
		// Returns an empty string without a load control or allocator. Example: 3 MB allocated
		// against a 12 MB target prints 25.00%. A target of 0 gives Infinity or NaN, not an
		// exception, because the division is in double.
		if (bufferLoadControl == null || bufferLoadControl.getAllocator() == null) return "";
		int target = bufferLoadControl.getTargetBufferBytes();
		double percentage = ((double) bufferLoadControl.getAllocator().getTotalBytesAllocated()) / ((double) target) * 100.0;
		return String.format("%.2f%% C:%s|T:%s",
				percentage,
				FormatUtils.formatBytes(bufferLoadControl.getAllocator().getTotalBytesAllocated()),
				FormatUtils.formatBytes(target));
	}

	private static String describeFormat(Format format) {
		if (format == null) return "Format{null}";
		return String.format("%dx%d @ %s %s %.2f fps",
				format.width,
				format.height,
				FormatUtils.formatBitrate(format.bitrate),
				format.codecs,
				format.frameRate);
	}

	private static String describeBufferLevel(BandwidthMeter bandwidthMeter, PlaybackConfig config) {
		String bufferLevel = "UNKNOWN";
		if (bandwidthMeter != null) {
			long effectiveBandwidth = bandwidthMeter.getBitrateEstimate();
			// A negative estimate falls back to config.minBufferUs, printed as bits per second and
			// marked Initial.
			if (effectiveBandwidth < 0) {
				bufferLevel = FormatUtils.formatBitsPerSecond(config.minBufferUs) + " (Initial)";
			} else {
				// Example: an estimate of 4,000,000 bps with fraction 0.75 gives 3,000,000.
				long effectiveBandwidthMin = (long) (effectiveBandwidth * config.bandwidthFraction);
				bufferLevel = String.format("%s (Effective: %s Fraction: %.2f)",
						FormatUtils.formatBitsPerSecond(effectiveBandwidth),
						FormatUtils.formatBitsPerSecond(effectiveBandwidthMin),
						config.bandwidthFraction);
			}
		}
		return bufferLevel;
	}

	private interface SelectionAlgorithm {
		/**
		 * @param excludeUntilRealtimeMs current elapsed realtime in ms used to skip blacklisted tracks,
		 *                               or Long.MIN_VALUE to ignore blacklisting
		 * @return Index within all formats
		 */
		int selectIndex(long totalBandwidthEstimateUs, long excludeUntilRealtimeMs, AdaptiveVideoTrackSelection adaptiveSelection);

		int getReasonCode();

		String getReasonMessage();
	}

	private static class BandwidthAlgorithm implements SelectionAlgorithm {

		private String reasonMessage = "ABR";
		private int reasonCode = C.SELECTION_REASON_ADAPTIVE;

		@Override
		public int selectIndex(long totalBandwidthEstimateUs, long excludeUntilRealtimeMs, AdaptiveVideoTrackSelection adaptiveSelection) {
			PlaybackConfig config = adaptiveSelection.selectionContext.getSettings();
			BandwidthMeter bandwidthMeter = adaptiveSelection.selectionContext.getBandwidthMeter();
			long effectiveBandwidth = bandwidthMeter.getBitrateEstimate();
			long effectiveBandwidthMax;

			// -1 means no bandwidth estimate is available yet
			if (effectiveBandwidth == -1L) {
				// Without an estimate, config.minBufferUs is used directly as the bitrate limit.
				effectiveBandwidthMax = config.minBufferUs;
			} else {
				// Example: 5,000,000 with bandwidthFraction 0.8 gives a limit of 4,000,000.
				effectiveBandwidthMax = (long) (effectiveBandwidth * config.bandwidthFraction);
			}

			// First selection
			reasonCode = C.SELECTION_REASON_ADAPTIVE;
			// preferredTrackIndex is honoured only before the first estimate. -1000 picks the last
			// index and -2000 picks index 0. A non-negative value is returned unchecked, so it
			// must be a valid format index. Any other negative value falls through to the scan,
			// but the reason stays 1.
			if (effectiveBandwidth == -1L) {
				reasonCode = C.SELECTION_REASON_INITIAL;
				if (config.preferredTrackIndex == -1000) {
					reasonMessage = "Manual initial Lowest Quality";
					return adaptiveSelection.tracks.length - 1;
				} else if (config.preferredTrackIndex == -2000) {
					reasonMessage = "Manual initial Highest Quality";
					return 0;
				} else if (config.preferredTrackIndex >= 0) {
					reasonMessage = "Manual initial Index " + config.preferredTrackIndex;
					return config.preferredTrackIndex;
				}
			}
			reasonMessage = "ABR";
			int lowestBitrateNonBlacklistedIndex = 0;
			// Index 0 is treated as highest quality. The scan returns the first non-excluded
			// format whose bitrate fits the limit. If none fits, it returns the last non-excluded
			// index, or 0 when all are excluded. Example: bitrate values of 3M, 1.5M and 800k with a
			// 1M limit give index 2.
			for (int i = 0; i < adaptiveSelection.length; i++) {
				// A format is skipped when isBlacklisted(i, excludeUntilRealtimeMs) is true, unless
				// blacklisting is turned off.
				if (excludeUntilRealtimeMs == Long.MIN_VALUE || !adaptiveSelection.isBlacklisted(i, excludeUntilRealtimeMs)) {
					Format format = adaptiveSelection.getFormat(i);
					if (format.bitrate <= effectiveBandwidthMax) {
						return i;
					} else {
						lowestBitrateNonBlacklistedIndex = i;
					}
				}
			}

			return lowestBitrateNonBlacklistedIndex;
		}

		@Override
		public int getReasonCode() {
			return reasonCode;
		}

		@Override
		public String getReasonMessage() {
			return reasonMessage;
		}
	}

	private static class FlipAlgorithm implements SelectionAlgorithm {

		int lastIndex = -1;

		@Override
		public int getReasonCode() {
			return C.SELECTION_REASON_ADAPTIVE;
		}

		@Override
		public String getReasonMessage() {
			return "Flip";
		}

		@Override
		public int selectIndex(long totalBandwidthEstimateUs, long excludeUntilRealtimeMs, AdaptiveVideoTrackSelection adaptiveSelection) {
			// Flip between lowest and highest stream
			if (lastIndex == -1 || lastIndex == 0) {
				lastIndex = adaptiveSelection.length - 1;
			} else {
				lastIndex = 0;
			}
			return lastIndex;
		}
	}

	private static class IteratingAlgorithm implements SelectionAlgorithm {

		int lastIndex = -1;

		@Override
		public int getReasonCode() {
			return C.SELECTION_REASON_ADAPTIVE;
		}

		@Override
		public String getReasonMessage() {
			return "Iterating";
		}

		@Override
		public int selectIndex(long totalBandwidthEstimateUs, long excludeUntilRealtimeMs, AdaptiveVideoTrackSelection adaptiveSelection) {
			// Step one index down on each call, wrapping around to the last index
			lastIndex--;
			if (lastIndex < 0) {
				lastIndex = adaptiveSelection.tracks.length - 1;
			}
			return lastIndex;
		}
	}

	/**
	 * With a player instance, every getter reads live from it, so config changes are picked up.
	 * Without one, a standalone bandwidth meter, load control and default config are created once.
	 */
	private static class SelectionContext {
		private final OfflineKeyStore playerInstance;
		private final BandwidthMeter bandwidthMeter;
		private final BufferLoadControl loadControl;
		private final PlaybackConfig settings;

		private SelectionContext(OfflineKeyStore playerInstance) {
			this.playerInstance = playerInstance;
			if (this.playerInstance == null) {
				this.bandwidthMeter = new com.google.android.exoplayer2.upstream.DefaultBandwidthMeter();
				this.loadControl = new BufferLoadControl(new BufferConfiguration());
				settings = new PlaybackConfig.Builder().build();
			} else {
				this.bandwidthMeter = null;
				this.loadControl = null;
				this.settings = null;
			}
		}

		BandwidthMeter getBandwidthMeter() {
			if (playerInstance != null) {
				return playerInstance.getBandwidthMeter();
			}

			return bandwidthMeter;
		}

		BufferLoadControl getLoadControl() {
			if (playerInstance != null) {
				return playerInstance.getBufferLoadControl();
			}

			return loadControl;
		}

		PlaybackConfig getSettings() {
			if (playerInstance != null) {
				return playerInstance.getPlaybackConfig();
			}
			return settings;
		}
	}

	/**
	 * All selections created by one factory share a single SelectionContext. The no-argument
	 * constructor uses the standalone defaults.
	 */
	public static final class Factory {

		private final SelectionContext selectionContext;

		Factory() {
			this(null);
		}

		Factory(OfflineKeyStore playerInstance) {
			this.selectionContext = new SelectionContext(playerInstance);
		}

		public AdaptiveVideoTrackSelection createTrackSelection(TrackGroup group, int... tracks) {
			return new AdaptiveVideoTrackSelection(group, tracks, selectionContext);
		}
	}

}
