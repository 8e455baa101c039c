/*
 * Plays a URL from the intent through the app-wide MediaPlayer. onCreate resets the player and
 * sets a listener that starts playback once it is prepared. It then shows either the video surface
 * or the name label, depending on the playback type, and begins asynchronous preparation. onStop
 * stops and resets the player so the next screen that uses it finds it idle.
 */
package zalnedex.ucloud;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Plays a remote video or audio file with the app's shared media player: video on a surface,
 * audio with the file's name shown.
 */
public class VideoPlayerActivity extends BaseActivity {
	private MediaPlayer player;
	private Button pauseButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);

		String fileUrl = getIntent().getStringExtra(App.KEY_FILE_URL);
		// Any playback type other than the exact string "video", including a missing extra, is
		// treated as audio.
		boolean isVideo = "video".equals(getIntent().getStringExtra(App.KEY_PLAYBACK_TYPE));

		player = App.getMediaPlayer();
		// reset returns the shared player to the idle state that setDataSource below requires,
		// whatever state an earlier screen left it in.
		player.reset();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});

		SurfaceView surface = (SurfaceView) findViewById(R.id.videoSurface);
		TextView nowPlaying = (TextView) findViewById(R.id.now_playing_text);
		if (isVideo) {
			nowPlaying.setVisibility(View.GONE);
			surface.getHolder().addCallback(new SurfaceHolder.Callback() {
				public void surfaceCreated(SurfaceHolder holder) {
					// The display can be attached only once the surface exists, which may happen
					// after prepareAsync has been called. Detaching it on destroy keeps the player
					// from drawing to a surface that is gone.
					player.setDisplay(holder);
				}

				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				}

				public void surfaceDestroyed(SurfaceHolder holder) {
					player.setDisplay(null);
				}
			});
		} else {
			surface.setVisibility(View.GONE);
			// For audio the label shows the URL's last path segment, e.g. "song.mp3" for a URL
			// ending in /files/song.mp3.
			nowPlaying.setText(Uri.parse(fileUrl).getLastPathSegment());
		}

		pauseButton = (Button) findViewById(R.id.pause);
		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label shows the action the next tap will take: after pausing it reads play,
				// after resuming it reads pause.
				if (player.isPlaying()) {
					player.pause();
					pauseButton.setText(R.string.play);
				} else {
					player.start();
					pauseButton.setText(R.string.pause);
				}
			}
		});

		try {
			player.setDataSource(fileUrl);
			// prepareAsync returns at once, and the prepared listener set above starts playback
			// when preparation is done.
			player.prepareAsync();
		} catch (IOException e) {
			// Here only setDataSource declares IOException, so a bad source shows a long error
			// toast and nothing is prepared.
			Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onStop() {
		// The player is shared, so it is stopped and emptied for its next use.
		player.stop();
		player.reset();
		super.onStop();
	}
}
