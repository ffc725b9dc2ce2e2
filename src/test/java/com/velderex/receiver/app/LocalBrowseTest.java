/*
 * Drives the app's local browsing and playback screens under Robolectric. Each screen is built
 * directly, and the player screens get their items through the static fields they read from. A
 * click through a temporary folder shows which start intent each kind of file produces. The movie
 * screen, audio list and picture viewer are then each tested alone with a few empty files. Clicks
 * and the captured started intents come from the DLNA browse test's helpers, and list contents are
 * polled with the fake media server's await.
 */
package com.velderex.receiver.app;

import static com.velderex.receiver.app.DlnaBrowseTest.click;
import static com.velderex.receiver.app.DlnaBrowseTest.names;
import static com.velderex.receiver.app.DlnaBrowseTest.nextStarted;
import static dlna.FakeMediaServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import browse.Track;

import com.velderex.receiver.launch.StartApp;
import com.velderex.vplayer.widget.VideoViewEx;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Local folders and the screens that play what was browsed: movie screen, external player, audio list, pictures. */
@RunWith(RobolectricTestRunner.class)
public class LocalBrowseTest {

    /**
     * Creates each named file empty in dir and wraps it as a Track in argument order, so callers
     * get both the files on disk and the playlist to hand to a screen.
     */
    private static ArrayList<Track> files(File dir, String... names) throws Exception {
        ArrayList<Track> tracks = new ArrayList<>();
        for (String name : names) {
            File file = new File(dir, name);
            file.createNewFile();
            tracks.add(new Track(file));
        }
        return tracks;
    }

    @Test
    public void localFolderRoutesVideoToTheMovieScreenOrTheChosenAppAndOtherFilesToViewers() throws Exception {
        File dir = Files.createTempDirectory("local").toFile();
        new File(dir, "Sub").mkdir();
        // A dot file, a subdirectory, two videos, an audio file, a PDF and a subtitle sharing the
        // second video's base name give the browser one entry of each kind it routes.
        files(dir, ".hidden", "clip.mp4", "song.mp3", "two.mkv", "two.srt", "doc.pdf");
        ContentBrowseActivity browse = Robolectric.buildActivity(ContentBrowseActivity.class,
                new Intent().putExtra("BROWSE_MODE", 0).putExtra("BROWSE_PATH", dir.getPath())).setup().get();
        ListView list = browse.findViewById(android.R.id.list);
        // The listing leaves out the dot file and keeps the subdirectory; await polls, so a list
        // filled in later still passes.
        assertTrue(await(() -> names(list).equals(Arrays.asList("Sub", "clip.mp4", "doc.pdf", "song.mp3", "two.mkv", "two.srt"))));

        click(list, "two.mkv");
        Intent movie = nextStarted();
        assertEquals(VPlayerMovieView.class.getName(), movie.getComponent().getClassName());
        // Only the folder's videos become the movie playlist, in listing order, so clicking
        // two.mkv gives index 1 of [clip.mp4, two.mkv].
        assertEquals("[clip.mp4, two.mkv] 1", MovieView.pendingTracks + " " + MovieView.startIndex);
        // The subtitle is paired with two.mkv through their shared base name.
        assertEquals(new File(dir, "two.srt").getPath(), ((Track) MovieView.pendingTracks.get(1)).getSubtitlePath());
        VPlayerMovieView screen = Robolectric.buildActivity(VPlayerMovieView.class, movie).setup().get();
        assertFalse(screen.isFinishing());

        ((VeldeRexAppImpl) RuntimeEnvironment.getApplication()).getPrefs().setPlayerType(3);
        ((VeldeRexAppImpl) RuntimeEnvironment.getApplication()).getPrefs().setPlayerPackage("org.player/org.player.Main");
        // With player type 3 and a stored package/activity pair, the same kind of click now starts
        // that app instead of the movie screen.
        click(list, "clip.mp4");
        Intent external = nextStarted();
        assertEquals(Intent.ACTION_VIEW + " org.player.Main file://" + new File(dir, "clip.mp4").getPath() + " video/mp4",
                external.getAction() + " " + external.getComponent().getClassName() + " " + external.getData() + " " + external.getType());
        click(list, "doc.pdf");
        Intent other = nextStarted();
        // A file that is neither video nor audio goes out as an implicit VIEW intent with no
        // component, typed application/pdf.
        assertEquals(Intent.ACTION_VIEW + " null application/pdf", other.getAction() + " " + other.getComponent() + " " + other.getType());
    }

    @Test
    public void movieStaysPausedByItsUserThroughAFocusLossAndAsksFocusAgainWhenResumed() throws Exception {
        // Each source reports a 60 000 ms duration and no preparation delay, so playback can start
        // once the surface is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        MovieView.pendingTracks = files(Files.createTempDirectory("movie").toFile(), "clip.mp4");
        MovieView.startIndex = 0;
        ActivityController<VPlayerMovieView> movie = Robolectric.buildActivity(VPlayerMovieView.class).setup();
        movie.windowFocusChanged(true);
        VideoViewEx video = movie.get().findViewById(com.velderex.receiver.lite.R.id.surface_view);
        StartApp.giveSurface((SurfaceView) video.getChildAt(0));
        // Runs the queued main-looper work, so the video has prepared and started before isPlaying
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.isPlaying());
        AudioManager audio = (AudioManager) movie.get().getSystemService(Context.AUDIO_SERVICE);
        // Calling the listener of the last focus request directly delivers focus changes as the
        // system would.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        // A user pause, then a transient loss and a regain: the regain must not restart a video
        // the user paused.
        video.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(video.isPlaying());

        // Requests are compared by identity: after pause and resume the last request must be a new
        // object, showing focus was asked again.
        Object asked = shadowOf(audio).getLastAudioFocusRequest();
        movie.pause().resume();
        assertTrue(asked != shadowOf(audio).getLastAudioFocusRequest());
    }

    @Test
    public void audioListPlaysNextAndPreviousAndShowsProgressPastThirtyFiveMinutes() throws Exception {
        // A 12-hour duration makes one of the 20 seek steps 36 minutes long, past the 35 minutes
        // the test name refers to.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12 * 3600000, 0));
        File dir = Files.createTempDirectory("audio").toFile();
        AudioActivity.playlist = files(dir, "one.mp3", "two.mp3", "three.mp3"); // as AudioActivity.start hands them over
        AudioActivity.startIndex = 0;
        AudioActivity audio = Robolectric.buildActivity(AudioActivity.class).setup().get();
        TextView title = audio.findViewById(com.velderex.receiver.lite.R.id.trackname);
        assertEquals("one", title.getText().toString());
        audio.findViewById(com.velderex.receiver.lite.R.id.next).performClick();
        assertEquals("two", title.getText().toString());
        // The first prev returns from two to one, and the second wraps from the first track to the
        // last, three.
        audio.findViewById(com.velderex.receiver.lite.R.id.prev).performClick();
        audio.findViewById(com.velderex.receiver.lite.R.id.prev).performClick();
        assertEquals("three", title.getText().toString());

        shadowOf(Looper.getMainLooper()).idle();
        SeekBar progress = audio.findViewById(android.R.id.progress);
        progress.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // one step of 12 h / 20 seeks to 36 min
        // 36 minutes is a twentieth of 720, so a bar at 50 after one step means its scale is 1000.
        assertEquals(50, progress.getProgress());
        // The 36:0 prefix accepts 36:00 to 36:09, leaving room for the idled second.
        assertTrue(((TextView) audio.findViewById(com.velderex.receiver.lite.R.id.currenttime)).getText().toString().startsWith("36:0"));
    }

    @Test
    public void pictureKeysStepFromThePictureSwipedTo() throws Exception {
        File dir = Files.createTempDirectory("pictures").toFile();
        ImageViewer.pendingImages = files(dir, "a.png", "b.png", "c.png"); // as ImageViewer.startViewer hands them over
        ImageViewer.startPosition = 0;
        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class).setup().get();
        ViewPager pager = viewer.findViewById(com.velderex.receiver.lite.R.id.pager);
        pager.setCurrentItem(2); // a swipe to the last picture
        // Right from the last of three pictures wraps to 0; stepping from the start position 0
        // would give 1 instead.
        viewer.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(0, pager.getCurrentItem());
        // Previous from 0 wraps back to the last index, 2.
        viewer.onKeyUp(KeyEvent.KEYCODE_MEDIA_PREVIOUS, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        assertEquals(2, pager.getCurrentItem());
    }
}
