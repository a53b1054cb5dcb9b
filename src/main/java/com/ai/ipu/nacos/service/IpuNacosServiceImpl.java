package com.ai.ipu.nacos.service;

import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.common.xml.Dom4jHelper;
import com.ai.ipu.nacos.INacosService;
import com.ai.ipu.nacos.config.IpuNacosConfigProperty;
import com.ai.ipu.nacos.entity.NacosService;
import com.ai.ipu.nacos.entity.RegisterServer;
import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.annotation.NacosInjected;
import com.alibaba.nacos.api.common.Constants;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.alibaba.nacos.common.utils.Objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * nacos Service配置类
 *
 */
@Service
public class IpuNacosServiceImpl implements INacosService {

  @Autowired private IpuNacosConfigProperty ipuNacosConfig;

  @NacosInjected private ConfigService configService;
  @NacosInjected private NamingService namingService;

  private void initConfigService() throws NacosException {
    if (configService == null) {
      // The second null check inside the lock keeps two threads from each creating a config
      // service.
      synchronized (ConfigService.class) {
        if (configService == null) {
          configService = NacosFactory.createConfigService(initConfigServer());
        }
      }
    }
  }

  protected ConfigService getInstance() throws NacosException {
    if (configService == null) {
      initConfigService();
    }
    return configService;
  }

  public void resetService() throws NacosException {
    // Shutting down and clearing the field makes the next getInstance call build a new config
    // service from the current configuration.
    if (configService != null) {
      configService.shutDown();
      configService = null;
    }
  }

  /**
   * 获取服务端存储的配置文件
   *
   * @param dataId     数据
   * @param groupId    组
   * @param timeoutMs  超时时间
   * @return {@link String} 服务器存储的配置文件
   */
  @Override
  public String pullFromServer(String dataId, String groupId, long timeoutMs) throws NacosException {
    return getInstance().getConfig(dataId, groupId, timeoutMs);
  }

  @Override
  public String pullFromServerWithListener(
          String dataId, String groupId, long timeoutMs, Listener listener) throws NacosException {
    // The listener is registered along with the fetch, so later changes to this dataId and group
    // reach it.
    return getInstance().getConfigAndSignListener(dataId, groupId, timeoutMs, listener);
  }

  @Override
  public void addListener(String dataId, String groupId, Listener listener) throws NacosException {
    getInstance().addListener(dataId, groupId, listener);
  }

  @Override
  public void pushConfigToServer(String dataId, String group, String content)
          throws NacosException {
    getInstance().publishConfig(dataId, group, content);
  }


  /**
   * 同步服务端配置文件或从服务端获取配置文件,并解析成ipuConfig
   *
   * @param dataId      数据
   * @param groupId     组
   * @param timeoutMs   超时毫秒
   * @param ipuConfigClass IpuConfig
   * @return boolean
   * @throws Exception 异常
   */
  @Override
  public boolean pullFromServerAndSyncIpuConfig(
      String dataId,
      String groupId,
      long timeoutMs,
      Object ipuConfigClass) throws Exception {
    String configXml = pullFromServer(dataId, groupId, timeoutMs);
    Dom4jHelper dh = new Dom4jHelper(configXml, "utf-8");
    // A null target skips parsing and returns false, but the server is still queried and its text
    // still parsed as XML.
    if (!Objects.isNull(ipuConfigClass)) {
      ReflectUtil.invokeMethod(
          ipuConfigClass, "parseIpuConfig", new Object[] {dh.getAll(), "nacos"});
      return true;
    } else {
      return false;
    }
  }


  /**
   * 同步服务端配置文件或从服务端获取配置文件,并解析成ipuConfig
   *
   * @param dataId      数据
   * @param groupId     组
   * @param timeoutMs   超时毫秒
   * @param ipuConfigClass IpuConfig
   * @return boolean
   * @throws Exception 异常
   */
  @Override
  public boolean pullFromServerAndSyncIpuConfig(
          String dataId,
          String groupId,
          long timeoutMs,
          String ipuConfigClass) throws Exception {
    //先取服务端的配置文件
    String configXml = pullFromServer(dataId, groupId, timeoutMs);
    Dom4jHelper dh = new Dom4jHelper(configXml, "utf-8");
    // Here the target is a class name, so parseIpuConfig is invoked as a static method rather than
    // on an instance.
    if (!Objects.isNull(ipuConfigClass)) {
      //解析生成IpuConfig
      ReflectUtil.invokeStaticMethod(
              ipuConfigClass, "parseIpuConfig", new Object[] {dh.getAll(), "nacos"});
      return true;
    } else {
      return false;
    }
  }




  /**
   * 同步服务端配置文件或从服务端获取配置文件,并解析成ipuConfig
   *
   * @param dataId      数据
   * @param groupId     组
   * @param timeoutMs   超时毫秒
   * @param listener    监听器
   * @param ipuConfigClass IpuConfig
   * @return boolean
   * @throws Exception 异常
   */
  @Override
  public boolean pullFromServerWithListenerAndSyncIpuConfig(
          String dataId,
          String groupId,
          long timeoutMs,
          Listener listener,
          Object ipuConfigClass)
          throws Exception {
    //先取服务端的配置文件
    String configXml = this.pullFromServerWithListener(dataId, groupId, timeoutMs, listener);
    Dom4jHelper dh = new Dom4jHelper(configXml, "utf-8");
    if (!Objects.isNull(ipuConfigClass)) {
      //解析生成IpuConfig
      ReflectUtil.invokeMethod(
          ipuConfigClass, "parseIpuConfig", new Object[] {dh.getAll(), "nacos"});
      return true;
    } else {
      return false;
    }
  }

  /**
   * 服务注册
   *
   * @param services 列表
   * @return java.util.List<Exception>
   * @bodySummary 服务注册操作
   */
  @Override
  public List<Exception> registerService(List<NacosService> services) {
    return applyToServices(services, NamingService::registerInstance);
  }

  /**
   * 服务去注册
   *
   * @param services 列表
   * @return java.util.List<Exception>
   */
  @Override
  public List<Exception> deRegisterService(List<NacosService> services) {
    return applyToServices(services, NamingService::deregisterInstance);
  }

  /**
   * 对每个服务的实例执行注册或注销
   *
   * @param services 列表
   * @param action   注册或注销操作
   * @return java.util.List<Exception>
   */
  private List<Exception> applyToServices(List<NacosService> services, InstanceAction action) {
    List<Exception> result = new ArrayList<>();
    // The result holds one entry per service, in input order, with null for a service whose
    // servers all succeeded or that has no servers.
    services.forEach(service -> result.add(applyToService(service, action)));
    return result;
  }

  /** 在NamingService上注册或注销实例的操作 */
  private interface InstanceAction {
    void apply(NamingService namingService, String serviceName, String groupName, Instance instance)
        throws NacosException;
  }

  /**
   * 服务注册或注销
   *
   * @param service 服务
   * @param action  注册或注销操作
   * @return Exception
   * @bodySummary 服务注册或注销操作
   */
  private Exception applyToService(NacosService service, InstanceAction action) {
    NamingService nacosNamingService;
    Exception result = null;
    try {
      if (service.getServers().isEmpty()) {
        return null;
      } else {
        // A service without a group name stays in the default group
        String groupName = StringUtil.isEmpty(service.getGroupName()) ? Constants.DEFAULT_GROUP : service.getGroupName();
        // Servers are handled in list order; the first failure skips the remaining servers of
        // this service and is returned, while earlier registrations stay in place.
        for (int i = 0; i < service.getServers().size(); i++) {
          RegisterServer server = service.getServers().get(i);
          Instance instance = initInstance(service, server);
          Properties properties = initRegisterServer(server);
          // Only a server whose address equals the configured discovery address reuses the shared
          // naming service; any other address gets a new naming service on every call, built from
          // that server's own properties.
          if (Objects.equals(ipuNacosConfig.getDiscoveryServerAddr(), server.getServerAddr())) {
            nacosNamingService = getNamingService(properties);
            action.apply(nacosNamingService, service.getServiceName(), groupName, instance);
          } else {
            nacosNamingService = createNamingService(properties);
            action.apply(nacosNamingService, service.getServiceName(), groupName, instance);
          }
        }
      }
    } catch (Exception e) {
      // Failures are returned instead of thrown, so one failing service does not stop the others
      // in the batch.
      result = e;
    }
    return result;
  }

  /**
   * 初始化Instance
   *
   * @param service 服务
   * @param server  注册服务器
   * @return com.alibaba.nacos.api.naming.pojo.Instance
   */
  private Instance initInstance(NacosService service, RegisterServer server) {
    Instance instance = new Instance();
    instance.setIp(ipuNacosConfig.getDiscoveryClientIp());
    // The configured port is narrowed with a cast, so a value outside the int range wraps instead
    // of failing.
    instance.setPort((int) ipuNacosConfig.getDiscoveryClientPort());
    instance.setWeight(service.getServiceWeight());
    instance.setEnabled(true);
    instance.setInstanceId(
        ipuNacosConfig.getDiscoveryClientIp()
            + "#"
            + ipuNacosConfig.getDiscoveryClientPort()
            + "#"
            + server.getNamespaces()
            + "#"
            + service.getGroupName()
            + "@@"
            + service.getServiceName());
    return instance;
  }

  private NamingService getNamingService(Properties properties) throws NacosException {
    if (namingService == null) {
      synchronized (NamingService.class) {
        if (namingService == null) {
          // The shared naming service is built from the properties of whichever matching server
          // registers first; later calls get the same instance even if their username, password or
          // namespace differ.
          namingService = createNamingService(properties);
        }
      }
    }
    return namingService;
  }

  /**
   * 创建NamingService
   *
   * @param properties 注册服务的配置信息
   * @return NamingService
   * @bodySummary 新建NamingService
   */
  private NamingService createNamingService(Properties properties) throws NacosException {
    return NacosFactory.createNamingService(properties);
  }

  /**
   * 初始化ConfigService
   *
   * @return Properties
   * @bodySummary 初始化ConfigService
   */
  private Properties initConfigServer() {
    Properties properties = new Properties();
    properties.put("serverAddr", ipuNacosConfig.getConfigServerAddr());
    // Username and password are added only when non-empty, so an anonymous server gets no
    // credential keys.
    if (!StringUtil.isEmpty(ipuNacosConfig.getConfigUsername())) {
      properties.put("username", ipuNacosConfig.getConfigUsername());
    }
    if (!StringUtil.isEmpty(ipuNacosConfig.getConfigPassword())) {
      properties.put("password", ipuNacosConfig.getConfigPassword());
    }
    // Properties extends Hashtable, so a null namespace or server address makes put throw
    // NullPointerException here, before the service is created.
    properties.put("namespace", ipuNacosConfig.getConfigNamespace());
    return properties;
  }

  /**
   * 初始化Nacos服务
   *
   * @param server 注册服务器
   * @return Properties
   * @bodySummary 初始化注册Nacos服务
   */
  private Properties initRegisterServer(RegisterServer server) {
    Properties properties = new Properties();
    properties.put("serverAddr", server.getServerAddr());
    if (!StringUtil.isEmpty(server.getUserName())) {
      properties.put("username", server.getUserName());
    }
    if (!StringUtil.isEmpty(server.getDesUserPassword())) {
      properties.put("password", server.getDesUserPassword());
    }
    // A null namespace throws NullPointerException here, which the caller returns as that
    // service's failure.
    properties.put("namespace", server.getNamespaces());
    return properties;
  }
}
