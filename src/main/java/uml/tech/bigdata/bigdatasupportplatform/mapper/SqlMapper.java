/*
 * Creates and seeds the user, role and resource tables on the bigdata source. Each count method
 * reports how many tables of that name exist, so a caller can pick which create methods to run.
 * The CREATE TABLE statements have no IF NOT EXISTS, so creating a table that already exists
 * fails. insertBigdataUser copies users from shiro_subject, and insertUserRole gives each user
 * without a role the role id 0. insertBigdataUser must therefore run first for newly copied users
 * to get a role.
 */
package uml.tech.bigdata.bigdatasupportplatform.mapper;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
@DS("bigdata")
public interface SqlMapper extends BaseMapper {

    /**
     * information_schema.TABLES is searched without a schema filter, so a same-named table in any
     * schema the account can see also counts.
     */
    @Select("SELECT count(1) FROM information_schema.TABLES WHERE table_name ='bigdata_user'")
    Long countTableBigdataUser();

    @Select("SELECT count(1) FROM information_schema.TABLES WHERE table_name ='bigdata_role'")
    Long countTableBigdataRole();

    @Select("SELECT count(1) FROM information_schema.TABLES WHERE table_name ='bigdata_resource'")
    Long countTableBigdataResource();

    @Select("SELECT count(1) FROM information_schema.TABLES WHERE table_name ='bigdata_user_role'")
    Long countTableBigdataUserRole();

    @Select("SELECT count(1) FROM information_schema.TABLES WHERE table_name ='bigdata_role_resource'")
    Long countTableBigdataRoleResource();

    @Select("SELECT count(1) FROM information_schema.TABLES WHERE table_name ='shiro_subject'")
    Long countTableShiroSubject();

    /**
     * Email has a unique index, so no two users share an email, though MySQL still allows several
     * NULL emails. The column comment gives 0 for enabled and 1 for disabled.
     */
    @Update({
            "CREATE TABLE `bigdata_user`  (",
            "  `id` varchar(32) CHARACTER SET utf8 COLLATE utf8_general_ci NOT NULL COMMENT '主键',",
            "  `name` varchar(255) CHARACTER SET utf8 COLLATE utf8_general_ci NULL DEFAULT NULL COMMENT '用户名',",
            "  `email` varchar(255) CHARACTER SET utf8 COLLATE utf8_general_ci NULL DEFAULT NULL COMMENT '邮箱',",
            "  `password` varchar(255) CHARACTER SET utf8 COLLATE utf8_general_ci NULL DEFAULT NULL COMMENT '密码',",
            "  `disabled` varchar(1) CHARACTER SET utf8 COLLATE utf8_general_ci NULL DEFAULT NULL COMMENT '0：未禁用，1：禁用',",
            "  PRIMARY KEY (`id`) USING BTREE,",
            "  UNIQUE INDEX `unique_bigdata_user`(`email`) USING BTREE COMMENT 'email唯一键'",
            ") ENGINE = InnoDB CHARACTER SET = utf8 COLLATE = utf8_general_ci ROW_FORMAT = Dynamic"
    })
    void createTableBigdataUser();

    /**
     * The composite key lets a user hold several roles, but each pairing only once.
     */
    @Update({
            "CREATE TABLE `bigdata_user_role`  (",
            "  `user_id` varchar(32) CHARACTER SET utf8 COLLATE utf8_general_ci NOT NULL,",
            "  `role_id` varchar(32) CHARACTER SET utf8 COLLATE utf8_general_ci NOT NULL,",
            "  PRIMARY KEY (`user_id`, `role_id`) USING BTREE",
            ") ENGINE = InnoDB CHARACTER SET = utf8 COLLATE = utf8_general_ci ROW_FORMAT = Dynamic"
    })
    void createTableBigdataUserRole();

    @Update({
            "CREATE TABLE `bigdata_role`  (",
            "  `id` varchar(32) CHARACTER SET utf8 COLLATE utf8_general_ci NOT NULL,",
            "  `name` varchar(255) CHARACTER SET utf8 COLLATE utf8_general_ci NULL DEFAULT NULL COMMENT '角色名称',",
            "  PRIMARY KEY (`id`) USING BTREE",
            ") ENGINE = InnoDB CHARACTER SET = utf8 COLLATE = utf8_general_ci ROW_FORMAT = Dynamic"
    })
    void createTableBigdataRole();

    /**
     * Per the column comments, pid holds a parent resource id, forming a tree, and seq gives sort
     * order.
     */
    @Update({
            "CREATE TABLE `bigdata_resource`  (",
            "  `id` varchar(32) CHARACTER SET utf8 COLLATE utf8_general_ci NOT NULL,",
            "  `name` varchar(255) CHARACTER SET utf8 COLLATE utf8_general_ci NULL DEFAULT NULL COMMENT '资源名称',",
            "  `pid` varchar(32) CHARACTER SET utf8 COLLATE utf8_general_ci NULL DEFAULT NULL COMMENT '父id',",
            "  `seq` int(5) NULL DEFAULT NULL COMMENT '排序',",
            "  `path` varchar(255) CHARACTER SET utf8 COLLATE utf8_general_ci NULL DEFAULT NULL COMMENT '资源路径',",
            "  `type` int(1) NULL DEFAULT NULL COMMENT '类型',",
            "  `icon` varchar(100) CHARACTER SET utf8 COLLATE utf8_general_ci NULL DEFAULT NULL COMMENT '图标样式',",
            "  PRIMARY KEY (`id`) USING BTREE",
            ") ENGINE = InnoDB CHARACTER SET = utf8 COLLATE = utf8_general_ci ROW_FORMAT = Dynamic"
    })
    void createTableBigdataResource();

    /**
     * The composite key stores each role and resource pairing at most once.
     */
    @Update({
            "CREATE TABLE `bigdata_role_resource`  (",
            "  `role_id` varchar(32) CHARACTER SET utf8 COLLATE utf8_general_ci NOT NULL COMMENT '角色id',",
            "  `resource_id` varchar(32) CHARACTER SET utf8 COLLATE utf8_general_ci NOT NULL COMMENT '资源id',",
            "  PRIMARY KEY (`role_id`, `resource_id`) USING BTREE",
            ") ENGINE = InnoDB CHARACTER SET = utf8 COLLATE = utf8_general_ci ROW_FORMAT = Dynamic"
    })
    void createTableBigdataRoleResource();

    /**
     * Copies shiro_subject rows, casting id and email to text widths that fit bigdata_user. The
     * LEFT JOIN with t2.id IS NULL keeps only ids not yet present, and NOT IN skips emails already
     * taken, so a rerun adds no duplicate users. The IS NOT NULL filter is needed because a NULL
     * inside a NOT IN list makes the test unknown for every row. A source row with a NULL email is
     * skipped whenever bigdata_user already holds any email.
     */
    @Insert({
            "INSERT INTO bigdata_user ( `id`, `name`, email, `password`, `disabled` ) SELECT ",
            "t1.id, ",
            "t1.NAME, ",
            "t1.email, ",
            "t1.PASSWORD, ",
            "t1.disabled  ",
            "FROM ",
            " ( ",
            " SELECT ",
            "  CAST( ",
            "  `id` AS CHAR ( 32 )) `id`, ",
            "  `name`, ",
            "  CAST( ",
            "  `email` AS CHAR ( 255 )) email, ",
            "  `password`, ",
            "  CAST( ",
            "  `disabled` AS CHAR ( 4 )) `disabled`  ",
            " FROM ",
            "  shiro_subject  ",
            " ) t1 ",
            " LEFT OUTER JOIN bigdata_user t2 ON t1.id = t2.id  ",
            "WHERE ",
            " t2.id IS NULL  ",
            " AND t1.email NOT IN ( ",
            " SELECT ",
            "  email  " ,
            "FROM ",
            " bigdata_user WHERE email IS NOT NULL)"
    })
    void insertBigdataUser();

    /**
     * No column list is named, so the values map to user_id and role_id by position. Users who
     * already have any role are skipped and keep their roles.
     */
    @Insert({
            "INSERT INTO bigdata_user_role SELECT ",
            "`id`, ",
            "'0'  " ,
            "FROM ",
            " bigdata_user  " ,
            "WHERE ",
            " id NOT IN ( ",
            " SELECT ",
            "  `user_id`  " ,
            "FROM ",
            " bigdata_user_role)"
    })
    void insertUserRole();
}
