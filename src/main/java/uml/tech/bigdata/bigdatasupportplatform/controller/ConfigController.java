/*
 * Turns the protocol id map held by ProtocolSdk into a list of records with id, cn and en fields
 * for a data table. The list is sorted with numeric ids first.
 */
package uml.tech.bigdata.bigdatasupportplatform.controller;

import cn.hutool.core.util.NumberUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import uml.tech.bigdata.bigdatasupportplatform.pojo.result.Result;
import uml.tech.bigdata.sdkconfig.ProtocolSdk;

@Controller
@RequestMapping("/config")
@CrossOrigin
public class ConfigController {

    final ProtocolSdk protocolSdk;

    public ConfigController(ProtocolSdk protocolSdk) {
        this.protocolSdk = protocolSdk;
    }

    @PostMapping("/datatable/protocol")
    @ResponseBody
    public Result<List<Map<String, String>>> datatable_protocol() {
        Result<List<Map<String, String>>> result = new Result<>();

        List<Map<String, String>> l = new ArrayList<>();
        // The double-brace form creates an anonymous HashMap subclass for each entry. en falls
        // back to an empty string when absent, while cn is copied as it is.
        protocolSdk.idProtocolMap.forEach((key, v) -> l.add(new HashMap<String, String>() {{
            put("id", key);
            put("cn", v.get("cn"));
            put("en", v.getOrDefault("en", ""));
        }}));
        // Numeric ids come first, in numeric order, then non-numeric ids in string order. For
        // example, ids "10", "9" and "ab" sort as 9, 10, ab. Plain string order would have put 10
        // before 9.
        l.sort((o1, o2) -> {
            String id1 = o1.get("id");
            String id2 = o2.get("id");
            if (NumberUtil.isNumber(id1) && NumberUtil.isNumber(id2)) {
                return NumberUtil.compare(Integer.parseInt(id1), Integer.parseInt(id2));
            }else if (!NumberUtil.isNumber(id1) && !NumberUtil.isNumber(id2)) {
                return id1.compareTo(id2);
            }else if (NumberUtil.isNumber(id1)) {
                return -1;
            }else if (NumberUtil.isNumber(id2)) {
                return 1;
            }
            return o1.get("id").compareTo(o2.get("id"));
        });
        result.setData(l);
        return result;
    }
}
