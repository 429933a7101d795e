/*
 * Result subtype that also carries a list of DataTableColumn entries, which the getter orders by
 * each column's getData value whenever autoSortColumns is true.
 */
package uml.tech.bigdata.bigdatasupportplatform.pojo.datatable;

import cn.hutool.core.collection.CollUtil;

import java.util.ArrayList;
import java.util.List;

import uml.tech.bigdata.bigdatasupportplatform.pojo.result.Result;

public class DataTableResult<T> extends Result<T> {
    private Boolean autoSortColumns = true;
    private List<DataTableColumn> columns = new ArrayList<>();


    public List<DataTableColumn> getColumns() {
        if (autoSortColumns) {
            // Reorders the stored list on every call, so data values b, a come back as a, b. A
            // null flag, or a null getData value, throws NullPointerException.
            CollUtil.sort(columns, (o1, o2) -> o1.getData().compareTo(o2.getData()));
        }
        return columns;
    }

    public void setColumns(List<DataTableColumn> columns) {
        this.columns = columns;
    }

    public Boolean getAutoSortColumns() {
        return autoSortColumns;
    }

    public void setAutoSortColumns(Boolean autoSortColumns) {
        this.autoSortColumns = autoSortColumns;
    }
}
