package com.ai.ipu.nacos.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 服务实体类
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class NacosService {
    /**
     * 集群名称
     */
    private String clusterName;
    /**
     * 权重
     */
    private double serviceWeight;
    /**
     * 服务名
     */
    private String serviceName;
    /**
     * 分组
     */
    private String groupName;
    /**
     * 注册IP
     */
    private String clientIp;
    /**
     * 注册端口
     */
    private int clientPort;
    /**
     * 是否临时实例
     */
    private String ephemeral = "true";
    /**
     * 是否健康
     */
    private String healthy = "true";
    /**
     * 服务列表
     */
    private List<RegisterServer> servers;
}
