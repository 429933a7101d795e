/*
 * Serves the index, changelog and login pages and issues signed JWTs on login. login looks up the
 * user by email and MD5 hash of the password, and rejects unknown or disabled accounts with
 * distinct status codes. Otherwise it returns a token carrying the user's id, name and email, with
 * a lifetime capped by jwt.max.minute.
 */
package uml.tech.bigdata.bigdatasupportplatform.controller;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.User;
import uml.tech.bigdata.bigdatasupportplatform.pojo.result.Result;
import uml.tech.bigdata.bigdatasupportplatform.service.UserService;
import uml.tech.bigdata.bigdatasupportplatform.util.CacheInfoUtil;
import uml.tech.bigdata.bigdatasupportplatform.util.JwtUtil;

@Controller
@RequestMapping("/")
@CrossOrigin
public class IndexController {

    final JwtUtil jwtUtil;
    final UserService userService;
    final CacheInfoUtil cacheInfoUtil;
    Log log = LogFactory.get();

    /**
     * Upper bound on token lifetime in minutes; a client-requested minute value above it is cut
     * down to it.
     */
    @Value("${jwt.max.minute}")
    Integer maxMinute;

    public IndexController(UserService userService, JwtUtil jwtUtil, CacheInfoUtil cacheInfoUtil) {
        this.userService = userService;
        this.jwtUtil = jwtUtil;
        this.cacheInfoUtil = cacheInfoUtil;
    }

    @GetMapping("/")
    public ModelAndView page_index() {
        return new ModelAndView("index");
    }

    @GetMapping("/page/changelog")
    public ModelAndView page_changelog(Model model) {
        return new ModelAndView("changelog", model.asMap());
    }

    @GetMapping("/page/login")
    public ModelAndView page_login() {
        return new ModelAndView("login");
    }

    @GetMapping("/logout")
    public ModelAndView logout() {
        return new ModelAndView("login");
    }

    @PostMapping("/login")
    @ResponseBody
    public Result login(@RequestParam(required = true) String email, @RequestParam(required = true) String password, @RequestParam(required = true) Integer minute) {
        Result result = new Result();
        // Email and password are trimmed, and the password is MD5-hashed, before both are matched
        // in one query, so a wrong email and a wrong password both yield null and the same 10001
        // reply.
        User user = userService.getOne(Wrappers.<User>lambdaQuery().eq(User::getEmail, email.trim()).eq(User::getPassword, SecureUtil.md5(password.trim())));
        if (user == null) {
            result.setStatus(10001);
            result.setMessage("用户名或密码错误！");
        } else if (user.getDisabled().equals("1")) {
            result.setStatus(10002);
            result.setMessage("用户被禁用！");
        } else {
            // Drops any cached resource entry for this user before a new token is issued.
            cacheInfoUtil.userResourcesCache.remove(user.getId());
            Map<String, Object> claims = new HashMap<>();
            claims.put("userId", user.getId());
            claims.put("userName", user.getName());
            claims.put("userEmail", user.getEmail());
            JwtBuilder jwtBuilder = Jwts.builder().setClaims(claims);
            // 1000L makes the product a long; e.g. minute 120 with maxMinute 60 gives now plus
            // 3,600,000 ms, one hour.
            jwtBuilder.setExpiration(new Date(System.currentTimeMillis() + 1000L * 60 * Math.min(minute, maxMinute)));
            jwtBuilder.signWith(jwtUtil.getJwtKey());
            String jws = jwtBuilder.compact();
            result.setData(jws);
        }
        return result;
    }
}
