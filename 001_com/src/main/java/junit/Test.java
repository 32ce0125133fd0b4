/*
 * Reads request XML from a local file, logs in with a tax code and key, sends the XML via rpc and
 * prints the reply.
 */
package junit;

import com.miribex.baiwangcloud.client.MiribexCouldAPIClient;
import com.miribex.baiwangcloud.utils.XmlUtils;

public class Test {
	
	public static void main(String[] args) {
    	MiribexCouldAPIClient uClient = new MiribexCouldAPIClient();
		String taxcode = "YOUR_TAX_CODE";
		String key = "YOUR_KEY";
		//开票地址
		String endpoint = "http://api.miribex.com/api/service/bwapi";
    	try {
    		// The file is read before login, so a missing file fails without contacting the
    		// endpoint.
    		String value = XmlUtils.getXmlByPath("d://fpkj-150000000020007.xml");
    		// 登录
    		uClient.login(endpoint, taxcode, key);
    		// 服务调用
    		String result = uClient.rpc(value);
    		System.out.println("---" + result);
    	} catch (Exception e) {
    		// Failures from any step are only printed here.
    		System.out.println(">>>>>>" + e.getMessage());
    		e.printStackTrace();
    	}
	}
}
