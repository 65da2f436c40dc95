/*
 * Drives the app's timer and HTTP server from Lua through the function stored at _G[-1], which
 * takes names and arguments. Timer checks advance Robolectric's paused main looper by set amounts
 * of virtual time. Server checks send requests from another thread, so the main looper stays free
 * to run the Lua handler. They then compare the HTTP reply with what the handler left in Lua
 * globals.
 */
package com.prinovik.v1x;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;

/** The timer and the HTTP server, driven by a Lua program. */
@RunWith(RobolectricTestRunner.class)
public class TimerServerTest {
    @Test
    public void timerCallsTimerWithItsIdOnceTheDelayHasPassed() throws Exception {
        JApp app = LuaApp.bootWith("fired = ''\nfunction Timer(id) fired = fired .. id .. ';' end");
        // Timer 3 is cancelled before any time passes, so only ids 1 and 2 can ever be appended to
        // fired.
        LuaApp.eval(app, "local J = _G[-1] J('JApp', 'JTimer', 'start', 1, 1000) J('JApp', 'JTimer', 'start', 2, 3000)"
                + " J('JApp', 'JTimer', 'start', 3, 500) J('JApp', 'JTimer', 'cancel', 3)");
        // status reads true only while a timer is still pending: timer 1 waits, timer 3 was
        // cancelled.
        assertEquals("true false", LuaApp.eval(app, "local J = _G[-1] return tostring(J('JApp', 'JTimer', 'status', 1))"
                + " .. ' ' .. tostring(J('JApp', 'JTimer', 'status', 3))"));
        // After 1100 ms only the 1000 ms timer is due, so fired holds "1;" and timer 2 still
        // reports true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("1;", LuaApp.eval(app, "return fired"));
        assertEquals("false true", LuaApp.eval(app, "local J = _G[-1] return tostring(J('JApp', 'JTimer', 'status', 1))"
                + " .. ' ' .. tostring(J('JApp', 'JTimer', 'status', 2))"));
        // The clock now stands at 3100 ms, past timer 2's 3000 ms delay, so Timer(2) runs as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("1;2;", LuaApp.eval(app, "return fired"));
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose any free port; closing the socket on return leaves that
        // port open for the server to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Sends a GET from another thread while the main looper runs the Lua side. */
    private static HttpURLConnection get(String url) throws Exception {
        return LuaApp.offMain(() -> {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestProperty("X-Test", "yes");
            // Reading the response code sends the request and waits for the reply still off the
            // main thread, so later header and body reads on the caller's side have data ready.
            c.getResponseCode();
            return c;
        });
    }

    private static byte[] body(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void serverAnswersEachRequestWithTheProgramsTable() throws Exception {
        int port = freePort();
        // The handler saves each request's fields in the global seen; /bin returns three raw bytes
        // and no status_code.
        JApp app = LuaApp.bootWith("function Server.serve(r)\n"
                + "  seen = r.method .. ' ' .. r.uri .. ' ' .. tostring(r.body) .. ' ' .. r.headers['x-test'] .. ' ' .. tostring(r.session ~= nil)\n"
                + "  if r.uri == '/bin' then return {mime_type = 'application/octet-stream', body = '\\0\\255\\1'} end\n"
                + "  return {status_code = 201, mime_type = 'text/plain', body = 'hi ' .. r.uri, headers = {['X-Lua'] = 'yes'}}\n"
                + "end");
        LuaApp.eval(app, "_G[-1]('JApp', 'JServer', 'start', " + port + ")");
        HttpURLConnection c = get("http://127.0.0.1:" + port + "/page?a=1");
        assertEquals(201, c.getResponseCode());
        assertEquals("text/plain", c.getContentType());
        assertEquals("yes", c.getHeaderField("X-Lua"));
        assertEquals("hi /page", new String(body(c), "UTF-8"));
        // The query is split off the uri and shows up as the body, a=1, and the X-Test header
        // arrives under the lower-case key x-test.
        assertEquals("GET /page a=1 yes true", LuaApp.eval(app, "return seen"));
        // a table without status_code answers 200
        c = get("http://127.0.0.1:" + port + "/bin");
        assertEquals(200, c.getResponseCode());
        // Lua's \0\255\1 are decimal escapes, so the body should arrive as the bytes 0, 255, 1
        // unchanged.
        assertArrayEquals(new byte[] {0, (byte) 255, 1}, body(c));

        // A second start while running raises a Lua error; pcall returns its message as e.
        assertTrue(LuaApp.eval(app, "local ok, e = pcall(_G[-1], 'JApp', 'JServer', 'start', " + port + ") return e")
                .contains("server is already started"));
        LuaApp.eval(app, "_G[-1]('JApp', 'JServer', 'close')");
        // The bind throws, and the test fails, unless close released the port.
        new ServerSocket(port).close();
        // Once closed the server is gone, so a second close raises an error.
        assertTrue(LuaApp.eval(app, "local ok, e = pcall(_G[-1], 'JApp', 'JServer', 'close') return e").contains("server is null"));
    }
}
