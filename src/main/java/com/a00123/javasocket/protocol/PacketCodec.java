/*
 * Builds and reads the 16-byte header that frames each packet, followed by the payload. Bytes 0-3
 * hold the payload length and bytes 4-7 hold SDKConfig.AppID, both big-endian via
 * CommonUtils.intToBytes. Bytes 8-9 hold a command and bytes 10-11 an optional status; every
 * builder sets byte 12 to 1, and bytes 13-14 carry the extra code only in login and info packets.
 * checkHeader, getCommand and getStatus read a whole received packet, and wrapWithLength adds a
 * further 4-byte outer frame.
 */
package com.a00123.javasocket.protocol;

import com.a00123.javasocket.GYSocket;
import com.a00123.javasocket.SDKConfig;
import com.a00123.javasocket.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**数据包编解码
 */
public class PacketCodec {
	
	public static final int RESULT_INVALID=1; //请求无效
	public static final int RESULT_RETRY=2;   //请重试
	public static final int RESULT_ERROR=3;
	
	public static final int ERROR_CODE_RETRY_LATER=1002;
	
	public static final int ERROR_CODE_RETRY_NOW=1003;
	
	public static final int RESULT_LIMITED=4;  //限制访问

	/**
	 * The payload is a JSON object with the device's Settings.Secure.ANDROID_ID, its md5Half, and
	 * the device model. A JSONException is only printed, so the payload may hold fewer fields. The
	 * command is 1000, with the code at bytes 13-14. Example: 60 bytes of JSON give a 76-byte
	 * packet whose bytes 0-3 are 00 00 00 3C.
	 */
	public static byte[] buildLoginPacket(short code){
		JSONObject json=new JSONObject();
		try {
			String imei=android.provider.Settings.Secure.getString(GYSocket.getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			json.put("IMEI", imei);
			json.put("client_id", CommonUtils.md5Half(imei));
			json.put("mobile_type", android.os.Build.MODEL);
			json.put("version", "Android 3.3.4");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		byte[] data=json.toString().getBytes();
		byte[] packet=new byte[data.length+16];
		
		byte[] length=CommonUtils.intToBytes(data.length);
		for(int i=0;i<length.length;++i){
			packet[i]=length[i];
		}
		byte[] appid=CommonUtils.intToBytes(SDKConfig.AppID);
		for(int i=0;i<appid.length;++i){
			packet[4+i]=appid[i];
		}
		byte[] command=CommonUtils.shortToBytes((short)1000);
		for(int i=0;i<command.length;++i){
			packet[8+i]=command[i];
		}
		packet[12]=1;
		
		byte[] extra=CommonUtils.shortToBytes(code);
		for(int i=0;i<extra.length;++i){
			packet[13+i]=extra[i];
		}
		
		
		for(int i=0;i<data.length;++i){
			packet[16+i]=data[i];
		}
		return packet;
	}
	
    /**
     * Uses command 0 and status 0; see buildPacketWithCommand.
     */
    public static byte[] buildPacket(byte[] data){
		return buildPacketWithCommand(data, (short)0);
	}
    
	/**
	 * Leaves bytes 10-11 and 13-15 zero. Example: 20 payload bytes with command 5 give 36 bytes,
	 * starting 00 00 00 14, then the AppID, then 00 05 00 00 01.
	 */
	public static byte[] buildPacketWithCommand(byte[] data,short command){
		byte[] packet=new byte[data.length+16];
		byte[] length=CommonUtils.intToBytes(data.length);
		for(int i=0;i<length.length;++i){
			packet[i]=length[i];
		}
		byte[] appid=CommonUtils.intToBytes(SDKConfig.AppID);
		for(int i=0;i<appid.length;++i){
			packet[4+i]=appid[i];
		}
		byte[] cmd=CommonUtils.shortToBytes(command);
		for(int i=0;i<cmd.length;++i){
			packet[8+i]=cmd[i];
		}
		packet[12]=1;
		
		for(int i=0;i<data.length;++i){
			packet[16+i]=data[i];
		}
		return packet;
	}
	public static byte[] buildPacketWithCommandAndStatus(byte[] data,short command,short status){
		byte[] packet=new byte[data.length+16];
		byte[] length=CommonUtils.intToBytes(data.length);
		for(int i=0;i<length.length;++i){
			packet[i]=length[i];
		}
		byte[] appid=CommonUtils.intToBytes(SDKConfig.AppID);
		for(int i=0;i<appid.length;++i){
			packet[4+i]=appid[i];
		}
		byte[] cmd=CommonUtils.shortToBytes(command);
		for(int i=0;i<cmd.length;++i){
			packet[8+i]=cmd[i];
		}

		byte[] sta=CommonUtils.shortToBytes(status);
		for(int i=0;i<sta.length;++i){
			packet[10+i]=sta[i];
		}
		
		packet[12]=1;
		
		for(int i=0;i<data.length;++i){
			packet[16+i]=data[i];
		}
		return packet;
	}
	/**
	 * Returns RESULT_INVALID when the packet is under 16 bytes, or when bytes 0-3 differ from the
	 * real payload length (a 36-byte packet must start 00 00 00 14). Otherwise only the command at
	 * bytes 8-9 decides: 1002 or 1003 give RESULT_RETRY, 1009 gives RESULT_LIMITED, and any other
	 * value, 0 included, gives RESULT_ERROR.
	 */
	public static short checkHeader(byte[] packet){
		if (packet.length<16) {
			return RESULT_INVALID;//request invalid
		}else{
			byte[] length=CommonUtils.intToBytes(packet.length-16);
			for (int i = 0; i < 4; i++) {
				if(length[i]!=packet[i]){
					return RESULT_INVALID;//request invalid
				}
			}
			byte[] head=new byte[2];
			head[0]=packet[8];
			head[1]=packet[9];
			short code= CommonUtils.bytesToShort(head);
			if (code==ERROR_CODE_RETRY_LATER||code==ERROR_CODE_RETRY_NOW) {
				return RESULT_RETRY;  //RESULT_RETRY
			}else{
				if(code==1009){
					return RESULT_LIMITED; //RESULT_LIMITED
				}else{
					return RESULT_ERROR;
				}
			}
		}
	}
	
	public static byte[] buildInfoPacket(short code){
		JSONObject json=new JSONObject();
		try {
			String imei=android.provider.Settings.Secure.getString(GYSocket.getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			json.put("IMEI", imei);
			json.put("client_id", CommonUtils.md5Half(imei));
			json.put("mobile_type", android.os.Build.MODEL);
			json.put("version", "Android 3.3.4");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		byte[] data=json.toString().getBytes();
		byte[] packet=new byte[data.length+16];
		
		byte[] length=CommonUtils.intToBytes(data.length);
		for(int i=0;i<length.length;++i){
			packet[i]=length[i];
		}
		byte[] appid=CommonUtils.intToBytes(SDKConfig.AppID);
		for(int i=0;i<appid.length;++i){
			packet[4+i]=appid[i];
		}
		byte[] command=CommonUtils.shortToBytes((short)1004);
		for(int i=0;i<command.length;++i){
			packet[8+i]=command[i];
		}
		packet[12]=1;
		
		byte[] extra=CommonUtils.shortToBytes(code);
		for(int i=0;i<extra.length;++i){
			packet[13+i]=extra[i];
		}
		
		
		for(int i=0;i<data.length;++i){
			packet[16+i]=data[i];
		}
		return packet;
	}
	
	/**
	 * Returns -1 for a packet shorter than a header, and a command whose two bytes are FF FF also
	 * reads as -1.
	 */
	public static short getCommand(byte[] packet){
		if (packet.length<16) {
			return -1;
		}else{
			byte[] data=new byte[2];
			data[0]=packet[8];
			data[1]=packet[9];
			
			return CommonUtils.bytesToShort(data);
		}
	}
	
	public static short getStatus(byte[] packet){
		if (packet.length<16) {
			return -1;
		}else{
			byte[] data=new byte[2];
			data[0]=packet[10];
			data[1]=packet[11];
			
			return CommonUtils.bytesToShort(data);
		}
	}
	
	/**
	 * Copies the received header, length and AppID included, and swaps in command 1007; status,
	 * byte 12 and the extra bytes stay as received. A packet under 16 bytes gives an empty array.
	 */
	public static byte[] buildResponseHeader(byte[] packet){
		if (packet.length<16) {
			return new byte[0];
		}else{
			byte[] head=new byte[16];
			for(int i=0;i<head.length;++i){
				head[i]=packet[i];
			}
			
			byte[] command=CommonUtils.shortToBytes((short)1007);
			for(int i=0;i<command.length;++i){
				head[8+i]=command[i];
			}
			return head;
		}
	}
	
	/**
	 * Prefixes 4 bytes: the total length counting those 4 bytes, then the type 0xa2, each as a
	 * big-endian short. Example: a 36-byte packet becomes 40 bytes starting 00 28 00 A2. Only the
	 * low 16 bits of the length are kept, so a packet over 65531 bytes gets its length modulo
	 * 65536.
	 */
	public static byte[] wrapWithLength(byte[] packet){
		byte[] newPacket=new byte[packet.length+4];
		byte[] head=CommonUtils.shortToBytes((short)(newPacket.length));
		byte[] type=CommonUtils.shortToBytes((short)0xa2);
		for(int i=0;i<head.length;++i){
			newPacket[i]=head[i];
		}
		for(int i=0;i<type.length;++i){
			newPacket[2+i]=type[i];
		}
		
		for(int i=0;i<packet.length;++i){
			newPacket[4+i]=packet[i];
		}
		return newPacket;
	}
}
