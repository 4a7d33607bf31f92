package com.talvavan.fastdfs;

import com.talvavan.fastdfs.common.FastDFSException;
import com.talvavan.fastdfs.common.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * fastdfs 协议常量, 报文头, 数字和 meta 的打包
 */
public class ProtoCommon {
	public static final byte FDFS_PROTO_CMD_QUIT = 82;
	public static final byte FDFS_PROTO_CMD_ACTIVE_TEST = 111;
	public static final byte TRACKER_PROTO_CMD_RESP = 100;
	public static final byte TRACKER_PROTO_CMD_SERVICE_QUERY_STORE_WITHOUT_GROUP_ONE = 101;
	public static final byte TRACKER_PROTO_CMD_SERVICE_QUERY_FETCH_ONE = 102;
	public static final byte TRACKER_PROTO_CMD_SERVICE_QUERY_UPDATE = 103;
	public static final byte STORAGE_PROTO_CMD_UPLOAD_FILE = 11;
	public static final byte STORAGE_PROTO_CMD_DELETE_FILE = 12;
	public static final byte STORAGE_PROTO_CMD_SET_METADATA = 13;
	public static final byte STORAGE_PROTO_CMD_DOWNLOAD_FILE = 14;
	public static final byte STORAGE_PROTO_CMD_GET_METADATA = 15;
	public static final byte STORAGE_PROTO_CMD_UPLOAD_SLAVE_FILE = 21;
	public static final byte STORAGE_PROTO_CMD_QUERY_FILE_INFO = 22;
	public static final byte STORAGE_PROTO_CMD_UPLOAD_APPENDER_FILE = 23;
	public static final byte STORAGE_PROTO_CMD_APPEND_FILE = 24;
	public static final byte STORAGE_SET_METADATA_FLAG_OVERWRITE = 'O';

	public static final int FDFS_GROUP_NAME_MAX_LEN = 16;
	public static final int FDFS_IPADDR_SIZE = 16;
	public static final int FDFS_FILE_EXT_NAME_MAX_LEN = 6;
	public static final int FDFS_FILE_PREFIX_MAX_LEN = 16;
	public static final int TRACKER_QUERY_STORAGE_FETCH_BODY_LEN = 39;
	public static final int TRACKER_QUERY_STORAGE_STORE_BODY_LEN = 40;
	public static final int STORAGE_QUERY_FILE_INFO_BODY_LEN = 40;
	public static final String FDFS_RECORD_SEPERATOR = "\u0001";
	public static final String FDFS_FIELD_SEPERATOR = "\u0002";

	/**
	 * 应答: errno 非 0 时 body 为 null
	 */
	public static class RecvPackageInfo {
		public byte errno;
		public byte[] body;

		public RecvPackageInfo(byte errno, byte[] body) {
			this.errno = errno;
			this.body = body;
		}
	}

	public static byte[] packHeader(byte cmd, long pkg_len, byte errno) {
		return ByteBuffer.allocate(10).putLong(pkg_len).put(cmd).put(errno).array();
	}

	/**
	 * 发送请求并接收应答
	 * 
	 * @param expect_body_len
	 *            应答体的长度, -1 为任意长度
	 */
	public static RecvPackageInfo request(Socket sock, byte cmd, long expect_body_len, byte[]... body)
			throws IOException, FastDFSException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long len = 0;
		for (byte[] part : body) {
			len += part.length;
		}
		out.write(packHeader(cmd, len, (byte) 0));
		for (byte[] part : body) {
			out.write(part);
		}
		sock.getOutputStream().write(out.toByteArray());
		return recvPackage(sock.getInputStream(), expect_body_len);
	}

	public static RecvPackageInfo recvPackage(InputStream stream, long expect_body_len)
			throws IOException, FastDFSException {
		DataInputStream in = new DataInputStream(stream);
		long len = in.readLong();
		byte cmd = in.readByte();
		byte errno = in.readByte();
		if (cmd != TRACKER_PROTO_CMD_RESP) {
			throw new FastDFSException("recv cmd: " + cmd + " is not correct, expect cmd: " + TRACKER_PROTO_CMD_RESP);
		}
		if (errno != 0) {
			return new RecvPackageInfo(errno, null);
		}
		if (len < 0 || (expect_body_len >= 0 && len != expect_body_len)) {
			throw new FastDFSException("recv body length: " + len + " is not correct, expect length: " + expect_body_len);
		}
		byte[] body = new byte[(int) len];
		in.readFully(body);
		return new RecvPackageInfo(errno, body);
	}

	public static boolean activeTest(Socket sock) throws IOException {
		try {
			return request(sock, FDFS_PROTO_CMD_ACTIVE_TEST, 0).errno == 0;
		} catch (FastDFSException e) {
			return false;
		}
	}

	/**
	 * 发送 quit 后关闭连接
	 */
	public static void closeSocket(Socket sock) throws IOException {
		try {
			sock.getOutputStream().write(packHeader(FDFS_PROTO_CMD_QUIT, 0, (byte) 0));
		} finally {
			sock.close();
		}
	}

	public static byte[] long2buff(long n) {
		return ByteBuffer.allocate(8).putLong(n).array();
	}

	public static long buff2long(byte[] bs, int offset) {
		return ByteBuffer.wrap(bs, offset, 8).getLong();
	}

	public static byte[] bytes(String s) throws IOException {
		return s.getBytes(ClientGlobal.g_charset);
	}

	/**
	 * 定长字段: 截断或以 0 补齐, null 为全 0
	 */
	public static byte[] pad(String s, int width) throws IOException {
		return Arrays.copyOf(s == null ? new byte[0] : bytes(s), width);
	}

	/**
	 * 读定长字段, 去掉尾部的 0
	 */
	public static String trim(byte[] bs, int offset, int width) throws IOException {
		int end = offset + width;
		while (end > offset && bs[end - 1] == 0) {
			end--;
		}
		return new String(bs, offset, end - offset, ClientGlobal.g_charset);
	}

	public static String pack_metadata(NameValuePair[] meta_list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < meta_list.length; i++) {
			if (i > 0) {
				sb.append(FDFS_RECORD_SEPERATOR);
			}
			sb.append(meta_list[i].getName()).append(FDFS_FIELD_SEPERATOR).append(meta_list[i].getValue());
		}
		return sb.toString();
	}

	public static NameValuePair[] split_metadata(String meta_buff) {
		if (meta_buff.isEmpty()) {
			return new NameValuePair[0];
		}
		String[] rows = meta_buff.split(FDFS_RECORD_SEPERATOR);
		NameValuePair[] meta_list = new NameValuePair[rows.length];
		for (int i = 0; i < rows.length; i++) {
			String[] cols = rows[i].split(FDFS_FIELD_SEPERATOR, 2);
			meta_list[i] = new NameValuePair(cols[0], cols.length > 1 ? cols[1] : "");
		}
		return meta_list;
	}
}
