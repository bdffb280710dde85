/*
 * Each test builds one of four XML message types, writes it with createXML, reads the bytes back
 * with the matching parseXml, and checks the fields against the values it started with. Around
 * every test, System.err is redirected into an in-memory buffer, and the test fails if anything
 * was printed there. So a parse that emits warnings fails even when every field matches.
 */
package so.oes1.utils.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each XML class read back from what it wrote, with nothing printed by the validating parser.
 */
public class XmlRoundTripTest {

	private PrintStream err;
	private ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@BeforeEach
	void catchErrors() {
		err = System.err;
		System.setErr(new PrintStream(printed, true));
	}

	@AfterEach
	void noValidationError() {
		// The real stream is restored before asserting, so a failing check cannot leave System.err
		// redirected for later tests.
		System.setErr(err);
		assertEquals("", printed.toString());
	}

	private static LinkedHashMap map(String... entries) {
		LinkedHashMap map = new LinkedHashMap();
		// Arguments alternate key and value, so map("b", "2", "a", "1") gives {b=2, a=1} in that
		// order; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < entries.length; i += 2) map.put(entries[i], entries[i + 1]);
		return map;
	}

	@Test
	void request() {
		OES1Request r = OES1Request.parseXml(new OES1Request("r-1", "invoice", "create",
				map("b", "2", "a", "1"), map("p", "x y")).createXML());
		assertEquals("r-1", r.getId());
		assertEquals("invoice", r.getDocumentName());
		assertEquals("create", r.getOperation());
		assertEquals(map("b", "2", "a", "1"), r.getKeys());
		// Map equality ignores order, so the key set's text confirms that insertion order survived
		// the round trip rather than being sorted to [a, b].
		assertEquals("[b, a]", r.getKeys().keySet().toString());
		assertEquals(map("p", "x y"), r.getProperties());
	}

	@Test
	void response() {
		Date date = new Date(1700000000000L);
		LinkedHashMap keys = new LinkedHashMap();
		keys.put("number", "42");
		keys.put("when", date);
		OES1Response r = OES1Response.parseXml(new OES1Response("r-2", keys, false,
				new OES1Response.MessageData[] { new OES1Response.MessageData("7", "d", "m"),
						new OES1Response.MessageData("8") },
				new OES1Response.MessageData[] { new OES1Response.MessageData("9", null, "w") })
				.createXML());
		assertEquals("r-2", r.getId());
		assertFalse(r.isOk());
		// The Date key is expected back as text in the Date.toString pattern, formatted in the
		// default time zone, not as a Date object.
		assertEquals(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).format(date),
				r.getKeys().get("when"));
		assertEquals("42", r.getKeys().get("number"));
		assertEquals(2, r.getErrors().length);
		assertEquals("7", r.getErrors()[0].getCode());
		assertEquals("d", r.getErrors()[0].getData());
		assertEquals("m", r.getErrors()[0].getMessage());
		assertEquals("8", r.getErrors()[1].getCode());
		// A MessageData built from a code alone reads back with an empty message rather than null.
		assertEquals("", r.getErrors()[1].getMessage());
		assertEquals("9", r.getWarnings()[0].getCode());
		assertEquals("w", r.getWarnings()[0].getMessage());
	}

	@Test
	void callbacks() {
		OES1CallbackRequest q = OES1CallbackRequest.parseXml(new OES1CallbackRequest("c-1", "check",
				map("z", "1", "y", "")).createXML());
		assertEquals("c-1", q.getId());
		assertEquals("check", q.getOperation());
		assertEquals("[z, y]", q.getProperties().keySet().toString());
		// A property with an empty value is kept under its key, not dropped.
		assertEquals("", q.getProperties().get("y"));

		OES1CallbackResponse a = OES1CallbackResponse.parseXml(new OES1CallbackResponse("c-1", false,
				new OES1CallbackResponse.MessageData("1001", "", "Message: failed")).createXML());
		assertEquals("c-1", a.getId());
		assertFalse(a.isOk());
		assertEquals("1001", a.getError().getCode());
		assertEquals("Message: failed", a.getError().getMessage());
		OES1CallbackResponse ok = OES1CallbackResponse.parseXml(new OES1CallbackResponse("c-2", true,
				null).createXML());
		// A response built with a null error and true reads back as ok with no error element.
		assertTrue(ok.isOk());
		assertNull(ok.getError());
	}

}
