/*
 * Static helpers shared across the SDK: big-endian conversion of ints, shorts and dotted IPv4
 * strings to bytes, a half-MD5 hex string, clock and network checks, and a time-stamped value
 * cache over IpCache. saveCache stores a value followed by the separator and the epoch
 * milliseconds. getCachedIp splits that string back apart and checks the stamp against IpCache's
 * shelf life through isCacheValid, clearing the entry once it has aged out.
 */
package com.a00123.javasocket.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.TextUtils;

import com.a00123.javasocket.log.LogBuffer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CommonUtils {
    /**
     * Divides a cached value from its save time. It must not occur inside a stored value, since
     * getCachedIp cuts at its first occurrence.
     */
    private static final String IP_SEPARATOR="&$^";
    private static final String IP_LIST_URL="http://ipdist.example/api/timely/visitorip";

    public static String getVersionName(Context context){
        PackageManager packageManager=context.getPackageManager();
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(),0);
            return packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Returns null when the key was never stored or was removed by clearCache. Returns "" when the
     * stored string is empty, has no separator, or is past its shelf life; in that last case the
     * entry is also overwritten with "" and the event is logged to LogBuffer. A time stamp that
     * isn't a number makes isCacheValid throw NumberFormatException.
     */
    public static String getCachedIp(Context context,Integer id,IpCache.CacheKind kind){
        String cachedString=IpCache.getCachedValue(context, id, kind);
        String bestIp="";
        if (TextUtils.isEmpty(cachedString)) {
            return cachedString;
        }
        if(!cachedString.contains(IP_SEPARATOR)){
            return bestIp;
        }
        //获取IP_SEPARATOR出现的位置
        int index = cachedString.indexOf(IP_SEPARATOR);
        if (index == -1) {
            return bestIp;
        }
        String timeStr = cachedString.substring(index + IP_SEPARATOR.length());
        if (isCacheValid(context, id, timeStr)) {//缓存有效
            bestIp = cachedString.substring(0, index);
        }else{
            LogBuffer.getInstance().add("获取到"+((kind.getValue().equals(IpCache.CacheKind.BEST.getValue()))?"IP":"IP数组")+"缓存:"+cachedString.substring(0, index));
            LogBuffer.getInstance().add("缓存已过期");
            IpCache.putCachedValue(context,id,kind,"");
            LogBuffer.getInstance().add("清空缓存的数据");
            //过期缓存清除
        }
        return bestIp;
    }

    /**
     * Reads two bytes big-endian, masking each to 0-255 first so a negative byte doesn't spread
     * its sign; {0x03, 0xEA} gives 1002.
     */
    public static short bytesToShort(byte[] data){
        int one=(data[0]&0xff)<<8;
        int two=(data[1]&0xff);
        return (short)(one|two);
    }

    /**
     * Putting null removes each key, so getCachedIp then returns null for all three kinds.
     */
    public static void clearCache(Context context,Integer id){
        //清除缓存
        IpCache.putCachedValue(context,id,IpCache.CacheKind.BEST,null);
        IpCache.putCachedValue(context,id,IpCache.CacheKind.VALID,null);
        IpCache.putCachedValue(context,id,IpCache.CacheKind.VALID_LIST,null);
    }

    public static void saveCache(Context context,Integer id,IpCache.CacheKind kind,String actualData){
        actualData=actualData+IP_SEPARATOR+new Date().getTime();
        IpCache.putCachedValue(context,id,kind,actualData);
    }

    public static boolean isMainThread(){//是否为主线程
        return Thread.currentThread()==Looper.getMainLooper().getThread();
    }

    /**
     * 检验缓存是否有效,与当前时间相比，如果超过生命周期，则无效缓存
     * @param timeStr Date.getTime()获得的long类型时间戳字符串
     */
    public static boolean isCacheValid(Context context,Integer id,String timeStr){
        // The value expires only when more milliseconds than the shelf life have passed. With the
        // default 3,600,000 ms, a value stamped at 1,000,000 is still valid at 4,600,000 and
        // expired at 4,600,001.
        long shelfLife= IpCache.getShelfLife(context, id);//获取生命周期
        long now=new Date().getTime();
        return now-Long.parseLong(timeStr)<=shelfLife;
    }

    public static byte[] intToBytes(int value){
        byte[] data=new byte[4];
        data[0]=(byte)((value>>24)&0xff);
        data[1]=(byte)((value>>16)&0xff);
        data[2]=(byte)((value>>8)&0xff);
        data[3]=(byte)(value&0xff);
        return data;
    }
    /**
     * Each part is parsed and cast to a byte, so 200 becomes -56 but keeps its bits. Fewer than
     * four parts leave zeros, more than four throw ArrayIndexOutOfBoundsException, and a
     * non-numeric part throws NumberFormatException.
     */
    public static byte[] ipToBytes(String ip){
        byte[] data=new byte[4];
        String[] ipParts=ip.split("\\.");
        for(int i=0;i<ipParts.length;++i){
            data[i]=(byte)(Integer.parseInt(ipParts[i]));
        }
        return data;
    }
    /**
     * Fills from the last index backwards, giving big-endian order: 1000 gives {0x03, 0xE8}.
     */
    public static byte[] shortToBytes(short number) {
        byte[] b = new byte[2];
        for (int i = b.length - 1; i >= 0; i--) {
            b[i] = (byte) (number & 0xFF);
            number >>= 8;
        }
        return b;
    }
    /**
     * Allows one to three digits per part, so parts over 255 pass the check and are parsed as they
     * stand.
     */
    private static final String IP_ADDRESS="\\d{1,3}(\\.\\d{1,3}){3}";
    public static int generateIpKey(String ipAddress) {
        int result=0;
        if (ipAddress==null||"".equals(ipAddress.trim())) {
            return result;
        }
        if (!ipAddress.matches(IP_ADDRESS)) {
            return result;
        }
        String lastIp=ipAddress.substring(ipAddress.lastIndexOf(".")+1);
        int lastIpValue5Mod=Integer.valueOf(lastIp)%5;
        int randomOne=lastIpValue5Mod*10000+10000;
        long ipValue=ipToLong(ipAddress);
        long randomTwo=ipValue%5000;

        Calendar calendar=Calendar.getInstance();
        int dayOfYear=calendar.get(Calendar.DAY_OF_YEAR);

        int minuteOfHour=calendar.get(Calendar.MINUTE);

        long sum=randomOne+randomTwo+dayOfYear+minuteOfHour;
        return (int) sum;
    }
    /**
     * Parts are weighted by 256 cubed, 256 squared, 256 and 1; using long keeps addresses above
     * 2^31, such as 192.x.x.x, from overflowing.
     */
    private static Long ipToLong(String strIp){
        String[] ip=strIp.split("\\.");
        long a=Long.parseLong(ip[0])*256*256*256;
        long b = Long.parseLong(ip[1])*256*256;
        long c=Long.parseLong(ip[2])*256;
        long d=Long.parseLong(ip[3]);

        return a+b+c+d;
    }
    @SuppressLint("SimpleDateFormat")
    public static String getTimeString(){
        // A new formatter is made per call, since SimpleDateFormat instances must not be shared
        // across threads.
        SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(new Date());
    }
    @SuppressLint("SimpleDateFormat")
    public static String getTimeStringMillis(){
        SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        return formatter.format(new Date());
    }
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm!=null) {
            NetworkInfo networkInfo=cm.getActiveNetworkInfo();
            // True only when there is an active network and it reports itself connected.
            if(networkInfo!=null&&networkInfo.isConnected()&&networkInfo.getState()== NetworkInfo.State.CONNECTED){
                return true;
            }
        }
        return false;
    }
    /**
     * Returns the middle 16 hex characters (positions 8 to 23) of the 32-character MD5 digest,
     * with each byte padded to two digits. Null or empty input gives "", as does a missing MD5
     * provider.
     */
    public static String md5Half(String data){
        if(TextUtils.isEmpty(data)){
            return "";
        }
        String result="";
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            byte[] temp=md.digest(data.getBytes());
            for(int i=0;i<temp.length;++i){
                String element=Integer.toHexString(temp[i] & 0xff);
                if(element.length()==1){
                    element="0"+element;
                }
                result+=element;
            }
            result=result.substring(8, 24);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }
    public static String getAppKey(){
        return "example_studio";
    }
}
