package com.landicorp.mpos.reader.model;

/**
 * 读取明文卡号的参数（读当前卡片，无需设置）
 */
public class PANParameter {
}
