package com.landicorp.android.finance.transaction;

import android.app.Activity;

import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.eptandapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.finance.transaction.communicate.BaseConnectionFactory;
import com.landicorp.android.finance.transaction.communicate.ISO8583Packet;
import com.landicorp.android.finance.transaction.communicate.Packet;
import com.landicorp.android.finance.transaction.printer.PrinterTemplateManager;

import java.util.Map;

/**
 * 交易上下文，提供交易流程中系统环境及一些交易流程必须数据的访问接口
 */
public interface TransactionContext extends DataManager{
    /**
     * 获取有效的，显示在主界面的Activity对象。如果失败则返回baseActivity
     * @return 当前显示在主界面上的Activity对象，可能为null，如果失败则返回baseActivity
     */
    Activity getHomeActivity();
    /**
     * 获取当前Context内的BaseActivity
     * @return BaseActivity对象
     */
    Activity getBaseActivity();
    /**
     * 获取当前Context中最上层的UI Activity
     * @return 最上层的UI Activity
     */
    Activity getTopActivity();
    /**
     * 获取与主界面绑定的Handler对象
     * @return 用于主界面交互的主线程Handler对象(该Handler绑定主线程looper)
     */
    PausableHandler getMainHandler();
    /**
     * 获取打印模板管理器
     * @return 打印模板管理器
     */
    PrinterTemplateManager getPrinterTemplateManager();
    /**
     * 结束一个交易UI Activity
     * @param activity 待结束的UI Activity
     * @param result 指定返回给事务的结果
     */
    void finishUIStep(Activity activity,String result);
    /**
     * 当交易需要调用Activity时，在被调用Activity的onCreate方法中，请调用该方法
     * @param activity 当前被创建的Activity
     * @return 成功返回true，否则返回false。
     */
    boolean registerUI(Activity activity);
    /**
     * 当交易需要调用Activity时，请使用该方法判断当前Activity是否有效(未被中断)
     * @param activity 当前运行的Activity
     * @return 如果该Activity有效返回true,否则返回false
     */
    boolean isUIActive(Activity activity);
    /**
     * 重置交易上下文，在一个交易开始前，应调用该方法重置交易上下文
     */
    void reset();
    /**
     * 获取一个交易参数
     * @param name 参数名
     * @return 与该参数名对应的交易配置参数值，如果不存在则返回null。
     */
 String getParameter(String name);
    /**
     * 获得一个属性值
     * @param name 属性名
     * @return 属性值
     */
 String getAttribute(String name);
 /**
  * 取当前TransactionContext下的所有参数
  * @return 参数名与参数值的映射
  */
    Map<String, String> getAllParameters();
/**
 * 将当前TransactionContext中的交易参数赋值到该Object中
 * @param target 待赋值的对象
 */
void grantParameters(Object target);
/**
 * 将当前TransactionContext中的交易参数赋值到targetClass类的属性中
 * @param targetClass 待赋值的类
 * @param target 待赋值的对象
 */
void grantParameters(Class<?> targetClass,Object target);
   /**
     * 保存一个变量的值
     * @param fieldName 变量名
     */
    void saveFieldValue(String fieldName);
/**
 * 得到当前事务下的数据包<br>
 * 每个事务都会保存最后生成的请求数据包
 * @return 请求数据包
 */
 ISO8583Packet getPacket();
 /**
  * 得到当前事务下的响应数据报文<br>
  * 每个事务都会保存最后接收到的响应数据包。
  * @return 响应数据包
  */
 ISO8583Packet getResponsePacket();
 /**
  * 获取当前encoder生成的数据包<br>
  * 每个事务都会保存最后生成的请求数据包
  * @return 请求数据包
  */
 Packet getBasePacket();
 /**
  * 获取当前decoder接收到的数据包<br>
  * 每个事务都会保存最后接收到的响应数据包
  * @return 响应数据包
  */
 Packet getBaseResponsePacket();
/**
 * 获取连接工厂
 * @return 连接工厂
 */
 BaseConnectionFactory<? extends Packet> getConnectionFactory();
 /**
  * 获得Pinpad对象
  * @return Pinpad对象
  */
Pinpad getPinpad();
/**
 * 获得PBOC交易对象
 * @return PBOC交易对象
 */
PBOCTransaction getPBOCTransaction();
/**
 * 获取中央控制器
 * @return 中央控制器
 */
TransactionController getController();
/**
 * 设置发送数据包
 * @param packet 待发送的数据包
 */
void setPacket(Packet packet);
}
