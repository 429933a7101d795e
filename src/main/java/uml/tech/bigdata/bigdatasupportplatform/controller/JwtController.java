/*
 * Resolves the user behind a JWT sent in the jws header and, for data_getUserInfo, builds that
 * user's menu tree. The account whose email matches the configured sa.user.email receives every
 * resource, while other users receive those returned by userMapper.getResources. listToTree links
 * the flat list into parent-child form, and sortResource orders each level by seq. Both endpoints
 * map token errors and other errors onto the same status codes.
 */
package uml.tech.bigdata.bigdatasupportplatform.controller;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import uml.tech.bigdata.bigdatasupportplatform.mapper.UserMapper;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.Resource;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.User;
import uml.tech.bigdata.bigdatasupportplatform.pojo.result.Result;
import uml.tech.bigdata.bigdatasupportplatform.service.ResourceService;
import uml.tech.bigdata.bigdatasupportplatform.util.JwtUtil;

@Controller
@RequestMapping("/jwt")
@CrossOrigin
public class JwtController {

    final JwtUtil jwtUtil;
    final UserMapper userMapper;
    final ResourceService resourceService;

    @Value("${sa.user.email}")
    String saEmail;

    public JwtController(JwtUtil jwtUtil, UserMapper userMapper, ResourceService resourceService) {
        this.jwtUtil = jwtUtil;
        this.userMapper = userMapper;
        this.resourceService = resourceService;
    }

    /**
     * Two passes let a child come before its parent in the list. The first indexes every resource
     * by id; the second attaches each resource with a non-blank pid to its parent's child list and
     * keeps blank-pid ones as roots. It relies on each pid naming an id in the same list and on
     * child lists being non-null, and it changes the passed resources by adding children to them.
     */
    private List<Resource> listToTree(List<Resource> list) {
        List<Resource> menu = new ArrayList<>();
        Map<String, Resource> m = new HashMap<>();
        for (Resource resource : list) {
            m.put(resource.getId(), resource);
        }
        for (Resource resource : list) {
            if (StrUtil.isNotBlank(resource.getPid())) {
                Resource p = m.get(resource.getPid());
                p.getChild().add(resource);
            } else {
                menu.add(resource);
            }
        }
        sortResource(menu);
        return menu;
    }

    /**
     * Sorts depth-first, each child list before its own level, by ascending seq; null or empty
     * lists are left alone, which ends the recursion at leaves.
     */
    private void sortResource(List<Resource> result) {
        if (CollUtil.isNotEmpty(result)) {
            for (Resource resource : result) {
                sortResource(resource.getChild());
            }
            result.sort(Comparator.comparingInt(Resource::getSeq));
        }
    }

    @PostMapping("/data/getUserInfo")
    @ResponseBody
    public Result data_getUserInfo(@RequestHeader(name = "jws", required = true) String jws) {
        Result result = new Result();
        try {
            User user = jwtUtil.getUser(jws);
            Map<String, Object> m = new HashMap<>();
            m.put("user", user);
            // equals is called on the configured value, so a user with a null email falls to the
            // else branch.
            if (saEmail.equals(user.getEmail())) {
                m.put("menu", listToTree(resourceService.list()));
            } else {
                m.put("menu", listToTree(userMapper.getResources(user.getId())));
            }
            result.setData(m);
        } catch (Exception e) {
            // ExpiredJwtException is a subtype of JwtException, so it is tested inside: expired
            // tokens get 700, any other token error gets 701 with its message, and any other
            // exception gets 1000.
            if (e instanceof JwtException) {
                if (e instanceof ExpiredJwtException) {
                    result.setStatus(700);
                    result.setMessage("JWT超时，请重新登入");
                } else {
                    result.setStatus(701);
                    result.setMessage(e.getMessage());
                }
            } else {
                result.setStatus(1000);
                result.setMessage(e.getMessage());
            }
        }
        return result;
    }

    @PostMapping("/data/getUser")
    @ResponseBody
    public Result data_getUser(@RequestHeader(name = "jws", required = true) String jws) {
        Result result = new Result();
        try {
            // Returns only the user decoded from the token, without the menu, using the same error
            // codes as data_getUserInfo.
            result.setData(jwtUtil.getUser(jws));
        } catch (Exception e) {
            if (e instanceof JwtException) {
                if (e instanceof ExpiredJwtException) {
                    result.setStatus(700);
                    result.setMessage("JWT超时，请重新登入");
                } else {
                    result.setStatus(701);
                    result.setMessage(e.getMessage());
                }
            } else {
                result.setStatus(1000);
                result.setMessage(e.getMessage());
            }
        }
        return result;
    }


}
