/*
 * Builds a castle subgraph: a body of four notched walls and a flat roof, stretched to twice its
 * width along x, plus four cylinder-and-cone towers near its corners. createBody must run before
 * createTower, because it assigns the static castleColor that each tower's material reads; the
 * constructor keeps that order. A Behavior is attached that calls updateCastle on every frame, and
 * prevTime is recorded when that behavior is created. castleColor is static, so every CastleObj in
 * the program shares the last value assigned to it.
 */
package org.globus.fishies;

import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.geometry.Cone;
import com.sun.j3d.utils.geometry.Cylinder;

import java.util.Date;
import java.util.Enumeration;
import java.util.Random;

import javax.media.j3d.Appearance;
import javax.media.j3d.Behavior;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.WakeupOnElapsedFrames;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

//####################################################################
public class CastleObj extends BranchGroup {
  /*#################################################################*/

  protected TransformGroup castleTrans;
  protected Transform3D castle_t3d = new Transform3D();
  protected static Random myRand = new Random();
  protected Vector3f pos = new Vector3f();
  protected Vector3f direction = new Vector3f( 1.0f, 1.0f, 1.0f );
  protected float yPosAngle = 0.0f;
  protected double scale = 0.075;
  protected float yRot = 0.0f;
  /**
   * Created once when the class loads, so getTime on it returns that same instant each time.
   */
  protected static Date theTime = new Date();
  protected long prevTime;
  /**
   * Shared by all instances; assigned in createBody and createWallAppearance and read by
   * createTower.
   */
  protected static Color3f castleColor;

  /**
   * Multiplier from degrees to radians, e.g. 90 * DEGtoRAD ≈ 1.5708.
   */
  static float DEGtoRAD = (float) (Math.PI/180);

  /*=================================================================*/
  static class UpdateCastleBehavior extends Behavior {
    WakeupOnElapsedFrames w;
    private final CastleObj castle;

    public UpdateCastleBehavior(CastleObj castle) {
      this.castle = castle;
      // Zero elapsed frames wakes the behavior on every frame; processStimulus re-arms it each
      // time because a fired wakeup is consumed.
      w = new WakeupOnElapsedFrames(0);
    }

    public void initialize() {
      wakeupOn(w);
    }

    public void processStimulus(Enumeration criteria) {
      castle.updateCastle();
      wakeupOn(w);
    }
  }

  /*=================================================================*/
  public Behavior getCastleBehavior() {
    // Records the instant held in theTime as the starting time before handing back the behavior.
    prevTime = theTime.getTime();
    return new UpdateCastleBehavior(this);
  }

  /*=================================================================*/
  public CastleObj() {
    Transform3D t3d = new Transform3D();

    // Body first: it assigns castleColor, which createTower reads; on the first instance it would
    // otherwise still be null.
    addChild(createBody());
    //add the towers
    //right side
    t3d.setTranslation( new Vector3f( 0.9f, 0.0f, 0.45f ));
    // Each setTranslation changes only the translation, so one Transform3D serves all four towers;
    // each TransformGroup is built before the next setTranslation.
    TransformGroup towerTrans = new TransformGroup( t3d );
    towerTrans.addChild( createTower() );
    addChild( towerTrans );

    t3d.setTranslation( new Vector3f( 0.9f, 0.0f, -0.45f ));
    towerTrans = new TransformGroup( t3d );
    towerTrans.addChild( createTower() );
    addChild( towerTrans );

    //left
    t3d.setTranslation( new Vector3f( -0.9f, 0.0f, 0.45f ));
    towerTrans = new TransformGroup( t3d );
    towerTrans.addChild( createTower() );
    addChild( towerTrans );

    t3d.setTranslation( new Vector3f( -0.9f, 0.0f, -0.45f ));
    towerTrans = new TransformGroup( t3d );
    towerTrans.addChild( createTower() );
    addChild( towerTrans );

    Behavior castleBehavior = getCastleBehavior();
    // Default BoundingSphere is centred at the origin with radius 1 and sets where the behavior is
    // scheduled.
    castleBehavior.setSchedulingBounds( new BoundingSphere() );
    addChild( castleBehavior );

    compile();
  }

  /*=================================================================*/
  BranchGroup createTopFin( Appearance appear ) {
    BranchGroup tfBranch = new BranchGroup();

    //rot the fin and trans it
    Transform3D t3d = new Transform3D();
    // rotZ resets the matrix to a 7° tilt about z; setTranslation then adds the upward offset of 1
    // without clearing that rotation.
    t3d.rotZ( 7.0f * DEGtoRAD );
    t3d.setTranslation( new Vector3f( 0.0f, 1.0f, 0.0f ));

    TransformGroup tfTrans = new TransformGroup( t3d );
    //make fin
    Box fin = new Box( 0.8f, 0.4f, 0.05f, appear );
    tfTrans.addChild( fin );

    tfBranch.addChild( tfTrans );

    return( tfBranch );
  }

  /*=================================================================*/
  Shape3D createWall( Appearance appear ) {
    Shape3D wall = new Shape3D();
    QuadArray wallGeom = null;

    //wall with indent, 1m wide, .75m high
    float height = 0.75f;
    // 20 vertices make 5 quads of 4 vertices each, all in the z = 0 plane and 1 wide in total.
    wallGeom = new QuadArray( 20, GeometryArray.COORDINATES | GeometryArray.NORMALS );

    // Quad 0: solid left panel from x -0.5 to -0.2, full height.
    wallGeom.setCoordinate( 0, new Point3f( -0.5f, 0.0f, 0.0f ));
    wallGeom.setCoordinate( 1, new Point3f( -0.2f, 0.0f, 0.0f ));
    wallGeom.setCoordinate( 2, new Point3f( -0.2f, height, 0.0f ));
    wallGeom.setCoordinate( 3, new Point3f( -0.5f, height, 0.0f ));

    // Quads 1 to 3 fill the middle only above y 0.35–0.4, sloping from 0.35 at x ±0.2 to 0.4 at x
    // ±0.1, so the area beneath them is an opening.
    wallGeom.setCoordinate( 4, new Point3f( -0.2f, 0.35f, 0.0f ));
    wallGeom.setCoordinate( 5, new Point3f( -0.1f, 0.4f, 0.0f ));
    wallGeom.setCoordinate( 6, new Point3f( -0.1f, height, 0.0f ));
    wallGeom.setCoordinate( 7, new Point3f( -0.2f, height, 0.0f ));

    wallGeom.setCoordinate( 8, new Point3f( -0.1f, 0.4f, 0.0f ));
    wallGeom.setCoordinate( 9, new Point3f( 0.1f, 0.4f, 0.0f ));
    wallGeom.setCoordinate( 10,new Point3f( 0.1f, height, 0.0f ));
    wallGeom.setCoordinate( 11,new Point3f( -0.1f, height, 0.0f ));

    wallGeom.setCoordinate( 12,new Point3f( 0.1f, 0.4f, 0.0f ));
    wallGeom.setCoordinate( 13,new Point3f( 0.2f, 0.35f, 0.0f ));
    wallGeom.setCoordinate( 14,new Point3f( 0.2f, height, 0.0f ));
    wallGeom.setCoordinate( 15,new Point3f( 0.1f, height, 0.0f ));

    // Quad 4 mirrors quad 0 on the right, from x 0.2 to 0.5.
    wallGeom.setCoordinate( 16,new Point3f( 0.2f, 0.0f, 0.0f ));
    wallGeom.setCoordinate( 17,new Point3f( 0.5f, 0.0f, 0.0f ));
    wallGeom.setCoordinate( 18,new Point3f( 0.5f, height, 0.0f ));
    wallGeom.setCoordinate( 19,new Point3f( 0.2f, height, 0.0f ));

    // Every vertex faces +z; the transforms in createBody turn each wall so this faces outward.
    Vector3f normal = new Vector3f( 0.0f, 0.0f, 1.0f );
    for(int i=0; i<20; i++ ) wallGeom.setNormal( i, normal );

    wall.setGeometry( wallGeom );
    wall.setAppearance( appear );
    return wall;
  }

  /*=================================================================*/
  Shape3D createTop( Appearance appear ) {
    Shape3D top = new Shape3D();
    QuadArray topGeom = null;

    //top, 1X1m
    topGeom = new QuadArray( 4, GeometryArray.COORDINATES | GeometryArray.NORMALS );

    // Square of 1 by 1 in the y = 0 plane; createBody lifts it by 0.75 to cap the walls.
    topGeom.setCoordinate( 0, new Point3f( -0.5f, 0.0f, 0.5f ));
    topGeom.setCoordinate( 1, new Point3f( 0.5f, 0.0f, 0.5f ));
    topGeom.setCoordinate( 2, new Point3f( 0.5f, 0.0f, -0.5f ));
    topGeom.setCoordinate( 3, new Point3f( -0.5f, 0.0f, -0.5f ));

    Vector3f normal = new Vector3f( 0.0f, 1.0f, 0.0f );
    for(int i=0; i<4; i++ ) topGeom.setNormal( i, normal );

    top.setGeometry( topGeom );
    top.setAppearance( appear );
    return top;
  }

  /*=================================================================*/
  BranchGroup createTower() {
    BranchGroup towerBranch = new BranchGroup();
    float t_height = 0.85f;
    float r = 0.18f;
    float c_height = 0.45f;

    Transform3D t3d = new Transform3D();

    Appearance appear = new Appearance();
    Material material = new Material();

    // Uses the shared castleColor, so this must follow createBody, or a later
    // createWallAppearance, which changes it.
    material.setDiffuseColor( castleColor );
    appear.setMaterial( material );

    //make cyl to represent tower
    //move tower up so its base sits on the ground
    t3d.setTranslation( new Vector3d( 0.0, t_height/2.0, 0.0 ));
    TransformGroup towerTrans = new TransformGroup( t3d );
    //trans cone above the tower
    t3d.setTranslation( new Vector3d( 0.0, c_height/2.0 + t_height, 0.0 ));
    TransformGroup capTrans = new TransformGroup( t3d );

    Cone cap = new Cone( 0.22f, c_height, appear );

    Cylinder tower = new Cylinder(r, t_height, appear );

    towerTrans.addChild( tower );
    capTrans.addChild( cap );

    towerBranch.addChild( towerTrans );
    towerBranch.addChild( capTrans );

    return( towerBranch );
  }

  /*=================================================================*/
  BranchGroup createBody() {
    BranchGroup bodyBranch = new BranchGroup();
    Transform3D t3d = new Transform3D();

    //wall 2m by 1m big and .75m high
    t3d.setScale( new Vector3d( 2.0, 1.0, 1.0 ));
    TransformGroup bodyTrans = new TransformGroup( t3d );

    bodyBranch.addChild( bodyTrans );

    //apppear
    castleColor = new Color3f( 0.75f, 0.95f, 0.0f );
    Appearance appear = new Appearance();
    Material material = new Material();
    material.setDiffuseColor( castleColor );
    appear.setMaterial( material );

    //make the castel double sided
    appear.setPolygonAttributes( new PolygonAttributes(
                                       PolygonAttributes.POLYGON_FILL,
                                       PolygonAttributes.CULL_NONE,
                                       0.0f ) );



    //make 4 walls
    t3d = new Transform3D();
    //front wall
    t3d.setTranslation( new Vector3f( 0.0f, 0.0f, 0.5f ));

    TransformGroup wallTrans = new TransformGroup( t3d );
    wallTrans.addChild( createWall(appear) );

    bodyTrans.addChild( wallTrans );

    //right wall
    t3d.rotY( 90.0 * DEGtoRAD );
    t3d.setTranslation( new Vector3f( 0.5f, 0.0f, 0.0f ));

    wallTrans = new TransformGroup( t3d );
    wallTrans.addChild( createWall(appear) );

    bodyTrans.addChild( wallTrans );

    //back
    t3d.rotY( 180.0 * DEGtoRAD );
    t3d.setTranslation( new Vector3f( 0.0f, 0.0f, -0.5f ));
    wallTrans = new TransformGroup( t3d );
    wallTrans.addChild( createWall(appear) );
    bodyTrans.addChild( wallTrans );

    //left wall
    t3d.rotY( -90.0 * DEGtoRAD );
    t3d.setTranslation( new Vector3f( -0.5f, 0.0f, 0.0f ));
    wallTrans = new TransformGroup( t3d );
    wallTrans.addChild( createWall(appear) );
    bodyTrans.addChild( wallTrans );

    //top
    t3d.setTranslation( new Vector3f( 0.0f, 0.75f, 0.0f ));
    TransformGroup topTrans = new TransformGroup( t3d );
    topTrans.addChild( createTop(appear) );
    bodyTrans.addChild( topTrans );

    return( bodyBranch );
  }

  /*=================================================================*/
  public void updateCastle() {
  }

  /*=================================================================*/
  Appearance createWallAppearance() {
    // Reassigns the shared static castleColor, so towers built after a call to this use yellow
    // instead of the body colour.
    castleColor = new Color3f( 1.0f, 1.0f, 0.0f );
    Appearance appear = new Appearance();
    Material material = new Material();

    //make the castel double sided
    appear.setPolygonAttributes( new PolygonAttributes(
                                       PolygonAttributes.POLYGON_FILL,
                                       PolygonAttributes.CULL_NONE,
                                       0.0f ) );

    return appear;
  }
}
