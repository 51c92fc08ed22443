/*
 * Drives BattleScreen through ClientHarness. Each test resets the client, feeds server lines such
 * as "<r>combat", "<r>person" and "<r>fight", presses keys, and then checks the command the client
 * sends back with expect or waits on battle state with waitFor. startFight is the common setup: it
 * waits until every given unit is an actor and the action menu is at index 0. battle() and actor()
 * cast the current screen, so they only work while a BattleScreen is showing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BattleTest {
    /**
     * Commands name a unit by the sixth field of its string: the bandit's 11 shows up in "attack
     * 11" and the hero's 1 in "heal 1".
     */
    private static final String HERO = "0,0,,勇者,120,1,100,80,0,5,10";
    private static final String BANDIT = "1,1,,强盗,540,11,100,0,0,16,9";

    private static BattleScreen battle() {
        return (BattleScreen) AppMidlet.currentScreen;
    }

    private static Actor2 actor(int index) {
        return (Actor2) battle().actors.elementAt(index);
    }

    // Opens a fight owned by unit 1 with the given units and waits for the action menu.
    private static void startFight(final String... persons) throws Exception {
        ClientHarness.reset();
        // The fight must start with the menu open, since a true autoBattle keeps menuIndex at -1
        // (see the auto-battle test).
        AppMidlet.autoBattle = false;
        ClientHarness.send("<r>combat 1");
        for (String person : persons) {
            ClientHarness.send("<r>person " + person);
        }
        ClientHarness.send("<r>fight");
        // Waiting for the actor count, and not just for the screen, keeps the tests from reading
        // actors by an index that does not exist yet.
        ClientHarness.waitFor(() -> AppMidlet.currentScreen instanceof BattleScreen
                && battle().actors.size() == persons.length && battle().menuIndex == 0);
    }

    // A few frames, as a player takes between two keys.
    private static void pause() {
        // The condition is more than 3 ticks past the start, so pause always lets at least four
        // frames run.
        final int start = AppMidlet.tick;
        ClientHarness.waitFor(() -> AppMidlet.tick > start + 3);
    }

    private static int key(int gameAction) {
        return AppMidlet.ui.getKeyCode(gameAction);
    }

    @Test
    public void roundSendsAttackOnChosenTargetAndPlaysActionsUntilUnitsAreHome() throws Exception {
        startFight(HERO, BANDIT);
        // The first soft-key press picks attack and the second picks the first enemy, so the
        // client sends "attack 11".
        ClientHarness.key(-6);
        pause();
        ClientHarness.key(-6);
        assertEquals("attack 11", ClientHarness.expect("attack"));
        ClientHarness.send("<r>act 1,0,1,11,,,,,,,,,");
        ClientHarness.send("<r>act 2,3,11,60,,,,,,-40|1,,$$$,");
        ClientHarness.send("<r>act 9,8,,,,,,,,,,,");
        // After "<r>act 9" the client answers "eft ". The wait then checks that the 60 carried by
        // the second act reached the bandit's bar.
        assertEquals("eft ", ClientHarness.expect("eft"));
        final Actor2 hero = actor(0);
        ClientHarness.waitFor(() -> battle().pendingActions.size() == 0 && hero.x == hero.homeX
                && actor(1).barValue == 60 && battle().menuIndex == 0);
    }

    @Test
    public void retreatOfAllUnitsPutsEveryUnitHomeAndASmallHitEndsWithItsBar() throws Exception {
        startFight(HERO, BANDIT);
        ClientHarness.send("<r>step 1");
        ClientHarness.send("<r>step 11");
        ClientHarness.waitFor(() -> actor(0).x != actor(0).homeX && actor(1).x != actor(1).homeX);
        // This retreat act is sent only once both units have stepped away, so reaching home shows
        // that it moved every unit.
        ClientHarness.send("<r>act r,0,-1,,,,,3,,,,,");
        ClientHarness.waitFor(() -> battle().pendingActions.size() == 0
                && actor(0).x == actor(0).homeX && actor(1).x == actor(1).homeX);
        // The -2 hit must settle at 98 with barAnimating false, so a small change still finishes
        // its bar animation.
        ClientHarness.send("<r>act y,0,11,98,,,,,,-2,,,");
        ClientHarness.waitFor(() -> battle().pendingActions.size() == 0
                && actor(1).barValue == 98 && !actor(1).barAnimating);
    }

    @Test
    public void unitWithoutALoadableSpriteDoesNotHideTheUnitsAfterIt() throws Exception {
        startFight("0,0,,\u65e0\u5f71,990,1,100,80,0,5,10", BANDIT);
        // iconWidth is zeroed here, and it only becomes positive again if the unit after the
        // unloadable one is still set up.
        actor(1).iconWidth = 0;
        ClientHarness.waitFor(() -> actor(1).iconWidth > 0);
    }

    @Test
    public void targetsFollowSideAndStateAndBackReturnsToTheMenu() throws Exception {
        startFight(HERO, "0,0,,小狗,123,3,0,0,1,3,15", BANDIT, "1,1,,死贼,121,12,0,0,1,17,14",
                "1,1,,山贼,121,13,100,0,0,17,18");
        ClientHarness.send("<r>skill 技能|[\u001b<r>select6 revive]复活");
        ClientHarness.waitFor(() -> battle().skillName != null);
        ClientHarness.key(-6);
        // Actors 0 and 1 are the player's side, so the first target is actor 2, the first enemy.
        assertTrue(actor(2).selected);
        ClientHarness.key(key(Canvas.DOWN));
        // Going down skips actor 3 and lands on actor 4.
        assertTrue("a knocked-out enemy is skipped", actor(4).selected && !actor(3).selected);
        ClientHarness.key(-7);
        ClientHarness.waitFor(() -> battle().menuIndex == 0 && battle().targetMode == -1);
        ClientHarness.key(key(Canvas.RIGHT));
        ClientHarness.key(-6);
        // Going RIGHT and confirming opens the Popup built from the "<r>skill" list. Confirming
        // its revive entry then sets targetMode 6 and selects the ally at index 1.
        ClientHarness.waitFor(() -> ClientHarness.top() instanceof Popup);
        ClientHarness.key(-6);
        ClientHarness.waitFor(() -> actor(1).selected && battle().targetMode == 6);
        ClientHarness.key(-6);
        assertEquals("revive 3", ClientHarness.expect("revive"));
        // The server can ask for a target itself. select5 picks a friendly unit, while select7
        // sends "guard 1" with no key press and select2 sends "flee" with no target.
        ClientHarness.send("<r>select5 heal");
        ClientHarness.waitFor(() -> actor(0).selected);
        ClientHarness.key(-6);
        assertEquals("heal 1", ClientHarness.expect("heal"));
        ClientHarness.send("<r>select7 guard");
        assertEquals("guard 1", ClientHarness.expect("guard"));
        ClientHarness.send("<r>select2 flee");
        assertEquals("flee", ClientHarness.expect("flee"));
    }

    @Test
    public void backOnTheSkillMenuShowsTheActionMenuAgain() throws Exception {
        startFight(HERO, BANDIT);
        ClientHarness.send("<r>skill \u6280\u80fd|[\u001b<r>select6 revive]\u590d\u6d3b");
        ClientHarness.waitFor(() -> battle().skillName != null);
        ClientHarness.key(key(Canvas.RIGHT));
        ClientHarness.key(-6);
        ClientHarness.waitFor(() -> ClientHarness.top() instanceof Popup);
        ClientHarness.key(-7);
        ClientHarness.waitFor(() -> battle().menuIndex == 0);
        ClientHarness.key(-6);
        pause();
        ClientHarness.key(-6);
        assertEquals("attack 11", ClientHarness.expect("attack"));
    }

    @Test
    public void autoBattleToggleHidesTheMenuAndDigitKeysSendTheirCommands() throws Exception {
        startFight(HERO, BANDIT);
        // Each press of '9' sends f9 and toggles autoBattle. Turning it off again leaves menuIndex
        // at -1 rather than reopening the menu.
        ClientHarness.key('9');
        assertEquals("f9", ClientHarness.expect("f9"));
        assertTrue(AppMidlet.autoBattle);
        ClientHarness.key('9');
        ClientHarness.expect("f9");
        assertTrue(!AppMidlet.autoBattle && battle().menuIndex == -1);
        ClientHarness.send("<r>auto 1");
        ClientHarness.send("<r>fight");
        ClientHarness.send("<r>person " + HERO);
        ClientHarness.waitFor(() -> battle().actors.size() == 3);
        assertTrue(AppMidlet.autoBattle && battle().menuIndex == -1);
        ClientHarness.send("<r>auto 0");
        ClientHarness.send("<r>fmenu");
        ClientHarness.waitFor(() -> !AppMidlet.autoBattle && battle().menuIndex == 0);
        ClientHarness.key('3');
        assertEquals("\u001cf3", ClientHarness.expect("\u001cf"));
        ClientHarness.key('*');
        assertEquals("\u001cfModeSet", ClientHarness.expect("\u001cf"));
    }

    @Test
    public void endOfFightKeepsTheMenuClosedAndWalkReturnsToTheScene() throws Exception {
        startFight(HERO, BANDIT);
        ClientHarness.send("<r>endfight");
        ClientHarness.send("<r>act 9,0,,,,,,,,,,,");
        ClientHarness.expect("eft");
        Thread.sleep(800);
        // The sleep gives the client time to reopen the menu after the last act. menuIndex still
        // being -1 shows that endfight kept it closed.
        assertEquals(-1, battle().menuIndex);
        ClientHarness.send("<r>walk");
        // WalkScene's constructor sets AppMidlet.messages, so this wait also checks that a new
        // scene took over the messages.
        ClientHarness.waitFor(() -> AppMidlet.currentScreen instanceof WalkScene
                && AppMidlet.currentScreen == AppMidlet.messages);
    }

    @Test
    public void battleLineTheBattleLeavesIsTriedAgainUntilAUnitArrives() throws Exception {
        startFight(HERO);
        ClientHarness.send("<r>emotion 11,80,\u7559\u4e0b");
        pause();
        // The emotion line names unit 11, which has not arrived yet, so no bubble appears on the
        // hero.
        assertEquals(null, actor(0).bubbleLines);
        ClientHarness.send("<r>person " + BANDIT);
        ClientHarness.waitFor(() -> battle().actors.size() == 2 && actor(1).bubbleLines != null);
    }

    @Test
    public void spriteNameEndingInALetterIsItsBaseSpriteRecoloured() throws Exception {
        ClientHarness.reset();
        AnimatedIcon plain = Actor2.loadIcon("12");
        AnimatedIcon variant = Actor2.loadIcon("12c");
        int w = plain.image.getWidth(), h = plain.image.getHeight();
        int[] a = new int[w * h], b = new int[w * h];
        plain.image.getRGB(a, 0, w, 0, 0, w, h);
        variant.image.getRGB(b, 0, w, 0, 0, w, h);
        int recoloured = 0;
        for (int i = 0; i < a.length; i++) {
            // 'c' is the third letter, so "12c" takes row 3 of paletteAlt. Every pixel that has
            // the row-0 colour in the plain sprite must have the row-3 colour in the variant.
            if ((a[i] & 0xffffff) == WalkScene.paletteAlt[0][0]) {
                assertEquals(WalkScene.paletteAlt[3][0], b[i] & 0xffffff);
                recoloured++;
            }
        }
        // Requiring at least one recoloured pixel stops the loop from passing on a sprite that has
        // no palette colour at all.
        assertTrue(recoloured > 0);
    }
}
