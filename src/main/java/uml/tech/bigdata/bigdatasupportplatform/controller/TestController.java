/*
 * Three test endpoints under /test. post takes a TokenParam JSON body and returns an empty Result,
 * and get returns its required id parameter as the Result data. error fails on every call. Despite
 * its path, get is mapped to POST, and its id is read as a request parameter.
 */
package uml.tech.bigdata.bigdatasupportplatform.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import uml.tech.bigdata.bigdatasupportplatform.pojo.params.TokenParam;
import uml.tech.bigdata.bigdatasupportplatform.pojo.result.Result;

@RestController
@RequestMapping("/test")
@Api(tags = {"测试接口"})
@CrossOrigin
public class TestController {

    @PostMapping("/post")
    @ApiOperation(value = "post测试", notes = "测试接口")
    public Result post(@RequestBody TokenParam body) {
        Result result = new Result();

        return result;
    }

    @PostMapping("/get")
    @ApiOperation(value = "get测试", notes = "测试接口")
    public Result get(@RequestParam(required = true) String id) {
        Result result = new Result();
        result.setData(id);
        return result;
    }

    @PostMapping("/error")
    @ApiOperation(value = "错误测试", notes = "测试方法异常")
    public Result error() {
        // Integer division by zero throws ArithmeticException every time, so the return below is
        // never reached.
        int i = 1 / 0;

        return new Result();
    }
}
