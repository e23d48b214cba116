/*
 * Measures reachability and latency of a domain's IPs by sending one HTTP request per untested IP
 * on the pool returned by CommonNetTask.getInstance("UniSDK"). performSpeedTest marks the domain
 * as in progress in mTestingDomains, submits one probe task per IP, and submits one more task that
 * waits on a CountDownLatch before reporting totals and clearing the mark. Each probe records its
 * outcome on its IpInfo and notifies the optional SpeedTestCallback.
 * triggerSpeedTestForUntestedIps runs the same probes without the mark, the latch or the
 * completion callback.
 */
package com.netease.ntunisdk.evonet.core;

import com.netease.ntunisdk.evonet.CommonNetTask;
import com.netease.ntunisdk.evonet.base.Logger;
import com.netease.ntunisdk.httpdns.HttpDNSProxy;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

/**
 * IP 测速管理器
 */
public class SpeedTestManager {
    /** 测速连接和读取超时(毫秒) */
    private static final int SPEED_TEST_TIMEOUT = 5000;

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built manager.
     */
    private static volatile SpeedTestManager sInstance;

    /**
     * Used as a concurrent set: a present key means a test for that domain is in progress, and the
     * Boolean value is never read.
     */
    private final ConcurrentHashMap<String, Boolean> mTestingDomains = new ConcurrentHashMap<>();

    /**
     * volatile because pool threads read it while setSpeedTestCallback may replace it from another
     * thread; null means no notifications are sent.
     */
    private volatile SpeedTestCallback mSpeedTestCallback;

    private final CommonNetTask mCommonNetTask;

    /**
     * 测速回调接口
     */
    public interface SpeedTestCallback {
        /**
         * 单个 IP 测速成功回调
         * @param domain 域名
         * @param ip IP 地址
         * @param latency 延迟(毫秒)
         */
        void onSpeedTestSuccess(String domain, String ip, long latency);

        /**
         * 单个 IP 测速失败回调
         * @param domain 域名
         * @param ip IP 地址
         * @param error 错误信息
         */
        void onSpeedTestFailure(String domain, String ip, String error);

        /**
         * 域名下所有 IP 测速完成回调
         * @param domain 域名
         * @param successCount 成功数量
         * @param failureCount 失败数量
         */
        void onSpeedTestComplete(String domain, int successCount, int failureCount);
    }

    private SpeedTestManager() {
        mCommonNetTask = CommonNetTask.getInstance("UniSDK");
    }

    /**
     * 获取单例实例
     */
    public static SpeedTestManager getInstance() {
        if (sInstance == null) {
            synchronized (SpeedTestManager.class) {
                if (sInstance == null) {
                    sInstance = new SpeedTestManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 触发测速
     * 对指定域名的所有未测试 IP 进行并发测速
     *
     * @param domainInfo 域名信息
     */
    public void performSpeedTest(final DomainInfo domainInfo) {
        Logger.d("[测速] 开始测速 ");

        if (domainInfo == null || !domainInfo.supportSpeedTest()) {
            Logger.d("[测速] 域名不支持测速");
            return;
        }

        final String domain = domainInfo.getDomain();

        // 防止重复测速(仅基于域名)
        if (mTestingDomains.putIfAbsent(domain, true) != null) {
            Logger.d("[测速] 域名正在测速中: " + domain);
            return;
        }

        List<IpInfo> untestedIps = domainInfo.getUntestedIps();
        if (untestedIps.isEmpty()) {
            Logger.d("[测速] 没有未测试的 IP: " + domain);
            // Every early exit after the mark is set must remove it, or all later calls for this
            // domain would be refused as already testing.
            mTestingDomains.remove(domain);
            return;
        }

        Logger.i(String.format(Locale.ROOT, "[测速] 开始测速 (域名: %s, IP数量: %d)", domain, untestedIps.size()));

        // One count per IP; each probe counts down in finally, so a probe that throws still
        // releases its share.
        final CountDownLatch latch = new CountDownLatch(untestedIps.size());
        final AtomicInteger successCount = new AtomicInteger(0);
        final AtomicInteger failureCount = new AtomicInteger(0);

        // 使用共享线程池进行并发测速
        for (final IpInfo ipInfo : untestedIps) {
            boolean submitted = mCommonNetTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean success = testIpConnectivity(domainInfo, ipInfo);
                        if (success) {
                            successCount.incrementAndGet();
                        } else {
                            failureCount.incrementAndGet();
                        }
                    } finally {
                        latch.countDown();
                    }
                }
            });
            // When the pool does not accept a probe, counting down here keeps the latch able to
            // reach zero; with 3 IPs and one rejected, two finished probes plus this branch bring
            // the count from 3 to 0.
            if (!submitted) {
                // 提交失败，减少 latch 计数
                latch.countDown();
            }
        }

        // 异步等待测速完成并触发回调
        // 使用线程池执行器等待完成，避免阻塞调用线程
        // The waiter also takes a pool thread. It waits at most 10000 ms (2 × 5000). On timeout,
        // onSpeedTestComplete still fires with partial counts, and completed is only logged.
        boolean waitSubmitted = mCommonNetTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean completed = latch.await(SPEED_TEST_TIMEOUT * 2, TimeUnit.MILLISECONDS);

                    Logger.i(String.format(Locale.ROOT,
                            "[测速] 完成 (域名: %s, 成功: %d, 失败: %d, 完成: %s)",
                            domain, successCount.get(), failureCount.get(), completed));

                    // 触发完成回调
                    if (mSpeedTestCallback != null) {
                        mSpeedTestCallback.onSpeedTestComplete(domain, successCount.get(), failureCount.get());
                    }
                } catch (InterruptedException e) {
                    Logger.w("[测速] 等待测速完成被中断: " + domain);
                } finally {
                    // Clearing in finally removes the mark whether the wait finished, timed out or
                    // was interrupted.
                    mTestingDomains.remove(domain);
                }
            }
        });

        // If the waiter is not accepted, the mark is cleared at once even though probes may still
        // be running, and no completion callback fires for this run.
        if (!waitSubmitted) {
            // 等待任务提交失败，清理状态
            mTestingDomains.remove(domain);
        }
    }

    /**
     * 执行真实的点对点连通性测试
     * 使用真实请求验证 IP 的可用性
     */
    private boolean testIpConnectivity(final DomainInfo domainInfo, final IpInfo ipInfo) {
        HttpURLConnection connection = null;

        try {
            String ip = ipInfo.getIpAddress();
            String testUrl = domainInfo.buildSpeedTestUrl(ip);

            // Timing starts before the URL is built, so the latency covers connection setup and
            // the wait for the status line, in wall-clock milliseconds.
            long startTime = System.currentTimeMillis();
            try {
                // 构造URL并建立连接
                URL url = new URL(testUrl);
                connection = (HttpURLConnection) url.openConnection();

                // 测速配置连接参数
                connection.setConnectTimeout(SPEED_TEST_TIMEOUT);
                connection.setReadTimeout(SPEED_TEST_TIMEOUT);
                connection.setInstanceFollowRedirects(true);

                // 设置 Host 头
                connection.setRequestProperty("host", domainInfo.getDomain());

                // 通过 HttpDNSProxy 包装 HTTPS 连接
                HttpDNSProxy.getInstance().wrapperHttpsConnection(
                        domainInfo.getDomain(),  // 域名
                        ip,                      // IP 地址
                        (HttpsURLConnection) connection
                );
                Logger.i(String.format("[开始测速] testUrl: %s", testUrl));
                // 这里会同步阻塞等待服务器响应
                int responseCode = connection.getResponseCode();
                long latency = System.currentTimeMillis() - startTime;
                // Any 2xx or 3xx status counts as success, for example 301 passes and 404 fails.
                if (responseCode >= 200 && responseCode < 400) {
                    // 测速成功
                    ipInfo.markSpeedTestSuccess(latency);

                    Logger.i(String.format(Locale.ROOT,
                            "[测速成功] IP: %s, 延迟: %dms, 状态码: %d",
                            ipInfo.getIpAddress(), latency, responseCode));

                    // 触发成功回调
                    if (mSpeedTestCallback != null) {
                        mSpeedTestCallback.onSpeedTestSuccess(domainInfo.getDomain(), ipInfo.getIpAddress(), latency);
                    }
                    return true;
                } else {
                    // HTTP 错误
                    ipInfo.markSpeedTestFailure();

                    Logger.w(String.format(Locale.ROOT,
                            "[测速失败] IP: %s, 状态码: %d, 延迟: %dms",
                            ipInfo.getIpAddress(), responseCode, latency));

                    return false;
                }
            } catch (Exception e) {
                // 网络连接异常
                e.printStackTrace();
                long latency = System.currentTimeMillis() - startTime;
                ipInfo.markSpeedTestFailure();

                Logger.w(String.format(Locale.ROOT,
                        "[测速失败] IP: %s, 错误: %s, 耗时: %dms",
                        ipInfo.getIpAddress(), e.getMessage(), latency));

                if (mSpeedTestCallback != null) {
                    mSpeedTestCallback.onSpeedTestFailure(domainInfo.getDomain(), ipInfo.getIpAddress(), e.getMessage());
                }
                return false;
            }
        } finally {
            // 关闭连接
            if (connection != null) {
                // Disconnect in finally releases the connection on the success, status-failure and
                // exception paths alike.
                connection.disconnect();
            }
        }
    }

    /**
     * 为所有未测试的 IP 触发补偿测速
     *
     * @param domainInfo 域名信息
     */
    public void triggerSpeedTestForUntestedIps(final DomainInfo domainInfo) {
        // Does not check or set the in-progress mark, so it can start probes even while
        // performSpeedTest is testing the same domain.
        if (domainInfo == null) {
            return;
        }

        // 获取该域名所有未被测试的 IP
        List<IpInfo> untestedIps = domainInfo.getUntestedIps();

        if (untestedIps.isEmpty()) {
            Logger.d("[测速] 没有未测试的 IP: " + domainInfo.getDomain());
            return;
        }

        Logger.i(String.format(Locale.ROOT,
                "[测速] 触发补偿测速 (域名: %s, IP数量: %d)",
                domainInfo.getDomain(), untestedIps.size()));

        // Each probe is submitted on its own; the result of execute is ignored, nothing waits for
        // them and onSpeedTestComplete is never called from here.
        for (final IpInfo ipInfo : untestedIps) {
            mCommonNetTask.execute(new Runnable() {
                @Override
                public void run() {
                    testIpConnectivity(domainInfo, ipInfo);
                }
            });
        }
    }

    /**
     * 设置测速回调
     * @param callback 回调接口
     */
    public void setSpeedTestCallback(SpeedTestCallback callback) {
        this.mSpeedTestCallback = callback;
    }

    /**
     * 清除测速标记
     *
     * @param domain 域名
     */
    public void clearTestingFlag(String domain) {
        // Removing a mark while a test runs lets a new performSpeedTest start for the domain; the
        // earlier waiter still removes the mark when it ends.
        mTestingDomains.remove(domain);
        Logger.d("[测速] 清除测速标记: " + domain);
    }

    /**
     * 清除所有测速标记
     */
    public void clearAllTestingFlags() {
        mTestingDomains.clear();
        Logger.d("[测速] 清除所有测速标记");
    }

    /**
     * 获取当前正在测速的域名数量
     */
    public int getTestingDomainCount() {
        return mTestingDomains.size();
    }

    /**
     * 检查指定域名是否正在测速中
     * @param domain 域名
     * @return 是否正在测速
     */
    public boolean isTestingDomain(String domain) {
        return mTestingDomains.containsKey(domain);
    }

    /**
     * 关闭测速线程池
     */
    public void shutdown() {
        Logger.i("[测速] 关闭测速线程池");
        if (mCommonNetTask != null) {
            // Shuts down the pool this manager got from CommonNetTask, after which later
            // submissions depend on how execute treats a shut-down pool.
            mCommonNetTask.shutdown();
        }
        mTestingDomains.clear();
    }

    /**
     * 获取线程池状态信息
     */
    public String getThreadPoolStatus() {
        if (mCommonNetTask != null) {
            // Reports only the number of in-progress domains, not pool size or queue length.
            return String.format(Locale.ROOT,
                    "测速线程池 - 正在测速域名数: %d",
                    mTestingDomains.size());
        }
        return "测速线程池未初始化";
    }
}
