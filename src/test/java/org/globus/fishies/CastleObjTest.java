/*
 * Checks that a castle, once live in a rendered universe, has its updateCastle called repeatedly
 * by its own behavior; it needs a display.
 */
package org.globus.fishies;

import static org.junit.Assert.assertTrue;

import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.Frame;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.media.j3d.Canvas3D;

import org.junit.Test;

public class CastleObjTest
{
  @Test
  public void liveCastleIsDrivenByItsBehavior() throws Exception
  {
    final CountDownLatch updates = new CountDownLatch(3);
    // The override only counts calls, so the test sees whether the behavior fires and nothing
    // else.
    CastleObj castle = new CastleObj() {
      public void updateCastle()
      {
        updates.countDown();
      }
    };
    Frame frame = new Frame();
    Canvas3D canvas = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
    frame.add(canvas);
    frame.setSize(160, 120);
    SimpleUniverse universe = new SimpleUniverse(canvas);
    universe.getViewingPlatform().setNominalViewingTransform();
    universe.addBranchGraph(castle);
    frame.setVisible(true);
    try {
      // Waits up to 30 seconds for three calls; rendering must already be running for any to
      // arrive.
      assertTrue(updates.await(30, TimeUnit.SECONDS));
    } finally {
      // Runs even when the wait fails, releasing the universe and window.
      universe.cleanup();
      frame.dispose();
    }
  }
}
