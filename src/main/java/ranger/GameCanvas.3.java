package ranger;

import engine.anim.data.Button;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public static GameCanvas instance;	

	public int frameCount, direction; // loading progress (previous, current)
    public String resourcePath;

	private Image backImage;
	private Graphics backGraphics;

	// ------------------- game objects ------------------- // 

	public World world;
	public Player player;

	// screen info
	public static int screenWidth, screenHeight;
	private int canvasWidth, canvasHeight;


	/**
	 * Every call starts another thread running run().
	 */
	public final void startThread() { 

		Thread t = new Thread( this );
		t.start();
	}
	/**
	 * Loads every .anu file, builds the world, player and dialog, then the back buffer.
	 * resourcePath is prefixed as is, so it must end with a separator, e.g. "/res/" gives
	 * "/res/logo.anu". The shared instance must be set before this runs.
	 */
	public final void loadResources() {
            
            // Each step copies the current progress into frameCount before raising direction, so
            // the pair always holds (previous, current).
            frameCount = direction;
            direction = 10;

		// initialize game objects
		try {

			bannerFile = Button.load( resourcePath + "logo.anu", false, ResourceLoader.get() );		
                        bannerLayer = new Panel( bannerFile, 0, 0 );
			cursorSprite = new Panel( bannerFile, 1, 0 );
			buyPanel = new Panel( bannerFile, 2, 0 );                      
                        confirmPanel = new Panel( bannerFile, 3, 0); 

			backButton = Button.load( resourcePath + "quest.anu", false, ResourceLoader.get() );
			
                        iconSprite = new Panel(backButton,0,0);
			iconSpriteB = new Panel(backButton,0,0);
                        closeButton = new Panel(backButton,0,0);

			bonusFrame = new Panel( bonusImages, 0, 0 );

			mainImages = Button.load( resourcePath + "main.anu", false, ResourceLoader.get() );

			loadPanel = new Panel (mainImages,0,0);

			headImages = Button.load( resourcePath + "head.anu", false, ResourceLoader.get() );

			headFrame = new Panel( headImages, 0, 0 );
		
			creditsButton = Button.load( resourcePath + "num.anu", false, ResourceLoader.get() );
			numSprite = new Panel(creditsButton,0,0);
			altSprite = new Panel(creditsButton,11,0);
			hpSprite  = new Panel(creditsButton,12,0);
			bossHp = new Panel(creditsButton,13,0);
                        miniSprite = new Panel(creditsButton,14,0);
                        
			expImages = Button.load( resourcePath + "exp.anu", false, ResourceLoader.get() );

			expFrame = new Panel( expImages, 0, 0 );

			comboImages = Button.load( resourcePath + "combo.anu", false, ResourceLoader.get() );

			comboFrame0 = new Panel( comboImages, 0, 0 );
			comboFrame10 = new Panel( comboImages, 10, 0 );
			aboutPanel = new Panel ( comboImages, 11, 0 );
			comboFrame12 = new Panel( comboImages, 12, 0 ); 

                        loadButton = Button.load(resourcePath+"share.anu",false, ResourceLoader.get());
                        
                        ranger_sharedPanel= new Panel(loadButton,0,0);
			
			alertImages = Button.load( resourcePath + "alert.anu", false, ResourceLoader.get() );

			equipButton = Button.load(resourcePath + "pick.anu", false, ResourceLoader.get() );

			addImages = Button.load( resourcePath + "add.anu", false, ResourceLoader.get() );
			
		} catch( Exception ex ) {

			// One failing load skips every later load in this block, leaving those fields null,
			// but progress still continues.
			ex.printStackTrace();
		}

		// Nothing runs between these steps, so progress moves from 20 to 80 at once.
		frameCount = direction;
		direction = 20;

		frameCount = direction;
		direction = 30;

		frameCount = direction;
		direction = 40;

		frameCount = direction;
		direction = 50;

		frameCount = direction;
		direction = 60;

		frameCount = direction;
		direction = 68;

		frameCount = direction;
		direction = 80;

		// create game objects	
		world = new World( instance, canvasWidth, canvasHeight );
		player = new Player( instance, world );
                // Player needs the world to be constructed, so the world receives its player only
                // afterwards.
                world.player=player;

		painter = new Dialog( instance, world );
		
		frameCount = direction;
		direction = 90;

		// off-screen rendering (only for non double buffered devices)
		try {
			// The buffer uses the static screen size, not canvasWidth and canvasHeight.
			if( !isDoubleBuffered() ) {
				
				backImage = Image.createImage( screenWidth, screenHeight );					
				backGraphics = backImage.getGraphics();
				backGraphics.setFont( Fonts.defaultFont );
			}

		} catch( Exception e ) { 
			System.out.println( "Exception: " + e );
			e.printStackTrace();
		}

		frameCount = direction;
		direction = 100;
	}

        public Panel fontSprite;
	public Button bannerFile;
	public Panel bannerLayer;
	public Panel cursorSprite;
	public Panel buyPanel;
	public Panel confirmPanel;

	private Button bonusImages;
	public Panel frameQ;

	public Button backButton;
	public Panel iconSprite;
	public Panel iconSpriteB;
        public Panel closeButton;

	private Panel bonusFrame;

	private Button mainImages;
private Panel  loadPanel;      

	private Button headImages;

	private Panel headFrame;

	public Button  addImages;
	public Button  equipButton;

	private Panel comboFrame0;
	public Panel comboFrame10, aboutPanel, comboFrame12;
 public   Button alertImages;

    private Button loadButton;

	/**
	 * Static, so each call to loadResources replaces it for every canvas.
	 */
	public  static  Panel ranger_sharedPanel;
	public Button comboImages;
	
	private Button creditsButton;

	private Panel   miniSprite;

	private Button expImages;
	
	private Panel expFrame;

	private Dialog painter;

        private Panel numSprite, hpSprite, altSprite, bossHp;

}
