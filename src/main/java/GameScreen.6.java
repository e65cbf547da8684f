import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every method shares one screen.
 */
class GameScreen
{
	static private GameCore	core;
	static private Image	arrowImage;
	static private byte[]	arrowBytes;
	static private byte[]	byteBuffer;
	static private int[]	lineHeights;
	static private int		lastEntry;
	static private int		bottomOverflow;
	static private int		nextState;
	static private boolean	dirty;
	static private String	slotPattern = "xxx88xxxxxxxxxxxxxx88x88x88x88x88x88x88";
	
	public static byte[][]	paletteTable;
	public static byte[]	levelBytes;
	
	static private byte[]	cellValues;
	static private byte[]	flagBytes;
	static private byte[]	mapMarks;
	static private byte[]	buffer;
	
	static private byte		cursorX;
	static private boolean	doubled;			// set when the player's entry sits in the second half of the round-3 group
	static private byte		cursorY;
	static private byte		keyState;
	
	/**
	 * Indexed by pairing position, so positions run only up to 31.
	 */
	static private byte[]	encodingTable = new byte[] { 10, 4, 20, 7, 8, 19, 28, 25, 1, 14, 23, 18, 17, 12, 0, 21, 13, 11, 31, 6, 3, 5, 2, 15, 9, 26, 16, 27, 24, 30, 29, 22 };
	
	public static int		mode;
	public static int		cursor;
	static private int		knockoutCount;
	static private int		cellCount;
	static private byte[]	counts;
	public static int		curIndex;
	public static int[]		scores;
	static private byte[]	tileBuffer;
	static private byte[][]	groupMatches;
	/**
	 * Columns per entry: 0 counts pairings played, 1 to 3 the outcomes, 4 the points.
	 */
	static private short[][]	pairCounts;
	static private Image[]	cursorImages;
	
	static private String[][]	menuItems;
	static private String[][]	codes;
	static private int[]		digitBuffer;
	static private String[]		labels;
	
	static private Image[]		gameImages;
	static private int		fillCount;
	static private int		pageCount;
	static private boolean	finished;
	
	public static void drawTextEntry( Graphics g, int textEntry, int x, int y, int anchor )
	{
		int i = 0;
		
		// i ends one past the zero byte, so the terminator is inside the drawn length. A row
		// without a zero byte throws ArrayIndexOutOfBoundsException.
		while ( paletteTable[textEntry][i++] != 0 )
		{
		}
		
		y++;
		
		drawText( g, paletteTable[textEntry], 0, i, x, y, anchor );
	}
	
	static private void drawFrameCorners( Graphics g, int mask )
	{
		int cx = 64;
		int cy = 128;
		
		// left of centre
		if ( ( mask & 0x01 ) != 0 )
		{
			// Half of arrowBytes[12], rounded up, then made even by clearing bit 0: 13 gives 7,
			// then 6. Addition binds tighter than the shift.
			int x = cx - ( arrowBytes[0] + ( ( arrowBytes[12] + 1 >> 1 ) & 0x00fffffe ) + 2 );
			int y = cy - ( arrowBytes[13] + ( arrowBytes[1] >> 1 ) );
			
			GameCore.drawSprite( g, arrowImage, arrowBytes, 0, x, y, true );
		}
		
		// right of centre
		if ( ( mask & 0x02 ) != 0 )
		{
			int x = cx + ( ( arrowBytes[12] + 1 >> 1 ) & 0x00fffffe ) + 1;
			int y = cy - ( arrowBytes[13] + ( arrowBytes[1] >> 1 ) );
			
			GameCore.drawSprite( g, arrowImage, arrowBytes, 1, x, y, true );
		}
		
		// centred, upper
		if ( ( mask & 0x04 ) != 0 )
		{
			int x = cx - ( arrowBytes[12] + 1 >> 1 );
			int y = cy - ( arrowBytes[13] << 1 );
			
			GameCore.drawSprite( g, arrowImage, arrowBytes, 2, x, y, true );
		}
		
		// centred, lower
		if ( ( mask & 0x08 ) != 0 )
		{
			int x = cx - ( arrowBytes[12] + 1 >> 1 );
			int y = cy - arrowBytes[13];
			
			GameCore.drawSprite( g, arrowImage, arrowBytes, 3, x, y, true );
		}
	}
	
	static private int fillerValue( int width, int height )
	{
		return 0;
	}
	
	public static void drawWrappedText( Graphics g, String text, int x, int y, int width, int height, boolean draw, int anchor, int maxHeight )
	{
		int _fillCount = fillCount;
		byte[] buf = toBytes( text );
		int bufLen = buf.length;
		int i = 0;
		int lineCount = 0;
		int lastLine = 0;
		// Lines before fillCount are measured but not drawn.
		boolean ok = _fillCount == 0;
		boolean flush = false;
		int lineY;
		
		if ( maxHeight == 0 )
		{
			lineY = y;
		}
		else
		{
			// lineY starts one line above maxHeight and rises half a line per measured line. Three
			// lines of height 10 under maxHeight 100 start at 90 - 15 = 75.
			lineY = maxHeight - lineHeights[0];
			
			// measure only, to find where the block has to start
			while ( i < bufLen )
			{
				int iBreak = 0;
				int j = 0;
				
				// measure the line
				while ( true )
				{
					// A line may break at a space, newline, hyphen or the last byte. iBreak is
					// that byte's index in byteBuffer, and the drawn length iBreak + 1 includes
					// it. byteBuffer must hold a whole line.
					if ( buf[i] == 0x20 || buf[i] == 0x0a || buf[i] == 0x2d || i == bufLen - 1 )
						iBreak = j;
					
					byteBuffer[j] = buf[i];
					
					i++;
					j++;
					
					int w = measureText( byteBuffer, 0, j );
					
					// A line that fits up to the last byte skips the step back, so the tail stays
					// on it.
					if ( w < width && i == bufLen - 1 )
						flush = true;
					
					if ( !( w < width && i < bufLen ) )
						break;
				}
				
				// move the start up
				lineY -= lineHeights[0] / 2;
				
				// step back through the end of last line if necessary
				if ( !flush && iBreak > 0 && j - iBreak > 0 )
				{
					i -= j - iBreak;
					
					if ( buf[i] == 0x20 )
						i++;
				}
			}
			
			i = 0;
			lineCount = 0;
			lastLine = 0;
			ok = _fillCount == 0;
			flush = false;
			// The height limit below counts from this new top.
			y = lineY;
		}
		
		// draw the text
		while ( i < bufLen )
		{
			int iBreak = 0;
			int j = 0;
			
			// measure the line
			while ( true )
			{
				if ( buf[i] == 0x20 || buf[i] == 0x0a || buf[i] == 0x2d || i == bufLen - 1 )
					iBreak = j;
				
				byteBuffer[j] = buf[i];
				
				i++;
				j++;
				
				int w = measureText( byteBuffer, 0, j );
				
				if ( w < width && i == bufLen - 1 )
					flush = true;
				
				if ( !( w < width && i < bufLen ) )
					break;
			}
			
			// draw if necessary
			if ( ok )
			{
				if ( anchor == ( Graphics.TOP | Graphics.LEFT ) )
					drawText( g, byteBuffer, 0, iBreak + 1, x, lineY, Graphics.TOP | Graphics.LEFT );
				else if ( anchor == ( Graphics.TOP | Graphics.RIGHT ) )
					drawText( g, byteBuffer, 0, iBreak + 1, x + width, lineY, Graphics.TOP | Graphics.RIGHT );
				else
					drawText( g, byteBuffer, 0, iBreak + 1, x + width / 2, lineY, Graphics.TOP | Graphics.HCENTER );
			}
			
			// step back through the end of last line if necessary
			if ( !flush && iBreak > 0 && j - iBreak > 0 )
			{
				// i now indexes the break byte; a space there is skipped. With no break found, the
				// line is cut where the width ran out, even inside a word.
				i -= j - iBreak;
				
				if ( buf[i] == 0x20 )
					i++;
			}
			
			// move to next line
			if ( ok )
			{
				lineY += lineHeights[0];
				
				// Drawing stops once the next line would reach y + height; lastLine counts the
				// line just drawn.
				if ( lineY + lineHeights[0] >= y + height )
				{
					ok = false;
					lastLine = lineCount + 1;
				}
			}
			
			lineCount++;
			
			// resume at the scroll position
			if ( lineCount == _fillCount )
				ok = true;
		}
		
		if ( lastLine == 0 )
			lastLine = lineCount;
		
		// Turns the totals into the count left in pageCount: 10 lines read with fillCount 2 and
		// drawing stopped at lastLine 6 give 10 + 1 - 4 = 7. Three lines that all fit with
		// fillCount 0 give 3 + 1 - 3 = 1, which zeroes pageCount and bottomOverflow.
		lineCount += 1 - ( lastLine - fillCount );
		pageCount = lineCount <= 1 ? 0 : lineCount;
		bottomOverflow = lineCount <= 1 ? 0 : 1;
		
		// draw a box around the text block
		if ( draw )
		{
			// Leaves the clip at the full 128 by 128 area for the caller.
			g.setClip( 0, 0, 128, 128 );
			g.setColor( 0x0000 );
			// The box is painted over the text this pass just drew. The recursive call then
			// redraws the text 2 pixels in. Passing draw false stops further recursion, and that
			// call recomputes pageCount and bottomOverflow.
			g.fillRoundRect( x - 2, y - 3, width + 4, lineY - y + 6 + lineHeights[0] / 2, 5, 5 );
			g.setColor( 0x1122 );
			g.fillRoundRect( x, y + 2 - 3, width, lineY - y - 4 + 6 + lineHeights[0] / 2, 5, 5 );
			drawWrappedText( g, text, x + 2, y + 2, width, height, false, anchor, 0 );
		}
	}
	
	static private void loadLevelData( byte[] levelBytes, int level )
	{
		switch ( level )
		{
			// Must run before levels 0 to 2, which fill the three slots allocated here.
			case -1:
				menuItems = new String[3][];
				codes = new String[3][];
				break;
			
			case 0:
			case 1:
				if ( levelBytes != null )
				{
					byte[] menuDefinitionData = new byte[16];
					
					// Records are 360 bytes apart from offset 42, with a 16-byte name first and a
					// 3-byte code at offset 27.
					byte itemCount = levelBytes[17];
					int k;
					
					menuItems[level] = new String[itemCount];
					codes[level] = new String[itemCount];
					
					// scan the header name for its terminator
					k = 0;
					while ( k < 16 && levelBytes[k + 1] != 0 )
					{
						k++;
					}

					for ( int i = 0; i < itemCount; i++ )
					{
						int itemOffset = 42 + i * 360;
						menuItems[level][i] = bytesToString( levelBytes, itemOffset + 0, 16 );
						codes[level][i] = bytesToString( levelBytes, itemOffset + 27, 3 );
					}
					
					menuDefinitionData = null;
					System.gc();
					
					try
					{
						// Releases the previous image before decoding, so both are not held at
						// once.
						gameImages[level] = null;
						System.gc();
						
						// the image follows the records, prefixed by its big-endian length
						int imageOffset = 24 + levelBytes[19] * 6 + levelBytes[17] * ( 30 + 22 * levelBytes[18] );
						// Masking each byte with 0xff stops sign extension from corrupting the
						// length.
						int imageLength = ( levelBytes[imageOffset] & 0xff ) << 24 | ( levelBytes[imageOffset + 1] & 0xff ) << 16 | ( levelBytes[imageOffset + 2] & 0xff ) << 8 | levelBytes[imageOffset + 3] & 0xff;
						gameImages[level] = Image.createImage( levelBytes, imageOffset + 4, imageLength );
					}
					catch ( Exception ex )
					{
						// Any failure here leaves the image null, while the names and codes read
						// above stay.
						gameImages[level] = null;
					}
				}
				else
				{
					// Only the names are cleared; codes and the image keep what an earlier load
					// set.
					menuItems[level] = null;
				}
				break;
			
			case 2:
				menuItems[2] = new String[1];
				menuItems[2][0] = new String( "Go" );
				break;
		}
	}
	
	static private void resetBoard()
	{
		boolean friendlyAdjacent = false;
		switch ( mode )
		{
			case 3:
				// Three blocks of 32, one per round, indexed cell + 32 * round.
				for ( byte i = 0; i < 96; i++ )
				{
					cellValues[i] = -1;
				}
				
				for ( byte i = 0; i < cellCount; i++ )
				{
					for ( byte j = 0; j < 6; j++ )
					{
						pairCounts[i][j] = 0;
					}
				}
				
				keyState = 0;
				break;
			
			case 5:
				int numTiles = cellCount < 16 ? 16 : cellCount;
				
				for ( byte i = 0; i < numTiles; i++ )
				{
					tileBuffer[i] = -1;
				}
				
				// Seeds the 16 first-round slots two at a time, reading digitBuffer backwards from
				// cellCount. With cellCount 16 the reads are entries 16, 13, 12, 9, 8, 5, 4, 1,
				// then 14, 15, 10, 11, 6, 7, 2, 3, each once. The largest offset is 15, so
				// cellCount must be at least 15.
				for ( byte i = 0; i < 16; i += 2 )
				{
					if ( i < 8 )
					{
						flagBytes[i] = (byte)digitBuffer[cellCount - i * 2];
						mapMarks[i] = -1;
						
						flagBytes[i + 1] = (byte)digitBuffer[cellCount - ( i * 2 + 3 )];
						mapMarks[i + 1] = -1;
					}
					else
					{
						flagBytes[i] = (byte)digitBuffer[cellCount - ( ( i - 8 ) * 2 + 2 )];
						mapMarks[i] = -1;
						
						flagBytes[i + 1] = (byte)digitBuffer[cellCount - ( ( i - 8 ) * 2 + 1 )];
						mapMarks[i + 1] = -1;
					}
					// note whether the player's entry is among the first-round slots
					if ( flagBytes[i] == GameScreen.curIndex || flagBytes[i + 1] == GameScreen.curIndex )
					{
						friendlyAdjacent = true;
					}
				}
				
				if ( !friendlyAdjacent )
				{
					cursorY = 17;
					cursorX = 4;
					keyState = 0;
				}
				else
				{
					cursorY = 9;
					cursorX = 0;
				}
				
				// clear the slots of the later rounds
				for ( byte i = 16; i < 32 + 4; i++ )
				{
					flagBytes[i] = -1;
					mapMarks[i] = -1;
				}
				break;
		}
		
		// Pairings are rebuilt from the cleared state before it is saved.
		buildPairs();
		saveRecordStore();
	}
	
	// returns 1 when the player's entry is no longer among the current round's slots
	static private int isSlotFree()
	{
		int iSlot = 0;
		// Round r starts at the sum of 16 >> k for k below r: 0, 16, 24, 28, 30.
		for ( int i = 0; i < GameScreen.cursorX; i++ )
		{
			iSlot += 16 >> i;
		}
		
		// The scan covers the round's size plus 2, or plus 4 in round 3, and past round 3 three
		// slots from start + 2. cursorX 1 checks slots 16 to 25; cursorX 4 checks 32 to 34.
		int n = (byte)( ( 16 >> GameScreen.cursorX ) + 2 );
		
		if ( GameScreen.cursorX == 3 )
		{
			n += 2;
		}
		else if ( GameScreen.cursorX > 3 )
		{
			n = 3;
			iSlot += 2;
		}
		
		for ( int i = 0; i < n; i++ )
		{
			if ( GameScreen.flagBytes[iSlot + i] == GameScreen.curIndex )
			{
				return 0;
			}
		}
		
		return 1;
	}
	
	static private int checkEndState()
	{
		switch ( mode )
		{
			case 3:
				int iHandle = 1;
				sortByCount();
				// Finds the player's rank in the sorted order; curIndex must appear there, or the
				// scan runs past digitBuffer.
				while ( encodingTable[digitBuffer[iHandle]] != curIndex )
				{
					iHandle++;
				}
				
				if ( counts[cursor] > cellCount - iHandle )
				{
					return 1;
				}
				break;
			
			case 5:
				if ( cursorX == 5 )
				{
					// Only scores[0] above scores[1] ends the game; equal scores count for the
					// second.
					int winningPlayer = scores[0] > scores[1] ? 1 : 2;
					
					if ( winningPlayer == 1 )
					{
						return 1;
					}
				}
				break;
		}
		
		// -1 means no end; callers test for a value above 0.
		return -1;
	}
	
	static private void sortByCount()
	{
		short[][] sortArray = pairCounts;
		int[] v = digitBuffer;
		
		int[] result = new int[cellCount + 1];
		
		for ( int i = 0; i < cellCount; i++ )
		{
			v[i + 1] = i & 0xff;
			result[i + 1] = 0;
			
			for ( int j = 0; j < 3; j++ )
			{
				// An unplayed score is -1, so adding 1 makes it count 0: scores 2, -1, -1 sum to
				// 3.
				result[i + 1] += cellValues[i + j * 32] + 1;
			}
		}
		
		// Orders digitBuffer[1..cellCount] first by summed round scores, then by column 4 points.
		// Index 0 lies inside the sorted range with key 0.
		GameCore.sortByKey( cellCount + 1, result, v );
		
		for ( int i = 0; i < cellCount; i++ )
		{
			// v already holds the first-pass order, so keys are looked up through it. Masking
			// keeps only the low 8 bits of the points.
			result[i + 1] = sortArray[v[i + 1]][4] & 0xff;
		}
		
		GameCore.sortByKey( cellCount + 1, result, v );
		
		sortArray = null;
		v = null;
		result = null;
		System.gc();
	}
	
	static private void buildPairs()
	{
		switch ( mode )
		{
			case 3:
				
				byte[] array = new byte[2];
				
				for ( byte i = 0; i < 3; i++ )
				{
					for ( byte j = 0; j < cellCount; j++ )
					{
						tileBuffer[j] = -1;
					}
					
					// Each pairing takes two positions. Round 0 pairs (0,1),(2,3); round 1 pairs
					// (0,2),(3,1); round 2 pairs (3,0),(1,2). So over three rounds each position
					// in a block of four meets the other three once. Positions stay below
					// cellCount only when it is a multiple of 4.
					for ( byte j = 0; j < cellCount >> 1; j++ )
					{
						switch ( i )
						{
							case 0:	// neighbours
								array[0] = (byte)( j * 2 );
								array[1] = (byte)( j * 2 + 1 );
								break;
							
							case 1:
								if ( ( j & 1 ) == 0 )
								{
									array[0] = (byte)( j * 2 );
									array[1] = (byte)( j * 2 + 2 );
								}
								else
								{
									array[0] = (byte)( j * 2 + 1 );
									array[1] = (byte)( j * 2 - 1 );
								}
								break;
							
							case 2:
								if ( ( j & 1 ) == 0 )
								{
									array[0] = (byte)( j * 2 + 3 );
									array[1] = (byte)( j * 2 );
								}
								else
								{
									array[0] = (byte)( j * 2 - 1 );
									array[1] = (byte)( j * 2 );
								}
								break;
						}
						
						groupMatches[i][j * 2] = encodingTable[array[0]];
						groupMatches[i][j * 2 + 1] = encodingTable[array[1]];
					}
				}
				
				sortByCount();
				break;
			
			case 5:
				
				byte start = 0;
				byte n;
				
				for ( n = 0; n < cursorX; n++ )
				{
					start += 16 >> n;
				}
				
				// past round 3 the count keeps the loop's final value
				if ( cursorX == 3 )
				{
					n = (byte)( ( 16 >> cursorX ) + 2 );
				}
				else if ( cursorX <= 3 )
				{
					n = (byte)( 16 >> cursorX );
				}
				
				doubled = false;
				
				for ( byte i = 0; i < n; i++ )
				{
					buffer[i] = flagBytes[start + i];
					
					if ( buffer[i] == GameScreen.curIndex )
					{
						if ( cursorX == 3 && i > 1 )
							doubled = true;
						
						// pick the code of the player's pairing
						if ( cursorX <= 3 )
							GameCore.roundCode = shuffleC[48 + ( ( start >> 1 ) + ( i >> 1 ) )];
					}
				}
				break;
		}
	}
	
	// Records the outcome of one pairing in the tallies of both sides.
	public static void updatePairCounts( byte situation, byte opponentSlot, byte defendingMonster )
	{
		// Points in column 4 are 1 per draw, 3 per win and 0 per loss. A situation outside 0 to 2
		// only counts the pairing in column 0.
		switch ( situation )
		{
			// outcome 0: both sides take column 2 and one point
			case 0:
				
				pairCounts[opponentSlot][2]++;
				pairCounts[opponentSlot][4]++;
				
				pairCounts[defendingMonster][2]++;
				pairCounts[defendingMonster][4]++;
				
				break;
			
			// outcome 1: the first side takes column 1 and three points, the second column 3
			case 1:
				
				pairCounts[opponentSlot][1]++;
				pairCounts[opponentSlot][4] += 3;
				
				pairCounts[defendingMonster][3]++;
				pairCounts[defendingMonster][4] += 0;
				
				break;
			
			// outcome 2: the reverse of outcome 1
			case 2:
				
				pairCounts[opponentSlot][3]++;
				pairCounts[opponentSlot][4] += 0;
				
				pairCounts[defendingMonster][1]++;
				pairCounts[defendingMonster][4] += 3;
				
				break;
		}
		
		// column 0 counts the pairings played
		pairCounts[opponentSlot][0]++;
		pairCounts[defendingMonster][0]++;
	}
	
	public static int playTurn()
	{
		switch ( mode )
		{
			case 3:
				int supLen = cellCount / 2;
				for ( int i = 0; i < supLen; i++ )
				{
					byte opponentSlot = groupMatches[keyState][i << 1];
					byte defendingMonster = groupMatches[keyState][( i << 1 ) + 1];
					byte result = pickResult( opponentSlot, defendingMonster );
					
					updatePairCounts( result, opponentSlot, defendingMonster );
					
					// the pairing involves the player's entry: take the stored scores
					if ( opponentSlot == GameScreen.curIndex || defendingMonster == GameScreen.curIndex )
					{
						// The first slot always takes playerResult[0], whichever side the player
						// is on.
						cellValues[opponentSlot + 32 * keyState] = GameCore.playerResult[0];
						cellValues[defendingMonster + 32 * keyState] = GameCore.playerResult[1];
					}
					else if ( result == 0 )
					{
						cellValues[opponentSlot + 32 * keyState] = (byte)( ( GameCore.nextRandom() & 0xff ) % 5 + 1 );
						cellValues[defendingMonster + 32 * keyState] = cellValues[opponentSlot + 32 * keyState];
					}
					else if ( result == 1 )
					{
						// The winner scores 1 to 5. The loser gets the winner's score minus 0 to
						// winner-1, lowered by one if equal, so it ends strictly below: winner 3
						// with a draw of 0 gives 3, then 2. The winner is at least 1, so the
						// modulo never divides by zero.
						cellValues[opponentSlot + 32 * keyState] = (byte)( ( GameCore.nextRandom() & 0xff ) % 5 + 1 );
						cellValues[defendingMonster + 32 * keyState] = (byte)( cellValues[opponentSlot + 32 * keyState] - ( GameCore.nextRandom() & 0xff ) % cellValues[opponentSlot + 32 * keyState] );
						
						if ( cellValues[defendingMonster + 32 * keyState] == cellValues[opponentSlot + 32 * keyState] )
							cellValues[defendingMonster + 32 * keyState]--;
					}
					else
					{
						cellValues[defendingMonster + 32 * keyState] = (byte)( ( GameCore.nextRandom() & 0xff ) % 5 + 1 );
						cellValues[opponentSlot + 32 * keyState] = (byte)( cellValues[defendingMonster + 32 * keyState] - ( GameCore.nextRandom() & 0xff ) % cellValues[defendingMonster + 32 * keyState] );
						
						if ( cellValues[opponentSlot + 32 * keyState] == cellValues[defendingMonster + 32 * keyState] )
							cellValues[opponentSlot + 32 * keyState]--;
					}
				}
				
				sortByCount();
				
				// all rounds played?
				if ( ++keyState >= knockoutCount )
				{
					if ( checkEndState() > 0 )
					{
						cursorY = 15;
					}
					else
					{
						cursorY = 17;
					}
					
					nextState = 18;
					
					finished = true;
					
					return 1;
				}
				break;
			
			case 5:
				int opposingSlot = 0;
				int defendingSlot = 0;
				
				// defendingSlot ends at the current round's start and opposingSlot at the next
				// round's: cursorX 1 gives 16 and 24.
				for ( int i = 0; i < cursorX + 1; i++ )
				{
					opposingSlot += 16 >> i;
					if ( i < cursorX )
						defendingSlot += 16 >> i;
				}
				
				// number of entries in this round
				int n = 16 >> cursorX;
				if ( cursorX == 3 )
					n += 2;
				
				for ( int i = 0; i < n; i += 2 )
				{
					byte result = pickResult( buffer[i], buffer[i + 1] );
					
					// the pairing involves the player's entry: take the stored scores
					if ( buffer[i] == GameScreen.curIndex || buffer[i + 1] == GameScreen.curIndex )
					{
						mapMarks[defendingSlot + i] = GameCore.playerResult[0];
						mapMarks[defendingSlot + i + 1] = GameCore.playerResult[1];
					}
					// the first entry won
					else if ( result == 0 || result == 1 )
					{
						mapMarks[defendingSlot + i] = (byte)( ( GameCore.nextRandom() & 0xff ) % 5 + 1 );
						mapMarks[defendingSlot + i + 1] = (byte)( mapMarks[defendingSlot + i] - ( ( GameCore.nextRandom() & 0xff ) % mapMarks[defendingSlot + i] ) );
						
						if ( mapMarks[defendingSlot + i + 1] == mapMarks[defendingSlot + i] )
							mapMarks[defendingSlot + i + 1]--;
					}
					// otherwise the second entry won
					else
					{
						mapMarks[defendingSlot + i + 1] = (byte)( ( GameCore.nextRandom() & 0xff ) % 5 + 1 );
						mapMarks[defendingSlot + i] = (byte)( mapMarks[defendingSlot + i + 1] - ( ( GameCore.nextRandom() & 0xff ) % mapMarks[defendingSlot + i + 1] ) );
						
						if ( mapMarks[defendingSlot + i] == mapMarks[defendingSlot + i + 1] )
							mapMarks[defendingSlot + i]--;
					}
					
					// move the winner on to the next round's slots
					if ( cursorX < 2 )
					{
						flagBytes[opposingSlot + ( i >> 1 )] = ( result == 0 || result == 1 ) ? buffer[i] : buffer[i + 1];
					}
					// round 2 also keeps the loser two slots further on
					else if ( cursorX == 2 )
					{
						// In round 2 (opposingSlot 28) winners go to 28 and 29, losers to 30 and
						// 31.
						flagBytes[opposingSlot + ( i >> 1 )] = ( result == 0 || result == 1 ) ? buffer[i] : buffer[i + 1];
						flagBytes[opposingSlot + ( i >> 1 ) + 2] = ( result == 0 || result == 1 ) ? buffer[i + 1] : buffer[i];
					}
					// later rounds keep winner and loser side by side
					else
					{
						// In round 3 (opposingSlot 30) the two pairings fill 32, 33 and 34, 35.
						flagBytes[opposingSlot + i + 2] = ( result == 0 || result == 1 ) ? buffer[i] : buffer[i + 1];
						flagBytes[opposingSlot + i + 3] = ( result == 0 || result == 1 ) ? buffer[i + 1] : buffer[i];
					}
				}
				
				cursorX++;
				
				// has the game been completed?
				if ( checkEndState() > 0 )
				{
					keyState = 0;
					cursorX = 0;
					nextState = 15;
					
					lastEntry = 0;
					
					return 1;
				}
				
				// has the player's entry dropped out?
				if ( isSlotFree() > 0 )
				{
					// cursorX was already advanced, so this records the round just played.
					cursorY = (byte)( cursorX - 1 );
					cursorX = 0;
					nextState = 17;
					
					lastEntry = 0;
					
					return 1;
				}
				
				buildPairs();
				break;
				
		}
		
		return 0;
	}
	
	static private byte pickResult( byte opponentSlot, byte defendingMonster )
	{
		byte result = -1;
		
		switch ( mode )
		{
			case 3:
				
				if ( opponentSlot != GameScreen.curIndex && defendingMonster != GameScreen.curIndex )
				{
					// the player's entry is not involved: pick a random outcome
					result = (byte)( ( ( GameCore.nextRandom() & 0xff ) % 3 ) );
				}
				else if ( GameCore.playerResult[0] == GameCore.playerResult[1] )
				{
					result = 0;
				}
				else
				{
					result = ( GameCore.playerResult[0] > GameCore.playerResult[1] ) ? (byte)1 : (byte)2;
				}
				break;
			
			case 5:
				
				// A slot at or above cellCount is empty, so the other side advances unplayed. Mode
				// 5 never yields 0; other modes return -1.
				if ( opponentSlot >= cellCount )
				{
					// the first slot is empty
					result = 2;
				}
				else if ( defendingMonster >= cellCount )
				{
					// the second slot is empty
					result = 1;
				}
				else if ( opponentSlot != GameScreen.curIndex && defendingMonster != GameScreen.curIndex )
				{
					result = (byte)( compareStrength( opponentSlot, defendingMonster ) == opponentSlot ? 1 : 2 );
				}
				else
				
				{
					result = ( GameCore.playerResult[0] > GameCore.playerResult[1] ) ? (byte)1 : (byte)2;
				}
				break;
		}
		return result;
	}
	
	static private int compareStrength( int m1, int m2 )
	{
		final int ATTRIBUTES_PER_MONSTER = 5;
		
		int[] maxStrength = new int[2];
		int[][] monsterAttributes = new int[2][ATTRIBUTES_PER_MONSTER];
		
		int d0_p1 = levelBytes[19];
		
		maxStrength[0] = 0;
		maxStrength[1] = 0;
		
		// Records follow 24 + 6 * levelBytes[19] header bytes, 360 bytes each, with five signed
		// attributes 22 bytes in.
		int d0_fp  = 24 + ( d0_p1 * 6 );
		int a3_lev = d0_fp + m1 * 360 + 22;
		int a2_lev = d0_fp + m1 * 360 + 22;
		
		// read the attributes of both sides
		for ( int i = 0; i < ATTRIBUTES_PER_MONSTER; i++ )
		{
			monsterAttributes[0][i] = (int)( levelBytes[a3_lev + i] );
			monsterAttributes[1][i] = (int)( levelBytes[a2_lev + i] );
		}
		
		// a duel lasts between seven and 14 exchanges
		int battleRounds = 7 + ( GameCore.nextRandom() & 7 );
		
		// each side opens once; the attacker switches as the exchanges go
		for ( int curMonster = 0; curMonster < 2; curMonster++ )
		{
			int curMonster1 = curMonster;
			int curField = 2; // start in the middle field
			
			for ( int j = 0; j < battleRounds; j++ )
			{
				// The attacker adds 2 to 9 and the defender 0 to 7. The defender reads the
				// mirrored field, so an attacker at field 1 meets attribute 3.
				int strength = monsterAttributes[curMonster1][curField] + ( GameCore.nextRandom() >> 7 & 7 ) + 2;
				
				int opposingStrength = monsterAttributes[curMonster1 ^ 1][4 - curField] + ( GameCore.nextRandom() & 7 );
				
				if ( strength >= opposingStrength )
				{
					curField++;
					
					if ( curField == 5 )
					{
						// At field 5, a draw above 64 out of 0 to 255 scores. Otherwise play
						// resumes from field 1, and either way the attack changes side.
						if ( ( GameCore.nextRandom() >> 9 & 0xff ) > 64 )
						{
							// score a point and restart from the middle
							maxStrength[curMonster]++;
							curField = 2;
						}
						else
						{
							curField = 1;
						}
						
						curMonster1 ^= 1;
					}
				}
				else
				{
					curMonster1 ^= 1;
					// The other side attacks from the mirrored field, never below 1: losing at
					// field 4 gives 0, raised to 1.
					curField = 4 - curField;
					if ( curField <= 0 )
					{
						curField = 1;
					}
				}
			}
		}
		
		// a tie? pick a random victor...
		if ( maxStrength[0] == maxStrength[1] )
		{
			if ( maxStrength[0] + ( GameCore.nextRandom() >> 7 & 7 ) > maxStrength[1] + ( GameCore.nextRandom() & 7 ) )
			{
				maxStrength[0]++;
			}
			else
			{
				maxStrength[1]++;
			}
		}
		
		monsterAttributes = null;
		System.gc();

		return m1 > m2 ? m1 : m2;
	}
}
