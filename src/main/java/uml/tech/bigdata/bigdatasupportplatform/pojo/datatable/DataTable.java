/*
 * Carries the start offset and page length of a DataTables request and turns them into the 1-based
 * page number that a paging query needs.
 */
package uml.tech.bigdata.bigdatasupportplatform.pojo.datatable;

import uml.tech.bigdata.bigdatasupportplatform.pojo.redis.RedisDateTableResult;

/**
 * DataTables 服务端分页：接收 draw、start、length，返回 data、recordsTotal、recordsFiltered
 */
public class DataTable<T> extends RedisDateTableResult<T> {
	private Integer start = 0;
	private Integer length = 10;

	public Integer getStart() {
		return start;
	}

	public void setStart(Integer start) {
		this.start = start;
	}

	public Integer getLength() {
		return length;
	}

	public void setLength(Integer length) {
		this.length = length;
	}

	/**
	 * 当前页码，从1开始
	 */
	public Integer getPageNum() {
		// Integer division rounds down: start 20 with length 10 gives 20/10+1 = 3, and start 25
		// also gives 3. A length of 0 throws ArithmeticException.
		return start / length + 1;
	}

	/**
	 * Converts the Long count with intValue before handing it to the parent's setter; a null count
	 * throws NullPointerException here.
	 */
	public void setRecordsTotal(Long recordsTotal) {
		setRecordsTotal(recordsTotal.intValue());
	}
}
