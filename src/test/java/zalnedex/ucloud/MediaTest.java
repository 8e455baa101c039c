/*
 * Checks the two viewers that a remote file's link opens. The image screen loads the picture
 * behind the link. The player screen plays audio or video from a URL through the media player kept
 * in App, which outlives the screens.
 */
package zalnedex.ucloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import zalnedex.ucloud.model.ApiROL;

/** The image viewer and the media player opened on a file's link. */
public class MediaTest extends Harness {

	@Test
	public void showsImageFromLink() throws Exception {
		logIn("ana", "secret");
		// The image is uploaded first, so the file list has one entry whose link the viewer can
		// load.
		remoteUpload("ana", "secret", RemoteExplorerTest.png("photo.png"), "image/png");
		Intent intent = new Intent(App.getInstance(), ViewImageActivity.class)
				.putExtra("FILE_URL", ApiROL.getInstance().getFileList().get(0).link);
		final ImageView image = (ImageView) start(ViewImageActivity.class, intent).findViewById(R.id.image_holder);
		waitUntil("image", new Callable<Boolean>() {
			public Boolean call() {
				return image.getDrawable() != null;
			}
		});
		assertEquals(1, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void playsLinkPausesResumesAndStopsOnLeaving() throws Exception {
		// Clearing App's player makes the test start from a fresh player instead of one left by an
		// earlier test.
		setStatic(App.class, "mediaPlayer", null);
		String url = "http://cloud.example/download/c0d/5f/mp3/1d/song.mp3";
		// The shadow player prepares only sources it has media info for. This one lasts 60000 ms
		// and prepares with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class,
				new Intent(App.getInstance(), VideoPlayerActivity.class).putExtra("FILE_URL", url).putExtra("PLAYBACK_TYPE", "audio")).setup();
		VideoPlayerActivity activity = controller.get();
		idle(50);
		MediaPlayer player = App.getMediaPlayer();
		assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
		// In audio mode the title is the last path segment of the URL, and the video surface is
		// hidden.
		assertEquals("song.mp3", text(activity.getWindow().getDecorView(), R.id.now_playing_text));
		assertEquals(View.GONE, activity.findViewById(R.id.videoSurface).getVisibility());

		click(activity, R.id.pause);
		assertFalse(player.isPlaying());
		assertEquals(activity.getString(R.string.play), text(activity.getWindow().getDecorView(), R.id.pause));
		click(activity, R.id.pause);
		assertTrue(player.isPlaying());
		// Destroying the screen stops the shared player and resets it to IDLE, so a later screen
		// can set a new source.
		controller.pause().stop().destroy();
		assertFalse(player.isPlaying());
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());

		controller = Robolectric.buildActivity(VideoPlayerActivity.class,
				new Intent(App.getInstance(), VideoPlayerActivity.class).putExtra("FILE_URL", url).putExtra("PLAYBACK_TYPE", "video")).setup();
		idle(50);
		// The second screen reuses the same App player, now in video mode: the surface shows and
		// the title hides.
		assertTrue(player.isPlaying());
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.videoSurface).getVisibility());
		assertEquals(View.GONE, controller.get().findViewById(R.id.now_playing_text).getVisibility());
	}
}
