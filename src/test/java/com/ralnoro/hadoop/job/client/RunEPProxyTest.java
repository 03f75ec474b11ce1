package com.ralnoro.hadoop.job.client;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

/**
 * RunEP -p: the same input pushed through the XUDF proxy (InputMediator).
 */
public class RunEPProxyTest {

	@Test
	public void pushApiWritesTheRows() throws Exception {
		RunEPTest.run("proxy", new Configuration(), "-p");
	}
}
