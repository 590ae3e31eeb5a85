package com.drataza.lvgr;

import java.util.Arrays;

/**
 * Reads the picture size from the SPS in a video DSI: Annex-B NAL units, or one bare SPS NAL.
 * Both sizes stay 0 when no SPS is found.
 */
final class DsiParser {
	/**
	 * Profiles whose SPS carries chroma format, bit depths and scaling lists before the frame
	 * fields.
	 */
	private static final int[] HIGH_PROFILES = {100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135};

	private int width = 0;
	private int height = 0;

	private byte[] rbsp;
	private int bitPos;

	DsiParser(byte[] dsi) {
		int start = 0;
		// Stops at the first SPS. With no start code at all, start stays 0 and the data is read as
		// a bare NAL.
		for (int i = 0; i + 3 < dsi.length; i++) {
			if (dsi[i] == 0 && dsi[i + 1] == 0 && dsi[i + 2] == 1) {
				start = i + 3;
				if ((dsi[start] & 0x1F) == 7) {
					break;
				}
			}
		}
		if (start < dsi.length && (dsi[start] & 0x1F) == 7) {
			// The payload starts after the one-byte NAL header.
			rbsp = unescape(dsi, start + 1);
			parseSps();
		}
	}

	final int getWidth() {
		return width;
	}

	final int getHeight() {
		return height;
	}

	/**
	 * The NAL payload up to the next start code, without its emulation prevention bytes.
	 */
	private static byte[] unescape(byte[] nal, int from) {
		byte[] out = new byte[nal.length - from];
		int n = 0;
		int zeros = 0;
		for (int i = from; i < nal.length; i++) {
			int b = nal[i] & 0xFF;
			// Two zeros followed by 1 is the next start code, which ends this NAL.
			if (zeros >= 2 && b == 1) {
				break;
			}
			if (zeros >= 2 && b == 3) {
				zeros = 0;
				continue;
			}
			out[n++] = (byte) b;
			zeros = (b == 0) ? zeros + 1 : 0;
		}
		return Arrays.copyOf(out, n);
	}

	private void parseSps() {
		int profile = u(8);
		u(16); // constraint flags, level_idc
		ue(); // seq_parameter_set_id
		int chromaFormat = 1;
		boolean separatePlanes = false;
		for (int p : HIGH_PROFILES) {
			if (p == profile) {
				chromaFormat = ue();
				if (chromaFormat == 3) {
					separatePlanes = u(1) == 1;
				}
				ue(); // bit_depth_luma_minus8
				ue(); // bit_depth_chroma_minus8
				u(1); // qpprime_y_zero_transform_bypass_flag
				if (u(1) == 1) { // seq_scaling_matrix_present_flag
					// Eight lists, or twelve for 4:4:4; the first six are 4x4 lists of 16 and the
					// rest 8x8 lists of 64.
					for (int i = 0; i < (chromaFormat != 3 ? 8 : 12); i++) {
						if (u(1) == 1) {
							skipScalingList(i < 6 ? 16 : 64);
						}
					}
				}
			}
		}
		ue(); // log2_max_frame_num_minus4
		int pocType = ue();
		if (pocType == 0) {
			ue(); // log2_max_pic_order_cnt_lsb_minus4
		} else if (pocType == 1) {
			u(1); // delta_pic_order_always_zero_flag
			se(); // offset_for_non_ref_pic
			se(); // offset_for_top_to_bottom_field
			int cycle = ue();
			for (int i = 0; i < cycle; i++) {
				se();
			}
		}
		ue(); // max_num_ref_frames
		u(1); // gaps_in_frame_num_value_allowed_flag
		int mbWidth = ue() + 1;
		int mapUnitsHeight = ue() + 1;
		int frameMbsOnly = u(1);
		if (frameMbsOnly == 0) {
			u(1); // mb_adaptive_frame_field_flag
		}
		u(1); // direct_8x8_inference_flag
		int cropLeft = 0, cropRight = 0, cropTop = 0, cropBottom = 0;
		if (u(1) == 1) {
			cropLeft = ue();
			cropRight = ue();
			cropTop = ue();
			cropBottom = ue();
		}
		// Crop units follow the chroma subsampling: 2x2 for 4:2:0, 2x1 for 4:2:2, 1x1 otherwise,
		// and twice as high for field coding.
		int chromaArrayType = separatePlanes ? 0 : chromaFormat;
		int cropUnitX = (chromaArrayType == 1 || chromaArrayType == 2) ? 2 : 1;
		int cropUnitY = (chromaArrayType == 1 ? 2 : 1) * (2 - frameMbsOnly);
		width = mbWidth * 16 - cropUnitX * (cropLeft + cropRight);
		// Example: 120 x 68 macroblocks at 4:2:0 with a bottom crop of 4 give width 1920 and
		// height 1088 - 2 * 4 = 1080.
		height = (2 - frameMbsOnly) * mapUnitsHeight * 16 - cropUnitY * (cropTop + cropBottom);
	}

	private void skipScalingList(int size) {
		int last = 8;
		int next = 8;
		for (int j = 0; j < size; j++) {
			if (next != 0) {
				// Kept within 0..255. Once next is 0 the deltas end and the last value repeats.
				next = (last + se() + 256) % 256;
			}
			last = (next == 0) ? last : next;
		}
	}

	/** Bits past the end read as 0. */
	private int u(int n) {
		int value = 0;
		for (int i = 0; i < n; i++, bitPos++) {
			int bit = (bitPos >> 3) < rbsp.length ? (rbsp[bitPos >> 3] >> (7 - (bitPos & 7))) & 1 : 0;
			value = (value << 1) | bit;
		}
		return value;
	}

	private int ue() {
		int zeros = 0;
		// Capped at 31 leading zeros so the shift stays within an int.
		while (zeros < 31 && u(1) == 0) {
			zeros++;
		}
		// Example: bits 00100 give 2 zeros, then 00, so (1 << 2) - 1 + 0 = 3.
		return (1 << zeros) - 1 + u(zeros);
	}

	private int se() {
		int k = ue();
		// Maps 1, 2, 3, 4 to 1, -1, 2, -2.
		return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
	}
}
