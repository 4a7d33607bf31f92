/*
 * Adds to TrackerServer the store path index from the tracker's answer, which StorageClient1.send
 * writes as the first body byte of a new-file upload.
 */
package com.talvavan.fastdfs;

import java.net.InetSocketAddress;

/**
 * fastdfs Storage Server, 连接在 getSocket 时打开
 */
public class StorageServer extends TrackerServer {
	protected byte store_path_index;

	public StorageServer(String ip_addr, int port, byte store_path_index) {
		super(null, new InetSocketAddress(ip_addr, port));
		this.store_path_index = store_path_index;
	}

	public byte getStorePathIndex() {
		return store_path_index;
	}
}
