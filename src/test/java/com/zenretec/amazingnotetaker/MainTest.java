/*
 * Starts stubs/SummaryServer.java as its own JVM and reads the port it prints, then runs Main as a
 * second JVM that reaches the service through that port as an HTTPS proxy, and turns each line
 * Main prints into a JSONObject. Each test feeds one or more notes and checks the reason or
 * summary returned for each, including a wrong access code and a per-minute limit of 1. Every
 * server started is tracked in servers and destroyed after each test.
 */
package com.zenretec.amazingnotetaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the stand-in in stubs/ and Main as processes, the way the README starts them. */
final class MainTest {
  private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
  private static final String CODE = "local-stand-in-access-code-0123456789";
  private final List<Process> servers = new ArrayList<>();
  @TempDir Path notes;

  private String classpath() throws Exception {
    // Both child JVMs need the compiled classes plus the org.json jar, whose location is read from
    // where JSONObject was loaded.
    return "target/classes" + File.pathSeparator + Path.of(JSONObject.class.getProtectionDomain().getCodeSource().getLocation().toURI());
  }

  private int server(int limit) throws Exception {
    // Port 0 lets the OS pick a free port, and limit is the server's summaries per minute; stderr
    // is inherited so server failures appear in the test output.
    ProcessBuilder builder = new ProcessBuilder(JAVA, "-cp", classpath(), "stubs/SummaryServer.java", "0", String.valueOf(limit)).redirectError(ProcessBuilder.Redirect.INHERIT);
    builder.environment().put("SUMMARY_ACCESS_CODE", CODE);
    Process server = builder.start();
    servers.add(server);
    // Reading the first stdout line blocks until the proxy socket is bound, so Main never starts
    // before it listens; the port is the last word, e.g. "... on port 51234" gives 51234.
    String ready = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
    assertNotNull(ready, "the stand-in did not start");
    return Integer.parseInt(ready.substring(ready.lastIndexOf(' ') + 1));
  }

  /** The result Main printed for each note, in order. */
  private List<JSONObject> main(int port, String code, String... texts) throws Exception {
    // The proxy settings send Main's HTTPS connections to the local server, and the trust store
    // lets its certificate pass.
    List<String> command = new ArrayList<>(List.of(JAVA, "-Dhttps.proxyHost=localhost", "-Dhttps.proxyPort=" + port, "-Djavax.net.ssl.trustStore=stubs/summary-api.p12",
      "-Djavax.net.ssl.trustStorePassword=changeit", "-cp", classpath(), "com.zenretec.amazingnotetaker.Main"));
    List<String> files = new ArrayList<>();
    // Note i is written to noteI.txt in the temp directory, and the paths are passed in the same
    // order.
    for (int index = 0; index < texts.length; index++) files.add(Files.writeString(notes.resolve("note" + index + ".txt"), texts[index]).toString());
    command.addAll(files);
    ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT);
    builder.environment().put("SUMMARY_ACCESS_CODE", code);
    List<JSONObject> results = new ArrayList<>();
    // Reading to end of stream also waits for Main to exit; each line must begin with the path of
    // the next note and a space, and the rest is parsed as JSON.
    for (String line : new String(builder.start().getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
      assertTrue(line.startsWith(files.get(results.size()) + " "), line);
      results.add(new JSONObject(line.substring(line.indexOf(' ') + 1)));
    }
    // Catches a run that printed fewer lines than there were notes.
    assertEquals(texts.length, results.size());
    return results;
  }

  @AfterEach void stopServers() { servers.forEach(Process::destroy); }

  @Test void summarizesEachNoteByItsFirstSentences() throws Exception {
    // Paragraphs split on blank lines, so the first note yields two sentences, the blank second
    // note is refused, and the third note's single newline keeps one paragraph.
    List<JSONObject> results = main(server(30), CODE, "Notes are kept. They are summarized.\n\n\nA second paragraph! It adds more.\n", " \n", "Is it Friday?\nYes.");
    assertEquals("Notes are kept. A second paragraph!", results.get(0).getString("summary"));
    assertEquals("invalid_input", results.get(1).getString("reason"));
    assertEquals("Is it Friday?", results.get(2).getString("summary"));
  }

  @Test void wrongAccessCodeIsDenied() throws Exception {
    assertEquals("access_denied", main(server(30), "wrong-" + CODE, "A note.").get(0).getString("reason"));
  }

  @Test void summariesPastTheLimitAreRateLimited() throws Exception {
    // With a limit of 1, the first note takes the minute's only slot and the second is refused
    // with a positive wait.
    List<JSONObject> results = main(server(1), CODE, "One.", "Two.");
    assertTrue(results.get(0).getBoolean("available"));
    assertEquals("rate_limited", results.get(1).getString("reason"));
    assertTrue(results.get(1).getInt("retryAfterSeconds") > 0);
  }
}
