package cn.m4399.operate.support.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.m4399.operate.JsonModel;
import cn.m4399.operate.Platform;
import cn.m4399.operate.provider.ServerConfig;
import cn.m4399.operate.stub.PlatformServer;
import cn.m4399.operate.support.AlResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private static final String CONFIG_URL = "https://m.gameapi.example/openapiv2/init-config.html";
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        server = Platform.start();
        server.games.add("game-1");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("operate.server");
    }

    private AlResult<ServerConfig> requestConfig(String gid) throws InterruptedException {
        Platform.Capture<ServerConfig> capture = new Platform.Capture<>();
        HttpRequest.create().url(CONFIG_URL).param("gid", gid).execute(ServerConfig.class, capture);
        return capture.await();
    }

    @Test
    public void successIsParsedIntoTheModel() throws Exception {
        server.ballEnabled = true;
        AlResult<ServerConfig> result = requestConfig("game-1");

        assertTrue(result.success());
        assertEquals(200, result.code());
        assertTrue(result.data().ballConfig.enabled);
        assertEquals(server.url() + "/pages/user-center.html", result.data().ballConfig.userCenterUrl);
    }

    @Test
    public void failureCodeOfTheBodyIsTheResultCode() throws Exception {
        AlResult<ServerConfig> result = requestConfig("unknown");

        assertFalse(result.success());
        assertFalse(result.isNetworkError());
        assertEquals(404, result.code());
        assertEquals("unknown game: unknown", result.message());
    }

    @Test
    public void unreachableServerIsANetworkError() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        System.setProperty("operate.server", "http://127.0.0.1:" + closedPort);

        AlResult<ServerConfig> result = requestConfig("game-1");

        assertTrue(result.isNetworkError());
        assertFalse(result.success());
        assertNull(result.data());
    }

    @Test
    public void probeSucceedsOnAPageAndSendHandsBackTheBody() throws Exception {
        Platform.Capture<JsonModel> probe = new Platform.Capture<>();
        HttpRequest.newProbe().url("https://login.example/pages/login.html").execute(JsonModel.class, probe);
        assertTrue(probe.await().success());

        Platform.Capture<HttpResponse> raw = new Platform.Capture<>();
        HttpRequest.create().url(CONFIG_URL).param("gid", "game-1").send(raw);
        assertEquals(200, raw.await().data().json().optInt("code"));
    }
}
