/*
 * Extends Result with draw and record counts, and derives both counts from the payload whenever
 * they were never set.
 */
package uml.tech.bigdata.bigdatasupportplatform.pojo.redis;

import cn.hutool.core.collection.CollUtil;

import java.util.Collection;

import uml.tech.bigdata.bigdatasupportplatform.pojo.result.Result;

public class RedisDateTableResult<T> extends Result<T> {
	private Integer draw;
	private Integer recordsTotal;
	private Integer recordsFiltered;

	public Integer getDraw() {
		return draw;
	}

	public void setDraw(Integer draw) {
		this.draw = draw;
	}

	public Integer getRecordsTotal() {
		// An unset recordsTotal falls back to the size of getData(), which must then be a
		// Collection for the cast; null or empty data gives 0.
		if (recordsTotal == null) {
			@SuppressWarnings("rawtypes")
			Collection coll = (Collection) getData();
			if (CollUtil.isNotEmpty(coll)) {
				return coll.size();
			}
			return 0;

		}
		return recordsTotal;
	}

	public void setRecordsTotal(Integer recordsTotal) {
		this.recordsTotal = recordsTotal;
	}

	public Integer getRecordsFiltered() {
		// An unset recordsFiltered mirrors getRecordsTotal(), including its fallback, so both
		// report the same number by default.
		if (recordsFiltered == null) {
			return this.getRecordsTotal();
		}
		return recordsFiltered;
	}

	public void setRecordsFiltered(Integer recordsFiltered) {
		this.recordsFiltered = recordsFiltered;
	}
}
