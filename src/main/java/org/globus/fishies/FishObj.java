/*
 * Builds and animates one fish as a Java 3D subgraph: an ellipsoid body with blinking eyes, a
 * wagging tail and flapping fins, optional text labels, and a fishing hook that is built up front
 * but attached only when the fish is removed. A behavior wakes every frame and calls updateFish,
 * which measures wall-clock time since the previous call and uses it to drive colour flashing, an
 * entry bounce, random wandering inside a box, and a removal sequence stepped by removeMode.
 * removeFish starts that sequence, which ends with the fish detaching itself from the scene.
 * setHandle and setLower rewrite the label text that createText builds, so they rely on the fish
 * having been built with useText true. The colour counter, the alternating start direction, the
 * random generator, the font and the colour table are static and shared by every fish.
 */
package org.globus.fishies;

import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.geometry.Cone;
import com.sun.j3d.utils.geometry.Sphere;

import java.awt.Font;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;

import javax.media.j3d.Alpha;
import javax.media.j3d.Appearance;
import javax.media.j3d.Behavior;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Font3D;
import javax.media.j3d.FontExtrusion;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.RotationInterpolator;
import javax.media.j3d.ScaleInterpolator;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Text3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.WakeupOnElapsedFrames;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

// A single fish, with its optional labels and the hook used to remove it.
public class FishObj extends BranchGroup
{
    /**
     * fishTrans carries the per-frame heading, scale and position; fishRotTrans sits under it and
     * holds only the roll and offset applied while the fish is flipped in removal stage 3.
     */
    protected TransformGroup   fishTrans, fishRotTrans;
    /**
     * Kept detached until removeFish adds it, which is why the constructor sets
     * ALLOW_CHILDREN_EXTEND.
     */
    protected BranchGroup      hookBranch;
    protected TransformGroup   hookTrans;
    protected Transform3D      fish_t3d   = new Transform3D();
    protected Transform3D      fish_rot_t3d   = new Transform3D();
    protected Vector3f         pos        = new Vector3f();
    protected Vector3f         direction  = new Vector3f(1.0f, 1.0f, 1.0f);
    /**
     * Phase in degrees of the vertical bob; pos.y is derived from its sine. Starting at 90 puts
     * the fish at 0.5*sin(90)+0.5 = 1.0 when it enters.
     */
    protected float            yPosAngle = 90.0f;
    /**
     * Phase at which the entry bounce stops; removeFish reuses it as the phase at which the hook
     * stops descending.
     */
    protected float            yStartPosAngle = 0.0f;
    /**
     * hide_scale shrinks a hidden fish to a fifth of its shown size; scale holds whichever of the
     * two is current and is applied to both fish and hook.
     */
    protected double           show_scale = 0.075;
    protected double           hide_scale = 0.015;
    protected double           scale      = show_scale;
    protected float            yRot       = 0.0f;

    protected float            zRot = 0.0f;
    /**
     * Offset along x and -y for the flipped body in stage 3, grown until it reaches about 1.
     */
    protected float            removePos = 0.0f;
    protected long             prevTime, tmpTime;
    protected int              tmpNum = 0;
  
    protected Appearance       fishAppear;
  
  
    protected int              myRealColorIndex;  // My unique color
    protected int              myColorIndex;      // My current color
  
    /**
     * Flash state: each toggle happens more than 500 ms after the previous one, and flashing stops
     * after the sixth toggle, so it lasts about three seconds and ends on the fish's own colour.
     */
    protected int              numFlashes;
    protected boolean          flashOn           = false;
    protected boolean          hideMe            = false;
    protected boolean          isFlashing        = false;
    protected long             flashTime;
    /**
     * isEnterMode stays true until the entry bounce reaches yStartPosAngle; hasReachedBottom
     * records that yPosAngle has passed 360 during that bounce.
     */
    protected boolean          isEnterMode       = true;
    protected boolean          hasReachedBottom  = false;
  
    /**
     * Extra height added while the phase is between 90 and 270, falling from 0.5 to 0 so the
     * bounce settles into the plain sine.
     */
    protected float            yShiftVal = 0.5f;
  
    /**
     * Removal stage: 0 wanders, 1 turns the fish and lowers the hook, 2 brings fish and hook
     * together, 3 flips the fish and lifts both out; other values do nothing.
     */
    protected int              removeMode        = 0;
  
    protected Transform3D      hook_t3d   = new Transform3D();
    protected Vector3f         hook_pos   = new Vector3f();
    protected float            hookRot        = 0.0f;
  
    /**
     * Per-stage completion flags for fish and hook; both are cleared together whenever the stage
     * advances.
     */
    protected boolean          fishDone    = false;
    protected boolean          hookDone    = false;
    /**
     * Either 1 or -1; it sets the sign of the 3-degree turns and of the stage 2 swim toward the
     * hook.
     */
    protected double           myDir;
 
    /**
     * One Text3D is shared by the left and right shapes, so a single setString changes both faces.
     */
    protected Text3D           handleGeom;
    protected Shape3D          handleShapeL;
    protected Shape3D          handleShapeR;
 
    protected Text3D           filesGeom;
    protected Shape3D          filesShapeL;
    protected Shape3D          filesShapeR;
    protected int              myFishNum = 0;
    protected String           handleVal = "Line 1";
    protected String           secondLine = "Line 2";
  
    protected Text3D           numGeom;
    protected Shape3D          numShapeL;
    protected Shape3D          numShapeR;
  
    /**
     * Slots 0 to 9 are the cycled fish colours, slot 10 is the flash colour and slot
     * GRAY_COLOR_INDEX marks a hidden fish.
     */
    protected static Color3f   fishColors[];
    protected final static int NUM_COLORS = 10;
    protected final static int GRAY_COLOR_INDEX = 11;
    
    /**
     * colorIndex picks the next fish's colour; startDir flips sign per fish so consecutive fish
     * turn opposite ways.
     */
    protected static int       colorIndex    = 0; 
    protected static double    startDir      = 1.0;

    /**
     * One random generator and one font, size 1 with default extrusion, serve all fish.
     */
    protected static Random    myRand        = new Random();
    protected static Font3D    fishFont = new Font3D(new Font("Helvetica", 
							      Font.PLAIN,
							      1),
						     new FontExtrusion());
    
  /**
   * Wakes on every frame, since zero elapsed frames means the next one, and must re-arm its wakeup
   * after each stimulus or it would fire only once.
   */
  static class UpdateFishBehavior extends Behavior 
  {  
    private final FishObj owner;
    WakeupOnElapsedFrames w;

    public UpdateFishBehavior(FishObj owner)
    {
      this.owner = owner;
      w = new WakeupOnElapsedFrames(0);
    }

    public void initialize()
    {
      wakeupOn (w);
    }

    public void processStimulus(Enumeration criteria)
    {
      owner.updateFish();
      wakeupOn (w);
    }
  }
      
    /**
     * Seeds prevTime with the current time so the first dt counts from construction, not from
     * zero.
     */
    public Behavior getFishBehavior()
    {
        Date theTime = new Date();

	prevTime = theTime.getTime();
	tmpTime = prevTime;
	
	return new UpdateFishBehavior(this);
    }

  static float    DEGtoRAD = (float) Math.PI / 180.0f;
  
  /**
   * A thin box tilted 7 degrees about z and raised one unit above the body centre.
   */
  BranchGroup createTopFin(Appearance appear)
  {
    BranchGroup    tfBranch = new BranchGroup();
    Transform3D    t3d = new Transform3D();
    
    t3d.rotZ(7.0f * DEGtoRAD);
    t3d.setTranslation(new Vector3f(0.0f, 1.0f, 0.0f));	       // The branch transform
    
    TransformGroup tfTrans = new TransformGroup(t3d);
    Box            fin = new Box(0.8f, 0.4f, 0.05f, appear);
    
    tfTrans.addChild(fin);
    tfBranch.addChild(tfTrans);
    
    return tfBranch;
  }
  
  // Constructor for a single fish
  public FishObj(String handle, boolean useText)
  {
      this(handle, 0, useText);
  }

  // Constructor for a single fish for an occupancy
  public FishObj(String handle, int fishNum, boolean useText)
  {
    // Allows the fish to be detached once it has been removed
    setCapability(BranchGroup.ALLOW_DETACH);
    
    // Random phase in [270, 450), folded back past 360: for example 0.9*180+270 = 432 becomes 72,
    // so the result is either in [270, 360] or in (0, 90).
    yStartPosAngle = myRand.nextFloat() * 180.0f + 270;        // Start at the bottom (until yPosAngle > 360)
    
    if (yStartPosAngle > 360.0f) {
      yStartPosAngle = yStartPosAngle - 360.0f;
    }
    
    // where is this fish in the world initially?
    pos.set(myRand.nextFloat() * 0.5f, 
	    (float) Math.sin(yPosAngle * DEGtoRAD) * 0.5f + 0.5f, 
	    myRand.nextFloat() * 0.5f);
    
    // Random initial heading in degrees, applied about y.
    yRot = myRand.nextFloat() * 360.0f;       // Spin me right round!!

    myDir = startDir;                // Initial starting direction
    startDir = -startDir;            // So next fish starts in opposite direction

    // Identity at first; only stage 3 writes it, which is why it needs ALLOW_TRANSFORM_WRITE.
    fishRotTrans  = new TransformGroup(fish_rot_t3d);
    fishRotTrans.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

    fish_t3d.rotY(yRot * DEGtoRAD);           // Pointing in a random direction
    fish_t3d.setScale(scale);                 // Scale the fish objects
    fish_t3d.setTranslation(pos);             // Translate them
    fishTrans  = new TransformGroup(fish_t3d);

    fishTrans.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

    // Allows the hook to be added once the fish is live
    setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
    // The rotating group nests inside the moving one, so a flip is applied in the fish's own frame
    // and then carried along with the fish.
    fishTrans.addChild(fishRotTrans);
    addChild(fishTrans);

    // Also rebuilds the static colour table and advances the shared colour counter, so it must run
    // before anything reads fishColors.
    fishAppear = createFishAppearance();          // Create the appearance object
    // Builds the hook subgraph without attaching it.
    createHook();
    fishRotTrans.addChild(createBody(fishAppear));// Build the fish
    if (useText)
    {
	// Placed under fishRotTrans so the labels turn and flip with the body.
	fishRotTrans.addChild(createText(handle, fishNum));       // Add the text
    }
    
    Behavior fishBehavior = getFishBehavior();

    // A Java 3D behavior without scheduling bounds is never scheduled; this default sphere is
    // radius 1 at the origin.
    fishBehavior.setSchedulingBounds(new BoundingSphere());
    addChild(fishBehavior);                   // Animate the fish every frame

    // Capabilities must be set before compiling, since many cannot be changed once the node is
    // compiled or live.
    compile();                                // Compile it
    
    Date  now;
    now  = new Date();

    // Backdating by 500 ms puts the flash threshold already nearly met, so the first toggle comes
    // on an early frame.
    flashTime  = now.getTime() - 500L;    // Force immediate flashing
    isFlashing = true;
    flashOn    = false;
    numFlashes = 0;
  }

  /**
   * Builds four white labels: the parsed handle above centre and a second line below it, each
   * drawn twice, once facing +z at z=0.2 and once turned 180 degrees about y at z=-0.2 so it reads
   * from either side.
   */
  BranchGroup createText(String handle, int fishNum)
  {
    BranchGroup textBranch = new BranchGroup();
    TransformGroup hlTrans, hrTrans, nlTrans, nrTrans;
    Appearance  textAppear = new Appearance();
    ColoringAttributes textColor = new ColoringAttributes();
    
    textColor.setColor(1.0f, 1.0f, 1.0f);
    textAppear.setColoringAttributes(textColor);
    textAppear.setMaterial(new Material());
    
    handleVal = parseHandle(handle, fishNum);
    myFishNum = fishNum;
    
    // ALLOW_STRING_WRITE lets setHandle change the text after the fish is live.
    handleGeom = new Text3D(fishFont, handleVal);
    handleGeom.setAlignment(Text3D.ALIGN_CENTER);
    handleGeom.setCapability(Text3D.ALLOW_STRING_WRITE);

    handleShapeL = new Shape3D();
    handleShapeL.setGeometry(handleGeom);
    handleShapeL.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
    handleShapeL.setAppearance(textAppear);

    handleShapeR = new Shape3D();
    handleShapeR.setGeometry(handleGeom);
    handleShapeR.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
    handleShapeR.setAppearance(textAppear);

    // Starts as "0" until setLower supplies a second line.
    numGeom = new Text3D(fishFont, "0");
    numGeom.setCapability(Text3D.ALLOW_STRING_WRITE);
    numGeom.setAlignment(Text3D.ALIGN_CENTER);

    numShapeL = new Shape3D();
    numShapeL.setGeometry(numGeom);
    numShapeL.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
    numShapeL.setAppearance(textAppear);

    numShapeR = new Shape3D();
    numShapeR.setGeometry(numGeom);
    numShapeR.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
    numShapeR.setAppearance(textAppear);

    Transform3D    t3d = new Transform3D();

    t3d.setScale(0.65d);
    t3d.setTranslation(new Vector3f(-0.175f, 0.25f, 0.2f));	       
    hlTrans = new TransformGroup(t3d);
    hlTrans.addChild(handleShapeL);

    // rotY resets the whole matrix, clearing the earlier scale and translation, so both are set
    // again; reusing t3d is possible because each TransformGroup copies the transform it is given.
    t3d.rotY(180.0f * DEGtoRAD);
    t3d.setScale(0.65d);
    t3d.setTranslation(new Vector3f(-0.175f, 0.25f, -0.2f));	       
    hrTrans = new TransformGroup(t3d);
    hrTrans.addChild(handleShapeR);

    t3d.rotY(0);
    t3d.setScale(0.75d);
    t3d.setTranslation(new Vector3f(0.0f, -0.75f, 0.2f));	       
    nlTrans = new TransformGroup(t3d);
    nlTrans.addChild(numShapeL);

    t3d.rotY(180.0f * DEGtoRAD);
    t3d.setScale(0.75d);
    t3d.setTranslation(new Vector3f(0.0f, -0.75f,  -0.2f));	       
    nrTrans = new TransformGroup(t3d);
    nrTrans.addChild(numShapeR);

    textBranch.addChild(hlTrans);
    textBranch.addChild(hrTrans);
    textBranch.addChild(nlTrans);
    textBranch.addChild(nrTrans);

    return textBranch;
  }
  
    String parseHandle(String handle, int fishNum)
    {
	int       index;
	int    length;
	String     myName = "foo";

	// Check string to see if it is of the form a.b.c.d/...
	index = handle.indexOf(".");
	length = handle.length();
	if (index < 0) {
	    if (length > 8) {
		myName = handle.substring(0, 8);
	    } else {
		myName = handle;
	    }
	} else {
	    String    nameStrings[];
	    // Dots are swapped for colons before splitting because split takes a regular expression,
	    // in which a bare dot matches any character.
	    myName = handle.replace('.', ':');
	    // Looks like digits delimited by dots.  
	    // if it's an IP address, save the last two fields
	    // otherwise, save the first portion of the first field
	    nameStrings = myName.split(":");
	    length = nameStrings.length;
	    
	    // Stays -1 when the first field is not a number, which keeps the two-field rule below from
	    // running.
	    index = -1;
	    try {
		index = Integer.parseInt(nameStrings[0]);
	    } catch (NumberFormatException e) {
		// That didn't parse as an integer.  Use the whole first
		// field as the name (at most eight characters)
		length = nameStrings[0].length();
		if (length > 8) {
		    myName = nameStrings[0].substring(0, 8);
		} else {
		    myName = nameStrings[0];
		}
	    }
	    
	    // split drops trailing empty fields, so "5." yields one field and the name becomes "5".
	    if (index != -1) {
		if (length >= 2) {
		    myName = nameStrings[length - 2]
					+ "." + nameStrings[length - 1];
		} else {
		    myName = nameStrings[0];
		}
	    } 
	}

	if (fishNum > 0) {
	    myName = myName.concat(" " + fishNum);
	}
	return myName;
    }
    
  /**
   * One eye: a white sphere with a smaller black sphere pushed forward along x as the pupil, under
   * a group that a scale interpolator squeezes to make it blink. delay shifts the blink by 300 ms.
   */
  BranchGroup createEye(int delay)
  {
    BranchGroup eyeBranch = new BranchGroup();
    Appearance  appear = new Appearance();
    Transform3D t3d = new Transform3D();
    Transform3D s_t3d = new Transform3D();
    s_t3d.setScale(new Vector3d(0.1, 1.0, 0.1));
    
    TransformGroup eyeTrans = new TransformGroup(t3d);
    eyeTrans.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    
    // Endless cycle: alpha rises 0 to 1 in 400 ms, holds at 1 for 2700 ms, falls back in 400 ms,
    // so each 3.5 s the eye shrinks briefly from full size to a quarter.
    Alpha alpha = new Alpha(-1, Alpha.DECREASING_ENABLE | Alpha.INCREASING_ENABLE,
			    0, 300 * delay, 400, 0, 2700, 400, 0, 0);
    ScaleInterpolator    scaleInt = new ScaleInterpolator(alpha, eyeTrans);
    scaleInt.setAxisOfScale(s_t3d);
    scaleInt.setSchedulingBounds(new BoundingSphere());
    scaleInt.setMinimumScale(0.25f);
    scaleInt.setMaximumScale(1.00f);
    
    eyeTrans.addChild(scaleInt);
    
    // eyeTrans already copied the identity t3d, so this edit affects only the pupil group.
    t3d.setTranslation(new Vector3f(0.25f, 0.0f, 0.0f));
    t3d.setScale(new Vector3d(0.25, 0.45, 0.45));
    TransformGroup    pupilTrans = new TransformGroup(t3d);
    
    Material material = new Material();
    Material material_p = new Material();
    
    material.setDiffuseColor(1.0f, 1.0f, 1.0f, 0);
    appear.setMaterial(material);
    Sphere eye = new Sphere(0.3f, appear);
    
    appear = new Appearance();
    material_p.setDiffuseColor(0.0f, 0.0f, 0.0f, 0);
    appear.setMaterial(material_p);
    Sphere pupil = new Sphere(0.3f, appear);
    
    eyeTrans.addChild(eye);	       
    eyeTrans.addChild(pupilTrans);
    pupilTrans.addChild(pupil);
    eyeBranch.addChild(eyeTrans);
    
    return eyeBranch;
  }
  
  /**
   * A cone laid along x, flattened in z and placed 1.5 units behind the centre, swung about y
   * between -10 and +10 degrees over 2 s each way.
   */
  BranchGroup createTail(Appearance appear)
  {
    BranchGroup    tailBranch = new BranchGroup();
    Transform3D t3d = new Transform3D();
    
    t3d.rotZ(-90.0 * DEGtoRAD);
    t3d.setScale(new Vector3d(1.0, 1.0, 0.25));
    t3d.setTranslation(new Vector3d(-0.5, 0, 0));
    TransformGroup    tailTransStart = new TransformGroup(t3d);
    tailTransStart.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

    TransformGroup tmpTrans = new TransformGroup();
    tmpTrans.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    
    // set with a vector resets rotation and scale to identity, leaving only this translation.
    t3d.set(new Vector3d(-1.5, 0, 0));
    TransformGroup    tailTrans = new TransformGroup(t3d);
    Cone        tail = new Cone(1.0f, 1.2f, appear);

    Alpha alpha = new Alpha(-1, Alpha.INCREASING_ENABLE | Alpha.DECREASING_ENABLE,
			    0, 0, 2000, 0, 0, 2000, 0, 0);
    
    RotationInterpolator    rotInt = 
      new RotationInterpolator(alpha, tmpTrans);
    rotInt.setSchedulingBounds(new BoundingSphere());
    rotInt.setMinimumAngle(-10.0f * DEGtoRAD);
    rotInt.setMaximumAngle( 10.0f * DEGtoRAD);
    
    tailTransStart.addChild(tail);
    tmpTrans.addChild(tailTransStart);
    tmpTrans.addChild(rotInt);
    tailTrans.addChild(tmpTrans);	       
    tailBranch.addChild(tailTrans);
    return tailBranch;
  }
  
  /**
   * Like the tail but with a smaller cone, re-oriented by rotX (which replaces the earlier
   * rotation and translation already copied into finTransStart) and flapping 35 degrees each way
   * every 1.5 s.
   */
  BranchGroup createFin(Appearance appear)
  {
    BranchGroup    finBranch = new BranchGroup();
    Transform3D t3d = new Transform3D();
    
    t3d.rotZ(-80.0 * DEGtoRAD);
    t3d.setScale(new Vector3d(1.0, 1.0, 0.25));
    t3d.setTranslation(new Vector3d(-0.5, 0, 0));
    TransformGroup    finTransStart = new TransformGroup(t3d);
    finTransStart.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    
    TransformGroup tmpTrans = new TransformGroup();
    tmpTrans.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    
    t3d.rotX(-100.0 * DEGtoRAD);
    t3d.setScale(new Vector3d(0.5, 0.50, 0.25));
    TransformGroup    finTrans = new TransformGroup(t3d);
    Cone        fin = new Cone(1.0f, 1.2f, appear);
    
    Alpha alpha = new Alpha(-1, Alpha.INCREASING_ENABLE | Alpha.DECREASING_ENABLE,
			    0, 0, 1500, 0, 0, 1500, 0, 0);
    
    RotationInterpolator    rotInt = 
      new RotationInterpolator(alpha, tmpTrans);
    rotInt.setSchedulingBounds(new BoundingSphere());
    rotInt.setMinimumAngle(-35.0f * DEGtoRAD);
    rotInt.setMaximumAngle( 35.0f * DEGtoRAD);
    
    finTransStart.addChild(fin);
    tmpTrans.addChild(finTransStart);
    tmpTrans.addChild(rotInt);
    finTrans.addChild(tmpTrans);	       
    finBranch.addChild(finTrans);
    return finBranch;
  }
  
  /**
   * Builds the hook: a dark curve, a short shank, a small ball and a long light line reaching up
   * out of view, all under hookTrans so the removal stages can move them as one.
   */
  void createHook()
  {
    Appearance       appear;

    hookBranch = new BranchGroup();

    // Placeholder placement; removal stages overwrite the transform before the hook is seen.
    hook_t3d.setTranslation(new Vector3f(1.7f, 5.75f, 0.0f));	       
    hookTrans = new TransformGroup(hook_t3d);
    hookTrans.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

    Transform3D    t3d = new Transform3D();
    t3d.setTranslation(new Vector3f(0.7f, 2.00f, 0.0f));	       
    TransformGroup    ballTrans = new TransformGroup(t3d);

    Material material = new Material();
    appear = new Appearance();
    appear.setLineAttributes(new LineAttributes(5.0f, LineAttributes.PATTERN_SOLID, true));
    appear.setColoringAttributes(new ColoringAttributes(new Color3f(0.15f, 0.175f, 0.175f), ColoringAttributes.SHADE_GOURAUD));

    // 30 vertices give 15 line segments for the curve, plus two more for the shank.
    int n_verts = 30;
    LineArray hookLines = new LineArray(n_verts + 2, LineArray.COORDINATES);

    hookTrans.addChild(new Shape3D(hookLines, appear));

    material.setDiffuseColor(new Color3f(0.15f, 0.175f, 0.175f));
    appear.setMaterial(material);
    ballTrans.addChild(new Sphere(0.10f, appear));
    
    hookTrans.addChild(ballTrans);

    appear = new Appearance();
    appear.setLineAttributes(new LineAttributes(2.0f, LineAttributes.PATTERN_SOLID, true));
    appear.setColoringAttributes(new ColoringAttributes(new Color3f(0.75f, 0.75f, 0.75f), ColoringAttributes.SHADE_GOURAUD));

    LineArray lineLines = new LineArray(2, LineArray.COORDINATES);

    hookTrans.addChild(new Shape3D(lineLines, appear));

    // delta is 180/15 = 12 degrees: segment i/2 runs from 180+6i to 192+6i degrees, so the last
    // ends at 360 and the curve traces the lower half of an ellipse from (-0.7,0) through (0,-1)
    // to (0.7,0).
    float delta = 180.0f / (n_verts / 2.0f);
    for (int i = 0; i < n_verts; i+=2) {
      float ang = 180.0f + (i / 2.0f) * delta;
      hookLines.setCoordinate(i, new Point3f((float) Math.cos(ang * DEGtoRAD) * 0.70f,
					     (float) Math.sin(ang * DEGtoRAD),
					     0.0f));
      ang += delta;
      hookLines.setCoordinate(i + 1, new Point3f((float) Math.cos(ang * DEGtoRAD) * 0.70f,
						 (float) Math.sin(ang * DEGtoRAD),
						 0.0f));
    }
    
    // Shank from the right end of the curve up to the ball at (0.7, 2).
    hookLines.setCoordinate(n_verts, new Point3f(0.7f, 0.0f, 0.0f));
    hookLines.setCoordinate(n_verts + 1, new Point3f(0.7f, 2.0f, 0.0f));
    lineLines.setCoordinate(0, new Point3f(0.7f, 2.0f, 0.0f));
    // The line starts at the ball and runs 38 units up.
    lineLines.setCoordinate(1, new Point3f(0.7f, 40.0f, 0.0f));
    hookBranch.addChild(hookTrans);
    // Compiled here while detached; removeFish adds it as a child later.
    hookBranch.compile();
  }
    
  /**
   * Sphere scaled (1,2,0.3) then turned 90 degrees about z, so the body is 4 units long along x
   * and thin in z, with eyes at x=1.5 and fins at x=0.5.
   */
  BranchGroup createBody(Appearance appear)
  {
    BranchGroup    bodyBranch = new BranchGroup();
    Sphere         body = new Sphere(1.0f, appear);
    Transform3D    t3d = new Transform3D();
    
    // setScale keeps the rotation, giving rotation times scale, so the long axis of the ellipsoid
    // ends up along x.
    t3d.rotZ(90.0 * DEGtoRAD);
    t3d.setScale(new Vector3d(1.0, 2.0, 0.3));
    TransformGroup    bodyTrans = new TransformGroup(t3d);
    bodyTrans.addChild(body);
    bodyBranch.addChild(bodyTrans);
    
    t3d.set(new Vector3d(1.5, .375, -0.35));
    TransformGroup    lEyeTrans = new TransformGroup(t3d);
    t3d.set(new Vector3d(1.5, .375, 0.35));
    TransformGroup    rEyeTrans = new TransformGroup(t3d);
    
    // Exactly one eye gets delay 1, chosen at random, so that eye blinks 300 ms after the other.
    int l_first = 0;
    int r_first = 0;
    boolean leftIsFirst = myRand.nextBoolean();
    if (leftIsFirst) {
      l_first = 1;
    } else {
      r_first = 1;
    }
    lEyeTrans.addChild(createEye(l_first));
    rEyeTrans.addChild(createEye(r_first));
    
    bodyBranch.addChild(lEyeTrans);
    bodyBranch.addChild(rEyeTrans);
    
    bodyBranch.addChild(createTail(appear));
    bodyBranch.addChild(createTopFin(appear));
    
    // rotY clears the translation set before, so it is set again for each fin.
    t3d.rotY(-90.0 * DEGtoRAD);
    t3d.setTranslation(new Vector3d(0.5, 0, -0.19));
    TransformGroup    lFinTrans = new TransformGroup(t3d);
    lFinTrans.addChild(createFin(appear));
    
    t3d.rotY(90.0 * DEGtoRAD);
    t3d.setTranslation(new Vector3d(0.5, 0, 0.19));
    TransformGroup    rFinTrans = new TransformGroup(t3d);
    rFinTrans.addChild(createFin(appear));
    
    bodyBranch.addChild(lFinTrans);
    bodyBranch.addChild(rFinTrans);
    
    return bodyBranch;
  }
  
    /**
     * Per-frame update: flash colour, then the current removal stage, then the vertical motion,
     * then one transform write for heading, scale and position.
     */
    public void updateFish()
    {
	float        dt;                // Velocity scaling factor
	Date         now;
	long         curTime;
	float        tempX, tempZ;      // Orientation info
	double       newAng;
	float        Xmin, Xmax, Zmin, Zmax, speed; // Bounding info
	int          need2turn = 0;
	
	now  = new Date();
	curTime = now.getTime();
	
	// Seconds since the previous update: a 40 ms frame gives dt = 0.04.
	dt = (curTime - prevTime) * 0.001f;    // Change in time
	
	// NOTE: this is a temporary limit for the bounding volume.
	Xmin = -1.0f;
	Xmax =  1.0f;
	
	Zmin = -2.2f;
	Zmax =  0.75f;
	
	// Drawn fresh each frame, in [0.05, 0.25) units per second.
	speed = (myRand.nextFloat() * 0.20f) + 0.05f;
	
	// Toggles between white and the current colour; six toggles at over 500 ms each end flashing
	// on the current colour.
	if ( (isFlashing == true) && ((curTime - flashTime) > 500L) ) {
	    int                curColor = myColorIndex;
	    Material    tmpMat = new Material();
	    
	    flashOn = !flashOn;
	    if (flashOn == true) {
		curColor = 10;                // Flash WHITE
	    }
	    tmpMat.setDiffuseColor(fishColors[curColor]);
	    fishAppear.setMaterial(tmpMat); 
	    numFlashes += 1;
	    if (numFlashes > 5) {
		isFlashing = false;
	    }
	    flashTime = curTime;
	}
	
	switch (removeMode)
	{
        case 0:                      // Normal wander?
	    // Heading 0 moves along +x and 90 along -z, matching rotY, which turns the fish's +x (its
	    // head) the same way.
	    tempX = pos.x + ((float)Math.cos(yRot * DEGtoRAD) * dt) * speed;
	    tempZ = pos.z - ((float)Math.sin(yRot * DEGtoRAD) * dt) * speed;
	    if ((tempX <= Xmin) || (tempX >= Xmax)) { 
		need2turn++;
	    }
	    if ((tempZ <= Zmin) || (tempZ >= Zmax)) { 
		need2turn++;
	    } 
	    
	    // When the next step would leave the box, the fish turns 3 degrees and does not move this
	    // frame, turning in place until its heading leads back inside.
	    if (need2turn > 0) {
		// Attempt to PREMptively keep the fishie oriented in
		// the bounding volume
		yRot = (float)(yRot - 3.0 * myDir); 
		
		if(yRot > 360) {
		    while(yRot > 360) {
			yRot = yRot - 360;
		    }
		}
		
		if(yRot < -360) {
		    yRot = yRot + 360;
		}
		
		break;
	    }
	    
	    // Generate new random orientation direction info
	    // The signed-ness depends on the original fish direction 
	    newAng = (myRand.nextDouble() * 3.0d) - 1.65d;
	    // The random turn is uniform in [-1.65, 1.35) degrees, averaging -0.15, so each fish
	    // slowly circles in the sense set by myDir.
	    yRot = (float)(yRot + newAng * myDir);
	    
	    if(yRot > 360) {
		yRot = yRot - 360;
	    }
	    
	    if(yRot < -360) {
		yRot = yRot + 360;
	    }
	    
	    // Go forward yet further
	    pos.x = tempX;
	    pos.z = tempZ;
	    
	    break;
	    
        // Turns 3 degrees a frame until the heading is exactly 0 or ±360 when the hook lies toward
        // +x, or ±180 when it lies toward -x; exact equality is reachable because removeFish
        // aligned yRot to a multiple of 3.
        case 1:                         /* Start by turning to face hook */
	    if (fishDone != true) {
		yRot =  (float)(yRot - 3.0 * myDir); 
		if(yRot > 360) {
		    while(yRot > 360) {
			yRot = yRot - 360;
		    }
		}
		if(yRot < -360) {
		    yRot = yRot + 360;
		}
		if (hook_pos.x > pos.x) {
		    if ((Math.abs(yRot) == 360.0f) ||
			(yRot == 0.0f)) {
			fishDone = true;
		    }
		} else {
		    if (Math.abs(yRot) == 180.0f) {
			fishDone = true;
		    }
		}
		
	    }
	    
	    // Now lower hook down to designated
	    // "approximate" level : 
	    if (hookDone != true) {
                // Compute sine-wave
		yShiftVal = 0.0f;
		
		// The phase advances 180 degrees per second.
		yPosAngle += dt * 10.0f * 18.0f;
		
		// Same curve as the entry bounce: at phase 90 the hook is at 1.0, at 180 at 0.25, at 270
		// at -0.5, and above 270 it follows 0.5*sin.
		if ((yPosAngle > 90.0f) && (yPosAngle < 270.0f)) {
		    yShiftVal = 0.5f + ((yPosAngle - 90.0f) 
					* -(1.0f/360.0f));
		}
	    
		hook_pos.y = (float) Math.sin(yPosAngle * DEGtoRAD) * 0.5f
		    + yShiftVal;
		hook_t3d.rotY(hookRot * DEGtoRAD);                      // Hook orientation
		hook_t3d.setScale(scale);                                        // Scale the hook
		hook_t3d.setTranslation(hook_pos);                               // Translate it
		hookTrans.setTransform(hook_t3d);
		// yStartPosAngle was chosen in removeFish so the hook stops at the fish's height.
		if (yPosAngle >= yStartPosAngle) {
		    hookDone = true;
		}
	    }
	    
	    // Both the turn and the descent must finish before the stage advances, whichever ends
	    // first.
	    if ((fishDone == true) && (hookDone == true)) {
		fishDone = false;
		hookDone = false;
		removeMode += 1;
	    }
	    break;
        case 2:
	    if (fishDone != true) { 
		pos.x += (dt * myDir);
		if (myDir > 0.0) {
		    // The fish swims at 1 unit per second and stops 0.14 short of the hook's x on its own
		    // side.
		    if (pos.x > (hook_pos.x - 0.14f)) {
			pos.x = hook_pos.x - 0.14f;
			fishDone = true;
		    }
		} else {
		    if (pos.x < (hook_pos.x + 0.14f)) {
			pos.x = hook_pos.x + 0.14f;
			fishDone = true;
		    }
		}
	    }
	    
	    // And now raise hook until aligned with fish's mouth
	    if (hookDone != true) { 
		// The hook rises at 0.25 units per second to 0.059 above the fish's centre.
		hook_pos.y += (dt * 0.25f);
		if (hook_pos.y > (pos.y + 0.059f)) {
		    hook_pos.y = pos.y + 0.059f;
		    hookDone = true;
		}
		
		hook_t3d.rotY(hookRot * DEGtoRAD);                      // Hook orientation
		hook_t3d.setScale(scale);                                        // Scale the hook
		hook_t3d.setTranslation(hook_pos);                               // Translate it
		hookTrans.setTransform(hook_t3d);
	    }
	    
	    if ((fishDone == true) && (hookDone == true)) {
		fishDone = false;
		hookDone = false;
		removeMode += 1;
	    }
	    
	    break;
	    
        // Rolls the body 5 degrees a frame up to 90 and lifts fish and hook together at 2 units
        // per second until the fish is above y = 3.
        case 3:                         // Flip fishy and then go to surface.
	    if (fishDone != true) {
		
		zRot += 5.0f;
		if (zRot > 90.0f) {
		    zRot = 90.0f;
		}

		fish_rot_t3d.rotZ(zRot * DEGtoRAD);
		// The check comes before the increment, so the offset can end slightly above 1, for
		// example 0.98 + 0.06 = 1.04.
		if (removePos < 1.0f) {
		    removePos += (3.0f * dt);
		}
		fish_rot_t3d.setTranslation(new Vector3f(removePos, -removePos, 0.0f));                               // Translate them
		fishRotTrans.setTransform(fish_rot_t3d);
		
		pos.y += (2.0f * dt);                         // Swim to the surface
		hook_pos.y += (2.0f * dt);
		hook_t3d.rotY(hookRot * DEGtoRAD);                      // Hook orientation
		hook_t3d.setScale(scale);                                        // Scale the hook
		hook_t3d.setTranslation(hook_pos);                               // Translate it
		hookTrans.setTransform(hook_t3d);
		
		if (pos.y > 3.0f) {
		    fishDone = true;
		    hookDone = true;
		}
	    }
	    
	    // Out of sight - remove the fish from the scene
	    if ((fishDone == true) && (hookDone == true)) {
		// Possible because the constructor set ALLOW_DETACH; it removes this fish and its hook
		// from the live scene.
		detach();
	    }
	    
	    break;
        default:            // Unknown fish state
	    break;
	}
	
	// All done - back to main flow
	
	
	if (isEnterMode == true) {             // A new fish - come up on sprin-g-boards
	    // HACK HACK - this code is terrible
	    yShiftVal = 0.0f;
	    
	    // Same 180 degrees per second as the hook; this phase is not wrapped during entry.
	    yPosAngle += dt * 10.0f * 18.0f;                      // Make it sped up
	    
	    if (yPosAngle > 360.0) {
		hasReachedBottom = true;
	    }
	    
	    if ((yPosAngle > 90.0f) && (yPosAngle < 270.0f)) {
		yShiftVal = 0.5f + ((yPosAngle - 90.0f) 
				    * -(1.0f/360.0f));
	    }
	    
	    pos.y = (float) Math.sin(yPosAngle * DEGtoRAD) * 0.5f + yShiftVal;  // Compute y-position
	    
	    // Starts at or above 270 end once the phase reaches the start, for example 300 after
	    // (300-90)/180 ≈ 1.17 s. Starts at or below 90 need the phase past 360, and since it is
	    // not wrapped, they end on the first frame past 360.
	    if (    ((yStartPosAngle >= 270.0f)
		     && (yPosAngle >= 270.0f)
		     && (yPosAngle >= yStartPosAngle))
		 || ((yStartPosAngle <= 90.0f)
		     && (hasReachedBottom == true)
		     && (yPosAngle >= yStartPosAngle))) {
		isEnterMode = false;
	    }
	} else {
	    switch (removeMode) {
	    case 0:                      // Wandering normally
		// Wandering bob of 10 degrees per second, one full cycle every 36 s, with amplitude 0.5
		// around 0.
		yPosAngle += dt * 10.0f;
		if (yPosAngle > 360.0) {
		    yPosAngle = yPosAngle - 360.0f;
		}
		pos.y = (float)Math.sin(yPosAngle * DEGtoRAD) * 0.5f;  // Compute y-position
		break;
	    default:                     // Already removing - don't cloud movement
		break;
	    }
	}
    
        // Scale is written every frame, so a change made by hideFish or showFish appears on the
        // next update.
        fish_t3d.rotY(yRot * DEGtoRAD);                      // Current heading
        fish_t3d.setScale(scale);                                        // Scale the fish objects
        fish_t3d.setTranslation(pos);                               // Translate them
	fishTrans.setTransform(fish_t3d);
	
        // Must come last so the next dt measures a whole frame.
        prevTime = curTime;
    }
    
    /**
     * Starts removal: restarts flashing, places the hook half a unit toward the centre from the
     * fish, picks the turn direction that ends facing it, and sets stage 1.
     */
    public void removeFish()
    {
	Date         now;
	
	now  = new Date();
	flashTime  = now.getTime() - 500L;    // Force immediate flashing
	isFlashing = true;
	flashOn    = false;
	numFlashes = 0;
	
	// Height is provisional; stage 1 recomputes hook_pos.y from the sine phase.
	hook_pos.z = pos.z;
	hook_pos.y = pos.y + (0.75f * (float) scale);
	
	// Align the heading to a multiple of the 3 degree turn step
	yRot = (float) Math.ceil(yRot);
	// ceil then subtract the remainder: 49.5 becomes 50 and then 48; -49.5 becomes -49, Java's
	// remainder is -1, giving -48.
	int dif = ((int) yRot) % 3;
	yRot = yRot - dif;
	
	// A fish right of centre gets the hook on its left, a hook turned 180 degrees, and myDir -1,
	// so stage 1 turns it toward 180.
	if (pos.x > 0.0) {
	    hookRot = 180.0f;
	    hook_pos.x = pos.x - 0.5f;
	    myDir = -1.0;
	} else {
	    hook_pos.x = pos.x + 0.5f;
	    myDir = 1.0;
	}
	
	// Maps the current phase to an equal-sine phase of at least 270: up to 90 adds 360, and 90 to
	// 270 mirrors to 540 minus the phase, so phase 120 becomes 420 and both give 0.5*0.866 ≈ 0.43.
	yStartPosAngle = yPosAngle;
	if (yStartPosAngle <= 90.0f) {
	    yStartPosAngle += 360.0f;
	}
	if (yStartPosAngle < 270.0f) {
	    yStartPosAngle = (360.0f + 180.0f) - yStartPosAngle;
	}
	// Restarts the hook's descent from the top of the curve.
	yPosAngle = 90.0f;
	hasReachedBottom = false;
	removeMode = 1;
    
	// Needs ALLOW_CHILDREN_EXTEND, set in the constructor.
	addChild(hookBranch);

	// Restores full size and colour so the removal is shown at normal scale.
	if (hideMe == true)  // If we have been hidden, re-show us
	    {
		showFish();
	    }
    }
  
    /**
     * Replaces the lower label; an identical string returns early with no flash.
     */
    public void setLower(String lower)
    {
	Date         now;
	
	now  = new Date();
	if (lower.equals(secondLine)) {
	    return;
	}

	secondLine = lower;
	// A running flash is left alone rather than restarted.
	if (isFlashing != true) {
	    flashTime  = now.getTime() - 500L;    // Force immediate flashing
	    isFlashing = true;
	    flashOn    = false;
	    numFlashes = 0;
	}

	// Both shapes share numGeom, and setting it again on each shape applies the new string to both
	// sides.
	numGeom.setString(secondLine);
	numShapeL.setGeometry(numGeom);
	numShapeR.setGeometry(numGeom);
    }
    
    /**
     * The raw name is parsed first, with the stored fish number, so the comparison is against the
     * label as it would be shown.
     */
    public void setHandle(String name)
    {
	Date           now;

	now  = new Date();
	name = parseHandle(name, myFishNum);
	if (handleVal.equals(name)) {
	    return;
	}
	handleVal = name;
	if (isFlashing != true) {
	    flashTime  = now.getTime() - 500L;    // Force immediate flashing
	    isFlashing = true;
	    flashOn    = false;
	    numFlashes = 0;
	}
	
	handleGeom.setString(name);
	handleShapeL.setGeometry(handleGeom);
	handleShapeR.setGeometry(handleGeom);
    }

  /**
   * Shrinks the fish and turns it gray; repeated calls do nothing, and the size takes effect on
   * the next updateFish.
   */
  public void  hideFish()
  {
    Material    tmpMat = new Material();
    
    if (hideMe == true) {               // Already hidden, go away!
      return;
    }
    
    hideMe = true;
    // hide_scale is 0.015 against show_scale 0.075, one fifth of the size.
    scale = hide_scale;                 // Make me small!    
    myColorIndex = GRAY_COLOR_INDEX;    // turn gray!
    
    tmpMat.setDiffuseColor(fishColors[myColorIndex]);
    fishAppear.setMaterial(tmpMat); 
  }
  
  /**
   * Restores size and own colour; unlike hideFish it runs even when the fish is already shown.
   */
  public void  showFish()
  {
    Material    tmpMat = new Material();
    
    hideMe = false;
    scale  = show_scale;
    myColorIndex = myRealColorIndex;    // back to normal.... 
    
    tmpMat.setDiffuseColor(fishColors[myColorIndex]);
    fishAppear.setMaterial(tmpMat); 
  }

  /**
   * Creates the one appearance shared by body, tail and fins, so replacing its material recolours
   * the whole fish at once.
   */
  Appearance createFishAppearance()
  {
    // Each fish rebuilds the whole static table with the same values; the array has NUM_COLORS+2
    // slots so white and gray fit after the cycled colours.
    fishColors    = new Color3f[NUM_COLORS+2];
    fishColors[0] = new Color3f(1.0f, 1.0f, 0.0f); /* yellow */
    fishColors[1] = new Color3f(1.0f, 0.0f, 0.0f); /* red */
    fishColors[2] = new Color3f(0.0f, 1.0f, 0.0f); /* green */
    fishColors[3] = new Color3f(0.0f, 0.0f, 1.0f); /* blue */
    fishColors[4] = new Color3f(1.0f, 0.65f, 0.60f); /* pink */
    fishColors[5] = new Color3f(1.0f, 0.0f, 1.0f); /* magenta */
    fishColors[6] = new Color3f(0.0f, 1.0f, 1.0f); /* cyan */
    fishColors[7] = new Color3f(1.0f, 0.5f, 0.0f); /* orange */
    fishColors[8] = new Color3f(0.67f, 0.20f, 1.0f); /* purple */
    fishColors[9] = new Color3f(0.0f, 0.5f, 0.5f); /* kelly green */
    fishColors[10]= new Color3f(1.0f, 1.0f, 1.0f); /* white */
    fishColors[GRAY_COLOR_INDEX] = new Color3f(0.5f, 0.5f, 0.5f); /* gray */
    
    Appearance    appear = new Appearance();
    Material      material = new Material();
    
    // myRealColorIndex keeps the fish's own colour so showFish can restore it after gray.
    myColorIndex  = colorIndex;
    myRealColorIndex = colorIndex;

    material.setDiffuseColor(fishColors[myColorIndex]);
    
    // Wraps after NUM_COLORS, so the eleventh fish reuses the first colour, yellow.
    colorIndex++;
    if(colorIndex >= NUM_COLORS)
      {
      colorIndex = 0;
    }
    
    appear.setMaterial(material);
    // Required so flashing and hiding can replace the material after the fish is compiled and
    // live.
    appear.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
    
    return appear;
  }
}
