package com.ai.ipu.nacos.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 注册服务器实体类
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RegisterServer {
    /**
     * 服务器地址
     */
    private String serverAddr;
    /**
     * 用户名
     */
    private String userName;
    /**
     * 用户密码
     */
    private String desUserPassword;
    /**
     * 命名空间
     */
    private String namespaces;
}
