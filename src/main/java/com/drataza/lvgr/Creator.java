/*
 * Owns a WifiHotspot built at construction, reports whether it is active and turns it off, and
 * runs a short-lived LVWifiAnalyzer to recommend a channel to the OnCreatorListener.
 */
package com.drataza.lvgr;

import android.content.Context;

public class Creator {
	private final Context context;

	private final OnCreatorListener listener;

	private WifiHotspot hotspot = null;

	public Creator(Context context, OnCreatorListener listener) {
		this.context = context;
		this.listener = listener;

		hotspot = new WifiHotspot(context, null);
	}

	public boolean isHotspotAlive() {
		if (hotspot != null) { return hotspot.isHotspotActive(); }

		return false;
	}

	public interface OnCreatorListener {
		public void onRecommendChannel(int channel);
	}

	public boolean searchRecommendChannel() {
		final LVWifiAnalyzer localAnalyzer = new LVWifiAnalyzer(context);

		localAnalyzer.setListener(new LVWifiAnalyzer.OnWifiAnalyzeListener() {
			@Override
			public final void onBetterFrequency(int channel, int level) {
				// The analyzer is stopped before the listener hears the channel, so the search
				// ends on its first recommendation.
				localAnalyzer.stop();
				if (listener != null) listener.onRecommendChannel(channel);
			}
		});

		if (localAnalyzer.isEnabled()) Reflect.setApFlag(1);
		localAnalyzer.start();

		// True only means the search has started; the channel arrives later through the listener.
		return true;
	}

	public boolean turnoffHotspot() {
		boolean result = false;

		if (hotspot != null) {
			hotspot.applyConfiguration(null, false);
			result = true;
		}

		return result;
	}
}
