/*
 * Plays a video file from the inject data directory in a TextureVideoView and keeps it repeating.
 * If the file is missing, the view is left untouched.
 */
package com.dortabex.center.utils;

import android.media.MediaPlayer;

import com.dortabex.center.business.device.InjectFileManager;
import com.dortabex.center.common.view.FileUtils;
import com.dortabex.center.ui.widget.TextureVideoView;

import java.io.File;

public class VideoBackgroundPlayer {

    public void playLoop(final TextureVideoView view, String fileName) {
		File videoFile = new File(InjectFileManager.getInstance().dataPath, fileName);
		if (! FileUtils.exists(videoFile))
			return;
		view.setVideoPath(videoFile.getPath());
		view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override        
			public void onPrepared(MediaPlayer mp) {
				mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
					@Override
					public boolean onInfo(MediaPlayer mp, int what, int extra) {
						// Returning false leaves info events unhandled.
						return false;
					}
				});
				view.start();
			}
		});
		view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				// The first completion restarts playback and turns on looping, so later passes
				// repeat without this callback.
				mediaPlayer.start();
				mediaPlayer.setLooping(true);
			}
		});
    }

}
