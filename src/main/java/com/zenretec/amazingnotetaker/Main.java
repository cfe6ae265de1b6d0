package com.zenretec.amazingnotetaker;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;

final class Main {
  private Main() {}

  /**
   * Summarizes each note file named, in order, and prints its name and the result the listener
   * received.
   */
  public static void main(String[] args) throws Exception {
    // Without this the JVM silently drops the Origin header that the client sets.
    System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    try (SummaryClient client = new SummaryClient(() -> System.getenv("SUMMARY_ACCESS_CODE"))) {
      for (int index = 0; index < args.length; index++) {
        String text = Files.readString(Path.of(args[index]), StandardCharsets.UTF_8);
        CompletableFuture<JSONObject> result = new CompletableFuture<>();
        client.start("note-" + (index + 1), text, (id, response) -> result.complete(response));
        System.out.println(args[index] + " " + result.get());
      }
    }
  }
}
