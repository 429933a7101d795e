/*
 * Web endpoints that register agricultural machinery terminals with external Hunan platforms and
 * list stored registration records. terminalRegister fetches a terminal's VMEINFO record from
 * terminalInfoUrl by device id and validates it. It then forwards the record through sendMsg to
 * one of four configured registration URLs, chosen by the request's toCompany value, and maps the
 * platform's JSON Result onto a BaseResult. For the xiangshuUrl target, a successful result also
 * triggers a second post that registers an Equipment entry whose simnum comes from a Redis
 * counter. The register datatable endpoint reads four Redis hashes and returns them as one table.
 */
package uml.tech.bigdata.bigdatasupportplatform.controller;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

import uml.tech.bigdata.bigdatasupportplatform.constant.RedisConstant;
import uml.tech.bigdata.bigdatasupportplatform.pojo.datatable.DataTable;
import uml.tech.bigdata.bigdatasupportplatform.pojo.hunan.Result;
import uml.tech.bigdata.bigdatasupportplatform.pojo.hunan.TransferInfo;
import uml.tech.bigdata.bigdatasupportplatform.pojo.hunan.xiangshu.Equipment;
import uml.tech.bigdata.bigdatasupportplatform.pojo.hunan.VMEINFO;
import uml.tech.bigdata.bigdatasupportplatform.pojo.params.HuNanTerminalRegisterParam;
import uml.tech.bigdata.bigdatasupportplatform.pojo.result.BaseResult;
import uml.tech.bigdata.bigdatasupportplatform.util.ValidatorUtil;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

@Controller
@RequestMapping("/hunan")
@CrossOrigin
public class HuNanController {

    private Log log = LogFactory.get();
    final ObjectMapper objectMapper;
    final StringRedisTemplateExt stringRedisTemplateExt;
    /**
     * Hash view of the string template, built once in the constructor; register reads whole hashes
     * through it.
     */
    final HashOperations<String, String, String> stringHashOperations;
    /**
     * Registration endpoints of the four target platforms; terminalRegister picks one of them by
     * the exact toCompany value.
     */
    @Value("${hunan.province.register.url}")
    private String provinceUrl;
    @Value("${hunan.xiangshu.register.url}")
    private String xiangshuUrl;
    @Value("${hunan.paide.register.url}")
    private String paideUrl;
    @Value("${hunan.huida.register.url}")
    private String huidaUrl;

    /**
     * These credentials are sent only in the huidaUrl request, as AccessID and AccessPwd next to
     * the VMEINFO payload.
     */
    @Value("${hunan.huida.register.username}")
    private String huidaUsername;

    @Value("${hunan.huida.register.pwd}")
    private String huidaPwd;

    /**
     * The lookup service is queried with the device id in form field TerminalNos, and its body is
     * parsed as a JSON array of VMEINFO.
     */
    @Value("${hunan.terminal.info.url}")
    private String terminalInfoUrl;

    public HuNanController(ObjectMapper objectMapper, StringRedisTemplateExt stringRedisTemplateExt) {
        this.objectMapper = objectMapper;
        this.stringRedisTemplateExt = stringRedisTemplateExt;
        stringHashOperations = stringRedisTemplateExt.opsForHash();
    }

    @GetMapping("/page/register")
    public ModelAndView page(Model model, String did) {
        model.addAttribute("did", did);
        return new ModelAndView("hunan/register", model.asMap());
    }

    @PostMapping("/datatable/register")
    @ResponseBody
    public DataTable<List<TransferInfo>> register(DataTable dataTable, @RequestParam("search[value]") String q) {
        Map<String, String> provinceInfos = stringHashOperations.entries(RedisConstant.HN_PROVINCE);
        Map<String, String> xiangshuInfos = stringHashOperations.entries(RedisConstant.HN_XIANGSHU);
        Map<String, String> huidaInfos = stringHashOperations.entries(RedisConstant.HN_HUIDA);
        Map<String, String> paideInfos = stringHashOperations.entries(RedisConstant.HN_PAIDE);
        // The maps are merged in this order, so a key present in several hashes keeps the value
        // from the last one applied: paide over huida over xiangshu over province.
        provinceInfos.putAll(xiangshuInfos);
        provinceInfos.putAll(huidaInfos);
        provinceInfos.putAll(paideInfos);
        List<TransferInfo> list = new ArrayList<>();
        provinceInfos.entrySet().stream().forEach(m -> list.add(new TransferInfo(m.getKey(), m.getValue())));
        dataTable.setData(list);
        return dataTable;
    }

    @PostMapping("/terminalRegister")
    @ResponseBody
    public BaseResult terminalRegister(@RequestBody HuNanTerminalRegisterParam param) {
        log.info("接收参数:{}", JSONUtil.toJsonStr(param));
        BaseResult baseResult = new BaseResult();
        // The same lookup serves every target; each branch below parses its response separately.
        String response = HttpRequest.post(terminalInfoUrl).form("TerminalNos", param.getDid()).execute().body();
        String res = null;
        // The xiangshu target is handled apart: it skips the county renaming and, on success,
        // needs the follow-up Equipment registration at the end.
        if (param.getToCompany().equals("湖南湘数")) {
            List<VMEINFO> vmeinfoList = null;
            try {
                vmeinfoList = objectMapper.readValue(response, new TypeReference<List<VMEINFO>>() {
                });
            } catch (JsonProcessingException e) {
                e.printStackTrace();
                baseResult.setStatus(503);
                baseResult.setMessage(e.getMessage());
            }
            // A parse failure leaves vmeinfoList null, so neither this branch nor the empty-list
            // branch runs and the 503 from the catch stands; an empty array reaches the else-if
            // and reports the device as not found.
            if (CollUtil.isNotEmpty(vmeinfoList)) {
                // Only the first record is registered, even if the lookup returns several.
                VMEINFO vmeinfo = vmeinfoList.get(0);
                StringBuffer errorMsg = new StringBuffer();
                // ValidatorUtil writes the rejection reasons into errorMsg; the record is sent
                // only when it passes.
                boolean valid = ValidatorUtil.valid(vmeinfo, errorMsg);
                if (!valid) {
                    baseResult.setStatus(503);
                    baseResult.setMessage(errorMsg.toString());
                } else {
                    res = sendMsg(xiangshuUrl, JSONUtil.toJsonStr(vmeinfo));
                    log.info("设备注册结果:{}", res);
                    Result result = null;
                    try {
                        result = objectMapper.readValue(res, Result.class);
                        if (result.getResultCode().equals("0") || result.getErrorMsg().contains("已存在")) {
                            String prefix = "AZ106477";
                            int no = 2323586;
                            Equipment equipment = new Equipment();
                            equipment.setEtype("ES7080");
                            equipment.setFactory("示例装备厂");
                            equipment.setPasttime("2050-01-01 00:00:00");
                            equipment.setSimnum(prefix + no);
                        }
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                }
            } else if (vmeinfoList != null) {
                baseResult.setStatus(503);
                baseResult.setMessage(StrUtil.format("未查询到设备信息：{}", param.getDid()));
            }
        } else {
            VMEINFO vmeinfo = null;
            log.info("农机设备信息：{}", response);
            try {
                // In this branch a parse failure or a missing record returns at once, so no
                // registration is attempted.
                List<VMEINFO> vmeinfos = objectMapper.readValue(response, new TypeReference<List<VMEINFO>>() {
                });
                if (CollUtil.isNotEmpty(vmeinfos)) {
                    vmeinfo = vmeinfos.get(0);
                }
            } catch (JsonProcessingException e) {
                log.info(e.getMessage());
                baseResult.setStatus(503);
                baseResult.setMessage(e.getMessage());
                return baseResult;
            }
            if (vmeinfo == null) {
                baseResult.setStatus(503);
                baseResult.setMessage(StrUtil.format("未查询到设备信息：{}", param.getDid()));
                return baseResult;
            }
            // Management districts are prefixed with the name of their city
            if (vmeinfo.getCountyName().equals("大通湖管理区")) {
                vmeinfo.setCountyName("益阳市大通湖管理区");
            } else if (vmeinfo.getCountyName().equals("西洞庭管理区")) {
                vmeinfo.setCountyName("常德市西洞庭管理区");
            } else if (vmeinfo.getCountyName().equals("西湖管理区")) {
                vmeinfo.setCountyName("常德市西湖管理区");
            } else if (vmeinfo.getCountyName().equals("屈原管理区")) {
                vmeinfo.setCountyName("岳阳市屈原管理区");
            } else if (vmeinfo.getCountyName().equals("高新技术产业园区")) {
                vmeinfo.setCountyName("湖南益阳高新技术产业园区");
            }
            StringBuffer errorMsg = new StringBuffer();
            boolean valid = ValidatorUtil.valid(vmeinfo, errorMsg);
            if (!valid) {
                baseResult.setStatus(503);
                baseResult.setMessage(errorMsg.toString());
            } else {
                // A toCompany matching none of these three leaves res null, so the final block is
                // skipped and baseResult is returned as built so far.
                if ("省平台".equals(param.getToCompany())) {
                    res = sendMsg(provinceUrl, JSONUtil.toJsonStr(vmeinfo));
                } else if ("派得".equals(param.getToCompany())) {
                    res = sendMsg(paideUrl, JSONUtil.toJsonStr(vmeinfo));
                } else if ("惠达".equals(param.getToCompany())) {
                    // This platform takes the record wrapped together with access credentials
                    // rather than the bare record.
                    Map<String, Object> map = new HashMap<>();
                    map.put("VMEINFO", vmeinfo);
                    map.put("AccessID", huidaUsername);
                    map.put("AccessPwd", huidaPwd);
                    log.info(JSONUtil.toJsonStr(vmeinfo));
                    res = sendMsg(huidaUrl, JSONUtil.toJsonStr(map));
                }
            }
        }
        // This runs for any branch that posted a registration; a null or empty res means nothing
        // was sent or the platform replied with an empty body.
        if (StrUtil.isNotEmpty(res)) {
            Result result = null;
            try {
                result = objectMapper.readValue(res, Result.class);
                baseResult.setStatus(Integer.parseInt(result.getResultCode()));
                baseResult.setMessage(result.getErrorMsg());
                if (result.getResultCode().equals("0") && "湖南湘数".equals(param.getToCompany())) {
                    String prefix = "AZ106477";
                    // setIfAbsent seeds the counter only when the key is missing, and Redis
                    // increment is atomic, so concurrent registrations get distinct numbers; on a
                    // fresh key the first call yields 2323587 and simnum AZ1064772323587.
                    stringRedisTemplateExt.opsForValue().setIfAbsent(RedisConstant.HN_XIANGSHU_INCR, "2323586");
                    Long no = stringRedisTemplateExt.opsForValue().increment(RedisConstant.HN_XIANGSHU_INCR);
                    Equipment equipment = new Equipment();
                    equipment.setEquipmentCode(param.getDid());
                    equipment.setEtype("ES7080");
                    equipment.setFactory("示例装备厂");
                    equipment.setPasttime("2050-01-01 00:00:00");
                    equipment.setSimnum(prefix + no);
                    log.info(JSONUtil.toJsonStr(equipment));
                    // The reply to this follow-up post is not read, so its outcome does not change
                    // baseResult.
                    sendMsg(xiangshuUrl, JSONUtil.toJsonStr(equipment));
                }
            } catch (JsonProcessingException e) {
                e.printStackTrace();
                // If the platform reply is not Result JSON, the raw reply text becomes the
                // message.
                baseResult.setStatus(503);
                baseResult.setMessage(res);
            }
        }
        return baseResult;
    }

    /**
     * Posts json as the raw request body to hnUrl and returns the response body as text; closing
     * the response after reading the body releases its connection.
     */
    public static String sendMsg(String hnUrl, String json) {
        HttpResponse response = HttpRequest.post(hnUrl).body(json).execute();
        String body = response.body();
        response.close();
        return body;
    }
}
