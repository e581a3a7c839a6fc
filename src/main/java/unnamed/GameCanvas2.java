/*
 * Runs a menu screen with several layers: an intro animation that loops its last frames, a tree of
 * menu buttons over rising particles, animated text panels, and a centered movie popup. update(dt)
 * is the single tick. It takes at most one pending input event from the shared game object and
 * routes it through commandAction or the key switch. It then eases trails, particles, panel size,
 * list scroll and popup size toward their targets, mostly in 8.8 fixed point (pixels shifted left
 * by 8). paint only reads those fields to draw, and both methods are synchronized so a tick never
 * interleaves with drawing. The menu tree lives in menuTable, indexed by menuState and menuCursor;
 * settings persist in a record store and localized strings come from a per-language resource, both
 * loaded by the constructor.
 */
package unnamed;

import com.zaltavel.corchestra.j2me.EleFuns;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * A Canvas whose size, input and drawing are routed through the static game object: getWidth and
 * getHeight return the host's size, update pulls events from it, and paintCanvas lets it draw this
 * screen into its own Graphics.
 */
public final class GameCanvas2 
	extends Canvas
	implements CommandListener
{	
	/**
	 * Shared host, which must be assigned before construction because the constructor copies
	 * midlet from it; it also supplies the screen size, pending input events and screen
	 * registration.
	 */
	public static GameCanvas game;
	/**
	 * Source of application properties (delays, version) and of exit(), which runs when a confirm
	 * panel closes with exitOnClose set.
	 */
	public EleFuns midlet;
	public Font font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
	
	// ----------------------------------------------------------------------
	// Random number generator
	
	public Random random = new Random();
	
	// ----------------------------------------------------------------------
	// Game parts
	
	public static int frameWidth = 176, frameHeight = 176;
	
	// Button image slices (in 1/256 of the image width): left part, repeated middle part
	public static final int[] buttonSlices = new int[] { 111, 31, 114 };
	
	// Pairs of { string id of the item, menu it belongs to }; menu 0 is the root
	public int[] menuTable = new int[]
	{
		8, 0,
		11, 0,
		12, 0,
		18, 0,
		13, 0,
			9, 8,
			10, 8,
			14, 11,
			29, 11,
			27, 11,
				26, 27,
				25, 27,
	};
	
	/**
	 * introMovie being null means the intro is over; maleMovie and femaleMovie are loaded once and
	 * reused by assigning one of them to playerMovie.
	 */
	public ImageSequence introMovie, maleMovie, femaleMovie;
	/**
	 * Becomes true on the first loop of the intro's tail, after which the fire key or key -6
	 * triggers the skip command.
	 */
	public boolean introSkippable;
	/**
	 * Id of the menu shown, compared with the second value of each menuTable pair; 0 is the root,
	 * and strings[menuState] is drawn as the title.
	 */
	public int menuState = 0;
	/**
	 * Index into menuTable of the highlighted pair's id element, so it is always even and counts
	 * pairs of all menus, not just visible rows.
	 */
	public int menuCursor = 0;
	
	/**
	 * Four trails of three history points each, with index 0 as the head; the first trail chases
	 * trailTargetX/Y and each later trail chases the oldest point of the one before.
	 */
	public int[][] trailX = new int [4][], trailY = new int[4][]; 
	/**
	 * Added to every RGB channel by setTintedColor and capped at 255; at 0 colors are drawn
	 * unchanged.
	 */
	public int lightLevel = 0;
	
	/**
	 * Particle positions in 8.8 fixed point; particleLit decides whether one of three extra images
	 * is drawn under the particle.
	 */
	public int[] particleX = new int[32], particleY = new int[32];
	public boolean[] particleLit = new boolean[32]; 
	/**
	 * Upward speed, set by initParticles in the range 32..235; speed >> 6 also selects which of
	 * images 4..7 the particle uses.
	 */
	public int[] particleSpeed = new int[32];
	
	/**
	 * Per-pair wobble offsets in 8.8 fixed point, with x at the even index and y at the odd index,
	 * sized like menuTable so every pair has its own slot; paint applies them only to the cursor
	 * row.
	 */
	public int[] itemTarget = new int[menuTable.length];
	/**
	 * Current wobble offsets, moved toward itemTarget in update.
	 */
	public int[] itemPos = new int[itemTarget.length];

	/**
	 * -1000 marks a trail that has never been placed; on the first paint with a cursor every trail
	 * point snaps to x = -cursor image width on the cursor row.
	 */
	public int trailTargetX = -1000, trailTargetY;

	// ----------------------------------------------------------------------
	// Game state
	
	public int introLoops = 8;
	/**
	 * Id of the item whose panel was opened last; paint uses that row's center as the point the
	 * panel grows out of.
	 */
	public int selectedItem;
	/**
	 * Panel size in 8.8 fixed point, animated between one button and the full panel.
	 */
	public int panelCurrentHeight, panelCurrentWidth;
	/**
	 * listTopY is the target top of the list and scrollY its eased current value, both in 8.8
	 * fixed point.
	 */
	public int listTopY, scrollY;
	/**
	 * Width of the cursor button from the last paint; panels start growing from it and shrink back
	 * to it when they close.
	 */
	public int selectedButtonWidth;
	/**
	 * panelVisible routes input to the panel and draws it; clearing panelOpening makes update
	 * shrink the panel until panelVisible turns false.
	 */
	public boolean panelOpening, panelVisible;
	/**
	 * 0 is the yes/no exit confirmation, 1 a panel that any command closes, and 2 and 3 the start
	 * dialogs that pick the male or the female movie.
	 */
	public int panelKind;
	/**
	 * Popup size and target in 8.8 fixed point; start sets the targets to the screen size plus 16
	 * pixels, and closing sets the height target to 0.
	 */
	public int popupWidth, popupHeight, popupTargetWidth, popupTargetHeight;
	/**
	 * Number of visible rows of the current menu scrolled off the top.
	 */
	public int scrollOffset;
	/**
	 * Set by the yes command of the confirm panel; when the closing animation finishes, update
	 * calls midlet.exit().
	 */
	public boolean exitOnClose;
	/**
	 * Counts ticks after the first paint; event type 4 resets it to 0, which makes paint show
	 * strings[28] instead of the menu until the next tick.
	 */
	public int frameCounter;
	/**
	 * Milliseconds after start before the movie runs (clipDelay) and before its sound plays
	 * (musicDelay), both defaulting to 5000.
	 */
	public int musicDelay, clipDelay;
	/**
	 * Font height, reserved at the bottom of the screen for the soft-key labels when laying out
	 * the list.
	 */
	public int lineHeight; 
	public String panelTitle;
	public String[] panelLines;
	/**
	 * Filled by wrapText: [0] is the widest line in pixels and [1] the total text height.
	 */
	public short[] panelSize = new short[2];
	/**
	 * Scroll position and target in 8.8 fixed point; panelScrollMax is the pixel height of the
	 * text area, stored by drawButton during paint.
	 */
	public int panelScroll, panelScrollTarget, panelScrollMax;
	/**
	 * True when the wrapped text is taller than the text area; the panel scroll methods do nothing
	 * otherwise.
	 */
	public boolean panelScrollable;
	/**
	 * Non-null while the movie popup is active, which blocks menu keys, particle updates and the
	 * menu soft keys.
	 */
	public ImageSequence playerMovie;
	/**
	 * Milliseconds of update calls to skip, reduced by dt each skipped tick.
	 */
	public int pauseTicks;
	/**
	 * Volume percent in steps of 5, from 0 to 100; it also sets the share of lit particles.
	 */
	public int volume = 5;
	public boolean isFemale;
	/**
	 * One-shot sound flag shared by the intro and the player movie; starting a movie resets it.
	 */
	public boolean sfxPlayed;
	/**
	 * Ensures the player movie is reset once, when its delayed playback begins.
	 */
	public boolean movieStarted;
	/**
	 * update does nothing until the first paint has set this.
	 */
	public boolean firstPaintDone;
	/**
	 * Time the start command was chosen; clipDelay and musicDelay are measured from it.
	 */
	public long startTime;
	
	// ----------------------------------------------------------------------
	// Game settings
	
	public static boolean musicOn = true;
	/**
	 * Persisted as the second settings byte.
	 */
	public static boolean soundOn = true;
	/**
	 * Two-character code used to build the "/<code>.str" resource name and saved as two bytes of
	 * the settings record.
	 */
	public String language = "en";
	
	// ----------------------------------------------------------------------
	// Commands
	
	public Command leftCommand;
	/**
	 * Commands shown on the soft keys; paint draws their labels, key -6 fires leftCommand, keys -7
	 * and -11 fire rightCommand, and update reassigns them each tick from the current state.
	 */
	public Command rightCommand;
	/**
	 * Command objects are compared by identity in commandAction, so these fields are the only
	 * handles that can trigger their actions.
	 */
	public Command yesCommand;
	public Command noCommand;
	public Command backCommand;
	public Command startGameCommand;
	public Command helpCommand;
	public Command selectCommand;
	public Command closeCommand;
	public Command skipCommand;
	/**
	 * Command events carrying either of these two objects are dropped in update before reaching
	 * commandAction.
	 */
	public Command ignoredCommandA = new Command("", Command.SCREEN, 1);
	public Command ignoredCommandB = new Command("", Command.SCREEN, 1);

	// ----------------------------------------------------------------------
	// Localized strings
	
	public String[] strings;
	
	/**
	 * Breaks text greedily into lines no wider than maxLineWidth pixels. Each pass measures
	 * characters until the width is exceeded, a newline appears or the text ends, while
	 * remembering the last space (a hard break) and the last '.', '-', '\' or '/' (a soft break
	 * kept on the line). Example with 6-pixel characters, a 30-pixel limit and "ab cd-ef": the
	 * first pass overflows at '-' (36 pixels), cuts at the space and gives "ab"; the second
	 * reaches the end at 30 pixels and gives "cd-ef". The out array receives the widest line and
	 * the total height.
	 */
	private static String[] wrapText(String text, Font font, short[] out, int maxLineWidth)
	{
	    String[] strings = null;
	    
	    // Collect lines in a temporary vector
	    Vector vector = new Vector();

	    char[] s = text.toCharArray();
	    int longestLineWidth = 0;
	    int lines = 0;
	    int chars = 0;
	    int end = 0;
	    
	    // Process all characters
	    boolean wasLineBreak = true;
	    while (chars < s.length)
	    {
	        int start = chars;
	        int lineBreakPos = -1;
	        int softLineBreakPos = -1;
	        boolean hasNickname = false; 
	        
	        // Process single line
  	        int lineWidth = 0;
	        while (lineWidth <= maxLineWidth)
	        {
	        	// Only at the start of a line (the text start or after a newline) does '#'
	        	// followed by a non-space skip 7 characters unmeasured; those 7 characters stay in
	        	// the line but are left out of the width at the end.
	        	if (wasLineBreak && s[chars] == '#' &&
	        			chars + 1 < s.length && s[chars + 1] != ' ')
	        	{
	        		chars += 7;
	        		hasNickname = true;
		        }
	        	else 
	        	{
		        	wasLineBreak = false;
		        	// Width is counted before the break checks, so the character that overflows
		        	// has already set any break position it carries.
		        	lineWidth += font.charWidth(s[chars]);

		        	if (s[chars] == ' ')
		        	{
	                    lineBreakPos = chars;
	                }
	                else if (".-\\/".indexOf(s[chars]) >= 0)
	                {
	                    softLineBreakPos = chars;
	                }
	                else if (s[chars] == '\n')
	                {
	                	// A newline ends the line at once, and wasLineBreak lets the next line see
	                	// a leading '#'.
	                	lineBreakPos = chars;
	                    wasLineBreak = true;
	                    break;
	                }

	                // If we've passed allowed width, stop.
	                if (lineWidth > maxLineWidth)
	                {
	                    // chars still points at the overflowing character, which becomes the
	                    // fallback cut position.
	                    break;
	                }
	                
	                // Otherwise, advance
	                if (++chars >= s.length)
	                {
	                    // Reaching the end counts as a hard break, so the rest of the text becomes
	                    // the last line.
	                    lineBreakPos = chars;
	                    break;
	                }
	        	}
	        }

	        // Scroll back to the last break position
	        if (lineBreakPos >= 0)
	        {
	            // A space or newline position cuts before that character; the character itself is
	            // skipped below.
	            end = lineBreakPos;
	        }
	        else if (softLineBreakPos >= 0)
	        {
	            // The soft-break character stays at the end of the line, hence the +1.
	            end = softLineBreakPos + 1;
	        }
	        else
	        {
	            // No break was seen, so the word is cut just before the character that overflowed.
	            end = chars;
	        }
	        String line;
	        
	        // Cut the line
	        if (end - start != 0)
	        {
	            line = String.valueOf(s, start, end - start);
	        }
	        else
	        {
	            line = "";
	        }
	        vector.addElement(line);
	        longestLineWidth = Math.max(longestLineWidth, 
	                font.stringWidth(hasNickname? line.substring(7) : line));
	        // Resume at the cut; after a hard break also skip the break character, then any run of
	        // spaces so the next line does not start blank.
	        chars = end;
	        lines++;
	        
	        // Skip spaces
	        if (lineBreakPos >= 0)
		        chars++;
	        while (chars < s.length && s[chars] == ' ')
	        {
	            chars++;
	        }
	    }
	    if (lines > 0)
	    {
	        strings = new String[lines];
	        for (int i = 0; i < lines; i++)
	        {
	            strings[i] = (String)vector.elementAt(i);
	        }
	    }
	    
	    if (out != null)
	    {
	        out[0] = (short)longestLineWidth;
	        // Height is line count times font height; e.g. 3 lines at 16 pixels gives 48.
	        out[1] = (short)(strings.length * font.getHeight());
	    }
	    
	    return strings;
	}
	

    // translates UTF-8 to Java string
    private static String readUtf8(byte[] buffer, int offset, int length) {
        StringBuffer s;
        int b;
        s = new StringBuffer();
        for (int i = 0; i < length; i++) {
            b = buffer[offset + i];
            // Decodes only one- and two-byte sequences: a byte with the top bit set is combined
            // with the low six bits of the next byte; e.g. bytes 0xD0 0xB0 give (0x10 << 6) | 0x30
            // = 0x430.
            if ((b & 0x80) != 0 && ++i < length) {
                b = ((b << 6) & 0xFC0) | (buffer[offset + i] & 0x3F);
            }
            s.append((char) b);

        }
        return s.toString();
    }

    /**
     * Reads the string table for the current language; the resource is a 2-byte big-endian count
     * followed by that many zero-terminated UTF-8 strings. After loading it recreates the commands
     * so their labels follow the language. Any exception is swallowed, which leaves the table as
     * far as it got and the old commands in place.
     */
    private void loadStrings()
	{
        try
        {
            byte[] temp = MediaManager.readResource("/" + language + ".str");

            // Big-endian count, e.g. bytes 0x01 0x02 give 258 strings.
            int numStrings = ((temp[0] & 255) << 8) | (temp[1] & 255);
            strings = new String[numStrings];
            int ptr = 2;

            for (int i = 0; i < numStrings; i++) {
                // Each string's terminator is searched for within 5000 bytes of its start; ptr
                // then jumps past the zero byte to the next string.
                for (int l = 0; l < 5000; l++) {
                    if (temp[ptr + l] == 0) {
                        strings[i] = readUtf8(temp, ptr, l);
                        ptr += l + 1;
                        break;
                    }
                }
            }
            
            // Create commands here for convenience
            createCommands();
        }
        catch (Exception e) {  }
	}
	
	/**
	 * Copies midlet from the static game, so game must be set first. Settings are loaded before
	 * strings because they choose the language. Frame size comes from the intro's first frame,
	 * then the two player movies and the particles are set up. An IOException returns early and
	 * leaves later fields null.
	 */
	public GameCanvas2()
	{
		midlet = game.midlet;
		
        // Also used as the bottom margin that keeps the soft-key labels clear of the list.
        lineHeight = font.getHeight();

        // Get music/sound inter-delay
        String timeStr = midlet.getAppProperty("MusicDelay");
        musicDelay = timeStr == null? 5000 : Integer.parseInt(timeStr);

        String timeStr2 = midlet.getAppProperty("ClipDelay");
        clipDelay = timeStr2 == null? 5000 : Integer.parseInt(timeStr2);
        
        // Create cursor trails
        for (int srcSet = 0; srcSet < 4; srcSet++)
        {
            // Three points per trail; update's history shift uses this length.
            trailX[srcSet] = new int[3];
            trailY[srcSet] = new int[3];
        }

		try
		{
			loadSettings();
			loadStrings();
			
			introMovie = new ImageSequence();
			introMovie.load(midlet.getClass().getResourceAsStream("/intro.dat"));
			
			// Set movie looping range for last 8 frames of movie
			introMovie.setRange(introMovie.getFrameCount() - 8, 8);
			
            // frameWidth and frameHeight are static and center the intro in paint; starting a
            // movie overwrites them with that movie's frame size.
            Image frame = introMovie.renderFrame(0);
            
			frameWidth = frame.getWidth();
			frameHeight = frame.getHeight();
			
			// Both player movies are loaded up front so starting one only selects it.
			loadMaleMovie();
			loadFemaleMovie();
			
			initParticles();
		}
		catch (IOException e) { return; }
	}
	
    /**
     * Like the intro, the movie's range covers its last 8 frames.
     */
    private void loadMaleMovie() throws IOException
    {
    	maleMovie = new ImageSequence();
    	maleMovie.load(midlet.getClass().getResourceAsStream("/male.dat"));
    	maleMovie.setRange(maleMovie.getFrameCount() - 8, 8);
    }
    
    private void loadFemaleMovie() throws IOException
    {
    	femaleMovie = new ImageSequence();
    	femaleMovie.load(midlet.getClass().getResourceAsStream("/female.dat"));
    	femaleMovie.setRange(femaleMovie.getFrameCount() - 8, 8);
    }

    /**
     * Maps digit keys 2, 4, 6, 8 and 5 to up, left, right, down and fire before the platform
     * mapping, so number keys navigate on any device.
     */
    public final int getGameAction(int keyCode)
    {
        switch (keyCode) 
        {
        case KEY_NUM2:
            return UP;
        case KEY_NUM4:
            return LEFT;
        case KEY_NUM6:
            return RIGHT;
        case KEY_NUM8:
            return DOWN;
        case KEY_NUM5:
            return FIRE;
        }
        return super.getGameAction(keyCode);
    }
	
    /**
     * Builds the commands from fixed indices of the string table, so it must run after strings are
     * loaded. The Command type values do not place them anywhere here, since paint draws the soft
     * keys and commandAction matches by identity.
     */
    private void createCommands()
    {
        this.yesCommand = new Command(strings[5], Command.OK, 1);
        this.noCommand = new Command(strings[6], Command.CANCEL, 1);
        this.backCommand = new Command(strings[2], Command.BACK, 1);
        this.startGameCommand = new Command(strings[4], Command.OK, 1);
        this.helpCommand = new Command(strings[3], Command.EXIT, 1);
        this.selectCommand = new Command(strings[1], Command.OK, 1);
        this.closeCommand = new Command(strings[7], Command.STOP, 1);
        this.skipCommand = new Command(strings[24], Command.STOP, 1);
    }
	
    /**
     * Places 32 particles at random 8.8 positions; Java's % keeps the sign of nextInt, so starting
     * x and y range from -(size-1) to size-1 pixels. Speeds follow a cubic curve with c = 32^3 =
     * 32768: i = 0 gives 32, i = 16 gives 4096*224/32768 + 32 = 60, and i = 31 gives 235, so most
     * particles are slow and a few are fast.
     */
    private void initParticles()
    {
      int w = getWidth();
      int h = getHeight();
      
      int c=particleX.length*particleX.length*particleX.length;
      for (int i = 0; i < particleX.length; i++)
      {
        particleX[i] = (random.nextInt() % w)<<8;
        particleY[i] = (random.nextInt() % h)<<8;
        particleSpeed[i] = (i*i*i)*(256-32)/c+32;
      }
    }

    /**
     * With a panel shown, commands are handled by panelKind; closing only clears panelOpening, and
     * update then shrinks the panel and clears panelVisible. Without a panel they skip the intro,
     * open the exit confirmation, close the movie or move through the menu. The start command
     * prepares a player movie: it sets the popup targets, reloads and prepares sounds, and takes
     * the frame size from that movie's first frame.
     */
    public final void commandAction(Command c, Displayable s0)
    {
    	if (panelVisible)
    	{
    		// A panel is shown
    		
    		if (panelKind == 0)
    		{
	        	if (c == yesCommand)
	        	{
					panelOpening = false;
					// Exit is deferred until the closing animation ends in update.
					exitOnClose = true;
				}
				else
				{
					panelOpening = false;
					MediaManager.playMidi(0);
				}
    		}
    		else if (panelKind == 1)
    		{
				// Info panel: any command closes it
    			panelOpening = false;
				MediaManager.playMidi(0);
    		}
    		else if (panelKind == 2 || panelKind == 3)
    		{
    			// Start game dialog
	        	if (c == backCommand)
	        	{
	        		panelOpening = false;
	        		MediaManager.playMidi(0);
				}
	        	else if (c == startGameCommand)
	        	{
	        		// Start of the delay after which update begins the movie and its sound.
	        		startTime = System.currentTimeMillis();
	        		
	        		// Check which player to start
	        		panelOpening = false;
	        		if (panelKind == 2) // Male
	        		{
	        			playerMovie = maleMovie;
	        			isFemale = false;
	        		}
	        		else
	        		{
	        			playerMovie = femaleMovie;
	        			isFemale = true;
	        		}
	        		
	        		// Set popup target dimensions
	        		popupTargetHeight = (getHeight() + 16) << 8;
	        		// Targets 16 pixels larger than the screen make the centered clip window cover
	        		// the whole screen once the popup is fully open.
	        		popupTargetWidth = (getWidth() + 16) << 8;
	        		
		            game.skipNextWait();
		            
		            // Resets the one-shot sound flag so the clip sound plays once for this movie.
		            sfxPlayed = false;
		            movieStarted = false;
		            MediaManager.stopMidi();
		            MediaManager.loadAllMidi();
		            MediaManager.prepareMidi(isFemale? 8 : 7);
		            
		            // Frame size is taken from the first frame
                    Image frame = playerMovie.renderFrame(0);

		            frameWidth = frame.getWidth();
		            frameHeight = frame.getHeight();
		            
		            // Advances the movie once so it has a current frame before the delayed
		            // playback begins.
		            playerMovie.update();
				}	
    		}
    	}
    	else // No dialog
    	{
	    	if (c == skipCommand)
	    	{
	    		// Clearing the movie ends the intro at once, since isIntroPlaying requires it to
	    		// be non-null.
	    		introMovie = null;
	    	}
	    	else if (c == helpCommand)
	    	{
	    		showConfirmDialog();
	    	}
	    	else if (c == closeCommand)
	    	{
	    		// Start closing the movie popup
	    		if (playerMovie != null)
	    		{
	    			// Shrinks the popup; update releases the movie when its size reaches 0.
	    			popupTargetHeight = 0;
	    		}
				goToParentMenu();
	    	}
	    	else if (c == backCommand)
	    	{
	    		MediaManager.playMidi(0);
	    		goToParentMenu();
	    	}
	    	else if (c == selectCommand)
	    	{
	    		openSelected();
	    	}
    	}
    }

    /**
     * Splits 0xRRGGBB into channels and brightens each by lightLevel, capped at 255; e.g.
     * lightLevel 40 turns 0xfede2c into (255, 255, 84).
     */
    private void setTintedColor(Graphics g, int c)
    {
        int tr = (c >> 16) & 255;
        int tg = (c >> 8) & 255;
        int tb = (c >> 0) & 255;
        tr = Math.min(tr + lightLevel, 255);
        tg = Math.min(tg + lightLevel, 255);
        tb = Math.min(tb + lightLevel, 255);
        
        g.setColor(tr, tg, tb);
    }

    /**
     * Draws a stretchable button from a three-slice image: a left cap, a middle tile repeated as
     * needed and a right cap. The image's top half is drawn at the button's top edge and its
     * bottom half at the bottom edge, with the middle filled by colored stripes. In panel mode it
     * also draws the title, a divider and the scrolled, clipped panelLines, and stores
     * panelScrollMax and panelScrollable for the scroll keys. Returns the drawn width.
     */
    private int drawButton(Graphics g, String text, int x, int y, int h, int minW, Image img,
            int[] slices, boolean drawShade, boolean drawPanel)
    {
        // get image information
        int ewidth = img.getWidth();
        int eheight = img.getHeight();

        g.setFont(font);  
        
        // Slices are in 1/256 of the image width; for a 64-pixel image, left = 111*64 >> 8 = 27,
        // tile = 31*64 >> 8 = 7 and the right cap takes the remaining 30.
        int leftWidth = (slices[0] * ewidth) >> 8; 
        int tileWidth = (slices[1] * ewidth) >> 8;
        int rightWidth = ewidth - tileWidth - leftWidth;

        int width = leftWidth + rightWidth;
        // Only text wider than half the caps adds width; e.g. 50-pixel text with 57 pixels of caps
        // adds 50 - 28 = 22, giving max(79, minW), capped at the screen width minus 4.
        int textWidth = font.stringWidth(text) - (width >> 1);
        if (textWidth < 0) textWidth = 0;
        int totalWidth = Math.max(width + textWidth, minW);
        if (totalWidth > (getWidth() - 4))
        {
            totalWidth = getWidth() - 4;
        }

        // Width still to fill with middle tiles between the caps.
        int rightb = totalWidth - width;
        int ls = x - (totalWidth >> 1);
        int lts = ls;

        int ts = y + (h >> 1) - (font.getHeight() >> 1) -
        	(font.getBaselinePosition() >> 2) + 1;

        // The top and bottom image strips take half the image height each, and the stripe fill
        // spans the height between them.
        int eheight2 = eheight >> 1;
        
        // draw background and border
        setTintedColor(g,0xfede2c);
        g.fillRect(ls, y + eheight2, totalWidth, h - (eheight2 << 1));
        
        setTintedColor(g,0xeb89b4);
        g.fillRect(ls, y + eheight2, 1, h - (eheight2 << 1));
        setTintedColor(g,0xc0017d);
        g.fillRect(ls + 1, y + eheight2, 1, h - (eheight2 << 1));
        setTintedColor(g,0xe4850b);
        g.fillRect(ls + 1 + 1, y + eheight2, 1, h - (eheight2 << 1));
        setTintedColor(g,0xf09703);
        g.fillRect(ls + 1 + 2, y + eheight2, 1, h - (eheight2 << 1));
        setTintedColor(g,0xf4af11);
        g.fillRect(ls + 1 + 3, y + eheight2, 1, h - (eheight2 << 1));
        setTintedColor(g,0xf5cd26);
        g.fillRect(ls + totalWidth - 1, y + eheight2, 1, h - (eheight2 << 1));

        // The clip shows only the left cap's top half; the bottom half is anchored at y + h so it
        // meets the bottom edge.
        g.setClip(ls, y, leftWidth, eheight2);
        g.drawImage(img, ls, y, Graphics.LEFT | Graphics.TOP);
        g.setClip(ls, y + h - eheight2 - 1, leftWidth, eheight2);
        g.drawImage(img, ls, y + h, Graphics.LEFT | Graphics.BOTTOM);

        ls += leftWidth;
        
        while (rightb > 0)
        {
            // The last tile may be partial when the remaining width is less than a full tile.
            int ts2 = Math.min(rightb, tileWidth);

            g.setClip(ls, y, ts2, eheight2);
            // Shifting by leftWidth puts the tiled slice of the image at ls.
            g.drawImage(img, ls - leftWidth, y, Graphics.LEFT | Graphics.TOP);

            g.setClip(ls, y + h - eheight2 - 1, ts2, eheight2);
            g.drawImage(img, ls - leftWidth, y + h, Graphics.LEFT | Graphics.BOTTOM);
            rightb -= ts2;
            width += ts2;
            ls += ts2;
        }

        g.setClip(ls, y, rightWidth, eheight2);
        // Shifting by the left and tile widths brings the right-cap slice of the image to ls.
        g.drawImage(img, ls - leftWidth - tileWidth, y, Graphics.LEFT | Graphics.TOP);
        g.setClip(ls, y + h - eheight2 - 1, rightWidth, eheight2);
        g.drawImage(img, ls - leftWidth - tileWidth, y + h, Graphics.LEFT | Graphics.BOTTOM);
        
        // Clipping persists on g, so it is reset before text and before returning.
        g.setClip(0, 0, getWidth(), getHeight());
        if (drawShade)
        {
            // On the cursor button the text is drawn 2 pixels further right and down.
            lts += 2;
            ts += 2;
        }
        drawOutlinedText(g, text, lts + (width >> 1), (drawPanel? (y + (2 + 1)) : ts),
                Graphics.HCENTER | Graphics.TOP, 
                0xc0017d, 0xffffff);
        if (drawPanel)
        {
            // The text area starts under the title; hl is the height left for text after the
            // image's bottom strip, the title and margins.
            int xt = lts + 6, yt = y + (2 + 1) + (font.getHeight());
            int hl = h - eheight2 - 3 - (font.getHeight()) - 2;
            // Stored during paint so the scroll keys in update know the visible height.
            panelScrollMax = hl;
            panelScrollable = (hl < panelSize[1]);
            
            // divider
            setTintedColor(g,0xc0017d);
            g.fillRect(xt, yt++, totalWidth - 12, 1);
            setTintedColor(g,0xffffff);
            g.fillRect(xt, yt++, totalWidth - 12, 1);
            
            // draw text (clipped)
            g.setClip(xt, yt, totalWidth - 12, hl + 2);
            
            if (!panelScrollable)
            {
                // Text shorter than the area is centered vertically instead of scrolled.
                yt += ((hl - panelSize[1]) >> 1);
            }
            
            int dy = font.getHeight();
            int yet = yt + hl;
            for (int i = 0; i < panelLines.length; i++)
            {
                // Lines that end above the area are skipped, and the loop stops at the first line
                // whose top is at or below the area's bottom; e.g. with 16-pixel lines and a
                // scroll of 20 pixels, the first line (top at -20) is skipped.
                if (yt - (panelScroll >> 8) > -dy)
                {
                    drawOutlinedText(g, panelLines[i], lts + (width >> 1), yt - (panelScroll >> 8),
                        Graphics.HCENTER | Graphics.TOP,
                        0xc0017d, 0xffffff);
                }
                yt += (dy);
                if (yt - (panelScroll >> 8) >= yet)
                {
                    break;
                }
            }
            g.setClip(0, 0, getWidth(), getHeight());
        }
        return width;
    }

    /**
     * Draws the outline color one pixel up and left, then the main color over it, giving a
     * one-sided outline.
     */
    private void drawOutlinedText(Graphics g, String str, int x, int y, int anchor, int c, int ot)
    {
        setTintedColor(g,ot);
        g.drawString(str, x - 1, y - 1, anchor);
        setTintedColor(g,c);
        g.drawString(str, x, y, anchor);
    }

    /**
     * Counts pairs whose parent equals menuState; the root has five.
     */
    private int countVisibleItems()
    {
        int count = 0;
        for (int i = 0; i < menuTable.length; i += 2)
        {
            if (menuTable[i + 1] == menuState)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Draws one of three scenes: the centered intro on a flat fill, a single line of text while
     * frameCounter is 0, or the menu. The menu layer is skipped only when a movie is present and
     * the popup has reached its target size, since the popup then covers the screen. The soft-key
     * labels are always drawn last.
     */
    public final synchronized void paint(Graphics g)
    {
    	firstPaintDone = true;
        
    	int w = getWidth(), h = getHeight();

        if (isIntroPlaying())
        {
        	setTintedColor(g, 0xfecbcb);
        	g.fillRect(0, 0, w, h);
        	
            // Shift binds looser than minus, so this is (w - frameWidth) / 2.
            int xTrans = w - frameWidth >> 1;
            int yTrans = h - frameHeight >> 1;
             
        	g.translate(xTrans, yTrans);
        	introMovie.draw(g);
        	g.translate(-xTrans, -yTrans);
        }
        else if (frameCounter == 0)
        {
        	setTintedColor(g, 0xfecbcb);
        	g.fillRect(0, 0, w, h);
        	
            g.drawString(strings[28], w >> 1, h >> 1, Graphics.HCENTER | Graphics.TOP);
        }
        else
        {
            if (popupTargetWidth != popupWidth || popupTargetHeight != popupHeight || playerMovie == null)
            {
                // Draw background
                setTintedColor(g, 0xfecbcb);
                g.fillRect(0, 0, w, h);

                // Draw particles
                for (int i = 0; i < particleX.length; i++)
                {
                  // Speeds 32..235 select images 4..7 through speed >> 6.
                  Image particleImg = MediaManager.images[4 + (particleSpeed[i] >> 6)];
                  
                  g.drawImage(particleImg, particleX[i] >> 8, particleY[i] >> 8, Graphics.HCENTER
                      | Graphics.TOP);
                  if (particleLit[i])
                  {
                      // i % 3 picks one of images 8, 9 or 10, each with a fixed horizontal offset
                      // under the particle.
                      int type = i % 3;
                      if (type == 0)
                      {
                          g.drawImage(MediaManager.images[8], (particleX[i] >> 8) - 2,
                                  (particleY[i] >> 8) + particleImg.getHeight() - 2,
                                  Graphics.HCENTER | Graphics.TOP);
                      }
                      else if (type == 1)
                      {
                          g.drawImage(MediaManager.images[9], (particleX[i] >> 8) + 5,
                                  (particleY[i] >> 8) + particleImg.getHeight() - 2,
                                  Graphics.HCENTER | Graphics.TOP);
                      }
                      else
                      {
                          g.drawImage(MediaManager.images[10], (particleX[i] >> 8) - 8,
                                  (particleY[i] >> 8) + particleImg.getHeight() - 2,
                                  Graphics.HCENTER | Graphics.TOP);
                      }
                  }
                }

                int eh = MediaManager.images[0].getHeight();
                int cursorY = 0;
                int y = scrollY >> 8;
                int xt = w >> 1;
                int listHeight = listContentHeight();

                // Menu
                int lateItemOffset = -scrollOffset;
                if (scrollOffset != 0)
                {
                    // Image 11 is drawn above the list whenever rows are scrolled off the top.
                    g.drawImage(MediaManager.images[11], xt, y - 1,
                            Graphics.HCENTER | Graphics.BOTTOM);
                }

                for (int eli = 0; eli < menuTable.length; eli += 2)
                {
                    if (menuTable[eli + 1] == menuState)
                    {
                        if (lateItemOffset++ < 0)
                                continue;
                        // When the remaining list height cannot fit another button, image 12 is
                        // drawn below the list and drawing stops.
                        if (listHeight < eh)
                        {
                            g.drawImage(MediaManager.images[12], xt, y + 1,
                                    Graphics.HCENTER | Graphics.TOP);
                            break;
                        }

                        boolean cursor = (menuCursor == eli);
                        int height = eh;
                        String text = strings[menuTable[eli + 0]];
                        
                        // Item 14 shows string 14 or 15 depending on musicOn, and item 29 appends
                        // the volume, e.g. "<label> 35%".
                        if (menuTable[eli + 0] == 14)
                        {
                            text = strings[musicOn? 14 : 15];
                        }
                        else if (menuTable[eli + 0] == 29)
                        {
                            text = strings[29] + " " + volume + "%";
                        }
                        // Only the cursor row uses its wobble offset, image 1 and the shifted
                        // text.
                        int width = drawButton(g, text, xt + (cursor? (itemPos[eli + 0] >> 8) : 0),
                                y + (cursor ? (itemPos[eli + 1] >> 8) : 0), height, 0,
                                MediaManager.images[cursor? 1 : 0], buttonSlices, cursor, false);
                        // Row center of the item whose panel is open, the point the panel grows
                        // from.
                        if (selectedItem == menuTable[eli + 0])
                        {
                            cursorY = y + (height >> 1);
                        }

                        if (cursor)
                        {
                            int cursorX = MediaManager.images[3].getWidth();
                            // The trail target sits left of the button; on a 176-pixel screen with
                            // an 79-pixel button and a 10-pixel cursor image, tiX = 88 - 44 - 12 =
                            // 32, and a negative result is pinned near 1.
                            int tiX = xt - (width + cursorX >> 1) - 12 + (itemPos[eli + 1] >> 8);
                            int tiY = y + (eh >> 1) + (itemPos[eli + 0] >> 8);
                            if (tiX < 0)
                            {
                                tiX = 1 + (itemPos[eli + 1] >> 8);
                            }
                            
                            // Until the first placement every trail point starts off screen at the
                            // cursor row, so the trail slides in from the left.
                            if (trailTargetX == -1000)
                            {
                                // Trail just appears at first access
                                
                                for (int srcSet = 0; srcSet < 4; srcSet++)
                                {
                                    for (int e = 0; e < trailX[srcSet].length; e++)
                                    {
                                        trailX[srcSet][e] = -cursorX;
                                        trailY[srcSet][e] = tiY;
                                    }
                                }
                            }
                            trailTargetX = tiX;
                            trailTargetY = tiY;
                            selectedButtonWidth = width;
                        }

                        y += eh;
                        listHeight -= eh;
                    }
                }

                // Draw trail
                int prevX = 0, prevY = 0;
                // Trails are drawn from last to first, and a head within squared distance 6 of the
                // previously visited head is skipped; e.g. an offset of (2, 1) gives 5 and is not
                // drawn. The first one visited is compared with (0, 0).
                int trailPos = trailX.length;
                while (--trailPos >= 0)
                {
                    int px = prevX - trailX[trailPos][0];
                    int py = prevY - trailY[trailPos][0];
                    setTintedColor(g,0xffffff);
                    if (px*px + py*py > 6)
                    {
                        g.drawImage(MediaManager.images[3], trailX[trailPos][0], trailY[trailPos][0],
                                Graphics.VCENTER | Graphics.LEFT);
                    }
                    prevX = trailX[trailPos][0];
                    prevY = trailY[trailPos][0];
                }
                    
                g.drawImage(MediaManager.images[2], w >> 1, 2,
                        Graphics.HCENTER | Graphics.TOP);
                // The menu id doubles as the string index of its title.
                drawOutlinedText(g, strings[menuState], w >> 1,
                        (MediaManager.images[2].getHeight() >> 1) - (font.getHeight() >> 1) +
                        2, Graphics.HCENTER | Graphics.TOP, 0xffff00,
                        0x000000);

                // Draw panel
                if (panelVisible)
                {
                    int openHeight = panelCurrentHeight >> 8;
                    int panTargetY = (h - 16 - panelHeight()) >> 1;
                    // >> 9 is half the height in pixels, so the panel starts centered on the
                    // selected row; e.g. with a full height of 160 and an open height of 80, the
                    // panel has moved a quarter of the way from there to the centered position.
                    int panStartY = (cursorY - (panelCurrentHeight >> 9));
                    int fullHeight = panelHeight();
                    
                    // Moves the panel from the selected item's row to the centered position
                    // quadratically with its current height openHeight. When openHeight equals the
                    // full panel height the result is panTargetY; when it is small it stays near
                    // cursorY.
                    int panelTop = (panStartY + (panTargetY - panStartY) * openHeight * openHeight
                            / (fullHeight * fullHeight));
                    

                    // panelCurrentWidth is passed as the minimum width, so the panel widens as it
                    // opens, capped at the screen width minus 4.
                    drawButton(g, panelTitle, w >> 1, panelTop, panelCurrentHeight >> 8, panelCurrentWidth >> 8,
                            MediaManager.images[0], buttonSlices, false, true);
                }
            }

            // The popup is a centered clip window with a one-pixel border outside it; inside, a
            // yellow band runs down to 140 pixels below the frame top and an orange band below,
            // and the movie frame sits at the left or right edge depending on isFemale.
            if (!panelVisible && playerMovie != null)
            {
            	// Popup frame and clip
            	int clipHeight = popupHeight >> 8;
            	int clipWidth = popupWidth >> 8;
            	int clipY = (h - clipHeight) / 2;
            	int clipX = (w - clipWidth) / 2;
                setTintedColor(g,0xff00ff);
                g.drawRect(clipX - 1, clipY - 1, clipWidth + 2, clipHeight + 2);
            	
            	g.setClip(clipX, clipY, clipWidth, clipHeight);
            	int sY = (h - frameHeight) / 2;
            	
                setTintedColor(g,0xfef485);
            	g.fillRect(0, 0, w, sY + 140);
                
                setTintedColor(g,0xef9603);
            	g.fillRect(0, sY + 140, w, h - (sY + 140));
            	
            	// Draw movie
            	g.translate(isFemale? w - frameWidth : 0, (h - frameHeight) / 2);
            	playerMovie.draw(g);
            	// Translating by the negated current translation returns to the origin whatever
            	// translation was active.
            	g.translate(-g.getTranslateX(), -g.getTranslateY());
            	g.setClip(0, 0, w, h);
            }
        }

        // Draw soft keys
        setTintedColor(g,0x000000);
        g.setFont(font);
        Command left = this.leftCommand, right = this.rightCommand;
        if (left != null)
        {
            g.drawString(left.getLabel(), 2, h, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (right != null)
        {
            g.drawString(right.getLabel(), w - 2, h, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Called after menuCursor moves by one visible item, and scrolls the list by at most one row
     * in the direction moved.
     */
    private void moveCursor(boolean up)
    {
        int heightLeft = listContentHeight();
        int y = MediaManager.images[0].getHeight();
        
        // pos is the cursor item's pixel offset from the first visible item, and heightLeft is the
        // visible height left below it. When the cursor item falls outside that window, the list
        // scrolls by one item. This is enough because the cursor moves one item per key press.
        int pos = -(scrollOffset * (y));
        for (int ii = 0; ii < menuTable.length; ii += 2)
        {
            if (menuTable[ii + 1] == menuState)
            {
                if (ii == menuCursor)
                {
                    // The cursor row is in view when it starts at or below the first visible row
                    // and a full button height remains for it.
                    if (pos >= 0 && heightLeft >= y)
                    {
                        break;
                    }
                    scrollOffset += (up ? -1 : +1);
                    break;
                }
                else
                {
                    if (pos >= 0)
                    {
                        heightLeft -= y;
                    }
                    pos += y;
                }
            }
        }
    }

    /**
     * Moves to the next pair of the same menu; at the last item nothing changes, so the cursor
     * does not wrap.
     */
    private void selectNext()
    {
        for (int i = (menuCursor + 2); i < menuTable.length; i += 2)
        {
            if (menuTable[i + 1] == menuState)
            {
                menuCursor = i;
                moveCursor(false);
                break;
            }
        }
    }

    /**
     * Mirror of selectNext, scanning backward; at the first item nothing changes.
     */
    private void selectPrevious()
    {
        for (int i = (menuCursor - 2); i >= 0; i -= 2)
        {
            if (menuTable[i + 1] == menuState)
            {
                menuCursor = i;
                moveCursor(true);
                break;
            }
        }
    }

    /**
     * Uses the cursor item's id: if any pair lists it as a parent it is a submenu, which is
     * entered with the cursor on its first child. For the language menu 27 the cursor instead goes
     * to item 26 when language is "ru", otherwise to 25. Any other id is a leaf handled by
     * showMenuById; entering a submenu plays sound 6.
     */
    private void openSelected()
    {
        int orig = menuTable[menuCursor];
        for (int i = 0; i < menuTable.length; i += 2)
        {
            if (menuTable[i + 1] == orig)
            {
                scrollOffset = 0;
                menuState = orig;
                if (menuState == 27)
                {
                    // Try to find current language
                    int l = ((language.compareTo("ru") == 0) ? 26 : 25);
                    for (int li = 0; li < menuTable.length; li += 2)
                    {
                        if (menuTable[li + 1] == 27 && menuTable[li + 0] == l)
                        {
                            menuCursor = li;
                            break;
                        }
                    }
                    break;
                }
                menuCursor = i;
                break;
            }
        }

        if (orig != menuState)
            showMenuById(orig);
        else
            MediaManager.playMidi(6);
    }

    /**
     * Finds the pair whose id is the current menu, places the cursor on it and shows its parent;
     * at the root no pair has id 0, so nothing changes.
     */
    private void goToParentMenu()
    {
        for (int i = 0; i < menuTable.length; i += 2)
        {
            if (menuTable[i] == menuState)
            {
                scrollOffset = 0;
                menuCursor = i;
                menuState = menuTable[i + 1];
                break;
            }
        }
    }

    /**
     * One tick. Until the first paint it only sleeps 250 ms. Otherwise it counts the frame, honors
     * pauseTicks, relays out the list, handles one input event, then animates trails, intro or
     * background, panel, list scroll, panel scroll and popup, and finally reassigns soft keys and
     * advances the movies.
     */
    public final synchronized void update(int dt)
    {
    	if (!firstPaintDone)
    	{
    		try {
    			Thread.sleep(250);
    		} catch (Exception e) {}
    		
    		return;
    	}
    	frameCounter++;
    	
    	// Skip updates while paused
        if (pauseTicks > 0)
        {
            pauseTicks -= dt;
            return;
        }
        
        // Update canvas list layout
        computeListLayout();

        // Handle input
        Object[] event = game.takePendingEvent(this);
        // event[1] is the event type and event[2] the Command or key code: type 0 is a command, 4
        // a reset, 1 and 3 keys, where type 3 still moves and adjusts but suppresses the soft keys
        // and fire.
        if (event != null)
        {
            if (((Integer) event[1]).intValue() == 0)
            {
                if (event[2] != ignoredCommandA && event[2] != ignoredCommandB)
                {
                    commandAction((Command) event[2], this);
                }
            }
            else if (((Integer) event[1]).intValue() == 4)
            {
                // Type 4 stops the music, returns paint to its text-only frame, and closes and
                // releases any movie.
                MediaManager.stopMidi();
                frameCounter = 0;
                if (playerMovie != null)
                {
                    commandAction(closeCommand, this);
                    releaseMovie();
                }
            }
            else if (((Integer) event[1]).intValue() == 1
                    || ((Integer) event[1]).intValue() == 3)
            {
                boolean inp = ((Integer) event[1]).intValue() == 3;

                int k = ((Integer) event[2]).intValue();
                if (isIntroPlaying() && introSkippable)
                {
                    try
                    {
                        // Key -6 is the same code the switch below treats as the left soft key.
                        if (k == -6 || getGameAction(k) == FIRE)
                        {
                            commandAction(leftCommand, this);
                        }
                    }
                    catch (Exception e) {}
                }
                else if (!isIntroPlaying())
                {
                    switch (k)
                    {
                        case -6:
                            if (leftCommand != null && !inp)
                                commandAction(leftCommand, this);
                            break;
                        case -7:
                        case -11:
                            if (rightCommand != null && !inp)
                                commandAction(rightCommand, this);
                            break;
                        default:
                            // While a movie popup is active, only the soft-key cases above act.
                            if (playerMovie != null)
                            {
                                break;
                            }
                            if (!panelVisible)
                            {
                                try
                                {
                                    switch (getGameAction(k))
                                    {
                                    	case UP:
                                    		MediaManager.playMidi(4);
                                    		selectPrevious();
                                    		break;
                                    	case DOWN:
                                    		MediaManager.playMidi(3);
                                    		selectNext();
                                    		break;
                                    	case FIRE:
                                    		if (!inp)
                                    			openSelected();
                                    		break;
                                    	case RIGHT:
                                    		// Left and right only change the volume on item 29, in
                                    		// steps of 5 clamped to 0..100, saving after each
                                    		// step.
                                    		if (menuTable[menuCursor] == 29)
                                    		{
                                    			MediaManager.playMidi(3);
                                    			volume += 5;
    		                                    if (volume > 100)
    		                                    {
    		                                        volume = 100;
    		                                    }
    		                                    saveSettings();
                                    		}
                                    		break;
                                    	case LEFT:
                                    		if (menuTable[menuCursor] == 29)
                                    		{
                                    			MediaManager.playMidi(4);
                                    			volume -= 5;
    		                                    if (volume < 0)
    		                                    {
    		                                        volume = 0;
    		                                    }
    		                                    saveSettings();
                                    		}
                                    		break;
                                    }
                                }
                                catch (Exception e) {}
                            }
                            else
                            {
                                try
                                {
                                    switch (getGameAction(k))
                                    {
                                        case UP:
                                            MediaManager.playMidi(4);
                                            scrollPanelUp();
                                            break;
                                        case DOWN:
                                            MediaManager.playMidi(3);
                                            scrollPanelDown();
                                            break;
                                        case FIRE:
                                            if (!inp && leftCommand != null)
                                                commandAction(leftCommand, this);
                                            break;
                                    }
                                }
                                catch (Exception e) {}
                            }
                            break;
                    }
                }
            }
        }

        // Update trail
        int targetX = trailTargetX;
        int targetY = trailTargetY;
        // Each trail's head moves a third of the way to its target, or all the way once the third
        // rounds to 0; e.g. distance 30 gives 10, then 20/3 = 6, while distance 2 jumps straight
        // to 0. The history shifts back first, and the next trail then chases this trail's oldest
        // point, forming a chain.
        for (int trail = 0; trail < trailX.length; trail++)
        {
            int stepX = targetX - trailX[trail][0];
            int stepY = targetY - trailY[trail][0];

            if ((stepX /= 3) == 0 && targetX - trailX[trail][0] != 0)
                stepX = targetX - trailX[trail][0];

            if ((stepY /= 3) == 0 && targetY - trailY[trail][0] != 0)
                stepY = targetY - trailY[trail][0];

            System.arraycopy(trailX[trail], 0, trailX[trail], 1, trailX[trail].length - 1);
            System.arraycopy(trailY[trail], 0, trailY[trail], 1, trailY[trail].length - 1);

            trailX[trail][0] += stepX;
            trailY[trail][0] += stepY;

            targetX = trailX[trail][trailX[trail].length - 1];
            targetY = trailY[trail][trailY[trail].length - 1];
        }

        // The intro loops its last 8 frames; introLoops counts the passes. The skip soft key
        // appears from the first loop onward, and after 8 passes the intro ends.
        if (isIntroPlaying() && introMovie.isAtLastFrame())
        {
            // Intro loops its last frames several times
            
            if (--introLoops <= 0)
            {
                // After the last counted pass the intro ends and the menu takes over.
                introMovie = null;
            }
            else
            {
                introMovie.seekToStart();
                introSkippable = true;
                // From the first loop on, the left soft key skips the intro and the right one is
                // empty.
                leftCommand = skipCommand;
                rightCommand = null;
            }
        }
        else
        {
        	// Particles and the menu wobble stay frozen while a movie is present.
        	if (playerMovie == null)
        	{
        		// Update background
        		
                int litParticles = 0, h = getHeight(), w = getWidth();
                for (int i = 0; i < particleY.length; i++)
                {
                    if (particleLit[i])
                        litParticles++;
                }

                for (int i = 0; i < particleY.length; i++)
                {
                    int pi = particleSpeed[i];
                    int ih = MediaManager.images[4 + (pi >> 6)].getHeight() +
                            MediaManager.images[8].getHeight();

                    // Speed is scaled into 8.8 units per millisecond; e.g. speed 32 with dt 50
                    // moves 160/256 of a pixel up.
                    particleY[i] -= (pi * 100 * (dt) / 1000);
                    // Once a particle, including the image drawn under it, is fully above the top,
                    // it wraps below the bottom at a new random x.
                    if (particleY[i] >> 8 < -ih)
                    {
                        particleY[i] += (h + ih) << 8;
                        particleX[i] = (random.nextInt() % w) << 8;
                        // The wrapped particle is first counted out, then relit only while the lit
                        // share is below volume percent; e.g. volume 50 with 15 of 32 others lit
                        // gives 46 percent, so it lights.
                        litParticles--;
                        if ((litParticles * 100 / particleY.length) < volume)
                        {
                            litParticles++;
                            particleLit[i] = true;
                        }
                        else
                            particleLit[i] = false;
                    }
                }

                // Animate menu items
                for (int ti = 0; ti < menuTable.length; ti += 2)
                {
                    int currentX = itemPos[ti + 0] >> 8;
                    int currentY = itemPos[ti + 1] >> 8;

                    int targetXi = itemTarget[ti + 0] >> 8;
                    int targetYi = itemTarget[ti + 1] >> 8;

                    int stepX = targetXi - currentX;
                    int stepY = targetYi - currentY;
                    
                    int xsign = (stepX < 0) ? -1 : ((stepX > 0) ? 1 : 0),
                    	ysign = (stepY < 0) ? -1 : ((stepY > 0) ? 1 : 0);
                    
                    if (stepX != 0 && xsign == 0)
                    	xsign = stepX;
                    if (stepY != 0 && ysign == 0)
                    	ysign = stepY;
                    
                    int speed = 10;

                    // Moves 10 pixels per second toward the target; with dt 50 that is 128 units,
                    // half a pixel.
                    itemPos[ti + 0] += speed * (xsign << 8) * (dt) / 1000;
                    itemPos[ti + 1] += speed * (ysign << 8) * (dt) / 1000;

                    // When the integer pixel offset reaches its target, a new target of -1, 0, 1
                    // or 2 pixels is chosen on each axis.
                    if (stepX == 0 && stepY == 0)
                    {
                        itemTarget[ti + 0] = (2 - (random.nextInt() & 3)) << 8;
                        itemTarget[ti + 1] = (2 - (random.nextInt() & 3)) << 8;
                    }
                }
        	}
        }

        // Limit the time step for the animations below
        if (dt > 50)
        {
            // Capping dt keeps one long frame from overshooting the eased animations below.
            dt = 50;
        }

        // Animate panel
        int eh = panelHeight();
        int ew = panelWidth();
        boolean pv = panelVisible;
        int sp = 1500;
        if (panelVisible)
        {
            if (panelOpening)
            {
                // Animate panel opening
                int panelStepY = (eh << 8) - panelCurrentHeight;
                int panelStepX = (ew << 8) - panelCurrentWidth;
                // Speed is proportional to the remaining distance times 1500 over the panel
                // height, and at least 25600 (100 pixels per second); e.g. 80 pixels left of 160
                // gives 20480*1500/160 = 192000, which is 37.5 pixels in a 50 ms step.
                int ws =  clampDelta(panelStepY * sp / eh, 25600); 
                panelCurrentHeight += ws * (dt) / 1000;
                
                ws = clampDelta(panelStepX * sp / ew, 25600);
                panelCurrentWidth += ws * (dt) / 1000;
                
                if (panelCurrentHeight > (eh << 8))
                    panelCurrentHeight = (eh << 8);
                else if (panelCurrentWidth > (ew << 8))
                    panelCurrentWidth = (ew << 8);
            }
            else
            {
                // Animate panel closing
                int panelStepY = (MediaManager.images[0].getHeight() << 8) - panelCurrentHeight;
                // Closing shrinks toward one button height and the cursor button's width, with a
                // minimum speed of 153600 (600 pixels per second).
                int panelStepX = (selectedButtonWidth << 8) - panelCurrentWidth;
                int ws = clampDelta(panelStepY * sp / eh, 153600);
                panelCurrentHeight += ws * (dt) / 1000;
                ws = clampDelta(panelStepX * sp / ew, 153600);
                panelCurrentWidth += ws * (dt) / 1000;
                // The panel disappears when either dimension is back at button size, and only then
                // does a flagged exit happen.
                if (panelCurrentHeight - (MediaManager.images[0].getHeight() << 8) >> 8 <= 0
                        || panelCurrentWidth - (selectedButtonWidth << 8) >> 8 <= 0)
                {
                    pv = false;
                    panelVisible = false;
                    if (exitOnClose)
                    {
                        midlet.exit();
                    }
                }
            }
        }

        // List scroll eases toward listTopY with no minimum speed, so it slows near the target;
        // e.g. 4 pixels (1024) with a 160-pixel panel and dt 50 moves 9600*50/1000 = 480 units.
        int ls = listTopY - scrollY,
            lt = 1500;
        scrollY += ls * lt / (eh) * (dt) / 1000;
        
        // Animate panel scroll
        int ps = 1200;
        ls = panelScrollTarget - panelScroll;
        // Panel text scroll eases the same way at rate 1200.
        panelScroll += ls * ps / eh * (dt) / 1000;

        // Animate popup
        if (!panelVisible && playerMovie != null)
        {
            int ps2 = popupTargetHeight - popupHeight;
            int temp = ps2 * ps / eh;
            // Popup size eases with a minimum of 51200 (200 pixels per second), is capped at
            // positive targets, and the movie is released once either dimension falls to 0 pixels.
            temp = clampDelta(temp, 51200);
            popupHeight += temp * (dt) / 1000;
            
            ps2 = popupTargetWidth - popupWidth;
            temp = ps2 * ps / eh;
            temp = clampDelta(temp, 51200);
            popupWidth += temp * (dt) / 1000;
            
            if (popupWidth >> 8 <= 0 || popupHeight >> 8 <= 0)
            {
            	// Completely closed
            	releaseMovie();
            }
            else
            {
            	// Movie is opening, closing, or stays visible
	            if (popupTargetWidth > 0)
	            {
	            	if (popupWidth > popupTargetWidth)
	            		popupWidth = popupTargetWidth;
	            }
	            if (popupTargetHeight > 0)
	            {
	            	if (popupHeight > popupTargetHeight)
	            		popupHeight = popupTargetHeight;
	            }
            }
            
            // A nonzero width target means the popup is open or opening, so only close is offered;
            // while collapsing both soft keys are empty.
            if (popupTargetWidth != 0)
            {
	            rightCommand = closeCommand;
	            leftCommand = null;
            }
            else
            {
            	leftCommand = null;
            	rightCommand = null;
            }
        }

        panelVisible = pv;
        if (!isIntroPlaying() && !panelVisible && playerMovie == null)
        {
            // In plain menu mode the left key selects, and the right key opens the exit
            // confirmation at the root or goes back elsewhere.
            leftCommand = selectCommand;
            rightCommand = (menuState == 0 ? 
            		helpCommand : backCommand);
        }
        // Update movies
        if (playerMovie != null && playerMovie.isAtLastFrame())
        {
            // When the movie reaches its last frame it rewinds, the popup starts closing and the
            // menu goes up a level.
            playerMovie.seekToStart();
            popupTargetHeight = 0;
            goToParentMenu();
        }

        // Update playing movie and music
        long elapsed;
        // The movie advances only after clipDelay and once the popup has reached its target size;
        // its sound plays once, after musicDelay.
        if (playerMovie != null && 
        		(elapsed = System.currentTimeMillis() - startTime) > clipDelay &&
        		popupWidth == popupTargetWidth && popupHeight == popupTargetHeight)
        {
            if (!sfxPlayed && elapsed > musicDelay)
            {
                MediaManager.playMidi(isFemale? 8 : 7);
                sfxPlayed = true;
            }
        	if (!movieStarted)
        	{
        		playerMovie.reset();
        		movieStarted = true;
        	}
            playerMovie.update();
        }
        
        // Update intro
        if (introMovie != null)
        {
        	// The intro's sound plays once, after frame 1 has passed.
        	if (!sfxPlayed && introMovie.currentFrame > 1)
        	{
        		MediaManager.playMidi(2);
        		sfxPlayed = true;
        	}
        	
        	introMovie.update();
        }
    }
    
    /**
     * Raises any nonzero speed to at least `min` in magnitude and keeps its sign, so the eased
     * animations reach their target instead of creeping. For example clampDelta(1000, 25600)
     * returns 25600, clampDelta(-5, 25600) returns -25600, and 0 stays 0.
     */
    private static int clampDelta(int speed, int min)
    {
        if (speed > 0 && speed < min)
            speed = min;
        if (speed < 0 && speed > -min)
            speed = -min;
        return speed;
    }

    private boolean isIntroPlaying()
    {
        if (introMovie != null && introMovie.isLoaded())
        {
            return true;
        }

        return false;
    }
    
    /**
     * Stops the music, resets the movie and zeroes all popup sizes; playerMovie becoming null
     * re-enables menu keys, particles and the menu soft keys.
     */
    private void releaseMovie()
    {
        MediaManager.stopMidi();
        playerMovie.reset();
        playerMovie = null;
        popupWidth = 0;
        popupHeight = 0;
        popupTargetHeight = 0;
        popupTargetWidth = 0;
        
        System.gc();
        Thread.yield();
    }

    /**
     * Opens a yes/no panel of kind 0 that grows from item 13's row; yes closes it and then exits.
     */
    private void showConfirmDialog()
    {
        MediaManager.playMidi(5);
        openPanel(0, 13, strings[20],
                strings[21], yesCommand, noCommand);
    }

    /**
     * Handles leaf items by id. 9 and 10 open the start panels of kinds 2 and 3, 12 and 18 open
     * info panels, 13 asks to confirm exit, 14 toggles music, 25 and 26 switch language and reload
     * strings, and 29 steps the volume. Settings are saved after each change.
     */
    private void showMenuById(int id)
    {
        switch (id)
        {
            case 9:
                System.gc();
                Thread.yield();
                MediaManager.playMidi(1);
                openPanel(2, id, strings[8],
                        strings[22],
                        startGameCommand, backCommand);
                break;
            case 10:
                System.gc();
                Thread.yield();
                MediaManager.playMidi(1);
                openPanel(3, id, strings[8],
                        strings[22],
                        startGameCommand, backCommand);
                break;
            case 12:
                MediaManager.playMidi(1);
                openPanel(1, id, strings[12], strings[23],
                        null, backCommand);
                break;
            case 13:
                showConfirmDialog();
                break;
            case 14:
                musicOn = !musicOn;
                if (!musicOn)
                {
                    MediaManager.stopMidi();
                }
                else
                    MediaManager.playMidi(6);
                saveSettings();
                break;
            case 18:
            	String text = strings[19];
            	String placeholder = "%v";
            	String version = midlet.getAppProperty("MIDlet-Version");
            	int ind = text.indexOf(placeholder);
            	// The "%v" placeholder in the text is replaced with the MIDlet-Version application
            	// property.
            	text = text.substring(0, ind) + version + text.substring(ind + placeholder.length());
            	MediaManager.playMidi(1);
            	openPanel(1, id, strings[18], text, null, backCommand);
            	break;
            case 25:
                MediaManager.playMidi(6);
                language = "en";
                loadStrings();
                saveSettings();
                break;
            case 26:
                MediaManager.playMidi(6);
                language = "ru";
                loadStrings();
                saveSettings();
                break;
            case 29:
                MediaManager.playMidi(6);
                volume += 5;
                if (volume > 100)
                {
                    // Unlike the arrow keys, selecting this item wraps the volume from above 100
                    // back to 0.
                    volume = 0;
                }
                saveSettings();
                break;
        }
    }

    /**
     * Panels leave a 16-pixel margin at screen size.
     */
    private int panelHeight()
    {
        return getHeight() - 16;
    }

    private int panelWidth()
    {
        return getWidth() - 16;
    }

    /**
     * Pixel height of the visible list: every row if all fit, otherwise the room less image 11's
     * height, rounded down to whole buttons. E.g. on a 176-pixel screen with a 30-pixel header and
     * 16-pixel font the room is 176 - 34 - 16 + 2 = 128; five 24-pixel rows (120) fit, while six
     * leave (128 - 8)/24 = 5 rows if image 11 is 8 pixels tall.
     */
    private int listContentHeight()
    {
        int h = MediaManager.images[0].getHeight();
        int top = MediaManager.images[2].getHeight() + 4;
        
        int visibleHeight = getHeight() - top - (lineHeight) + 2;
        int count = countVisibleItems();
        int listHeight = count * h;
        if (listHeight > visibleHeight)
        {
            visibleHeight -= MediaManager.images[11].getHeight();
            int visibleItems = visibleHeight / h;
            listHeight = visibleItems * h;
        }
        return listHeight;
    }

    /**
     * Same sizing as listContentHeight, but it also moves the top below image 11 when rows
     * overflow, centers the list in the space left, and stores the result as the 8.8 scroll
     * target; e.g. 5 rows in 128 pixels give 34 + 4 = 38 pixels.
     */
    private void computeListLayout()
    {
        int h = MediaManager.images[0].getHeight();
        int top = MediaManager.images[2].getHeight() + 4;
        int listTop = top, visibleHeight = getHeight() - top - (lineHeight) + 2;

        int count = countVisibleItems();
        int listHeight = count * h;
        if (listHeight > visibleHeight)
        {
            listTop += MediaManager.images[11].getHeight();
            visibleHeight -= MediaManager.images[11].getHeight();
            int visibleItems = visibleHeight / h;
            listHeight = visibleItems * h;
        }

        listTopY = ((listTop + ((visibleHeight - listHeight) / 2)) << 8);
    }

    /**
     * Wraps the text to the panel width minus 24 pixels, starts the panel at the size of the
     * cursor button so it grows out of it, and sets the panel's soft keys.
     */
    private void openPanel(int kind, int id, String title, String text, Command leftCmd,
            Command rightCmd)
    {
        panelLines = wrapText(text, font, panelSize, panelWidth() - 24);
        panelKind = kind;
        panelTitle = title;
        selectedItem = id;
        panelCurrentHeight = MediaManager.images[0].getHeight() << 8;
        panelCurrentWidth = selectedButtonWidth << 8;
        panelOpening = true;
        panelVisible = true;
        panelScroll = 0;
        panelScrollTarget = 0;
        panelScrollable = false;
        leftCommand = leftCmd;
        rightCommand = rightCmd;
    }

    private void scrollPanelDown()
    {
        // Scrolling works only once the panel is fully open at its exact target size.
        boolean c = ((panelHeight() << 8) == panelCurrentHeight) && ((panelWidth() << 8) == panelCurrentWidth);
        if (panelScrollable && c)
        {
            int dy = font.getHeight();
            // Steps by the whole lines that fit in the area minus one line; e.g. 16-pixel lines in
            // a 100-pixel area move (84/16)*16 = 80 pixels. The target is then capped so the
            // text's end stays at the area's bottom.
            panelScrollTarget += (dy) * ((panelScrollMax - (dy)) / (dy)) << 8;
            
            int ds = panelScrollTarget >> 8;
            if (panelSize[1] - ds < panelScrollMax)
            {
                panelScrollTarget =
                        (((panelSize[1] - panelScrollMax) << 8));
            }
        }
    }

    private void scrollPanelUp()
    {
        // Same step as scrollPanelDown, stopping at the top.
        boolean c = ((panelHeight() << 8) == panelCurrentHeight) && ((panelWidth() << 8) == panelCurrentWidth);
        if (panelScrollable && c)
        {
            int dy = font.getHeight();
            panelScrollTarget -= (dy) * ((panelScrollMax - (dy)) / (dy)) << 8;
            if (panelScrollTarget < 0)
                panelScrollTarget = 0;
        }
    }

    /**
     * Writes a 5-byte record 1 in the "cosav" store: music flag, sound flag, the two language
     * characters and the volume. It adds the record on the first save and overwrites it
     * afterwards; failures are ignored.
     */
    private void saveSettings()
    {
        try
        {
        	RecordStore rs = RecordStore.openRecordStore("cosav", true);
        	byte[] d = new byte[] {
        	        (byte) (musicOn? 0x01 : 0x00),
        	        (byte) (soundOn? 0x01 : 0x00),
        	        (byte) language.charAt(0),
        	        (byte) language.charAt(1),
        	        (byte) volume
        	};
        	
        	if (rs.getNumRecords() == 0)
        	        rs.addRecord(d, 0, d.length);
        	else
        	        rs.setRecord(1, d, 0, d.length);
        	
        	rs.closeRecordStore();
        }
        catch (Exception exe) {}
    }
    
    /**
     * Reads record 1 back in the order saveSettings writes it; if the store does not exist yet,
     * opening without create throws and the field defaults stay.
     */
    private void loadSettings()
    {
    	try
    	{
        	RecordStore rs = RecordStore.openRecordStore("cosav", false);
        	byte[] d = rs.getRecord(1);
        	musicOn = (d[0] == 0x1);
        	soundOn = (d[1] == 0x1);
        	language = "" + ((char) d[2]) + ((char) d[3]);
        	volume = d[4];
        	
        	rs.closeRecordStore();
    	}
        catch (Exception exe) {}
    }
    
    /**
     * Stops the player movie if one is active; the popup and other state are left as they are.
     */
    public final void pauseMovie()
    {
        if (playerMovie != null)
        {
            playerMovie.stop();
        }
    }
	
	/**
	 * Size follows the shared game object rather than the Canvas, and all layout here goes through
	 * these two methods.
	 */
	public final int getWidth()
	{
		return game.width;
	}
	public final int getHeight()
	{
		return game.height;
	}
	
	/**
	 * Registers this screen with the shared game object.
	 */
	public final void addToCanvas()
	{
		game.addScreen(this);
	}
	
	/**
	 * Lets the host draw this screen into its own Graphics through the synchronized paint.
	 */
	public final void paintCanvas(Graphics g)
	{
		paint(g);
	}
}
