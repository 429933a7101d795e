/*
 * Carries a response's status, message, error trace and timing. The timestamp is taken when the
 * object is built, and the end time is filled lazily. Elapsed time therefore runs up to the first
 * read of end unless setEnd is called earlier.
 */
package uml.tech.bigdata.bigdatasupportplatform.pojo.result;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * 通用结果集
 */
@ApiModel("通用结果集")
public class BaseResult implements Serializable {
	/**
	 * 状态
	 */
	@ApiModelProperty(value = "响应状态；成功返回0，非0代表失败", required = true, example = "0")
	private Integer status = 0;

	/**
	 * 消息
	 */
	@ApiModelProperty(value = "错误描述")
	private String message;

	/**
	 * 开始时间
	 */
	@ApiModelProperty(value = "接口调用开始时间", required = true)
	private Date timestamp = new Date();

	/**
	 * 结束时间
	 */
	@ApiModelProperty(value = "接口调用结束时间", required = true)
	private Date end;

	/**
	 * 执行时间
	 */
	@ApiModelProperty(value = "接口调用执行时间", required = true, example = "0")
	private Long execution;

	/**
	 * 错误堆栈
	 */
	@ApiModelProperty(value = "错误堆栈")
	private String trace;

	/**
	 * 执行时长计算
	 *
	 * @return long
	 */
	public Long getExecution() {
		// Milliseconds between start and end; calling getEnd() fixes the end time on first use.
		// For example, an object built at 1000 ms and first read at 1250 ms gives 250, and later
		// calls keep returning 250.
		return this.getEnd().getTime() - this.getTimestamp().getTime();
	}

	public BaseResult() {
	}

	/**
	 * 返回结束时间，如果没结束则置=当前时间
	 *
	 * @return java.util.Date
	 */
	public Date getEnd() {
		// Once set, end stays fixed, so repeated getExecution() calls agree.
		if (end == null) {
			// 如果为null，则将当前时间给end
			this.setEnd(new Date());
		}
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public String getTrace() {
		return trace;
	}

	public void setTrace(String trace) {
		this.trace = trace;
	}
}
