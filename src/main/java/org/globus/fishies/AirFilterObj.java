/*
 * Builds a Java 3D subgraph of a translucent upright tube with many small spheres that rise
 * through it and start again at the bottom. The constructor creates the bubbles first, which sizes
 * bubbleTrans and y_delta to NUM_BUBBLES. It then adds the tube under a Switch that hideTube and
 * showTube flip. Finally it attaches a per-frame Behavior whose every wakeup calls updateBubbles.
 * updateBubbles reads each bubble's translation back, raises it by that bubble's own speed, nudges
 * x and z within half the tube radius, and writes it back, so NUM_BUBBLES must still match the
 * array lengths.
 */
package org.globus.fishies;

import com.sun.j3d.utils.geometry.Cylinder;
import com.sun.j3d.utils.geometry.Sphere;

import java.util.Enumeration;
import java.util.Random;

import javax.media.j3d.Appearance;
import javax.media.j3d.Behavior;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.WakeupOnElapsedFrames;
import javax.vecmath.Vector3f;

//####################################################################
public class AirFilterObj extends BranchGroup {
/*#################################################################*/
  protected TransformGroup[] bubbleTrans;

  /**
   * Bubble count and loop bound in both createBubbles and updateBubbles; the constructor replaces
   * it, falling back to 150 for a zero or negative argument.
   */
  protected int NUM_BUBBLES = 150;

  protected final float tubeRad    = 0.175f;
  protected final float tubeHeight = 3.5f;
  /**
   * Horizontal limit for the jitter in updateBubbles: 0.175 / 2 = 0.0875, the same half-width that
   * createBubbles uses for starting x and z.
   */
  protected final float halfTubeRad = tubeRad / 2.0f;
  protected Random myRand = new Random();
  /**
   * Per-bubble rise per frame, filled by createBubbles in the range 0.005 to 0.015.
   */
  protected float[] y_delta;
  protected Switch tubeSwitch;

  /*=================================================================*/
  static class UpdateWaterBehavior extends Behavior {
    /**
     * Zero elapsed frames means the behavior wakes on every rendered frame.
     */
    WakeupOnElapsedFrames w;
    private final AirFilterObj airFilter;

    public UpdateWaterBehavior(AirFilterObj airFilter) {
      this.airFilter = airFilter;

      w = new WakeupOnElapsedFrames(0);
    }

    public void initialize() {
      wakeupOn(w);
    }

    /**
     * The wakeup condition is used up when it fires, so it is armed again after each update or the
     * bubbles would move only once.
     */
    public void processStimulus(Enumeration criteria) {
      airFilter.updateBubbles();
      wakeupOn(w);
    }
  }

  /*=================================================================*/
  public Behavior getWaterBehavior() {
    return new UpdateWaterBehavior(this);
  }

  /*=================================================================*/
  public AirFilterObj(int numBubs) {

    // Zero and negative counts both fall back to 150, so the arrays are never empty.
    if(numBubs <= 0) NUM_BUBBLES = 150;
    else             NUM_BUBBLES = numBubs;

    tubeSwitch = new Switch();
    // Needed so hideTube and showTube can change the visible child after the graph is compiled and
    // live.
    tubeSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);

    //water bubbles - add them
    Appearance waterAppear = createWaterAppearance();
    addChild( createBubbles( waterAppear ));

    addChild(tubeSwitch);

    tubeSwitch.addChild(createTube());

    tubeSwitch.setWhichChild( Switch.CHILD_ALL );

    Behavior waterBehavior = getWaterBehavior();
    // The default BoundingSphere is centred at the origin with radius 1; the behavior is scheduled
    // only while the view's activation region meets it.
    waterBehavior.setSchedulingBounds(new BoundingSphere());
    //add the bubble behavior
    addChild(waterBehavior);

    compile();
  }

  /*=================================================================*/
  public void hideTube() {
    tubeSwitch.setWhichChild( Switch.CHILD_NONE );
  }

  /*=================================================================*/
  public void showTube() {
    tubeSwitch.setWhichChild( Switch.CHILD_ALL );
  }

  /*=================================================================*/
  BranchGroup createTube() {
    Appearance appear = new Appearance();
    Material material = new Material();
	BranchGroup tubeBranch = new BranchGroup();

    TransparencyAttributes objTransp = new TransparencyAttributes();
    objTransp.setCapability( TransparencyAttributes.ALLOW_VALUE_WRITE );
    objTransp.setTransparencyMode( TransparencyAttributes.BLENDED );
    // Blended transparency of 0.65 lets the bubbles show through the tube wall.
    objTransp.setTransparency( 0.65f );

    material.setDiffuseColor(0.58f, 0.58f, 1.0f, 0.5f);

    appear.setMaterial(material);
    appear.setTransparencyAttributes(objTransp);

    // CULL_NONE draws the cylinder's inner faces too, so the far side of the tube stays visible
    // through the near side.
    PolygonAttributes myFilledPolyAttributes = new PolygonAttributes(PolygonAttributes.POLYGON_FILL,
                                       PolygonAttributes.CULL_NONE,
                                       0.0f );

    appear.setPolygonAttributes( myFilledPolyAttributes );

    Cylinder tube = new Cylinder(tubeRad, tubeHeight, appear );

    Transform3D t3d = new Transform3D();
    // Cylinder is centred on the origin, so lifting it by half its 3.5 height makes it span y 0 to
    // 3.5, the same range in which updateBubbles keeps the bubbles.
    t3d.setTranslation( new Vector3f(0.0f, 1.75f, 0.0f));

    TransformGroup tubeTrans = new TransformGroup( t3d );
    tubeTrans.addChild( tube );

    tubeBranch.addChild( tubeTrans );

    tubeBranch.compile();

    return ( tubeBranch );
  }

  /*=================================================================*/
  BranchGroup createBubbles( Appearance appear ) {

    BranchGroup bubbles = new BranchGroup();
    // One Transform3D is reused for every bubble; only its translation is set each pass.
    Transform3D t3d = new Transform3D();
    //create a branchgroup for each
    bubbleTrans = new TransformGroup[ NUM_BUBBLES ];
    BranchGroup[] bub = new BranchGroup[ NUM_BUBBLES ];
    y_delta = new float[ NUM_BUBBLES ];

    for(int p=0; p<NUM_BUBBLES; p++ ) {
      //make bubbles flow upwards
        float x = (myRand.nextFloat() - 0.5f) * tubeRad;
        float z = (myRand.nextFloat() - 0.5f) * tubeRad;
        //random speed of movement
        y_delta[p] = myRand.nextFloat() + 0.5f;
        y_delta[p] *= 0.01f;
        //set trans
        t3d.setTranslation( new Vector3f( x, 0.0f, z));
        bubbleTrans[p] = new TransformGroup( t3d );
        //allow the position to be read and updated
        bubbleTrans[p].setCapability( TransformGroup.ALLOW_TRANSFORM_READ );
        bubbleTrans[p].setCapability( TransformGroup.ALLOW_TRANSFORM_WRITE );

        Sphere aBubbleSphere = new Sphere( 0.02f, Sphere.GENERATE_NORMALS, appear );
        bub[p] = new BranchGroup();
        bub[p].addChild( aBubbleSphere );
        bub[p].compile();
          bubbleTrans[p].addChild( bub[p] );
        //add the bubble
        bubbles.addChild( bubbleTrans[p] );
    }

    return( bubbles );
  }

  /*=================================================================*/
  public void updateBubbles() {
	Transform3D t3d = new Transform3D();

    Vector3f pos = new Vector3f();
    //transform each bubble up
    for(int p=0; p<NUM_BUBBLES; p++ ) {

      // Position is read back from the scene graph each frame instead of being kept in a separate
      // array.
      bubbleTrans[p].getTransform( t3d );
      t3d.get( pos );

      //update height, restart at the bottom past the tube top
      pos.y += y_delta[p];
      // A bubble above 3.5 drops back to y = 0, so each one loops through the tube.
      if( pos.y > tubeHeight ) pos.y = 0.0f;

      //horizontal jitter
      float delta = (myRand.nextFloat()-0.5f) * 0.003f;
      if( (pos.x + delta) > -halfTubeRad && (pos.x + delta) < halfTubeRad )
        pos.x += delta;

      //lateral movement
      delta = (myRand.nextFloat()-0.5f) * 0.003f;
      if( (pos.z + delta) > -halfTubeRad && (pos.z + delta) < halfTubeRad )
       pos.z += delta;

      //update
      t3d.set( pos );
      bubbleTrans[p].setTransform( t3d );
    }
  }

  /*=================================================================*/
  Appearance createWaterAppearance() {
    Appearance appear = new Appearance();
    Material material = new Material();

    TransparencyAttributes objTransp = new TransparencyAttributes();

    material.setDiffuseColor(0.58f, 0.58f, 1.0f, 0.5f);
    appear.setMaterial(material);
    appear.setTransparencyAttributes(objTransp);
    return appear;
  }
}
