/*
 * Turns any exception that escapes a controller into a Result body carrying the message and the
 * full stack trace, and logs the error first.
 */
package uml.tech.bigdata.bigdatasupportplatform.config.web;

import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;

import uml.tech.bigdata.bigdatasupportplatform.pojo.result.Result;

/**
 * @Description: 全局异常处理
 */
@RestControllerAdvice
public class GlobalExceptionHandler {
    Log log = LogFactory.get();

    @ExceptionHandler(Exception.class)
    @ResponseStatus(code = HttpStatus.OK)
    public Result handler(Exception e) {
        log.error(e);
        Result result = new Result();
        // The HTTP status stays 200 because of @ResponseStatus, while the body reports 503, so
        // callers must read the status field rather than the HTTP code.
        result.setStatus(HttpStatus.SERVICE_UNAVAILABLE.value());
        result.setMessage(ExceptionUtil.getMessage(e));
        result.setTrace(ExceptionUtil.stacktraceToString(e));
        return result;
    }
}
