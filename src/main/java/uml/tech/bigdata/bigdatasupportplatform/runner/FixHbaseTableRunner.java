/*
 * At startup, creates the device log table with its column family when HBase lacks it, and leaves
 * an existing table untouched, so repeated starts are harmless.
 */
package uml.tech.bigdata.bigdatasupportplatform.runner;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

import sunyu.toolkit.hbase.util.HbaseTool;

import uml.tech.bigdata.bigdatasupportplatform.constant.HbaseConstant;

/**
 * hbase：库表修复、可重入
 */
@Component
public class FixHbaseTableRunner implements CommandLineRunner {
	final HbaseTool hbaseTool;
	Log log = LogFactory.get();

	public FixHbaseTableRunner(HbaseTool hbaseTool) {
		this.hbaseTool = hbaseTool;
	}

	@Override
	public void run(String... args) throws Exception {
		String tName = HbaseConstant.DEVICE_LOG_TABLE_NAME;
		// The existence check makes every start after the first a no-op.
		if (!hbaseTool.existsTable(tName)) {
			log.info("修复表：{}", tName);
			hbaseTool.createTable(tName, HbaseConstant.DEVICE_LOG_TABLE_FAMILY);
		}

	}
}
