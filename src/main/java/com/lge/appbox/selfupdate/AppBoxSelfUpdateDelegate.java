/*
 * Asks a remote update server whether a newer build of the configured package exists and returns
 * the answer as a Bundle. Instances come only from getInstance or getDEBUGInstance, which run the
 * constructor and then load the static iv from assets if it is still null. The constructor may
 * replace device profile values and the server environment from a JSON file on external storage.
 * checkUpdate posts the profile to the version-check endpoint and passes the reply to
 * parseVersionCheckResponse, which stores appObjId, communBusinAppFlag and the version codes and
 * then calls getDownloadUrl; that second POST reads those fields plus certKey, so the calls must
 * run in this order. checkUpdate is synchronized because these fields and connection are shared
 * per instance.
 */
package com.lge.appbox.selfupdate;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DeviceProfile;

public class AppBoxSelfUpdateDelegate {

	////////// 멤버변수 파트 ///////////
	private boolean DEBUG = false;
	/**
	 * Holds the connection of the request in progress; postJson and postToUrl each disconnect it
	 * and reset it to null in their finally blocks, so it is never reused across requests.
	 */
	private HttpURLConnection connection = null;
	private DeviceProfile config;
	private Context context;
	/**
	 * Both factory methods log the text after the colon as the library version, so the tag must
	 * keep a colon-separated suffix or split(":")[1] throws.
	 */
	private final static String LOG_TAG = "AppBoxSelfUpdateDelegate:205008";
	/**
	 * Stays -1 until a successful check, and is also -1 when the package is not installed, so any
	 * server version then counts as newer.
	 */
	private int currentVersionCode = -1;
	/**
	 * Set to the highest appVerCode in the last successful version-check reply.
	 */
	private int latestVersionCode = -1;
	/**
	 * Holds the last decrypted download URL; getDownloadUrl returns it even when its request
	 * fails, so a failure yields the previous value or the empty string.
	 */
	private String downloadUrl = "";
	/**
	 * Taken from the highest-version entry and sent back by getDownloadUrl.
	 */
	private String appObjId = "";
	/**
	 * Static, so one IV loaded from the iv.conf asset serves every instance; decryptAes uses it
	 * for every CBC decryption.
	 */
	private static byte[] iv = null;
	/**
	 * Base URLs for the three environments; buildServerUrl or getDownloadUrl appends one of the
	 * method paths below.
	 */
	private static String officialServerURL = "https://www.update-server.example/oapi/dwn";
	private static String devServerURL = "https://dev.update-server.example:45010/oapi/dwn";
	private static String stageServerURL = "https://stg.update-server.example:45010/oapi/dwn";
	private static String METHOD_RETRIEVEVERSIONCHECK = "/retrieveVersionCheck";
	private static String METHOD_RETRIEVEAPPDOWNLOAD = "/retrieveAppDwnld";
	private PackageManager packageManager;
	/**
	 * Holds one of the USE_ constants; any other value falls into the default branch of both
	 * switches and selects the official URL.
	 */
	private int serverEnv;
	private static String dev_config_filename = "selfupdatelib_dev_config.xml";
	/**
	 * Set by checkUpdate from the version-check reply; getDownloadUrl sends it back and also uses
	 * it to decrypt the returned appUrl.
	 */
	private String certKey;
	/**
	 * Milliseconds, applied as both connect and read timeout to every request.
	 */
	private int timeOut = 20000;
	/**
	 * Taken from the highest-version entry and echoed unchanged in the download request.
	 */
	private String communBusinAppFlag = "";

	////////  interface 파트 ////////
	public static final String BUNDLE_ACK_CODE_STRING = "ack";
	public static final String BUNDLE_MANDATORY_INSTALL_FLAG_STRING = "mandtInstlFlag";
	public static final String BUNDLE_ICON_URL_STRING = "iconUrl";
	public static final String BUNDLE_PACKAGE_NAME_STRING = "appPkgName";
	public static final String BUNDLE_APK_SIZE_LONG = "appSize";
	public static final String BUNDLE_APK_VER_NAME_STRING = "appVerName";
	public static final String BUNDLE_APK_VER_CODE_INT = "appVerCode";
	public static final String BUNDLE_DOWNLOAD_URL = "dwnldUrl";
	public static final String BUNDLE_ACK_MESSAGE_STRING = "message";

	/**
	 * Values for setServerEnvironment; buildServerUrl and getDownloadUrl map them to the base URLs
	 * above.
	 */
	public static final int USE_OFFICIAL = 0;
	public static final int USE_STAGING = 2;
	public static final int USE_HIDDEN = 4;

	public int getTimeOut() {
		return timeOut;
	}

	/**
	 * A new value is read by getTimeOut when the next request is set up, so it does not affect a
	 * request already in progress.
	 */
	public void setTimeOut(int timeOut) {
	    /**
	     * 접속설정 지연시간.
	     * */
		this.timeOut = timeOut;
	}

	public String getModelName() throws Exception {
		return config.modelName;
	}

	/**
	 * Writes straight into the profile that checkUpdate serializes, so set it before calling
	 * checkUpdate.
	 */
	public void setModelName(String value) throws Exception {
		config.modelName = value;
	}

	public String getPackageName() throws Exception {
		return config.packageName;
	}

	/**
	 * The package name is both sent as appPkgName and used by getInstalledVersionCode, so changing
	 * it changes which installed version is compared.
	 */
	public void setPackageName(String value) throws Exception {
		config.packageName = value;
	}

	public void setServerEnvironment(int env) throws Exception {
	    /**
	     * 이 함수는 getDEBUGInstance() 을 통해서 얻어온 객체만 사용할 수 있습니다.
	     * DEBUG Mode 에서 들어왔는지 검사를 합니다.
	     * */

		if(DEBUG == false) {
			// Throws Error rather than Exception, so a caller that catches Exception will not
			// catch it.
			throw new Error("Can't set server env parameter in normal mode. turn on debug mode by using getDEBUGInstance.");
		}
		serverEnv = env;
	}

	public void setCustomDeviceInfo(String model, String operCode) throws Exception {
	    /**
	     * Debug 일때만 가능.
	     * 모델명과 통신사를 설정할 수 있게 합니다.
	     ***/
		if(DEBUG == false) {
			throw new Error("Can't set server env parameter in normal mode. turn on debug mode by using getDEBUGInstance.");
		}
		// These become the mdlName and carrId fields of the next checkUpdate and download
		// requests.
		config.modelName = model;
		config.operator = operCode;
	}

	/**
	 * Starts from the context's device profile and the official server. If external storage is
	 * mounted writable and the dev config file exists, the whole file is parsed as JSON. Only when
	 * its mPackageName equals the profile's package name does it override operator, model name, OS
	 * version and server environment. File and JSON errors are only logged and leave the defaults;
	 * a non-numeric mOsVersion throws NumberFormatException, which is not caught here. Both
	 * factory methods run this step, whether or not DEBUG is set.
	 */
	private AppBoxSelfUpdateDelegate(Context context) {
		this.context = context;
		this.config = new DeviceProfile(this.context);
		this.packageManager = context.getPackageManager();
		this.serverEnv = USE_OFFICIAL;
		File file = null;
		if (isExternalStorageMounted() == true) {
			file = new File(this.getExternalStoragePath(), String.valueOf(dev_config_filename));
		}

		boolean isExist = false;
		if (file != null) {
			isExist = file.exists();
			Log.d(LOG_TAG, "[LOAD Cached DevConfig] Dev config file isExist? : " + isExist);
		}

		if(isExist) {

			DeviceProfile deviceProfile = this.config;
			File configFile = null;
            if (isExternalStorageMounted() == true) {
            	configFile = new File(this.getExternalStoragePath(), String.valueOf(dev_config_filename));
            }

	        if(configFile == null || configFile.exists()) {
	            	FileInputStream fileInputStream = null;
	                DataInputStream dataInputStream = null;
	                try {
	                    fileInputStream = new FileInputStream(configFile);
	                    dataInputStream = new DataInputStream(new BufferedInputStream(fileInputStream));

	                    // The buffer is sized by available() and filled by a single read, and the
	                    // bytes are decoded with the platform default charset.
	                    byte[] availableBytes = new byte[fileInputStream.available()];
	                    dataInputStream.read(availableBytes);

	                    String stringLine = new String(availableBytes);
	                    JSONObject jsonObject = new JSONObject(stringLine);
	                    // A missing mPackageName key throws JSONException, which is caught below,
	                    // so no overrides are applied.
	                    if (deviceProfile.packageName.equals(jsonObject.getString("mPackageName"))) {
		                    deviceProfile.operator = jsonObject.getString("mOperator");
		                    deviceProfile.modelName = jsonObject.getString("mModelName");
		                    deviceProfile.osVersion = Integer.valueOf(jsonObject.getString("mOsVersion"));
		                    if (jsonObject.getInt("official_server") != 2){
		                    	this.serverEnv = 2;
		                    } else {
		                    	this.serverEnv = USE_OFFICIAL;
		                    }
		                    Log.d(LOG_TAG, "[Operator] : " + jsonObject.getString("mOperator"));
		                    Log.d(LOG_TAG, "[ModelName] : " + jsonObject.getString("mModelName"));
		                    Log.d(LOG_TAG, "[API Level] : " + jsonObject.getString("mOsVersion"));
		                    Log.d(LOG_TAG, "[Server] : " + this.serverEnv + " [" + USE_OFFICIAL + ": OFFICIAL , " + USE_STAGING + ": STAGING]");
		                    Log.d(LOG_TAG, "[LOAD Cached DevConfig] completed.");
	                    } else {
	                    	Log.d(LOG_TAG, "[LOAD Cached DevConfig] there is no debug configuration. (package name mismatch)");
	                    }

	                } catch (FileNotFoundException e) {
	                    Log.d(LOG_TAG, "[LOAD Cached DevConfig] there is no debug configuration.");
	                } catch (IOException e) {
	                    Log.d(LOG_TAG, "[LOAD Cached DevConfig] IOException.");
	                } catch (JSONException e) {
	                    Log.d(LOG_TAG, "[LOAD Cached DevConfig] JSONException.");
	                } finally{
	                    if(dataInputStream != null){
	                        try {
	                            dataInputStream.close();
	                        } catch (IOException e) {}
	                    }
	                    if(fileInputStream != null){
	                        try {
	                        	fileInputStream.close();
	                        } catch (IOException e) {}
	                    }

	                }
	        }
		}
	}

	/**
	 * Reads versionCode for config.packageName; when the package is not installed the exception is
	 * printed and -1 is returned.
	 */
	private int getInstalledVersionCode() {
		int version = -1;
		try {
			version  =  packageManager.getPackageInfo(config.packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	    return version;
	}

	/**
	 * Returns null on any JSONException or an empty appList, and a Bundle holding only the ack
	 * code when the code is not "101". Entries go into a TreeMap keyed by appVerCode, so the last
	 * entry is the highest version and a duplicate code keeps the later entry.
	 */
	private Bundle parseVersionCheckResponse(String response, String density) {
		Bundle bundle = null;
		TreeMap<Integer,JSONObject> verMap = new TreeMap<Integer,JSONObject>();
		try {
			JSONObject jsonObject = new JSONObject(response);
			String ack = jsonObject.getString("code").toString();
			bundle = new Bundle();
			bundle.putString(BUNDLE_ACK_CODE_STRING, ack);
			// "101" is the only code treated as success here, in checkUpdate and in
			// getDownloadUrl.
			if(ack.equals("101")) {

				String certkey = jsonObject.getString("certKey");
				JSONArray jsonApplList = new JSONArray(jsonObject.getString("appList"));

				//어플리케이션 목록이 존재하지 않는다면
				if(jsonApplList.length() <= 0) {
					if(DEBUG) {
						Log.d(LOG_TAG, "jsonApplList.length() = 0");
					}
					return null;
				}

				// Refreshed on every check, so a newly installed update is picked up by the next
				// call.
				this.currentVersionCode = getInstalledVersionCode();
				for (int i = 0; i < jsonApplList.length() ; i++){
    				JSONObject jsonAppl = (JSONObject) jsonApplList.get(i);
    				verMap.put(jsonAppl.getInt(BUNDLE_APK_VER_CODE_INT), jsonAppl);
    			}

				// Any version newer than the installed one that has flag "Y" forces "Y". Example:
				// installed 5, server entries 6 (Y) and 7 (N) give "Y". Otherwise the highest
				// entry's own flag is copied, even when that entry is not newer.
				boolean mandatoryInstallFlag = false;
				Set<Integer> key = verMap.keySet();
				for(int i : key) {
					if (this.currentVersionCode < i) {
						if("Y".equals(verMap.get(i).getString(BUNDLE_MANDATORY_INSTALL_FLAG_STRING))) {
							mandatoryInstallFlag = true;
						}
					}
				}
				JSONObject jsonItem = verMap.lastEntry().getValue();
				bundle.putString(BUNDLE_MANDATORY_INSTALL_FLAG_STRING, mandatoryInstallFlag ? "Y" : jsonItem.getString(BUNDLE_MANDATORY_INSTALL_FLAG_STRING));
				// density may be null when checkUpdate found no matching screen density;
				// selectIconData then falls back to its first available resolution.
				bundle.putString(BUNDLE_ICON_URL_STRING, selectIconData(jsonItem.getJSONArray("iconList"), density, certkey));
				bundle.putString(BUNDLE_PACKAGE_NAME_STRING, jsonItem.getString(BUNDLE_PACKAGE_NAME_STRING));
				bundle.putLong(BUNDLE_APK_SIZE_LONG, jsonItem.getLong(BUNDLE_APK_SIZE_LONG));
				bundle.putString(BUNDLE_APK_VER_NAME_STRING, jsonItem.getString("appVerName"));
				Log.d(LOG_TAG, "appVerCode : " + jsonItem.getInt(BUNDLE_APK_VER_CODE_INT));
				bundle.putInt(BUNDLE_APK_VER_CODE_INT, jsonItem.getInt(BUNDLE_APK_VER_CODE_INT));
				// These fields must be stored before the getDownloadUrl call below, because that
				// request reads them.
				this.appObjId = jsonItem.getString("appObjId").toString();
				this.communBusinAppFlag = jsonItem.getString("communBusinAppFlag").toString();
				this.latestVersionCode = jsonItem.getInt(BUNDLE_APK_VER_CODE_INT);
				// The second request runs only for a newer version. Example: installed 7 and
				// latest 7 give an empty URL and no download request.
				bundle.putString(BUNDLE_DOWNLOAD_URL, latestVersionCode > currentVersionCode ? getDownloadUrl() : "");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A JSON error anywhere in the reply discards even the ack already put in the bundle,
			// so checkUpdate gets null.
			bundle = null;
			return bundle;
		}
		return bundle;
	}

	private static void trustAllCertificates() {
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                }
                public void checkClientTrusted(
                    java.security.cert.X509Certificate[] certs, String authType) {
                }
                public void checkServerTrusted(
                    java.security.cert.X509Certificate[] certs, String authType) {
                }
        }
        };
        // Install the all-trusting trust manager
        try {
	            SSLContext sc = SSLContext.getInstance("TLS");
	            sc.init(null, trustAllCerts, new java.security.SecureRandom());
	            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
                e.printStackTrace();
        }
	}

		// 쓰기 가능한 상태로 마운트된 경우에만 true
		private static boolean isExternalStorageMounted() {
	        // Used by the constructor; a read-only mount counts as unavailable, so the dev config
	        // file is then ignored.
	        String state = Environment.getExternalStorageState();

	        if (Environment.MEDIA_MOUNTED.equals(state)) {
	            // We can read and write the media
	            return true;
	        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	            // We can only read the media
	            return false;
	        } else {
	            // Something else is wrong. It may be one of many other states, but all we need
	            //  to know is we can neither read nor write
	            return false;
	        }
	    }

	//iv 로드 관련
	private static byte[] loadIvFromAssets(Context c) throws IOException {
	        // Reads the iv.conf asset into the static iv, with the array sized by available(). The
	        // IOException is caught here, so the throws clause and the callers' catch blocks never
	        // fire; if the open fails, iv stays null and the next factory call tries again.
	        // Callers ignore the return value and use the field.
	        InputStream json = null;
	        AssetManager mgr = c.getAssets();

	        try {
	            int i;
	            json = mgr.open("iv.conf", AssetManager.ACCESS_BUFFER);
	            i = json.available();
	            iv = new byte[i];
	            json.read(iv);
	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally {
	            if(json != null) {
	                try {
	                    json.close();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	        }
	        return iv;
	    }

	//JSONArray 안에 담긴 iconList 중 density에 맞는 이미지
	private String selectIconData(JSONArray jsonArr, String density, String certKey) {
		// Resolution codes in fallback order; the first one present is used when the requested
		// density has no icon.
		final String[] iconSelected = {"xhdpi", "hdpi", "mdpi", "ldpi"};
		Map<String, String> iconList = new HashMap<String, String>(jsonArr.length());
		JSONObject jsonOBJ = null;

		for(int i = 0; i < jsonArr.length(); i++) {
			try {
				jsonOBJ = jsonArr.getJSONObject(i);
				// Each iconUrl is Base64 text of AES ciphertext under the reply's certKey, and the
				// decrypted bytes are turned into a String with the default charset.
				byte[] Base64Decode = Base64.decode(jsonOBJ.getString("iconUrl"), Base64.DEFAULT);
				byte[] decryptedBytes = decryptAes(certKey, Base64Decode);
				String decodedString = new String(decryptedBytes);
				// A repeated iconResolCode overwrites the earlier entry.
				iconList.put(jsonOBJ.getString("iconResolCode"), decodedString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Picks the entry for density if present, else the first present in iconSelected order.
		// Example: density "mdpi" with only hdpi and ldpi entries gives j=1, hdpi. With no entries
		// the result is null.
		int j = -1;
		for(int i = 0; i < iconSelected.length; i++) {
			if(iconList.get(iconSelected[i]) != null) {
				if(iconSelected[i].equals(density)) {
					j = i;
					break;
				}
				if(j == -1) {
					j = i;
				}
			}
		}

		return j != -1 ? iconList.get(iconSelected[j]) : null;
	}

	/**
	 * Used only by getDownloadUrl. It posts the body to an explicit URL and joins the response
	 * lines with no separators.
	 */
	private String postToUrl(String serverUrl, String strEncoded)
			throws MalformedURLException, SocketTimeoutException,
			ProtocolException, UnsupportedEncodingException, IOException {
		StringBuilder res = new StringBuilder();
		OutputStream out = null;
		DataOutputStream din = null;
		InputStreamReader in = null;
		BufferedReader bin = null;

		try {
			URL url = new URL(serverUrl);

			if(url.getProtocol().toLowerCase().equals("https")){
	        	trustAllCertificates();
	    		HttpsURLConnection https = (HttpsURLConnection)url.openConnection();
	    		connection = https;
	    		https.setHostnameVerifier(allowAllHostnameVerifier);

			}else {
				connection = (HttpURLConnection)url.openConnection();
			}
			connection.setAllowUserInteraction(true);
			//to write post parameter
			connection.setDoOutput(true);
			connection.setConnectTimeout(getTimeOut());	//설정한 시간만큼 지연
			connection.setReadTimeout(getTimeOut());		//설정한 시간만큼 지연
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(false);

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			// Content-Length is must
			connection.setRequestProperty("Content-Length", Integer.toString(strEncoded.length()));

			connection.setDoInput(true);

	        out = (OutputStream) connection.getOutputStream();
	        din = new DataOutputStream(out);
	        din.writeBytes(strEncoded);

	        din.flush();

			in = new InputStreamReader(connection.getInputStream(), "UTF-8");
			bin = new BufferedReader(in);
	        for (; ; ) {
	            String line = bin.readLine();
	            if (line == null) {
	            	// out is closed here when reading ends and again in finally; the second
	            	// close's IOException, if any, is swallowed.
	            	if (out != null) {
	            		out.close();
	            	}
	                break;
	            }

	            res.append(line);
	        }
	    } finally {
	    	if(connection != null) {
				connection.disconnect();
				connection = null;
	    	}
	    	if(out != null) {
	    		try {
					out.close();
				} catch (IOException e) {}
	    	}
	    	if(din != null) {
	    		try {
					din.close();
				} catch (IOException e) {}
	    	}
	    	if(bin != null) {
	    		try {
					bin.close();
				} catch (IOException e) {}
	    	}
	    	if(in != null) {
	    		try {
					in.close();
				} catch (IOException e) {}
	    	}
	    }
		return res.toString();
	}

	/**
	 * Turns certKey into key bytes and decrypts with AES/CBC/PKCS5Padding using the static iv. Any
	 * crypto exception is printed and null is returned, so callers must cope with null.
	 */
	private byte[] decryptAes(String certKey, byte[] encrypt) {

		//certKey(16진수의 문자열) byte 배열로
		SecretKeySpec skeySpec = null;
		{
			byte[] data = new byte[16]; //Key는 128비트 16바이트
			// Separators are stripped and letters lowercased before the hex digits are parsed.
			String keyString = certKey.replaceAll("[^a-zA-Z0-9]","").toLowerCase();
			assert(keyString.length() == 16);
			for(int i = 0; i < keyString.length(); i++) {
				int temp = (int)keyString.charAt(i);
				byte b = data[i/2];
				if(temp >= 48 && temp <= 57)
					b = (byte)(temp - 48);
				else if(temp >=97 && temp <= 102)
					b = (byte)(temp - 97 + 10);
				// Even positions fill the high nibble and odd positions the low nibble of
				// data[i/2]. Example: "0a1b" gives data[0]=0x0a and data[1]=0x1b.
				if(i % 2 == 0) {
					b <<= 4;
					data[i/2] |= b;
				}
				else {
					data[i/2] |= b;
				}
			}
			skeySpec = new SecretKeySpec(data, "AES");
		}

		byte[] decrypted = null;

		try {

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
			decrypted = cipher.doFinal(encrypt);

		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
		return decrypted;
	}

	/**
	 * Example: USE_STAGING gives the staging base URL followed by "/retrieveVersionCheck".
	 */
	private String buildServerUrl() {
		String mServerURL = null;

		switch (serverEnv) {
		default:
		case USE_OFFICIAL:
			mServerURL = new StringBuilder(officialServerURL).toString();
			break;
		case USE_HIDDEN:
			mServerURL = new StringBuilder(devServerURL).toString();
			break;
		case USE_STAGING:
			mServerURL = new StringBuilder(stageServerURL).toString();
			break;
		}
		mServerURL += METHOD_RETRIEVEVERSIONCHECK;

		return mServerURL;
	}

	/**
	 * Like postToUrl, but the target comes from buildServerUrl. It logs the body and URL at
	 * verbose level, prints any exception and rethrows it, so it returns a string or throws.
	 */
	private String postJson(String strEncoded)
			throws Exception {
		StringBuilder res = new StringBuilder("");
		OutputStream out = null;
		BufferedOutputStream bout = null;
		DataOutputStream din = null;
		InputStreamReader in = null;
		BufferedReader bin = null;
		try {
			Log.v(LOG_TAG, "Encoded : " + strEncoded);
			Log.v(LOG_TAG, "URL : " + buildServerUrl());
			URL url = new URL(buildServerUrl());

			if(url.getProtocol().toLowerCase().equals("https")){
	        	trustAllCertificates();
	    		HttpsURLConnection https = (HttpsURLConnection)url.openConnection();
	    		connection = https;
	    		https.setHostnameVerifier(allowAllHostnameVerifier);

			}else {
				connection = (HttpURLConnection)url.openConnection();
			}
			if (connection == null) {
				throw new Exception("https connection is null");
			}
			connection.setAllowUserInteraction(true);

			//to write post parameter
			connection.setDoOutput(true);
			connection.setConnectTimeout(getTimeOut());
			connection.setReadTimeout(getTimeOut());
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(false);

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			// Content-Length is must
			connection.setRequestProperty("Content-Length", Integer.toString(strEncoded.length()));

			connection.setDoInput(true);
			Log.d(LOG_TAG, "1.. connection setted.");
			// make connection

			//open output stream to write post parameter
	        out = (OutputStream) connection.getOutputStream();
	        bout = new BufferedOutputStream(out);
	        din = new DataOutputStream(bout);
	        din.writeBytes(strEncoded);

	        //flush stream
	        out.flush();
	        bout.flush();
	        din.flush();
			Log.d(LOG_TAG, "2.. input param and wait...");
	        // read response from server

	        in = new InputStreamReader(connection.getInputStream(), "UTF-8");
	        bin = new BufferedReader(in);
	        // The loop starts with an empty line and joins later lines without newlines, so a
	        // multi-line reply arrives as one string.
	        for (String line = ""; line != null; line = bin.readLine()) {
	            res.append(line);
	        }
	        Log.d(LOG_TAG, "3.. read response.");
		}	catch(Exception e) {
			e.printStackTrace();
			throw e;
	    } finally {
	    	// Disconnecting comes first; the stream closes that follow only swallow and print
	    	// their IOExceptions.
	    	if(connection != null) {
				connection.disconnect();
				connection = null;
	    	}
	    	if(din != null) {
	    		try {
					din.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    	if(bin != null) {
	    		try {
					bin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    	if(bout != null) {
	    		try {
					bout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    	if(out != null) {
	    		try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    	if(in != null) {
	    		try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    }
		Log.d(LOG_TAG, "4.. successful.");
		return res.toString();
		/** 응답 결과 문자열 **/
	}


	/**
	 * Used to locate the dev config file; it falls back to a fixed path when the EXTERNAL_STORAGE
	 * environment variable is unset.
	 */
	private static String getExternalStoragePath() {
        String path = System.getenv("EXTERNAL_STORAGE");
        if (path == null)
            path = "/storage/sdcard0";
        return path;
    }

	/**
	 * Sends the device profile as JSON. A "101" reply goes to parseVersionCheckResponse; any other
	 * code yields a Bundle with just ack. The server's msg is added to any non-null Bundle, and a
	 * missing msg throws JSONException to the caller. The listed exceptions are printed and
	 * rethrown, and all others propagate through the throws clause.
	 */
	public synchronized Bundle checkUpdate() throws Exception {
		Bundle bundle = null;
		try {

			// Values are concatenated into the JSON text without escaping.
			String inputStr = "{"
					+ "\"udid\":\"" + config.udid + "\","
					+ "\"mdlName\":\"" + config.modelName + "\","
					+ "\"carrId\":\"" + config.operator + "\","
					+ "\"mdlTpCode\":\"mobile\","
					+ "\"osTpName\":\"android\","
					+ "\"osVerName\":\"" + config.osVersion + "\","
					+ "\"appLangCode\":\"" + config.languageCode + "\","
					+ "\"appPkgName\":\"" + config.packageName + "\""
					+ "}";

			String jsonResponse = postJson(inputStr);
			if(DEBUG)  Log.d(LOG_TAG, "inputStr : " + inputStr);
			if(jsonResponse != null) {
				if(DEBUG)  Log.d(LOG_TAG, "jsonResponse : " + jsonResponse);
				String ICON_RESOLUTION_STRING = null;
				JSONObject jsonObject = new JSONObject(jsonResponse);
				if(jsonObject.getString("code").equals("101")) {
					try {
						// If the reply has no certKey, the field keeps its value from an earlier
						// check.
						certKey = new JSONObject(jsonResponse).getString("certKey");
					} catch(Exception e) {
					}
					DisplayMetrics metrics = new DisplayMetrics();
					((WindowManager) config.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
					// The densities 160, 240, 320 and 120 map to mdpi, hdpi, xhdpi and ldpi; any
					// other density leaves the string null.
					if(metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT) {
						ICON_RESOLUTION_STRING = "mdpi";
					}
					else if(metrics.densityDpi == 240) {
						ICON_RESOLUTION_STRING = "hdpi";
					}
					else if(metrics.densityDpi == 320) {
						ICON_RESOLUTION_STRING = "xhdpi";
					}
					else if(metrics.densityDpi == 120){
						ICON_RESOLUTION_STRING = "ldpi";
					}
					bundle = parseVersionCheckResponse(jsonResponse, ICON_RESOLUTION_STRING);
				} else {
					bundle = new Bundle();
					bundle.putString(BUNDLE_ACK_CODE_STRING, jsonObject.getString("code"));
				}
				// bundle is null only when parseVersionCheckResponse failed or found no apps, and
				// then no message is added.
				if (bundle != null) {
					bundle.putString(BUNDLE_ACK_MESSAGE_STRING, jsonObject.getString("msg"));
				}
			} else {
				if(DEBUG)  Log.d(LOG_TAG, "jsonResponse is null");
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			throw e;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (ParseException e) {
			e.printStackTrace();
			throw e;
		} catch (RemoteException e) {
			e.printStackTrace();
			throw e;
		}

		return bundle;
	}


	/**
	 * Called only from parseVersionCheckResponse after the newest entry proves newer than the
	 * installed build. It posts appObjId, certKey and communBusinAppFlag, and on "101"
	 * Base64-decodes appUrl and decrypts it with certKey. Every exception is only logged, and the
	 * cached downloadUrl is returned.
	 */
	private String getDownloadUrl() {
		try {
			String inputStr = "{"
							+ "\"udid\":\"" + config.udid + "\","
							+ "\"appObjId\":\"" + this.appObjId + "\","
							+ "\"certKey\":\"" + certKey + "\","
							+ "\"mdlName\":\"" + config.modelName + "\","
							+ "\"carrId\":\"" + config.operator + "\","
							+ "\"mdlTpCode\":\"mobile\","
							+ "\"osTpName\":\"android\","
							+ "\"osVerName\":\"" + config.osVersion + "\","
							+ "\"communBusinAppFlag\":\"" + this.communBusinAppFlag + "\""
							+ "}";
			StringBuilder mServerURL = null;
			// Same environment mapping as buildServerUrl, but with the download method path.
			switch (serverEnv) {
			default:
			case USE_OFFICIAL:
				mServerURL = new StringBuilder(officialServerURL);
				mServerURL.append(METHOD_RETRIEVEAPPDOWNLOAD);
				break;
			case USE_HIDDEN:
				mServerURL = new StringBuilder(devServerURL);
				mServerURL.append(METHOD_RETRIEVEAPPDOWNLOAD);
				break;
			case USE_STAGING:
				mServerURL = new StringBuilder(stageServerURL);
				mServerURL.append(METHOD_RETRIEVEAPPDOWNLOAD);
				break;
			}
			String response = postToUrl(mServerURL.toString(), inputStr);
			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.getString("code").equals("101")) {
				String downloadUrl = jsonObject.getString("appUrl");
				String masterKeyString = this.certKey;
				byte[] encoded = Base64.decode(downloadUrl, Base64.DEFAULT);
				byte[] decryptedBytes = decryptAes(masterKeyString, encoded);
				String decoded = new String(decryptedBytes);
				this.downloadUrl = decoded;
			}

		} catch (JSONException e) {
			if(DEBUG) Log.d(LOG_TAG, "getDownLoadURL---JSONException");
			e.printStackTrace();
		} catch (IOException e) {
			if(DEBUG) Log.d(LOG_TAG, "getDownLoadURL---IOException");
			e.printStackTrace();
		} catch (Exception e) {
			if(DEBUG) Log.d(LOG_TAG, "getDownLoadURL---Exception");
			e.printStackTrace();
		}
		return this.downloadUrl;

	}



	private final static HostnameVerifier allowAllHostnameVerifier = new HostnameVerifier(){
		public final boolean verify(String urlHostname, SSLSession session){
			return true;
		}
	};

	/**
	 * Builds a new instance on every call, so each instance has its own fields and connection
	 * while the iv stays static and shared.
	 */
	public static AppBoxSelfUpdateDelegate getInstance(Context context) throws IOException {
		AppBoxSelfUpdateDelegate appBoxSelfUpdate = new AppBoxSelfUpdateDelegate(context);
		if(iv == null){
	            try {
	            	loadIvFromAssets(context);
	            } catch (IOException e) {
	                throw e;
	            }
	        }
		Log.d(LOG_TAG, "AppBoxSelfUpdateDelegate version : " + LOG_TAG.split(":")[1]);
		return appBoxSelfUpdate;
	}

	/**
	 * Same as getInstance, except that DEBUG is set after construction. This only unlocks the
	 * debug setters; the dev config file was already applied by the constructor.
	 */
	public static AppBoxSelfUpdateDelegate getDEBUGInstance(Context context) throws IOException {

		AppBoxSelfUpdateDelegate debugModeObject = new AppBoxSelfUpdateDelegate(context);
		debugModeObject.DEBUG = true;
		if(iv == null){
        	try {
        		loadIvFromAssets(context);
            } catch (IOException e) {
                throw e;
            }
        }
    	Log.d(LOG_TAG, "AppBoxSelfUpdateDelegate DEBUGInstance version : " + LOG_TAG.split(":")[1]);
		return debugModeObject;
	}


}
