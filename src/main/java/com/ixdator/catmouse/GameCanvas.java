/*
 * Runs an endless side-scrolling runner game drawn onto an ImageView. Each onDraw call first turns
 * the touch state held by the Game activity into jump requests. Unless the game is paused or a
 * collision is pending, it then advances one frame: background jitter, two scrolling ground tiles,
 * clouds, spawning and moving obstacles, the figure's run cycle and jump arc, score and
 * achievement counters, and a pixel-level hit test. Finally it paints the scene. beforeDrawing
 * resets all of this state and reloads the bitmaps; the constructor calls it, and so does the draw
 * that restarts a run. Frames chain themselves: each finished draw sets the Game's valid flag and
 * posts a delayed runnable that invalidates the view only while that flag is set.
 */
package com.ixdator.catmouse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

public class GameCanvas extends ImageView {

    //Variables

    private Paint paint = new Paint();

    /**
     * Screen size in pixels, read from the default display in beforeDrawing; nearly every size,
     * speed and position below is derived from these two values.
     */
    private int width, height;
    /**
     * One twelfth of the width and of the height; they set the score text inset, the highest jump
     * peak and the top of the cloud band.
     */
    private int marginX, marginY;
    /**
     * Kept as a float so that fractional per-frame gains add up; it is rounded only for display.
     */
    private float points;
    /**
     * Counts simulated frames since the last reset. It does not advance while paused or during a
     * collision, so every timing cycle (acceleration, picture swaps, obstacle spacing) follows
     * game time rather than wall time.
     */
    private int frameNo;
    /**
     * Entries 0–2 are red, green and blue of the gradient's start color and entries 3–5 those of
     * its end color, each kept within minBackgroundColorVal..maxBackgroundColorVal.
     */
    private int[] backgroundColors = new int[6];
    private int minBackgroundColorVal = 180, maxBackgroundColorVal = 220;

    /**
     * Two ground tiles, each twice the screen width, take turns scrolling so the ground never
     * shows a gap.
     */
    private int maxNoOfGrounds = 2, groundWidth, groundHeight;
    /**
     * How far each tile has scrolled left; the tile is drawn at x = -groundPosX, so a larger value
     * moves it further past the left edge.
     */
    private int[] groundPosX = new int[maxNoOfGrounds];
    /**
     * Only moving tiles are advanced and drawn; a tile stops once it has fully left the screen and
     * starts again when the other tile hands over to it.
     */
    private boolean[] groundMove = new boolean[maxNoOfGrounds];
    private Bitmap scaledGround;

    /**
     * The four cloud pictures from which unscaledCloud is picked; all visible clouds share
     * whichever one is current.
     */
    private Bitmap[] unscaledCloudsKitten = new Bitmap[4];
    private Bitmap unscaledCloud;
    /**
     * noOfClouds counts clouds on screen, and a slot is free when its cloudWidth is 0.
     */
    private int maxNoOfClouds = 4, noOfClouds;
    private int[] cloudWidth = new int[maxNoOfClouds], cloudHeight = new int[maxNoOfClouds];
    private int[] cloudPosX = new int[maxNoOfClouds], cloudPosY = new int[maxNoOfClouds];
    private boolean cloudInitial;
    /**
     * cloudDistance is how far the most recently spawned cloud has moved; a new cloud may appear
     * only once it reaches cloudMinDistance, or when no cloud is on screen.
     */
    private double cloudDistance, cloudMinDistance;
    /**
     * Slot of the most recently spawned cloud, the only one whose movement adds to cloudDistance.
     */
    private int distancePointOfInterestClouds;

    /**
     * noOfObstacles counts obstacles on screen, while obstacleNo counts every obstacle spawned in
     * this run and becomes the passed-obstacle count at game over.
     */
    private int maxNoOfObstacles = 2, noOfObstacles, obstacleNo;
    /**
     * The picture each slot currently shows; it is compared by reference with obstacleResources
     * entries to tell obstacle kinds apart.
     */
    private Bitmap[] obstaclePics = new Bitmap[maxNoOfObstacles];
    private int noOfObstacleResources = 9;
    /**
     * Unscaled pictures; each is scaled to its obstacleResourceWidths/Heights entry whenever it is
     * drawn or hit-tested.
     */
    private Bitmap[] obstacleResources = new Bitmap[noOfObstacleResources];
    private int[] obstacleResourceWidths = new int[noOfObstacleResources], obstacleResourceHeights = new int[noOfObstacleResources];
    /**
     * A width of 0 marks a free obstacle slot; spawning, moving, hit testing and drawing all rely
     * on this.
     */
    private int[] obstacleWidth = new int[maxNoOfObstacles], obstacleHeight = new int[maxNoOfObstacles];
    private int[] obstaclePosX = new int[maxNoOfObstacles], obstaclePosY = new int[maxNoOfObstacles];
    private int obstacleMaxWidth, obstacleMaxHeight;
    private boolean obstacleInitial;
    /**
     * Same spacing rule as the cloud fields, measured on the slot named by
     * distancePointOfInterestObstacles.
     */
    private double obstacleMinDistance, obstacleDistance;
    private int distancePointOfInterestObstacles;

    /**
     * Indices 0–2 are the running cycle chosen by figureState / 100, index 3 is the airborne pose
     * and index 4 the pose after a run-ending collision.
     */
    private Bitmap[] scaledFigure = new Bitmap[5];
    /**
     * figurePosY is the figure's top edge and rests at height - figureHeight on the ground;
     * figureJumpMinPosY is the peak top edge of the shortest possible jump.
     */
    private double figurePosY, figureJumpMinPosY;
    /**
     * figureState runs from 0 to below 300, so figureState / 100 stays within 0–2.
     */
    private int figurePosX, figureWidth, figureHeight, figureState;
    private Bitmap scaledRetry;
    private int retryWidth, retryHeight;
    private Bitmap specObstacleKittenCollision;
    /**
     * jumpCausedByHoldingDown records that a long press already started a jump, so the release
     * that follows cannot start a second one.
     */
    private boolean startJump, jumpCausedByHoldingDown;
    private boolean onTheGround;
    /**
     * Amount figureState grows per frame; it rises with frameNo in the same way as groundSpeed, so
     * the running animation keeps pace with the ground.
     */
    private double figureStateIncrease, minFigureStateIncrease, maxFigureStateIncrease;
    /**
     * Ground scroll in pixels per frame; clouds, obstacles, jump arcs and points all scale with
     * it.
     */
    private double groundSpeed, minGroundSpeed, maxGroundSpeed;
    /**
     * Frame that the current jump counts from; the arc's time is frameNo minus this value.
     */
    private int frameNoFigureJumpStart;
    /**
     * Pixels the figure rises above its resting position at the peak of the current jump.
     */
    private double figureJumpSpace;

    /**
     * Field initializers run after the ImageView constructor returns, so getContext() is already
     * available; the view must be created with a Game context or this cast throws
     * ClassCastException.
     */
    private Game game = (Game)getContext();
    private Handler handler;

    /**
     * Posted with a 5 ms delay after each frame. Because the valid flag is set only at the end of
     * onDraw and cleared here, at most one invalidate passes per finished draw, and posted
     * runnables cannot pile up extra frames.
     */
    private Runnable invalidateRunnable = new Runnable() {
        @Override
        public void run() {
            if (game.getValid()) {
                game.setValid(false);
                invalidate();
            }
        }
    };

    //Methods

    public GameCanvas(Context context, AttributeSet attrs) {

        super(context, attrs);

        // Loads bitmaps and resets state before the first draw; the handler that onDraw uses to
        // schedule later frames is created right after.
        beforeDrawing();
        handler = new Handler();

    }

    //Initializes the parameters used for drawing (in function onDraw) and resets them to their start values
    public void beforeDrawing() {

        // Ratio between the highest and lowest ground speed and animation step; for width 1080 the
        // ground goes from 14 to (int)(14 * 1.8) = 25 pixels per frame.
        final double differenceFactorForMaxSpeed = 1.8;

        // Sizes come from the default display, not from the view's measured bounds, so the scene
        // assumes that the view fills the screen.
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        marginX = width / 12;
        height = size.y;
        marginY = height / 12;

        points = 0;
        frameNo = 0;

        // Clearing collision and pause in the Game is what lets onDraw simulate again after a
        // restart.
        game.setSuperMode(false);
        game.setCollision(false);
        game.setPause(false);
        game.setAction("none");
        startJump = false;

        // Each of the six channels starts at a random value between 180 and 220.
        if (Globals.COLORED_BACKGROUND) {
            for (int i = 0; i < backgroundColors.length; i++) {
                backgroundColors[i] = (int)(minBackgroundColorVal+(maxBackgroundColorVal-minBackgroundColorVal)*Math.random());
            }
        }

        groundWidth = width * 2;
        groundHeight = height / 10;

        // Tile 0 starts at the left edge and moving; every other tile waits, not moving, until the
        // hand-over in onDraw starts it.
        for (int i = 1; i < maxNoOfGrounds; i++) {
            groundMove[i] = false;
            groundPosX[i] = groundWidth;
        }
        groundMove[0] = true;
        groundPosX[0] = 0;

        // width/77 is integer division, so 1080 gives 14. maxGroundSpeed is fixed before the
        // hard-mode boost, so in those modes the base becomes 23.8 against a cap of 25.
        // groundSpeed still starts at 14 and jumps to about 24 at frame 31.
        minGroundSpeed = groundSpeed = width/77;
        maxGroundSpeed = (int)(minGroundSpeed*differenceFactorForMaxSpeed);
        if (Globals.DIFFICULTY == Globals.DIFFICULTY_XTREME || Globals.DIFFICULTY == Globals.DIFFICULTY_HARDCORE)
            minGroundSpeed *= 1.7;

        // Every slot gets a cloud, evenly spaced across the screen, so the sky is filled from the
        // first frame; these clouds move and expire like spawned ones.
        distancePointOfInterestClouds = maxNoOfClouds-1;
        cloudInitial = false;
        noOfClouds = 0;
        cloudMinDistance = 0;

        for (int i = 0; i < maxNoOfClouds; i++) {

            cloudWidth[i] = (int)(width/20+Math.random()*width/10)+i;
            cloudHeight[i] = cloudWidth[i]/2;

            cloudPosX[i] = ((width/maxNoOfClouds)*i);
            cloudPosY[i] = (int)(marginY+(Math.random()*height/5));

            cloudDistance = (width - cloudPosY[i] + cloudWidth[i]);

        }

        // Zeroing every obstacle width below empties all slots; the spawn request and the spacing
        // both start over.
        distancePointOfInterestObstacles = 0;
        obstacleInitial = false;
        obstacleNo = 0;
        noOfObstacles = 0;

        // Resources 0–3 are tall, 4–6 are wide and low, and 7–8 fly; on a 1080 x 1920 screen that
        // is 90 x 135, 135 x 90 and 108 x 160 pixels.
        obstacleResourceWidths[0] = obstacleResourceWidths[1] = obstacleResourceWidths[2] = obstacleResourceWidths[3] = width/12;
        obstacleResourceWidths[4] = obstacleResourceWidths[5] = obstacleResourceWidths[6] = width/8;
        obstacleResourceWidths[7] = obstacleResourceWidths[8] = width/10;

        obstacleResourceHeights[0] = obstacleResourceHeights[1] = obstacleResourceHeights[2] = obstacleResourceHeights[3] = width/8;
        obstacleResourceHeights[4] = obstacleResourceHeights[5] = obstacleResourceHeights[6] = width/12;
        obstacleResourceHeights[7] = obstacleResourceHeights[8] = height/12;

        obstacleMaxWidth = obstacleResourceWidths[4]; //Obstacles 5 to 7 have the largest width
        obstacleMaxHeight = obstacleResourceHeights[0];

        obstacleMinDistance = obstacleDistance = 0;
        for (int i = 0; i < maxNoOfObstacles; i++) {
            obstaclePosY[i] = obstacleHeight[i] = obstaclePosX[i] = obstacleWidth[i] = 0;
        }

        onTheGround = true;
        figureState = 0;
        // The animation step starts at 9.5 and may rise to 9.5 * 1.8 = 17.1.
        figureStateIncrease = minFigureStateIncrease = 9.5;
        maxFigureStateIncrease = minFigureStateIncrease*differenceFactorForMaxSpeed;

        // 180 x 162 pixels for width 1080; the figure keeps a fixed x and only its y changes.
        figureWidth = width/6;
        figureHeight = (int)(0.9*(width/6));

        figurePosX = width/10;
        figurePosY = height-figureHeight;

        // In the hard modes the shortest jump lifts the figure by exactly the height of the low
        // wide obstacles; otherwise it lifts it by 10% of the figure height plus 110% of that
        // height, which is 90 versus 115.2 pixels for width 1080.
        if (Globals.DIFFICULTY == Globals.DIFFICULTY_HARDCORE || Globals.DIFFICULTY == Globals.DIFFICULTY_XTREME)
            figureJumpMinPosY = height-figureHeight-obstacleResourceHeights[4];
        else
            figureJumpMinPosY = height-1.1*figureHeight-1.1*obstacleResourceHeights[4];

        retryWidth = width/4;
        retryHeight = width/5;

        // Index 3 decodes the same picture as index 0 but is drawn and hit-tested only while the
        // figure is airborne.
        scaledFigure[0] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.figure_pos1), figureWidth, figureHeight, false);
        scaledFigure[1] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.figure_pos3), figureWidth, figureHeight, false);
        scaledFigure[2] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.figure_pos2), figureWidth, figureHeight, false);
        scaledFigure[3] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.figure_pos1), figureWidth, figureHeight, false);
        scaledFigure[4] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.figure_obstacle), figureWidth, figureHeight, false);

        scaledGround = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ground), groundWidth, groundHeight, false);

        obstacleResources[0] = BitmapFactory.decodeResource(getResources(), R.drawable.obstacle1);
        obstacleResources[1] = BitmapFactory.decodeResource(getResources(), R.drawable.obstacle2);
        obstacleResources[2] = BitmapFactory.decodeResource(getResources(), R.drawable.obstacle3);
        obstacleResources[3] = BitmapFactory.decodeResource(getResources(), R.drawable.obstacle4);
        obstacleResources[4] = BitmapFactory.decodeResource(getResources(), R.drawable.obstacle5);
        obstacleResources[5] = BitmapFactory.decodeResource(getResources(), R.drawable.obstacle6);
        obstacleResources[6] = BitmapFactory.decodeResource(getResources(), R.drawable.obstacle7);
        specObstacleKittenCollision = BitmapFactory.decodeResource(getResources(), R.drawable.obstacle7a); //Shown instead of obstacle 7 when hit in super mode

        obstacleResources[7] = BitmapFactory.decodeResource(getResources(), R.drawable.obstacle8);
        obstacleResources[8] = BitmapFactory.decodeResource(getResources(), R.drawable.obstacle9);

        unscaledCloudsKitten[0] = BitmapFactory.decodeResource(getResources(), R.drawable.cloud1);
        unscaledCloudsKitten[1] = BitmapFactory.decodeResource(getResources(), R.drawable.cloud2);
        unscaledCloudsKitten[2] = BitmapFactory.decodeResource(getResources(), R.drawable.cloud3);
        unscaledCloudsKitten[3] = BitmapFactory.decodeResource(getResources(), R.drawable.cloud4);
        // Clouds start with the first picture until onDraw swaps it.
        unscaledCloud = unscaledCloudsKitten[0];

        Bitmap unscaledRetry = BitmapFactory.decodeResource(getResources(), R.drawable.retry);
        scaledRetry = Bitmap.createScaledBitmap(unscaledRetry, retryWidth, retryHeight, false);

        // The background track loops until a collision replaces it with the one-shot collision
        // sound.
        if (Globals.AUDIO) {

            game.setCatmouseBeat(R.raw.backgroundv4);
            game.getCatmouseBeat().setLooping(true); //Loops the background music
            game.getCatmouseBeat().setVolume(0.5F, 1.0F);
            game.getCatmouseBeat().start();

        }

    }

    /**
     * Called once per frame. The order is input, then simulation, then painting, then scheduling,
     * and each later step reads state that the earlier steps wrote in the same call.
     */
    protected void onDraw(Canvas canvas) {

        //Variables

        int i, j, k;
        int alpha1, alpha2;
        // obstacleAtCollision stays -1 unless opaque pixels of the figure and an obstacle overlap
        // during this frame.
        int obstacleAtCollision = -1, figurePixel, obstaclePixel;

        //Start a jump on release, or when the screen is held down longer than 300 ms
        if ((game.getAction().equals("up") || (game.getAction().equals("down") && (System.currentTimeMillis()-game.getActionDownTime() > 300))) && !jumpCausedByHoldingDown) {

            // The request is consumed only in the simulation step; if the figure is already in the
            // air, it is dropped there.
            startJump = true;

            // The action stays "down" while the press continues, so the flag is what keeps this
            // branch from firing on every later frame.
            if (game.getAction().equals("down")) {

                jumpCausedByHoldingDown = true;

            }

            else {

                // Consuming the release here keeps one tap from starting a jump on every frame.
                game.setAction("none");

            }

        } else if (jumpCausedByHoldingDown && game.getAction().equals("up")) {

            // The release that ends a long press is consumed without starting a new jump.
            startJump = false;
            jumpCausedByHoldingDown = false;
            game.setAction("none");

        }

        if (!game.getPause() && !game.getCollision()) { //Only update the game if it is not at a pause or collision

            //Change colors of background a little to have a flickering effect
            if (Globals.COLORED_BACKGROUND)
                if(frameNo%2 == 0) {

                    for (i = 0; i < backgroundColors.length; i++) {
                        // Math.random() * 20 - 10 lies in [-10, 10), and the int cast truncates
                        // toward zero, so each channel moves by -9 to 9 before clamping.
                        backgroundColors[i] += (int) (Math.random() * 20 - 10);

                        if (backgroundColors[i] < minBackgroundColorVal)
                            backgroundColors[i] = minBackgroundColorVal;
                        else if (backgroundColors[i] > maxBackgroundColorVal)
                            backgroundColors[i] = maxBackgroundColorVal;
                    }
            }

            //Change speed (acceleration) of groundSpeed every frame
            //frameNo : Current frame
            if (frameNo > 30 && groundSpeed < maxGroundSpeed) {

                // Speed changes only on the ground, so it stays constant through a jump whose arc
                // is recomputed from groundSpeed every frame. It grows by width * 0.000005 per
                // frame, 0.0054 for width 1080, so from 14 it reaches the cap of 25 near frame
                // 2040. The last step may land slightly above the cap, because the check comes
                // before the assignment.
                if (onTheGround)
                    groundSpeed = width * 0.000005 * frameNo + minGroundSpeed;

            }

            for (i = 0; i < maxNoOfGrounds; i++) {
                //Move ground
                if (groundMove[i])
                    groundPosX[i] += groundSpeed;
                //Re-draw ground, if necessary
                if (groundWidth - groundPosX[i] - groundSpeed <= width && groundMove[i]) {
                    // When tile i's right edge, at x = groundWidth - groundPosX[i], will be on
                    // screen after the next step, the other tile is placed so its left edge meets
                    // that edge. With groundWidth 2160 and a speed of 14 on a 1080-wide screen,
                    // this starts at groundPosX 1066 and repeats every frame until tile i stops,
                    // which keeps the seam aligned.
                    if (i != 0) {
                        groundPosX[i - 1] = -(groundWidth - groundPosX[i]);
                        groundMove[i - 1] = true;
                    } else {
                        // Tile 0 hands over to the last tile, which this loop moves once more
                        // later in the frame; the extra groundSpeed cancels that move. The reverse
                        // hand-over needs no offset, because tile 0 has already moved this frame.
                        groundPosX[maxNoOfGrounds - 1] = -(int) (groundWidth - groundPosX[i] + groundSpeed);
                        groundMove[maxNoOfGrounds - 1] = true;
                    }
                }
                //Termination of moving ground
                if (groundWidth - groundPosX[i] < 0)
                    groundMove[i] = false;
            }

            // One speed is drawn for all clouds each frame: minGroundSpeed divided by 1 to 3 and
            // truncated, so a base of 14 gives 4 to 14 pixels per frame.
            int cloudSpeed = (int) (minGroundSpeed / (1+Math.random()*2));

            //Random initialization of moving clouds
            if (Math.random() < 0.2)
                cloudInitial = true;

            for (i = 0; i < maxNoOfClouds; i++) {
               // In xtreme mode every iteration may swap the shared picture; otherwise swaps
               // happen only on every third frame among the first 20 of each 120. The last pick is
               // the one drawn.
               if (Globals.DIFFICULTY == Globals.DIFFICULTY_XTREME || ( frameNo%120 < 20 && frameNo%3 == 0) )
                    unscaledCloud = unscaledCloudsKitten[(int)(Math.random() * 4)];

                //Create new cloud, if necessary
                if (cloudInitial && noOfClouds < maxNoOfClouds && cloudWidth[i] == 0 && (cloudDistance >= cloudMinDistance || noOfClouds == 0)) {

                    // Clearing the request allows at most one new cloud per frame; otherwise the
                    // request stays set across frames until a free slot and enough spacing allow
                    // it.
                    cloudInitial = false;
                    noOfClouds++;
                    cloudDistance = 0;
                    distancePointOfInterestClouds = i;

                    cloudWidth[i] = (int) (width / 20 + Math.random() * width / 10);
                    cloudHeight[i] = cloudWidth[i] / 2;

                    cloudPosX[i] = width;
                    cloudPosY[i] = (int) (marginY + Math.random() * height / 5);

                    // Spacing grows with the speed ratio: at base speed on a 1080-wide screen, the
                    // next cloud waits until this one has moved 324 pixels plus its own width.
                    cloudMinDistance = width*0.3*(groundSpeed/minGroundSpeed) + cloudWidth[i];

                }

                //Move cloud, if instantiated
                else if (cloudWidth[i] != 0) {

                    cloudPosX[i] = (cloudPosX[i] - cloudSpeed);
                    //Update distance between clouds
                    if (i == distancePointOfInterestClouds)
                        cloudDistance += cloudSpeed;
                    //Terminate cloud
                    if (cloudPosX[i] <= -cloudWidth[i]) {
                        // A width of 0 frees the slot for a later spawn and stops drawing it.
                        cloudWidth[i] = 0;
                        noOfClouds--;
                    }


                }

            }

            // Chance per frame of raising a spawn request; once raised, the request persists until
            // an obstacle actually spawns.
            double obstacleChance = 0.2;

            int randomResourceNo = (int)Math.round(Math.random() * (noOfObstacleResources-3));

            if (points > Globals.HIGH_SCORE && Globals.HIGH_SCORE != 0)
                obstacleChance = 0.3; //more obstacles

            if (Math.random() < obstacleChance && frameNo > 30) {
                obstacleInitial = true;
            }

            // Math.round of a value from 0 to 7 yields 0 to 7, with 0 and 7 half as likely as the
            // rest; index 8 is never picked here and appears only by switching from 7 while
            // moving.
            int obstacleResourcesNo = (int)Math.round(Math.random() * (noOfObstacleResources-2));

            for (i = 0; i < maxNoOfObstacles; i++) {

                //Create new obstacle
                if (obstacleInitial && noOfObstacles < maxNoOfObstacles && obstacleWidth[i] == 0 && (obstacleDistance >= obstacleMinDistance || noOfObstacles == 0)) {

                    obstacleInitial = false;
                    obstacleNo++;
                    noOfObstacles++;
                    obstacleDistance = 0;
                    // obstacleDistance now measures this obstacle's travel against the
                    // obstacleMinDistance chosen at the end of this block. In normal mode at base
                    // speed on a 1080-wide screen, with a 135-wide obstacle, the next spawn waits
                    // for 0.6 * 1080 + 135 = 783 or 0.7 * 1080 + 135 = 891 pixels, alternating
                    // with the parity of obstacleNo.
                    distancePointOfInterestObstacles = i;

                    //Generate obstacle
                    obstaclePics[i] = obstacleResources[obstacleResourcesNo];
                    // Sizes are copied from the resource at spawn and kept for the obstacle's
                    // life; the picture swaps below switch only among resources that share a size.
                    obstacleWidth[i] = obstacleResourceWidths[obstacleResourcesNo];
                    obstacleHeight[i] = obstacleResourceHeights[obstacleResourcesNo];

                    obstaclePosX[i] = width;
                    if (obstaclePics[i] == obstacleResources[7] || obstaclePics[i] == obstacleResources[8]) {

                        // With R = height - figureHeight - obstacleHeight, the high choice puts
                        // the top between 0.2R and 0.9R, which is about 320 to 1438 for a
                        // 1920-high screen with heights 162 and 160. The low choice puts the top
                        // at height - figureHeight / 2, which is 1839 there.
                        if (Math.random() > 0.5) //above the figure
                            obstaclePosY[i] = (int)(0.9*(height-figureHeight-obstacleHeight[i])-0.7*(height-figureHeight-obstacleHeight[i])*Math.random());
                        else    //near the ground
                            obstaclePosY[i] = (int)(height-figureHeight+0.5*figureHeight);

                        // Set the first time a flying obstacle spawns; it is written to the backup
                        // editor at game over.
                        if (!Globals.FLYING_OBSTACLE_ACHIEVEMENT_BACKUP)
                            Globals.FLYING_OBSTACLE_ACHIEVEMENT_BACKUP = true;

                    }
                    else
                        obstaclePosY[i] = height-obstacleHeight[i];

                    //Minimum distance to the next obstacle depends on the difficulty
                    if (Globals.DIFFICULTY == Globals.DIFFICULTY_XTREME && frameNo%50 > 15 && frameNo%50 < 35 && Math.random() > 0.5)
                        obstacleMinDistance = width*0.9+obstacleWidth[i];
                    else if (Globals.DIFFICULTY == Globals.DIFFICULTY_XTREME)
                        obstacleMinDistance = width*0.45+obstacleWidth[i];
                    else if (Globals.DIFFICULTY == Globals.DIFFICULTY_HARDCORE)
                        obstacleMinDistance = width*0.65*(groundSpeed/minGroundSpeed)+obstacleWidth[i];
                    else if (obstacleNo%2 == 0)
                        obstacleMinDistance = width*0.6*(groundSpeed/minGroundSpeed)+obstacleWidth[i];
                    else
                        obstacleMinDistance = width*0.7*(groundSpeed/minGroundSpeed)+obstacleWidth[i];

                }
                //Animate obstacle
                else if (obstacleWidth[i] != 0) {

                    // Flying obstacles move 10% faster, and that faster travel also counts toward
                    // the spawn spacing.
                    float groundSpeedMultiplication = 1;

                    if (obstaclePics[i] == obstacleResources[8] || obstaclePics[i] == obstacleResources[7]) //Flying obstacles move a bit faster
                        groundSpeedMultiplication = 1.1f;

                    obstaclePosX[i] -= groundSpeed*groundSpeedMultiplication;

                    if (i == distancePointOfInterestObstacles)
                        obstacleDistance += groundSpeed*groundSpeedMultiplication;

                    // Each frame a flying obstacle flips between pictures 7 and 8 with a 20%
                    // chance.
                    if (obstaclePics[i] == obstacleResources[7] && Math.random() <= 0.2) {

                        obstaclePics[i] = obstacleResources[8];

                    } else if (obstaclePics[i] == obstacleResources[8] && Math.random() <= 0.2) {

                        obstaclePics[i] = obstacleResources[7];

                    } else if (obstaclePics[i] == obstacleResources[0] || obstaclePics[i] == obstacleResources[1] || obstaclePics[i] == obstacleResources[2] || obstaclePics[i] == obstacleResources[3]) {

                        // On every third frame among the first 18 of each 99, a tall obstacle
                        // takes a random picture from 0–3.
                        if (frameNo%99 < 18 && frameNo%3 == 0)
                            obstaclePics[i] = obstacleResources[(int)(Math.random() * 4)];

                        // During frames 3 to 23 of each 99, the obstacle stands on the ground. At
                        // other times its top sits marginY above the bottom edge, so how much of
                        // it shows depends on obstacleHeight compared with marginY.
                        if (frameNo%99 < 24 && frameNo%99 >= 3)
                            obstaclePosY[i] =  height-obstacleHeight[i];
                        else
                            obstaclePosY[i] =  height-marginY;

                    }
                    //Terminate obstacle
                    if (obstaclePosX[i] <= -obstacleWidth[i]) {

                        // The obstacle has fully left the screen; its slot is freed and it counts
                        // toward the lifetime total.
                        noOfObstacles--;
                        obstacleWidth[i] = 0;
                        Globals.LIFETIME_OBSTACLES++;

                    }

                }

            }

            // The step rises only on the ground, like groundSpeed. figureState is an int, so +=
            // truncates: at 9.5 it gains 9 per frame and shows pictures 0, 1 and 2 for 12, 11 and
            // 11 frames. It resets to 0 when the next step would reach 300.
            if (frameNo > 30 && figureStateIncrease < maxFigureStateIncrease) {

                if (onTheGround)
                    figureStateIncrease = width * 0.000005 * frameNo + minFigureStateIncrease;

            }

            //State changed for animation (different pictures of the figure get drawn one after another, figure is then animated)

            if (figureState+figureStateIncrease < 300)
                figureState += figureStateIncrease;
            else
                figureState = 0;

            // The figure stays pinned to the ground unless a jump was requested or one is already
            // under way.
            if (!startJump && onTheGround) {

                figurePosY = height-figureHeight;

            } else {

                // Cleared on every airborne frame, so a request made during a jump is dropped.
                startJump = false;

                //Jump height depends on how long the screen was touched

                if (onTheGround) {

                    // Starting the count at frameNo - 1 gives the first jump frame a time of 1;
                    // with a time of 0 the height would be 0, and the landing check below would
                    // end the jump at once.
                    onTheGround = false;
                    frameNoFigureJumpStart = frameNo-1;

                    long touchTime;

                    // Press length is clamped to 0..300 ms; a longer press, or a non-positive
                    // difference such as an up time older than the down time, counts as the full
                    // 300.
                    if (game.getActionUpTime()-game.getActionDownTime() > 300 || game.getActionUpTime()-game.getActionDownTime() <= 0)
                        touchTime = 300;
                    else
                        touchTime = game.getActionUpTime()-game.getActionDownTime();

                    //Height the figure should jump to
                    double figureJumpMaxPosY = figureJumpMinPosY - touchTime/300.0*(figureJumpMinPosY-marginY);

                    // The press length picks the peak linearly, from figureJumpMinPosY at 0 ms to
                    // marginY at 300 ms; 150 ms gives the midpoint. figureJumpSpace is the rise
                    // from the resting top edge to that peak.
                    figureJumpSpace = height - figureJumpMaxPosY - figureHeight;

                }

                double jumpFactor;

                if (Globals.DIFFICULTY == Globals.DIFFICULTY_XTREME)
                    jumpFactor = 3.85;
                else
                    jumpFactor = 4.85;

                // Height after t frames is v*t - a*t*t/2, with v = 4Hs/(Wf) and a = 8Hs²/(Wf)². It
                // peaks at exactly H = figureJumpSpace after Wf/(2s) frames and lands after Wf/s
                // frames, while the ground scrolls W*f pixels. With W = 135, f = 4.85 and s = 14,
                // that is about 47 frames and 655 pixels, whatever the jump height.
                double figureJumpSpeedUp = 4.0*figureJumpSpace*groundSpeed/(obstacleMaxWidth*jumpFactor);
                double figureJumpA = 8.0*figureJumpSpace*Math.pow(groundSpeed, 2)/Math.pow(obstacleMaxWidth*jumpFactor, 2);

                figurePosY = height-figureHeight-(-(figureJumpA/2.0)*Math.pow(frameNo-frameNoFigureJumpStart, 2)+(frameNo-frameNoFigureJumpStart)*figureJumpSpeedUp);

                // The final step can overshoot below the resting height, so the figure is clamped
                // back onto the ground.
                if (figurePosY >= height-figureHeight) {

                    onTheGround = true;
                    figurePosY = height-figureHeight;

                }

            }

            // Lifetime distance grows by groundSpeed / 1000 each running frame.
            Globals.LIFETIME_DISTANCE += groundSpeed/1000.0;
            double fac4Points = 0.3;
            if (points > Globals.HIGH_SCORE && Globals.HIGH_SCORE != 0 || !onTheGround)
                fac4Points = 0.4;
            // Points per frame are 0.3 times the speed ratio, or 0.4 when airborne or above a
            // non-zero high score; at 25 pixels per frame against a base of 14, that is about 0.54
            // on the ground.
            points += groundSpeed/minGroundSpeed*fac4Points;
            // Incremented only here, after this frame's speed, spawn and jump rules have read it.
            // The score chain below stores the highest tier reached, and only while points exceed
            // the stored value: 5200 points with 2000 stored sets 5000, but with 10000 stored
            // nothing changes.
            frameNo++;

            //Update achievements
            if (points >= 10000 && points > Globals.SCORE_ACHIEVEMENTS_BACKUP)
                Globals.SCORE_ACHIEVEMENTS_BACKUP = 10000;
            else if (points >= 5000 && points > Globals.SCORE_ACHIEVEMENTS_BACKUP)
                Globals.SCORE_ACHIEVEMENTS_BACKUP = 5000;
            else if (points >= 2000 && points > Globals.SCORE_ACHIEVEMENTS_BACKUP)
                Globals.SCORE_ACHIEVEMENTS_BACKUP = 2000;
            else if (points >= 1000 && points > Globals.SCORE_ACHIEVEMENTS_BACKUP)
                Globals.SCORE_ACHIEVEMENTS_BACKUP = 1000;

            // Distance tiers follow the same rule as the score tiers.
            if (Globals.LIFETIME_DISTANCE >= 100000 && Globals.LIFETIME_DISTANCE > Globals.DISTANCE_ACHIEVEMENTS_BACKUP)
                Globals.DISTANCE_ACHIEVEMENTS_BACKUP = 100000;
            else if (Globals.LIFETIME_DISTANCE >= 10000 && Globals.LIFETIME_DISTANCE > Globals.DISTANCE_ACHIEVEMENTS_BACKUP)
                Globals.DISTANCE_ACHIEVEMENTS_BACKUP = 10000;

            // Obstacle tiers are overwritten from the lifetime count on every frame, whatever
            // value is stored.
            if (Globals.LIFETIME_OBSTACLES >= 100000)
                Globals.OBSTACLE_ACHIEVEMENTS_BACKUP = 100000;
            else if (Globals.LIFETIME_OBSTACLES >= 10000)
                Globals.OBSTACLE_ACHIEVEMENTS_BACKUP = 10000;
            else if (Globals.LIFETIME_OBSTACLES >= 1000)
                Globals.OBSTACLE_ACHIEVEMENTS_BACKUP = 1000;
            else if (Globals.LIFETIME_OBSTACLES >= 100)
                Globals.OBSTACLE_ACHIEVEMENTS_BACKUP = 100;

            //Obstacle collision check (only the first overlapping obstacle is checked)

            for (i = 0; i < maxNoOfObstacles; i++) {

                // The box test needs the x ranges to overlap and the figure's bottom to be below
                // the obstacle's top; an obstacle entirely above the figure passes, but the empty
                // vertical scan range below then finds nothing.
                if (figurePosX + figureWidth > obstaclePosX[i] && figurePosX < obstaclePosX[i] + obstacleWidth[i] && figurePosY + figureHeight > obstaclePosY[i]) {

                    // The scaled copy has the drawn size, so its pixel coordinates line up with
                    // the screen positions.
                    Bitmap scaledCollisionObstacle = Bitmap.createScaledBitmap(obstaclePics[i], obstacleWidth[i], obstacleHeight[i], false);

                    //Do pixel check
                    for (j = Math.max(figurePosX, obstaclePosX[i]); j < Math.min(figurePosX + figureWidth, obstaclePosX[i] + obstacleWidth[i]); j++) {
                        // Screen pixels (j, k) are scanned over the overlap rectangle of the two
                        // boxes.
                        for (k = Math.max((int)figurePosY, obstaclePosY[i]); k < Math.min((int)figurePosY + figureHeight, obstaclePosY[i] + obstacleHeight[i]); k++) {

                            // All four branches reduce to figure coordinates (j - figurePosX, k -
                            // (int)figurePosY) and obstacle coordinates (j - obstaclePosX, k -
                            // obstaclePosY). For example, with the figure at x 108 and the
                            // obstacle at x 200, screen column 200 reads figure column 92 and
                            // obstacle column 0.
                            if (obstaclePosX[i] > figurePosX) {

                                if (obstaclePosY[i] > figurePosY) {

                                    // The airborne test uses picture 3, because that is the
                                    // picture drawn while in the air.
                                    if (!onTheGround)
                                        figurePixel = scaledFigure[3].getPixel(j-Math.max(figurePosX, obstaclePosX[i])+(obstaclePosX[i]-figurePosX), k -Math.max((int)figurePosY, obstaclePosY[i]) + (obstaclePosY[i]-(int)figurePosY));
                                    else
                                        figurePixel = scaledFigure[figureState / 100].getPixel(j - Math.max(figurePosX, obstaclePosX[i]) + (obstaclePosX[i] - figurePosX), k - Math.max((int)figurePosY, obstaclePosY[i]) + (obstaclePosY[i] - (int)figurePosY));

                                    obstaclePixel = scaledCollisionObstacle.getPixel(j-Math.max(figurePosX, obstaclePosX[i]), k-Math.max((int)figurePosY, obstaclePosY[i]));

                                } else {

                                    if (!onTheGround)
                                        figurePixel = scaledFigure[3].getPixel(j-Math.max(figurePosX, obstaclePosX[i])+(obstaclePosX[i]-figurePosX), k -Math.max((int)figurePosY, obstaclePosY[i]));
                                    else
                                        figurePixel = scaledFigure[figureState / 100].getPixel(j - Math.max(figurePosX, obstaclePosX[i]) + (obstaclePosX[i] - figurePosX), k - Math.max((int)figurePosY, obstaclePosY[i]));

                                    obstaclePixel = scaledCollisionObstacle.getPixel(j-Math.max(figurePosX, obstaclePosX[i]), k-Math.max((int)figurePosY, obstaclePosY[i]) + ((int)figurePosY-obstaclePosY[i]));

                                }

                            } else if (obstaclePosY[i] > figurePosY) {

                                if (!onTheGround)
                                    figurePixel = scaledFigure[3].getPixel(j-Math.max(figurePosX, obstaclePosX[i]), k -Math.max((int)figurePosY, obstaclePosY[i]) + (obstaclePosY[i]- (int)figurePosY));
                                else
                                    figurePixel = scaledFigure[figureState / 100].getPixel(j - Math.max(figurePosX, obstaclePosX[i]), k - Math.max((int)figurePosY, obstaclePosY[i])+ (obstaclePosY[i]-(int)figurePosY));

                                obstaclePixel = scaledCollisionObstacle.getPixel(j-Math.max(figurePosX, obstaclePosX[i])+(figurePosX-obstaclePosX[i]), k-Math.max((int)figurePosY, obstaclePosY[i]));

                            } else {

                                if (!onTheGround)
                                    figurePixel = scaledFigure[3].getPixel(j-Math.max(figurePosX, obstaclePosX[i]), k -Math.max((int)figurePosY, obstaclePosY[i]));
                                else
                                    figurePixel = scaledFigure[figureState / 100].getPixel(j - Math.max(figurePosX, obstaclePosX[i]), k - Math.max((int)figurePosY, obstaclePosY[i]));

                                obstaclePixel = scaledCollisionObstacle.getPixel(j-Math.max(figurePosX, obstaclePosX[i])+(figurePosX-obstaclePosX[i]), k-Math.max((int)figurePosY, obstaclePosY[i])+((int)figurePosY-obstaclePosY[i]));

                            }

                            alpha1 = Color.alpha(figurePixel);
                            alpha2 = Color.alpha(obstaclePixel);

                            // A hit needs both pixels to be non-transparent, so the transparent
                            // margins of either picture never count.
                            if (alpha1 > 0 && alpha2 > 0) {

                                game.setCollision(true);
                                obstacleAtCollision = i;

                            }

                        }

                    }

                    // The scan stops after the first obstacle whose box overlaps, even if no
                    // opaque pixels touched.
                    break;

                }

            }

            if (game.getCollision()) {

                // In super mode a hit removes the obstacle, adds points and clears the collision,
                // so the run continues.
                if (game.getSuperMode()) {

                    //In super mode the hit obstacle is removed instead of ending the game
                    if (obstacleAtCollision != -1) {

                        // Zeroing the width frees the slot so the obstacle is neither moved nor
                        // drawn; obstacleNo still includes it, so it counts as passed.
                        obstaclePosY[obstacleAtCollision] = obstacleHeight[obstacleAtCollision] = obstaclePosX[obstacleAtCollision] = obstacleWidth[obstacleAtCollision] = 0;
                        noOfObstacles--;

                    }

                    points += 20;
                    game.setCollision(false);

                } else {

                    // Pausing skips the simulation and stops the frame chain at the end of this
                    // draw.
                    game.setPause(true);

                    if (Globals.AUDIO) {

                        // The background player is released and replaced by the collision track,
                        // played once.
                        game.getCatmouseBeat().release();
                        game.setCatmouseBeat(R.raw.collisioncoursev2);
                        game.getCatmouseBeat().setLooping(false); //Play once
                        game.getCatmouseBeat().setVolume(1.0F, 1.0F);
                        game.getCatmouseBeat().start();

                    }

                    // Obstacles still on screen were spawned but not passed, so subtracting them
                    // leaves the number passed; 0 means the very first obstacle ended the run.
                    obstacleNo -= noOfObstacles;

                    if (obstacleNo == 0 && !Globals.FIRST_OBSTACLE_ACHIEVEMENT_BACKUP)
                        Globals.FIRST_OBSTACLE_ACHIEVEMENT_BACKUP = true;

                    // The high score is replaced only when beaten.
                    if ( points > Globals.HIGH_SCORE) {

                        Globals.HIGH_SCORE = points;
                        game.getStatsEditor().putFloat("highScore", Globals.HIGH_SCORE);

                    }

                    // Lifetime totals and achievement values are written through the Game's two
                    // editors, and both are applied after all puts.
                    game.getStatsEditor().putFloat("lifetimeDistance", Globals.LIFETIME_DISTANCE);
                    game.getStatsEditor().putInt("lifetimeObstacles", Globals.LIFETIME_OBSTACLES);

                    game.getBackupEditor().putInt("score", Globals.SCORE_ACHIEVEMENTS_BACKUP);
                    game.getBackupEditor().putInt("distance", Globals.DISTANCE_ACHIEVEMENTS_BACKUP);
                    game.getBackupEditor().putInt("obstacles", Globals.OBSTACLE_ACHIEVEMENTS_BACKUP);
                    game.getBackupEditor().putBoolean("firstObstacle", Globals.FIRST_OBSTACLE_ACHIEVEMENT_BACKUP);
                    game.getBackupEditor().putBoolean("flyingObstacle", Globals.FLYING_OBSTACLE_ACHIEVEMENT_BACKUP);

                    game.getStatsEditor().apply();
                    game.getBackupEditor().apply();

                }

            }

        }

        if (Globals.COLORED_BACKGROUND) {

            // A diagonal gradient from the top-left to the bottom-right corner, built from the two
            // jittered colors.
            paint.setShader(new LinearGradient(0, 0, width, height, Color.rgb(backgroundColors[0], backgroundColors[1], backgroundColors[2]), Color.rgb(backgroundColors[3], backgroundColors[4], backgroundColors[5]), Shader.TileMode.MIRROR));
            canvas.drawRect(0, 0, width, height, paint);

        }

        // Only moving ground tiles are drawn, each at minus its scroll offset, along the bottom
        // groundHeight pixels.
        for (i = 0; i < maxNoOfGrounds; i++) {

            //Draw ground on the canvas
            if (groundMove[i])
            canvas.drawBitmap(scaledGround, -groundPosX[i], height-groundHeight, null);

        }

        for (i = 0; i < maxNoOfClouds; i++) {

            if (cloudWidth[i] != 0) {

                // Each cloud is scaled from the shared picture on every frame, so a picture swap
                // shows on all clouds at once.
                Bitmap scaledCloud = Bitmap.createScaledBitmap(unscaledCloud, cloudWidth[i], cloudHeight[i], false);
                canvas.drawBitmap(scaledCloud, cloudPosX[i], cloudPosY[i], null);

            }

        }

        for (i = 0; i < maxNoOfObstacles; i++) {

            // Picture 6 is replaced only when it was hit during this frame and still has a width;
            // after the super-mode removal above, that holds only for a run-ending collision.
            if (i == obstacleAtCollision && obstaclePics[i] == obstacleResources[6] && obstacleWidth[i] != 0) {

                Bitmap scaledCollisionKitten = Bitmap.createScaledBitmap(specObstacleKittenCollision, obstacleWidth[i], obstacleHeight[i], false);
                canvas.drawBitmap(scaledCollisionKitten, obstaclePosX[i], obstaclePosY[i], null);

            } else if (obstacleWidth[i] != 0) {

                // Obstacles are scaled to their stored size on each draw.
                Bitmap scaledObstacle = Bitmap.createScaledBitmap(obstaclePics[i], obstacleWidth[i], obstacleHeight[i], false);
                canvas.drawBitmap(scaledObstacle, obstaclePosX[i], obstaclePosY[i], null);

            }

        }

        // The Game's color filter tints the figure only, and it is cleared afterward so the score
        // text is not tinted.
        if (game.getSuperMode()) {

            paint.setColorFilter(game.getSuperModeFilter());

            // The pose choice mirrors the hit test: the collision pose, then the airborne pose,
            // then the running picture.
            if (game.getCollision())
                canvas.drawBitmap(scaledFigure[4], figurePosX, (int)figurePosY, paint);
            else if (!onTheGround)
                canvas.drawBitmap(scaledFigure[3], figurePosX, (int)figurePosY, paint);
            else
                canvas.drawBitmap(scaledFigure[figureState / 100], figurePosX, (int)figurePosY, paint);

            paint.setColorFilter(null);

        } else {

            if (game.getCollision())
                canvas.drawBitmap(scaledFigure[4], figurePosX, (int)figurePosY, null);
            else if (!onTheGround)
                canvas.drawBitmap(scaledFigure[3], figurePosX, (int)figurePosY, null);
            else
                canvas.drawBitmap(scaledFigure[figureState / 100], figurePosX, (int)figurePosY, null);

        }

        //Draw the score to the top right
        String pointsPrintR = Integer.toString(Math.round(points));

        // The text is 100 pixels tall; with its baseline at marginY + 100 and its width measured,
        // the score sits marginX from the right edge and about marginY from the top.
        float pointsPrintRHeight = 100;

        // " HI" marks a run that has beaten a non-zero stored high score.
        if (points > Globals.HIGH_SCORE && Globals.HIGH_SCORE != 0)
            pointsPrintR = pointsPrintR+" HI";

        paint.setColor(Color.DKGRAY);
        // The gradient shader is removed first; otherwise the text would be painted with the
        // gradient instead of dark gray.
        paint.setShader(null);
        paint.setTextSize(pointsPrintRHeight);
        float pointsPrintRWidth = paint.measureText(pointsPrintR);
        canvas.drawText(pointsPrintR, width-pointsPrintRWidth-marginX, marginY+pointsPrintRHeight, paint);

        if (game.getCollision()) {

            //Draw additional information (e.g. Obstacles passed)
            String congrats = getResources().getString(R.string.gamingview_game_end_obstaclespassed, obstacleNo);
            // End-of-run text showing obstacleNo, which by now holds the passed count.
            float congratsHeight = 20;
            paint.setTextSize(congratsHeight);
            canvas.drawText(congrats, marginX, marginY + congratsHeight, paint);

            //Draw retry-button to the middle of the canvas
            canvas.drawBitmap(scaledRetry, width/2-retryWidth/2, height/2-retryHeight/2, null);

        }

        //Invalidate only when game not at a pause (e.g. when collision)
        if (!game.getPause()) {

            // When the pause has been lifted while the collision is still set, this draw has shown
            // the end screen again, and beforeDrawing now starts a fresh run before the next frame
            // is posted.
            if (game.getCollision()) //Restart the game
                beforeDrawing();

            //Schedule the next redraw
            handler.postDelayed(invalidateRunnable, 5);

        }

        game.setValid(true); //Recently drawn canvas is valid

    }

}
