/*
 * Opens the applet page in an AppletHost window and drives it with a Robot that moves the real
 * pointer and reads screen pixels. It also scans all live threads for bmenu.run to tell whether
 * the animation is running. Each test polls with within() until the expected pixels or thread
 * state appear or a deadline passes. closeWindow shuts the window after every test, so each test
 * starts from a fresh applet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Robot;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

/**
 * Opens the shipped page through the applet host, as the README's start command does, and works
 * the applet with the real pointer (java.awt.Robot), whose events reach it through AWT.
 */
public class bmenuTest {
    // web/index.html: a 699 by 699 applet whose tint is 0x000699; its centre is (349, 349)
    private static final int CENTRE = 349;
    /**
     * pixel() drops alpha, so these are plain 24-bit RGB values.
     */
    private static final int WHITE = 0xffffff, BLACK = 0, TINT = 0x000699;

    private Robot robot;
    private AppletHost host;

    /** Opens the page with the pointer away from the window. */
    private void open(String page) throws Exception {
        host = new AppletHost(page);
        robot = new Robot();
        // Screen point (1000, 1000) is taken to lie outside the window, so the applet starts with
        // no pointer over it.
        robot.mouseMove(1000, 1000);
    }

    @After
    public void closeWindow() throws Exception {
        if (host != null) {
            // host stays null if open() failed before creating it. invokeAndWait runs stop,
            // destroy and dispose on the AWT event thread and waits for them, so the window is
            // gone before the next test.
            EventQueue.invokeAndWait(host::close);
        }
    }

    private int pixel(int x, int y) {
        Point at = host.applet.getLocationOnScreen();
        // Reads the screen rather than the applet's buffer, so it sees only what is actually
        // shown; the mask strips alpha so results compare equal to the constants.
        return robot.getPixelColor(at.x + x, at.y + y).getRGB() & 0xffffff;
    }

    private void pointAt(int x, int y) {
        Point at = host.applet.getLocationOnScreen();
        robot.mouseMove(at.x + x, at.y + y);
    }

    /**
     * The test holds no handle to the applet's thread, so it looks for any live thread with
     * bmenu.run on its stack; once run returns, that thread no longer matches.
     */
    private static boolean animating() {
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
            .anyMatch(call -> call.getClassName().equals("bmenu") && call.getMethodName().equals("run")));
    }

    private static boolean within(int seconds, BooleanSupplier condition) throws InterruptedException {
        // Checks every 20 ms until the deadline; the final check after the loop still counts a
        // condition that turns true during the last sleep.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; ) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** Whether a ball covers one of the four points 160 pixels from the centre: none does when zoomed out. */
    private boolean ballsAwayFromCentre() {
        // With CENTRE 349, the four points are (189, 349), (509, 349), (349, 189) and (349, 509).
        return pixel(CENTRE - 160, CENTRE) != BLACK || pixel(CENTRE + 160, CENTRE) != BLACK
            || pixel(CENTRE, CENTRE - 160) != BLACK || pixel(CENTRE, CENTRE + 160) != BLACK;
    }

    @Test
    public void startDrawsTheBallsFromTheTextureOverTheBackdrop() throws Exception {
        open("web/index.html");
        // Checked at once after open, because start() should already have launched the thread.
        assertTrue(animating());
        assertTrue("a white ball from the texture at the centre, the backdrop in the corner",
                   within(5, () -> pixel(CENTRE, CENTRE) == WHITE && pixel(0, 0) == BLACK));
    }

    @Test
    public void withTheMouseAwayTheCubeZoomsOutAndStops() throws Exception {
        open("web/index.html");
        assertTrue("the animation thread ends", within(5, () -> !animating()));
        // Once zoomed out, all the balls stand at the centre, so the centre shows a ball's white.
        assertEquals(WHITE, pixel(CENTRE, CENTRE));
        assertTrue("all balls stand at the centre", !ballsAwayFromCentre());
    }

    @Test
    public void theMouseStartsItZoomsInTurnsAndPointsAtABall() throws Exception {
        open("web/index.html");
        assertTrue(within(5, () -> !animating()));

        // Screen point (379, 369) in applet coordinates, close to the centre.
        pointAt(CENTRE + 30, CENTRE + 20);
        assertTrue("moving near the centre starts the animation", within(5, () -> animating()));
        assertTrue("the cube zooms in", within(5, this::ballsAwayFromCentre));
        // A sample at (249, 249); a later different colour there shows movement.
        int before = pixel(CENTRE - 100, CENTRE - 100);
        assertTrue("the cube turns", within(5, () -> pixel(CENTRE - 100, CENTRE - 100) != before));
        // Allows up to 10 s because a ball has to turn under the pointer before it can be picked.
        assertTrue("the ball under the pointer shows the tint under a hand cursor",
                   within(10, () -> host.applet.getCursor().getType() == Cursor.HAND_CURSOR
                                    && pixel(CENTRE + 30, CENTRE + 20) == TINT));

        robot.mouseMove(1000, 1000);
        assertTrue("leaving zooms out and stops again", within(5, () -> !animating()));
    }

    @Test
    public void aPageWhoseTextureIsMissingShowsNoBalls() throws Exception {
        Path folder = Files.createTempDirectory("bmenu");
        // The copy sits alone in a fresh folder that becomes the document and code base, so any
        // texture the page names relative to it is absent, while the class still loads from the
        // class path.
        Path page = Files.copy(Paths.get("web/index.html"), folder.resolve("index.html"));
        open(page.toString());
        assertTrue(within(5, () -> !animating()));
        assertEquals(BLACK, pixel(CENTRE, CENTRE));
    }
}
