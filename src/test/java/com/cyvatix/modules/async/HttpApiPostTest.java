/*
 * Checks that the request sign is the MD5 of ASYNC_SIGN followed by each parameter's name and
 * value, in the order added.
 */
package com.cyvatix.modules.async;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HttpApiPostTest {

	@Test
	public void signIsTheMd5OfTheKeyAndEveryParameterInOrder() {
		HttpApiPost post = new HttpApiPost("http://localhost/");
		post.addApiParams("uid", "5");
		post.addApiParams("token", "t");
		assertEquals(HttpApiPost.getMD5Str(HttpApiConst.ASYNC_SIGN + "uid5tokent"), post.generateSignKey());
	}
}
