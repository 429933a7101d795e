/*
 * Describes one DataTables column as a data key plus a display title. Equality and hashing use
 * only the key, so a set or distinct() keeps a single column for each key.
 */
package uml.tech.bigdata.bigdatasupportplatform.pojo.datatable;

import java.util.Objects;

/**
 * DataTables 列：同一个 data 视为同一列
 */
public class DataTableColumn {
    private String data;
    private String title;

    public DataTableColumn() {
    }

    public DataTableColumn(String data, String title) {
        this.data = data;
        this.title = title;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean equals(Object o) {
        // The title is ignored: ("did", "A") equals ("did", "B"). Two columns whose data are both
        // null are also equal.
        return o instanceof DataTableColumn && Objects.equals(data, ((DataTableColumn) o).data);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(data);
    }
}
