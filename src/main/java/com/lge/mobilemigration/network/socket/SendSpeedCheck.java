/*
 * Measures upload throughput to a connected client. Construction writes a fixed dummy file into
 * the given directory. transData then streams that file over the inherited client socket, times
 * the copy, and reports the rate in megabits per second through the connection callback. The file
 * must exist before transData runs, and the constructor ensures this by calling makeDummyFile.
 */
package com.lge.mobilemigration.network.socket;

import com.lge.mobilemigration.utils.MMLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SendSpeedCheck extends SocketServerData {
	private final static String dummyData = "$g#$%@&DFGHWS@%wsertylkjk2309845$g#$%@&DFGHWS@%wsertylkjk2309845$g#$%@&DFGHWS@%wsertylkjk2309845$g#$%@&DFGHWS@%wsertylkjk2309845";
	private final static int BUFSIZE = 8 * 1024;
	
	private String mCacheDir;
	private File mDummyFile;
	private ISocketConnectionCallback mCallback;
	
	public SendSpeedCheck(String mainThreadPath, String threadPostFix, int port, ISocketConnectionCallback callback, ISocketServerReady readyCallback) {
		super(port, readyCallback);
		mCacheDir = mainThreadPath;
		mCallback = callback;
		
		// Runs on the constructing thread, so the file is written before any client is served;
		// each construction overwrites the same file.
		makeDummyFile();
	}

	@Override
	public void handledError(IOException e) {
	}

	@Override
	public void transData() throws IOException {
		 OutputStream outStream = mClientSocket.getOutputStream();
		 BufferedOutputStream bos = new BufferedOutputStream(outStream);
		 byte buf[] = new byte[BUFSIZE];
		 int size = 0;
		 long curFileSize = 0;
		 curFileSize = mDummyFile.length();
		 
		 FileInputStream  fis = null;
		 try {
			fis = new FileInputStream(mDummyFile);
			
			BufferedInputStream bis = new BufferedInputStream(fis);
			long start = System.currentTimeMillis();
			long speedCheckByte = 0l;
			// Copies until end of file or until the serving thread is interrupted, so an
			// interrupted run reports a rate for only the bytes sent so far.
			while(  (-1 != (size = bis.read(buf, 0, BUFSIZE)) )  && !Thread.currentThread().isInterrupted()){
				bos.write(buf, 0, size);
				speedCheckByte +=size;
			}
			
			long end = System.currentTimeMillis();
			MMLog.d("speedCheckByte : " + speedCheckByte);
			MMLog.d("end - start : " + (end - start));
			long time = end - start;
			// Prevents long division by zero when the copy finishes within one millisecond.
			if(time == 0) time = 1;
			// Both operands are long, so the fraction is dropped before the result is widened to
			// float.
			float byteperms = speedCheckByte/time;
			MMLog.d("byte/ms : " + byteperms);
			// Multiplying bytes per ms by 8 gives bits per ms, dividing twice by 1024 gives
			// megabits per ms, and multiplying by 1000 gives per second; e.g. 1,048,576 bytes in
			// 1000 ms gives 1048 byte/ms and about 7.99 Mbps.
			float Mbps = ((byteperms * 8) / 1024) / 1024 * 1000;
			MMLog.d("Mbps : " + Mbps);
			
			// The end time is taken before this flush, so bytes still in the output buffer are not
			// part of the timing.
			bos.flush();
			
			bis.close();
			fis.close();
			bos.close();
			outStream.close();
			
			// Reached only when every close succeeds; an IOException earlier skips the callback.
			mCallback.onSendSpeedCheck(Mbps);
			
		} finally {
			if(null != fis){
				fis.close();
			}
		}
	}

	
	private void makeDummyFile(){
		mDummyFile = new File(mCacheDir+"/speedTmp");
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {
			fos = new FileOutputStream(mDummyFile);
			bos = new BufferedOutputStream(fos);
			byte [] buf = dummyData.getBytes(); 
			// Writes the constant 10 times per pass over 1000 passes, giving 10,000 copies of its
			// bytes.
			for(int i = 0 ; i < 1000; i++){
				bos.write(buf, 0,buf.length);
				bos.write(buf, 0,buf.length);
				bos.write(buf, 0,buf.length);
				bos.write(buf, 0,buf.length);
				bos.write(buf, 0,buf.length);
				bos.write(buf, 0,buf.length);
				bos.write(buf, 0,buf.length);
				bos.write(buf, 0,buf.length);
				bos.write(buf, 0,buf.length);
				bos.write(buf, 0,buf.length);
			}
			
			bos.flush();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
		 
			if(null != bos){
				try {bos.close();} catch (IOException e) {e.printStackTrace();}
			}
		 
			if(null != fos){
				try {fos.close();} catch (IOException e) {e.printStackTrace();}
			}
		}
		
	}
}
