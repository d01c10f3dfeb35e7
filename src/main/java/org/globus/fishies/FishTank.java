/*
 * Builds and shows a Java 3D fish tank window in one pass of main: a canvas in an AWT frame, a
 * scene with two lights, a castle and an air filter placed on the floor by onFloor, and one fish
 * per command-line argument in its own group. With no arguments, three sample labels are used so
 * the tank is never empty. The scene is attached to a SimpleUniverse before the frame is shown,
 * and closing the window ends the process.
 */
package org.globus.fishies;

import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

// The example: a window with the castle, the air filter and one labelled fish per argument.
public class FishTank
{
  public static void main(String[] args)
  {
    // An empty argument list is replaced rather than rejected, so the loop below always adds three
    // fish in that case.
    if (args.length == 0) {
      args = new String[] {"192.168.1.15", "node7.cluster.example.org", "tank"};
    }

    Frame frame = new Frame("Fish tank");
    Canvas3D canvas = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
    frame.add(canvas, BorderLayout.CENTER);
    frame.setSize(800, 600);
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e)
      {
        System.exit(0);
      }
    });

    BranchGroup scene = new BranchGroup();
    // Lights in Java 3D affect only objects inside their influencing bounds; a sphere of radius
    // 100 around the origin covers the whole tank.
    BoundingSphere bounds = new BoundingSphere(new Point3d(), 100.0);
    AmbientLight ambient = new AmbientLight();
    ambient.setInfluencingBounds(bounds);
    scene.addChild(ambient);
    DirectionalLight light = new DirectionalLight();
    light.setInfluencingBounds(bounds);
    scene.addChild(light);

    scene.addChild(onFloor(new CastleObj(), -0.4f, -1.2f, 0.3));
    scene.addChild(onFloor(new AirFilterObj(0), 0.7f, -1.0f, 0.5));

    // A removed fish detaches itself from this group.
    BranchGroup fishGroup = new BranchGroup();
    // Both capabilities must be set before addBranchGraph makes the group live, or later removing
    // or adding fish throws.
    fishGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
    fishGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
    for (int i = 0; i < args.length; i++) {
      fishGroup.addChild(new FishObj(args[i], true));
    }
    scene.addChild(fishGroup);

    SimpleUniverse universe = new SimpleUniverse(canvas);
    // Moves the viewer back along z so the region from -1 to 1 around the origin fills the view.
    universe.getViewingPlatform().setNominalViewingTransform();
    universe.addBranchGraph(scene);
    frame.setVisible(true);
  }

  // Places an object on the tank floor, scaled down.
  static TransformGroup onFloor(BranchGroup obj, float x, float z, double scale)
  {
    Transform3D t3d = new Transform3D();
    t3d.setScale(scale);
    t3d.setTranslation(new Vector3f(x, -0.75f, z));
    TransformGroup trans = new TransformGroup(t3d);
    trans.addChild(obj);
    return trans;
  }
}
