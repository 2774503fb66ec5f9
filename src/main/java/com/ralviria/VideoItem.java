package com.ralviria;

/**
 * One loaded video, as handed to ItemsCallback.
 */
public class VideoItem {
}
