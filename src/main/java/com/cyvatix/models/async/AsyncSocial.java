/*
 * Serializes a note's weibo sharing settings as the nested "social" object of the note payload:
 * both weibo keys plus share and anonymous flags mapped through Memo_weibo's value conversion.
 */
package com.cyvatix.models.async;

import com.cyvatix.models.db.Memo_weibo;
import com.cyvatix.utils.JsonUtil;

import java.util.HashMap;
import java.util.Map;

public class AsyncSocial extends AsyncData {
	private Memo_weibo memo_weibo=null;
	public AsyncSocial(Memo_weibo memo_weibo) {
		this.memo_weibo = memo_weibo;
	}
	@Override
	public void setDefaultDataType() {
	}
	@Override
	public String dataToJSONObject() {
		Map<String, String> weibosMap=new HashMap<String, String>();
		// Called before any getter, so the keys and flags read below reflect whatever state this
		// call sets.
		memo_weibo.weiboFromString();
		weibosMap.put("weibo_sina", memo_weibo.getWeiboSinaKey());
		weibosMap.put("weibo_tc", memo_weibo.getWeiboTencentKey());
		weibosMap.put("is_share", memo_weibo.getValueByBoolean(memo_weibo.isShare()));
		weibosMap.put("is_anonymous", memo_weibo.getValueByBoolean(memo_weibo.isAnonymous()));
		return JsonUtil.map2json(weibosMap);
	}
	@Override
	public boolean saveToBufferDb() {
		// Returns false and writes nothing to the buffer.
		return false;
	}
}
