/*
 * Sends the game's HTTP traffic through a proxy pointing at a local ScoreServer and checks the
 * encoded score that arrives. With nothing listening, submitScore throws IOException and the
 * game-over flow still completes. The proxy properties are cleared after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class ScoreServerTest {

    /**
     * These properties apply to the whole JVM, so every HTTP connection the game opens goes to
     * this local port.
     */
    private static void useProxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @After
    public void noProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * The submission's tail after the game's name: in the XOR chain each char is masked with the
     * one before it, and the name part ends with ';'.
     */
    @Test
    public void aNamedScoreReachesTheServerEncoded() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from the server's address.
        ScoreServer scores = new ScoreServer(0);
        try {
            useProxy(scores.server.getAddress().getPort());
            GameTest.gameOver("zed", 260);
            Emulator.waitFor(() -> scores.submissions.size() == 1);
            // Only the part after the first encoded char is compared, and its hex form is matched
            // without the 0x prefix.
            String tail = GameCanvas.xorEncode(";zed;260;nokia;sk".toCharArray()).substring(1);
            String encoded = scores.submissions.get(0);
            assertTrue(encoded.startsWith("0x"));
            assertTrue(encoded.endsWith(GameCanvas.toHexString(tail.toCharArray()).substring(2)));
            // This direct call is the server's second submission, so it answers "ok 2".
            assertEquals("ok 2", GameCanvas.submitScore("zed", 260));
        } finally {
            scores.server.stop(0);
        }
        Emulator.press(Canvas.KEY_NUM5);
    }

    @Test
    public void withNoServerSubmitFailsAndTheGameStillShowsTheTable() throws Exception {
        int port;
        // A port is taken and released at once, so nothing listens there and the submission fails
        // to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        useProxy(port);
        try {
            GameCanvas.submitScore("zed", 260);
            fail();
        } catch (IOException expected) {
        }
        GameTest.gameOver("zed", 260);
        Emulator.press(Canvas.KEY_NUM5);
    }
}
