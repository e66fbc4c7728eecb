package com.alvilin.plugincenter.parsers.plugins.videoplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FunshionMp4ParserTest {

    /**
     * A missing key gives a 404; an empty string gives a 200 with no body.
     */
    static Map<String, String> fixtures = new HashMap<>();
    /**
     * The server thread appends while the test thread reads, and the definition report arrives
     * from a background thread, so the list must tolerate concurrent access.
     */
    static List<String> asked = new CopyOnWriteArrayList<>();

    static final String WEB = "/ajax/get_webplayinfo/7/8/mp4";
    /**
     * Two episodes: number 1 offers only highdvd, and number 3 offers dvd and highdvd.
     */
    static final String EPISODES = "[{\"number\":\"1\",\"mpurls\":{\"highdvd\":{\"url\":\"one\"}}},"
            + "{\"number\":\"3\",\"mpurls\":{\"dvd\":{\"url\":\"d\"},\"highdvd\":{\"url\":\"h\"}}}]";

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is then read back for the proxy
        // setting.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getRawQuery());
            String body = fixtures.get(exchange.getRequestURI().getPath());
            // -1 tells the server that no body follows, so the empty feedback fixture is sent as a
            // bodyless 200.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.isEmpty() ? -1 : body.length());
            if (body != null) {
                exchange.getResponseBody().write(body.getBytes());
            }
            exchange.close();
        });
        server.start();
        // These properties make HttpURLConnection route plain http requests to this server, so
        // hosts such as "v" are never resolved.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    @Before
    public void setUp() {
        fixtures.clear();
        asked.clear();
        // The report endpoint answers 200 with no body, so the background report does not fail.
        fixtures.put("/feedback/hd", "");
        fixtures.put(WEB, "{\"token\":\"T\",\"fsps\":[{\"clarity\":\"dvd\",\"url\":\"fsp://a|x\"},"
                + "{\"clarity\":\"super-dvd\",\"url\":\"fsp://c|x\"}]}");
        fixtures.put("/query/v1/mp4/a.json", "{\"playlist\":[{\"urls\":[\"a1\",\"a2\"]}]}");
        fixtures.put("/query/v1/mp4/c.json", "{\"playlist\":[{\"urls\":[\"c1\"]}]}");
    }

    FunshionMp4Parser parser = new FunshionMp4Parser(RuntimeEnvironment.getApplication());

    JSONObject run(String task) throws Exception {
        return parser.executeTask(new JSONObject(task));
    }

    String first(String task) throws Exception {
        return run(task).getJSONArray("playlist").getString(0);
    }

    @Test
    public void mp4RouteAnswersTheAskedDefinitionOrTheNextLower() throws Exception {
        JSONObject answer = run("{command:parse_video,url:'http://v/vplay/m-7.e-8/',definition:3}");
        // The mp4 answer also carries titles and trailer as 0, and the query is expected to send
        // the token T with empty mac and tm.
        assertEquals("{\"playlist\":[\"c1\"],\"titles\":0,\"trailer\":0}", answer.toString());
        assertTrue(asked.contains("/query/v1/mp4/c.json?clifz=fun&mac=&tm=&token=T"));
        // highdvd is not offered, so definition 2 falls back to dvd; either of a1 or a2 is
        // accepted.
        assertTrue(first("{command:parse_video,url:'http://v/vplay/m-7.e-8/',definition:2}").matches("a[12]"));
        assertEquals("c1", first("{command:parse_video,url:'http://v/vplay/m-7.e-8/',definition:0}"));
        // Definition 0, or no definition at all, picks the highest offered, which here is
        // super-dvd.
        assertEquals("c1", first("{command:parse_video,url:'http://v/play/7/8'}"));
        // Once the second clarity is "tv", the default choice falls to the dvd entry.
        fixtures.put(WEB, fixtures.get(WEB).replace("super-dvd", "tv"));
        assertTrue(first("{command:parse_video,url:'http://v/play/7/8'}").matches("a[12]"));
    }

    @Test
    public void m3u8FallbackReadsEachPinfosLayout() throws Exception {
        // Without the web play info the mp4 route gets a 404, and the parser turns to /media/ with
        // the film id taken from the URL.
        fixtures.remove(WEB);
        fixtures.put("/media/", "{\"data\":{\"pinfos\":{\"number\":\"3\",\"mpurls\":{\"dvd\":{\"url\":\"d\"}}}}}");
        assertEquals("{\"playlist\":[\"d\"]}", run("{command:parse_video,url:'http://v/play/55/3',definition:1}").toString());
        assertTrue(asked.contains("/media/?cli=ipad&ver=1.1.2.6&jk=0&mid=55"));
        // Here pinfos nests the episode list under content.gylang; /55/3 selects episode 3, and
        // its highest definition is highdvd ("h").
        fixtures.put("/media/", "{\"data\":{\"pinfos\":{\"content\":{\"gylang\":{\"fsps\":" + EPISODES + "}}}}}");
        assertEquals("h", first("{command:parse_video,url:'http://v/play/55/3'}"));
        fixtures.put("/media/", "{\"data\":{\"pinfos\":{\"fsps\":" + EPISODES + "}}}");
        // A URL without an episode number takes episode 1, whose only address is highdvd, even
        // though definition 1 was asked for.
        assertEquals("one", first("{command:parse_video,url:'http://v/play/55',definition:1}"));
    }

    @Test
    public void definitionReportNamesTheDefinitionsWithAddresses() throws Exception {
        String url = URLEncoder.encode("http://v/play/7/8", "UTF-8");
        run("{command:parse_video,url:'http://v/play/7/8',category:4,id:'7',site:'s'}");
        // hds lists the offered definitions as numbers: dvd and super-dvd give 1,3, and episode
        // 3's dvd and highdvd give 1,2. The report is sent in the background, so the test polls
        // for it.
        assertTrue(askedSoon("/feedback/hd?cid=4&pid=7&site=s&url=" + url + "&hds=1,3"));
        fixtures.remove(WEB);
        fixtures.put("/media/", "{\"data\":{\"pinfos\":{\"fsps\":" + EPISODES + "}}}");
        run("{command:parse_video,url:'http://v/play/55/3',category:4,id:'55',site:'s'}");
        url = URLEncoder.encode("http://v/play/55/3", "UTF-8");
        assertTrue(askedSoon("/feedback/hd?cid=4&pid=55&site=s&url=" + url + "&hds=1,2"));
        asked.clear();
        // Without category, id and site no report is expected; the sleep gives a background sender
        // time to show itself.
        run("{command:parse_video,url:'http://v/play/55/3'}");
        Thread.sleep(500);
        assertFalse(asked.stream().anyMatch(path -> path.startsWith("/feedback")));
    }

    @Test
    public void otherCommandGetsNull() throws Exception {
        // Only parse_video is handled; any other command returns null.
        assertNull(run("{command:parse_page,url:'http://v/play/7/8'}"));
    }

    boolean askedSoon(String request) throws Exception {
        // Polls at most 50 times, 100 ms apart, so a missing request fails the test after about 5
        // seconds.
        for (int i = 0; i < 50 && !asked.contains(request); i++) {
            Thread.sleep(100);
        }
        return asked.contains(request);
    }
}
