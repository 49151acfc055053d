/*
 * Animates a list of text items in the applet area one at a time: each item shrinks from the
 * largest font toward its resting size in the foreground color, holds there, then keeps shrinking
 * while its color fades into the background, and the next item starts. init builds the font and
 * color tables from values that loadSettings reads from applet parameters or, as a fallback, from
 * a key=value file fetched from the code base and decoded with a shuffled-table cipher. The thread
 * created in start runs the loop, drawing each frame offscreen and then copying it to the screen.
 * Mouse entry switches the text to a highlight color, and a click opens the current item's URL.
 * The animation runs only if checkRegistration set reg during loadSettings.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.io.BufferedInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class messagerb extends Applet implements Runnable 
{
    private int     ItemCount; // Nr of choosables items
    String[] items;
    String[] itemUrls;
    String target;
    /**
     * Index of the item being shown; run advances it, and mouseDown reads it to pick the URL to
     * open.
     */
    private int     i; //Current item
    private Thread  t;
    private int     z; //For loops to be used everywhere
    private int textDelay; //How long a finished item is shown
    private int Delay; //Delay between animation frames
    /**
     * Index 0 holds the largest font; each later entry is stepf points smaller, never below 1
     * point.
     */
    private Font[] f;
    private Font f2;
    private int maxfontsize;
    private int normalfontsize;
    private int     stepf; //Scalar-downer
    private Dimension d;
    private Image osi; //Offscreen image
    /**
     * Entry 0 is the foreground color and the last entry is the background, with evenly spaced
     * blends in between.
     */
    private Color   colorTable[];
    private Color   cl; //Background color
    private Color   clnm; //Normal Text color
    private Color   clovr;
    private int     clbgrgb;
    private int     clnmrgb;
    private int     inclination;
    private int fNum = 0; //Number of fonts
    /**
     * mouseOver is true while the mouse pointer is inside the applet.
     */
    private boolean cbold, citalic, mouseOver;
    private String  font;
    private Graphics g2, g3;
    private long     t0;
    private int s_seed;
    /**
     * Shuffled byte table (s_bt) and its identity copy (s_st), filled by initCipher.
     */
    private int s_bt[]; 
    private int s_st[]; 
    /**
     * Maps a shuffled table value back to its position; decipher uses it to undo the substitution.
     */
    private Hashtable s_ht;
    /**
     * Settings decoded from the vac file; getSetting falls back to it when an applet parameter is
     * missing.
     */
    private Hashtable vacParameters;
    private Vector spareList, spareList2; //Spare array
    private boolean reg = false;


	public void init() {
		super.init();
		this.setLayout(null);
		// The peer must exist before createImage, which returns null on a component that is not
		// yet displayable.
		addNotify();
		d = this.size(); //Applet dimensions
		this.resize(d.width, d.height); //Set the dimensions to those obtained
		osi = createImage(d.width, d.height); //Create offscreen image
		g3 = this.getGraphics(); //Get graphical shortcut
		g2 = osi.getGraphics(); //Get offscreen graphics content
		// Must run before the table building below, which depends on the sizes, colors and step it
		// reads.
		loadSettings(); //Load settings
		// With maxfontsize 40 and step 4 this gives 11 fonts sized 40, 36, …, 4, 0; the size 0 is
		// clamped to 1. A step of 0 throws ArithmeticException here.
		fNum = (maxfontsize / stepf + 1); //Number of fonts
		f = new Font[fNum]; //Create table of fonts
		f[0] = new Font(font, ((cbold) ? Font.BOLD : Font.PLAIN) + ((citalic) ? Font.ITALIC : Font.PLAIN), maxfontsize); //Create the largest font
		for (z = 1; z < fNum; z++) { //Scale the fonts down
			f[z] = new Font(font, ((cbold) ? Font.BOLD : Font.PLAIN) + ((citalic) ? Font.ITALIC : Font.PLAIN), Math.max(1, (this.maxfontsize - z * stepf))); //Create some smaller sizes
		} //Fonts done
		f2 = new Font(font, ((cbold) ? Font.BOLD : Font.PLAIN) + ((citalic) ? Font.ITALIC : Font.PLAIN), normalfontsize); //Normal size font
		// Calculate color table
		colorTable = new Color[normalfontsize / stepf + 1]; //color table, one entry per step from 0 to normalfontsize/stepf
		// The mask keeps the red channel, and the subtraction binds before the shift. An
		// arithmetic shift keeps the sign of a negative difference, so foreground 0x000000 on
		// background 0xFF0000 gives -255.
		int redrange = (clnmrgb & 16711680) - (clbgrgb & 16711680) >> 16; // -255 to 255
		int greenrange = (clnmrgb & 65280) - (clbgrgb & 65280) >> 8; // -255 to 255
		int bluerange = (clnmrgb & 255) - (clbgrgb & 255); // -255 to 255
		// Change per color-table step. With normalfontsize 20 and step 4 there are 5 steps, so a
		// red range of 255 gives 51 per step.
		double redrel = (double) redrange / ((double) normalfontsize / stepf); //Extract the relative values
		double greenrel = (double) greenrange / ((double) normalfontsize / stepf); //Extract the relative values
		double bluerel = (double) bluerange / ((double) normalfontsize / stepf); //Extract the relative values
		for (z = 0; z < (normalfontsize / stepf + 1); z++) {
			colorTable[z] = new Color((int) ((clnmrgb >> 16 & 255) - (redrel * z)), (int) ((clnmrgb >> 8 & 255) - (greenrel * z)), (int) ((clnmrgb & 255) - (bluerel * z)));
		}
		// Replaces the computed last entry with the exact background so rounding cannot leave a
		// faint trace.
		colorTable[normalfontsize / stepf] = cl; //Make sure the background color is reached
	}

	public void run() {
	if(reg)
	{
		i = 0;
		int x = 0;
		int y = 0;
		// Draw once with every font and color before the animation starts
		for (z = 0; z < normalfontsize / stepf; z++) {
			g2.setFont(f[z]);
			g2.setColor(colorTable[z]);
			g2.drawString(items[0], 0, 0);
		}
		for (z = normalfontsize / stepf; z < fNum; z++) {
			g2.setFont(f[z]);
			g2.drawString(items[0], 0, 0);
		}
     while (true) {
			// With fNum 11 and normalfontsize/stepf 5, z runs 0 to 4, sizes 40 down to 24, all
			// drawn in colorTable[0].
			for (z = 0; z < (fNum - normalfontsize / stepf - 1); z++) { // for each font size
				t0 = System.currentTimeMillis();
				FontMetrics fm = g2.getFontMetrics(f[z]);
				// Centers the text horizontally; >>1 halves the leftover width.
				x = (d.width - fm.stringWidth(items[i]))>>1; 
				// Baseline is the vertical center plus a third of the current size plus an
				// inclination offset. The offset is zero when the size equals normalfontsize and
				// turns negative below it, so the text drifts vertically as it shrinks.
				y = (d.height>>1) + ((this.maxfontsize - z * stepf) / 3) + (((this.maxfontsize - this.normalfontsize) - (z * stepf))* inclination / 8);
				g2.setFont(f[z]); //Set the correct size
				g2.setColor(cl); //Set the correct background color
				g2.fillRect(0, 0, d.width, d.height); //Fill image background
				if(mouseOver&&(itemUrls[i]!=null)) // check mouseover/url
				{
					g2.setColor(clovr);
					showStatus("To "+itemUrls[i]);
				} else
				{
					g2.setColor(colorTable[0]);
				}
				g2.drawString(items[i], x, y); //Draw the actual text
				g3.drawImage(osi, 0, 0, this); // Draw the image
				// Turns t0 into the time left in this frame's Delay budget; a frame that ran
				// longer than Delay skips the sleep.
				t0 += Delay - System.currentTimeMillis(); //Calculate needed delay.

				if (t0 > 0) { //If the delay is ok
					try {
						t.sleep(t0); //Do the delay
					} catch (InterruptedException e) { //If item interrupted
					} //Ignore it
				}
			} //Animation done
			//Show textDelay now
			t0 = System.currentTimeMillis();
			// Redraws every 100 ms so a hover change shows during the hold, reusing the font, x
			// and y of the last shrinking frame.
			while ((t0+ this.textDelay)>System.currentTimeMillis()) { //Calculate needed delay.
				g2.setColor(cl); //Set the correct background color
				g2.fillRect(0, 0, d.width, d.height); //Fill image background
				if(mouseOver&&(itemUrls[i]!=null))
				{
					g2.setColor(clovr);
					showStatus("To "+itemUrls[i]);
				} else
				{
					g2.setColor(colorTable[0]);
				}
				g2.drawString(items[i], x, y); //Draw the actual text
				g3.drawImage(osi, 0, 0, this); // Draw the image

				try {
					t.sleep(100); //Do the delay
				} catch (InterruptedException e) { //If item interrupted
				} //Ignore it
			}
			// Continues from z 5 to 10 in the example above, so the color index z - 11 + 5 + 1
			// runs 0 to 5 and the last frame is drawn in the background color.
			for (z = (fNum - normalfontsize / stepf - 1); z < fNum; z++) { // for each font size
				t0 = System.currentTimeMillis();
				FontMetrics fm = g2.getFontMetrics(f[z]);
				x = (d.width - fm.stringWidth(items[i]))>>1; 
				y = (d.height>>1) + ((this.maxfontsize - z * stepf) / 3) + (((this.maxfontsize - this.normalfontsize) - (z * stepf))* inclination / 8);
				g2.setFont(f[z]); //Set the correct size
				g2.setColor(cl); //Set the correct background color
				g2.fillRect(0, 0, d.width, d.height); //Fill image background
				if(mouseOver&&(itemUrls[i]!=null))
				{
					g2.setColor(clovr);
					showStatus("To "+itemUrls[i]);
				} else
				{
					g2.setColor(colorTable[z - fNum + (normalfontsize / stepf) + 1]);
				}				
				g2.drawString(items[i], x, y); //Draw the actual text
				g3.drawImage(osi, 0, 0, this); // Draw the image
				t0 += Delay - System.currentTimeMillis(); //Calculate needed delay.
 
				if (t0 > 0) { //If the delay is ok
					try {
						t.sleep(t0); //Do the delay
					} catch (InterruptedException e) { //If item interrupted
					} //Ignore it
				}
			} //Animation done
		// Wraps back to the first item after the last, in one write, so mouseDown never sees
		// ItemCount.
		i = ( i + 1 > (ItemCount - 1) ) ? 0 : i + 1;
	}
	} else
	{ // Not registered: show the notice instead
						// Drawn once straight to the screen; run then returns and the thread ends.
						g3.setColor(Color.black);
						g3.fillRect(0,0,d.width, d.height); //Fill image background
						Font msgFont=new Font("TimesRoman", Font.PLAIN, 12);
      					g3.setFont(msgFont); //Set the correct size
						g3.setColor(Color.yellow);
						g3.drawString("Registration parameters must ",0, 12);
						g3.drawString("be specified. Contact Acmesoft:",0, 24);
						g3.drawString("http://www.acmesoft.example",200, 24);
	}
	}
	
	public void loadSettings( )
	{
	
		// Must come first, because getSetting falls back to the table this fills and because it
		// sets reg through checkRegistration.
		loadVacFile(0x21);
		// load parameters here
		maxfontsize = getIntParameter( "maxfontsize", 10 );
		normalfontsize = getIntParameter( "normalfontsize", 10 );
		inclination = getIntParameter( "inclination", 10 );
		stepf = getIntParameter( "step", 10 );
		font = getSetting("font");
		target = getSetting("target");
		String tmp_s;
		tmp_s = getSetting("italic");
		// Any value whose first letter is y or Y turns italic on; a missing or empty value leaves
		// it off.
		citalic = tmp_s != null && tmp_s.length() > 0 && tmp_s.substring(0,1).equalsIgnoreCase("y");
		tmp_s = getSetting("bold");
		cbold = tmp_s != null && tmp_s.length() > 0 && tmp_s.substring(0,1).equalsIgnoreCase("y");
		textDelay = getIntParameter( "textdelay", 10 );
		Delay	= getIntParameter( "delay", 10 );
		stepf = getIntParameter( "step", 10 );
		// Colors are read as hexadecimal, so "FF0000" is red.
		clnmrgb = getIntParameter( "foreground", 16 );
		clnm	= new Color( clnmrgb );
		clbgrgb = getIntParameter( "background", 16 );
		cl		= new Color( clbgrgb );
		clovr = new Color( getIntParameter( "lightupcolor", 16 ) );
		// Counts item0, item1, … and stops at the first missing index, so items after a gap are
		// ignored.
		ItemCount=0;
		while(getSetting("item"+ItemCount)!=null)	ItemCount++;

		items = new String[ItemCount];
		itemUrls = new String[ItemCount];
		i=0;
			while(i<ItemCount) {
			items[i] = getSetting("item"+i);
			itemUrls[i] = getSetting("url"+i);
			// An empty URL becomes null, so run and mouseDown only need a null test.
			if(itemUrls[i]==null||itemUrls[i].length()<1) itemUrls[i] = null;
			i++;
		}
		i=0; // mouseDown reads i before run resets it
	}

    /**
     * The default update clears the component before painting; calling paint directly skips that
     * clear, and the offscreen image covers the whole area anyway.
     */
    public void update(Graphics x) //Paint method override
    {
        paint(x); //Trigger paint method
    }

    public void paint(Graphics x) { //Paint method
        if (osi != null)
            x.drawImage(osi, 0, 0, this); //Draw image if available
    }

	public int getIntParameter( String p, int radix )
	{
		int a = 0 ;
		try	{
			// A missing setting passes null to parseInt, which throws NumberFormatException, so
			// both missing and unparsable values yield 0.
			a = Integer.parseInt( getSetting(p), radix );
		} catch ( NumberFormatException e ) { }
		return a;
	}

    public boolean mouseExit(Event evt, int x, int y) {
    mouseOver=false;
	showStatus("");
    return true;
	}

	public boolean mouseEnter(Event evt, int x, int y) {
    mouseOver=true;
    return true;
	}

    public boolean mouseDown(Event evt, int x, int y)
	{
	     if(itemUrls[i]!=null)
		 {
	     URL url=null;
         // Opens the URL of whichever item is on screen at the moment of the click, in the frame
         // named by target.
         try { url=new URL(itemUrls[i]); } catch(MalformedURLException e) { showStatus("Invalid URL"); }
         if(url!=null) getAppletContext().showDocument(url,target);
		} 
		return true;
	}

    public void start() { //Start method
        if (t == null) { //Check if already opened
            t = new Thread(this); //Create new thread
            t.start(); //Begin the thread
        } //Only first call works
    }

    public void stop() { //Stop method
        if ((t != null) && t.isAlive()) { //Stop thread
            t.stop(); //-""-
        } //-""-
        // Clearing t lets the next start create a fresh thread.
        t = null; //-""-
    }

    /**
     * Builds the identity table, then makes 500 swaps at random positions drawn from nextRand, and
     * finally records the reverse mapping.
     */
    public void initCipher(int sdata) { //Seed for the table shuffle
		s_st = new int[256]; //Create both tables
        s_bt = new int[256]; //-""-
        for (int v = 0; v < 256; v++) //Then copy the standard table
        { s_st[v]=v; s_bt[v]=v; } //-""-
		setSeed(Math.abs(sdata)); //Set random seed

		int ix,jx; //Temp holders
		for (int u = 0; u < 500; u++) { //Shuffle the table
			// 255*r/65535 lies in 0..255, so ix lies in 1..256; the check below maps 256 back to
			// 0.
			ix = ((255 * nextRand() / 65535) + 1); //Get two different random positions
			jx = ((255 * nextRand() / 65535) + 1);
			while (jx == ix) { //Check data
				jx = ((255 * nextRand() / 65535) + 1);
			} //Check done
	    	if (ix>255) ix=0; //Sanity check
	    	if (jx>255) jx=0; //Sanity check
	      	int ti = s_bt[ix]; //Swap the two entries
	      	s_bt[ix] = s_bt[jx]; //-""-
	          s_bt[jx] = ti; //-""-
		}
	
		s_ht = new Hashtable(258);
        for (int v = 0; v < 256; v++) //Build the reverse lookup
        { s_ht.put(new Integer(s_bt[v]), new Integer(v)); } //-""-
    } //Init done

    public String decipher(String text)
	{
		int l = text.length();
		byte[] b1 = new byte[l]; //Temp byte array
		byte[] b2 = new byte[l]; //Decrypted bytes
		// This getBytes form keeps the low 8 bits of each char.
		text.getBytes(0, l, b1, 0); //Read bytes
		int yx;
		for (int xx = 0; xx < l; ++xx) { 
	        // Bytes are signed in Java; adding 256 to a negative one restores its 0..255 value.
	        yx=b1[xx]<0?b1[xx]+256:b1[xx];
	        // Undoes the substitution, then adds 0 to 10 from the generator, which keeps advancing
	        // per character; the result wraps modulo 256.
	        yx = ((Integer)s_ht.get(new Integer(yx))).intValue() + 10 * nextRand() / 65535;
			if (yx>255) yx=yx-256;
			b2[xx] = (byte) yx;
		} //Decrypt done
        return new String(b2, 0); //Return string
	}

	/**
	 * With no vacfile parameter the table stays empty. Otherwise the file is read, decoded with
	 * the given key, and its key=value lines are stored.
	 */
	public synchronized void loadVacFile(int key)
	{
		String vacstring;
		vacstring="";
			String urlFile = getParameter("vacfile");
			if (urlFile != null) 
			{
				 this.showStatus("Reading Vac File...");
		 		try {
			URL keyfile = new URL(this.getCodeBase(),urlFile);
            byte[] data1 = new byte[1];
            int nextByte;
            Vector a1 = new Vector();
            nextByte = 0;
            BufferedInputStream ins1 = new BufferedInputStream((keyfile.openStream()), 16384);
            while (nextByte != -1) { //Read until eof
                nextByte = ins1.read(); //Read a byte
                data1[0] = (byte) (0xFF & nextByte); //Set byte array 
                if (nextByte != -1) //Check value
                {
                    // Casting a negative byte to char sign-extends it, but the low 8 bits survive
                    // for getBytes in decipher.
                    Character c = new Character((char) data1[0]); //Create char object
                    a1.addElement(c); //Fill the vector
                }
            }
		        for (int ik = 0; ik < a1.size(); ik++) {
                    vacstring += a1.elementAt(ik);
                }
                ins1.close(); //Close the input  stream
            } catch (Exception e1) {
                showError("ERROR! VAC file not found in server!");
                vacstring=null;
            }		
			this.showStatus("");
			if(vacstring!=null)
			{
			  initCipher(key); //Init ciphertable and set
			  	// Resets the generator after the shuffle consumed values, so decipher starts its
			  	// sequence from the key.
			  	s_seed = key; //Store seed
			 String txt=decipher(vacstring); //Decrypt the file contents
             vacParameters = new Hashtable();
             String key2="";
             String data2="";
             String str="";
             // The tokenizer splits on CR and LF and skips empty lines. Each line is split at its
             // first '=', so a value may itself contain '='. Lines without '=' are dropped.
             StringTokenizer st=new StringTokenizer(txt,"\r\n");
                     while(st.hasMoreTokens())
                     {
		                  str=st.nextToken();
		                  int e = str.indexOf("=",0);
						  if(e!=-1)
						  {
						     key2=str.substring(0,e);
		     				  data2=str.substring(e+1);
						  } else
						  {
						  key2=null;
		     			  data2=null;
						  }
						  if( key2!=null&&data2!=null )
						  {
						     vacParameters.put( key2, data2 );
							 }
					}
					if( vacParameters.isEmpty() ) showError( "ERROR! VAC contains no parameters. May be corrupted." );
					} // vacstring!
					} else // if parameter
					{
					vacParameters = new Hashtable();
					} // else parameter
			// Runs whether or not a vac file was given.
			checkRegistration();
        } //Load done
	
	public String getSetting(String key) {
        String out = getParameter(key);
        if (out != null) { //Parameter found
            return out; //Return parameter
        } else { //No standard parameter, look in the VAC file
		  out = (String) vacParameters.get(key);
		  return out	;
        }
    }

	/**
	 * Clears reg and then loops forever reposting the message every 200 ms, so the calling thread
	 * never continues.
	 */
	public void showError( String error ) {
		reg = false;
		while( true ) {
			showStatus( error );
			try {
				Thread.sleep(200);
			} catch ( InterruptedException e ) { }
		}
	}

	
	/**
	 * Reads only the applet parameter, never the vac file, and compares it to a fixed text
	 * ignoring case.
	 */
	public void checkRegistration() {
		if( getParameter("demicron") != null )
			if( getParameter("demicron").equalsIgnoreCase("Developed by Acmesoft - http://www.acmesoft.example") )
				reg = true;
			else
				showError( "ERROR! The demicron parameter is incorrect!" );
		else
			showError( "ERROR! The demicron parameter must be specified!" );
	}

    public int nextRand() {
        // 16-bit linear congruential step: seed 1 gives 6, then 31, then 156.
        s_seed = ((s_seed * 5) + 1) & 65535; //Generate random number
        return s_seed; //Return value
    } //Rand number gen done

    public void setSeed(int a) { //Set seed for random gen
        s_seed = a; //-""-
    } //Seed set
}
