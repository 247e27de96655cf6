/*
 * The JSON wire form of the management endpoint: read turns a request body into a Request (parse
 * failures surface as JsonParseException or IllegalArgumentException), write turns an answer into
 * UTF-8 JSON bytes.
 */
package neo.appliance;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

final class ManagementProtocol {
    private static final Gson JSON = new Gson();

    record Request(String command, String cloudCookie) {}

    private ManagementProtocol() {}

    static Request read(byte[] body) {
        Request request = JSON.fromJson(new String(body, StandardCharsets.UTF_8), Request.class);
        if (request == null || request.command() == null) {
            throw new IllegalArgumentException("Management request names no command");
        }
        return request;
    }

    static byte[] write(Object answer) {
        return JSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
    }
}
