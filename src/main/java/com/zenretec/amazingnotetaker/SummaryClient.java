/*
 * Sends note text to a summary service over HTTPS, one request at a time, and reports each outcome
 * to that request's listener as a JSON object. The object either carries available true with a
 * summary, or available false with a reason. start cancels whatever is active, validates input,
 * makes a new Request the active one, and schedules both a deadline and the network job. execute,
 * the deadline task, cancel, cancelAll and close can all race to end a request. finish lets only
 * the first caller that still sees it as active clear it and notify the listener. Connections are
 * disconnected on a separate pool, off the calling thread.
 */
package com.zenretec.amazingnotetaker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class SummaryClient implements AutoCloseable {
  interface Connections { HttpsURLConnection open() throws Exception; }
  interface Codes { String read() throws Exception; }
  interface Listener { void result(String id, JSONObject response); }
  private static final ThreadFactory THREADS = task -> { Thread t = new Thread(task, "notes-summary"); t.setDaemon(true); return t; };
  /**
   * One thread plus a one-slot queue: with one job running and one queued, a third submit is
   * rejected by AbortPolicy, and start reports that as busy.
   */
  private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1), THREADS, new ThreadPoolExecutor.AbortPolicy());
  private final ScheduledExecutorService deadlines = Executors.newSingleThreadScheduledExecutor(THREADS);
  /**
   * At most two threads and four queued tasks; DiscardPolicy silently drops any further disconnect
   * task.
   */
  private final ThreadPoolExecutor disconnects = new ThreadPoolExecutor(0, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(4), THREADS, new ThreadPoolExecutor.DiscardPolicy());
  private final Codes codes;
  private final Connections connections;
  private final long timeoutMillis;
  private Request active;
  private boolean closed;

  SummaryClient(Codes codes) {
    // The default factory opens a connection only if SummaryPolicy.allows accepts the endpoint for
    // POST, and uses a 25-second overall deadline.
    this(codes, () -> { if (!SummaryPolicy.allows(SummaryPolicy.ENDPOINT, "POST")) throw new IllegalStateException(); return (HttpsURLConnection) new URL(SummaryPolicy.ENDPOINT).openConnection(); }, 25000);
  }

  SummaryClient(Codes codes, Connections connections, long timeoutMillis) {
    this.codes = codes;
    this.connections = connections;
    this.timeoutMillis = timeoutMillis;
  }

  void start(String id, String text, Listener listener) {
    // A previous request is always cancelled first, so its listener hears cancelled even when the
    // new id is invalid; an invalid id then returns without calling any listener.
    cancelAll();
    if (!SummaryPolicy.validRequestId(id)) return;
    if (!SummaryPolicy.validText(text)) { listener.result(id, unavailable("invalid_input")); return; }
    Request request = new Request(id, listener);
    synchronized (this) { if (closed) return; active = request; }
    try {
      // The deadline is scheduled before the job is submitted, so time spent waiting in the worker
      // queue counts toward the timeout.
      request.deadline = deadlines.schedule(() -> finish(request, unavailable("timeout"), true), timeoutMillis, TimeUnit.MILLISECONDS);
      // A rejected submit, from a full queue or a shut-down executor, arrives as a
      // RuntimeException and is finished as busy.
      request.job = worker.submit(() -> execute(request, text));
      // If a timeout or cancel finished the request before job was assigned, finish could not
      // cancel the job, so it is cancelled here.
      if (!current(request)) request.job.cancel(true);
    } catch (RuntimeException e) { finish(request, unavailable("busy"), true); }
  }

  private synchronized boolean current(Request request) { return !closed && active == request; }
  /**
   * Only the active request can be cancelled; an id that does not match it is ignored.
   */
  void cancel(String id) { Request request; synchronized (this) { request = active; } if (request != null && request.id.equals(id)) finish(request, unavailable("cancelled"), true); }
  /**
   * purge drops cancelled tasks still sitting in the worker queue, which frees its single slot for
   * the next start.
   */
  void cancelAll() { Request request; synchronized (this) { request = active; } if (request != null) finish(request, unavailable("cancelled"), true); worker.purge(); }

  private void finish(Request request, JSONObject response, boolean abort) {
    // This check-and-clear under the lock makes finish run at most once per request; after close,
    // nothing is reported.
    synchronized (this) { if (active != request || closed) return; active = null; }
    if (request.deadline != null) request.deadline.cancel(false);
    // execute passes abort false because it is running inside the job itself.
    if (abort && request.job != null) request.job.cancel(true);
    disconnect(request.connection);
    // The listener runs outside the lock, on whichever thread won the race: the caller, the
    // deadline thread or the worker.
    request.listener.result(request.id, response);
  }

  private void disconnect(HttpsURLConnection connection) {
    if (connection != null) disconnects.execute(connection::disconnect);
  }

  private void execute(Request request, String text) {
    HttpsURLConnection connection = null;
    try {
      String code;
      // If reading the code fails, or the code it returns is rejected, the request is reported as
      // not_configured.
      try { code = codes.read(); } catch (Exception secretFailure) { finish(request, unavailable("not_configured"), false); return; }
      if (!SummaryPolicy.validCode(code)) { finish(request, unavailable("not_configured"), false); return; }
      byte[] body = new JSONObject().put("text", text).toString().getBytes(StandardCharsets.UTF_8);
      // JSON escaping can push valid text past this: 12000 U+2028 become 72000 bytes of escapes.
      if (body.length > SummaryPolicy.MAX_REQUEST_BYTES) { finish(request, unavailable("invalid_input"), false); return; }
      // Each current check returns silently, because another path has already finished this
      // request and notified the listener.
      if (!current(request)) return;
      connection = connections.open();
      // Storing the connection lets finish or close disconnect it from another thread; the check
      // that follows covers a finish that ran before the store.
      request.connection = connection;
      if (!current(request)) return;
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(25000);
      connection.setUseCaches(false);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Authorization", "Bearer " + code);
      connection.setRequestProperty("Origin", SummaryPolicy.ORIGIN);
      connection.setFixedLengthStreamingMode(body.length);
      if (!current(request)) return;
      try (OutputStream output = connection.getOutputStream()) { output.write(body); }
      if (!current(request)) return;
      int status = connection.getResponseCode();
      // 401 and 403 map to access_denied, 400 and 413 to invalid_input, and any status other than
      // 200, 429 or 503 to upstream_unavailable.
      if (status == 401 || status == 403) { finish(request, unavailable("access_denied"), false); return; }
      if (status == 400 || status == 413) { finish(request, unavailable("invalid_input"), false); return; }
      if (status != 200 && status != 429 && status != 503) { finish(request, unavailable("upstream_unavailable"), false); return; }
      // A 429 or 503 body is read from the error stream and must validate as an unavailable
      // payload.
      InputStream stream = status == 200 ? connection.getInputStream() : connection.getErrorStream();
      if (stream == null) throw new IllegalStateException();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream input = stream) {
        byte[] chunk = new byte[2048];
        int count;
        while ((count = input.read(chunk)) != -1) {
          if (!current(request)) return;
          // With the 65536-byte cap, 64512 buffered bytes plus a 2048-byte chunk makes 66560,
          // which throws and becomes upstream_unavailable.
          if (bytes.size() + count > SummaryPolicy.MAX_RESPONSE_BYTES) throw new IllegalStateException();
          bytes.write(chunk, 0, count);
        }
      }
      // The strict decoder throws on malformed UTF-8 instead of substituting characters.
      String raw = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes.toByteArray())).toString();
      finish(request, validateResponse(status, new JSONObject(raw)), false);
    } catch (Exception networkFailure) {
      // Every failure ends up here, including parse and validation errors, and all of them are
      // reported as upstream_unavailable.
      finish(request, unavailable("upstream_unavailable"), false);
    } finally { disconnect(connection); }
  }

  /**
   * Accepts available true only with status 200 and exactly the keys available and summary.
   * Accepts available false only with status 429 or 503 and no keys beyond available, reason and
   * retryAfterSeconds. It returns a newly built object instead of the payload.
   */
  static JSONObject validateResponse(int status, JSONObject payload) throws Exception {
    Object available = payload.opt("available");
    if (!(available instanceof Boolean)) throw new IllegalArgumentException();
    if (Boolean.TRUE.equals(available)) {
      if (status != 200 || payload.length() != 2 || !(payload.opt("summary") instanceof String) || !SummaryPolicy.validSummary(payload.getString("summary"))) throw new IllegalArgumentException();
      return new JSONObject().put("available", true).put("summary", payload.getString("summary"));
    }
    if (status != 429 && status != 503) throw new IllegalArgumentException();
    Iterator<String> keys = payload.keys();
    while (keys.hasNext()) { String key = keys.next(); if (!key.equals("available") && !key.equals("reason") && !key.equals("retryAfterSeconds")) throw new IllegalArgumentException(); }
    Object reason = payload.opt("reason");
    if (!(reason instanceof String) || !reason.toString().matches("rate_limited|busy|upstream_unavailable|not_configured")) throw new IllegalArgumentException();
    Object retry = payload.opt("retryAfterSeconds");
    if (!(retry instanceof Number)) throw new IllegalArgumentException();
    Number seconds = (Number) retry;
    // retryAfterSeconds must be a whole number from 0 to 86400: 120 passes, while 3.5 fails
    // because 3.5 differs from 3.
    if (seconds.doubleValue() != seconds.longValue() || seconds.longValue() < 0 || seconds.longValue() > 86400) throw new IllegalArgumentException();
    return unavailable(reason.toString()).put("retryAfterSeconds", retry);
  }
  /**
   * The checked exception from put is rethrown unchecked so callers need no try.
   */
  static JSONObject unavailable(String reason) { try { return new JSONObject().put("available", false).put("reason", reason); } catch (Exception exception) { throw new IllegalStateException(exception); } }

  @Override public void close() {
    Request request; synchronized (this) { closed = true; request = active; active = null; }
    // Performs the same cleanup as finish, but the listener is never notified.
    if (request != null) { if (request.deadline != null) request.deadline.cancel(false); if (request.job != null) request.job.cancel(true); disconnect(request.connection); }
    // shutdownNow interrupts running tasks, while shutdown still lets queued disconnects run.
    worker.shutdownNow(); deadlines.shutdownNow(); disconnects.shutdown();
  }

  private static final class Request {
    final String id;
    final Listener listener;
    /**
     * These fields are written on one thread and read on others, so they are volatile.
     */
    volatile HttpsURLConnection connection;
    volatile ScheduledFuture<?> deadline;
    volatile Future<?> job;
    Request(String id, Listener listener) { this.id = id; this.listener = listener; }
  }
}
