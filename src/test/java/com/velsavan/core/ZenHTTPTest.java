/*
 * Exercises ZenHTTP's three POST forms against the local server's /api3/sdk_config: a sync call
 * that returns the body string, a sync call that returns an HTTPResult, and an async call with an
 * HTTPCallback. The assertions check what the server recorded: the "z-sdk" version header, gzip
 * encoding on the large body only, no "z-content-encrypted" header, and a body equal to the
 * original JSON.
 */
package com.velsavan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velsavan.core.network.HTTPCallback;
import com.velsavan.core.network.HTTPResult;
import com.velsavan.core.network.ZenHTTP;
import com.velsavan.server.SdkServer;
import com.velsavan.testing.FreshSandboxRunner;
import com.velsavan.testing.SdkStart;
import com.velsavan.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(FreshSandboxRunner.class)
public class ZenHTTPTest {
    private static final String URL = "http://127.0.0.1:" + SdkServer.PORT + "/api3/sdk_config";

    @Test
    public void postsJsonWithSdkHeaderAndGzipsLargeBodies() throws Exception {
        SdkServer server = SdkStart.startServer();
        try {
            SdkStart.initZenApp(false);
            // About 2,000 pad characters make the body large enough to be gzipped, while the "{}"
            // body below is sent uncompressed.
            String large = "{\"channel\":\"googleplay\",\"pad\":\"" + new String(new char[2000]).replace('\0', 'p') + "\"}";
            String answer = ZenHTTP.INSTANCE.postJsonToUrlWithResultSync(null, large, URL);
            // The answer holds a "core" section but no ZENAd section.
            assertTrue(answer.contains("\"core\"") && !answer.contains("ZENAd"));

            SdkServer.Request request = server.requests("/api3/sdk_config").get(0);
            assertEquals("5.38.10", request.header("z-sdk"));
            assertEquals("gzip", request.header("Content-Encoding"));
            assertNull(request.header("z-content-encrypted"));
            assertEquals(large, request.body);

            HTTPResult small = ZenHTTP.INSTANCE.postJsonToUrlWithHTTPResultSync(null, "{}", URL);
            assertEquals(200, small.getRespCode());
            assertNull(server.requests("/api3/sdk_config").get(1).header("Content-Encoding"));

            AtomicReference<HTTPResult> async = new AtomicReference<>();
            // The failure callback does nothing, so a failed request leaves the reference null and
            // the wait below never succeeds.
            ZenHTTP.INSTANCE.postJsonToUrl("{}", URL, new HTTPCallback() {
                @Override
                public void onHTTPResponse(HTTPResult result) {
                    async.set(result);
                }

                @Override
                public void onHTTPFailure(Throwable e) {
                }
            });
            Wait.until(() -> async.get() != null);
            assertTrue(async.get().getBody().contains("server-default"));
        } finally {
            server.stop();
        }
    }
}
