/*
 * Loads WAV sound effects and MIDI music into one shared array of media players and starts them
 * one at a time. All state is static. The constructor must run first, because it stores the MIDlet
 * used to find resources. loadSound then fills the array with effects first and music after them.
 * playSound and playMusic check their index and pass an array slot to playIt, which remembers the
 * last player it started and will not interrupt it while it is still running.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

//////////////////////////////////////////////////////////////////////////////////////
//
//	DDLSound Class.
//
//////////////////////////////////////////////////////////////////////////////////////

class DDLSound
{
	//////////////////////////////////////////////////////////////////////////////////////
	//
	//	Member Variables.
	//
	//////////////////////////////////////////////////////////////////////////////////////
	
	private static MIDlet		m_Parent;
	/**
	 * When false, playIt returns at once without playing and still reports success.
	 */
	private static boolean		m_SoundOn;
	private static int			m_numSound;
	private static int			m_numMusic;
	/**
	 * Slot of the last player that playIt started, or -1 when there is none or after stopAllSound.
	 */
	private static int			m_prevSound;
	/**
	 * Effects fill slots 0 to m_numSound-1, and music tracks follow from slot m_numSound onward.
	 */
	private static Player[]		m_soundFx;
	private static boolean m_SoundLoaded;			//return the status of loading sound
	//used to test errors
    public static String stopException;
    public  static boolean _afterInter=false;
    /**
     * Set to false only when playIt throws during playback, so a muted call counts as success.
     */
    public  static boolean _succedPlay=true;

	//////////////////////////////////////////////////////////////////////////////////////
	//
	//	Constructors.
	//
	//////////////////////////////////////////////////////////////////////////////////////
	
	public DDLSound(MIDlet parent)
	{
		m_Parent = parent;
		m_prevSound = -1;
		m_numSound = 0;
		m_numMusic = 0;
		m_SoundOn = true;
		m_SoundLoaded=false;
	}

	//////////////////////////////////////////////////////////////////////////////////////
	//
	//	Member Functions.
	//
	//////////////////////////////////////////////////////////////////////////////////////
	
	public static void setSoundOnOff(boolean on)
	{
		m_SoundOn = on;
	}

	//////////////////////////////////////////////////////////////////////////////////////
	//return true if sound is enabled (no mute)
	public static boolean soundIsEnabled()
	{
		return m_SoundOn ;
	}

	//////////////////////////////////////////////////////////////////////////////////////

	
	public static void loadSound(String musicNames[], int nbSound, String nameMusic[], int nbMusic)
	{
		// The last two effect names are never loaded; for example, nbSound 10 loads names 0 to 7.
		nbSound=nbSound-2;
		System.out.println("LoadSound ");
		try{
			m_soundFx = new Player[nbSound+nbMusic];
			for(int i = 0; i < nbSound; ++i){
				// An effect that fails to load leaves its slot null; playIt skips it.
				try{
				m_soundFx[i] = Manager.createPlayer(m_Parent.getClass().getResourceAsStream("/" + musicNames[i] + ".wav"), "audio/wav");
				}catch(Exception e){}
			}
			// If any music file fails, the music count becomes zero, so playMusic rejects every
			// track even though earlier music players stay in the array.
			try{
			for(int i = 0; i < nbMusic; ++i)
			{

				m_soundFx[nbSound+i] = Manager.createPlayer(m_Parent.getClass().getResourceAsStream("/" + nameMusic[i] + ".mid"), "audio/midi"); 
			}}catch(Exception e){nbMusic=0;}
			// The counts are stored only if the array was created, but m_SoundLoaded becomes true
			// either way.
			m_numSound = nbSound;
			m_numMusic = nbMusic;
		} catch(Exception e){}
		m_SoundLoaded=true;
	}
	
	//return true if music tracks were loaded
	public static boolean musicAvailable()
	{
		if(m_numMusic>0)
		  	return true;
		return false;
	}	//////////////////////////////////////////////////////////////////////////////////////

	public static void playSound(int i, boolean loop)
	{
		System.out.println("playSound " + i);
		// Only effect slots can be reached here; music indices are rejected.
		if(i < 0 || i >= m_numSound){
			return;
		}
		playIt(i,loop);
	}
    //////////////////////////////////////////////////////////////////////////////////////
	//ask if the sound is available
	public static boolean isSoundEffectAvailable(int num, boolean loop)
	{
		if(num < 0 || num >= m_numSound)
			return false;		
		return true;
	}
	//////////////////////////////////////////////////////////////////////////////////////
	//recreate the music player from /music.mid and play it
	public static void playMusic(int i, boolean loop)
	{

		System.out.println("music " + i);
		System.out.println("nb music  " + m_numMusic);

		if(i < 0 || i >= m_numMusic)
			return;
		// The old player is closed and a collection requested before the slot is refilled from
		// the one file. If creation fails, the slot stays null and playIt returns without playing.
		try{
			if(m_soundFx[i+m_numSound] != null) m_soundFx[i+m_numSound].close();
		}catch(Exception e){}
		m_soundFx[i+m_numSound]=null;
		System.gc();
		try{
			m_soundFx[i+m_numSound]= Manager.createPlayer(m_Parent.getClass().getResourceAsStream("/music.mid"), "audio/midi"); 				
		}catch(Exception e){stopException=e.getMessage();}
		// The slot is offset by the effect count; for example, with 8 effects, track 0 plays from
		// slot 8.
		playIt(i+m_numSound,loop);
		
	}
	//////////////////////////////////////////////////////////////////////////////////////
	
	public static boolean isLoaded()
	{
        return m_SoundLoaded;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	public static void stopAllSound()
	{
		try{
			if(m_prevSound >= 0){
				// stop and deallocate keep the player in its slot, so a later playIt can prefetch
				// it again.
				m_soundFx[m_prevSound].stop();
				m_soundFx[m_prevSound].deallocate();
			}
			m_prevSound = -1;
		}catch(Exception e){}
	}
	//////////////////////////////////////////////////////////////////////////////////////
	//close all sound objects 
	public static void stopAndClose()
	{
		try{
			for(int i = 0; i < m_numSound+m_numMusic; ++i){
				m_soundFx[i].stop();
				m_soundFx[i].close();
			}
		}catch(Exception e){ }
		// The loaded flag is cleared even if a stop or close throws partway through the loop.
		m_SoundLoaded=false;		
	}
	//////////////////////////////////////////////////////////////////////////////////////
	//release previous sound if it is no longer playing	
	//start the new sound
  	//////////////////////////////////////////////////////////////////////////////////////

	private static void playIt(int n, boolean isRepeat)
	{
                if (!m_SoundOn)
                {
                    _succedPlay=true;
                    return;
                }
		if(m_soundFx[n] == null)
			return;
		try
		{
            _succedPlay=true;
			// While the previous player is still running, the new request is dropped rather than
			// queued, and _succedPlay stays true.
			if(m_prevSound >= 0 && (m_soundFx[m_prevSound].getState() == Player.STARTED))
			{
				return;
			}
			if(m_prevSound >= 0){
				// The finished previous player gives up its resources before the new one
				// prefetches, so only one player holds them at a time.
				m_soundFx[m_prevSound].deallocate();
			}
			m_soundFx[n].prefetch();
			if(isRepeat){
				// A loop count of -1 makes the player repeat until it is stopped.
				m_soundFx[n].setLoopCount(-1);

			}else{
				m_soundFx[n].setLoopCount(1);	
			}
			m_soundFx[n].start();
			// The slot is recorded only after start returns, so a failed start leaves the earlier
			// index in place.
			m_prevSound = n;
		}catch(Exception e)
		{
            _succedPlay=false;
		}
	}
}
//////////////////////////////////////////////////////////////////////////////////////
//
//	EOF.
//
//////////////////////////////////////////////////////////////////////////////////////
