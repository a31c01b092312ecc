package com.melnovex.meteormayhem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PointF;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Each job of the app, through the screens as Play, the start driver, joins them. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static Play start() throws Exception {
        Play play = new Play();
        play.launch();
        return play;
    }

    private static Play game() throws Exception {
        Play play = start();
        play.step("tap:new_game_button");
        return play;
    }

    /** A game whose first level has started. */
    private static Play level() throws Exception {
        Play play = game();
        runUntil(play, R.id.centre, "", 3000);
        return play;
    }

    private static String text(Play play, int id) {
        return ((TextView) play.front().findViewById(id)).getText().toString();
    }

    private static GLRenderer renderer(Play play) {
        return ((GLView) play.front().findViewById(R.id.glview)).renderer;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private static List<Meteor> rocks(Play play) throws Exception {
        return field(renderer(play), "screenRocks");
    }

    /** Frames until the text shows, for at most the given time. */
    private static void runUntil(Play play, int id, String shown, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!text(play, id).equals(shown) && System.currentTimeMillis() < end) {
            play.run(50);
        }
        assertEquals(shown, text(play, id));
    }

    /** Drops a rock onto the unshielded ship. */
    private static void crash(Play play) throws Exception {
        PlayerShip ship = field(renderer(play), "ship");
        ship.invincible = false;
        rocks(play).get(0).setPosition(ship.x, ship.y);
        play.run(50);
    }

    private void setPref(String key, boolean on) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, on).commit();
    }

    @Test
    public void menuShowsTheSavedHighScoreOrZero() throws Exception {
        assertEquals("High score: 0", text(start(), R.id.high_score));
        new Persistence(app).setHighScore(120);
        assertEquals("High score: 120", text(start(), R.id.high_score));
    }

    @Test
    public void anUnreadableSaveFileReadsAsZero() throws Exception {
        app.openFileOutput("HIGHSCORE", Context.MODE_PRIVATE).write(new byte[] { 1, 2, 3 });
        assertEquals(0, new Persistence(app).getHighScore());
    }

    @Test
    public void demoDrawsItsRocksAfterItsFirstFrame() throws Exception {
        Play play = start();
        GLViewDemo demo = (GLViewDemo) play.front().findViewById(R.id.glsurfaceviewdemo);
        assertEquals(2, play.surfaces.get(demo.renderer).draws);
    }

    @Test
    public void aboutShowsTheManifestVersionAndOkClosesIt() throws Exception {
        Play play = start();
        play.step("tap:about_button");
        assertEquals("1.0", ((TextView) Play.dialog().findViewById(R.id.version)).getText().toString());
        play.step("tap:OK");
        assertNull(Play.dialog());
    }

    @Test
    public void helpShowsHelpTxtAsHtml() throws Exception {
        Play play = start();
        play.step("menu:help_menu_item");
        String help = ((TextView) Play.dialog().findViewById(R.id.help_content)).getText().toString();
        assertTrue(help.contains("Seeking missile: M, or the Missile button."));
    }

    @Test
    public void settingsPersistShowTheirHelpAndUpCloses() throws Exception {
        Play play = start();
        play.step("tap:prefs_button");
        play.step("tap:Missile_target_laser");
        assertTrue(PrefsFragActivity.getShowMissileTargetLaser(app));
        play.step("menu:help_menu_item");
        String help = ((TextView) Play.dialog().findViewById(R.id.help_content)).getText().toString();
        assertTrue(help.contains("Large buttons: makes the on-screen controls bigger"));
        play.step("back");
        play.step("menu:home");
        assertTrue(play.front() instanceof MeteorMayhem);

        // A rotation makes the screen again, with its restored list and no second one.
        ActivityController<PrefsFragActivity> turned = Robolectric.buildActivity(PrefsFragActivity.class).setup();
        turned.recreate();
        assertEquals(1, ((ViewGroup) turned.get().findViewById(R.id.fragment_container)).getChildCount());
    }

    @Test
    public void newGameGetsReadyThenStartsLevelOne() throws Exception {
        Play play = game();
        assertTrue(play.front() instanceof GameActivity);
        assertEquals("Get ready\nLevel 1", text(play, R.id.centre));
        assertEquals("Lives: 2", text(play, R.id.lives));
        assertEquals("3", text(play, R.id.seeking_missiles));
        assertEquals("High score: 0", text(play, R.id.high_score));
        runUntil(play, R.id.centre, "", 3000);
        assertEquals(1, rocks(play).size());
        assertTrue(((PlayerShip) field(renderer(play), "ship")).invincible);
    }

    @Test
    public void buttonsAndKeysReachTheShipOneShotPerGap() throws Exception {
        Play play = game();
        play.step("down:SPACE");
        assertEquals(2, ((List<?>) field(renderer(play), "screenMissiles")).size());
        play.step("down:missile_button");
        assertEquals("3", text(play, R.id.seeking_missiles));
        play.run(250);
        play.step("down:missile_button");
        play.step("up:missile_button");
        assertEquals("2", text(play, R.id.seeking_missiles));
        play.run(250);
        play.step("down:M");
        assertEquals("1", text(play, R.id.seeking_missiles));

        PlayerShip ship = field(renderer(play), "ship");
        play.step("down:left_button");
        play.run(100);
        play.step("up:left_button");
        assertTrue(ship.angle > 90.0f);
    }

    @Test
    public void aSeekingMissileHomesOnTheNearestAlienElseTheNearestRock() throws Exception {
        Play play = game();
        GLRenderer renderer = renderer(play);
        List<AlienShip> aliens = field(renderer, "screenAliens");
        aliens.add(new AlienShip(1.5f, 0.0f, Constants.ALIEN_TYPE.SMALL_ALIEN));
        rocks(play).add(new Meteor(Constants.METEOR_TYPE.SMALL));
        rocks(play).add(new Meteor(Constants.METEOR_TYPE.SMALL));
        rocks(play).get(0).setPosition(0.9f, 0.0f);
        rocks(play).get(1).setPosition(0.2f, 0.0f);
        PointF threat = new PointF();
        assertTrue(renderer.closestThreatPosition(0.0f, 0.0f, threat));
        assertEquals(1.5f, threat.x, 0.0f);
        aliens.clear();
        assertTrue(renderer.closestThreatPosition(0.0f, 0.0f, threat));
        assertEquals(0.2f, threat.x, 0.0f);
        rocks(play).clear();
        assertFalse(renderer.closestThreatPosition(0.0f, 0.0f, threat));
    }

    @Test
    public void aShotRockScoresAndSplitsAndARockKillsTheShip() throws Exception {
        Play play = level();
        Meteor rock = rocks(play).get(0);
        rock.setPosAndVel(0.5f, 0.5f, 0.0f, 0.0f);
        play.step("down:M");
        runUntil(play, R.id.score, "Score: 10", 3000);
        assertEquals(2, rocks(play).size());
        assertEquals(Constants.METEOR_TYPE.MEDIUM, rocks(play).get(1).meteorType);

        crash(play);
        assertNull(field(renderer(play), "ship"));
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        runUntil(play, R.id.lives, "Lives: 1", 2000);
    }

    @Test
    public void clearingTheRocksStartsTheNextLevelWithOneMoreRock() throws Exception {
        Play play = level();
        List<ScreenObject> objects = field(renderer(play), "screenObjects");
        objects.removeAll(rocks(play));
        rocks(play).clear();
        runUntil(play, R.id.centre, "Get ready\nLevel 2", 1000);
        runUntil(play, R.id.centre, "", 3000);
        assertEquals(2, rocks(play).size());
    }

    @Test
    public void gameOverSavesTheHighScoreAndReturnsToTheMenu() throws Exception {
        Play play = level();
        Meteor rock = rocks(play).get(0);
        rock.setPosAndVel(0.5f, 0.5f, 0.0f, 0.0f);
        Missile shot = new Missile(rock.x, rock.y);
        List<ScreenObject> objects = field(renderer(play), "screenObjects");
        List<ScreenObject> missiles = field(renderer(play), "screenMissiles");
        objects.add(shot);
        missiles.add(shot);
        runUntil(play, R.id.score, "Score: 10", 1000);
        for (String lives : new String[] { "Lives: 1", "Lives: 0" }) {
            crash(play);
            runUntil(play, R.id.lives, lives, 2000);
        }
        crash(play);
        runUntil(play, R.id.centre, "Game Over\nNew high score!", 3000);
        assertEquals(10, new Persistence(app).getHighScore());
        play.run(6500);
        assertTrue(play.front() instanceof MeteorMayhem);
        assertEquals("High score: 10", text(play, R.id.high_score));
    }

    @Test
    public void soundEffectsPlayOnlyWhenOn() throws Exception {
        Play play = game();
        GLView view = (GLView) play.front().findViewById(R.id.glview);
        play.step("down:SPACE");
        List<?> played = field(shadowOf(view.soundPool), "playedSounds");
        assertEquals(1, played.size());

        setPref("sound_effects", false);
        play = game();
        assertFalse((Boolean) field(renderer(play), "_playSound"));
    }

    @Test
    public void largeButtonsAreBigger() throws Exception {
        int normal = game().front().findViewById(R.id.fire_button).getLayoutParams().width;
        setPref("large_buttons", true);
        assertEquals(2 * normal, game().front().findViewById(R.id.fire_button).getLayoutParams().width);
    }

    @Test
    public void theTargetLaserDrawsOnlyWhenOn() throws Exception {
        for (boolean on : new boolean[] { false, true }) {
            setPref("show_missile_target_laser", on);
            Play play = level();
            play.step("down:M");
            List<ScreenObject> missiles = field(renderer(play), "screenMissiles");
            StubGL gl = new StubGL();
            missiles.get(0).draw(gl.gl);
            assertEquals(on ? 3 : 2, gl.draws);
        }
    }

    @Test
    public void testRendererDrawsShipAndMissileAndThePlumeWhileUpIsHeld() throws Exception {
        GLTestRenderer renderer = new GLTestRenderer(app, null);
        renderer.setAssets(new Assets(app.getAssets()));
        StubGL gl = new StubGL();
        renderer.onSurfaceCreated(gl.gl, null);
        renderer.onSurfaceChanged(gl.gl, 1280, 720);
        renderer.onDrawFrame(gl.gl);
        assertEquals(4, gl.draws);
        renderer.doKeyDown(KeyEvent.KEYCODE_DPAD_UP);
        gl.draws = 0;
        renderer.onDrawFrame(gl.gl);
        assertEquals(5, gl.draws);
        renderer.doKeyUp(KeyEvent.KEYCODE_DPAD_UP);
        gl.draws = 0;
        renderer.onDrawFrame(gl.gl);
        assertEquals(4, gl.draws);

        // A surface made again after a pause keeps the one ship and missile.
        renderer.onSurfaceCreated(gl.gl, null);
        gl.draws = 0;
        renderer.onDrawFrame(gl.gl);
        assertEquals(4, gl.draws);

        TextView lives = new TextView(app);
        lives.setText("Lives: 2");
        renderer.setTextViews(null, null, null, lives, null);
        assertEquals("", lives.getText().toString());
    }
}
