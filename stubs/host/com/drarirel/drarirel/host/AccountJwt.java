/*
 * Recomputes HMAC-SHA256 over a three-part token's header and payload text, requiring an HS256
 * header, and turns decoding, parsing and key failures into null instead of exceptions.
 */
package com.drarirel.drarirel.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Checks the HS256 tokens the app's PushHourlyDoseTask builds with jjwt
 * (signWith(HS256, apiKey) takes the key text as base64 of the key bytes).
 */
final class AccountJwt {

    private AccountJwt() {
    }

    /** The token's "sub" claim when its signature matches the key, else null. */
    static String verifiedSubject(String token, String base64Key) {
        if (token == null || base64Key == null) return null;
        String[] parts = token.split("\\.");
        if (parts.length != 3) return null;
        try {
            Base64.Decoder url = Base64.getUrlDecoder();
            JsonObject header = JsonParser.parseString(new String(url.decode(parts[0]), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            JsonElement alg = header.get("alg");
            if (alg == null || !"HS256".equals(alg.getAsString())) return null;

            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Base64.getMimeDecoder().decode(base64Key), "HmacSHA256"));
            byte[] expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!MessageDigest.isEqual(expected, url.decode(parts[2]))) return null;

            JsonObject claims = JsonParser.parseString(new String(url.decode(parts[1]), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            JsonElement sub = claims.get("sub");
            return sub == null || sub.isJsonNull() ? null : sub.getAsString();
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }
}
