/*
 * Receives a batch of files over the client connection of a SocketServerData, using a line-based
 * handshake. For each HCMD_SEND the peer sends a "name::size" line. recvFile answers whether the
 * file is new or already exists, copies exactly size raw bytes into a file under mFileDir and,
 * unless the file is skipped, replies HMSG_SUCCESS_RECV_FILE. Protocol lines and file bytes share
 * mInputStream, so every read stops at a line end or at the file's size. HCMD_DISCONNECT ends the
 * session, and lines matching no command are ignored.
 */
package com.lge.mobilemigration.network.socket;

import com.lge.mobilemigration.utils.MMLog;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class RecvMultiFileData extends SocketServerData {
	/**
	 * When the peer sends this as the file name, the entry is skipped with no reply.
	 */
	private static final String HMSG_NOT_FOUND_FILE = "handshakeNotFoundFile";

	private static final String HCMD_DISCONNECT = "handshakeCommandDisconnect";
	private static final String HCMD_SEND = "handshakeCommandSend";
	
	private static final String HMSG_SEND_FILE = "handshakeSendFile";
	private static final String HMSG_SUCCESS_RECV_FILE = "handshakeSuccessReceiveFile";
	private static final String HCMD_ALREADY_EXIST_FILE = "handshakeAlreadyExistFile";
	
	private static final int BUFSIZE = 8192;

	private String mFileDir;
	private int mTotalFileCount;
	private ISocketConnectionCallback mSocketCallback;
	private PrintWriter mOutputWriter;
	private BufferedInputStream mInputStream;

	public RecvMultiFileData(String fileDir, int totalFileCount, final int port,
							 final ISocketConnectionCallback callback, final ISocketServerReady socketServerStatus) {
		super(port, socketServerStatus);
		mFileDir = fileDir;
		mTotalFileCount = totalFileCount;
		mSocketCallback = callback;
	}

	@Override
	public void transData() throws IOException {
		mInputStream = new BufferedInputStream(mClientSocket.getInputStream());
		mOutputWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(mClientSocket.getOutputStream(), "utf-8")), true);
		mSocketCallback.onMultiRecvStart(mTotalFileCount);
		mSocketCallback.onMultiRecvProgress(mTotalFileCount, 0, 0, "");
		long doneFileCount = 0;
		while(!Thread.currentThread().isInterrupted()) {
			try {
				MMLog.e("Waiting for Command ...");
				
				String receivedMsg = readProtocolLine();

				// End of stream ends the session without a completion callback.
				if (null == receivedMsg) break;

				if (0 == receivedMsg.compareTo(HCMD_SEND)) {
					MMLog.e("\tHCMD_SEND_FILE Command Receiced ...");

					receivedMsg = readProtocolLine();

					if (null == receivedMsg) {
						continue;
					}
					
					// Expects "name::size"; a missing size or a bad number throws, and the catch
					// below ends the session.
					String[] array = receivedMsg.split("::");
					String fileName = array[0];
					long fileSize = Long.parseLong(array[1]);
					
					if(fileName.equals(HMSG_NOT_FOUND_FILE)) {
						continue;
					}
					
					recvFile(fileName, fileSize);
					// doneFileCount is read before it is incremented, so the first file is
					// reported as 0 done; files that recvFile skipped still count.
					mSocketCallback.onMultiRecvProgress(mTotalFileCount, doneFileCount++, 0, fileName);
				} else if (0 == receivedMsg.compareTo(HCMD_DISCONNECT)) {
					MMLog.e("\tHCMD_DISCONNECT Command Received ...");
					// Completion fires only if the count of handled entries equals the expected
					// total.
					if(mTotalFileCount == doneFileCount) {
						mSocketCallback.onMultiRecvComplete();
					}
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		MMLog.e("Multi FileTrans exit!");
	}

	private void recvFile(String fileName, long filesize) throws IOException, FileNotFoundException {

		String replyMsg = null;
		File targetFile = getFile(fileName);
		// Rejects names such as ../x before anything is written or sent.
		if (!isInsideFileDir(targetFile)) {
			throw new IOException("Invalid file name : " + fileName);
		}
		if (targetFile.exists()) {
			mOutputWriter.println(HCMD_ALREADY_EXIST_FILE);
			mOutputWriter.flush();

			// For an existing file the peer decides: a reply containing Y overwrites it, and
			// anything else skips it.
			replyMsg = readProtocolLine();
		} else {
			mOutputWriter.println(HMSG_SEND_FILE);
			mOutputWriter.flush();

			// check directory
			String filePath = targetFile.getParent();
			File fullFile = new File(filePath);
			if(!fullFile.exists()){
				fullFile.mkdirs();
			}

			replyMsg = "Y";
		}

		if (null == replyMsg || !replyMsg.contains("Y")) {
			return;
		}

		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(targetFile);
			byte[] buffer = new byte[BUFSIZE];
			long sumByteRead = 0;
			int byteRead = 0;

			// Each read is capped at the bytes still owed, so the protocol line that follows in
			// mInputStream stays unread; a size of 0 creates an empty file.
			while (sumByteRead < filesize && -1 != (byteRead = mInputStream.read(buffer, 0, (int) Math.min(BUFSIZE, filesize - sumByteRead)))) {
				if (Thread.currentThread().isInterrupted()) {
					break;
				}

				outputStream.write(buffer, 0, byteRead);
				sumByteRead += byteRead;
				if (sumByteRead < filesize) {
					MMLog.e("sumByte(" + sumByteRead + ")= filesize(" + filesize + ")");
					continue;
				}
				MMLog.e("sumByte(" + sumByteRead + ")= filesize(" + filesize + ")");
				break;
			}
			outputStream.flush();
		} finally {
			if (null != outputStream) {
				outputStream.close();
			}
		}

		// 파일 수신 완료 했다면, 응답한다.
		mOutputWriter.println(HMSG_SUCCESS_RECV_FILE);
		mOutputWriter.flush();
	}

	private File getFile(String fileName) {
		String mSourcePath;
		if (mFileDir.endsWith("/")) {
			mSourcePath = mFileDir + fileName;
		} else {
			mSourcePath = mFileDir + "/" + fileName;
		}
		return new File(mSourcePath);
	}

	/**
	 * Reads byte by byte from the same buffered stream as the file data, because a separate
	 * character reader would buffer past the newline into file bytes. Returns null only at end of
	 * stream with nothing read, and drops a trailing \r, so "a\r\n" gives "a".
	 */
	private String readProtocolLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while (-1 != (b = mInputStream.read())) {
			if ('\n' == b) {
				break;
			}
			line.write(b);
		}
		if (-1 == b && 0 == line.size()) {
			return null;
		}
		byte[] bytes = line.toByteArray();
		int len = bytes.length;
		if (len > 0 && '\r' == bytes[len - 1]) {
			len--;
		}
		return new String(bytes, 0, len, "utf-8");
	}

	/**
	 * The trailing separator keeps a sibling such as /data/in2 from matching base /data/in. The
	 * base directory itself also fails the check, so an empty name is rejected.
	 */
	private boolean isInsideFileDir(File targetFile) throws IOException {
		File baseDir = new File(mFileDir.endsWith("/") ? mFileDir : mFileDir + "/");
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return targetFile.getCanonicalPath().startsWith(basePath);
	}

	@Override
	public void handledError(IOException e) {
	}
}
