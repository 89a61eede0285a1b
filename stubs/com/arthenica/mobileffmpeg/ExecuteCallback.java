// Stand-in for mobile-ffmpeg's ExecuteCallback (the library is not served); see AsyncFFmpegExecuteTask.
package com.arthenica.mobileffmpeg;

/**
 * Receives the end of one FFmpeg run: its id and return code (0 = success).
 */
public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
