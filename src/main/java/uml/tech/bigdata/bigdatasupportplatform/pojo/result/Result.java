/*
 * Wraps a payload of any type T with the shared result fields of BaseResult, and documents the
 * data field for Swagger.
 */
package uml.tech.bigdata.bigdatasupportplatform.pojo.result;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 带数据的通用结果集
 */
@ApiModel("带数据的通用结果集")
public class Result<T> extends BaseResult {
	/**
	 * 数据
	 */
	@ApiModelProperty(value = "响应数据")
	private T data;

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}
