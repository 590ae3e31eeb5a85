package com.drataza.lvgr;

import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class LVCameraParameters {

	public static class Area {

		public Rect rect;

		public int weight;

		public Area(Rect r, int w) {
			this.rect = r;
			this.weight = w;
		}

		@Override
		public boolean equals(Object object) {
			if (!(object instanceof Area)) { return false; }
			Area area = (Area) object;
			return ((this.rect == null) ? (area.rect == null) : this.rect.equals(area.rect)) && this.weight == area.weight;
		}
	}

	private HashMap<String, String> params = null;

	LVCameraParameters() {
		params = new HashMap<String, String>(64);
	}

	private int getInt(String key, int defaultInt) {
		String value = null;
		if (params == null) { return 0; }
		try {
			value = params.get(key);
			return Integer.parseInt(value);
		} catch (NumberFormatException err) {
			return defaultInt;
		}
	}

	private void set(String key, String value) {
		if ((key.indexOf('=') != -1) || (key.indexOf(';') != -1) || (key.indexOf('\u0000') != -1)) {
			Log.e("CameraParameters", "Key \"" + key + "\" contains invalid character (= or ; or \\0)");
			return;
		}
		if ((value.indexOf('=') != -1) || (value.indexOf(';') != -1) || (value.indexOf('\u0000') != -1)) {
			Log.e("CameraParameters", "Value \"" + value + "\" contains invalid character (= or ; or \\0)");
			return;
		}

		params.put(key, value);
	}

	private void setAreas(String key, List<LVCameraParameters.Area> areas) {
		if (areas == null) {
			set(key, "(0,0,0,0,0)");
		} else {
			StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < areas.size(); ++i) {
				LVCameraParameters.Area area = areas.get(i);
				Rect rect = area.rect;
				buffer.append('(');
				buffer.append(rect.left);
				buffer.append(',');
				buffer.append(rect.top);
				buffer.append(',');
				buffer.append(rect.right);
				buffer.append(',');
				buffer.append(rect.bottom);
				buffer.append(',');
				buffer.append(area.weight);
				buffer.append(')');
				if (i != areas.size() - 1) buffer.append(',');
			}
			set(key, buffer.toString());
		}
	}

	private String get(String key) {
		return params.get(key);
	}

	public final String flatten() {
		String flattened = null;

		if (params == null) {
			flattened = null;
		} else {
			StringBuilder buffer = new StringBuilder(128);
			for (String key : params.keySet()) {
				buffer.append(key);
				buffer.append("=");
				buffer.append(params.get(key));
				buffer.append(";");
			}

			buffer.deleteCharAt(buffer.length() - 1);
			flattened = buffer.toString();
		}

		return flattened;
	}

	public final void setZoom(int value) {
		params.put("zoom", Integer.toString(value));
	}

	public final void unflatten(String flattened) {
		if (params != null) {
			params.clear();

			TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(';');
			splitter.setString(flattened);
			for (String kv : splitter) {
				int pos = kv.indexOf('=');
				if (pos == -1) continue;
				String k = kv.substring(0, pos);
				String v = kv.substring(pos + 1);
				params.put(k, v);
			}
		}
	}

	public final void setFocusAreas(List<Area> focusAreas) {
		setAreas("focus-areas", focusAreas);
	}

	public final int getZoom() {
		return getInt("zoom", 0);
	}

	public final void setFocusMode(String mode) {
		set("focus-mode", mode);
	}

	public final void setMeteringAreas(List<Area> meteringAreas) {
		setAreas("metering-areas", meteringAreas);
	}

	public final boolean isZoomSupported() {
		return "true".equals(get("zoom-supported"));
	}

	public final int getMaxZoom() {
		return getInt("max-zoom", 0);
	}

	public final List<Integer> getZoomRatios() {
		List<Integer> ratios = null;

		String value = get("zoom-ratios");
		if (value == null) {
			ratios = null;
		} else {
			TextUtils.StringSplitter splitter;
			splitter = new TextUtils.SimpleStringSplitter(',');
			splitter.setString(value);
			ArrayList<Integer> split = new ArrayList<Integer>();
			for (String s : splitter) {
				split.add(Integer.parseInt(s));
			}
			ratios = split;
			if (ratios.size() == 0) ratios = null;
		}

		return ratios;
	}

	public final int getMaxNumFocusAreas() {
		return getInt("max-num-focus-areas", 0);
	}

	public final int getMaxNumMeteringAreas() {
		return getInt("max-num-metering-areas", 0);
	}

}
