package com.drataza.lvgr;

import java.io.ByteArrayOutputStream;

/**
 * Writes the H.264 codec configuration the live encoder would give for the same settings: an SPS
 * and a PPS (Constrained Baseline, 4:2:0, one reference frame), each behind an Annex-B start code.
 */
final class CodecConfigBuilder {

	// level_idc, max macroblocks per second, max frame size in macroblocks, max bitrate in kbit/s
	private static final int[][] LEVELS = {
		{10, 1485, 99, 64}, {11, 3000, 396, 192}, {12, 6000, 396, 384}, {13, 11880, 396, 768},
		{20, 11880, 396, 2000}, {21, 19800, 792, 4000}, {22, 20250, 1620, 4000},
		{30, 40500, 1620, 10000}, {31, 108000, 3600, 14000}, {32, 216000, 5120, 20000},
		{40, 245760, 8192, 20000}, {41, 245760, 8192, 50000}, {42, 522240, 8704, 50000},
		{50, 589824, 22080, 135000}, {51, 983040, 36864, 240000}, {52, 2073600, 36864, 240000},
	};

	/**
	 * @param iFrameInterval seconds between key frames; frame_num must count a whole GOP
	 */
	final byte[] build(int width, int height, int bitrate, int frameRate, int iFrameInterval) {
		// Rounded up to whole macroblocks: 1920 x 1080 gives 120 x 68 = 8160.
		int mbWidth = (width + 15) / 16;
		int mbHeight = (height + 15) / 16;
		int frameMbs = mbWidth * mbHeight;
		// The highest level stands when no level fits.
		int level = LEVELS[LEVELS.length - 1][0];
		for (int[] l : LEVELS) {
			// The lowest level that holds the frame size, macroblock rate and bitrate wins. 8160
			// macroblocks at 30 fps is 244800 per second, which is level 40 up to 20 Mbit/s.
			if (frameMbs <= l[2] && frameMbs * frameRate <= l[1] && bitrate <= l[3] * 1000L) {
				level = l[0];
				break;
			}
		}
		int log2MaxFrameNum = 4;
		// The smallest power of two from 16 to 65536 that covers one GOP: 30 fps with a 1 s
		// interval gives 32.
		while (log2MaxFrameNum < 16 && (1 << log2MaxFrameNum) < frameRate * iFrameInterval) {
			log2MaxFrameNum++;
		}

		BitWriter sps = new BitWriter();
		sps.u(8, 66); // profile_idc Baseline
		sps.u(8, 0xC0); // constraint_set0 and constraint_set1: Constrained Baseline
		sps.u(8, level);
		sps.ue(0); // seq_parameter_set_id
		sps.ue(log2MaxFrameNum - 4);
		sps.ue(2); // pic_order_cnt_type: output order is decoding order
		sps.ue(1); // max_num_ref_frames
		sps.u(1, 0); // gaps_in_frame_num_value_allowed_flag
		sps.ue(mbWidth - 1);
		sps.ue(mbHeight - 1);
		sps.u(1, 1); // frame_mbs_only_flag
		sps.u(1, 1); // direct_8x8_inference_flag
		// Cropping is counted in 2-pixel units for 4:2:0 frames.
		int cropRight = (mbWidth * 16 - width) / 2;
		// Example: a height of 1080 fills 1088 rows, so 4 units crop the bottom 8.
		int cropBottom = (mbHeight * 16 - height) / 2;
		if (cropRight != 0 || cropBottom != 0) {
			sps.u(1, 1);
			// Left and top crops are always 0; the frame is cut only at the right and bottom.
			sps.ue(0);
			sps.ue(cropRight);
			sps.ue(0);
			sps.ue(cropBottom);
		} else {
			sps.u(1, 0);
		}
		sps.u(1, 1); // vui_parameters_present_flag
		sps.u(4, 0); // no aspect ratio, overscan, video signal type or chroma location info
		sps.u(1, 1); // timing_info_present_flag: one frame is two ticks of 1/(2*frameRate) s
		sps.u(32, 1);
		// time_scale: 30 fps gives 60.
		sps.u(32, 2L * frameRate);
		sps.u(1, 1); // fixed_frame_rate_flag
		sps.u(4, 0); // no HRD parameters, pic_struct or bitstream restriction

		BitWriter pps = new BitWriter();
		pps.ue(0); // pic_parameter_set_id
		pps.ue(0); // seq_parameter_set_id
		pps.u(1, 0); // entropy_coding_mode_flag: CAVLC
		pps.u(1, 0); // bottom_field_pic_order_in_frame_present_flag
		pps.ue(0); // num_slice_groups_minus1
		pps.ue(0); // num_ref_idx_l0_default_active_minus1
		pps.ue(0); // num_ref_idx_l1_default_active_minus1
		pps.u(1, 0); // weighted_pred_flag
		pps.u(2, 0); // weighted_bipred_idc
		pps.se(0); // pic_init_qp_minus26
		pps.se(0); // pic_init_qs_minus26
		pps.se(0); // chroma_qp_index_offset
		pps.u(1, 1); // deblocking_filter_control_present_flag
		pps.u(1, 0); // constrained_intra_pred_flag
		pps.u(1, 0); // redundant_pic_cnt_present_flag

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Header bytes carry nal_ref_idc 3, with type 7 for the SPS and type 8 for the PPS.
		writeNal(out, 0x67, sps.finish());
		writeNal(out, 0x68, pps.finish());
		return out.toByteArray();
	}

	/**
	 * Start code, NAL header, then the payload with an emulation prevention byte (3) after every
	 * two zero bytes that are followed by a byte of 3 or less.
	 */
	private static void writeNal(ByteArrayOutputStream out, int header, byte[] rbsp) {
		out.write(0);
		out.write(0);
		out.write(0);
		out.write(1);
		out.write(header);
		int zeros = 0;
		for (byte b : rbsp) {
			if (zeros >= 2 && (b & 0xFF) <= 3) {
				out.write(3);
				// The inserted 3 breaks the zero run, so counting starts over.
				zeros = 0;
			}
			out.write(b);
			zeros = (b == 0) ? zeros + 1 : 0;
		}
	}

	private static final class BitWriter {
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		private int current = 0;
		private int count = 0;

		void u(int n, long value) {
			for (int i = n - 1; i >= 0; i--) {
				// Writes the low n bits of value, most significant bit first.
				current = (current << 1) | (int) ((value >>> i) & 1);
				if (++count == 8) {
					bytes.write(current);
					current = 0;
					count = 0;
				}
			}
		}

		void ue(int value) {
			// Exp-Golomb: value 3 becomes 4 (binary 100) and is written as 00100.
			int bits = 32 - Integer.numberOfLeadingZeros(value + 1);
			u(bits - 1, 0);
			u(bits, value + 1);
		}

		void se(int value) {
			// Maps 1, -1, 2, -2 to 1, 2, 3, 4.
			ue(value > 0 ? 2 * value - 1 : -2 * value);
		}

		/**
		 * Adds the rbsp stop bit and pads to a whole byte.
		 */
		byte[] finish() {
			u(1, 1);
			while (count != 0) {
				u(1, 0);
			}
			return bytes.toByteArray();
		}
	}
}
