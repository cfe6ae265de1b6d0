/*
 * Holds the fixed endpoint, size limits and origin for the summary service, along with the static
 * checks SummaryClient applies to URLs, access codes, request ids, note text and returned
 * summaries.
 */
package com.zenretec.amazingnotetaker;

import java.net.URI;
import java.nio.charset.StandardCharsets;

final class SummaryPolicy {
  static final String ENDPOINT = "https://summary-api.example/ai-advisor/v1/notes/summary";
  static final int MAX_REQUEST_BYTES = 65536;
  static final int MAX_RESPONSE_BYTES = 65536;
  static final String ORIGIN = "https://appassets.androidplatform.net";

  private SummaryPolicy() {}

  /**
   * Accepts only POST to https on the exact host and raw path, on port 443 or the default port,
   * with no user info, query or fragment; a URL that fails to parse returns false.
   */
  static boolean allows(String url, String method) {
    if (!"POST".equals(method) || url == null) return false;
    try {
      URI uri = new URI(url);
      return "https".equals(uri.getScheme()) && "summary-api.example".equals(uri.getHost())
        && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getRawUserInfo() == null
        && uri.getRawQuery() == null && uri.getRawFragment() == null
        && "/ai-advisor/v1/notes/summary".equals(uri.getRawPath());
    } catch (Exception exception) { return false; }
  }

  static boolean validCode(String code) {
    // A code must be 32 to 128 letters, digits, underscores or hyphens, and must not start with
    // sk-.
    return code != null && !code.startsWith("sk-") && code.matches("[A-Za-z0-9_-]{32,128}");
  }

  static boolean validText(String text) { return boundedText(text, 12000, 48000); }
  static boolean validSummary(String text) { return boundedText(text, 6000, 24000); }
  static boolean validRequestId(String id) { return id != null && id.matches("[A-Za-z0-9_-]{1,80}"); }

  /**
   * Limits are counted in both code points and UTF-8 bytes: 12000 four-byte emoji give 12000 code
   * points and 48000 bytes, exactly at the note limits. Blank or whitespace-only text is rejected.
   */
  private static boolean boundedText(String text, int characters, int utf8Bytes) {
    if (text == null || text.trim().isEmpty() || text.codePointCount(0, text.length()) > characters
      || text.getBytes(StandardCharsets.UTF_8).length > utf8Bytes) return false;
    for (int index = 0; index < text.length(); index++) {
      char value = text.charAt(index);
      // Control characters other than tab, LF and CR are rejected, and so is DEL.
      if ((value < 0x20 && value != '\n' && value != '\r' && value != '\t') || value == 0x7f) return false;
      if (Character.isHighSurrogate(value)) {
        // A high surrogate must be followed by a low one and consumes it; a lone surrogate of
        // either kind is rejected.
        if (index + 1 >= text.length() || !Character.isLowSurrogate(text.charAt(++index))) return false;
      } else if (Character.isLowSurrogate(value)) return false;
    }
    return true;
  }
}
