import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FIFAWC extends MIDlet
{

    public static FIFAWC instance = null;

    public GameCore canvas;

    // Looks for "0.4.2" in bytes 2000..2999 of the buffer and overwrites it
    // with the MIDlet-Version property (or "9.1.1" when it is not set).
    public static void patchVersion(byte data[])
    {
        byte[] searchPattern = { '0', '.', '4', '.', '2' };
        byte[] newVersion = { '9', '.', '1', '.', '1' };

        // Reads instance, so call this only after the constructor has run.
        String specifiedVersion = instance.getAppProperty("MIDlet-Version");
        if(specifiedVersion != null) {
            newVersion = new byte[specifiedVersion.length()];
            for (int i=0; i<newVersion.length; i++) {
                // Each char is cut to its low byte. The copy is as long as the property, so "1.0"
                // rewrites three bytes and "10.2.3" rewrites six.
                newVersion[i] = (byte) specifiedVersion.charAt(i);
            }
        }

        int searchStart = 2000;
        int searchEnd = 3000;

        // Comparison reads up to data[3003], so the buffer must hold at least 3004 bytes.
        for (int pos=searchStart; pos< searchEnd; pos++) {
            if (data[pos] == searchPattern[0]) {
                boolean match = true;
                for (int i=1, j=pos+1; i< searchPattern.length; i++, j++) {
                    if (data[j] != searchPattern[i]) {
                        match = false;
                        // The bytes that matched hold no '0', but the one that failed may.
                        pos += i - 1;
                        break;
                    }
                }
                if (match) {
                    for (int i=0, j=pos; i< newVersion.length; i++, j++) {
                        data[j] = newVersion[i];
                    }
                    // Only the first match is rewritten.
                    return;
                }
            }
        }
    }


	public FIFAWC()
	{
		// Set before GameCore is built, so patchVersion can be called from here on.
		instance = this;
		canvas = new GameCore(this);
	}

	public void startApp()
	{
		if(canvas != null)
		{
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startThread();
		}
	}

	public void pauseApp()
	{
		GameCore.resyncClock = true;

		if(canvas != null)
		{
			if(GameCore.appMode == 5 ||
			   GameCore.appMode == 9)
			{
				GameCore.pauseRequested = true;
				GameCore.resyncClock = true;
			}

			if(GameCore.gameScreen != null)
			{
				GameScreen.pendingRepaints = 10;
			}
		}

		GameCore.running = false;
	}

	public void destroyApp(boolean unconditional)
	{
		if(canvas != null)
		{
			if(GameCore.soundManager != null)
			{
				SoundManager.stopAll();
			}
		}
	}
}
