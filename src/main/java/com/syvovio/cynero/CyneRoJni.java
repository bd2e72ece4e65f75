package com.syvovio.cynero;

/**
 * Jni类
 * **/
public class CyneRoJni {
	static {
		// Loads smartpipp when the class is initialised; every native method below needs it.
		System.loadLibrary("smartpipp");
	}
	
	private static CyneRoJni mJni;
	 private DeviceListener mDeviceListener;
	 private MqttEventListener mqttEventListener;
	 
	 /**
	  * Set by cyneRoCreate and handed to cyneRoDestroy in finalize.
	  */
	 private long handle = 0;
	 
	 private CyneRoJni() {
		 this.handle = cyneRoCreate();
	}
	 
	 /**
	  * The instance is created on the first call. Its constructor runs cyneRoCreate, so the native
	  * side is set up at that moment.
	  */
	 public static CyneRoJni getInstance() {
		 if (mJni == null) {
			mJni = new CyneRoJni();
		}
		return mJni;
	}
	 
	 /**
	  * Only one listener is held; each call replaces the previous one.
	  */
	 public void setDeviceListener(DeviceListener deviceListener) {
		mDeviceListener = deviceListener;
	}
	 
	 public void setMqttEventListener(MqttEventListener mqttEventListener) {
		this.mqttEventListener = mqttEventListener;
	}
	 
	/**
	 * Frees the native handle when the object is collected. The static mJni keeps the instance
	 * reachable while the class is loaded.
	 */
	@Override
	protected void finalize() throws Throwable {
		cyneRoDestroy(handle);
		super.finalize();
	}

	/**
	 * 初始化jni
	 * */
	public native long cyneRoCreate();
	/**
	 * 销毁jni
	 * */
	public native void cyneRoDestroy(long handle);
	
	public native void mqttSetDeviceType(String deviceType);
	public native void mqttSetDeviceKeyParam(String urlHotUpDate,  String accessToken, String serverType);
	public native void mqttSetDeviceParam(String deviceServer, String version, boolean canSupprotDoubany, String keyLite);

	/**
	 * Takes the handle of a WakeUp, not this instance's own handle.
	 */
	public native void mqttSetGroupInfoCallBack(long handle);

	public native void lanSetProperty(int property);
	
	public native void setGroupInfoFullURL(String fullUrl);
	/**
	 * 设置是否需要获取设备列表
	 * */
	public native void setGetDeviceListOrNot(int ignoreGetDeviceList);

	/**
	 * 装载lan协议
	 * */
	public native void loadLan();
	
	/**
	 * 装载mqtt协议
	 * @param mqttHost 主机地址
	 * @param mqttPort 端口
	 * @param mqttSNPre client ID的前缀, 用户名
	 * @param mqttPwd 密码
	 * */
	public native void loadMqtt(String mqttHost, int mqttPort, String mqttSNPre, String mqttPwd);

	/**
	 * 装载语音唤醒
	 * @return 语音唤醒实例
	 * */
	public native WakeUp loadWakeup();
	/**
	 * 设置各种角色的组成员信息
	 * @param sn 协同组成员序列号
	 * @param model 协同组成员model
	 * @param version 协同组成员version
	 * */
	public native void setWholwApplianceParam(String sn, String model, String version);
	
	/**
	 * 加载协议
	 * */
	public native void protocolRegister(long protocol);
	
	/**
	 * 卸载协议
	 * */
	public native void protocolUnregister(long protocol);
	
	/*server start*/
	/**
	 * 开始服务器监听
	 * @param sn 设备或联合组序列号
	 * */
	public native int managerStartServer(String sn);
	public native int managerStopServer();

	public native int deviceStartServer(String sn);
	public native int deviceStopServer();

	
	
	/**
	 * 设备角色使用，发送状态给管理角色
	 * @param data
	 * */
	public native int deviceSendStatus(byte[] data);
	public native int deviceSendStatusByRouter(byte[] data , int interval);
	public native int deviceSendStatusSpecific(Device device, byte[] data);

	/*manager cmd*/
	/**
	 * 管理角色使用，查询设备状态
	 * @param device 目标设备
	 * */
    public native int managerQueryStatus(Device device);
    
    /**
     * 管理角色使用，发送命令给设备角色
     * @param device 目标设备
     * @param data
     */
    public native int managerSendCommand(Device device, byte[] data);
    public native int managerSendCommandByRouter(Device device, byte[] data, int interval);
    public native int managerSendCommandReceived(Device device, byte[] data, byte[] res, int rescb);
    
    public native void managerAddListenDevice(String sn);
    public native void managerRemoveListenDevice(String sn);
    

	/**
	 * These calls take the handle of a WakeUp, which WakeUp passes in for itself.
	 */
	public native String getWakeUpConfigration(long handle);
    
    /**
     * 应用激活接口
     * @param  aciveCode 激活码
     * */
    public native int activeDevice(String aciveCode);

    public native int serverStart(String url, int port);
    
    public native boolean canWakeUp(long handle);
	public native boolean needCalc(long handle);
	public native void send(long handle, WakeUpData data);

	public native int wakeUpSendToSynergyDevice(long handle, String sn, byte[] data);
}
