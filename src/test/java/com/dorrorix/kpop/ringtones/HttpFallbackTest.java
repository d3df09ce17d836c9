/*
 * Exercises HttpRequest's retry and cache through HttpGetService.searchRingtone and a direct mp3
 * download. The stub server is set to fail, or stall, on the primary address, and its request log
 * shows the retry going to a different host and path. setUp waits for the app's config task before
 * clearing the log and cache, so the first search reaches the server; requests filters the log by
 * text because start-up requests may still arrive.
 */
package com.dorrorix.kpop.ringtones;

import com.dorrorix.kpop.ringtones.common.Commons;
import com.dorrorix.kpop.ringtones.model.Ringtone;
import com.dorrorix.kpop.ringtones.request.HttpGetService;
import com.dorrorix.kpop.ringtones.request.HttpRequest;
import com.dorrorix.kpop.ringtones.request.URLBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;
import stubserver.StubServerRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * HttpRequest: a request that fails on its server is retried once on the fallback domain, and
 * answers are cached by request.
 */
@RunWith(StubServerRunner.class)
public class HttpFallbackTest {

    @Before
    public void setUp() {
        assertTrue(Device.waitForConfig());
        StubServer.reset();
        // Without clearing the cache, an earlier answer could make the first search skip the
        // server.
        HttpRequest.cleanCache();
        Commons.initPrivateKey(null);
    }

    @After
    public void tearDown() {
        StubServer.reset();
    }

    /** The requests the server replacement got that contain the text (the app's start may still be asking). */
    private static List<String> requests(String text) {
        List<String> found = new ArrayList<>();
        for (String request : StubServer.log()) if (request.contains(text)) found.add(request);
        return found;
    }

    @Test
    public void failedRequestsRetryOnFallbackDomainAndRepeatsComeFromCache() throws Exception {
        // Only the primary search path returns 500; the fallback address answers normally.
        StubServer.setMode("api-primary.example/minringtone/rest/search", "500");
        List<String> names = new ArrayList<>();
        for (Ringtone r : HttpGetService.searchRingtone("love", 1)) names.add(r.getName());
        assertEquals(Arrays.asList("Love Signal", "Love Wave", "Endless Love", "Love Forever"), names);
        List<String> log = requests("search?q=love");
        // Exactly two: the primary attempt, then one retry.
        assertEquals(2, log.size());
        assertTrue(log.get(0), log.get(0).startsWith("GET http://api-primary.example/minringtone/rest/search?q=love&"));
        assertTrue(log.get(1), log.get(1).startsWith("GET http://203.0.113.10/ringtonegz/rest/search?q=love&"));
        // The retry differs from the first request in host and path and adds error=true at the
        // end.
        assertTrue(log.get(1), log.get(1).endsWith("&error=true"));

        // The same search again is answered from the cache.
        assertEquals(4, HttpGetService.searchRingtone("love", 1).size());
        // Still two requests, so the repeated search did not reach the server.
        assertEquals(2, requests("search?q=love").size());

        // An mp3 missing on its storage comes from the fallback storage.
        StubServer.reset();
        StubServer.setMode("storage.example/ringstorage/kpop/song-01.mp3", "404");
        byte[] mp3;
        try (InputStream in = HttpRequest.sendGetInputStream(URLBuilder.getInstance().download().with("kpop/song-01.mp3").url())) {
            mp3 = in.readAllBytes();
        }
        assertTrue(mp3.length > 0);
        // Exactly one retry, to the other host with the same path.
        assertEquals(Arrays.asList("GET http://storage.example/ringstorage/kpop/song-01.mp3",
                "GET http://203.0.113.20/ringstorage/kpop/song-01.mp3"), requests(".mp3"));
    }

    @Test
    public void aServerThatStallsIsLeftForTheFallbackDomain() {
        // The search still returns four results, so a stalled primary is given up, and the second
        // logged request is the fallback.
        StubServer.setMode("api-primary.example/minringtone/rest/search", "stall");
        assertEquals(4, HttpGetService.searchRingtone("love", 1).size());
        assertTrue(requests("search?q=love").get(1).startsWith("GET http://203.0.113.10/ringtonegz/rest/search?q=love&"));
    }
}
