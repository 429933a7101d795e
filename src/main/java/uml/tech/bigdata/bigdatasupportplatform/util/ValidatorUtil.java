/*
 * Static Bean Validation helper built once with fail-fast off, so every violated constraint on an
 * object is reported. Each violation is logged and appended to the caller's buffer as path:value;
 * the result is true only when there are none.
 */
package uml.tech.bigdata.bigdatasupportplatform.util;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.hibernate.validator.HibernateValidator;

/**
 * @Desc: 用于添加和更新操作的自定义参数校验
 */
public class ValidatorUtil<T> {
    static Log log = LogFactory.get();

    //关闭快速失败,校验所有参数后再返回全部失败结果
    private static Validator validator = Validation.byProvider(HibernateValidator.class)
            .configure()
            .failFast(false)
            .buildValidatorFactory()
            .getValidator();

    public static <T> boolean valid(T t, StringBuffer errorMsg) {
        Set<ConstraintViolation<T>> constraintViolations = validator.validate(t);
        constraintViolations.iterator().forEachRemaining(c -> {
            //记录校验失败的属性名和值
            log.info("\u5931\u8d25\u53c2\u6570:" + c.getPropertyPath() + "=" + c.getInvalidValue());
            // A semicolon precedes each entry whenever the buffer already has text, e.g. two
            // violations name null and age -1 give "name:null;age:-1".
            errorMsg.append(errorMsg.length() > 0 ? ";" : "").append(c.getPropertyPath()).append(":").append(c.getInvalidValue());
        });
        // Any violation makes the result false, even though all were already written to errorMsg.
        if (constraintViolations.size() > 0) {
            return false;
        }
        return true;
    }

}
