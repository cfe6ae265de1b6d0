/*
 * Tests SummaryClient with no network: the connection factory always throws, and the pending code
 * source blocks on a latch so requests stay open until the test releases it. Results arrive in a
 * queue as "id:reason" strings, in delivery order. The tests cover cancelling, closing, timeouts,
 * refusals before any connection, and which status and body pairs validateResponse accepts.
 */
package com.zenretec.amazingnotetaker;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

final class SummaryClientTest {
  private static final String CODE = "a".repeat(32);
  private final CountDownLatch hold = new CountDownLatch(1);
  private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
  /**
   * Reads only "reason", so it suits the failure results these tests expect.
   */
  private final SummaryClient.Listener listener = (id, response) -> results.add(id + ":" + response.getString("reason"));
  /** Holds each request pending in Codes, so no connection is ever opened. */
  private final SummaryClient.Codes pending = () -> { hold.await(); return CODE; };

  private static SummaryClient client(SummaryClient.Codes codes, long timeoutMillis) {
    return new SummaryClient(codes, () -> { throw new IllegalStateException("no network in tests"); }, timeoutMillis);
  }

  @Test void cancelGivesEachPendingRequestOneCancelledResult() throws Exception {
    try (SummaryClient client = client(pending, 10000)) {
      client.start("a", "text", listener);
      // "other" names no started request, and the expected list shows it gives no result.
      client.cancel("other");
      client.cancel("a");
      client.start("b", "text", listener);
      client.start("c", "text", listener);
      client.cancel("c");
      hold.countDown();
      // Gives the released workers time to deliver before the queue is copied.
      Thread.sleep(200);
      assertEquals(List.of("a:cancelled", "b:cancelled", "c:cancelled"), new ArrayList<>(results));
    }
  }

  @Test void closeSilencesPendingAndLaterRequests() throws Exception {
    SummaryClient client = client(pending, 10000);
    client.start("a", "text", listener);
    client.close();
    client.start("b", "text", listener);
    hold.countDown();
    Thread.sleep(200);
    // Neither the request pending at close nor the one started after it reaches the listener.
    assertTrue(results.isEmpty(), results::toString);
  }

  @Test void shortTimeoutGivesTimeout() throws Exception {
    // The latch is never released here, so the 100 ms timeout fires while the code is still
    // awaited.
    try (SummaryClient client = client(pending, 100)) {
      client.start("a", "text", listener);
      assertEquals("a:timeout", results.poll(5, SECONDS));
    }
  }

  @Test void badInputAndCodesAreRefusedBeforeAnyConnection() throws Exception {
    try (SummaryClient client = client(() -> CODE, 10000)) {
      // The id with a space gets no result at all, which the final isEmpty check confirms.
      client.start("bad id", "text", listener);
      client.start("a", " \n\t", listener);
      // poll without a wait shows blank text is refused before start returns.
      assertEquals("a:invalid_input", results.poll());
      // Valid text whose JSON escapes (6 bytes for each U+2028) pass the request limit.
      client.start("b", "\u2028".repeat(11000), listener);
      // 11000 escapes of 6 bytes each make about 66000 bytes, so this refusal comes later and
      // needs a wait.
      assertEquals("b:invalid_input", results.poll(5, SECONDS));
    }
    // A throwing source, a code with the "sk-" prefix and a null code each give not_configured.
    for (SummaryClient.Codes codes : List.<SummaryClient.Codes>of(() -> { throw new Exception(); }, () -> "sk-" + CODE, () -> null)) {
      try (SummaryClient client = client(codes, 10000)) {
        client.start("c", "text", listener);
        assertEquals("c:not_configured", results.poll(5, SECONDS));
      }
    }
    assertTrue(results.isEmpty(), results::toString);
  }

  @Test void validateResponseAcceptsOnlyTheDocumentedShapes() throws Exception {
    for (String accepted : List.of("200 {available:true,summary:S}", "429 {available:false,reason:rate_limited,retryAfterSeconds:30}", "503 {available:false,reason:busy,retryAfterSeconds:0}")) {
      // Each entry is a three-digit status, a space, and a JSON body that org.json parses with
      // unquoted keys and values.
      JSONObject payload = new JSONObject(accepted.substring(4));
      assertTrue(payload.similar(SummaryClient.validateResponse(Integer.parseInt(accepted.substring(0, 3)), payload)), accepted);
    }
    for (String refused : List.of("429 {available:true,summary:S}", "200 {available:false,reason:busy,retryAfterSeconds:1}", "200 {available:true,summary:S,extra:1}",
        "200 {available:'true',summary:S}", "429 {available:false,reason:busy,retryAfterSeconds:1,extra:1}", "429 {available:false,reason:unknown,retryAfterSeconds:1}",
        "429 {available:false,reason:busy,retryAfterSeconds:1.5}", "429 {available:false,reason:busy,retryAfterSeconds:86401}", "503 {available:false,reason:busy}")) {
      assertThrows(IllegalArgumentException.class, () -> SummaryClient.validateResponse(Integer.parseInt(refused.substring(0, 3)), new JSONObject(refused.substring(4))), refused);
    }
  }
}
