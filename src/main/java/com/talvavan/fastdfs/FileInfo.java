/*
 * Holds the answer to a storage file-info query (size, creation time, CRC32, source address), with
 * toString used for printing.
 */
package com.talvavan.fastdfs;

import java.util.Date;

/**
 * 文件信息: 查询文件信息的结果
 */
public class FileInfo {
	protected String source_ip_addr;
	protected long file_size;
	protected Date create_timestamp;
	protected long crc32;

	public FileInfo(long file_size, long create_timestamp, long crc32, String source_ip_addr) {
		this.file_size = file_size;
		// The server sends seconds since the epoch, and Date wants milliseconds, so 1700000000
		// becomes 1700000000000.
		this.create_timestamp = new Date(create_timestamp * 1000);
		this.crc32 = crc32;
		this.source_ip_addr = source_ip_addr;
	}

	public String getSourceIpAddr() {
		return source_ip_addr;
	}

	public long getFileSize() {
		return file_size;
	}

	public Date getCreateTimestamp() {
		return create_timestamp;
	}

	public long getCrc32() {
		return crc32;
	}

	@Override
	public String toString() {
		return "source_ip_addr = " + source_ip_addr + ", file_size = " + file_size
				+ ", create_timestamp = " + create_timestamp + ", crc32 = " + crc32;
	}
}
