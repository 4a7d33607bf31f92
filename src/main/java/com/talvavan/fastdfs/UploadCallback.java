package com.talvavan.fastdfs;

import java.io.IOException;
import java.io.OutputStream;

/**
 *
 * 文件上传回调接口
 * 
 */
public interface UploadCallback {
	/**
	 * Upload callback interface
	 * @param out output stream
	 */
	public int send(OutputStream out) throws IOException;
}
