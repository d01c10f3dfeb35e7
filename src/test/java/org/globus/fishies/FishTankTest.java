/*
 * Runs the example's main with two labels and checks that a titled window holding a Canvas3D is
 * shown.
 */
package org.globus.fishies;

import static org.junit.Assert.assertTrue;

import java.awt.Frame;

import javax.media.j3d.Canvas3D;

import org.junit.Test;

public class FishTankTest
{
  @Test
  public void exampleOpensTheTankInAWindow()
  {
    FishTank.main(new String[] {"192.168.1.15", "node7.cluster.example.org"});
    // main returns no handle, so the window is found by its title.
    for (Frame frame : Frame.getFrames()) {
      if ("Fish tank".equals(frame.getTitle())) {
        assertTrue(frame.isShowing());
        assertTrue(frame.getComponent(0) instanceof Canvas3D);
        // Disposing does not fire windowClosing, so the System.exit in main is not triggered.
        frame.dispose();
        return;
      }
    }
    throw new AssertionError("no fish tank window");
  }
}
