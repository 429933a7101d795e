/*
 * Guards each request whose URI is a key in resourcesCache. It reads a JWT from the jws header or
 * parameter, resolves the user, and checks the URI against that user's permitted paths.
 * Permissions come from userResourcesCache, which is filled from UserMapper when an entry is
 * missing or empty. The sa.user.email account skips the path check. Outcomes are status codes in a
 * BaseResult: 0 lets the request pass, 700 means an expired token, 701 a missing or bad token, and
 * 800 no permission.
 */
package uml.tech.bigdata.bigdatasupportplatform.config.web;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.ExpiredJwtException;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

import uml.tech.bigdata.bigdatasupportplatform.mapper.UserMapper;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.Resource;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.User;
import uml.tech.bigdata.bigdatasupportplatform.pojo.result.BaseResult;
import uml.tech.bigdata.bigdatasupportplatform.service.UserService;
import uml.tech.bigdata.bigdatasupportplatform.util.CacheInfoUtil;
import uml.tech.bigdata.bigdatasupportplatform.util.HostUtil;
import uml.tech.bigdata.bigdatasupportplatform.util.JwtUtil;

@Component
public class JwtHandlerInterceptor implements HandlerInterceptor {
    final ObjectMapper objectMapper;
    final HostUtil hostUtil;
    final UserMapper userMapper;
    final JwtUtil jwtUtil;
    final CacheInfoUtil cacheInfoUtil;
    final UserService userService;
    Log log = LogFactory.get();

    /**
     * The email of the account that is exempt from per-path permission checks.
     */
    @Value("${sa.user.email}")
    String saEmail;

    public JwtHandlerInterceptor(ObjectMapper objectMapper, HostUtil hostUtil, JwtUtil jwtUtil, UserMapper userMapper, CacheInfoUtil cacheInfoUtil, UserService userService) {
        this.objectMapper = objectMapper;
        this.hostUtil = hostUtil;
        this.jwtUtil = jwtUtil;
        this.userMapper = userMapper;
        this.cacheInfoUtil = cacheInfoUtil;
        this.userService = userService;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // A response already marked 404 is redirected to the root before any token work takes
        // place.
        if (response.getStatus() == HttpStatus.NOT_FOUND.value()) {
            response.sendRedirect("/");
            return false;
        }
        BaseResult result = new BaseResult();
        String uri = request.getRequestURI();
        // URIs that are not in resourcesCache need no login and fall through to the status-0 pass
        // below.
        if (cacheInfoUtil.resourcesCache.containsKey(uri)) {
            // 上传页面的表单以字段 jws 提交
            String jws = StrUtil.blankToDefault(request.getHeader("jws"), request.getParameter("jws"));
            if (StrUtil.isNotBlank(jws)) {
                try {
                    User user = jwtUtil.getUser(jws);
                    // When the email matches saEmail, the permission lookup is skipped and the
                    // status stays 0.
                    if (!user.getEmail().equals(saEmail)) {
                        // 从用户权限缓存中加载权限数据
                        Map<String, String> userResources = cacheInfoUtil.userResourcesCache.get(user.getId());
                        // A missing entry and an empty map both trigger a reload, and the loaded
                        // map is cached even when it is empty.
                        if (MapUtil.isEmpty(userResources)) {
                            // 如果没有加载用户权限数据，则立刻加载用户权限数据
                            userResources = new HashMap<>();
                            for (Resource resource : userMapper.getResources(user.getId())) {
                                userResources.put(resource.getPath(), resource.getName());
                            }
                            // 加载完用户权限数据后 丢到 用户权限缓存中
                            cacheInfoUtil.userResourcesCache.put(user.getId(), userResources);
                        }
                        // Example: a user allowed only /a who requests protected /b gets 800, with
                        // the cached name of /b in the message.
                        if (MapUtil.isEmpty(userResources) || !userResources.containsKey(uri)) {
                            result.setStatus(800);
                            result.setMessage(StrUtil.format("无权限访问 {}[{}]", cacheInfoUtil.resourcesCache.get(uri), uri));
                        }
                    }
                } catch (Exception e) {
                    // Any exception from parsing the token or loading permissions lands here; only
                    // expiry is singled out, and everything else reports its own message under
                    // 701.
                    if (e instanceof ExpiredJwtException) {
                        result.setStatus(700);
                        result.setMessage("JWT超时，请重新登入");
                    } else {
                        result.setStatus(701);
                        result.setMessage(e.getMessage());
                    }
                }
            } else {
                result.setStatus(701);
                result.setMessage("未登入，请先登入");
            }
        }
        // A status still at 0 means no branch above recorded a failure, so the handler runs.
        if (result.getStatus() == 0) {
            return true;
        }
        // Only requests whose x-requested-with is XMLHttpRequest, compared case-insensitively, get
        // the JSON body; all others are redirected to the root. In both cases the handler is
        // skipped.
        if (request.getHeader("x-requested-with") != null && request.getHeader("x-requested-with").equalsIgnoreCase("XMLHttpRequest")) {
            response.setContentType("application/json; charset=UTF-8");
            response.getWriter().print(objectMapper.writeValueAsString(result));
        } else {
            response.sendRedirect("/");
        }
        return false;
    }

}
