/*
 * Maps one row of bigdata_resource, a menu entry, and can also carry a list of child entries held
 * only in memory. None of its setters check their values, except that setChild turns null into an
 * empty list.
 */
package uml.tech.bigdata.bigdatasupportplatform.pojo.mysql;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.ArrayList;
import java.util.List;

/**
 * 资源（菜单）
 */
@TableName("bigdata_resource")
public class Resource {
    /**
     * When the id is null on insert, MyBatis-Plus fills it with a UUID string.
     */
    @TableId(type = IdType.ASSIGN_UUID)
    private String id;
    private String name;
    private String pid;
    private Integer seq;
    private String path;
    private Integer type;
    private String icon;
    /**
     * Marked as not a column, so MyBatis-Plus leaves it out of its SQL. It starts as an empty
     * list, so callers can add children without a null check.
     */
    @TableField(exist = false)
    private List<Resource> child = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public List<Resource> getChild() {
        return child;
    }

    public void setChild(List<Resource> child) {
        // A null argument is replaced by a new empty list, so this setter never leaves getChild
        // returning null.
        this.child = child == null ? new ArrayList<>() : child;
    }
}
