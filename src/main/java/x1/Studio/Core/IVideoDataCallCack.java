/*
 * Declares the callbacks an implementer receives: command results, frame bytes with an explicit
 * length, frame data in a ByteBuffer, a region monitor count, item bytes with a size, and reports
 * about devices found on the LAN.
 */
package x1.Studio.Core;

import java.nio.ByteBuffer;

public interface IVideoDataCallCack {
	
	public abstract void OnCallbackFunForComData(int intHandle, int numType, int l,String cmd);
	
	public abstract void OnCallbackFunForUnDecodeDataServer(String handle, byte[] pFrameDataList, int nPitch, int ncudaPitch, int frameIndex,int nType, int length);
	
	public abstract void OnCallbackFunForDataServer(String handle, ByteBuffer pFrameDataList, int nPitch, int ncudaPitch, int frameIndex,int nType);
	
	public abstract void OnCallbackFunForRegionMonServer(int num);
	
	public abstract void OnCallbackFunForGetItem(byte[] data, int nSize);
	
	public abstract void OnCallbackFunForLanDate(String mac_addr, String name, int nResult, int dwIp, int nPort,String osInfo);
	
}
