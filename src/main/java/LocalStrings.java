/*
 * Loads user-interface strings for one locale from a key=value resource, and wraps text lines to a
 * pixel width. The constructor splits the locale into a language and a variant. A local reader
 * class then opens the resource, decoding it as UTF-8 for Chinese or Japanese and as ISO-8859-1
 * otherwise, and parses the entries that match the locale into a table. Lookups fall back to less
 * specific keys, and the results fill the public fields and the static menu and help tables of
 * Menu and Panel. The encoding choice is kept in a static field that wrapText reads later, so
 * wrapping follows the most recently constructed instance.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Contains localized strings for User Interface, read from <code>/local.txt</code>.
 * <p>
 * A line starting with <code>%C%</code> keeps that marker on every wrapped part;
 * each leading <code>%I%</code> becomes one space of indentation.
 */
public class LocalStrings {
	/**
	 * Set by the constructor's reader and read by wrapText; because it is static, it holds the
	 * mode of the last instance built, where 0 selects word breaks and any other value selects
	 * character breaks.
	 */
	static int encodingMode; // 0: ISO-Latin-1 one byte/char, 2: utf-8 multi byte/char
    /**
     * Lower-cased text before the first dash of the locale; stays null when the constructor gets
     * null.
     */
    protected String language;
    /**
     * Text after the second dash, or after the only dash, with its case kept; e.g. "pt-BR" gives
     * "BR" and "en-GB-x" gives "x"; null when the locale has no dash.
     */
    protected String variant;

	/**
	 * Compares the lower-cased argument with the stored language, so it is false when no language
	 * was given.
	 */
	public boolean matchesLanguage(String lang) {
		return lang.toLowerCase().equals(this.language);
	}
	
   /** 
    * Splits a string at newline characters; returns <code>null</code> for <code>null</code>.
	 */
   static String[] splitLines(String text) {
    	if (text == null)
    		return null;
        // First pass counts lines as one more than the number of newlines, so "a\nb\n" gives 3,
        // the last one empty.
        int i = -1;
        int lineCount = 1;
        while (true) {
            i += 1;
            if ((i = text.indexOf('\n', i)) != -1) {
                lineCount += 1;
            } else {
                break;
            }
        }
        String[] lines = new String[lineCount];
        i = 0;
        // Second pass cuts each line just before its newline; the last slot takes whatever follows
        // the final newline.
        for (int l = 0; l < lines.length - 1; l += 1) {
            int lineStart = i;
            i = text.indexOf('\n', i);
            lines[l] = text.substring(lineStart, i);
            i += 1;
        }
        lines[lines.length - 1] = text.substring(i);
        return lines;
    }

	  static final String CENTRE_MARK = "C";
	  static final String INDENT_MARK = "I";
	    
	  /**
	   * Returns a new array in which each input line is split into parts no wider than width minus
	   * 2, measuring every character as one glyph width; a leading %C% is removed before measuring
	   * and put back on each part, and the spaces from %I% markers start every continuation part.
	   */
	  public static String[] wrapText(String [] lines, Font font, int width, int fontSize) {
		    int charWidth = BitmapFont.glyphSize();
			Vector newLines = new Vector(0, 1);
			width -= 2;
			for (int l = 0; l < lines.length; l++) {
				boolean noBreaksLater = false;
				// %C% counts only at the very start; the trim runs after it is removed, so blanks
				// before any %I% markers are dropped.
				String line = lines[l].indexOf("%" + CENTRE_MARK + "%") != 0 ? lines[l] : lines[l].substring(("%" + CENTRE_MARK + "%").length());
				line = line.trim();
				String indentation = "";
				while (line.indexOf("%" + INDENT_MARK + "%") == 0) {
					line = line.substring(("%" + INDENT_MARK + "%").length());
					indentation += " ";
				}
				line = indentation + line;
				while (noBreaksLater == false) {
					int breakHere = -1;
					boolean breakAnywhere = false;
					// With one byte per char, break at spaces unless the first word alone is too wide
					if (encodingMode == 0) {
						// The first word, indentation included, decides whether word breaking can
						// work; the search starts after the indentation so that its spaces do not
						// end the word.
						int firstSpace = line.indexOf(" ", indentation.length());
						if (firstSpace == -1)
							firstSpace = line.length();
						if (charWidth * line.substring(0, firstSpace).length() > width)
							breakAnywhere = true;
					}
					if (encodingMode != 0 || breakAnywhere) {
						// Break between any two characters
						if (line.length() * charWidth > width) {
							boolean wordWrapped = false;
							// Finds the first prefix length that no longer fits; e.g. with glyph
							// width 8 and usable width 40, a 7-character line fits up to 5
							// characters and fails at 6, so breakHere is 5.
							for (int i = 0; !wordWrapped; ) {
								i += 1;
								if (i <= line.length()
										&& (charWidth * line.substring(0, i).length()) <= width) {
									continue;
								}
								wordWrapped = true;
								breakHere = i > line.length() ? -1 : i - 1;
							}
						}
					} else {
						// Break at the last space that still fits
						if (charWidth * line.length() > width && line.indexOf(" ", 0) != -1) {
							boolean wordWrapped = false;
							// Walks the spaces left to right while the text before each one still
							// fits; e.g. "aa bb cc" with glyph width 8 and usable width 40: "aa"
							// (16) and "aa bb" (40) fit and no later space exists, so the break
							// falls on the space at index 5.
							for (int i = 0; !wordWrapped; ) {
								int last_i = i - 1;
								i = line.indexOf(" ", i);
								if (i != -1 && (charWidth * line.substring(0, i).length()) <= width) {
									i += 1;
									continue;
								}
								wordWrapped = true;
								// When even the first space does not fit, last_i is -1 and the
								// break falls on that first space.
								breakHere = last_i != -1 ? last_i : i;
							}
						}
					}
					if (breakHere == -1) {
						noBreaksLater = true;
						// No break is needed, so the remaining text is the last part of this line.
						newLines.addElement((lines[l].indexOf("%" + CENTRE_MARK + "%") != 0 ? "" : "%" + CENTRE_MARK + "%") + line);
					} else {
						newLines.addElement((lines[l].indexOf("%" + CENTRE_MARK + "%") != 0 ? "" : "%" + CENTRE_MARK + "%") + line.substring(0, breakHere));
						// A word break drops the space at breakHere, while a character break keeps
						// the character there; in both cases the indentation is put back before
						// the next part.
						if (encodingMode == 0 && !breakAnywhere)
							line = indentation + line.substring(breakHere + 1);
						else
							line = indentation + line.substring(breakHere);
					}
				}
			}
			String[] linesNew = new String[newLines.size()];
			for (int i = 0; i < newLines.size(); i++) {
				linesNew[i] = (String) newLines.elementAt(i);
			}
			newLines = null;
			System.gc();
			return linesNew;
	   }
	
    public String deluxeLabel;
    public String classicLabel;
    public String loadingText;
    public String hiScoreLabel;
    public String soundToggleLabel;
	public String readyText;
	public String gameOverText;
	public String softkeyPauseText;
	public String softkeyBackText;
	public String softkeyEndText;
	public String menuText;
    public String highScoreCongratsText;
	public String controlMoveDigText;
	public String controlPumpText;
	public String controlPause1Text;
	public String controlPause2Text;
	public String controlSoundToggleText;
	public String pumpControlKeys;
	public String[] movementControlKeys;

	
    
    /** Reads <code>/local.txt</code> for the given locale and fills the UI strings and the menu and help tables.
     * @param language locale as <code>language[-region][-variant]</code>; <code>null</code> means no language specified.
     */
    public LocalStrings(String language) {
        if (language != null) {
        	int firstDashIndex = language.indexOf('-');
        	if (firstDashIndex != -1) {
        		this.language = language.substring(0, firstDashIndex).toLowerCase();
            	language = language.substring(firstDashIndex + 1);
            	int dashIndex = language.indexOf('-');
            	if (dashIndex == -1)
            		variant = language;
            	else
            		variant = language.substring(dashIndex + 1);
           	}
        	else
				this.language = language.toLowerCase();
        }
        // Its initializer opens the resource, load fills the table and get answers lookups, so
        // load must run before get.
        class LanguageData {
        	// Tries key_language_variant, then key_language, then the plain key
        	public String get(String key) {
        		Object entry;
        		// E.g. with language "de" and variant "AT", get("Ready") tries "Ready_de_AT", then
        		// "Ready_de", then "Ready", and returns null when none is stored.
        		if ((entry = table.get(key + "_" + LocalStrings.this.language + "_" + variant)) != null)
        			return (String) entry;
        		if ((entry = table.get(key + "_" + LocalStrings.this.language)) != null)
        			return (String) entry;
        		return (String) table.get(key);
        	}
        	protected InputStream input = null;
        	protected Reader reader = null;
        	protected Hashtable table = null;
		{
			// If opening fails the exception is swallowed; load then has no reader, the table
			// stays empty and every lookup returns null.
			try {
       			input = this.getClass().getResourceAsStream("/local.txt");
        			// This choice also sets the static mode that wrapText uses.
        			if (matchesLanguage("zh") || matchesLanguage("ja")) { // Chinese and Japanese texts are UTF-8
        				reader = new InputStreamReader(input, "UTF8");
        				encodingMode = 2;
        			} else {
						reader = new InputStreamReader(input, "ISO8859_1");
						encodingMode = 0;
        			}
        		} catch (Exception e) {
        		}
        	}
        	// Parses key=value lines; '#' or '!' at line start begins a comment, a trailing backslash continues the value
        	public void load() {
				// The table is replaced on each call.
				table = new Hashtable(17);
				try {
					StringBuffer entry = new StringBuffer();
					int read;

					// Position of the first '=' and of the last non-blank character in the entry
					int equalsIndex = -1;
					int lastCharIndex = -1;

					do {
						read = reader.read();
						if (read == -1 || (char) read == '\n') {
							// A line ends here unless it is a value ending in a backslash, which
							// carries the entry on to the next line.
							if (!(lastCharIndex >= 0 && equalsIndex >= 0 && entry.charAt(lastCharIndex) == '\\')) {
								if (equalsIndex == -1) { // line without '='
	              					equalsIndex = lastCharIndex = -1;
	              					entry.setLength(0);
	              				} else {
									// Cuts blanks after the last real character, including a
									// carriage return from a CRLF ending; e.g. "Ready = Go now \r"
									// stores key "Ready" with value "Go now".
									entry.setLength(lastCharIndex + 1); // drop trailing blanks
									String keyBeforeEquation = entry.toString().substring(0, equalsIndex).trim();
									int underscoreIndex;
									if ( (underscoreIndex = keyBeforeEquation.indexOf('_')) != -1 ) { // Has a language selector
										String languageAndVariant = keyBeforeEquation.substring(underscoreIndex + 1);
										// A suffixed key is kept only when its suffix equals the
										// language, or equals language_variant when a variant is
										// set; e.g. with "de" and no variant, "Ready_de" is kept
										// while "Ready_fr" and "Ready_de_AT" are dropped. Kept
										// keys are stored with their suffix, which is what get
										// looks for.
										if ((variant == null || languageAndVariant.indexOf('_') == -1
												|| !languageAndVariant.equals(LocalStrings.this.language + "_" + variant))
												&& !languageAndVariant.equals(LocalStrings.this.language)) {
											equalsIndex = lastCharIndex = -1;
											entry.setLength(0);
											// Inside a do-while, continue jumps to the
											// end-of-input test, so reading goes on with the next
											// line.
											continue;
										}
									}
									String valueAfterEquation = entry.toString().substring(equalsIndex + 1);
									table.put(keyBeforeEquation, valueAfterEquation);
	              					equalsIndex = lastCharIndex = -1;
									entry.setLength(0);
								}
							} else {
								// Line continuation: replace the backslash by a newline
								entry.setCharAt(lastCharIndex, '\n');
								// Truncating right after the new newline drops blanks or a
								// carriage return that followed the backslash.
								entry.setLength(lastCharIndex + 1);
							}
						}
						else {
							switch ((char) read) {
							case '=':
								if (equalsIndex == -1) {
									// Only the first '=' separates key from value; later ones stay
									// in the value.
									equalsIndex = entry.length();
								}
								// Fall through and add this anyway
							default:
								lastCharIndex = entry.length();
								entry.append((char) read);
								break;
							case ' ': case '\r': case '\t':
								// Blanks are kept only inside the value, not at its start or after a continuation
                             if (entry.length() > 0 && lastCharIndex > equalsIndex && entry.charAt(lastCharIndex) != '\n')
									entry.append((char) read);
								break;
							// At a comment start the rest of the line is skipped, its newline
							// included, with no end-of-line handling, so a comment line after a
							// continuation is dropped and the entry goes on with the line after
							// it.
							case '#':
							case '!':
								// Comment only at the start of a line; elsewhere a literal character
								if (entry.length() == 0 || entry.charAt(lastCharIndex) == '\n') {
								} else {
									lastCharIndex = entry.length();
									entry.append((char) read);
									break;
								}
								while ((read = reader.read()) != -1 && (char) read != '\n'); // Skip the rest of current line
								break;
							} // switch
						}
					} while (read != -1);
				} catch (Exception e) {
				} finally {
					try {
						input.close();
					} catch (Exception e) {
					}
				}
        	}
        }
        // The initializer opens the resource and load parses it; both finish before the lookups
        // below.
        LanguageData language_data = new LanguageData();
        language_data.load();
        deluxeLabel = language_data.get("Deluxe");
        classicLabel = language_data.get("Classic");
        loadingText = language_data.get("Loading");
        hiScoreLabel = language_data.get("HiScore");
        soundToggleLabel = language_data.get("SoundOnOff");
		readyText = language_data.get("Ready");
		gameOverText = language_data.get("GameOver");
		softkeyPauseText = language_data.get("SoftkeyPause");
		softkeyBackText = language_data.get("SoftkeyBack");
		softkeyEndText = language_data.get("SoftkeyEnd");
		menuText = language_data.get("Menu");
		highScoreCongratsText = language_data.get("HighScoreCongrats");
		controlMoveDigText = language_data.get("ControlMoveDig");
		controlPumpText = language_data.get("ControlPump");
		controlPause1Text = language_data.get("ControlPause1");
		controlPause2Text = language_data.get("ControlPause2");
		controlSoundToggleText = language_data.get("ControlSoundOnOff");
		pumpControlKeys = language_data.get("PumpControlKeys");
		// The parser turns backslash continuations into newlines, so multi-line values go through
		// splitLines; a missing key gives null.
		movementControlKeys = splitLines(language_data.get("MovementControlKeys"));
		String menuItemYes = language_data.get("MenuItemYes");
		String menuItemNo = language_data.get("MenuItemNo");
		// Headings 1 and 2 share one array, as do labels 4 and 5 below, so changing an element
		// through one index also changes it for the other.
		Menu.menuHeadings[1] = Menu.menuHeadings[2] = new String[] {
			menuText };
		Menu.menuHeadings[3] = new String[] {
				language_data.get("PauseScreenHeading") };
		Menu.menuHeadings[4] = splitLines(language_data.get("TitleReturnConfirmScreenHeading"));
		Menu.menuHeadings[5] = splitLines(language_data.get("GameExitConfirmScreenHeading"));
		Menu.labels[1] = new String[] {
			language_data.get("MenuItemControls"),
			language_data.get("MenuItemHelpHowTo"),
			language_data.get("StrAbout") };
		// Menu 2 reuses the first two strings of menu 1, those from MenuItemControls and
		// MenuItemHelpHowTo.
		Menu.labels[2] = new Object[] {
				Menu.labels
				[1][0],
				Menu.labels
				[1][1],
					language_data.get("MenuItemReturnToTitle") };
		Menu.labels[3] = new String[] {
				language_data.get("MenuItemContinueGame"),
				menuText };
		Menu.labels[4]
		      = Menu.labels[5]
		              = new String[] { menuItemYes, menuItemNo };
        
       // Help text 1 is not loaded from the file
       String[][] helpTexts = new String[2][];
       // Only slot 0 is filled, from HelpText0; slot 1 stays null.
       for (int i = helpTexts.length - 1; i >= 0; i -= 1) {
       	if (i == 1) {
       	} else {
       	String languageSpecificHelpText = language_data.get(
                  "HelpText" + i);
              helpTexts[i] = splitLines(languageSpecificHelpText);
       	}
	   }
	   Panel.lines = helpTexts;
	   Panel.helpLabels = new String[2];
	   // The help labels reuse the How-to and About strings from menu 1; the casts hold because
	   // labels[1] was filled with strings above.
	   Panel.helpLabels[0] = (String) Menu.labels
       			[1][1];
	   Panel.helpLabels[1] = (String) Menu.labels
		[1][2];
       // Drops the local reference to the reader and its table once every value has been copied
       // out.
       language_data = null;
    }

}
