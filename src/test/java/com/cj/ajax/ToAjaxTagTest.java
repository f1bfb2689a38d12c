/*
 * Starts an embedded Tomcat once for the whole class and serves the example web app from it. The
 * tests then fetch pages over HTTP and check each page's content type and body. Bodies that the
 * tag wraps are parsed as XML, and unwrapped bodies are compared as raw text. The server must be
 * running before get is called, because the port is read from the live connector.
 */
package com.cj.ajax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Runs the example pages in an embedded Tomcat, which finds the tag through its descriptor.
 */
public class ToAjaxTagTest {

	private static Tomcat tomcat;

	@BeforeClass
	public static void start() throws Exception {
		tomcat = new Tomcat();
		// Port 0 lets the system pick a free port, and get reads the real port back from the
		// connector.
		tomcat.setPort(0);
		tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
		tomcat.addWebapp("", new File("src/test/webapp").getAbsolutePath());
		// Calling getConnector creates the default HTTP connector, without which the started
		// server would not listen.
		tomcat.getConnector();
		tomcat.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	// Asks for a page; returns its content type and its body.
	private static String[] get(String path) throws Exception {
		URLConnection c = new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + path).openConnection();
		// The \A delimiter makes next return the whole stream as one token; an empty body has no
		// token, hence the empty-string fallback.
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			return new String[] { c.getContentType(), s.hasNext() ? s.next() : "" };
		}
	}

	/**
	 * Throws if the body is not well-formed XML, so a call also checks that a page was wrapped.
	 */
	private static Element parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	@Test
	public void wrapsTrimmedBodyAsXml() throws Exception {
		String[] page = get("/index.jsp?name=Ann");
		assertTrue(page[0].startsWith("text/xml"));
		Element root = parse(page[1]);
		assertEquals("greeting", root.getTagName());
		assertEquals("/index.jsp", root.getAttribute("request"));
		assertEquals("<p>Hello, Ann!</p>", root.getTextContent().trim());
		// A body holding the CDATA end still comes back whole.
		root = parse(get("/index.jsp?name=a%5D%5D%3Eb")[1]);
		assertEquals("<p>Hello, a]]>b!</p>", root.getTextContent().trim());
	}

	@Test
	public void condFalseSendsBodyAsItIs() throws Exception {
		String[] page = get("/index.jsp?cond=false&name=Ann");
		assertEquals("<p>Hello, Ann!</p>", page[1]);
		assertFalse(page[0].startsWith("text/xml"));
	}

	@Test
	public void defaultsWrapEmptyBody() throws Exception {
		String[] page = get("/empty.jsp");
		Element root = parse(page[1]);
		assertEquals("text", root.getTagName());
		assertEquals("", root.getTextContent().trim());
		assertFalse(page[0].startsWith("text/xml"));
	}
}
