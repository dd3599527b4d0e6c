/*
 * Runs one file upload and reports through a single listener. getInstance hands every caller the
 * same lazily made object, so the listener set last receives the callbacks of every upload,
 * including ones already under way. Set the listener before calling uploadFile. A missing file is
 * reported at once on the caller's thread and no thread starts. Otherwise toUploadFile runs on a
 * new thread and makes these calls from it: initUpload, then onUploadProcess after each chunk,
 * then onUploadDone with the result.
 */
package x1.Studio.Core.Util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * Uploads one file as a multipart/form-data POST on its own thread and reports to the listener.
 * The HttpUtils server setting applies here too.
 */
public class UploadUtil {
	/**
	 * The shared instance, made on the first getInstance call.
	 */
	private static UploadUtil uploadUtil;
	private static final String BOUNDARY_PREFIX = "--";
	private static final String LINE_END = "\r\n";
	private static final String CHARSET = "utf-8";

	/** onUploadDone code: the server answered 200; the message is its body. */
	private static final int UPLOAD_SUCCESS_CODE = 1;
	/** onUploadDone code: the file to upload is missing. */
	private static final int UPLOAD_FILE_NOT_EXISTS_CODE = 2;
	/** onUploadDone code: the request failed or the server answered another status. */
	private static final int UPLOAD_SERVER_ERROR_CODE = 3;

	/**
	 * Read afresh at each callback, so replacing it changes where a running upload reports; with
	 * null, progress and results are dropped.
	 */
	private OnUploadProcessListener onUploadProcessListener;

	private UploadUtil() {
	}

	/**
	 * context is not used; every call returns the one shared object.
	 */
	public static UploadUtil getInstance(Context context) {
		if (uploadUtil == null) {
			uploadUtil = new UploadUtil();
		}
		return uploadUtil;
	}

	public void setOnUploadProcessListener(OnUploadProcessListener onUploadProcessListener) {
		this.onUploadProcessListener = onUploadProcessListener;
	}

	/**
	 * Sends filePath as the part named fileKey, with param as plain form fields, to RequestURL.
	 */
	public void uploadFile(String filePath, final String fileKey, final String RequestURL,
			final Map<String, String> param) {
		final File file = new File(filePath);
		// Checked on the caller's thread, so code 2 reaches the listener before uploadFile
		// returns.
		if (!file.exists()) {
			sendMessage(UPLOAD_FILE_NOT_EXISTS_CODE, "文件不存在");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				toUploadFile(file, fileKey, RequestURL, param);
			}
		}).start();
	}

	private void toUploadFile(File file, String fileKey, String RequestURL, Map<String, String> param) {
		// A new random boundary per upload. The header below and every delimiter in the body must
		// use this same value, or the server cannot split the parts.
		String BOUNDARY = UUID.randomUUID().toString();
		HttpURLConnection conn = null;
		try {
			URL url = new URL(HttpUtils.toServerUrl(RequestURL));
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(HttpUtils.TIMEOUT);
			conn.setReadTimeout(HttpUtils.TIMEOUT);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", CHARSET);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			StringBuffer sb = new StringBuffer();
			// Each field becomes one part: a delimiter line, its Content-Disposition header, a
			// blank line, then the value as given (not escaped), then CRLF.
			if (param != null) {
				for (Map.Entry<String, String> entry : param.entrySet()) {
					sb.append(BOUNDARY_PREFIX).append(BOUNDARY).append(LINE_END);
					sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey())
							.append("\"").append(LINE_END);
					sb.append(LINE_END);
					sb.append(entry.getValue()).append(LINE_END);
				}
			}
			sb.append(BOUNDARY_PREFIX).append(BOUNDARY).append(LINE_END);
			// Only the file's name is sent, not its path; the blank line that follows is where the
			// raw file bytes begin.
			sb.append("Content-Disposition: form-data; name=\"").append(fileKey)
					.append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
			sb.append("Content-Type: application/octet-stream").append(LINE_END);
			sb.append(LINE_END);
			dos.write(sb.toString().getBytes(CHARSET));

			// Cast to int before initUpload; files larger than Integer.MAX_VALUE do not keep their
			// size here.
			int fileSize = (int) file.length();
			if (onUploadProcessListener != null) {
				onUploadProcessListener.initUpload(fileSize);
			}
			InputStream is = new FileInputStream(file);
			byte[] bytes = new byte[1024];
			int len;
			int curLen = 0;
			while ((len = is.read(bytes)) != -1) {
				// A running total: for a 2500-byte file read in full 1024-byte chunks, the calls
				// are 1024, 2048, 2500.
				curLen += len;
				dos.write(bytes, 0, len);
				if (onUploadProcessListener != null) {
					onUploadProcessListener.onUploadProcess(curLen);
				}
			}
			is.close();
			// CRLF ends the file part, and "--" + boundary + "--" closes the body.
			dos.write(LINE_END.getBytes(CHARSET));
			dos.write((BOUNDARY_PREFIX + BOUNDARY + BOUNDARY_PREFIX + LINE_END).getBytes(CHARSET));
			dos.flush();
			// The body must be complete before getResponseCode, which waits for the server's
			// answer.
			dos.close();

			int res = conn.getResponseCode();
			if (res == HttpURLConnection.HTTP_OK) {
				InputStream input = conn.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				// Reuses the file buffer and len to read the answer in 1024-byte chunks.
				while ((len = input.read(bytes)) != -1) {
					body.write(bytes, 0, len);
				}
				input.close();
				sendMessage(UPLOAD_SUCCESS_CODE, new String(body.toByteArray(), CHARSET));
			} else {
				sendMessage(UPLOAD_SERVER_ERROR_CODE, "上传失败：code=" + res);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Covers both network errors and file read errors, using the same code as a non-200
			// status.
			sendMessage(UPLOAD_SERVER_ERROR_CODE, "上传失败：error=" + e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void sendMessage(int responseCode, String responseMessage) {
		if (onUploadProcessListener != null) {
			onUploadProcessListener.onUploadDone(responseCode, responseMessage);
		}
	}

	/**
	 * Every callback comes from the upload thread except the missing-file result.
	 */
	public static interface OnUploadProcessListener {
		/** Called once, with UPLOAD_SUCCESS_CODE and the server's body, or another code. */
		void onUploadDone(int responseCode, String message);

		/** Bytes of the file sent so far. */
		void onUploadProcess(int uploadSize);

		/** The file's size, before sending starts. */
		void initUpload(int fileSize);
	}
}
