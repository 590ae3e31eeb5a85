/*
 * Stand-in for the video editor library's VideoEditorFactory (com.drataza.videoeditor), outside
 * code that can't be had. The editor keeps no project files, so the project path is not used.
 */
package com.drataza.videoeditor;

public class VideoEditorFactory {

    public static VideoEditor create(String projectPath) {
        return new VideoEditor();
    }
}
