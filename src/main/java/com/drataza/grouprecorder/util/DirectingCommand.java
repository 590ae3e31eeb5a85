/*
 * Maps the eight directing-command indices, the COMMAND_ constants 0 through 7, to a name string
 * resource and an icon drawable resource by reading two parallel arrays at the same index. Both
 * lookups return -1 for an index outside their array instead of throwing.
 */
package com.drataza.grouprecorder.util;

import com.drataza.grouprecorder.R;

public class DirectingCommand {

	public static final int COMMAND_PAN_LEFT = 0;
	public static final int COMMAND_PAN_RIGHT = 1;
	public static final int COMMAND_TILT_UP = 2;
	public static final int COMMAND_TILT_DOWN = 3;
	public static final int COMMAND_MOVE_LEFT = 4;
	public static final int COMMAND_MOVE_RIGHT = 5;
	public static final int COMMAND_MOVE_FORWARD = 6;
	public static final int COMMAND_MOVE_BACKWARD = 7;

	/**
	 * Entry i must match the command constant with value i, and this array's length is what
	 * getCount reports, so it must stay as long as the icon array.
	 */
	private final int[] COMMAND_NAME_RES_IDS = {
			R.string.cmd_rotateLeft,
			R.string.cmd_rotateRight,
			R.string.cmd_tiltUp,
			R.string.cmd_tiltDown,
			R.string.cmd_moveLeft,
			R.string.cmd_moveRight,
			R.string.cmd_moveForward,
			R.string.cmd_moveBackward};

	private final int[] COMMAND_ICON_RES_IDS = {
			R.drawable.ic_cmd_pan_left_selector,
			R.drawable.ic_cmd_pan_right_selector,
			R.drawable.ic_cmd_tilt_up_selector,
			R.drawable.ic_cmd_tilt_down_selector,
			R.drawable.ic_cmd_move_left_selector,
			R.drawable.ic_cmd_move_right_selector,
			R.drawable.ic_cmd_move_forward_selector,
			R.drawable.ic_cmd_move_backward_selector};

	public int getCount() {
		return COMMAND_NAME_RES_IDS.length;
	}

	public int getStringId(int index) {

		final int result;

		// For example index 8 or -1 fails this check and yields -1, while index 3 yields the
		// tilt-down string.
		if (COMMAND_NAME_RES_IDS.length > index && index >= 0) {
			result = COMMAND_NAME_RES_IDS[index];
		} else {
			result = -1;
		}

		return result;

	}

	public int getDrawableId(int index) {

		final int result;

		if (COMMAND_ICON_RES_IDS.length > index && index >= 0) {
			result = COMMAND_ICON_RES_IDS[index];
		} else {
			result = -1;
		}

		return result;
	}
}
