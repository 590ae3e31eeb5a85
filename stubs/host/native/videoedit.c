/* Stand-in for the video editor's native library: an empty shared library, so that the editor's
 * System.load finds a real library in the app's native library dir, as on a phone. */
