package ti.dfusionmobile.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ti.dfusionmobile.tiInterface;

/**
 * Keeps one MediaPlayer per sound id. Once init has registered it, the native side drives it
 * through the public methods.
 */
public class tiSoundManager {

	// android mediaplayer for sound manager, FOR NOW do not support more than n
	// sounds simultaneously
	public static final int MAX_SIMULTANEOUS_SOUNDS = 50;

	private static final String LOGTAG = tiSoundManager.class.getName();

	private HashMap<Integer, MediaPlayer> _sounds;

	private Context _ctx;

	/**
	 * This list is static and replaced by every constructor, so a new manager discards the list of
	 * an earlier one.
	 */
	private static ArrayList<Integer> _onScenePausedSounds;

	// when true, sound files are handed to MediaPlayer through file descriptors,
	// otherwise through their path
	public static boolean _bIsWantedUsingFileDescriptors = false;

	// needed to know user media volume (can be different from call volume)
	public float _streamVolumeCurrent;
	public float _streamVolumeMax;

	public tiSoundManager(Context ctx) {
		_ctx = ctx;
		_next_id = 1;
		_sounds = new HashMap<Integer, MediaPlayer>();
		tiSoundManager._onScenePausedSounds = new ArrayList<Integer>();
	}

	public void init() {
		Log.i(LOGTAG, "SoundManager going to register with native SoundManager from tid=" +
				Thread.currentThread().getId());
		// The slash-separated name matches this class's package and name. Renaming either means
		// changing this string.
		tiInterface.getInstance().SDK_instanceRegisterSoundManager(this,
				"ti/dfusionmobile/sound/tiSoundManager");
		Log.i(LOGTAG, "SoundManager register done");

		AudioManager audioManager = (AudioManager) _ctx
				.getSystemService(Context.AUDIO_SERVICE);

		// needed to know user media volume (can be different from call volume)
		_streamVolumeCurrent = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		_streamVolumeMax = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	/* INTERNED CALLS FROM NATIVE SIDE */

	// Loads the sound from the given resource id and returns that same id
	// as sound id, -1 on error.
	public int add_media(int id_sound) {
		// 0 is never a valid Android resource id.
		if (id_sound == 0) {
			return -1;
		}

		MediaPlayer mp;

		Log.i(LOGTAG, "SoundManager: accessing sounds");

		// calls MediaPlayer.create, returns also ready to use MediaPlayer
		mp = MediaPlayer.create(this._ctx, id_sound);
		if (mp == null) {
			return -1;
		}

		if (_sounds != null && mp != null) {
			// The resource id is the key, so loading the same resource again replaces the mapped
			// player, which is released.
			MediaPlayer previous = _sounds.put(id_sound, mp);
			if (previous != null) {
				previous.release();
			}
		}

		return id_sound;
	}

	/**
	 * Give for each sound loaded a unique Id, do not support suppression of
	 * media for now. Depending on _bIsWantedUsingFileDescriptors the file is
	 * given to the player by file descriptor or by path.
	 * 
	 * @return -1 if error otherwise the new sound id
	 */
	public int add_media_fs(String filepath) {
		Log.i(LOGTAG, "SoundManager Adding media filepath: " + filepath);
		int id = 0;
		MediaPlayer mediaPlayer = null;

		if (_sounds != null) {
			// New players are refused once more than MAX_SIMULTANEOUS_SOUNDS are held.
			if (_sounds.size() > MAX_SIMULTANEOUS_SOUNDS) {
				Log.e(LOGTAG, "SoundManager Too much media loaded.");
				id = -1;
				return id;
			}

		}

		try {

			mediaPlayer = new MediaPlayer();

			if (_bIsWantedUsingFileDescriptors == true) { // WITH FILE DESCRIPTORS
				FileInputStream fd;

				fd = new FileInputStream(filepath);
				Log.i(LOGTAG, "SoundManager filestream [" + filepath + "]");

				// The id is taken before the data source is set. A later failure returns -1 but
				// the number stays used, so ids may have gaps.
				id = _next_id;
				_next_id++;

				try {
					mediaPlayer.setDataSource(fd.getFD());
				} finally {
					fd.close();
				}

			} else { // NO FILE DESCRIPTORS
				File file_sound = null;
				boolean bReadable = false;

				file_sound = new File(filepath);

				bReadable = file_sound.canRead();

				Log.i(LOGTAG, "SoundManager file [" + filepath + "] exists: "
						+ file_sound.exists() + " and can be read:" + bReadable);

				id = _next_id;
				_next_id++;

				mediaPlayer.setDataSource(filepath);

			}
			// prepare is synchronous. A file that cannot be opened or decoded ends here with
			// IOException and the result -1.
			mediaPlayer.prepare();
			mediaPlayer.setLooping(false);

			if (_sounds != null && mediaPlayer != null) {
				_sounds.put(id, mediaPlayer);
			}

		} catch (IOException e0) {
			Log.e(LOGTAG,
					"SoundManager Exception when trying to load/prepare a sound: "
							+ e0);
			id = -1;
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
		} catch (IllegalStateException e3) {
			Log.e(LOGTAG,
					"SoundManager Exception when trying to load/prepare a sound: "
							+ e3);
			id = -1;
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
		}
		return id;

	}

	public void onScenePause() {

		if (_sounds != null) {

			MediaPlayer mp = null;
			boolean state = false;

			// Only keys paused here are recorded, so onScenePlay does not resume sounds that were
			// paused individually.
			for (Map.Entry<Integer, MediaPlayer> ent : _sounds.entrySet()) {

				mp = ent.getValue();
				state = isPlaying(mp);
				if (state) {
					pause(mp);
					tiSoundManager._onScenePausedSounds.add(ent.getKey());
				}
			}
		}

	}

	public void onScenePlay() {

		Iterator<Integer> it = tiSoundManager._onScenePausedSounds.iterator();

		while (it.hasNext()) {
			Integer key = it.next();
			this.play(key);
		}

		// The list is cleared so that a second onScenePlay starts nothing.
		tiSoundManager._onScenePausedSounds.clear();

	}

	public void onSceneClose() {

		if (tiSoundManager._onScenePausedSounds != null) {
			tiSoundManager._onScenePausedSounds.clear();
		}

		if (_sounds != null) {

			MediaPlayer mp = null;

			for (Map.Entry<Integer, MediaPlayer> ent : _sounds.entrySet()) {

				mp = ent.getValue();
				// Each player is stopped and released, and its entry nulled, before the map is
				// emptied.
				stop(mp);
				if (mp != null) {
					mp.release();
				}
				ent.setValue(null);
				mp = null;
			}
			_sounds.clear();
		}

		Log.i(LOGTAG, "onSceneClose : end");
	}

	/** DIRECT CALLS FROM JAVA SIDE **/

	public boolean play(int mI_idx) {

		if (_sounds == null) {
			return false;
		}

		if (mI_idx < 0) {
			return false;
		}

		MediaPlayer mp = null;
		boolean state = false;

		mp = _sounds.get(mI_idx);
		if (mp == null) {
			return false;
		}

		state = mp.isPlaying();
		if (state == false) {
			// start resumes a paused player and restarts a completed non-looping one from the
			// beginning.
			mp.start();
		}

		return true;
	}
	
	private boolean pause(MediaPlayer mp) {
		
		boolean state = false;
		
		if (mp != null) {
			state = mp.isPlaying();
			if (state) {
				mp.pause();
				state = true;
			}
		}
		
		return state;
	}

	public boolean pause(int mI_idx) {
		
		boolean state = true;
		MediaPlayer mp = null;

		if (state == true) {
			state = (_sounds != null);
		}

		if (state == true) {
			state = (mI_idx >= 0);
		}

		if (state == true) {
			mp = _sounds.get(mI_idx);
			if (mp == null) {
				state = false;
			}
		}

		if (state) {
			
			state = pause(mp);
			
		}

		return state;
	}

	private boolean stop(MediaPlayer mp) {
		
		boolean state = false;
		
		
		if (mp != null) {
			state = mp.isPlaying();
			if (state) {
				// A stopped MediaPlayer must be prepared again before start. prepare plus
				// seekTo(0) leaves it ready to replay from the start. Paused players are left as
				// they are.
				mp.stop();
				try {
					mp.prepare();
					mp.seekTo(0);
				} catch (IOException e0) {
					Log.e(LOGTAG,
							"SoundManager Exception when trying to stop a sound.");
				} catch (IllegalStateException e1) {
					Log.e(LOGTAG,
							"SoundManager Exception when trying to stop a sound.");
				}
				state = true;
			}
		}
		
		return state;
	}
	
	
	public boolean stop(int mI_idx) {
		
		boolean state = true;
		MediaPlayer mp = null;

		if (state == true) {
			state = (_sounds != null);
		}

		if (state == true) {
			state = (mI_idx >= 0);
		}

		if (state == true) {
			mp = _sounds.get(mI_idx);
		}

		if (state == true) {
			state = stop(mp);
		}

		return state;
	}

	private boolean isPlaying(MediaPlayer mp) {
		
		boolean state = false;
		
		if (mp != null) {
			state = mp.isPlaying();
		}
		
		return state;
	}
	
	public boolean isPlaying(int mI_idx) {
		
		boolean state = true;
		MediaPlayer mp = null;

		if (state == true) {
			state = (_sounds != null);
		}

		if (state == true) {
			state = (_sounds.size() != 0);
		}

		if (state == true) {
			state = (mI_idx >= 0);
		}

		if (state == true) {
			state = false;
			// add_media_fs ids start at 1, so 0 can safely mean "any sound".
			if (mI_idx == 0) { // 0 means: is any sound playing
				for (MediaPlayer m : _sounds.values()) {
					state = isPlaying(m);
					if (state == true) {
						break;
					}
				}
			} else {
				mp = _sounds.get(mI_idx);
				state = isPlaying(mp);
			}
		}
		return state;
	}


	// USABLE both for uniform media (all sounds, id 0) or specific media (id given)
	/**
	 * Sets the same gain on left and right channels.
	 * 
	 * @return 0 if OK or no sounds, -1 if the id is negative, 1 if the volume
	 *         is out of bounds
	 */
	public int setVolume(int mI_idx, float volumeFactor) {

		if (_sounds == null) {
			return 0;
		}

		if (mI_idx < 0) {
			return -1;
		}

		// setvolume: only allowed from 0.0 to 3.0
		float absF = Math.abs(volumeFactor);

		// abs turns a negative factor positive, so -0.5 is applied as 0.5.
		if ((absF < 0.0) || (absF > 3.0)) {
			Log.i(LOGTAG,
					"SoundManager setVolume out of bounds : 0.0 to 3.0 is allowed, but passed "
							+ absF + " = ignoring");
			return 1;
		}

		MediaPlayer mp = null;

		if (!_sounds.isEmpty()) {

			// Id 0 applies the volume to every player.
			if (mI_idx == 0 || _sounds.isEmpty()) {
				// operate on all players
				Iterator<MediaPlayer> iterator = _sounds.values().iterator();
				while (iterator.hasNext()) {
					mp = iterator.next();
					if (mp != null) {
						mp.setVolume(absF, absF);
					}
				}
			} else {
				mp = _sounds.get(mI_idx);
				if (mp != null) {
					mp.setVolume(absF, absF);
				}
			}
		}

		return 0;
	}

	// Set loop for not only music but especially sound
	// (needed for tile map ...)
	// TODO TBC: useful?
	public boolean setLooping(int mI_idx, boolean bIsLooping) {
		MediaPlayer mp = null;

		boolean state = true;

		if (state == true) {
			state = (_sounds != null);
		}

		if (state == true) {
			state = (mI_idx >= 0);
		}

		if (state == true) {
			mp = _sounds.get(mI_idx);
			state = (mp != null);
		}

		if (state == true) {
			mp.setLooping(bIsLooping);
		}

		return state;
	}

	// Step into sound
	// E.g:
	// - Play sound (mediaplayer)
	// - Step into to 5 seconds
	//
	// Note seeking can be slow and imprecise
	public int seekTo(int mI_idx, int siStepIntoMilliSeconds) {
		MediaPlayer mp = null;

		boolean state = true;

		if (state == true) {
			state = (_sounds != null);
		}

		if (state == true) {
			state = (mI_idx >= 0);
		}

		if (state == true) {
			mp = _sounds.get(mI_idx);
			state = (mp != null);
		}

		if (state == true) {
			// Returns 0 when the seek was issued and -1 for an unknown or negative id.
			mp.seekTo(siStepIntoMilliSeconds);
		}

		return state ? 0 : -1;
	}

	/**
	 * Starts at 1 in the constructor and grows with every file load, including failed ones. Ids
	 * are never reused.
	 */
	int _next_id;

	private boolean java_test_fun(int value) {
		System.out
				.println("tiSoundManager Java to JNI communication test: JNI bridge established: "
						+ value);
		return true;
	}
}
