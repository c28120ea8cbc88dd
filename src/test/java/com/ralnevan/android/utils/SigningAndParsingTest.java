/*
 * Checks the helper rules under the SDK's requests: OAuth signing rebuilt by hand with HMAC-SHA1,
 * SHA-1 and HMAC hashing, parsing of ngcore URLs into Bundles, the Ralnevan enum conversions, and
 * the JSON round trip of Error.
 */
package com.ralnevan.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The rules under the SDK's requests: OAuth signing, hashes, ngcore URL parsing, enum conversions. */
@RunWith(RobolectricTestRunner.class)
public class SigningAndParsingTest {

	@Test
	public void oauthSignsTheSortedEncodedParametersWithBothSecrets() throws Exception {
		Credentials credentials = new Credentials();
		credentials.setConsumerKey("key");
		credentials.setConsumerSecret("consumer secret");
		credentials.setToken("tok");
		credentials.setTokenSecret("token&secret");
		OAuth oauth = new OAuth();
		oauth.setCredentials(credentials);
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("b", "x y");
		params.put("a", "1");
		// completeRequest adds the oauth_ parameters and the signature to the given ones, and all
		// of them can be read afterwards as one query string.
		oauth.completeRequest("GET", "https://host.example/_sdk_auth", params);

		TreeMap<String, String> sent = new TreeMap<String, String>();
		String signature = null;
		// Splits the query into pairs, keeping every value except the signature in its sent, still
		// encoded form, sorted by key.
		for (String pair : oauth.getQueryStrings().split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv[0].equals("oauth_signature")) {
				signature = URLDecoder.decode(kv[1], "UTF-8");
			} else {
				sent.put(kv[0], kv[1]);
			}
		}
		// The space in "x y" is sent form-encoded as "+".
		assertEquals("x+y", sent.get("b"));
		assertEquals("key", sent.get("oauth_consumer_key"));
		assertEquals("tok", sent.get("oauth_token"));
		// Base string as the test rebuilds it: the method, the encoded URL and the encoded sorted
		// query, joined by "&".
		StringBuilder query = new StringBuilder();
		for (String key : sent.keySet()) {
			query.append(query.length() == 0 ? "" : "&").append(key).append('=').append(sent.get(key));
		}
		String base = "GET&" + URLEncoder.encode("https://host.example/_sdk_auth", "UTF-8") + "&"
				+ URLEncoder.encode(query.toString(), "UTF-8");
		Mac mac = Mac.getInstance("HmacSHA1");
		// The key is the consumer secret and the token secret joined by "&" without encoding, so
		// the "&" inside "token&secret" stays as it is.
		mac.init(new SecretKeySpec("consumer secret&token&secret".getBytes(), "HmacSHA1"));
		assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes())), signature);
	}

	@Test
	public void cryptHashes() {
		// sha1Hex gives lowercase hex, while hmacSHA1 gives Base64 of the digest.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Crypt.sha1Hex("abc"));
		assertEquals("7/zfauXrL6LSdBbV8YTfnCWafHk=", Crypt.hmacSHA1("Jefe", "what do ya want for nothing?"));
	}

	@Test
	public void ngcoreUrlsGiveTheirDecodedQueryAndFragmentParameters() {
		// When a key appears in both the query and the fragment, the fragment's value wins
		// (user_id 7, then 8); values are percent-decoded, and a key without "=" maps to "".
		Bundle all = UrlUtils.parseUrl("ngcore:///session_callback?user_id=7&url=http%3A%2F%2Fh%2Fa%3Fb%3D1#user_id=8&login_complete");
		assertEquals("8", all.getString("user_id"));
		assertEquals("http://h/a?b=1", all.getString("url"));
		assertEquals("", all.getString("login_complete"));

		// parseFragment reads only the part after "#", so the query's x is absent.
		Bundle fragment = UrlUtils.parseFragment("ngcore:///iab_purchase?x=1#product_id=p%201&order_id=9");
		assertEquals("p 1", fragment.getString("product_id"));
		assertEquals("9", fragment.getString("order_id"));
		assertNull(fragment.getString("x"));
	}

	@Test
	public void regionsServerModesAndMarketCodesConvertBothWays() {
		for (Ralnevan.ServerMode mode : Ralnevan.ServerMode.values()) {
			assertEquals(mode, Ralnevan.ServerMode.fromInt(mode.toInt()));
		}
		// An int outside the known modes gives UNKNOWN instead of throwing.
		assertEquals(Ralnevan.ServerMode.UNKNOWN, Ralnevan.ServerMode.fromInt(9));
		assertEquals(Ralnevan.Region.TW, Ralnevan.Region.fromInt(Ralnevan.Region.TW.ordinal()));
		assertEquals(Ralnevan.Region.CN, Ralnevan.Region.fromString("CN"));
		// Region names match case-sensitively, and the unmatched "cn" falls back to JP.
		assertEquals(Ralnevan.Region.JP, Ralnevan.Region.fromString("cn"));
		// Market codes are trimmed before matching, and an unknown code falls back to RALNEVAN.
		assertEquals(Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET, Ralnevan.MarketCode.fromString(" AMKT "));
		assertEquals(Ralnevan.MarketCode.RALNEVAN, Ralnevan.MarketCode.fromString("other"));
	}

	@Test
	public void errorsTravelAsJson() throws Exception {
		Error error = Error.createFromJson(new JSONObject("{\"code\":403,\"description\":\"forbidden\"}"));
		assertEquals(403, error.getCode());
		// toJson writes code before description, the same order as the input.
		assertEquals("{\"code\":403,\"description\":\"forbidden\"}", error.toJson().toString());
		// The file name drops the path, the extension and the query.
		assertEquals("ralnevan_bar_game", FileParse.getInstance().getFileName("http://h/img/ralnevan_bar_game.png?v=2"));
	}
}
