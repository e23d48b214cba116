/*
 * Builds one JSON report string for the current download task by reading the shared singletons:
 * the task handle from TaskHandleOp, device and app data from DownloadInitInfo, CPU and network
 * readings from ReportUtil, the split threshold from ConfigProxy, and the file total from
 * DownloadListenerProxy. getInfo(isLow) first writes device, network, parameter and status fields.
 * A true isLow returns at that point. Otherwise it adds DNS, timing, speed, removed-IP and failure
 * breakdowns. Per-domain maps are regrouped by the channel that Util.parseChannel gives, and
 * inside a channel each domain is keyed by its CDN index or the first part of its domain. Values
 * are read at call time, so the report reflects whatever the task handle holds then.
 */
package com.netease.download.reporter;

import android.text.TextUtils;

import com.netease.download.config.ConfigProxy;
import com.netease.download.downloader.DownloadInitInfo;
import com.netease.download.downloader.TaskHandleOp;
import com.netease.download.listener.DownloadListenerProxy;
import com.netease.download.util.LogUtil;
import com.netease.download.util.Util;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no report state of its own; every field is read fresh from the other singletons on each
 * getInfo call.
 */
public class ReportInfo {
    /**
     * Prefix for the log line written when building the report fails.
     */
    private final static String TAG = "ReportInfo_new";
    /**
     * Created on the first getInstance call; the class has no fields, so every instance would
     * behave the same.
     */
    private static ReportInfo sReportInfo = null;

    /**
     * Private so that instances come only from getInstance.
     */
    private ReportInfo() {
    }

    /**
     * Returns the single shared instance, creating it the first time this is called.
     */
    public static ReportInfo getInstance() {
        if (sReportInfo == null) {
            sReportInfo = new ReportInfo();
        }
        return sReportInfo;
    }

    /**
     * Returns the report as a JSON string. isLow true gives only the basic fields. Any exception
     * while building is caught and logged, and the JSON built up to that point is still returned,
     * so a failed call yields a partial report instead of throwing.
     */
    public String getInfo(boolean isLow) {
        JSONObject json = new JSONObject();
        // All fields are written inside this one try, so the first put or getter that throws ends
        // the report there and every later field is left out.
        try {
            //本次任务对应的sessionid
            json.put("sessionid", TaskHandleOp.getInstance().getTaskHandle().getSessionid());
            //transid
            json.put("transid", DownloadInitInfo.getInstances().getmTransid());
            //用户唯一id
            json.put("udid", DownloadInitInfo.getInstances().getmUdid());
            //易盾orbitID
            json.put("orbit_id", TaskHandleOp.getInstance().getTaskHandle().getNtesOrbitId());
            //操作系统
            json.put("os_name", DownloadInitInfo.getInstances().getmOsName());

            //手机操作系统版本
            json.put("os_ver", DownloadInitInfo.getInstances().getmOsVer());

            //手机信息
            json.put("mobile_type", DownloadInitInfo.getInstances().getmMobileType());

            //CPU型号
            json.put("cpu_model", ReportUtil.getInstances().getCpuModel());

            //CPU频率
            json.put("cpu_clockspeed", ReportUtil.getInstances().getCpuClockspeed());

            // 本地时区
            json.put("timezone", DownloadInitInfo.getInstances().getmTimeZone());

            //本地区域
            json.put("areazone", DownloadInitInfo.getInstances().getmAreaZone());

            //网络类型
            json.put("network", ReportUtil.getInstances().getNetworkType());

            //网络运营商
            json.put("network_isp", DownloadInitInfo.getInstances().getmImsi());

            //网络类型信号强度
            json.put("network_signal", ReportUtil.getInstances().getNetworkSignal());

            //网络中断记录
            json.put("network_lost", TaskHandleOp.getInstance().getTaskHandle().getNetworkLost());

            //网络切换记录
            json.put("network_switch", TaskHandleOp.getInstance().getTaskHandle().getNetworkSwitch());

            //应用市场包类型
            json.put("app_channel", DownloadInitInfo.getInstances().getmAppChannel());

            //UDT下载器当前版本号
            json.put("udt_ver", "2.8.2");

            //项目id
            json.put("project", DownloadInitInfo.getInstances().getProjectId());

            //下载参数
            {
                // The task parameters are flattened into top-level keys with a dl_params_ prefix
                // rather than nested in one object.
                json.put("dl_params_threadnum", TaskHandleOp.getInstance().getTaskHandle().getThreadnum());
                json.put("dl_params_downloadid", TaskHandleOp.getInstance().getTaskHandle().getDownloadId());
                // Appending "" turns the booleans here and in the isrenew and mergemode lines into
                // the strings "true" or "false", not JSON booleans.
                json.put("dl_params_wifionly", TaskHandleOp.getInstance().getTaskHandle().isWifiOnly() + "");
                json.put("dl_params_oversea", TaskHandleOp.getInstance().getTaskHandle().getOverSea());
                json.put("dl_params_isrenew", TaskHandleOp.getInstance().getTaskHandle().isRenew() + "");
                json.put("dl_params_mergemode", TaskHandleOp.getInstance().getTaskHandle().isMergeMode() + "");
                json.put("dl_params_mergespace", TaskHandleOp.getInstance().getTaskHandle().getMergeSpace());
                json.put("dl_params_mergemax", TaskHandleOp.getInstance().getTaskHandle().getMergeMax());
                json.put("dl_params_type", TaskHandleOp.getInstance().getTaskHandle().getType());
            }

            //下载文件数量
            json.put("dl_files", DownloadListenerProxy.getmTotalFileCount());

            //下载包文件大小
            json.put("dl_sizes", TaskHandleOp.getInstance().getTaskHandle().getTaskAllSizes());

            //任务下载渠道类型
            json.put("dl_type", TaskHandleOp.getInstance().getTaskHandle().getChannel1());

            //任务结束状态码
            json.put("status", TaskHandleOp.getInstance().getTaskHandle().getStatus());

            //日志中关键异常记录
            json.put("testlog", TaskHandleOp.getInstance().getTaskHandle().getLogTest());

            // With isLow true the report stops here, so the split threshold, every DNS, cost,
            // speed and failure section, and the two SDK version fields at the end are never
            // included.
            if (isLow) {
                return json.toString();
            }

            //动态分文件的阈值
            json.put("dl_params_split", ConfigProxy.getInstances().getmConfigParams().mSplitThreshold);
            
            //使用localdns时解析的各个下载域名对应的ip，与cdn-index字段有关
            {
                // Keys are domains. Each kept domain is grouped under its channel, and its IP
                // array is stored under its CDN index. For example, two gdl domains with CDN
                // indexes 0 and 1 give {"gdl":{"0":ips0,"1":ips1}}.
                HashMap<String, JSONArray> map = TaskHandleOp.getInstance().getTaskHandle().getChannelDnsIpMap();

                JSONObject obj = new JSONObject();
                if (map != null && !map.isEmpty()) {
                    for (Map.Entry<String, JSONArray> entry : map.entrySet()) {
                        String channel = Util.parseChannel(entry.getKey());
                        // Only the channels gph, gdl and update are kept; anything else, including
                        // an empty channel, is dropped. Because of this check, item below is never
                        // null for entries that reach it.
                        if (TextUtils.isEmpty(channel) || !("gph".equals(channel) || "gdl".equals(channel) || "update".equals(channel))) {
                            continue;
                        }
                        JSONObject item = null;
                        if (!TextUtils.isEmpty(channel)) {
                            // Reuses the channel's object when an earlier domain already created
                            // it, so all domains of one channel end up in a single object.
                            if (obj.has(channel)) {
                                item = obj.getJSONObject(channel);
                            } else {
                                item = new JSONObject();
                            }
                        }
                        if (item != null) {
                            String cdn = Util.getCdnIndex(entry.getKey());
                            // When getCdnIndex returns "-1", the entry is keyed by the domain's
                            // first part instead. Two domains that give the same key in one
                            // channel overwrite each other, and the later one wins.
                            if (!"-1".equals(cdn)) {
                                item.put(cdn, entry.getValue());
                            } else {
                                item.put(Util.getDomainFirstPart(entry.getKey()), entry.getValue());
                            }
                            // Putting the object back is what stores a newly created one; for a
                            // reused object it only replaces the same reference.
                            obj.put(channel, item);
                        }
                    }
                }
                // Always written, even as an empty object when the map is null, empty or fully
                // filtered out.
                json.put("localdns_ips", obj);
            }

            //localDNS的耗时,与cdn-index字段有关
            long localDnsTime = 0;

            {
                // Grouped the same way as localdns_ips. In addition, the cost of each kept entry
                // is summed into localDnsTime, which later feeds dl_task_cost.dns.
                HashMap<String, Long> map = TaskHandleOp.getInstance().getTaskHandle().getChannelDnsCostTimeMap();

                JSONObject obj = new JSONObject();
	                if(map != null && !map.isEmpty()){
	                	for(Map.Entry<String, Long> entry :map.entrySet()){
	                		String channel = Util.parseChannel(entry.getKey());
	                		if(TextUtils.isEmpty(channel)||!("gph".equals(channel)||"gdl".equals(channel)||"update".equals(channel))){
	                			continue;
	                		}
	                		JSONObject item = null;
	                        if (!TextUtils.isEmpty(channel)) {
	                            if (obj.has(channel)) {
	                                item = obj.getJSONObject(channel);
	                            } else {
	                                item = new JSONObject();
	                            }
	                        }
	                        if (item != null) {
                                String cdn = Util.getCdnIndex(entry.getKey());
                                if(!"-1".equals(cdn)){
                                	item.put(cdn, entry.getValue());
                                }else{
                                	item.put(Util.getDomainFirstPart(entry.getKey()), entry.getValue());
                                }
	                            // Only entries on gph, gdl or update are summed. For example, gph
	                            // 30 and gdl 20 give localDnsTime 50, and a cost on any other
	                            // channel adds nothing. A null Long value would throw here when
	                            // unboxed and end the report at this field.
	                            localDnsTime += entry.getValue();
	                            obj.put(channel, item);
	                        }
	                    }
	                }
                
                // Like localdns_ips, this is always present, possibly as {}.
                json.put("localdns_time", obj);

            }

            //httpdns下载标示
            boolean isHttpdns = TaskHandleOp.getInstance().getTaskHandle().isIsHttpdns();
            // Written as a JSON boolean, unlike the stringified dl_params flags.
            json.put("httpdns", isHttpdns);

            //使用httpdns时解析的各个下载域名对应的ip
            {
                // Unlike the localdns maps, httpdns keys are not filtered by gph/gdl/update; only a
                // key with no channel is skipped. httpdns_ips is left out entirely when the map is
                // null or empty.
                HashMap<String, JSONArray> map = TaskHandleOp.getInstance().getTaskHandle().getChannelHttpdnsIpMap();
                if (map != null && !map.isEmpty()) {

                    JSONObject obj = new JSONObject();
                    for (Map.Entry<String, JSONArray> entry : map.entrySet()) {
                        String channel = Util.parseChannel(entry.getKey());
                        JSONObject item = null;
                        if (!TextUtils.isEmpty(channel)) {
                            if (obj.has(channel)) {
                                item = obj.getJSONObject(channel);
                            } else {
                                item = new JSONObject();
                            }
                        }
                        if (item == null) {
                            continue;
                        }
                        // Same key choice as the localdns sections: the CDN index, or the domain's
                        // first part when the index is "-1".
                        String cdn = Util.getCdnIndex(entry.getKey());
                        if(!"-1".equals(cdn)){
                        	item.put(cdn, entry.getValue());
                        }else{
                        	item.put(Util.getDomainFirstPart(entry.getKey()), entry.getValue());
                        }
                        obj.put(channel, item);
                    }
                    json.put("httpdns_ips", obj);
                }
            }

            //下载包成功率, %
            {
                // complete_rate is the percentage of successful files, rounded to two decimals and
                // parsed back into a number. For example, 7 successes out of 9 files gives 77.777…
                // which becomes "77.78" and then 77.78.
                DecimalFormat decimalFormat = new DecimalFormat("0.00");
                String resultStr ;
                // A zero total file count skips the division and reports 0.0.
                if (DownloadListenerProxy.getmTotalFileCount() != 0) {
                	int successCount = TaskHandleOp.getInstance().getTaskHandle().getTaskFileSuccessCount();
                	// The float cast makes the division fractional; with integers, 7 / 9 would be
                	// 0.
                	resultStr = decimalFormat.format((float) successCount / DownloadListenerProxy.getmTotalFileCount() * 100f);
                    json.put("complete_rate",  Double.parseDouble(resultStr));
                } else {
                	json.put("complete_rate", 0.0);
                }
            }

            //下载合包率
            {
                // Rounds the merge rate to four decimals and stores it as a number. For example,
                // 0.123456 becomes 0.1235.
                DecimalFormat decimalFormat = new DecimalFormat("0.0000");
                json.put("dl_merge_rate", Double.parseDouble(decimalFormat.format(TaskHandleOp.getInstance().getTaskHandle().getMergeRate())));
            }

            //下载任务文件数
            {
                JSONObject obj = new JSONObject();

                // total, validate, request and request_error come from the same counters in both
                // modes. Merge mode takes transfer, finish and verify_error from the merge-file
                // counters instead of the per-file ones.
                if (TaskHandleOp.getInstance().getTaskHandle().isMergeMode()) {
                    obj.put("total", DownloadListenerProxy.getmTotalFileCount());
                    obj.put("validate", TaskHandleOp.getInstance().getTaskHandle().getTaskFileHasSuccessCount());
                    obj.put("request", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreCount());
                    obj.put("transfer", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreMergeFileCount());
                    obj.put("request_error", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreFailCount());
                    // finish adds the files already counted as successful (validate) to those
                    // verified in this run. For example, 3 verified plus 5 already successful
                    // gives 8.
                    obj.put("finish", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreMergeFileVerifySuccessCount() + TaskHandleOp.getInstance().getTaskHandle().getTaskFileHasSuccessCount());
                    obj.put("verify_error", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreMergeFileVerifyFailCount());

                } else {
                    obj.put("total", DownloadListenerProxy.getmTotalFileCount());
                    obj.put("validate", TaskHandleOp.getInstance().getTaskHandle().getTaskFileHasSuccessCount());
                    obj.put("request", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreCount());
                    obj.put("transfer", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreSuccessCount());
                    obj.put("request_error", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreFailCount());
                    obj.put("finish", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreVerifySuccessCount() + TaskHandleOp.getInstance().getTaskHandle().getTaskFileHasSuccessCount());
                    obj.put("verify_error", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreVerifyFailCount());
                }
                json.put("dl_task_files", obj);
            }

            //下载任务包量
            {
                JSONObject obj = new JSONObject();
                // total is the merged size and transfer is what was downloaded this time. finish
                // uses the merge-file verified size in merge mode and the per-file verified size
                // otherwise.
                obj.put("total", TaskHandleOp.getInstance().getTaskHandle().getTaskMergeAllSizes());
                obj.put("transfer", TaskHandleOp.getInstance().getTaskHandle().getTaskCurTimeDownloadSizes());
                if (TaskHandleOp.getInstance().getTaskHandle().isMergeMode()) {
                    obj.put("finish", TaskHandleOp.getInstance().getTaskHandle().getTaskDownloadMergeFileVerifySizes());
                } else {
                    obj.put("finish", TaskHandleOp.getInstance().getTaskHandle().getTaskDownloadFileVerifySizes());
                }
                json.put("dl_task_sizes", obj);

            }


            //下载任务耗时
            {
                // total and params are end-minus-start spans from the task handle's timestamps.
                // The httpdns span computed next is not written by itself; it is only added into
                // dns.
                JSONObject obj = new JSONObject();
                //任务总耗时
                obj.put("total", TaskHandleOp.getInstance().getTaskHandle().getTimeToEndTask() - TaskHandleOp.getInstance().getTaskHandle().getTimeToStartTask());
				//httpdns解析耗时
                long httpdnsTime = (TaskHandleOp.getInstance().getTaskHandle().getTimeToFinishHTTPDNS()-
						TaskHandleOp.getInstance().getTaskHandle().getTimeToStartHTTPDNS());
                //解析参数耗时
                obj.put("params",
                        TaskHandleOp.getInstance().getTaskHandle().getTimeToFinishParseParams() - TaskHandleOp
                                .getInstance().getTaskHandle().getTimeToStartParseParams());

                //下载耗时。各个cdn的下载耗时
                HashMap<String, Long> timeMap = TaskHandleOp.getInstance().getTaskHandle().getChannelDownloadCostTimeMap();
           
                // Download costs are written flat, keyed by CDN index or domain first part and not
                // grouped by channel, so a gph and a gdl domain that give the same key overwrite
                // each other. Only gph, gdl and update entries are kept.
                JSONObject objDownload = new JSONObject();
                if (timeMap != null && !timeMap.isEmpty()) {
                    for(Map.Entry<String,Long> entry :timeMap.entrySet()){
                		String channel = Util.parseChannel(entry.getKey());
                		if(TextUtils.isEmpty(channel)||!("gph".equals(channel)||"gdl".equals(channel)||"update".equals(channel))){
                			continue;
                		}
                		String cdn = Util.getCdnIndex(entry.getKey());
                        if(!"-1".equals(cdn)){
                        	objDownload.put(cdn, entry.getValue());
                        }else{
                        	objDownload.put(Util.getDomainFirstPart(entry.getKey()), entry.getValue());
                        }
                    }
                }
                
                // dns is the summed local DNS cost plus the httpdns span. For example, 50 + 120
                // gives 170.
                obj.put("dns", localDnsTime+httpdnsTime);
                obj.put("download", objDownload);
                json.put("dl_task_cost", obj);
            }


            //下载包速度，最快、最慢、平均
            {
                //下载包速度
                HashMap<String, JSONArray> map = TaskHandleOp.getInstance().getTaskHandle().getChannelSpeedMap();

                // dl_task_speed is written only when the speed map is non-null and non-empty.
                if (map != null && !map.isEmpty()) {
                    JSONObject obj = new JSONObject();
                    //total字段的数值
                    double sizes = TaskHandleOp.getInstance().getTaskHandle().getTaskAllSizes() * 1.0 / 1024;
                    long time = TaskHandleOp.getInstance().getTaskHandle().getTimeToEndTask() - TaskHandleOp.getInstance().getTaskHandle().mTimeToStartTask;
                    double speed = sizes / (time * 1.0 / 1000);

                    // The cast truncates the fractional part, so 2560.9 is reported as 2560.
                    obj.put("total", (long) speed);

                    for (Map.Entry<String, JSONArray> entry : map.entrySet()) {
                        JSONArray arr = entry.getValue();

                        // These are start values, not real samples. An entry with a null key or no
                        // samples skips the loop, so it reports max -1, min 1,073,741,824 and avg 0.
                        // A sample at or above 1,073,741,824 never lowers min.
                        long max = -1;
                        long min = 1024 * 1024 * 1024;
                        long sum = 0;

                        // Scans every sample once, tracking the largest, the smallest and the
                        // running sum.
                        if (entry.getKey() != null && arr.length() > 0) {

                            for (int i = 0; i < arr.length(); i++) {
                                long temp = arr.getLong(i);
                                if (temp > max) {
                                    max = temp;
                                }
                                if (temp < min) {
                                    min = temp;
                                }
                                sum += temp;
                            }

                        }
                        // Integer division truncates. For example, samples 100, 150 and 201 sum to
                        // 451, giving avg 150.
                        long avg = arr.length() > 0 ? sum / arr.length() : 0;

                        JSONObject item_max = null;
                        JSONObject item_min = null;
                        JSONObject item_avg = null;

                        // The max, min and avg objects are created on the first entry and reused
                        // afterwards. The result has the form
                        // {"total":…,"max":{key:v},"min":{key:v},"avg":{key:v}}. Unlike the
                        // localdns sections, no channel filter is applied here.
                        if (obj.has("max")) {
                            item_max = obj.getJSONObject("max");
                        } else {
                            item_max = new JSONObject();
                        }

                        if (obj.has("min")) {
                            item_min = obj.getJSONObject("min");
                        } else {
                            item_min = new JSONObject();
                        }

                        if (obj.has("avg")) {
                            item_avg = obj.getJSONObject("avg");
                        } else {
                            item_avg = new JSONObject();
                        }

                        // Same key choice as elsewhere. Two domains giving the same key overwrite
                        // each other in all three objects.
                        String cdn = Util.getCdnIndex(entry.getKey());
                        if(!"-1".equals(cdn)){
                        	if (item_max != null) item_max.put(cdn, max);
	                        if (item_min != null) item_min.put(cdn, min);
	                        if (item_avg != null)
	                            item_avg.put(cdn, avg);
                        }else{
                        	 if (item_max != null) item_max.put(Util.getDomainFirstPart(entry.getKey()), max);
	                         if (item_min != null) item_min.put(Util.getDomainFirstPart(entry.getKey()), min);
	                         if (item_avg != null)
	                             item_avg.put(Util.getDomainFirstPart(entry.getKey()), avg);
                        }

                        // These puts store the objects on the first entry; on later entries they
                        // replace each object with itself.
                        obj.put("max", item_max);
                        obj.put("min", item_min);
                        obj.put("avg", item_avg);

                    }
                    json.put("dl_task_speed", obj);
                }
            }


            //是否上报removeIPs标示
            boolean isRemoveIPs = TaskHandleOp.getInstance().getTaskHandle().isRemoveIp();
            // Written as a JSON boolean whether or not any removed IPs are listed below.
            json.put("removed_ip", isRemoveIPs);

            //被移除ip的具体内容
            {

                // Grouped and filtered like localdns_ips, but removed_ips is left out entirely
                // when the map is null or empty.
                HashMap<String, JSONArray> map = TaskHandleOp.getInstance().getTaskHandle().getRemoveIpsMap();
                if (map != null && !map.isEmpty()) {
                    JSONObject obj = new JSONObject();
                    for (Map.Entry<String, JSONArray> entry : map.entrySet()) {
                        String channel = Util.parseChannel(entry.getKey());
                        if (TextUtils.isEmpty(channel) || !("gph".equals(channel) || "gdl".equals(channel) || "update".equals(channel))) {
                            continue;
                        }
                        JSONObject item = null;
                        if (!TextUtils.isEmpty(channel)) {
                            if (obj.has(channel)) {
                                item = obj.getJSONObject(channel);
                            } else {
                                item = new JSONObject();
                            }
                        }
                        if (item != null) {
                        	String cdn = Util.getCdnIndex(entry.getKey());
	                        if(!"-1".equals(cdn)){
	                        	item.put(cdn, entry.getValue());
	                        }else{
	                        	item.put(Util.getDomainFirstPart(entry.getKey()), entry.getValue());
	                        }
                            obj.put(channel, item);
                        }
                    }
                    json.put("removed_ips", obj);
                }

            }

            //一次下载任务失败,所有失败原因的种类和个数
            {
                // retcode_num is written only when at least one failure code was recorded, so a
                // run with no failures has no success count here either.
                HashMap<Integer, Long> map = TaskHandleOp.getInstance().getTaskHandle().getTaskFailCodeMap();
                if (map != null && !map.isEmpty()) {
                    JSONObject obj = new JSONObject();
                    //请求成功的文件个数
                    obj.put("0", TaskHandleOp.getInstance().getTaskHandle().mTaskFileSuccessCount);
                    
                    // Each failure code becomes a string key holding its count. This runs after
                    // "0" is set, so a failure code of 0 in the map would replace the success
                    // count. A non-zero cancel count is written under "12" after the loop, so it
                    // replaces any count the map gave for code 12.
                    for (Map.Entry entry : map.entrySet()) {
                        obj.put(entry.getKey() + "", entry.getValue());
                    }
                    
                    //取消任务的个数
                    if (TaskHandleOp.getInstance().getTaskHandle().getTaskFailCancelCodeCount() != 0)
                        obj.put("12", TaskHandleOp.getInstance().getTaskHandle().getTaskFailCancelCodeCount());

                    json.put("retcode_num", obj);
                }
            }

            //一次下载任务失败,所有httpcode的种类及个数
            {
                HashMap<Integer, Long> map = TaskHandleOp.getInstance().getTaskHandle().getHttpFailMap();
                if (map != null && !map.isEmpty()) {
                    JSONObject obj = new JSONObject();
                    // total comes from the handle's own counter and is not summed from the
                    // per-code counts written below.
                    obj.put("total", TaskHandleOp.getInstance().getTaskHandle().getHttpFailCount());
                    
                    for (Map.Entry entry : map.entrySet()) {
                        obj.put(entry.getKey() + "", entry.getValue());
                    }
                    json.put("httpcode_num", obj);
                }
            }

            //各错误码对应的下载失败文件
            {
                // Each failure code gets its own top-level key holding its file list. For example,
                // code 5 produces "errcode_5_files".
                HashMap<Integer, JSONArray> map = TaskHandleOp.getInstance().getTaskHandle().getTaskFailFileInfoMap();
                if (map != null && map.size() > 0) {
                    for (Map.Entry entry : map.entrySet()) {
                        json.put("errcode_" + entry.getKey() + "_files", entry.getValue());
                    }
                }
            }

            //各httpcode对应的下载失败文件
            {
                // Same layout for HTTP codes. For example, 404 produces "httpcode_404_files" at
                // the top level of the report.
                HashMap<Integer, JSONArray> map = TaskHandleOp.getInstance().getTaskHandle().getHttpFailFileNameMap();
                if (map != null && map.size() > 0) {
                    for (Map.Entry entry : map.entrySet()) {
                        json.put("httpcode_" + entry.getKey() + "_files", entry.getValue());
                    }
                }
            }
            
          //SDK版本号
            json.put(KeyConst.KEY_UNISDK_VER, DownloadInitInfo.getInstances().getmUnisdkVersion());
            // These two SDK version fields are written last, so any earlier exception leaves them
            // out of the report.
            json.put(KeyConst.KEY_UNI_CHANNEL_VER, DownloadInitInfo.getInstances().getmUnisdkChannelVersion());
        } catch (Exception ex) {
            // The exception is only logged. Execution then falls through to the return below with
            // whatever fields were already added.
            LogUtil.i(TAG, TAG + " [getInfo] Exception=" + ex.toString());
            ex.printStackTrace();
        }
        // Success and failure return the same way, so a caller cannot tell a partial report from a
        // full one except through the log.
        return json.toString();
    }
}
