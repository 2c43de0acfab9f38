package ti.dfusionmobile.sound;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import standin.ShadowEngineLibrary;
import ti.dfusionmobile.ComponentTestBase;
import ti.dfusionmobile.tiComponent;

/** The engine's sounds, through the sound manager that the renderer registers with it. */
public class tiSoundManagerTest extends ComponentTestBase {

	private static final String SOUND = "/sdcard/ti/sound.ogg";

	@Before
	public void declareSounds() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SOUND), new MediaInfo(1000, 0));
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/ti/broken.ogg"), new IOException());
	}

	private static Object engineCall(String method, Object... args) throws Exception {
		return ShadowEngineLibrary.call(ShadowEngineLibrary.soundManager, method, args);
	}

	@Test
	public void engineSoundsPlayPauseAndStop() throws Exception {
		startAndDraw(1);
		int id = (Integer) engineCall("add_media_fs", SOUND);
		assertEquals(1, id);

		assertEquals(true, engineCall("play", id));
		assertEquals(true, engineCall("isPlaying", 0));
		assertEquals(true, engineCall("pause", id));
		assertEquals(false, engineCall("isPlaying", id));
		engineCall("play", id);
		assertEquals(true, engineCall("stop", id));
		assertEquals(false, engineCall("isPlaying", 0));
		assertEquals(true, engineCall("setLooping", id, true));
		assertEquals(0, engineCall("seekTo", id, 500));
	}

	@Test
	public void soundCallRules() throws Exception {
		startAndDraw(1);
		int id = (Integer) engineCall("add_media_fs", SOUND);

		assertEquals("a file the device cannot open", -1, engineCall("add_media_fs", "/sdcard/ti/broken.ogg"));
		assertEquals("ids are not reused after a failure", 3, engineCall("add_media_fs", SOUND));
		assertEquals("volume out of 0..3", 1, engineCall("setVolume", id, 3.5f));
		assertEquals(0, engineCall("setVolume", 0, 2.0f));
		assertEquals(-1, engineCall("setVolume", -1, 1.0f));
		assertEquals("unknown id", -1, engineCall("seekTo", 99, 0));
		assertEquals(false, engineCall("play", 99));
		assertEquals(false, engineCall("setLooping", 99, true));
	}

	@Test
	public void fileDescriptorRequestOpensTheFileItself() throws Exception {
		component.postRequest(tiComponent.REQ__SET_SOUNDMANAGER_USES_FILEDESCRIPTORS, new String[0]);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		File file = File.createTempFile("sound", ".ogg");
		file.deleteOnExit();
		startAndDraw(1);

		assertEquals(1, engineCall("add_media_fs", file.getPath()));
		assertEquals("the player knows the path, but the file is not there", -1, engineCall("add_media_fs", SOUND));
	}

	@Test
	public void playingSoundsPauseAndResumeWithTheScenario() throws Exception {
		startAndDraw(1);
		component.playScenario();
		draw(1);
		int id = (Integer) engineCall("add_media_fs", SOUND);
		engineCall("play", id);

		component.pauseScenario();
		draw(1);
		assertEquals(false, engineCall("isPlaying", id));
		component.playScenario();
		draw(1);
		assertEquals(true, engineCall("isPlaying", id));
	}
}
