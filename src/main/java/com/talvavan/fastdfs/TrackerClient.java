/*
 * Connects to the first reachable configured tracker and asks a tracker which storage should serve
 * a request. getStorage parses the fixed-size reply into a StorageServer and leaves the tracker's
 * code in errno, which StorageClient1 copies.
 */
package com.talvavan.fastdfs;

import com.talvavan.fastdfs.ProtoCommon.RecvPackageInfo;
import com.talvavan.fastdfs.common.FastDFSException;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * fastdfs Tracker 客户端
 */
public class TrackerClient {
	// 最近一次查询的错误码
	protected byte errno;

	/**
	 * 依次连接配置的 tracker, 返回第一个连上的
	 */
	public TrackerServer getConnection() throws IOException {
		// Each failed address is added to this exception as a suppressed cause; an empty tracker
		// list throws it with none.
		IOException ex = new IOException("no tracker server can be connected");
		for (InetSocketAddress addr : ClientGlobal.g_tracker_servers) {
			try {
				return new TrackerServer(ClientGlobal.getSocket(addr), addr);
			} catch (IOException e) {
				ex.addSuppressed(e);
			}
		}
		throw ex;
	}

	/**
	 * 查询 storage: 新文件 (group_name 为 null), 或已有文件的读取/修改
	 * 
	 * @return tracker 出错时返回 null, 错误码在 errno
	 */
	public StorageServer getStorage(TrackerServer trackerServer, byte cmd, String group_name, String filename)
			throws IOException, FastDFSException {
		// A null group selects the new-file form: an empty body and a 40-byte reply. Otherwise the
		// body is the group padded to 16 plus the file name, and the reply is 39 bytes.
		boolean store = group_name == null;
		byte[][] body = store ? new byte[0][]
				: new byte[][] { ProtoCommon.pad(group_name, ProtoCommon.FDFS_GROUP_NAME_MAX_LEN), ProtoCommon.bytes(filename) };
		RecvPackageInfo pkg = ProtoCommon.request(trackerServer.getSocket(), cmd, store
				? ProtoCommon.TRACKER_QUERY_STORAGE_STORE_BODY_LEN : ProtoCommon.TRACKER_QUERY_STORAGE_FETCH_BODY_LEN, body);
		errno = pkg.errno;
		if (pkg.body == null) {
			return null;
		}
		int ip_offset = ProtoCommon.FDFS_GROUP_NAME_MAX_LEN;
		// Reply layout: group 16 bytes, address 15 bytes at 16, port 8 bytes at 31, and for new
		// files the store path index byte at 39.
		int port_offset = ip_offset + ProtoCommon.FDFS_IPADDR_SIZE - 1;
		return new StorageServer(ProtoCommon.trim(pkg.body, ip_offset, ProtoCommon.FDFS_IPADDR_SIZE - 1),
				(int) ProtoCommon.buff2long(pkg.body, port_offset), store ? pkg.body[port_offset + 8] : 0);
	}
}
