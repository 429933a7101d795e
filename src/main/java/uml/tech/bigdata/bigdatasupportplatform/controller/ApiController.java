/*
 * Serves one GET endpoint that returns a device's cached real-time record from Redis. The business
 * path segment picks the key template (ne or nrmv), and the did fills it. The stored string is
 * parsed as JSON into a Map, which becomes the Result data. Failures are reported through the
 * Result status and message, not through HTTP errors: 10000 for an unknown business, 10001 for
 * JSON that cannot be parsed, and 10002 for a missing or blank value.
 */
package uml.tech.bigdata.bigdatasupportplatform.controller;

import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import uml.tech.bigdata.bigdatasupportplatform.constant.HbaseConstant;
import uml.tech.bigdata.bigdatasupportplatform.constant.RedisConstant;
import uml.tech.bigdata.bigdatasupportplatform.pojo.result.Result;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

@Api(value = "API")
@Controller
@RequestMapping("/api")
@CrossOrigin
public class ApiController {

    final ObjectMapper objectMapper;

    final StringRedisTemplateExt stringRedisTemplateExt;

    Log log = LogFactory.get();

    public ApiController(StringRedisTemplateExt stringRedisTemplateExt, ObjectMapper objectMapper) {
        this.stringRedisTemplateExt = stringRedisTemplateExt;
        this.objectMapper = objectMapper;
    }

    @ApiOperation(value = "realtime", notes = "获取设备realtime信息")
    @GetMapping("/realtime/{business}/{did}")
    @ResponseBody
    public Result realtime(@PathVariable(value = "business", required = true) String business, @PathVariable(value = "did", required = true) String did) {
        Result result = new Result();
        String v = null;
        // The comparison is exact and case-sensitive, so "NE" falls to the error branch. For
        // example, /api/realtime/ne/abc reads ne:realtime:abc, while /api/realtime/nrmv/abc reads
        // farm:realtime:abc.
        if (business.equals(HbaseConstant.NE)) {
            v = stringRedisTemplateExt.opsForValue().get(RedisConstant.formatNeRealTimeKey(did));
        } else if (business.equals(HbaseConstant.NRMV)) {
            v = stringRedisTemplateExt.opsForValue().get(RedisConstant.formatNrmvRealTimeKey(did));
        } else {
            result.setStatus(10000);
            result.setMessage("business只能是ne或者nrmv");
            return result;
        }
        // An absent key (null), an empty string or a whitespace-only value all count as not found,
        // and JSON parsing is skipped.
        if (StrUtil.isNotBlank(v)) {
            try {
                // The JSON is parsed into an untyped Map, so its fields are passed on without any
                // checks. If parsing fails, data is left unset.
                result.setData(objectMapper.readValue(v, Map.class));
            } catch (JsonProcessingException e) {
                result.setStatus(10001);
                result.setMessage(e.getMessage());
            }
        } else {
            result.setStatus(10002);
            result.setMessage(StrUtil.format("redis中查询不到 {} 信息", did));
        }
        return result;
    }
}
