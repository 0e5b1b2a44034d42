/*
 * Runs a loopback HTTP server whose /echo handler sends back one pipe-separated line,
 * "method|decoded query|body|Cookie header", and always sets a session cookie, so each test can
 * see exactly what the client sent. The client tests read that line to check query encoding, post
 * bodies, cookies carried from one request to the next, content length and type, error codes and
 * connection reuse. A second handler sets two cookies at once. A separate test writes JSON text
 * and parses it back.
 */
package ca.syberia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.web.json.JsonArray;
import ca.syberia.web.json.JsonObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.ParseException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The HTTP client that the station and the server use to talk to each other, against a server
 * on the loopback address: query strings reach the server decoded as sent, post bodies arrive
 * whole, cookies set by the server go back with the next request, error codes are reported, and
 * a persistent connection serves several requests. JSON text is written and parsed.
 */
public class WebTest
{
    private HttpServer m_server;
    private String m_base;

    @Before
    public void startServer() throws IOException
    {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default, so
        // parallel runs do not clash.
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_server.createContext("/echo", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws IOException
            {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // The handler reads to end of stream (-1) so the whole post body is echoed, not
                // just the first buffer of 1024 bytes.
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
                {
                    body.write(buffer, 0, n);
                }
                // The raw query is decoded here, so the reply shows the text as the client meant
                // it: "Taurus+5%2FChannel%23_1" comes back as "Taurus 5/Channel#_1".
                String query = exchange.getRequestURI().getRawQuery();
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                // A missing Cookie header is concatenated as the text "null", so only the
                // cookie-bearing replies are checked with endsWith.
                String reply = exchange.getRequestMethod() + "|"
                    + (query == null ? "" : URLDecoder.decode(query, "UTF-8")) + "|"
                    + body.toString("UTF-8") + "|" + cookie;
                byte[] bytes = reply.getBytes("UTF-8");
                exchange.getResponseHeaders().add("Set-Cookie", "session=abc123; path=/");
                exchange.getResponseHeaders().add("Content-Type", "text/plain");
                // Sending the exact byte count lets the test compare getContentLength with the
                // reply length.
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        m_server.start();
        // The real bound port is read back after start, because the requested port was 0.
        m_base = "http://127.0.0.1:" + m_server.getAddress().getPort();
    }

    @After
    public void stopServer()
    {
        // A delay of 0 stops the server at once, without waiting for exchanges to finish.
        m_server.stop(0);
    }

    @Test
    public void clientSendsQueriesBodiesAndCookiesAndReadsReplies() throws IOException
    {
        QueryString query = new QueryString("band", "Taurus 5/Channel#_1");
        query.addTerm("from", 1300000000000L);
        query.addTerm("all", true);
        query.addTerm("empty", null);
        // A space becomes "+", "/" becomes "%2F" and "#" becomes "%23". Numbers and booleans are
        // written as plain text, and a null value leaves nothing after "=".
        assertEquals("?band=Taurus+5%2FChannel%23_1&from=1300000000000&all=true&empty=", query.toString());
        // A query with no terms produces no "?" at all.
        assertEquals("", new QueryString().toString());

        HttpClient client = new HttpClient(m_base + "/echo" + query);
        client.get();
        assertEquals(200, client.getResponseCode());
        assertTrue(client.isResultOK());
        assertEquals("text/plain", client.getContentType());
        String reply = client.getResponseBodyAsString();
        // Nothing was posted, so the body field between the last two pipes is empty.
        assertTrue(reply, reply.startsWith("GET|band=Taurus 5/Channel#_1&from=1300000000000&all=true&empty=||"));
        assertEquals(reply.length(), client.getContentLength());

        // The cookie the server set goes back with the next request to the same host (after any
        // that other clients in this JVM were given by 127.0.0.1 on other ports).
        HttpClient post = new HttpClient(m_base + "/echo", true);
        // The accented letters check that the body arrives in UTF-8, which the handler uses to
        // decode it.
        String body = "name=value&x=\u00e9t\u00e9";
        post.post(body);
        String posted = post.getResponseBodyAsString();
        // Ending with session=abc123 shows the cookie from the earlier GET, made by another
        // client, was sent back.
        assertTrue(posted, posted.startsWith("POST||" + body + "|") && posted.endsWith("session=abc123"));
        // The persistent connection serves another request.
        post.get();
        String got = post.getResponseBodyAsString();
        assertTrue(got, got.startsWith("GET|||") && got.endsWith("session=abc123"));
        post.end();

        // No context matches /nothing, so the server answers 404.
        HttpClient missing = new HttpClient(m_base + "/nothing");
        missing.get();
        assertEquals(404, missing.getResponseCode());
        assertFalse(missing.isResultOK());
    }

    @Test
    public void everyCookieOfAReplyGoesBack() throws IOException
    {
        m_server.createContext("/cookies", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws IOException
            {
                exchange.getResponseHeaders().add("Set-Cookie", "first=one; path=/");
                exchange.getResponseHeaders().add("Set-Cookie", "second=two; path=/");
                // A length of -1 means the reply has no body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        // One client receives the two cookies, and a second, new client must send both, so cookies
        // outlive the client that received them.
        new HttpClient(m_base + "/cookies").get();
        HttpClient client = new HttpClient(m_base + "/echo");
        client.get();
        String reply = client.getResponseBodyAsString();
        // contains is used because the order of the cookies and the session cookie from /echo may
        // vary.
        assertTrue(reply, reply.contains("first=one") && reply.contains("second=two"));
    }

    @Test
    public void jsonIsWrittenAndParsed() throws ParseException
    {
        JsonArray bands = new JsonArray().put("a\"quote").put(Integer.valueOf(3));
        JsonObject object = new JsonObject().put("name", "station").put("bands", bands).put("on", Boolean.TRUE);
        JsonObject read = new JsonObject(object.toString());
        assertEquals("station", read.getString("name"));
        assertEquals(Boolean.TRUE, read.get("on"));
        // The quote inside the string is escaped as \" when the array is written again.
        assertEquals("[\"a\\\"quote\",3]", read.get("bands").toString());
        assertTrue(read.get("bands") instanceof JsonArray);
        // A key that is absent reads as null, not as an exception.
        assertNull(read.get("none"));
        try
        {
            // getString refuses a value that is not a string, here the boolean stored under "on".
            read.getString("on");
            fail("a boolean read as a string");
        }
        catch (ParseException expected)
        {
        }
        try
        {
            new JsonObject("{not json");
            fail("bad JSON parsed");
        }
        catch (ParseException expected)
        {
        }
    }
}
