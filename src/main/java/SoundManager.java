/*
 * Plays short tone effects and MIDI tunes through a request queue that the caller drains by
 * calling processQueue repeatedly. loadSounds fills shared tables where effects take slots 0 to
 * sfxCount-1 and tunes follow them. playSfx and playMusic only record a request, and processQueue
 * starts it. Starting a tune closes the queue until end of media, requeueCurrent or a teardown
 * reopens it. stopAll and requestStop leave a pending stop that the next processQueue call carries
 * out, and all state is static and shared with the player listener.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

class SoundManager {
	private static MIDlet midlet;
	/**
	 * When false, processQueue starts nothing new; a running tune or a pending stop keeps it
	 * false.
	 */
	private static boolean queueOpen = true;
	private static boolean stopPending = false;
	private static int currentIndex;
	private static boolean soundEnabled;
	private static int  queueSize = 0;
	/**
	 * The queue array holds four entries, but enqueue only ever stores into slot 0.
	 */
	private static final int QUEUE_CAPACITY = 4;
	private static int sfxCount;
	private static int musicCount;
	private static boolean loaded;
	private static Sound[] sfxSounds;
	private static byte[][] sfxData;
	private static String[] musicPaths;
	private static Player musicPlayer;
	private static int[] queue;
	/**
	 * PlayerEventListener sets and clears this from STARTED, STOPPED and END_OF_MEDIA events;
	 * while it is set, enqueue drops every request.
	 */
	static boolean musicPlaying = false;

	public SoundManager(MIDlet midlet) {
		SoundManager.midlet = midlet;
		currentIndex = -1;
		sfxCount = 0;
		musicCount = 0;
		soundEnabled = true;
		loaded = false;
	}

	public static void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
	}

	public static boolean isSoundEnabled() {
		return soundEnabled;
	}

	public static void loadSounds(String[] sfxNames, int sfxCount, String[] musicNames, int musicCount) {
		System.out.println("LoadSound ");
		try {
			// Effects and tunes share these tables, so each is sized for both. Tune slots in
			// sfxSounds and sfxData stay null, and effect slots in musicPaths stay null.
			sfxSounds = new Sound[sfxCount + musicCount];
			sfxData = new byte[sfxCount + musicCount][];
			musicPaths = new String[sfxCount + musicCount];
			queue = new int[QUEUE_CAPACITY];
			for (int i = 0; i < sfxCount; i++) {
				try {
					sfxData[i] = readResource("/" + sfxNames[i] + ".bin");
					sfxSounds[i] = new Sound(sfxData[i] ,Sound.FORMAT_TONE);
				} catch (Exception e) {
					// An effect that fails to load leaves its slot empty; processQueue skips it.
				}
			}

			try{
				for (int i = 0; i < musicCount; i++) {
					musicPaths[sfxCount + i] = "/" + musicNames[i] + ".mid";
					// Each pass closes the player before it, so only the last tune's prefetched player
					// stays.
					if (musicPlayer != null) {
						musicPlayer.close();
					}
					musicPlayer = Manager.createPlayer(midlet.getClass().getResourceAsStream(musicPaths[sfxCount + i]), "audio/midi");
					musicPlayer.addPlayerListener(new PlayerEventListener());
					musicPlayer.prefetch();
				}
			}catch(Exception ex)
			{
				// A failure at any tune leaves no music playable, since playMusic then rejects
				// every index.
				musicCount = 0;
			}


			// The parameters shadow the fields.
			SoundManager.sfxCount = sfxCount;
			SoundManager.musicCount = musicCount;

		} catch (Exception e) {
		}

		// Set even when loading throws, so isLoaded reports only that loading was attempted.
		loaded = true;
	}

	public static boolean hasMusic(){
		if(musicCount > 0) {
			return true;
		}
		return false;
	}
	public static void playSfx(int index, boolean repeat) {
		System.out.println("playSound " + index);
		// Example: with 5 effects loaded, index 5 is rejected here; tunes go through playMusic
		// instead.
		if(index < 0 || index >= sfxCount){
			return;
		}
		enqueue(index, repeat);
	}

	/**
	 * The repeat flag is ignored; only the range is checked.
	 */
	public static boolean isSfxIndex(int index, boolean repeat) {
		if(index < 0 || index >= sfxCount){
			return false;
		}
		return true;
	}

	public static void playMusic(int index, boolean repeat) {
		System.out.println("music " + index);
		if(index < 0 || index >= musicCount){
			return;
		}
		// Example: with 5 effects, tune 0 is queued as slot 5, where loadSounds stored its path.
		enqueue(index + sfxCount, repeat);
	}

	public static boolean isLoaded() {
		return loaded;
	}

	public static void requestStop() {
		stopPending = true;
		queueOpen = false;
	}

	public static void stopAll() {
		if (musicPlayer != null) {
			try {
				musicPlayer.stop();
				musicPlayer.close();
			} catch (Exception e) {
			}
		}

		musicPlayer = null;
		stopPending = false;
		queueOpen = true;
		queueSize = 0;
		// Leaves a stop pending, so the next processQueue call runs its teardown branch.
		stopPending = true;
		queueOpen = false;
		loaded = false;
	}

	// Only accepts a request while the queue is empty and no music is running.
	private static void enqueue(int index, boolean repeat) {
		if (!soundEnabled) {
			return;
		}
		if (queueSize < QUEUE_CAPACITY && !musicPlaying) {
			if (queueSize == 0) {
				queue[queueSize] = index;
				queueSize++;
			}
		}
	}

	private static byte[] readResource(String path) {
		byte[] data = null;
		InputStream in = null;
		try {
			in = midlet.getClass().getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads one byte at a time until read returns -1.
			int value = in.read();
			while (value >= 0) {
				out.write(value);
				value = in.read();
			}
			data = out.toByteArray();
		} catch (Exception e) {
		}
		// A missing resource gives a null stream, so the read throws and data stays null; this
		// close then throws too, and null is returned.
		try {
			in.close();
		} catch (Exception e) {
		}

		return data;
	}

	public static void processQueue() {
		// A pending stop is handled first and reopens the queue, but any queued request waits for
		// a later call.
		if (stopPending && !queueOpen) {
			if (musicPlayer != null) {
				try {
					musicPlayer.stop();
					musicPlayer.close();
				} catch (Exception e) {
				}
			}
			musicPlayer = null;
			stopPending = false;
			queueOpen = true;
			return;
		}
		if (queueSize > 0 && queueOpen) {
			// currentIndex starts at -1, so requeueCurrent before anything has started queues -1,
			// which is replaced by slot 2 here.
			if(queue[0] == -1)
				queue[0] = 2;

			int index = queue[0];

			if (queueSize > 1) {
				for (int k = 1; k < queueSize; k++) {
					queue[k - 1] = queue[k];
				}
			}
			queueSize--;

			// Effects play once at full gain without closing the queue, so the next call can start
			// another sound.
			if (index < sfxCount) {
				if (sfxSounds[index] != null) {
					sfxSounds[index].setGain(255);
					sfxSounds[index].play(1);
					currentIndex = index;
				}
			} else {
				try {

					// Blocks the queue until requeueCurrent, end of media or a teardown sets queueOpen
					// again.
					queueOpen = false;

					// A closed or missing player is rebuilt from the requested tune's resource.
					if ((musicPlayer == null) || (musicPlayer.getState() == Player.CLOSED)) {
						musicPlayer = Manager.createPlayer(midlet.getClass().getResourceAsStream(musicPaths[index]), "audio/midi");
						musicPlayer.addPlayerListener(new PlayerEventListener());
						musicPlayer.prefetch();
					}


					musicPlayer.start();
					currentIndex = index;

				} catch (Exception e) {
					// A player that can't be built or started leaves the queue open for later sounds.
					queueOpen = true;
				}
			}
		}
	}

	/**
	 * Puts the last started sound back as the only queued request and reopens the queue. The next
	 * processQueue call then rebuilds the player for a tune or replays an effect.
	 */
	public static void requeueCurrent() {
		// The old player is closed, whatever its state, before the reference is dropped.
		if (musicPlayer != null) {
			try {
				musicPlayer.close();
			} catch (Exception e) {
			}
		}

		try {
			queueOpen = true;
			queue[0] = currentIndex;
			queueSize = 1;
			musicPlayer = null;
		} catch (Exception e) {
		}
	}

	public static class PlayerEventListener implements PlayerListener {
		public void playerUpdate(Player player, String event, Object data) {
			try {
				if (event.equals(PlayerListener.STARTED)) {
					musicPlaying = true;
				}
				if (event.equals(PlayerListener.STOPPED)) {
					musicPlaying = false;
				}

				if (event.equals(PlayerListener.END_OF_MEDIA)) {
					// Cleared before playMusic because enqueue refuses requests while musicPlaying
					// is set.
					musicPlaying = false;
					try {
						SoundManager.musicPlayer.stop();
						SoundManager.musicPlayer.close();
					} catch (Exception e) {
					}
					SoundManager.musicPlayer = null;
					SoundManager.queueOpen = true;
					SoundManager.stopPending = false;
					// Restarts tune 0 after any tune ends, so music loops; enqueue makes no use of
					// the repeat flag.
					playMusic(0, true);
				}
			}catch(Exception ex){}
		}
	}
}
