/*
 * Builds an HMAC signing key from a Base64-encoded configured property and uses it to verify a
 * signed JWT, rebuilding a partial User from its userId, userName and userEmail claims. getJwtKey
 * exposes the same key to other code.
 */
package uml.tech.bigdata.bigdatasupportplatform.util;

import cn.hutool.core.codec.Base64;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.User;

/**
 * @Desc: 签发,检验jwt
 */
@Component
public class JwtUtil {

    SecretKey jwtKey;

    /**
     * Keys.hmacShaKeyFor rejects a decoded key shorter than 256 bits, so a too-short property
     * fails bean creation.
     */
    public JwtUtil(@Value("${jwt.sign.key}") String jwtSignKey) {
        //将jwt密钥保存为SecretKey类型
        jwtKey = Keys.hmacShaKeyFor(Base64.decode(jwtSignKey));
    }

    public SecretKey getJwtKey() {
        return jwtKey;
    }

    /**
     * 解码jwt,并将解码数据重新封装到user中
     */
    public User getUser(String jws) throws Exception {
        // parseClaimsJws checks the signature and expiry and throws on a bad or expired token;
        // fields other than id, name and email stay unset.
        Claims claims = Jwts.parserBuilder()
                .setSigningKey(jwtKey)
                .build()
                .parseClaimsJws(jws)
                .getBody();
        User user = new User();
        user.setId(claims.get("userId", String.class));
        user.setName(claims.get("userName", String.class));
        user.setEmail(claims.get("userEmail", String.class));
        return user;
    }
}
