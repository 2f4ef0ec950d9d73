/*
 * Sends signed JSON POST requests to the configured site and returns the parsed JSON reply. Each
 * call makes a timestamp and a random nonce and signs them with the exact body using HMAC-SHA256
 * keyed by api_secret. The timestamp, nonce and signature go in X-Calrarel headers to
 * site_url/api/<path>. Redirects are never followed, so a 3xx status fails like any other non-200.
 */
package ru.calrarel.sync;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class CalrarelHttp {
    private final HttpClient client = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NEVER)
            .connectTimeout(Duration.ofSeconds(7))
            .build();
    private final CalrarelConfig config;
    private final SecureRandom rng = new SecureRandom();

    public CalrarelHttp(CalrarelConfig config) { this.config = config; }

    public JsonObject post(String path, JsonObject body) throws Exception {
        String json = body.toString();
        String timestamp = Long.toString(Instant.now().getEpochSecond());
        // 18 random bytes give a 36-character hex nonce, so two posts with the same body in the
        // same second still sign differently.
        byte[] nonceBytes = new byte[18]; rng.nextBytes(nonceBytes);
        String nonce = HexFormat.of().formatHex(nonceBytes);
        // A new Mac per call keeps concurrent posts from sharing one Mac instance, which is not
        // thread-safe.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(config.api_secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The signed text is timestamp, newline, nonce, newline, body, so the body sent below must
        // be exactly this json string.
        byte[] signed = (timestamp + "\n" + nonce + "\n" + json).getBytes(StandardCharsets.UTF_8);
        String signature = HexFormat.of().formatHex(mac.doFinal(signed));

        HttpRequest req = HttpRequest.newBuilder(URI.create(config.site_url.replaceAll("/+$", "") + "/api/" + path))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json; charset=utf-8")
                .header("X-Calrarel-Timestamp", timestamp)
                .header("X-Calrarel-Nonce", nonce)
                .header("X-Calrarel-Signature", signature)
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Only the first 150 characters of the error body go into the exception message.
        if (res.statusCode() != 200) throw new IllegalStateException("website HTTP " + res.statusCode() + " for " + path + " (" + res.body().substring(0, Math.min(150, res.body().length())) + ")");
        JsonObject response = JsonParser.parseString(res.body()).getAsJsonObject();
        // A 200 reply that is not a JSON object, or that carries an error field, also throws.
        if (response.has("error")) throw new IllegalStateException("website response: " + response.get("error").getAsString());
        return response;
    }
}
