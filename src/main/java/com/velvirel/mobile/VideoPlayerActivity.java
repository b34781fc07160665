/*
 * Plays one video from the "url" extra full screen in landscape with standard media controls, and
 * closes itself once playback reaches the end. A Runnable on a main-thread Handler re-posts itself
 * every 250 ms to poll the VideoView. A playback error or onDestroy removes the pending poll,
 * which ends the cycle.
 */
package com.velvirel.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnErrorListener { 
    private VideoView mVideoView;
    private Handler handler = new Handler();
    private Runnable statusRunnable = null;
    private FrameLayout videoplayerBufferFrame = null;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_videoplayer);
        
        mVideoView = (VideoView) findViewById(R.id.video_surface_view);
        videoplayerBufferFrame = (FrameLayout)findViewById(R.id.videoplayerBufferFrame);
        // The launching intent must carry extras. The url is parsed as given, so it needs its
        // scheme.
        String url = getIntent().getExtras().getString("url");
        mVideoView.setVideoURI(Uri.parse(url));
        mVideoView.setOnErrorListener(this);
        
        MediaController mediaController = new MediaController(this);
        mVideoView.setMediaController(mediaController);
        mVideoView.start();
        
        // polls playback state every 250 ms: shows the buffering frame while paused/stalled, closes at the end
        statusRunnable = new Runnable(){
        	int currentPosition;
        	int duration;
        	int buffer;
			@Override public void run() {
				currentPosition = mVideoView.getCurrentPosition();
				duration = mVideoView.getDuration();
				int currentProgress = (duration > 0) ? currentPosition * 100 / duration : 0;
				buffer = mVideoView.getBufferPercentage();
				
				// getDuration is -1 until the media is prepared, so the duration check stops an
				// unprepared video from closing at once. For example, position 60000 with duration
				// 60000 finishes.
				if (duration > 0 && currentPosition >= duration) {
					// Returning before the re-post below ends the polling.
					finish(); return;
				}
				
				// The frame shows whenever the video is not playing, which covers buffering, a
				// user pause and the time before playback starts.
				if (!mVideoView.isPlaying()) {
					videoplayerBufferFrame.setVisibility(View.VISIBLE);
				} else {
					videoplayerBufferFrame.setVisibility(View.GONE);
					mVideoView.requestFocus();
				}
				
				// Re-posting from inside run keeps the 250 ms cycle going until removeCallbacks or
				// finish stops it.
				handler.postDelayed(statusRunnable, 250);
			}
        };
        handler.postDelayed(statusRunnable, 250);
    }
    
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		handler.removeCallbacks(statusRunnable);
		// Returning false leaves the VideoView's own error handling in place after polling stops.
		return false;
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// Only the first back press cancels, and back is always consumed so the default handling
    	// does not also run.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			finish();
		} return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onDestroy() {
    	// The pending poll is removed so it cannot touch the player after the activity is gone.
    	handler.removeCallbacks(statusRunnable);
    	super.onDestroy();
    }
}
