/*
 * Wraps one wake-up instance, as returned by CyneRoJni.loadWakeup, and keys the native calls by
 * its private handle. Nothing shown assigns handle, so it keeps whatever value the object was
 * given when created. The listener set here is only stored in this object.
 */
package com.syvovio.cynero;

import java.util.Random;

/**
 * Each call is forwarded to the CyneRoJni singleton, passing this object's handle where the native
 * method asks for one.
 */
public  class WakeUp {
	private  long handle = 0;	
	 /**
	  * The key is not read; a new Random is made on each call, so two calls with the same key can
	  * return different values.
	  */
	 public static int calc(byte[] key){
		Random rand = new Random();
		return rand.nextInt();
	}

	public boolean canWakeUP(){
		 return CyneRoJni.getInstance().canWakeUp(handle);
	 }

	 public String getWakeUpConfigration() {
		return CyneRoJni.getInstance().getWakeUpConfigration(handle);
	}
	
	private WakeUpEventListener wakeUpListener;
	 
	 public boolean needCalcScore(){	
		 return CyneRoJni.getInstance().needCalc(handle);
	 }
	 
	 public void send(WakeUpData data){
		 CyneRoJni.getInstance().send(handle, data);
	 }

	/**
	 * Passes no handle, unlike the other forwarding methods, so the result does not depend on this
	 * object.
	 */
	public void setGetGroupInfoFullURL(String fullUrl) {
		 CyneRoJni.getInstance().setGroupInfoFullURL(fullUrl);
	 }

	 public void setGroupInfoCallBack() {
		 CyneRoJni.getInstance().mqttSetGroupInfoCallBack(handle);
	 }
	 
	 public void setWakeUpEventListener(WakeUpEventListener wakeUpListener) {
		 this.wakeUpListener = wakeUpListener;
	 }

	 public int wakeUpSendToSynergyDevice(String targetSn, byte[] data) {
	 	return CyneRoJni.getInstance().wakeUpSendToSynergyDevice(handle, targetSn, data);
	 }

	 public static enum WakeUpStatus {
		 WAKE_UP_START, 
		 WAKE_UP_STOP, 
	 };

}
