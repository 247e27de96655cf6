/*
 * Builds a tool-catalog answer by asking the model, through a completion constrained by a JSON
 * schema, to echo back the caller's authorized tool names. catalog() places the question and the
 * names in a JSON user message. It then pins the schema's array length and item enum to those
 * names and calls ask(), which sends a system-and-user request with a json_schema response format
 * and parses the returned content string as a JSON object. The reply is accepted only if it holds
 * strings with no duplicates forming exactly the authorized set. Any malformed or mismatched reply
 * surfaces as an IOException.
 */
package neo.appliance;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers explicit tool-list questions through a structured model completion.
 * <p>
 * A strict schema returns only names already authorized by the caller.
 */
final class ApplianceLocalChatDiscovery {

    private static final Logger LOG =
            LoggerFactory.getLogger(ApplianceMcpGateway.class.getName() + ".LocalChatDiscovery");

    private static final Gson JSON = new Gson();

    private ApplianceLocalChatDiscovery() {}

    /** Asks the model to return the authorized names and checks that it returned exactly them. */
    static ApplianceLocalChat.ToolCatalog catalog(
            String question, int context, ApplianceModelService.Turns model, List<String> names)
            throws IOException {
        JsonObject input = new JsonObject();
        input.addProperty("question", question);
        input.add("authorizedTools", JSON.toJsonTree(names));
        // Uses the same reply budget rule as Prompt.modelRequest, a quarter of the context capped
        // at 1024 tokens.
        JsonObject output = ask(model,
                """
                Answer the tool catalog question by returning all names in authorizedTools exactly once.
                Return an empty array when authorizedTools is empty. Output only the structured answer.
                """,
                input.toString(), catalogSchema(names), Math.min(1024, context / 4));
        try {
            // A missing or non-array "tools" member fails inside this block as a RuntimeException
            // and is rethrown below as an IOException.
            JsonArray entries = output.getAsJsonArray("tools");
            HashSet<String> returned = new HashSet<>();
            for (JsonElement entry : entries) {
                // getAsJsonPrimitive throws for objects or arrays, and a false add means a
                // duplicate name.
                if (!entry.getAsJsonPrimitive().isString() || !returned.add(entry.getAsString()))
                    throw new IllegalArgumentException();
            }
            // Order is ignored: for names [a, b] the reply [b, a] passes, while [a] fails here and
            // [a, a] already failed on the duplicate.
            if (!returned.equals(new HashSet<>(names)))
                throw new IllegalArgumentException();
            LOG.debug("Complete Local Chat MCP discovery [tools={}, names={}]", names.size(),
                    names);
            // Returns the caller's list in the caller's order, not the model's.
            return new ApplianceLocalChat.ToolCatalog(names);
        } catch (RuntimeException invalid) {
            throw new IOException("Local Chat catalog answer does not match the authorized names",
                    invalid);
        }
    }

    private static JsonObject catalogSchema(List<String> names) {
        JsonObject schema = JsonParser.parseString("""
                {"type":"object","properties":{"tools":{"type":"array","items":{"type":"string"}}},
                 "required":["tools"],"additionalProperties":false}
                """).getAsJsonObject();
        JsonObject array = schema.getAsJsonObject("properties").getAsJsonObject("tools");
        // Equal minimum and maximum pin the count: three names require exactly three items.
        array.addProperty("minItems", names.size());
        array.addProperty("maxItems", names.size());
        // With no names the enum is left out, and maxItems 0 alone forces an empty array.
        if (!names.isEmpty())
            array.getAsJsonObject("items").add("enum", JSON.toJsonTree(names));
        return schema;
    }

    /**
     * Sends a single system-and-user completion and expects a "content" string in the reply that
     * itself parses as a JSON object.
     */
    static JsonObject ask(ApplianceModelService.Turns model, String instructions, String input,
                          JsonObject schema, int tokens) throws IOException {
        JsonArray messages = new JsonArray();
        messages.add(message("system", instructions));
        messages.add(message("user", input));
        JsonObject format = new JsonObject();
        format.addProperty("type", "json_schema");
        JsonObject jsonSchema = new JsonObject();
        jsonSchema.add("schema", schema);
        format.add("json_schema", jsonSchema);
        JsonObject request = new JsonObject();
        request.add("messages", messages);
        request.add("response_format", format);
        request.addProperty("max_tokens", tokens);
        try {
            // A missing or non-string content, or content that is not a JSON object, throws a
            // RuntimeException that becomes an IOException.
            JsonElement content = model.complete(request).get("content");
            return JsonParser.parseString(content.getAsString()).getAsJsonObject();
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid structured Local Chat discovery response", invalid);
        }
    }

    private static JsonObject message(String role, String content) {
        JsonObject value = new JsonObject();
        value.addProperty("role", role);
        value.addProperty("content", content);
        return value;
    }
}
