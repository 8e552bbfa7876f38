package cn.zentetra.av;

/**
 * 配置项
 *
 */
public class Config {
}
