package com.ai.ipu.nacos;

import com.ai.ipu.nacos.entity.NacosService;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;

import java.util.List;

/**
 * Contract for reading, watching and publishing Nacos configuration and for registering services.
 * The two register methods return the failures as a list rather than throwing, so a caller must
 * check the list to know whether every entry succeeded.
 */
public interface INacosService {
    /**
     * 监听配置变化
     *
     * @param dataId
     * @param group
     * @param listener
     * @throws NacosException
     */
    void addListener(String dataId, String group, Listener listener) throws NacosException;

    /**
     * 直接拉去配置文件
     *
     * @param dataId
     * @param group
     * @param timeoutMs 超时时间
     * @return
     * @throws NacosException
     */
    String pullFromServer(String dataId, String group, long timeoutMs) throws NacosException;

    /**
     * 拉去配置文件后监听配置文件
     *
     * @param dataId
     * @param group
     * @param timeoutMs 超时时间
     * @param listener
     * @return
     * @throws NacosException
     */
    String pullFromServerWithListener(String dataId, String group, long timeoutMs, Listener listener) throws NacosException;

    /**
     * 去服务注册中心推送配置
     *
     * @param dataId
     * @param group
     * @param content
     * @throws NacosException
     */
    void pushConfigToServer(String dataId, String group, String content) throws NacosException;

    /**
     * 从nacos私服中拉取配置并注入到到IpuConfig和指定的对象中
     *
     * @param dataId         data-id
     * @param group          group
     * @param timeoutMs      请求超时时间
     * @param ipuConfigClass 待注入的对象类
     * @return 成功返回true, 失败返回false
     * @throws Exception
     */
    boolean pullFromServerAndSyncIpuConfig(String dataId, String group, long timeoutMs, Object ipuConfigClass) throws Exception;

    /**
     * @param dataId         data-id
     * @param group          group
     * @param timeoutMs      请求超时时间
     * @param config
     * @return
     * @throws Exception
     */
    boolean pullFromServerAndSyncIpuConfig(String dataId, String group, long timeoutMs, String config) throws Exception;

    /**
     * 监听指定配置的变更，并注入到到IpuConfig和指定的对象中
     * <p>
     * 注意： 仅配置发生变化时再注入，否则需要通过{@link INacosService#pullFromServerAndSyncIpuConfig(String, String, long, Object)}方法主动拉取并注入
     * </p>
     *
     * @param dataId         data-id
     * @param group          group
     * @param timeoutMs      请求超时时间
     * @param listener       配置变更监听器
     * @param ipuConfigClass 待注入对象
     * @return 成功返回true, 失败返回false
     * @throws Exception
     */
    boolean pullFromServerWithListenerAndSyncIpuConfig(String dataId, String group, long timeoutMs,
                                                       Listener listener, Object ipuConfigClass) throws Exception;

    /**
     * 注册服务
     *
     * @param nacosService
     * @return
     */
    List<Exception> registerService(List<NacosService> nacosService);

    /**
     * 注销服务
     *
     * @param nacosService
     * @return
     */
    List<Exception> deRegisterService(List<NacosService> nacosService);
}
