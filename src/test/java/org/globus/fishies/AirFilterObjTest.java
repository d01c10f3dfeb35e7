/*
 * Checks that AirFilterObj bubbles, advanced frame by frame, climb by their own step, stay inside
 * the tube and restart at height zero, and that the tube can be hidden and shown.
 */
package org.globus.fishies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.media.j3d.Transform3D;
import javax.vecmath.Vector3f;

import org.junit.Test;

public class AirFilterObjTest
{
  @Test
  public void bubblesRiseInsideTheTubeAndRestartAtItsFoot()
  {
    // A count of 0 gives the default of 150 bubbles.
    assertEquals(150, new AirFilterObj(0).bubbleTrans.length);
    AirFilterObj filter = new AirFilterObj(20);
    assertEquals(20, filter.bubbleTrans.length);

    Transform3D t3d = new Transform3D();
    Vector3f pos = new Vector3f();
    float[] prevY = new float[20];
    int restarts = 0;
    for (int frame = 0; frame < 800; frame++) {
      filter.updateBubbles();
      for (int p = 0; p < 20; p++) {
        filter.bubbleTrans[p].getTransform(t3d);
        t3d.get(pos);
        // A drop in height can only be a restart, which must put the bubble exactly at the tube's
        // foot.
        if (pos.y < prevY[p]) {
          assertEquals(0.0f, pos.y, 0.0f);
          restarts++;
        } else {
          assertEquals(prevY[p] + filter.y_delta[p], pos.y, 1e-4f);
        }
        assertTrue(pos.y <= filter.tubeHeight);
        assertTrue(Math.abs(pos.x) <= filter.halfTubeRad && Math.abs(pos.z) <= filter.halfTubeRad);
        prevY[p] = pos.y;
      }
    }
    // 800 frames must produce at least as many restarts as there are bubbles.
    assertTrue(restarts >= 20);

    // The switch is written after compile(): this throws without its capability.
    filter.hideTube();
    filter.showTube();
  }
}
