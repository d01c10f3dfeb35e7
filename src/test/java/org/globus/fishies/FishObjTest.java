/*
 * Drives FishObj without rendering by calling updateFish directly and faking elapsed time through
 * its clock fields, then checks entry flashing, wandering bounds, label reduction, hiding and the
 * hook-and-lift removal.
 */
package org.globus.fishies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.media.j3d.BranchGroup;
import javax.vecmath.Vector3d;

import org.junit.Test;

public class FishObjTest
{
  // Moves the fish's clock back by ms, standing for that much elapsed time, and steps it.
  static void step(FishObj fish, long ms)
  {
    fish.prevTime -= ms;
    fish.updateFish();
  }

  @Test
  public void fishDivesInFlashesThreeTimesAndWandersInsideTheTank()
  {
    FishObj fish = new FishObj("tank", false);
    assertNull(fish.handleGeom);
    assertEquals(1.0f, fish.pos.y, 1e-6f);

    String flashes = "";
    for (int i = 0; i < 6; i++) {
      // Pushing the flash clock back 501 ms makes each step toggle the flash once, so six steps
      // give three on phases and then flashing stops.
      fish.flashTime -= 501;
      step(fish, 0);
      flashes += fish.flashOn ? "W" : "-";
    }
    assertEquals("W-W-W-", flashes);
    assertFalse(fish.isFlashing);

    // Entry must end within 40 steps of 100 ms of fish time.
    for (int i = 0; i < 40 && fish.isEnterMode; i++) {
      step(fish, 100);
    }
    assertFalse(fish.isEnterMode);

    for (int i = 0; i < 5000; i++) {
      step(fish, 100);
      assertTrue(fish.pos.x > -1.0f && fish.pos.x < 1.0f);
      assertTrue(fish.pos.z > -2.2f && fish.pos.z < 0.75f);
      // Height follows the sine of yPosAngle in degrees with amplitude 0.5, so an angle of 30
      // gives 0.25.
      assertEquals(Math.sin(fish.yPosAngle * FishObj.DEGtoRAD) * 0.5, fish.pos.y, 1e-5);
    }
  }

  @Test
  public void parseHandleReducesAddressesAndNames()
  {
    FishObj fish = new FishObj("tank", false);
    // A dotted number keeps its last two parts, a name keeps its first label cut to 8 characters,
    // and a nonzero second argument is appended after a space.
    assertEquals("1.15", fish.parseHandle("192.168.1.15", 0));
    assertEquals("node7", fish.parseHandle("node7.cluster.example.org", 0));
    assertEquals("clusterh", fish.parseHandle("clusterhead.example.org", 0));
    assertEquals("averyver", fish.parseHandle("averyverylongname", 0));
    assertEquals("tank", fish.parseHandle("tank", 0));
    assertEquals("1.15 3", fish.parseHandle("192.168.1.15", 3));
  }

  @Test
  public void labelsShowTheReducedNameAndFlashOnlyWhenChanged()
  {
    FishObj fish = new FishObj("node7.cluster.example.org", 2, true);
    assertEquals("node7 2", fish.handleVal);
    // The fish is compiled, so its own labels can't be read back: a fresh branch can.
    fish.createText("node7.cluster.example.org", 2);
    assertEquals("node7 2", fish.handleGeom.getString());
    fish.createText("192.168.1.15", 0);
    assertEquals("1.15", fish.handleGeom.getString());

    // Flashing is cleared first so each check sees only the effect of the next call; an address
    // that reduces to the same "1.15" must not flash, while "0.9" does.
    fish.isFlashing = false;
    fish.setHandle("192.168.7.1.15");
    assertFalse(fish.isFlashing);
    fish.setHandle("10.0.0.9");
    assertTrue(fish.isFlashing);
    assertEquals("0.9", fish.handleGeom.getString());

    fish.isFlashing = false;
    fish.setLower("Line 2");
    assertFalse(fish.isFlashing);
    fish.setLower("3 jobs");
    assertTrue(fish.isFlashing);
    assertEquals("3 jobs", fish.numGeom.getString());
  }

  @Test
  public void hideShrinksAndGraysAndShowGivesBack()
  {
    FishObj fish = new FishObj("tank", false);
    Vector3d scale = new Vector3d();
    fish.hideFish();
    // One step is needed before the new scale shows in fish_t3d.
    step(fish, 10);
    fish.fish_t3d.getScale(scale);
    assertEquals(fish.hide_scale, scale.x, 1e-9);
    assertEquals(FishObj.GRAY_COLOR_INDEX, fish.myColorIndex);

    fish.showFish();
    step(fish, 10);
    fish.fish_t3d.getScale(scale);
    assertEquals(fish.show_scale, scale.x, 1e-9);
    assertEquals(fish.myRealColorIndex, fish.myColorIndex);
  }

  @Test
  public void removedFishIsHookedAndDetachesFromItsParent()
  {
    BranchGroup tank = new BranchGroup();
    tank.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
    FishObj fish = new FishObj("tank", false);
    tank.addChild(fish);
    // Removal starts from the normal wandering state, after entry has finished and one more step
    // has run.
    while (fish.isEnterMode) {
      step(fish, 100);
    }
    step(fish, 100);

    fish.removeFish();
    // The hook sits half a unit to one side and the fish turns to face it.
    assertEquals(0.5f, Math.abs(fish.hook_pos.x - fish.pos.x), 1e-6f);
    assertEquals(fish.hook_pos.x > fish.pos.x ? 1.0 : -1.0, fish.myDir, 0.0);
    String modes = "1";
    for (int i = 0; i < 1000 && tank.numChildren() > 0; i++) {
      step(fish, 20);
      // A char digit minus '0' gives its number, so the string records each new removeMode value
      // once, in order.
      if (fish.removeMode != modes.charAt(modes.length() - 1) - '0') {
        modes += fish.removeMode;
      }
    }
    assertEquals("123", modes);
    assertEquals(0, tank.numChildren());
    // The fish must pass through modes 1, 2 and 3, leave the tank group and end above height 3.
    assertTrue(fish.pos.y > 3.0f);
  }
}
