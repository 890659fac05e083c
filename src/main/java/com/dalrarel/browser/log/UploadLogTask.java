/*
 * Builds one upload payload in the background and sends it through HttpController. The payload is
 * a header of device and app fields, each cleaned by StatisticsUtil.format and followed by "_",
 * then "|" and the log text stored by StatisticsWrapper. StatisticsUtil.uploadLog launches it;
 * every exception is printed and swallowed, and the result is always null.
 */
package com.dalrarel.browser.log;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.dalrarel.browser.MyApp;
import com.dalrarel.browser.net.HttpController;
import com.dalrarel.browser.net.NetworkStatus;
import com.dalrarel.browser.providers.StatisticsWrapper;
import com.dalrarel.browser.utils.Crc32Util;
import com.dalrarel.browser.utils.SettingInfo;
import com.dalrarel.browser.utils.Util;

public class UploadLogTask extends AsyncTask<String, String, String> {

	@Override
	protected String doInBackground(String... params) {
		try {
			String strTime = String.valueOf(System.currentTimeMillis());
			StringBuffer sb = new StringBuffer();
			append(sb, strTime).append(StatisticsUtil.LOG_SPLITE_1); // 记录时间，毫秒数
			append(sb, Util.getTMobileName()).append(StatisticsUtil.LOG_SPLITE_1);// 运营商信息
			int networkType = NetworkStatus.getInstance().getNetWorkState();
			append(sb, networkType).append(StatisticsUtil.LOG_SPLITE_1);// 网络类型
			// The IMEI goes through Util.encryptString together with the same timestamp string
			// that was written as the first field.
			append(sb, Util.encryptString(Util.getIMEI(), strTime)).append(StatisticsUtil.LOG_SPLITE_1);// 加密的IMEI
			String channel = Util.getChannel();
			append(sb, channel).append(StatisticsUtil.LOG_SPLITE_1);// channel
			String phoneType = Util.getDeviceName();
			append(sb, phoneType).append(StatisticsUtil.LOG_SPLITE_1);// 手机型号
			append(sb, Util.getAppVersionCode()).append(StatisticsUtil.LOG_SPLITE_1);// version
			append(sb, Util.getSdkVersion()).append(StatisticsUtil.LOG_SPLITE_1);// sdk version
			String crc = Crc32Util.getApkFileSFCrc32(MyApp.getInstance()
					.getApplicationInfo().sourceDir);
			append(sb, crc).append(StatisticsUtil.LOG_SPLITE_1);// crc32
			// 版本
			String versionName = Util.getAppVersion();
			append(sb, versionName).append(StatisticsUtil.LOG_SPLITE_1);// 版本
			// The header therefore ends in "_|", which marks where the stored log records begin.
			sb.append(StatisticsUtil.LOG_SPLITE_3); // 分隔符

			String log = StatisticsWrapper.getLogs();
			// The upload is skipped only when no logs are stored and the cppa setting is on; with
			// cppa off, a payload holding only the header is still sent.
			if (TextUtils.isEmpty(log) && SettingInfo.getInstance().cppa) {
				return null;
			}
			String uploadLog = sb.toString() + log;
			HttpController.getInstance().uploadStatistics(uploadLog);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}

	private StringBuffer append(StringBuffer sb, String str) {

		return sb.append(StatisticsUtil.format(str));
	}

	private StringBuffer append(StringBuffer sb, int i) {

		return sb.append(StatisticsUtil.format(String.valueOf(i)));
	}
}
