/*
 * Performs storage operations: each public call gets a storage server, either the fixed one or one
 * the tracker names for this call, sends one request through ProtoCommon.request and turns the
 * reply into a file id, bytes, metadata or FileInfo. Every call path ends in send, which writes
 * the server's code into the shared errno field. That field is overwritten by each call, so the
 * value a caller reads belongs to the last call made on this instance.
 */
package com.talvavan.fastdfs;

import com.talvavan.fastdfs.ProtoCommon.RecvPackageInfo;
import com.talvavan.fastdfs.common.FastDFSException;
import com.talvavan.fastdfs.common.NameValuePair;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * 存储客户端, 文件编号为 group 名称 + "/" + 文件名. 服务端的错误码: 返回 int 的方法返回它, 其余返回 null
 */
public class StorageClient1 {
	/**
	 * Only the first separator splits an id, so the group name cannot contain it but the file name
	 * can: "group1/M00/00/00/x.txt" gives {"group1", "M00/00/00/x.txt"}.
	 */
	public static final String SPLIT_GROUP_NAME_AND_FILENAME_SEPERATOR = "/";

	private TrackerServer trackerServer;
	private StorageServer storageServer;
	/**
	 * Its errno is copied into this instance's errno when a tracker query gets no storage.
	 */
	private TrackerClient tracker = new TrackerClient();
	private byte errno;

	/**
	 * @param storageServer
	 *            为 null 时每次向 tracker 查询, 每次调用打开并关闭 storage 连接
	 */
	public StorageClient1(TrackerServer trackerServer, StorageServer storageServer) {
		this.trackerServer = trackerServer;
		this.storageServer = storageServer;
	}

	public String upload_file1(String local_filename, String file_ext_name, NameValuePair[] meta_list)
			throws IOException, FastDFSException {
		// The whole file is read into memory before any network call; a missing path throws
		// NoSuchFileException, an IOException.
		return upload_file1(Files.readAllBytes(Paths.get(local_filename)), file_ext_name, meta_list);
	}

	public String upload_file1(byte[] file_buff, String file_ext_name, NameValuePair[] meta_list)
			throws IOException, FastDFSException {
		// join turns the {group, name} pair into one id, or keeps a null from a server error.
		return join(do_upload(ProtoCommon.STORAGE_PROTO_CMD_UPLOAD_FILE, file_buff, file_ext_name, meta_list));
	}

	/**
	 * 上传从文件, 与主文件同组
	 */
	public String upload_file1(String master_file_id, String prefix_name, String local_filename,
			String file_ext_name, NameValuePair[] meta_list) throws IOException, FastDFSException {
		// The query uses the master's group and name, so the tracker answers for the group that
		// holds the master. The body order is fixed: master name length, file length, 16-byte
		// prefix, 6-byte extension, master name, data.
		String[] master = split_file_id(master_file_id);
		byte[] name = ProtoCommon.bytes(master[1]);
		byte[] file_buff = Files.readAllBytes(Paths.get(local_filename));
		return join(store(ProtoCommon.TRACKER_PROTO_CMD_SERVICE_QUERY_UPDATE, master[0], master[1],
				ProtoCommon.STORAGE_PROTO_CMD_UPLOAD_SLAVE_FILE, meta_list, ProtoCommon.long2buff(name.length),
				ProtoCommon.long2buff(file_buff.length), ProtoCommon.pad(prefix_name, ProtoCommon.FDFS_FILE_PREFIX_MAX_LEN),
				ProtoCommon.pad(file_ext_name, ProtoCommon.FDFS_FILE_EXT_NAME_MAX_LEN), name, file_buff));
	}

	/**
	 * @return {group 名称, 文件名}
	 */
	public String[] upload_appender_file(byte[] file_buff, String file_ext_name, NameValuePair[] meta_list)
			throws IOException, FastDFSException {
		// Left as a pair rather than joined, so the two parts can be passed straight to
		// append_file.
		return do_upload(ProtoCommon.STORAGE_PROTO_CMD_UPLOAD_APPENDER_FILE, file_buff, file_ext_name, meta_list);
	}

	public int append_file(String group_name, String appender_filename, byte[] file_buff)
			throws IOException, FastDFSException {
		byte[] name = ProtoCommon.bytes(appender_filename);
		// The body is name length, data length, name, data. An expected reply length of 0 makes
		// any non-empty success reply throw FastDFSException.
		send(ProtoCommon.TRACKER_PROTO_CMD_SERVICE_QUERY_UPDATE, group_name, appender_filename,
				ProtoCommon.STORAGE_PROTO_CMD_APPEND_FILE, 0, ProtoCommon.long2buff(name.length),
				ProtoCommon.long2buff(file_buff.length), name, file_buff);
		return errno;
	}

	public byte[] download_file1(String file_id) throws IOException, FastDFSException {
		// The two longs head the body as file offset 0 and byte count 0, which asks for the file
		// from its start to its end.
		return send1(ProtoCommon.TRACKER_PROTO_CMD_SERVICE_QUERY_FETCH_ONE, file_id,
				ProtoCommon.STORAGE_PROTO_CMD_DOWNLOAD_FILE, -1, ProtoCommon.long2buff(0), ProtoCommon.long2buff(0));
	}

	public int delete_file1(String file_id) throws IOException, FastDFSException {
		// The code is returned even when the tracker query failed, because send copies the
		// tracker's errno in that case.
		send1(ProtoCommon.TRACKER_PROTO_CMD_SERVICE_QUERY_UPDATE, file_id, ProtoCommon.STORAGE_PROTO_CMD_DELETE_FILE, 0);
		return errno;
	}

	public NameValuePair[] get_metadata1(String file_id) throws IOException, FastDFSException {
		byte[] body = send1(ProtoCommon.TRACKER_PROTO_CMD_SERVICE_QUERY_FETCH_ONE, file_id,
				ProtoCommon.STORAGE_PROTO_CMD_GET_METADATA, -1);
		// An empty metadata body gives an empty array from split_metadata. Only a server error
		// gives null.
		return body == null ? null : ProtoCommon.split_metadata(new String(body, ClientGlobal.g_charset));
	}

	public FileInfo query_file_info1(String file_id) throws IOException, FastDFSException {
		// The reply must be exactly 40 bytes or request throws: size at 0, timestamp at 8, CRC32
		// at 16 and the 16-byte source address at 24.
		byte[] body = send1(ProtoCommon.TRACKER_PROTO_CMD_SERVICE_QUERY_FETCH_ONE, file_id,
				ProtoCommon.STORAGE_PROTO_CMD_QUERY_FILE_INFO, ProtoCommon.STORAGE_QUERY_FILE_INFO_BODY_LEN);
		return body == null ? null : new FileInfo(ProtoCommon.buff2long(body, 0), ProtoCommon.buff2long(body, 8),
				ProtoCommon.buff2long(body, 16), ProtoCommon.trim(body, 24, ProtoCommon.FDFS_IPADDR_SIZE));
	}

	/**
	 * The new-file body is the store path index (1 byte), size (8), extension padded or cut to 6
	 * bytes, then the data. "jpeg" is padded with two zeros, and a 7-byte extension loses its last
	 * byte.
	 */
	private String[] do_upload(byte cmd, byte[] file_buff, String file_ext_name, NameValuePair[] meta_list)
			throws IOException, FastDFSException {
		// 第一段是 store path index, 由 send 按 tracker 的应答填写
		return store(ProtoCommon.TRACKER_PROTO_CMD_SERVICE_QUERY_STORE_WITHOUT_GROUP_ONE, null, null, cmd, meta_list,
				null, ProtoCommon.long2buff(file_buff.length),
				ProtoCommon.pad(file_ext_name, ProtoCommon.FDFS_FILE_EXT_NAME_MAX_LEN), file_buff);
	}

	/**
	 * 上传并解析 {group 名称, 文件名}; 有 meta 时再以覆盖方式设置
	 */
	private String[] store(byte query, String group_name, String filename, byte cmd, NameValuePair[] meta_list,
			byte[]... body) throws IOException, FastDFSException {
		// -1 because the reply length depends on the generated file name.
		byte[] reply = send(query, group_name, filename, cmd, -1, body);
		if (reply == null) {
			return null;
		}
		// The reply must hold the 16-byte group field plus at least one name byte. A reply of
		// exactly 16 bytes is rejected as well.
		if (reply.length <= ProtoCommon.FDFS_GROUP_NAME_MAX_LEN) {
			throw new FastDFSException("recv body length: " + reply.length + " is invalid");
		}
		// The group field loses its trailing zeros, and all bytes after byte 16 form the file
		// name, decoded with g_charset.
		String[] results = { ProtoCommon.trim(reply, 0, ProtoCommon.FDFS_GROUP_NAME_MAX_LEN),
				new String(reply, ProtoCommon.FDFS_GROUP_NAME_MAX_LEN, reply.length - ProtoCommon.FDFS_GROUP_NAME_MAX_LEN,
						ClientGlobal.g_charset) };
		if (meta_list == null || meta_list.length == 0) {
			return results;
		}
		byte[] name = ProtoCommon.bytes(results[1]);
		byte[] meta = ProtoCommon.bytes(ProtoCommon.pack_metadata(meta_list));
		// This is a second request. Without a fixed storageServer, the tracker is asked again for
		// the group and name just returned. The body is name length, meta length, the 'O' flag,
		// group padded to 16, name, meta.
		send(ProtoCommon.TRACKER_PROTO_CMD_SERVICE_QUERY_UPDATE, results[0], results[1],
				ProtoCommon.STORAGE_PROTO_CMD_SET_METADATA, 0, ProtoCommon.long2buff(name.length),
				ProtoCommon.long2buff(meta.length), new byte[] { ProtoCommon.STORAGE_SET_METADATA_FLAG_OVERWRITE },
				ProtoCommon.pad(results[0], ProtoCommon.FDFS_GROUP_NAME_MAX_LEN), name, meta);
		// A metadata failure returns null even though the file was already stored under results.
		return errno == 0 ? results : null;
	}

	/**
	 * 请求体以 head, group 名称, 文件名组成
	 */
	private byte[] send1(byte query, String file_id, byte cmd, long expect_body_len, byte[]... head)
			throws IOException, FastDFSException {
		String[] parts = split_file_id(file_id);
		// Copies head into an array with two extra slots. A download's two-long head grows to four
		// parts: offset, count, group (16 bytes), name.
		byte[][] body = Arrays.copyOf(head, head.length + 2);
		body[head.length] = ProtoCommon.pad(parts[0], ProtoCommon.FDFS_GROUP_NAME_MAX_LEN);
		body[head.length + 1] = ProtoCommon.bytes(parts[1]);
		return send(query, parts[0], parts[1], cmd, expect_body_len, body);
	}

	/**
	 * 向 tracker 查询 storage, 发送请求并返回应答体; 服务端出错时记下 errno 并返回 null. IOException 时关闭
	 * trackerServer, 下次 getSocket 重新连接
	 */
	private byte[] send(byte query, String group_name, String filename, byte cmd, long expect_body_len,
			byte[]... body) throws IOException, FastDFSException {
		// A local copy lets finally tell a storage the tracker supplied for this call, which is
		// closed, from the fixed storageServer, which stays open.
		StorageServer storage = storageServer;
		try {
			if (storage == null) {
				storage = tracker.getStorage(trackerServer, query, group_name, filename);
				if (storage == null) {
					errno = tracker.errno;
					return null;
				}
			}
			// Only a new-file upload uses this query, and do_upload reserves body[0] for this
			// single byte from the tracker's answer.
			if (query == ProtoCommon.TRACKER_PROTO_CMD_SERVICE_QUERY_STORE_WITHOUT_GROUP_ONE) {
				body[0] = new byte[] { storage.getStorePathIndex() };
			}
			RecvPackageInfo pkg = ProtoCommon.request(storage.getSocket(), cmd, expect_body_len, body);
			errno = pkg.errno;
			return pkg.body;
		} catch (IOException e) {
			// Any IOException, including one on the storage socket, closes the tracker connection
			// before the exception reaches the caller.
			trackerServer.close();
			throw e;
		} finally {
			if (storage != null && storage != storageServer) {
				storage.close();
			}
		}
	}

	/**
	 * A file id without "/" gives -1 here, and substring(0, -1) throws
	 * StringIndexOutOfBoundsException.
	 */
	private static String[] split_file_id(String file_id) {
		int pos = file_id.indexOf(SPLIT_GROUP_NAME_AND_FILENAME_SEPERATOR);
		return new String[] { file_id.substring(0, pos), file_id.substring(pos + 1) };
	}

	private static String join(String[] results) {
		return results == null ? null : results[0] + SPLIT_GROUP_NAME_AND_FILENAME_SEPERATOR + results[1];
	}
}
