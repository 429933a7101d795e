package uml.tech.bigdata.sdkconfig;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the maker's protocol SDK: the protocol dictionary (id -> cn, en, and for coded fields
 * "values": code -> meaning), read from protocol.json on the class path.
 */
public class ProtocolSdk {
    /**
     * id -> {cn, en, and one entry "value.{code}" per coded value}
     */
    public Map<String, Map<String, String>> idProtocolMap = new LinkedHashMap<>();

    public ProtocolSdk() {
        try (InputStream in = ProtocolSdk.class.getClassLoader().getResourceAsStream("protocol.json")) {
            Map<String, Map<String, Object>> dictionary = new ObjectMapper().readValue(in, new TypeReference<Map<String, Map<String, Object>>>() {
            });
            dictionary.forEach((id, entry) -> {
                Map<String, String> m = new LinkedHashMap<>();
                entry.forEach((k, v) -> {
                    if (v instanceof Map) {
                        ((Map<?, ?>) v).forEach((code, meaning) -> m.put("value." + code, String.valueOf(meaning)));
                    } else {
                        m.put(k, String.valueOf(v));
                    }
                });
                idProtocolMap.put(id, m);
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Chinese name of a protocol id, or "" when the dictionary has none.
     */
    public String getCn(String id) {
        Map<String, String> entry = idProtocolMap.get(id);
        return entry == null ? "" : entry.getOrDefault("cn", "");
    }

    /**
     * A sorted copy of a row in which coded values read as "code(meaning)".
     */
    public TreeMap<String, String> parseValue(Map<String, String> row) {
        TreeMap<String, String> out = new TreeMap<>();
        row.forEach((k, v) -> {
            Map<String, String> entry = idProtocolMap.get(k);
            String meaning = entry == null || v == null ? null : entry.get("value." + v);
            out.put(k, meaning == null ? v : v + "(" + meaning + ")");
        });
        return out;
    }
}
