/*
 * Checks that HttpClient.getFirstURL skips URIs whose scheme it does not take, such as ldap,
 * returns the first http one as a URL, and returns null when none qualify.
 */
package lv.pasts.eme.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

class HttpClientTest {

    @Test
    void firstUrlSkipsOtherSchemes() throws Exception {
        assertEquals("http://ca.example/ca.crt", HttpClient.getFirstURL(List.of(
            URI.create("ldap://ca.example/cn=CA"), URI.create("http://ca.example/ca.crt"),
            URI.create("https://other.example/"))).toExternalForm());
        assertNull(HttpClient.getFirstURL(List.of(URI.create("ldap://ca.example/cn=CA"))));
    }
}
