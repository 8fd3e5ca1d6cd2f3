/*
 * Checks that Cookie.parse turns Set-Cookie header values into name/value cookies, and that
 * toCookieHeader joins cookies back into a Cookie request header.
 */
package com.emc.documentum.fs.rt.ucf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

public class CookieTest {

    @Test
    public void attributesAreSkipped() {
        // Path, Domain, Expires, Secure and HttpOnly are all dropped, leaving the single first
        // pair.
        assertEquals("[Cookie [JSESSIONID,abc.node0]]", Cookie.parse(
                "JSESSIONID=abc.node0; Path=/dfs; Domain=example.com; "
                + "Expires=Thu, 01 Jan 2037 00:00:00 GMT; Secure; HttpOnly").toString());
    }

    @Test
    public void severalCookiesInOneHeaderAndInSeveralHeaders() {
        // A comma splits cookies, except the one inside an Expires date; the quoted value keeps
        // its quotes and its semicolon.
        Collection<Cookie> cookies = Cookie.parse(Arrays.asList(
                "a=1; Path=/, b=\"x;y\"; Expires=Wed, 09 Jun 2027 10:18:14 GMT", "c=3"));
        assertEquals("[Cookie [a,1], Cookie [b,\"x;y\"], Cookie [c,3]]", cookies.toString());
        assertEquals("[Cookie [a,1], Cookie [d,4]]",
                Cookie.parse("a=1; Expires=Wed, 09 Jun 2027 10:18:14 GMT, d=4").toString());
        // A null header gives an empty collection.
        assertEquals(0, Cookie.parse((String) null).size());
    }

    @Test
    public void cookieHeaderIsBuiltBack() {
        List<Cookie> cookies = new ArrayList<Cookie>(Cookie.parse("JSESSIONID=abc; Path=/dfs, route=r1"));
        // Every pair ends with "; ", the last one too.
        assertEquals("JSESSIONID=abc; route=r1; ", Cookie.toCookieHeader(cookies));
        assertEquals("JSESSIONID=abc; route=r1; ", Cookie.toCookieHeader(cookies.get(0), cookies.get(1)));
        // A single null cookie yields a null header, not an empty string.
        assertNull(Cookie.toCookieHeader((Cookie) null));
    }
}
