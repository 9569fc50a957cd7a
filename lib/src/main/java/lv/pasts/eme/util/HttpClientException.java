package lv.pasts.eme.util;

import java.io.IOException;

/**
 * Thrown by {@link HttpClient#sendRequest} when the server answers with a status outside 2xx.
 * The status code is kept, so callers can tell a refusal (403) from other failures.
 */
public class HttpClientException extends IOException {

    private static final long serialVersionUID = 1L;

    private final int responseCode;

    public HttpClientException(String message, int responseCode) {
        super(message);
        this.responseCode = responseCode;
    }

    /**
     * @return the HTTP status code of the response
     */
    public int getResponseCode() {
        return responseCode;
    }
}
