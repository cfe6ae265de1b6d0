package com.zenretec.amazingnotetaker;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

final class SummaryPolicyTest {
  @Test void allowsOnlyTheExactEndpoint() {
    assertTrue(SummaryPolicy.allows(SummaryPolicy.ENDPOINT, "POST"));
    assertTrue(SummaryPolicy.allows("https://summary-api.example:443/ai-advisor/v1/notes/summary", "POST"));
    assertFalse(SummaryPolicy.allows(SummaryPolicy.ENDPOINT, "GET"));
    for (String url : List.of("http://summary-api.example/ai-advisor/v1/notes/summary", "https://summary-api.example:8443/ai-advisor/v1/notes/summary",
        "https://user@summary-api.example/ai-advisor/v1/notes/summary", "https://summary-api.example.net/ai-advisor/v1/notes/summary",
        "https://summary-api.example/ai-advisor/v1/notes/summary?x=1", "https://summary-api.example/ai-advisor/v1/notes/summary#x",
        "https://summary-api.example/ai-advisor/v1/notes/%73ummary", "https://summary-api.example/ai-advisor/v1/notes/summary/", "https://summary-api.example/a b")) {
      assertFalse(SummaryPolicy.allows(url, "POST"), url);
    }
  }

  @Test void validCodeBoundsLengthCharactersAndPrefix() {
    assertTrue(SummaryPolicy.validCode("a".repeat(32)));
    assertTrue(SummaryPolicy.validCode("A-z_9".repeat(25) + "abc"));
    for (String code : List.of("a".repeat(31), "a".repeat(129), "a".repeat(31) + "!", "sk-" + "a".repeat(32))) assertFalse(SummaryPolicy.validCode(code), code);
  }

  @Test void textBoundsRefuseControlsUnpairedSurrogatesAndLength() {
    for (String text : List.of("a\tb\r\nc", "\ud83d\ude00", "\ud83d\ude00".repeat(12000), "a".repeat(12000))) assertTrue(SummaryPolicy.validText(text));
    for (String text : List.of(" \n", "a\u0001", "a\u007f", "a\ud83d", "\ud83db", "\ude00a", "a".repeat(12001))) assertFalse(SummaryPolicy.validText(text), text);
    assertTrue(SummaryPolicy.validSummary("\ud83d\ude00".repeat(6000)));
    assertFalse(SummaryPolicy.validSummary("a".repeat(6001)));
  }
}
