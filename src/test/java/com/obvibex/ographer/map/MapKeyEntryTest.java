/*
 * Checks that MapKeyEntry.getXMLString writes an entry element whose attributes an XML parser
 * reads back as the original values, including text that needs escaping and both a null and a real
 * colour.
 */
package com.obvibex.ographer.map;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class MapKeyEntryTest {
	/**
	 * Wraps the fragment in a mapkey root so it parses as a document, then returns the first entry
	 * element.
	 */
	private static Element parse(MapKeyEntry e) throws Exception {
		String xml = "<mapkey>" + e.getXMLString() + "</mapkey>";
		return (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
				.getElementsByTagName("entry").item(0);
	}

	@Test
	void entryXmlReadsBack() throws Exception {
		// Key and label hold quotes, angle brackets and an ampersand; reading them back unchanged
		// shows that the attribute text is escaped.
		Element el = parse(new MapKeyEntry(MapKeyType.LL_FEATURE, "Castle \"Old\"", "Keep <&> Tower", 3, null, 80));
		assertEquals("LL_FEATURE", el.getAttribute("type"));
		assertEquals("Castle \"Old\"", el.getAttribute("key"));
		assertEquals("Keep <&> Tower", el.getAttribute("label"));
		assertEquals("3", el.getAttribute("order"));
		// A null colour is written as the text "null".
		assertEquals("null", el.getAttribute("color"));
		assertEquals("80", el.getAttribute("scale"));

		el = parse(new MapKeyEntry(MapKeyType.EE_TERRAIN, "Flat Farmland", "Farms", 1, javafx.scene.paint.Color.RED, 55));
		// A colour is written as red, green, blue and opacity, each between 0 and 1, so RED gives
		// 1.0,0.0,0.0,1.0.
		assertEquals("1.0,0.0,0.0,1.0", el.getAttribute("color"));
	}
}
