/*
 * Tests the gallery under Robolectric with a stub server per test: the album grid, one album's
 * items, adding photos and video links, sharing into an album, and video playback. A grid check
 * compares the cells' texts joined with " / " in order, so each assertion fixes both which items
 * are shown and their order. The tall screen qualifier leaves room for every cell to be laid out;
 * only laid-out cells are children of the RecyclerView, and only children have texts. Picker
 * results and share intents are handed straight to the activities. The video tests fire the
 * SurfaceView callbacks and read the media player through Robolectric shadows after
 * AppHost.streamVideos.
 */
package com.brirotro.edu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.TextView;

import com.brirotro.edu.AppHost;
import com.brirotro.edu.R;
import com.brirotro.edu.activity.GalleryInnerActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.activity.VideoStreamActivity;
import com.brirotro.edu.stub.Server;
import com.welrevo.activities.MyGalleryPickerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The gallery (menu 19): albums, one album's photos and videos, adding to it, sharing into it, playing a video. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h1400dp")
public class GalleryTest {

    private Server server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() throws InterruptedException {
        AppHost.stop(server);
    }

    private static SuperActivity albums(Intent intent) {
        // setClass keeps the action, type and extras the caller put on the intent, which the share
        // tests rely on. It then aims the intent at the host screen with menu 19.
        return AppHost.start(SuperActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 19));
    }

    private static GalleryInnerActivity album(String id, String name) {
        return AppHost.start(GalleryInnerActivity.class, new Intent(RuntimeEnvironment.getApplication(), GalleryInnerActivity.class)
                .putExtra("category_id", id).putExtra("category_name", name));
    }

    /** The grid's texts once it shows the text. */
    private static String grid(Activity screen, String text) throws InterruptedException {
        RecyclerView grid = screen.findViewById(R.id.rv);
        // The wait ends once the text appears anywhere in the grid's joined texts. The full joined
        // string is returned so that callers can compare it exactly.
        assertTrue(text, AppHost.await(() -> AppHost.texts(grid).contains(text), 10000));
        return AppHost.texts(grid);
    }

    private static View cell(Activity screen, String text) throws InterruptedException {
        grid(screen, text);
        RecyclerView grid = screen.findViewById(R.id.rv);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Needs an exact match with a single cell's texts. A text found only across several
            // cells ends in the AssertionError below.
            if (AppHost.texts(grid.getChildAt(i)).equals(text)) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError(text);
    }

    private static Intent shared(Intent intent) {
        return intent.setAction(Intent.ACTION_SEND);
    }

    @Test
    public void studentSeesTheAlbumsAndCannotCreateOne() throws Exception {
        AppHost.signedIn("aarav", "aarav123");
        SuperActivity screen = albums(new Intent());
        assertEquals("Annual Day / Sports Day", grid(screen, "Sports Day"));
        assertFalse(screen.findViewById(R.id.fab_add_album).isShown());
    }

    @Test
    public void facultyCreatesAnAlbumWhichOpensAndAnEmptyNameGetsTheScreensMessage() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        SuperActivity screen = albums(new Intent());
        grid(screen, "Sports Day");
        screen.findViewById(R.id.fab_add_album).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // An empty name shows a message and creates nothing.
        dialog.findViewById(R.id.bt_add).performClick();
        assertEquals("Album name can't be empty!", ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.et_album_name)).setText("Science fair");
        dialog.findViewById(R.id.bt_add).performClick();
        // A named album opens at once with its name in the toolbar and the empty-album message.
        Activity opened = AppHost.next(10000);
        assertTrue(opened instanceof GalleryInnerActivity);
        assertEquals("Science fair", ((TextView) opened.findViewById(R.id.tvToolbarTitle)).getText().toString());
        assertTrue(AppHost.await(() -> AppHost.texts(opened).contains("No photos or videos in this album yet"), 10000));
        // On the reopened album list, the new album's cell shows "No photos yet" before its name.
        assertEquals("Annual Day / Sports Day / No photos yet / Science fair", grid(albums(new Intent()), "Science fair"));
    }

    @Test
    public void anAlbumShowsItsPhotosVideosAndLinksAndAPhotoOpensFullScreen() throws Exception {
        AppHost.signedIn("aarav", "aarav123");
        GalleryInnerActivity album = album("801", "Annual Day");
        assertEquals("stage.png / prize-giving.png / group-dance.mp4 / YouTube video", grid(album, "YouTube video"));
        assertFalse(album.findViewById(R.id.fab_add).isShown());

        // The tapped cell is at index 1, and the full-screen pager opens at the same index.
        cell(album, "prize-giving.png").performClick();
        assertTrue(album.findViewById(R.id.containerFullScreen).isShown());
        assertEquals("prize-giving.png", ((TextView) album.findViewById(R.id.tvImageName)).getText().toString());
        assertEquals(1, ((android.support.v4.view.ViewPager) album.findViewById(R.id.viewPager)).getCurrentItem());
        // Back closes the full-screen view first and leaves the album screen open.
        album.onBackPressed();
        assertFalse(album.findViewById(R.id.containerFullScreen).isShown());
        assertFalse(album.isFinishing());
    }

    @Test
    public void facultyAddsTwoPhotosFromThePicker() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        File first = AppHost.deviceFile("class-photo-1.png", AppHost.picture());
        File second = AppHost.deviceFile("class-photo-2.png", AppHost.picture());
        GalleryInnerActivity album = album("802", "Sports Day");
        grid(album, "relay-race.png");
        album.findViewById(R.id.fab_add).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AppHost.idle();
        Intent picker = shadowOf(album).getNextStartedActivity();
        assertEquals(MyGalleryPickerActivity.class.getName(), picker.getComponent().getClassName());

        // The two picked paths are uploaded and appended after the album's two seeded items, in
        // the order they were picked.
        shadowOf(album).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("selectedImagePathArray", new String[] {first.getPath(), second.getPath()}));
        assertEquals("relay-race.png / long-jump.mp4 / class-photo-1.png / class-photo-2.png", grid(album, "class-photo-2.png"));
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
    }

    @Test
    public void facultyAddsAYouTubeLinkAndTextThatIsNoneGetsTheScreensMessage() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        GalleryInnerActivity album = album("802", "Sports Day");
        grid(album, "long-jump.mp4");
        // Option 1 of the add dialog asks for a link. The first text is not a video link and the
        // second is, so only one video cell is added.
        for (String link : new String[] {"www.example.com/video", "https://www.youtube.com/watch?v=Xy12Ab34Cd5"}) {
            album.findViewById(R.id.fab_add).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
            AppHost.idle();
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) ask.findViewById(R.id.etYoutubeLink)).setText(link);
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppHost.idle();
        }
        assertEquals("relay-race.png / long-jump.mp4 / YouTube video", grid(album, "YouTube video"));
        assertTrue(AppHost.await(() -> "YouTube video added to Sports Day".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // showedToast checks every toast shown, not only the latest, so the earlier refusal
        // message can still be found.
        assertTrue(ShadowToast.showedToast("This is not a link to a YouTube video."));
    }

    @Test
    public void aVideoPlaysInTheVideoScreen() throws Exception {
        AppHost.signedIn("aarav", "aarav123");
        GalleryInnerActivity album = album("801", "Annual Day");
        cell(album, "group-dance.mp4").performClick();
        Intent play = shadowOf(album).getNextStartedActivity();
        assertTrue(play.getStringExtra("videoUrl").endsWith("/uploads/gallery/801/group-dance.mp4"));

        AppHost.streamVideos();
        VideoStreamActivity video = AppHost.start(VideoStreamActivity.class, play);
        SurfaceView surface = video.findViewById(R.id.surface);
        // Each registered callback is given surfaceCreated by hand so the screen goes on to
        // prepare the player.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        MediaController controller = ReflectionHelpers.getField(video, "mediaController");
        assertTrue(AppHost.await(controller::isShowing, 10000));
        MediaPlayer player = ReflectionHelpers.getField(video, "mediaPlayer");
        // The prepared player reports a duration of 12000.
        assertEquals(12000, player.getDuration());
        video.start();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }

    @Test
    public void aVideoLeftWhileItPlaysWithItsControlsShownClosesQuietly() throws Exception {
        AppHost.signedIn("aarav", "aarav123");
        AppHost.streamVideos();
        // An ActivityController is used so that the test can pause and stop the screen itself.
        // setup() takes it through create, start and resume.
        ActivityController<VideoStreamActivity> screen = Robolectric.buildActivity(VideoStreamActivity.class, new Intent(RuntimeEnvironment.getApplication(), VideoStreamActivity.class)
                .putExtra("videoUrl", server.baseUrl() + "/V2.16.1/uploads/gallery/801/group-dance.mp4")).setup();
        VideoStreamActivity video = screen.get();
        SurfaceView surface = video.findViewById(R.id.surface);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        MediaController controller = ReflectionHelpers.getField(video, "mediaController");
        assertTrue(AppHost.await(controller::isShowing, 10000));
        video.start();
        View shownArea = video.findViewById(R.id.exam_mainContainer);
        // Two taps on the shown area come before leaving, so the controls are showing when the
        // screen is paused and stopped.
        shownArea.performClick();
        shownArea.performClick();
        AppHost.idle();

        screen.pause().stop();
        // The condition is never true, so this line only waits out 1500 and its result is ignored.
        AppHost.await(() -> false, 1500);
        assertFalse(controller.isShowing());
    }

    @Test
    public void aVideoThatIsNotThereGetsTheScreensMessage() throws Exception {
        AppHost.signedIn("aarav", "aarav123");
        AppHost.streamVideos();
        VideoStreamActivity video = AppHost.start(VideoStreamActivity.class, new Intent(RuntimeEnvironment.getApplication(), VideoStreamActivity.class)
                .putExtra("videoUrl", server.baseUrl() + "/V2.16.1/uploads/gallery/801/missing.mp4"));
        SurfaceView surface = video.findViewById(R.id.surface);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        TextView status = video.findViewById(R.id.noRecordTextView);
        assertTrue(AppHost.await(status::isShown, 10000));
        // A URL the server has no file for ends in the status message rather than in playback.
        assertEquals("Oops! No Internet Connection or Video not found on server!", status.getText().toString());
    }

    @Test
    public void anImageSharedIntoTheAppLandsInTheAlbumChosen() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        File photo = AppHost.deviceFile("class-photo-1.png", AppHost.picture());
        // An image share carries the type image/png and the file's Uri under "ParcelableExtra". An
        // instruction to choose an album is shown while the share is pending.
        SuperActivity screen = albums(shared(new Intent()).setType("image/png").putExtra("ParcelableExtra", Uri.fromFile(photo)));
        assertTrue(screen.findViewById(R.id.tvAlbumSelectionInstruction).isShown());
        cell(screen, "Sports Day").performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        // Once an album is chosen, the instruction goes away and the started intent takes the
        // shared image on to that album.
        assertFalse(screen.findViewById(R.id.tvAlbumSelectionInstruction).isShown());

        GalleryInnerActivity album = AppHost.start(GalleryInnerActivity.class, opened);
        assertEquals("relay-race.png / long-jump.mp4 / class-photo-1.png", grid(album, "class-photo-1.png"));
    }

    @Test
    public void aSharedYouTubeLinkGoesOnToTheAlbumChosen() throws Exception {
        AppHost.signedIn("teacher1", "teacher123");
        // A shared text carries the link under "YouTubeLink". The chosen album gains a second
        // video cell after its seeded one.
        SuperActivity screen = albums(shared(new Intent()).setType("text/plain").putExtra("YouTubeLink", "https://youtu.be/Xy12Ab34Cd5"));
        cell(screen, "Annual Day").performClick();
        GalleryInnerActivity album = AppHost.start(GalleryInnerActivity.class, shadowOf(screen).getNextStartedActivity());
        assertTrue(AppHost.await(() -> "YouTube video added to Annual Day".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("stage.png / prize-giving.png / group-dance.mp4 / YouTube video / YouTube video", grid(album, "YouTube video / YouTube video"));
    }
}
