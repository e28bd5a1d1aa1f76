/*
 * Renders an applet menu of eight textured balls placed on the corners of a cube, drawn each frame
 * into an int pixel array that a MemoryImageSource turns into an image. init reads the applet
 * parameters, builds the buffers, optionally loads a backdrop and a sprite texture, and turns the
 * texture into a grayscale lookup. run then loops on its own thread: it clears or blurs the frame,
 * turns the cube toward the mouse or eases it back, draws the balls depth-sorted or additively,
 * and calls repaint. update copies the frame to a back buffer, overlays the hovered ball's label,
 * and stops the thread once the zoom has shrunk to its floor; mouseDown opens the link of the
 * hovered ball.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;

public class bmenu extends Applet implements Runnable
{
  
  // Cube corners, three coordinates per ball
  private static float cubeVertices[] = {
      -10f, -10f, -10f,
      -10f, -10f,  10f,
      -10f,  10f,  10f,
      -10f,  10f, -10f,
       10f,  10f, -10f,
       10f,  10f,  10f,
       10f, -10f,  10f,
       10f, -10f, -10f
  };

  private Image frameImage;
  /**
   * Frame in 0xAARRGGBB, row-major with stride appletWidth; pixelSource reads this same array, so
   * writes show after the next newPixels call in update.
   */
  private int[] pixels ;
  private MemoryImageSource pixelSource;
  private Image backBuffer;
  private Graphics backBufferGraphics;
  private Graphics spareGraphics;
  /**
   * Filled with backgroundColor and optionally overwritten by the backdrop image; copied over
   * pixels at the start of each frame when blur is off.
   */
  private int[] backdropPixels;
  /**
   * Start index of each row (y * appletWidth); the sprite drawers look up rowOffsets[y], so a y
   * outside the applet throws and that row is skipped.
   */
  private int[] rowOffsets;
  private String backgroundImageName;
  private String textureImageName;
  private int pixelTotal;
  private int mouseX;
  private int minSize;
  private int spriteWidth;
  private int mouseY;
  private int maxSize;
  private int spriteScale;
  private int appletWidth;
  private int appletHeight;
  private int spriteSize;
  private int centerX;
  private int centerY;
  private int sizeRange;
  private int pulseAmplitude;
  /**
   * After buildSpriteMap each entry is a gray level from 0 to 256 for an opaque texel, or -1 for a
   * texel that is not drawn.
   */
  private int[] spriteMap;
  private float scale;
  private RotationMatrix rotation;
  private int linkCount;
  private int ballCount;
  private ColoredVertex[] balls;
  /**
   * Ball indices ordered by tmpZ from largest to smallest, written by sortByDepth so that later
   * balls in the order are drawn over earlier ones.
   */
  private int[] depthOrder;
  private Color2 tint;
  private Font labelFont;
  private String[] labels;
  private String[] urls;
  private String[] targets;
  private int itemWidth;
  private int itemHeight;
  private int backgroundColor;
  private int boxColor;
  private int textColor;
  private Thread animThread;
  private boolean initialized = false;
  private boolean active = true;
  private boolean mouseOver;
  private int viewDistance = 100;
  /**
   * Perspective factor: raised toward 4 while the mouse is over the applet and lowered to a floor
   * of 0.01 after it leaves.
   */
  private float zoom = 4.0f; 
  private float halfRadius;
  private float sphereRadius;
  /**
   * Index of the ball under the mouse in the current frame, or -1; written by run and read by
   * update and mouseDown on other threads.
   */
  private int hoveredIndex = -1;
  private float angleX = 0;
  private float angleY = 0;
  private float angleZ = 0;
  private boolean linkAllowed = false; 
  private boolean additiveBlending = false; 
  private boolean blurEnabled = false;
  /**
   * Amount from 0 to 128 subtracted from each channel after blurring, so the trails left by moving
   * balls fade out.
   */
  private int blurThreshold;

  public bmenu()
  {
  }
  
  /**
   * Blocks the calling thread for good, setting the status text again every 500 ms.
   */
  private final void showStatusLoop(String message) {
	  while (true) {
		  showStatus(message);
		  try {
				Thread.sleep(500);
				} catch (InterruptedException e) { }
	  }
  }

  // Averages each pixel with its neighbours and fades it by the threshold
  private void blurBuffer() {
    // Works in place: each pixel becomes a quarter each of its left, right, upper and lower
    // neighbours. The left and upper values are the unblurred ones, kept in prevOut and tempbuf
    // because pix already holds their blurred values.
    int xLimit = appletWidth-1, yLimit = appletHeight-1, width = appletWidth;
    int[] pix = pixels;
    int threshold = blurThreshold;
    
    // Starts all zero, so on row 0 the pixel above is taken as black.
    int[] tempbuf = new int[width];
    
    int i, k, br, bg, bb;
    int prevOut = 0;
    int row, rowSkip;
    
    for(row=0;row<yLimit;row++) {
      // Reset for current row
      rowSkip = row*width;
      int rowSkipEnd = rowSkip+xLimit;
      // The left neighbour of the first column is taken as black.
      prevOut = 0;
      
      for(i=rowSkip;i<rowSkipEnd;i++) {
	k = prevOut;
	prevOut = pix[i];  // Store pix(t-1,x)
	// Masking with 0xfcfcfc before the shift keeps each quarter inside its own channel, so the
	// four terms cannot carry into the next one. Example: four neighbours each with red 200 give
	// 50 * 4 = 200, and a threshold of 8 leaves 192.
	k = ((k & 0xfcfcfc)>>2) +
	  ((pix[i+1]   & 0xfcfcfc)>>2) + 
	  ((tempbuf[i-rowSkip]     & 0xfcfcfc)>>2) +
	  ((pix[i+width] & 0xfcfcfc)>>2);
	br = (k & 0xff0000)>>16; bg = (k & 0xff00)>>8; bb = k & 0xff;
	pix[i] = (255<<24) | 
	  ((br>threshold?(br-threshold):0)<<16) | 
	  ((bg>threshold?(bg-threshold):0)<<8) | 
	  (bb>threshold?(bb-threshold):0);
	tempbuf[i - rowSkip] = prevOut;
      }        
      // The loop stops one short of the row end, so the last column is set to opaque black and
      // never blurred.
      pix[i] = (255<<24);
    }
    // Final row: pix(t,x,y+1) does not exist
    for(i=row*width;i<(row*width)+width;i++) {
      pix[i] = (255<<24);
    }
    
  } 

 private static float clampFloat(float f, float min, float max)
  {
     if(f < min) {
       return min;
     } else if(f > max) {
       return max;
     } else {
       return f;
     }
  }

  private static int clampInt(int i, int min, int max)
  {
     if(i < min) {
       return min;
     } else if(i > max) {
       return max;
     } else {
       return i;
     }
  }

  /**
   * Draws the ball's sprite as a size by size square centred on its projected point, overwriting
   * the frame. Texels are sampled in 8.8 fixed point: a 64-texel sprite drawn at 32 pixels gives
   * step 512, so every second texel is used.
   */
  private void drawSpriteScaled(ColoredVertex ball, int size, int tintR, int tintG, int tintB)
  {
	  int[] sprite = spriteMap;
	  int[] dest = pixels;
	  int[] rowTable = rowOffsets;
	  int desw = spriteWidth;
	  float halfSize = size * 0.5f;
	  int startX = Math.round(ball.tmpX - halfSize);
	  int startY = Math.round(ball.tmpY - halfSize);
	  // A size of zero or below would divide by zero in the step below.
	  if (size <= 0) return;
	  int step = (spriteScale << 8) / size;
	  int sampleV = 0;
	  
	  int endX = startX + size;
	  int endY = startY + size;
	  
	  for (int y = startY; y < endY; y++) {
	      try {
	        int sampleU = 0;
	        int destIdx = rowTable[y] + startX;
	        int spriteRowBase = (sampleV >> 8) * desw;
	        
	        for (int x = startX; x < endX; x++) {
	          int srcPixel = sprite[(sampleU >> 8) + spriteRowBase];
	          // Horizontal clipping is done here; rows above or below the applet are dropped by
	          // the exception caught after the row loop.
	          if ((srcPixel != -1) && (x >= 0) && (x < appletWidth)) {
	            // A gray level of 256 gives back the tint channel unchanged (256 * 200 >> 8 =
	            // 200), and lower levels darken it in proportion.
	            dest[destIdx] = 0xff000000
	              | ((srcPixel * tintR >> 8) << 16)
	              | ((srcPixel * tintG >> 8) << 8)
	              | (srcPixel * tintB >> 8);
	          }
	          sampleU += step;
	          destIdx++;
	        }
	      } catch (ArrayIndexOutOfBoundsException ex) {}
	      // Advances even when the row was skipped, so the rows that follow still sample the right
	      // texel row.
	      sampleV += step;
	    }
  }

  /**
   * Same sampling and clipping as drawSpriteScaled, but adds the tinted texel onto the pixel
   * already there, one channel at a time, and caps each channel at 255. Example: a red of 200 plus
   * an added 100 is stored as 255. The last argument is not read.
   */
  private void drawSpriteAdditive(ColoredVertex ball, int size, int tintR, int tintG, int tintB, int unused)
  {
	  int[] sprite = spriteMap;
	  int[] dest = pixels;
	  int[] rowTable = rowOffsets;
	  int desw = spriteWidth;
	  float halfSize = size * 0.5f;
	  int startX = Math.round(ball.tmpX - halfSize);
	  int startY = Math.round(ball.tmpY - halfSize);
	  if (size <= 0) return;
	  int step = (spriteScale << 8) / size;
	  int endX = startX + size;
	  int endY = startY + size;
	  int sampleV = 0;
	  
	  for (int y = startY; y < endY; y++) {
	      try {
	        int sampleU = 0;
	        int destIdx = rowTable[y] + startX;
	        int spriteRowBase = (sampleV >> 8) * desw;
	        
	        for (int x = startX; x < endX; x++) {
	          int srcPixel = sprite[(sampleU >> 8) + spriteRowBase];
	          if ((srcPixel != -1) && (x >= 0) && (x < appletWidth)) {
	            int addR = srcPixel * tintR >> 8;
	            int addG = srcPixel * tintG >> 8;
	            int addB = srcPixel * tintB >> 8;
	            int currentPixel = dest[destIdx];
	            int r = addR + ((currentPixel & 0xff0000) >> 16);
	            int g = addG + ((currentPixel & 0xff00) >> 8);
	            int b = addB + (currentPixel & 0xff);
	            
	            if (r > 255) r = 255;
	            if (g > 255) g = 255;
	            if (b > 255) b = 255;
	      
	            dest[destIdx] = 0xff000000 | (r << 16) | (g << 8) | b;
	          }
	          
	          sampleU += step;
	          destIdx++;
	        }
	      } catch (ArrayIndexOutOfBoundsException ex) {}
	      sampleV += step;
	    }
  }

  private void readParameters()
  {
    String param;  
    
  
    // When this parameter is set it is parsed as a decimal and clamped to 0..128, and the frame is
    // then blurred instead of being cleared to the backdrop.
    param = getParameter(decodeString(""));
    if ((param != null) && !param.equals("")) {
      blurThreshold = clampInt(Integer.parseInt(param),0,128);
      blurEnabled = true;
    } else {
      blurEnabled = false;
    }
    
    param = getParameter(decodeString(""));
    additiveBlending = (param != null) && param.equals("");
    // These size parameters are required: a missing one reaches Integer.parseInt as null and
    // throws NumberFormatException.
    spriteSize = clampInt(Integer.parseInt(getParameter(decodeString(""))), 1,256); 
    minSize = clampInt(Integer.parseInt(getParameter(decodeString(""))), 1,128);

    // Clamped with minSize as its lower bound, so sizeRange below is never negative.
    maxSize 
    = clampInt(Integer.parseInt(getParameter(decodeString(""))), minSize, 256);
  
    pulseAmplitude = clampInt(Integer.parseInt(getParameter(decodeString(""))), 1,64);
    
    sizeRange = maxSize - minSize;
    // The sprite is square, spriteSize texels on each side.
    spriteScale = spriteWidth = spriteSize;  
    param = getParameter(decodeString(""));
    // Hex tint shared by every ball; null means each ball uses its own color.
    tint = ((param == null) || (param.equals("")) ? null : new Color2(this,Integer.parseInt(param,16)));
    param = getParameter(decodeString(""));
    // Forced opaque; the default -16777216 is 0xff000000, opaque black.
    backgroundColor = ((param != null) && !param.equals("") ? (0xff000000 | Integer.parseInt(param,16)) : -16777216);
    param = getParameter(decodeString(""));
    backgroundImageName = ((param != null) && !param.equals("") ? param 
                                                                   : null);
    param = getParameter(decodeString(""));
    textureImageName = ((param != null) && !param.equals("") ? param : null);
    
    // Radians per pixel of mouse offset; a value of 50 gives 0.005.
    scale = Integer.parseInt(getParameter(decodeString(""))) / 10000f;
    itemWidth = Integer.parseInt(getParameter(decodeString("")));
    itemHeight = Integer.parseInt(getParameter(decodeString("")));
    boxColor = Integer.parseInt(getParameter(decodeString("")),16);
    textColor = Integer.parseInt(getParameter(decodeString("")),16);
    
    int index = 0;

    // Link parameters use a fixed prefix followed by 1 to linkCount. Each value is split at its
    // first, second and last separator into label, target, URL and hex ball color; missing parts
    // leave their slots null.
    for(index=1;index<=linkCount;index++)
    {
      int itemIndex = index-1;
      String param1 = decodeString("") + index;
      String param2 = getParameter(param1);
      if(param2 != null)
      {
        int commaIndex1 = param2.indexOf("");
        int commaIndex2 = param2.indexOf("",commaIndex1+1);
        int commaIndex3 = param2.lastIndexOf("");
        if(commaIndex1 != -1)
        {
          labels[itemIndex] = 
          param2.substring(0,commaIndex1);
          if(commaIndex2 != -1)
          {
            targets[itemIndex] = 
            param2.substring(commaIndex1+1,commaIndex2);
            if(commaIndex3 != -1)
            {
              urls[itemIndex] = 
              param2.substring(commaIndex2+1,commaIndex3);
              // Needs the balls already built, which is why init creates them before calling this
              // method.
              balls[itemIndex].setColor(
              Integer.parseInt(param2.substring(commaIndex3+1),16));
            } 
            else
            {
              urls[itemIndex] = 
              param2.substring(commaIndex2+1);
            }
          }
        }
      }
    }   
    
    String protocol;
    // Reading the document base can throw SecurityException; protocol then falls back to a fixed
    // value and host to an empty string.
    try {
    	protocol = this.getDocumentBase().getProtocol();
	} catch (SecurityException e) {
		protocol = decodeString("");
	}
    String host;
	try {
		host = this.getDocumentBase().getHost();
	} catch (SecurityException e) {
		host = "";
	}
  
    // An empty host, or a protocol or host matching one of the fixed values here or in the prefix
    // tests below, sets linkAllowed; otherwise it stays false.
    if (protocol.equalsIgnoreCase(decodeString(""))||(host.length() == 0)||host.equalsIgnoreCase(decodeString(""))||host.equals(decodeString("")))
	{
	  linkAllowed = true;	  
	}
	else
	{
    
    if (host.startsWith(decodeString("")))
      {
      linkAllowed = true;
      }
    else  
    if (host.startsWith(decodeString("")))
      {
      linkAllowed = true;
      }
    else
    if (host.startsWith(decodeString("")))
      {
      linkAllowed = true;
      }
    else
    if (host.startsWith(decodeString("")))
      {
      linkAllowed = true;
      }
    else
    if (host.startsWith(decodeString("")))
      {
      linkAllowed = true;
      }    
	}
    // The extra slot at index linkCount holds the label, target and URL that mouseDown opens when
    // no ball is hovered and linkAllowed is false.
    labels[linkCount] = decodeString("");
    targets[linkCount] = decodeString("");
    urls[linkCount] = decodeString("");
  }

  /**
   * XORs each character with key characters chosen by its position mod 4. The cases have no break,
   * so a character at position 0 mod 4 is XORed with all four keys, one at 1 mod 4 with the last
   * three, and so on. An empty input gives an empty string.
   */
  private static String decodeString(String encodedString)
  {
    char[] chars = encodedString.toCharArray();
	
     for (int i = 0; i<(chars.length);i++)
     {
     switch (i%4)
       {
          case 0:
          chars[i] = (char)(chars[i]^'H');        			
          case 1:
          chars[i] = (char)(chars[i]^'@');
          case 2:   
          chars[i] = (char)(chars[i]^'Z');  	
          case 3:   
          chars[i] = (char)(chars[i]^'X');        
       }
     }
    return new String(chars);
  }


  /**
   * Returning true asks AWT to keep delivering image updates; nothing is repainted from here.
   */
  public boolean imageUpdate(Image image, int infoflags, int x, int y, int width, int height)
  {
    return true;
  }

  
  /**
   * Order matters: the arrays and balls must exist before readParameters fills them, and the
   * buffers need spriteSize and backgroundColor from it. buildSpriteMap must run after the texture
   * has been loaded into spriteMap.
   */
  public void init()
  {
    appletWidth = Integer.parseInt(getParameter(decodeString("")));
    appletHeight = Integer.parseInt(getParameter(decodeString("")));
    
    centerX = appletWidth/2;
    centerY = appletHeight/2;
    pixelTotal = appletWidth*appletHeight;
    linkCount = 8;
    ballCount = 8 ;
    labels = new String[linkCount+1];
    urls = new String[linkCount+1];
    targets = new String[linkCount+1];
    depthOrder = new int[ballCount];
    balls = new ColoredVertex[ballCount];
    
    
    for(int index=0;index<ballCount;index++) {
      balls[index] = new ColoredVertex(this,cubeVertices[index*3],
                                               cubeVertices[index*3+1],
                                               cubeVertices[index*3+2]);
    }

    // Start at -PI/4 and PI/4 so the cube first appears tilted.
    angleX = -0.7853982f; // -PI / 4;
    angleY = 0.7853982f; // PI / 4;
    angleZ = 0.0f;

    // Radius sqrt(800), about 28.28, and its half, about 14.14, map a ball's depth to its size in
    // updateBallPositions.
    sphereRadius = (float)Math.sqrt(800.0);
    halfRadius = 0.5f * sphereRadius;

    readParameters();
    createPixelBuffers();
    rotation = new RotationMatrix(this); 
    rotation.setEulerAngles(angleX,angleY,angleZ);
    updateBallPositions();
    
    // The backdrop is only loaded when blur is off, because the blur path never copies
    // backdropPixels.
    if((!blurEnabled)&&(backgroundImageName != null))
    {
       loadImagePixels(getDocumentBase(),backgroundImageName,backdropPixels,appletWidth,appletHeight);
    }
    
    // If no texture is set, spriteMap stays zero; buildSpriteMap then marks every texel -1 and the
    // balls draw nothing.
    if(textureImageName != null)
      loadImagePixels(getDocumentBase(),textureImageName,spriteMap,spriteScale,spriteWidth);
    buildSpriteMap();
    labelFont = new Font(decodeString(""),Font.BOLD,11);
    
    System.gc();
    
    // paint shows the frame only once this is set.
    initialized = true;
 
  }
  
  private void createPixelBuffers()
  {
    pixels = new int[pixelTotal];
    backdropPixels = new int[appletWidth*appletHeight];
    spriteMap = new int[spriteScale*spriteWidth];
    rowOffsets = new int[appletHeight];
    
    for(int index= 0; index <appletHeight;index++)
      rowOffsets[index] = index * appletWidth;
    for(int index=0;index<pixelTotal;index++)
      backdropPixels[index] = backgroundColor;
    
    // No alpha mask is given, so the alpha bits written into pixels are ignored when the image is
    // built.
    DirectColorModel directColorModel = new DirectColorModel(32,0x00FF0000,0x0000FF00,0x000000FF);                                                      
    pixelSource = new MemoryImageSource(appletWidth,appletHeight,directColorModel,pixels, 0,appletWidth);
    // Animated with full-buffer updates, so each newPixels call sends the whole array again.
    pixelSource.setAnimated(true);
    pixelSource.setFullBufferUpdates(true);
    frameImage = createImage(pixelSource);
    
    // Off-screen image where update lays the label box over the frame before showing it.
    backBuffer = createImage(appletWidth,appletHeight);
    backBufferGraphics = backBuffer.getGraphics();
    
  }

  private void buildSpriteMap()
  {
    for(int index=0;index<spriteScale*spriteWidth;index++)
    {
      if((spriteMap[index] & 0xFF000000) == 0xFF000000)           
      {
        int sample = spriteMap[index];
        // Average of R, G and B scaled to 0..256: white gives 765 * 256 / 3 / 255 = 256, and
        // mid-gray 128 gives 128. Texels whose alpha is not 0xFF become -1 and are skipped.
        int grayLevel = ((((sample & 0xFF0000) >> 16)+((sample & 0x00FF00) >> 8)+(sample & 0x0000FF)) << 8)/3/255;
        spriteMap[index] = grayLevel;
      }
      else
      {
        spriteMap[index] = -1;
      }
    }
  }

  /**
   * Waits for the image to load, then copies a width by height block into the given array,
   * row-major with stride width. Interruptions are ignored and the method goes on.
   */
  private void loadImagePixels(URL url, String filename, int[] pixels, int width, int height)
  {
    Image image = getImage(url,filename);
    MediaTracker mediaTracker = new MediaTracker(this);
    mediaTracker.addImage(image,0);
    try
    {
      mediaTracker.waitForID(0);
    }
    catch (InterruptedException ex)
    {
    }
    PixelGrabber pixelGrabber = new PixelGrabber(image,0,0,width,height,pixels,0,width);
    try
    {
      pixelGrabber.grabPixels();
    }
    catch(InterruptedException ex)
    {
    }
  }
  /**
   * With no ball hovered and linkAllowed false, opens the absolute fallback URL. Otherwise a
   * hovered ball with a non-empty label opens its URL resolved against the document base, in its
   * target frame.
   */
  public synchronized boolean mouseDown(Event e, int x, int y)
  {
    {
      try {
        int hovered = hoveredIndex;
        if(hovered == -1)
        {
	  if (!linkAllowed)
	  {
          URL base = new URL(urls[linkCount]);
          AppletContext appletContext = getAppletContext();
          appletContext.showDocument(base,targets[linkCount]);
	  }
        }
        else
        {
          if((labels[hovered] != null)&&(!labels[hovered].equals("")))
          {
            URL url = new URL(getDocumentBase(),urls[hovered]);
            AppletContext appletContext = getAppletContext();
            appletContext.showDocument(url,targets[hovered]);
          }
        }
      }
      catch(MalformedURLException ex)
      {
        System.err.println(ex);
      }
   }
   return true;
  }
  public boolean mouseEnter(Event e, int x, int y)
  {
    // run uses this flag to choose between turning toward the mouse and shrinking back.
    mouseOver = true;
    showStatus(decodeString(""));
    return true;
  }

  public boolean mouseExit(Event e, int x, int y)
  {
    mouseOver = false;
    return true;
  }

  public boolean mouseMove(Event e, int x, int y)
  {
    mouseX = x;
    mouseY = y;
    // Example: sizes 16 and 64 give 20, so a stopped animation restarts only when the pointer
    // comes within 20 pixels of the centre on both axes.
    int threshold = (minSize+maxSize)/4;
    if((animThread == null) 
       && (Math.abs(x-centerX) < threshold)
       && (Math.abs(y-centerY) < threshold))
    {
      start();
    }
    return true;
  }

  public void paint(Graphics g)
  {  
     // Before init finishes, a black box with two lines of text is shown instead.
     if (initialized)
     
	g.drawImage(frameImage,0,0,this);
     else {
        g.setColor(Color.black);
        g.fillRect(0, 0, this.getSize().width, this.getSize().height);
        g.setColor(Color.white);
	g.drawString(decodeString(""), 10, 20);
        g.drawString(decodeString(""), 10, 30);
	}
  }

  private static float randomOffset(float f)
  {
    // Value in [-f/2, f/2).
    return f*((float)Math.random()-0.5f);
  }

  private void updateBallPositions()
  {
    for(int index=0;index<ballCount;index++)
    {
      ColoredVertex objectBall = balls[index];
      // The rotated coordinates are read back from tmpX, tmpY and tmpZ, which the projection below
      // then overwrites.
      rotation.transform(objectBall);  
      // Perspective divide. Example: tmpX 10, tmpZ 0, zoom 4, centerX 100 give 10 * 0.04 * 100 +
      // 100 = 140.
      float zoomedValue = zoom/(viewDistance+objectBall.tmpZ);
      objectBall.tmpX = objectBall.tmpX*zoomedValue*centerX+centerX;
      objectBall.tmpY = objectBall.tmpY*zoomedValue*centerY+centerY;
      // tmpZ of -14.14 gives maxSize and +14.14 gives minSize, so nearer balls (smaller z) are
      // larger. A cube corner can reach about ±17.3, so sizes can fall slightly outside that
      // range.
      objectBall.size = minSize+
                           (int)((halfRadius-objectBall.tmpZ)/sphereRadius
                                 *sizeRange);
    }
  }

  public void run()
  {
    float pulsePhase = 0;
    // Runs until stop clears animThread; the sleep caps the frame rate at about 58 frames per
    // second.
    for (;animThread != null;)
    {
      try {
        Thread.sleep(17);
      } catch(InterruptedException ex) {
      }
       
       // With blur on, the previous frame is faded rather than cleared, so moving balls leave
       // trails.
       if (blurEnabled)
         {
           blurBuffer();
         }
       else 
           System.arraycopy(backdropPixels,0,pixels,0,pixelTotal);
            
       // Cleared each frame, so a ball stays hovered only while the hit test keeps finding it.
       hoveredIndex = -1;
       int i;   
  
   if (additiveBlending)
     { //start of additive blending        
       if (mouseOver)
         {
       
	 // Zoom grows 0.2 per frame up to 4, so the cube eases back in after a shrink.
	 if (zoom < 4.0f)
           zoom += 0.2f;
	 else
           zoom = 4.0f;
       
	 angleX = (mouseY - centerY) * scale;
	 angleY = -(mouseX - centerX) * scale;
	 angleZ = 0.0f;
	 rotation.setEulerAngles(angleX, angleY, angleZ);
	 updateBallPositions();
   
	 for (i = 0; i < linkCount ; i++)
	   {
	  ColoredVertex currentVertex = balls[i];
	  int halfSize = (currentVertex.size / 2);
      
	  // Only balls with tmpZ below 10 can be hit, so balls at the back of the cube do not react.
	  // The hit box is a square of the ball's size around its centre.
	  if ((currentVertex.tmpZ < 10.0)
	      && (mouseX > currentVertex.tmpX - halfSize) 
	      && (mouseX < currentVertex.tmpX + halfSize)
	      && (mouseY > currentVertex.tmpY - halfSize) 
	      && (mouseY < currentVertex.tmpY + halfSize))
	    {
	      hoveredIndex = i;
	      // The hovered ball pulses: its size swings by up to pulseAmplitude with the sine of
	      // pulsePhase, clamped to minSize..256.
	      int glowSize = clampInt(currentVertex.size+(int)(pulseAmplitude * Math.sin(pulsePhase)),minSize,256);
	      
	      if(tint != null)
		drawSpriteAdditive(currentVertex,glowSize,
				 tint.red,tint.green,tint.blue,0);
	      else
		drawSpriteAdditive(currentVertex,glowSize,
				 clampInt(currentVertex.color.red+64,0,255),
				 clampInt(currentVertex.color.green+64,0,255),
				 clampInt(currentVertex.color.blue+64,0,255),0);
	    }
	  else
	    {
	      drawSpriteAdditive(currentVertex,currentVertex.size,
			       currentVertex.color.red,
			       currentVertex.color.green,
			       currentVertex.color.blue,0);
	    }
	   }
    
	 if (hoveredIndex == -1)
	   {
	     setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	     pulsePhase = 0;
	   }
	 else
	   {
	     setCursor(new Cursor(Cursor.HAND_CURSOR));
	     // At 0.33 per frame one pulse lasts about 19 frames; the phase resets to 0 once nothing
	     // is hovered.
	     pulsePhase += 0.33f;
	   }
         }
       else
         {
       
	 // Zoom shrinks 0.15 per frame while the mouse is away. From 4 it goes negative after 27
	 // frames and is held at 0.01, the value at which update stops the thread.
	 zoom -= 0.15f;
	 if (zoom <= 0.0)
	   zoom = 0.01f;  
       
	 // Clearing the angles lets the cube settle back to the unrotated pose as it shrinks.
	 rotation.setEulerAngles(0.0f, 0.0f, 0.0f);
	 updateBallPositions();
       
	 for (i = 0; i < ballCount ; i++)
	   {
	  
	  ColoredVertex currentVertex = balls[i];
   
	  drawSpriteAdditive(currentVertex,currentVertex.size,
			   currentVertex.color.red,
			   currentVertex.color.green,
			   currentVertex.color.blue,0);
	  
	   
	   }
         }
     } //end of additive blending       
  else
  {   //start of depth-sorted drawing
    if (mouseOver)
      {
       
	if (zoom < 4.0f)
          zoom += 0.2f;
	else
          zoom = 4.0f;
       
	angleX = (mouseY - centerY) * scale;
	angleY = -(mouseX - centerX) * scale;
	angleZ = 0.0f;
	rotation.setEulerAngles(angleX, angleY, angleZ);
	updateBallPositions();
   
	// Balls are drawn from largest tmpZ to smallest, so nearer balls cover farther ones. A later
	// hit replaces an earlier one, so of overlapping balls the nearest is hovered.
	sortByDepth();
	for (i = 0; i < linkCount ; i++)
	  {
	    ColoredVertex currentWord = balls[depthOrder[i]];
	    int halfSize = (currentWord.size / 2);
      
	    if ((currentWord.tmpZ < 10.0f)
		&& (mouseX > (currentWord.tmpX - halfSize)) 
		&& (mouseX < (currentWord.tmpX + halfSize))
		&& (mouseY > (currentWord.tmpY - halfSize)) 
		&& (mouseY < (currentWord.tmpY + halfSize)))
	      {
		// Stores the ball index rather than the loop position, because labels and urls are indexed
		// by ball.
		hoveredIndex = depthOrder[i];		

		int glowSize = clampInt(currentWord.size + (int)(pulseAmplitude * Math.sin(pulsePhase)),minSize,256);

	      
		if(tint != null)
		  drawSpriteScaled(currentWord,glowSize,
				 tint.red,tint.green,tint.blue);
		else
		  drawSpriteScaled(currentWord,glowSize,
				 clampInt(currentWord.color.red+64,0,255),
				 clampInt(currentWord.color.green+64,0,255),
				 clampInt(currentWord.color.blue+64,0,255));
	      }
	    else
	      { 
		drawSpriteScaled(currentWord,currentWord.size,
			       currentWord.color.red,
			       currentWord.color.green,
			       currentWord.color.blue);
	      }
	  }
    
	if (hoveredIndex == -1)
	  {
	    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	    pulsePhase = 0;
	  }
	else
	  {
	    setCursor(new Cursor(Cursor.HAND_CURSOR));
	    pulsePhase += 0.33f;
	  }
      }
  else
      {
       
	zoom -= 0.15f;
	if (zoom <= 0.0f)
	  zoom = 0.01f;
       
	rotation.setEulerAngles(0.0f, 0.0f, 0.0f);
	updateBallPositions();
       
	sortByDepth();
	for (i = 0; i < ballCount ; i++)
	  {
	    ColoredVertex currentWord = balls[depthOrder[i]];
	    drawSpriteScaled(currentWord,currentWord.size,
			   currentWord.color.red,
			   currentWord.color.green,
			   currentWord.color.blue);
	  }
      }
   }     // end of depth-sorted drawing
   
   // Asks AWT to call update, which pushes the pixels to the screen.
   repaint();   
  }
}

    
  public void start()
  {
    if(animThread == null)
    {
      animThread = new Thread(this);
    }
    // Only a thread that has not yet run can be started here; mouseMove calls this only when
    // animThread is null.
    animThread.start();
  }

  public void stop()
  {
    if(animThread!=null)
    {
      // Clearing the field also makes run's loop condition fail, and lets mouseMove start a new
      // thread later.
      animThread.stop();
      animThread = null;
    }
  }

  /**
   * Insertion sort of ball indices by tmpZ, largest first. A ball with a smaller z than the
   * current last entry is appended. Otherwise it is moved in after the nearest earlier entry whose
   * z is larger, or to the front if none is.
   */
  private void sortByDepth()
  {
    if(balls[0].tmpZ < balls[1].tmpZ)
    {
      depthOrder[0] = 1;
      depthOrder[1] = 0;
    }
    else
    {
      depthOrder[0] = 0;
      depthOrder[1] = 1;
    }
    int index = 2;
    while(index<ballCount)
    {
      if(balls[index].tmpZ < balls[depthOrder[index-1]].tmpZ)
      {
        depthOrder[index] = index;
        ++index;
      }
      else
      {
        boolean elementInserted = false;
        int currentIndex = index-2;
        while(currentIndex>=0)
        {
          if(balls[index].tmpZ < balls[depthOrder[currentIndex]].tmpZ)
          {
            // Shifts the entries after currentIndex one slot right to make room for index.
            System.arraycopy(depthOrder,currentIndex+1,depthOrder,currentIndex+2,index-currentIndex-1);
            depthOrder[currentIndex+1] = index;
            elementInserted = true;
            break;
          }
          --currentIndex;
        }
          if(!elementInserted)
          {
            System.arraycopy(depthOrder,0,depthOrder,1,index);
            depthOrder[0] = index;
          }
          ++index;
      }
    }
  }

  /**
   * Overrides update so AWT does not clear the applet before drawing, and draws through the back
   * buffer so the label box does not flicker.
   */
  public void update(Graphics g)
  {
    // Pushes the current pixels into frameImage before it is drawn.
    pixelSource.newPixels(0,0,appletWidth,appletHeight);
    backBufferGraphics.drawImage(frameImage, 0, 0, this);
    
    int hovered = hoveredIndex;
    if((hovered != -1)     
      && (labels[hovered] != null)&& (!labels[hovered].equals("")))
   

    {
      backBufferGraphics.setColor(new Color(boxColor));
      // The label box sits at the mouse, moved down by one item height, with corners rounded by 16
      // pixels.
      backBufferGraphics.fillRoundRect(mouseX,mouseY+itemHeight,itemWidth,itemHeight,16,16);
      backBufferGraphics.setColor(new Color(textColor));
      backBufferGraphics.setFont(labelFont);
      backBufferGraphics.drawString(labels[hovered],mouseX+5,mouseY+itemHeight+13);
    }
    g.drawImage(backBuffer,0,0,this);
    // Zoom only equals 0.01 when run has hit its floor after the mouse left, so the animation
    // stops until mouseMove starts it again.
    if (zoom == 0.01f) stop();
  }
}
