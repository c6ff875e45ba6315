package web;

import static org.junit.Assert.assertEquals;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.Cloud;
import cn.elrerex.launcher.QuasanorApp;
import stubs.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class WebClientTest {
    @Test
    public void startResetsThenDocumentsComeCachedThenLive() throws Exception {
        WebClient web = QuasanorApp.instance.webClient;
        Cloud.until(() -> "已重置".equals(web.state)); // TaskRunner 5, posted by the app's start
        CloudServer server = Cloud.start();
        Cloud.file(server, "news.json", "{\"v\":1}".getBytes());
        List<String> got = new ArrayList<>();
        web.load("/news.json", (json, live) -> got.add(live + json));
        Cloud.until(() -> got.size() == 1);
        int gen = web.tracker.generation;
        web.load("/news.json", (json, live) -> got.add(live + json));
        Cloud.until(() -> got.size() == 3);
        assertEquals(List.of("true{\"v\":1}", "false{\"v\":1}", "true{\"v\":1}"), got);
        assertEquals(gen, web.tracker.generation); // same answer: no new generation
        server.stop();
    }
}
